package AlbeRix;

/**
 * Abstraction of a clock.
 */

interface Clock {
    /**
     * @return the current time.
     */
	long now();

    /**
     * Advances the clock.
     */
	void tick() throws RuntimeException;
}
