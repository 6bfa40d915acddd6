package AlbeRix;

/** Receives decoded characters. */
public interface OutputTarget
{
	/**
	 * The characters are ch[start] up to ch[start + length - 1].
	 */
	void onCharacters(char[] ch, int start, int length) throws Exception;
}
