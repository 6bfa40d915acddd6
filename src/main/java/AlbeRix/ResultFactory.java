/*
 * Creates a Clock from a JobInfo; implementations may throw any exception.
 */
package AlbeRix;

interface ResultFactory {
    Clock create(JobInfo job) throws Exception;
}
