/*
 * Holds three Node objects, each created by the constructor so that no field starts out null.
 */
package AlbeRix;

class NodeTriple {
	public Node first;
	public Node second;
	public Node third;
	
	public NodeTriple() {
		first = new Node();
		second = new Node();
		third = new Node();
	}
}
