package be.dortero.gantry.domain;

/**
 * An item moved around the hall. Each item is one instance, so items are compared by identity.
 */
public class Item {
	
	/**
	 * HallState matches items by reference, never by this id.
	 */
	private final int id;
	
	public Item(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return Integer.toString(id);
	}
}
