package be.dortero.gantry.domain;

/**
 * A place for one item at (x, y), at height z in its stack.
 */
public class Slot {
	
	/**
	 * In HallState an OUTPUT slot never keeps an item: a place there ends an output job.
	 */
	public enum SlotType {
		INPUT, OUTPUT, STORAGE
	}
	
	private final int x;
	private final int y;
	/**
	 * A higher z is higher in the stack. HallState chooses the filled slot with the greatest z, or
	 * the empty slot with the least z.
	 */
	private final int z;
	private final SlotType type;
	private final Item startItem;
	
	public Slot(int x, int y, int z, SlotType type, Item startItem) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.type = type;
		this.startItem = startItem;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getZ() {
		return z;
	}
	
	public SlotType getType() {
		return type;
	}
	
	/**
	 * The item in this slot at T=0, or null.
	 */
	public Item getStartItem() {
		return startItem;
	}
}
