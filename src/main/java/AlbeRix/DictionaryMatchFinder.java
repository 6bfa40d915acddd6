package AlbeRix;

class DictionaryMatchFinder extends BaseEncoder
{

	private CodecState state = new CodecState();

	DictionaryMatchFinder(byte[] use_as_huffman_table, byte[] use_prepare_data_for, int numHops, int maxHopSize, long minWordSize)
	{
		super(use_prepare_data_for, 64, 64, numHops, maxHopSize, 64);
		state.prepare(use_as_huffman_table, use_prepare_data_for, minWordSize);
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
