/*
 * Holds one gantry's fixed data: its x range, start position and speeds along x and y; all fields
 * are final and set only in the constructor.
 */
package be.dortero.gantry.domain;

/**
 * A gantry crane: its range along x, its start position and its speeds.
 */
public class Gantry {
	
	/**
	 * GantryState.compareTo reads this id to order the states of two gantries that share one T.
	 */
	private final int id;
	private final int xMin;
	private final int xMax;
	private final int startX;
	private final int startY;
	private final double xSpeed;
	private final double ySpeed;
	
	public Gantry(int id, int xMin, int xMax, int startX, int startY, double xSpeed, double ySpeed) {
		this.id = id;
		this.xMin = xMin;
		this.xMax = xMax;
		this.startX = startX;
		this.startY = startY;
		this.xSpeed = xSpeed;
		this.ySpeed = ySpeed;
	}
	
	public int getId() {
		return id;
	}
	
	public int getXMin() {
		return xMin;
	}
	
	public int getXMax() {
		return xMax;
	}
	
	public int getStartX() {
		return startX;
	}
	
	public int getStartY() {
		return startY;
	}
	
	public double getXSpeed() {
		return xSpeed;
	}
	
	public double getYSpeed() {
		return ySpeed;
	}
}
