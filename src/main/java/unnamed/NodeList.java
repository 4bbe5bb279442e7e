/*
 * Fixed-capacity list of Pickups where a full list makes room by evicting its cheapest entry.
 */
package unnamed;

public class NodeList extends GameObjectList {
	public NodeList(int maxSize) {
		super(maxSize);
	}

	public boolean insertByValue(Pickup node) {
		// When full, only an entry worth strictly less than the new node is evicted. For example,
		// values 5, 3, 7 plus a new 4 evicts 3, but a new 3 is rejected.
		if (size() == capacity()) {
			int offset = -1;

			// Find the node that's worth the least.
			int worth = node.getValue();
			for (int i = 0; i < capacity(); ++i) {
				Pickup current = getEntry(i);
				if (current.getValue() < worth) {
					offset = i;
					worth = current.getValue();
				}
			}

			if (offset == -1) {
				return false;
			} else {
				removeAt(offset);
			}
		}

		add(node);
		return true;
	}

	public Pickup getEntry(int index) {
		return (Pickup) get(index);
	}
}
