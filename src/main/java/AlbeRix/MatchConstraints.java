package AlbeRix;

/** Found matches: count of them, their distances (minus one) and expected lengths. */
class MatchConstraints {
    /**
     * Only the first count entries of each array are in use.
     */
    int count = 0;
    int[] distances;
    int[] expected;
}
