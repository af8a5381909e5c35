package be.dortero.gantry.domain;

/**
 * An input or output job: the item that arrives at, or must leave through, its slot.
 */
public class Job {
	
	private final Item item;
	/**
	 * HallState compares this with ==, so it must be the Problem's own Slot instance.
	 */
	private final Slot slot;
	
	public Job(Item item, Slot slot) {
		this.item = item;
		this.slot = slot;
	}
	
	public Item getItem() {
		return item;
	}
	
	public Slot getSlot() {
		return slot;
	}
}
