package AlbeRix;

/**
 * The job a result belongs to.
 */
public interface JobInfo {
}
