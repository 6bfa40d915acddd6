package AlbeRix;

/**
 * Contract of an operation run by the driver.
 */
public interface BatchAware {
}
