package AlbeRix;

/**
 * A table of pairs of digits: 00, 01, 02, 03, ...
 * integers 0-99 are represented by a leading digit followed by
 * a trailing digit.
 */
class DigitPairTable
{

    // A table of pairs of digits: 00, 01, 02, 03, ...
    private static char[][] digitPairs = new char[100][2];
    static {
        for (int i = 0; i < DigitPairTable.digitPairs.length; i++) {
            // 48 is the character '0', so for i = 37 the pair is '3' and '7'.
            DigitPairTable.digitPairs[i][0] = (char)(48 + i / 10);
            DigitPairTable.digitPairs[i][1] = (char)(48 + i % 10);
        }
    }

    /** appends two digits through a StringBuilder.append(char) call
     *
     * @param d an number between 0 and 99
     * @param sb StringBuilder
     */
    protected static void appendTwoDigits(final int d, final StringBuilder sb) {
        // No range check; a value outside 0 to 99 throws ArrayIndexOutOfBoundsException.
        sb.append(DigitPairTable.digitPairs[d][0]).append(DigitPairTable.digitPairs[d][1]);
    }

    /** returns a digit pair corresponding to the given integer.
     * if the integer is outside 0-99 range, an ArrayIndexOutOfBounds exception may result
     * @param d an number between 0 and 99
     * @return array of two chars
     */
    protected static char[] getDigitPair(final int d) {
        // Returns the shared inner array; writing to it changes the table for every caller.
        return DigitPairTable.digitPairs[d];
    }

}
