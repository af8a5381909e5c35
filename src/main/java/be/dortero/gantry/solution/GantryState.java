package be.dortero.gantry.solution;

import be.dortero.gantry.domain.Gantry;
import be.dortero.gantry.domain.Item;

/**
 * A gantry's position and the item in its crane at time T. States order by T, then by gantry id,
 * so that the states of two gantries at one T are both kept in a sorted set.
 */
public class GantryState implements Comparable<GantryState> {
	
	private final Gantry gantry;
	private final double T;
	private final int xPos;
	private final int yPos;
	private final Item itemInCrane;
	
	public GantryState(Gantry gantry, double T, int xPos, int yPos, Item itemInCrane) {
		this.gantry = gantry;
		this.T = T;
		this.xPos = xPos;
		this.yPos = yPos;
		this.itemInCrane = itemInCrane;
	}
	
	public Gantry getGantry() {
		return gantry;
	}
	
	public double getT() {
		return T;
	}
	
	public int getXPos() {
		return xPos;
	}
	
	public int getYPos() {
		return yPos;
	}
	
	public Item getItemInCrane() {
		return itemInCrane;
	}
	
	@Override
	public int compareTo(GantryState other) {
		// Double.compare gives a total order, NaN and -0.0 included.
		int c = Double.compare(T, other.T);
		// Without the id tie-break, two gantries acting at one T would compare equal, and a sorted
		// set would drop one state.
		return c != 0? c : Integer.compare(gantry.getId(), other.gantry.getId());
	}
	
	@Override
	public String toString() {
		return String.format("[gantry=%d T=%.2f x=%d y=%d item=%s]", gantry.getId(), T, xPos, yPos, itemInCrane);
	}
}
