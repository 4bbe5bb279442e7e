/*
 * Holds the four cardinal directions as bit flags, so a diagonal is the OR of two flags. For
 * example, RIGHT|UP is 0x03.
 */
package unnamed;

/**
 * An 8-way direction.
 * 
 */
public final class Direction {
	private Direction() {
	}

	/**
	 * Each set flag adds its own step, so deltaX(RIGHT|UP) is 1 and deltaY(RIGHT|UP) is -1, while
	 * LEFT|RIGHT cancels to 0.
	 */
	public static int deltaX(int dir) {
		return ((dir & RIGHT) == 0 ? 0 : 1) + ((dir & LEFT) == 0 ? 0 : -1);
	}

	public static int deltaY(int dir) {
		return ((dir & DOWN) == 0 ? 0 : 1) + ((dir & UP) == 0 ? 0 : -1);
	}

	public static int reverse(int dir) {
		switch (dir) {
		case UP:
			return DOWN;
		case RIGHT:
			return LEFT;
		case LEFT:
			return RIGHT;
		case DOWN:
			return UP;
		default:
			return 0;
		}
	}

	/**
	 * Handles only single cardinal flags, turning counter-clockwise; diagonals and 0 return 0.
	 */
	public static int turnLeft(int dir) {
		switch (dir) {
		case UP:
			return LEFT;
		case RIGHT:
			return UP;
		case LEFT:
			return DOWN;
		case DOWN:
			return RIGHT;
		default:
			return 0;
		}
	}

	public static final int LEFT = 0x08;

	public static final int RIGHT = 0x02;

	public static final int DOWN = 0x04;

	public static final int UP = 0x01;
}
