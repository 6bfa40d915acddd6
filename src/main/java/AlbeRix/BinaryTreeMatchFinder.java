/*
 * Finds earlier occurrences of the bytes at readPos for a sliding-window compressor. Each
 * createMatches or skip step calls slideWindow to move one byte forward, reads the 2- and 3-byte
 * hash candidates and the head of the 4-byte chain from hashChain, then walks and rebuilds a
 * binary tree kept in son, indexed by cyclic position. createMatches records matches of strictly
 * increasing length in matches, while skip goes through updateTree only to keep the tree current.
 */
package AlbeRix;

final class BinaryTreeMatchFinder extends LzMatchFinder {

    // Current index in the cyclic tree buffer
    private int cyclicPos = -1;

    // The byte position corresponding to cyclicPos
    private int pos;

    // Size of the dictionary plus one
    private final int cyclicSize;

    // Maximum number of tree nodes visited per search
    private final int depthLimit;

    private final MatchHashTable hashChain;

    // Binary search tree nodes, two entries per cyclic position
    private final int[] son;

    // Matches returned by createMatches
    private final MatchList matches;

    BinaryTreeMatchFinder(int dictSize, int keepSizeBefore, int keepSizeAfter, int niceLen, int matchLenMax, int depthLimit) {
        super(dictSize, keepSizeBefore, keepSizeAfter, niceLen, matchLenMax);
        // pos starts at cyclicSize, so a stored position of 0 always gives a distance of at least
        // cyclicSize and is treated as out of window; son uses 0 as its empty link for this
        // reason.
        cyclicSize = dictSize + 1;
        pos = cyclicSize;
        hashChain = new MatchHashTable(dictSize);
        son = new int[cyclicSize * 2];
        matches = new MatchList(niceLen - 1);
        // The default depth grows with niceLen, e.g. niceLen 64 gives 16 + 32 = 48 visited nodes.
        this.depthLimit = (depthLimit > 0) ? depthLimit : (16 + (niceLen / 2));
    }

    private int slideWindow() {
        int freeSpace = advance(niceLen, 4);
        if (freeSpace != 0) {
            // Before pos overflows, all stored positions and pos are shifted down by the same
            // offset, which puts pos back at cyclicSize.
            if (++pos == Integer.MAX_VALUE) {
                int normalizationOffset = Integer.MAX_VALUE - cyclicSize;
                hashChain.normalize(normalizationOffset);
                normalize(son, normalizationOffset);

                pos -= normalizationOffset;
            }
            // cyclicPos starts at -1, so the first step uses slot 0 and then wraps after
            // cyclicSize slots.
            if (++cyclicPos == cyclicSize) {
                cyclicPos = 0;
            }
        }
        return freeSpace;
    }

    @Override
    public MatchList createMatches() {
        matches.count = 0;

        var matchLenLimit = this.matchLenMax;
        var niceLenLimit = this.niceLen;

        int freeSpace = slideWindow();

        // Near the end of the input both limits are clamped to the bytes available; when none are
        // left, no match is searched and the tree is not touched.
        if (freeSpace < matchLenLimit) {
            if (freeSpace == 0) {
                return matches;
            }
            matchLenLimit = freeSpace;
            if (niceLenLimit > freeSpace) {
                niceLenLimit = freeSpace;
            }
        }

        hashChain.calcHashes(buffer, readPos);

        var delta2 = pos - hashChain.getHash2Pos();
        var delta3 = pos - hashChain.getHash3Pos();
        var currentMatch = hashChain.getHash4Pos();

        hashChain.updateTables(pos);

        var maxLen = 0;

        // A hash hit is kept only if its first byte really matches, so hash collisions are
        // rejected; distances are stored as delta - 1.
        if (delta2 < cyclicSize && buffer[readPos - delta2] == buffer[readPos]) {
            // 2-chain is allowed.
            maxLen = 2;
            matches.lengths[0] = 2;
            matches.distances[0] = delta2 - 1;
            matches.count = 1;
        }

        // When the 3-byte candidate is the same position as the 2-byte one it is not added twice;
        // otherwise delta2 takes its distance so the extension loop below lengthens the latest
        // candidate.
        if (delta2 != delta3 && delta3 < cyclicSize
                && buffer[readPos - delta3] == buffer[readPos]) {
            // 3-chain is allowed.
            maxLen = 3;
            matches.distances[matches.count++] = delta3 - 1;
            delta2 = delta3;
        }

        if (matches.count > 0) {
            while (maxLen < matchLenLimit
                    && buffer[readPos + maxLen - delta2]
                    == buffer[readPos + maxLen]) {
                ++maxLen;
            }

            // The extended length replaces the provisional length of the last candidate, e.g. a 2
            // becomes 5 if five bytes agree.
            matches.lengths[matches.count - 1] = maxLen;

            if (maxLen >= niceLenLimit) {
                // The match is long enough; only the tree still has to be updated.
                updateTree(niceLenLimit, currentMatch);
                return matches;
            }
        }

        // No near match was found. See if one can be found using the tree.
        if (maxLen < 3) {
            // Tree matches must be longer than 3 to be recorded, so they never repeat a hash
            // match.
            maxLen = 3;
        }

        int depth = depthLimit;

        // ptr0 and ptr1 are the positions in son still to be filled.
        // len0 is the maximum match length occurring in the 0 branch.
        // len1 is the maximum match length occurring in the 1 branch.
        int ptr0 = (cyclicPos << 1) + 1;
        int ptr1 = cyclicPos << 1;
        int len0 = 0;
        int len1 = 0;

        while (true) {
            delta2 = pos - currentMatch;

            // When the depth budget is used up or the candidate has left the window, both open
            // branches are closed with the empty link 0.
            if (depth-- == 0 || delta2 >= cyclicSize) {
                son[ptr0] = 0;
                son[ptr1] = 0;
                break;
            }

            // The shift applies to the whole sum, since << binds looser than + and -. Example:
            // cyclicPos 3, delta 5, cyclicSize 10 gives slot 8 and pair 16.
            final var pair = cyclicPos - delta2
                    + (delta2 > cyclicPos ? cyclicSize : 0)
                    << 1;

            // Every node below both bounds shares at least min(len0, len1) leading bytes with the
            // current data, so those bytes are not compared again.
            int len = Math.min(len0, len1);

            if (buffer[readPos + len - delta2] == buffer[readPos + len]) {
                while (++len < matchLenLimit
                        && buffer[readPos + len - delta2]
                        == buffer[readPos + len]) {
                    ;
                }

                if (len > maxLen) {
                    maxLen = len;
                    matches.lengths[matches.count] = len;
                    matches.distances[matches.count] = delta2 - 1;
                    ++matches.count;

                    // A candidate matching up to the nice length is replaced by the current
                    // position, which takes over its two children, so the older copy leaves the
                    // tree.
                    if (len >= niceLenLimit) {
                        son[ptr1] = son[pair];
                        son[ptr0] = son[pair + 1];
                        break;
                    }
                }
            }

            // Bytes are compared unsigned; a smaller candidate hangs on the ptr1 side and the
            // search continues in its pair + 1 child, a larger one on the ptr0 side continuing in
            // its pair child.
            if ((buffer[readPos + len - delta2] & 0xFF)
                    < (buffer[readPos + len] & 0xFF)) {
                son[ptr1] = currentMatch;
                ptr1 = pair + 1;
                currentMatch = son[ptr1];
                len1 = len;
            } else {
                son[ptr0] = currentMatch;
                ptr0 = pair;
                currentMatch = son[ptr0];
                len0 = len;
            }
        }

        return matches;
    }

    private void updateTree(int niceLenLimit, int currentMatch) {
        int depth = depthLimit;

        int ptr0 = (cyclicPos << 1) + 1;
        int ptr1 = cyclicPos << 1;
        int len0 = 0;
        int len1 = 0;

        while (true) {
            int delta = pos - currentMatch;

            if (depth-- == 0 || delta >= cyclicSize) {
                son[ptr0] = 0;
                son[ptr1] = 0;
                return;
            }

            final var pair = cyclicPos - delta
                    + (delta > cyclicPos ? cyclicSize : 0)
                    << 1;

            int len = Math.min(len0, len1);

            if (buffer[readPos + len - delta] == buffer[readPos + len]) {
                // Only niceLenLimit bytes are compared here, since no matches are recorded and the
                // tree only needs its ordering.
                while (++len < niceLenLimit) {
                    if (buffer[readPos + len - delta]
                            != buffer[readPos + len]) {
                        break;
                    }
                }

                // Reaching niceLenLimit means the node equals the current data for the whole
                // compared length, so it is replaced as in createMatches.
                if (len == niceLenLimit) {
                    son[ptr1] = son[pair];
                    son[ptr0] = son[pair + 1];
                    return;
                }
            }

            if ((buffer[readPos + len - delta] & 0xFF)
                    < (buffer[readPos + len] & 0xFF)) {
                son[ptr1] = currentMatch;
                ptr1 = pair + 1;
                currentMatch = son[ptr1];
                len1 = len;
            } else {
                son[ptr0] = currentMatch;
                ptr0 = pair;
                currentMatch = son[ptr0];
                len0 = len;
            }
        }
    }

    @Override
    public void skip(int len) {
        while (len-- > 0) {
            int niceLenLimit = this.niceLen;
            var nWindow = slideWindow();

            if (nWindow < niceLenLimit) {
                // A step with no bytes available still counts against len but neither hashes nor
                // updates the tree.
                if (nWindow == 0) {
                    continue;
                }
                niceLenLimit = nWindow;
            }

            hashChain.calcHashes(buffer, readPos);

            var currentMatch = hashChain.getHash4Pos();
            hashChain.updateTables(pos);

            updateTree(niceLenLimit, currentMatch);
        }
    }
}
