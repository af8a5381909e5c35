package be.dortero.gantry.solution;

/**
 * What a gantry does between two of its consecutive states. Operations order by their start state.
 */
public class GantryOperation implements Comparable<GantryOperation> {
	
	public enum GantryOperationType {
		PICKUP, PLACE, MOVEMENT
	}
	
	private final GantryState startState;
	private final GantryState endState;
	
	public GantryOperation(GantryState startState, GantryState endState) {
		this.startState = startState;
		this.endState = endState;
	}
	
	public GantryState getStartState() {
		return startState;
	}
	
	public GantryState getEndState() {
		return endState;
	}
	
	/**
	 * An empty crane that ends with an item picks up, a crane with an item that ends empty places,
	 * and anything else is a movement.
	 */
	public GantryOperationType determineType() {
		// If both states hold an item, the result is MOVEMENT even when the two items differ.
		if (startState.getItemInCrane() == null && endState.getItemInCrane() != null) {
			return GantryOperationType.PICKUP;
		}
		if (startState.getItemInCrane() != null && endState.getItemInCrane() == null) {
			return GantryOperationType.PLACE;
		}
		return GantryOperationType.MOVEMENT;
	}
	
	@Override
	public int compareTo(GantryOperation other) {
		// Only start states are compared. Two operations with equal start states count as equal,
		// and a sorted set keeps just one of them.
		return startState.compareTo(other.startState);
	}
}
