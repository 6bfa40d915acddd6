package AlbeRix;

/** The "pageprovider" service: asks the engine for the next rows of a paged bulk result. */
public class PageProvider
{
  public void request(String count) throws AuthException
  {
    throw new UnsupportedOperationException();
  }
}
