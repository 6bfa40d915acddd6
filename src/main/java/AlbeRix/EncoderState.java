/*
 * Preallocates an encoder's working storage from one window size: a match finder, left and right
 * node arrays of windowSize entries each, and a node array and byte buffer four times that size.
 * Every node is created up front and the buffer position starts at 0.
 */
package AlbeRix;

class EncoderState {
	public MatchFinder matchFinder;
	public TreeNode[] leftNodes;
	public TreeNode[] rightNodes;
	public TreeNode[] nodes;
	public byte[] buffer;
	public int bufferPosition;
	
	public EncoderState(int windowSize) {
		matchFinder = new MatchFinder(windowSize);
		leftNodes = new TreeNode[windowSize];
		rightNodes = new TreeNode[windowSize];
		for (int i = 0; i < windowSize; i++) {
			leftNodes[i] = new TreeNode();
			rightNodes[i] = new TreeNode();
		}
		nodes = new TreeNode[windowSize * 4];
		for (int i = 0; i < windowSize * 4; i++)
			nodes[i] = new TreeNode();
		buffer = new byte[windowSize * 4];
		bufferPosition = 0;
	}
}
