/*
 * Finds LZ matches position by position. movePos advances the window together with pos and
 * cyclicPos. createMatches then checks the 2- and 3-byte hash heads and walks the 4-byte chain up
 * to chainDepth links. skip makes the same table and chain updates without searching. Both paths
 * go through movePos for each position, which keeps the hash tables and the cyclic chain in step.
 */
package AlbeRix;

/**
 * Hash-chain match finder (HC4) for match finder type 4: each position links to the previous
 * position with the same 4-byte hash.
 */
class HashChainMatchFinder extends LzMatchFinder {
    private final MatchHashTable hash;
    private final int[] chain;
    private final MatchList matches;
    private final int chainDepth;
    private final int cyclicSize;
    private int cyclicPos = -1;
    private int pos;

    HashChainMatchFinder(int dictSize, int keepSizeBefore, int keepSizeAfter, int niceLen, int matchLenMax, int depthLimit) {
        super(dictSize, keepSizeBefore, keepSizeAfter, niceLen, matchLenMax);
        hash = new MatchHashTable(dictSize);
        cyclicSize = dictSize + 1;
        chain = new int[cyclicSize];
        pos = cyclicSize;
        matches = new MatchList(niceLen - 1);
        // The default depth grows with niceLen: niceLen 64 gives 4 + 16 = 20 chain steps.
        chainDepth = (depthLimit > 0) ? depthLimit : 4 + niceLen / 4;
    }

    private int movePos() {
        int avail = advance(4, 4);
        if (avail != 0) {
            // When pos reaches Integer.MAX_VALUE, the hash table and chain are normalized by the
            // same offset, MAX_VALUE - cyclicSize, that is taken off pos, leaving pos at
            // cyclicSize.
            if (++pos == Integer.MAX_VALUE) {
                int normalizationOffset = Integer.MAX_VALUE - cyclicSize;
                hash.normalize(normalizationOffset);
                normalize(chain, normalizationOffset);
                pos -= normalizationOffset;
            }
            // cyclicPos starts at -1, so the first advanced position uses slot 0; after that it
            // wraps within 0..cyclicSize-1.
            if (++cyclicPos == cyclicSize) {
                cyclicPos = 0;
            }
        }
        return avail;
    }

    @Override
    public MatchList createMatches() {
        matches.count = 0;
        int matchLenLimit = matchLenMax;
        int niceLenLimit = niceLen;
        int avail = movePos();

        // Near the end of the data both limits shrink to the bytes available; for example, avail 5
        // caps match length and nice length at 5. With nothing available, no search runs.
        if (avail < matchLenLimit) {
            if (avail == 0) {
                return matches;
            }
            matchLenLimit = avail;
            if (niceLenLimit > avail) {
                niceLenLimit = avail;
            }
        }

        hash.calcHashes(buffer, readPos);
        int delta2 = pos - hash.getHash2Pos();
        int delta3 = pos - hash.getHash3Pos();
        int currentMatch = hash.getHash4Pos();
        hash.updateTables(pos);
        chain[cyclicPos] = currentMatch;

        int lenBest = 0;
        // A hash hit is confirmed on the first byte only. Distances are stored minus one, and the
        // length 2 here is provisional until the extension below.
        if (delta2 < cyclicSize && buffer[readPos - delta2] == buffer[readPos]) {
            lenBest = 2;
            matches.lengths[0] = 2;
            matches.distances[0] = delta2 - 1;
            matches.count = 1;
        }
        // A 3-byte hit at the same position as the 2-byte one is not added twice. When it is
        // added, delta2 switches to it so the extension below measures this candidate.
        if (delta2 != delta3 && delta3 < cyclicSize && buffer[readPos - delta3] == buffer[readPos]) {
            lenBest = 3;
            matches.distances[matches.count++] = delta3 - 1;
            delta2 = delta3;
        }
        if (matches.count > 0) {
            while (lenBest < matchLenLimit && buffer[readPos + lenBest - delta2] == buffer[readPos + lenBest]) {
                ++lenBest;
            }
            matches.lengths[matches.count - 1] = lenBest;
            if (lenBest >= niceLenLimit) {
                return matches;
            }
        }
        if (lenBest < 3) {
            lenBest = 3;
        }

        int depth = chainDepth;
        while (true) {
            int delta = pos - currentMatch;
            if (depth-- == 0 || delta >= cyclicSize) {
                return matches;
            }
            // This is the wrapped slot of the linked position: with cyclicSize 10, cyclicPos 2 and
            // delta 5, the index is 2 - 5 + 10 = 7.
            currentMatch = chain[cyclicPos - delta + (delta > cyclicPos ? cyclicSize : 0)];

            // Test the byte at lenBest first: a longer match must agree there.
            if (buffer[readPos + lenBest - delta] == buffer[readPos + lenBest]
                    && buffer[readPos - delta] == buffer[readPos]) {
                // Byte 0 was already compared above, so counting starts past it and stops at
                // matchLenLimit or the first mismatch.
                int len = 0;
                while (++len < matchLenLimit) {
                    if (buffer[readPos + len - delta] != buffer[readPos + len]) {
                        break;
                    }
                }
                if (len > lenBest) {
                    lenBest = len;
                    matches.lengths[matches.count] = len;
                    matches.distances[matches.count] = delta - 1;
                    ++matches.count;
                    if (len >= niceLenLimit) {
                        return matches;
                    }
                }
            }
        }
    }

    @Override
    public void skip(int len) {
        // Each skipped position still updates the hash tables and its chain slot, reading the old
        // 4-byte head before updateTables, as createMatches does.
        while (len-- > 0) {
            if (movePos() != 0) {
                hash.calcHashes(buffer, readPos);
                chain[cyclicPos] = hash.getHash4Pos();
                hash.updateTables(pos);
            }
        }
    }
}
