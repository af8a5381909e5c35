package be.dortero.gantry.solution;

import be.dortero.gantry.domain.Item;
import be.dortero.gantry.domain.Job;
import be.dortero.gantry.domain.Problem;
import be.dortero.gantry.domain.Slot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items in the hall's slots and the jobs still to do, at one moment. A hall state never
 * changes: taking or putting an item gives a new one.
 */
public class HallState {
	
	private final List<Slot> slots;
	private final Map<Slot, Item> items;
	private final List<Job> inputJobs;
	private final List<Job> outputJobs;
	
	public HallState(Problem problem) {
		// The problem's list is shared. Slots are matched by reference.
		this.slots = problem.getSlots();
		this.items = new HashMap<>();
		for (Slot slot : slots) {
			if (slot.getStartItem() != null) {
				items.put(slot, slot.getStartItem());
			}
		}
		// copyOf gives unmodifiable lists, so the later subList views cannot change the problem's
		// sequences.
		this.inputJobs = List.copyOf(problem.getInputJobSequence());
		this.outputJobs = List.copyOf(problem.getOutputJobSequence());
	}
	
	private HallState(HallState from, Map<Slot, Item> items, List<Job> inputJobs, List<Job> outputJobs) {
		this.slots = from.slots;
		this.items = items;
		this.inputJobs = inputJobs;
		this.outputJobs = outputJobs;
	}
	
	/**
	 * Of the slots at (x, y): for a pickup the highest that holds an item, for a place the lowest
	 * that holds none; null when there is none.
	 */
	public Slot determineFirstSlot(int x, int y, boolean pickup) {
		Slot found = null;
		for (Slot slot : slots) {
			if (slot.getX() == x && slot.getY() == y && hasItem(slot) == pickup
					&& (found == null || (slot.getZ() > found.getZ()) == pickup)) {
				found = slot;
			}
		}
		return found;
	}
	
	/**
	 * The item in the slot, or null. An input slot holds the item of the first input job still to
	 * do when that job is at this slot.
	 */
	public Item getItem(Slot slot) {
		// The next input item shows in its slot without ever entering the items map.
		if (isNextInputSlot(slot)) {
			return inputJobs.get(0).getItem();
		}
		return items.get(slot);
	}
	
	/**
	 * Whether the first input job still to do is at this slot.
	 */
	private boolean isNextInputSlot(Slot slot) {
		return !inputJobs.isEmpty() && inputJobs.get(0).getSlot() == slot;
	}
	
	public boolean hasItem(Slot slot) {
		return getItem(slot) != null;
	}
	
	public HallState takeItem(Slot slot) {
		if (isNextInputSlot(slot)) {
			// Only the first input job ends. The map is left alone because the input item was
			// never stored in it.
			return new HallState(this, items, inputJobs.subList(1, inputJobs.size()), outputJobs);
		}
		// The map is copied so that earlier states in a history keep their contents.
		Map<Slot, Item> newItems = new HashMap<>(items);
		newItems.remove(slot);
		return new HallState(this, newItems, inputJobs, outputJobs);
	}
	
	/**
	 * On an output slot the item leaves the hall, which ends the first output job; any item but that
	 * job's gives null.
	 */
	public HallState putItem(Slot slot, Item item) {
		if (slot.getType() == Slot.SlotType.OUTPUT) {
			// Item and slot are compared by reference with the first output job's.
			if (outputJobs.isEmpty() || outputJobs.get(0).getItem() != item || outputJobs.get(0).getSlot() != slot) {
				return null;
			}
			// The item is not added to the map, because it has left the hall.
			return new HallState(this, items, inputJobs, outputJobs.subList(1, outputJobs.size()));
		}
		Map<Slot, Item> newItems = new HashMap<>(items);
		// put replaces any item already in the slot, so callers must choose an empty slot.
		newItems.put(slot, item);
		return new HallState(this, newItems, inputJobs, outputJobs);
	}
	
	public List<Job> getInputJobs() {
		return inputJobs;
	}
	
	public List<Job> getOutputJobs() {
		return outputJobs;
	}
}
