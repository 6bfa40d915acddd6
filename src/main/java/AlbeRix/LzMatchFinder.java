/*
 * A sliding-window byte buffer for LZ-style match searching, with a hash-chain or binary-tree
 * subclass chosen by a type code. Callers feed input bytes, and the subclass walks readPos through
 * them via advance and skip. Matches are measured by comparing the bytes at the current position
 * with earlier bytes at a given distance. The window keeps keepSizeBefore bytes behind the read
 * position and wants keepSizeAfter bytes ahead of it. Positions reached with too little data ahead
 * are counted as pending skips and replayed once feed or finish supplies more.
 */
package AlbeRix;

import java.io.IOException;
import java.io.OutputStream;

public abstract class LzMatchFinder
{
	/**
	 * Rebases stored positions by subtracting value, clamping any at or below it to 0; for
	 * example, value 100 turns {50, 100, 350} into {0, 0, 250}.
	 */
	static void normalize(final int[] items, final int value)
	{
		for (int i = 0; i < items.length; ++i) {
			if (items[i] <= value) {
				items[i] = 0;
			} else {
				items[i] -= value;
			}
		}
	}

	private static int computeBufferSize(final int dictSize, final int before, final int after, final int matchLenMax)
	{
		// Room for the dictionary and both keep margins, plus slack of half the dictionary and 256
		// KiB, with the slack capped at 512 MiB. For example, dictSize 8 MiB, before 4096, after
		// 273 and matchLenMax 273 give 8388608 + 4096 + 546 + 4456448 = 12849698 bytes.
		return dictSize + before + (after + matchLenMax) + Math.min((dictSize / 2) + 256 * 1024, 512 * 1024 * 1024);
	}

	public static LzMatchFinder create(final int dictSize,
			final int keepSizeBefore, final int keepSizeAfter,
			final int niceLen, final int matchLenMax,
			final int matchFinderType,
			final int depthLimit)
	{
		// Only type codes 4 and 20 are accepted; any other code throws IllegalArgumentException.
		switch (matchFinderType) {
			case 4:
				return new HashChainMatchFinder(
						dictSize,
						keepSizeBefore,
						keepSizeAfter,
						niceLen,
						matchLenMax,
						depthLimit
				);
			case 20:
				return new BinaryTreeMatchFinder(
						dictSize,
						keepSizeBefore,
						keepSizeAfter,
						niceLen,
						matchLenMax,
						depthLimit
				);
			default:
				throw new IllegalArgumentException();
		}
	}


	final int niceLen;
	final byte[] buffer;
	private final int keepSizeBefore;
	private final int keepSizeAfter;
	final int matchLenMax;

	/**
	 * readPos is -1 until the first position is processed, which hasData tests. writePos is one
	 * past the last buffered byte, lenEnd bounds the positions that may be processed, and
	 * pendingSkips counts positions passed without enough lookahead.
	 */
	int readPos = -1;
	private int lenEnd = -1;
	private boolean finishing = false;
	private int writePos = 0;
	private int pendingSkips = 0;

	LzMatchFinder(int dictSize, int before, int after, int niceLen, int matchLenMax)
	{
		int bufSize = computeBufferSize(dictSize, before, after, matchLenMax);
		buffer = new byte[bufSize];
		// The bytes kept behind readPos cover the whole dictionary plus the before margin; the
		// bytes wanted ahead are the after margin plus one maximal match.
		keepSizeBefore = before + dictSize;
		keepSizeAfter = after + matchLenMax;
		this.matchLenMax = matchLenMax;
		this.niceLen = niceLen;
	}

	public void preload(int feedSize, byte[] data)
	{
		// Valid only on an empty finder, so preset data must come before any feed.
		assert !hasData();
		assert writePos == 0;
		if (data != null) {
			// Only the last feedSize bytes of data are copied to the buffer start, and skip then
			// passes over them.
			feedSize = Math.min(data.length, feedSize);
			System.arraycopy(data, data.length - feedSize, buffer, 0, feedSize);
			writePos += feedSize;
			skip(feedSize);
		}
	}

	private void slideWindow()
	{
		// Keeps keepSizeBefore bytes before the byte after readPos, rounded down to a multiple of
		// 16, and shifts everything from there to the buffer start. Each position field then drops
		// by the same amount. For example, readPos 5000 and keepSizeBefore 1000 give trimLoc 4001
		// & ~15 = 4000.
		int trimLoc = readPos + 1 - keepSizeBefore;
		trimLoc = trimLoc & ~15;
		int moveLength = writePos - trimLoc;
		System.arraycopy(buffer, trimLoc, buffer, 0, moveLength);
		readPos -= trimLoc;
		lenEnd -= trimLoc;
		writePos -= trimLoc;
	}

	public int feed(final byte[] data, int off, int len)
	{
		assert !finishing;
		// The window slides only once readPos has entered the last keepSizeAfter bytes of the
		// buffer.
		if (readPos >= buffer.length - keepSizeAfter) {
			slideWindow();
		}
		int availableSpace = buffer.length - writePos;
		// Input beyond the free space is not taken, and the returned count tells the caller how
		// much was consumed.
		if (len > availableSpace) {
			len = availableSpace;
		}
		System.arraycopy(data, off, buffer, writePos, len);
		writePos += len;
		// lenEnd stays keepSizeAfter bytes behind the written end, so each processed position sees
		// a full lookahead. Until that many bytes are written, nothing can be processed.
		if (writePos >= keepSizeAfter) {
			lenEnd = writePos - keepSizeAfter;
		}
		// handle skips
		if (pendingSkips > 0 && readPos < lenEnd) {
			// readPos is moved back over the skipped positions, and skip replays them now that
			// more data lies ahead.
			readPos -= pendingSkips;
			int processSize = pendingSkips;
			pendingSkips = 0;
			skip(processSize);
			assert pendingSkips < processSize;
		}
		return len;
	}

	public boolean hasData()
	{
		return readPos != -1;
	}

	public void markEnd()
	{
		// Allows processing up to the last written byte without entering the finishing state, so
		// advance still defers positions that are short of data.
		lenEnd = writePos - 1;
	}

	public void finish()
	{
		lenEnd = writePos - 1;
		finishing = true;
		// positions skipped while too few bytes were ahead are skipped again, as finishing allows it
		if (pendingSkips > 0 && readPos < lenEnd) {
			readPos -= pendingSkips;
			int processSize = pendingSkips;
			pendingSkips = 0;
			skip(processSize);
		}
	}

	public boolean hasWindowAhead(final int requiredWindowAhead)
	{
		// True while readPos minus the argument is still below lenEnd; for example, readPos 10,
		// argument 3 and lenEnd 8 give 7 < 8, so true.
		int availableWindowAhead = readPos - requiredWindowAhead;
		return availableWindowAhead < lenEnd;
	}

	public void copyTo(OutputStream os, int d, int len) throws IOException
	{
		// Writes len bytes that start d bytes back from the next position, readPos + 1.
		os.write(buffer, readPos + 1 - d, len);
	}

	public int available()
	{
		assert hasData();
		// Counts the buffered bytes from readPos onward, including the byte at readPos itself.
		return writePos - readPos;
	}

	public int getPos()
	{
		return readPos;
	}

	public int getByteBack(int d)
	{
		// Returns the byte d positions before readPos, as an unsigned value from 0 to 255.
		return buffer[readPos - d] & 0xFF;
	}

	public int getByteAt(int d, int forward)
	{
		return buffer[readPos + d - forward] & 0xFF;
	}

	public int matchLength(int p, int max)
	{
		// Distance p means p + 1 bytes back, so the source starts at readPos - p - 1, and bytes
		// are compared forward until they differ or max is reached. For example, p = 0 compares
		// each byte with the one just before it, so a run of equal bytes matches.
		p = readPos - p - 1;
		int len = 0;
		while (len < max
				&& buffer[readPos + len] == buffer[p + len]) {
			++len;
		}
		return len;
	}

	public int matchLengthAt(int offset, int p, int max)
	{
		// The same comparison as matchLength, with both sides shifted offset bytes forward from
		// readPos.
		p = readPos + offset - p - 1;
		int len = 0;
		while (len < max
				&& buffer[readPos + offset + len] == buffer[p + len]) {
			++len;
		}
		return len;
	}

	public boolean matches(MatchConstraints constraints)
	{
		// Each listed distance must give exactly its expected length, with lengths capped by the
		// bytes remaining and by matchLenMax.
		int m = Math.min(available(), matchLenMax);
		for (int i = 0; i < constraints.count; ++i) {
			if (matchLength(constraints.distances[i], m)
					!= constraints.expected[i]) {
				return false;
			}
		}
		return true;
	}

	int advance(int len, int require)
	{
		assert len >= require;
		// Moves to the next position first, then counts the bytes remaining from it. Fewer than
		// len are tolerated only when finishing and at least require remain. Otherwise the
		// position becomes a pending skip and 0 is returned so it is not searched. For example,
		// with avail 3, len 273 and require 2, the result is 3 when finishing and 0 when not.
		++readPos;
		int avail = writePos - readPos;
		if (avail < len
				&& (avail < require || !finishing)) {
			++pendingSkips;
			return 0;
		}
		return avail;
	}

	public abstract MatchConstraints createMatches();

	public abstract void skip(int len);
}
