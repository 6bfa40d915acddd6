/*
 * Prepares a CodecState once from the key, nonce and counter, then each run applies that state to
 * the base encoder's data buffer.
 */
package AlbeRix;

class ChaCha20Cipher extends BaseEncoder
{

	private CodecState state = new CodecState();

	ChaCha20Cipher(byte[] key, byte[] nonce, int offset, int length, long counter)
	{
		super(nonce, 64, 64, offset, length, 64);
		state.prepare(key, nonce, counter);
		dictionaryMode = true;
		prepared = true;
		reusable = true;
	}

	@Override
	protected void run() throws Exception
	{
		state.apply(data);
	}
}
