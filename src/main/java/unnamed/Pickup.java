package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An object in the world with a point value.
 * 
 */
public abstract class Pickup implements GameObject {

	/**
	 * Fixed at construction; NodeList uses it to decide which object to evict when full.
	 */
	private final int value;

	/**
	 * Creates the object.
	 * 
	 * @param value
	 *            the point value of this object.
	 */
	protected Pickup(int value) {
		this.value = value;
	}

	/**
	 * Lets the object act for one step.
	 */
	public abstract boolean think();

	/**
	 * Draws the object if it's in view.
	 * 
	 * @param g the graphics context.
	 * @param pass the rendering pass.
	 */
	public abstract void render(Graphics g, int pass);

	/**
	 * Marks that this object is definitely finished. Does nothing by default.
	 */
	public void release() {
	}

	/**
	 * @return the point value of this object.
	 */
	public int getValue() {
		return value;
	}
}
