/*
 * A job with no criteria: prepare does nothing, and createResult returns a FetchResult over the
 * owner and columns with null criteria.
 */
package AlbeRix;

/**
 * A job created without criteria.
 * 
 */
final class FetchAllJob extends JobBase {

  public FetchAllJob( ColumnMeta[] columns ) {
    super( null, columns );
  }

  @Override
  public void prepare() {
  }

  @Override
  public JobResult createResult() throws java.lang.Exception {
    return new FetchResult( this.owner, null, this.columns );
  }
}
