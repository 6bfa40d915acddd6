package AlbeRix;

/** The match list of a match finder; lengths is the same array as expected. */
class MatchList extends MatchConstraints {
    final int[] lengths;

    MatchList(int countMax) {
        lengths = new int[countMax];
        expected = lengths;
        distances = new int[countMax];
    }
}
