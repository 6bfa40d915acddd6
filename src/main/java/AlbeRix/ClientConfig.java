package AlbeRix;

/** Settings of a client. */
public interface ClientConfig
{
}
