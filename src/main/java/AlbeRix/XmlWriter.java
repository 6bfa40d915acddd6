/*
 * Decodes a byte stream in a given charset incrementally and hands the characters to the
 * OutputTarget in chunks of at most the buffer size. write may be called repeatedly, and bytes
 * that stop in the middle of a character are held until the next write. finish must come last, to
 * decode and flush those bytes. It then resets the decoder, so the instance can be reused.
 */
package AlbeRix;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes to characters (malformed input becomes the replacement string, or U+FFFD when
 * none is given) and pushes them to an OutputTarget.
 */
public class XmlWriter
{
	private final CharsetDecoder decoder;
	private final OutputTarget target;
	private final CharBuffer chars;
	/**
	 * The undecoded tail of earlier input, such as the first byte of a two-byte UTF-8 character
	 * whose second byte has not arrived yet.
	 */
	private ByteBuffer pending = ByteBuffer.allocate(0);

	public XmlWriter(int bufferSize, String encoding, String replacement, OutputTarget target)
	{
		this.decoder = Charset.forName(encoding).newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// A null or empty replacement leaves the decoder's default in place.
		if (replacement != null && replacement.length() > 0)
			this.decoder.replaceWith(replacement);
		this.target = target;
		// At least 16 characters, however small bufferSize is.
		this.chars = CharBuffer.allocate(Math.max(bufferSize, 16));
	}

	public void write(byte[] data, int offset, int length) throws Exception
	{
		// The held bytes are copied ahead of the new ones into one fresh buffer, because a
		// character may span the two.
		ByteBuffer in = ByteBuffer.allocate(this.pending.remaining() + length);
		in.put(this.pending).put(data, offset, length).flip();
		// With endOfInput false, an incomplete sequence at the end stays unread in the buffer
		// instead of being replaced.
		decode(in, false);
		this.pending = in;
	}

	/** Decodes what is left; with abort the rest is dropped. */
	public void finish(boolean abort) throws Exception
	{
		if (!abort)
		{
			// With endOfInput true, a trailing incomplete sequence is now turned into the
			// replacement.
			decode(this.pending, true);
			CoderResult r;
			do
			{
				// flush may still produce characters; the loop runs while the buffer keeps
				// overflowing.
				r = this.decoder.flush(this.chars);
				push();
			}
			while (r.isOverflow());
		}
		// Runs on abort too, so the next stream starts with no held bytes and a fresh decoder.
		this.pending = ByteBuffer.allocate(0);
		this.decoder.reset();
	}

	private void decode(ByteBuffer in, boolean endOfInput) throws Exception
	{
		CoderResult r;
		do
		{
			// Overflow means chars is full. push empties it, and decoding goes on until the input
			// is used up.
			r = this.decoder.decode(in, this.chars, endOfInput);
			push();
		}
		while (r.isOverflow());
	}

	private void push() throws Exception
	{
		this.chars.flip();
		if (this.chars.hasRemaining())
			this.target.onCharacters(this.chars.array(), this.chars.position(), this.chars.remaining());
		this.chars.clear();
	}
}
