package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A monster that either chases the player or wanders around the level.
 */
class Chaser extends Actor {
	/* Monster data: movement mode, speed and drawing. */
	final Animation config;

	/**
	 * Counts down once per takeShot() while config.ticking is set; the monster vanishes when it
	 * reaches zero. Starts at config.frameWidth.
	 */
	private int stepsLeft;

	private boolean seen = false;

	/** Indicates this actor is in a callback that can add other actors. */
	private boolean inCallback = false;

	/**
	 * A monster may delete itself during a callback. This tracks whether this
	 * has happened.
	 */
	private boolean stopped = false;

	/** Set to a Direction constant. */
	private int direction = Direction.RIGHT;

	/**
	 * Counts down while the player is within 16 pixels on both axes; while positive, mode 1
	 * monsters ignore hits from the player.
	 */
	private int chaseCounter = 3;

	Chaser(GameScene level, Animation config) {
		super(level);
		this.config = config;
		stepsLeft = config.frameWidth;
	}

	public Actor selectTarget(Actor attacker, int dx, int dy) {
		int gx = Math.abs(attacker.getX() - dx);
		int gy = Math.abs(attacker.getY() - dy);

		// Mode 1 monsters refuse the hit while chaseCounter is positive and the attacker is the
		// player, or when the impact point is more than 8 pixels away on both axes.
		if (config.mode == 1) {
			if (chaseCounter > 0 && attacker == getLevel().player) {
				return null;
			} else if (gx > 8 && gy > 8) {
				return null;
			}
		}

		return attacker.collide(this);
	}

	public Actor interact(GameModel model) {
		if (config.attacks) {
			model.pushX(-1 * config.originX);

			if (config.pushes) {
				MenuScreen.getInstance().showHit(getX(), getY());
				MenuScreen.getInstance().showStunned(model);
				vanish();
				return this;
			}
		}

		return null;
	}

	/**
	 * A chaser is only destroyed by a different kind of monster whose config blocks, and only if
	 * this one's config is solid.
	 */
	public Actor collide(Chaser actor) {
		if (actor.config == this.config || !actor.config.blocks
				|| !config.solid) {
			return null;
		}

		MenuScreen.getInstance().showHit(getX(), getY());
		vanish();

		return this;
	}

	protected boolean canPush() {
		return false;
	}

	/** A value of -1 makes takeShot() return early for kind 5 monsters. */
	int state;

	public boolean takeShot(Projectile shot) {
		// Kind 5 monsters with state -1 skip ticking entirely.
		if (config.kind == 5 && state == -1) {
			return true;
		}

		if (config.ticking) {
			MenuScreen.getInstance().showHit(getX(), getY());

			// Decrement first, so a start of 3 vanishes on the third ticking hit; a start of 0
			// goes negative and never vanishes.
			if (--stepsLeft == 0) {
				vanish();
			}
		}
		return false;
	}

	public boolean think() {
		// Marks the callback so that vanish() defers removal.
		inCallback = true;
		try {
			return tryAct();
		} finally {
			inCallback = false;
		}
	}

	/**
	 * Returns false only when the monster removed itself during this step, so the caller can drop
	 * it.
	 */
	private boolean tryAct() {
		if (!canAct()) {
			return true;
		}

		updateChase();

		// Movement happens only on frames the config marks as visible, but chaseCounter is updated
		// every acting step.
		if (!config.isVisibleFrame(getLevel().getFrame())) {
			return true;
		}

		if (config.getFrameDelay() > 0) {
			switch (config.mode) {
			case 1:
				moveChase();
				break;

			case 2:
				moveWander();
				break;
			}
		}

		// Remember once the monster has been on screen; canAct() then uses a
		// wider margin.
		if (!seen && isInView()) {
			seen = true;
		}

		return !stopped;
	}

	public void render(Graphics g, int pass) {
		switch (pass) {
		case 2:
			if (isInView()) {
				config.draw(g, this, getLeft(), getTop());
			}
			break;
		}
	}

	private void updateChase() {
		Actor player = getLevel().player;
		final int gx = Math.abs(player.getX() - getX());
		final int gy = Math.abs(player.getY() - getY());

		// Within 16 pixels the counter keeps falling and may go below zero; out of range it resets
		// to 0 or 3 depending on config.pushes.
		if (gx <= 16 && gy <= 16) {
			--chaseCounter;
		} else if (!config.pushes) {
			chaseCounter = 0;
		} else {
			chaseCounter = 3;
		}
	}

	private void moveChase() {
		final GameScene level = getLevel();
		final Actor player = level.player;
		int steps = config.getFrameDelay();

		int x = getX();
		int y = getY();
		int px = player.getX();
		int py = player.getY();
		int dx = Math.abs(px - x);
		int dy = Math.abs(py - y);

		// Decide which way to try to move.
		direction = (px < x ? Direction.LEFT : px > x ? Direction.RIGHT : 0)
				| (py < y ? Direction.UP : py > y ? Direction.DOWN : 0);

		// Step is clamped to 1..steps per axis, so with steps 4 and a player 2 pixels away the
		// move is 2; it never reaches 0.
		dx = Math.max(1, Math.min(dx, steps));
		dy = Math.max(1, Math.min(dy, steps));

		int covered = level.moveAndCollide(this, direction, dx, dy, false, true);
		// moveAndCollide may make this monster vanish; stop before touching it again.
		if (stopped) {
			return;
		}

		if (steps > 1 && covered == 0) {
			// Try nudging one step at a time in case we can fit through a gap
			// that a full step would've snagged on.
			level.moveAndCollide(this, direction, 1, 1, false, true);
		}
	}

	private void moveWander() {
		final GameScene level = getLevel();
		int steps = config.getFrameDelay();

		int traveled = level
				.moveAndCollide(this, direction, steps, steps, false, steps == 1);
		if (stopped) {
			return;
		}

		if (steps > 1 && traveled == 0) {
			// Try again using less movement.
			traveled = level.moveAndCollide(this, direction, 1, 1, false, true);
		}

		if (stopped) {
			return;
		}

		// Only single-axis directions turn; a combined direction maps to 0 in turnLeft.
		if (traveled == 0) {
			// Blocked; turn instead.
			direction = Direction.turnLeft(direction);
		}
	}

	int getDirection() {
		return direction;
	}

	boolean isNear() {
		Actor player = getLevel().player;
		int px = player.getLeft();
		int py = player.getTop();
		int dx = px - getLeft();
		int dy = py - getTop();
		// Two tiles of 16 pixels each side, compared by top-left corners, bounds inclusive.
		int extent = 2 * 16;
		if (-extent <= dx && extent >= dx && -extent <= dy && extent >= dy) {
			return true;
		} else {
			return false;
		}
	}

	void vanish() {
		GameScene level = getLevel();
		int x = getTileX();
		int y = getTileY();
		TileMap tilemap = level.map;

		// While think() runs, removal is only flagged; tryAct() reports it by returning false.
		if (inCallback) {
			/* Don't modify the list being iterated. */
			this.stopped = true;
		} else {
			level.removeEntity(this);
		}

		// Leaves an effect tile only where the tile under the monster is 0.
		if (tilemap.getTile(x, y) == 0) {
			tilemap.setTile(x, y, config.randomEffect());
		}

		getLevel().playSound(1);
	}

	/**
	 * @return true if this actor should do anything, depending on the state of
	 *         the level and on whether it is in view.
	 */
	private boolean canAct() {
		GameScene level = getLevel();

		if (level.isCoolingDown()) {
			return false;
		}

		int state = level.getState();

		if (state == 5) {
			return false;
		}

		if (state == 11 || state == 10) {
			return false;
		}

		// Another actor may have taken over this tile or removed this one.
		if (!isOccupying()) {
			// Something just deleted this actor. Break off.
			return false;
		}

		if (!config.ignoresRange) {
			// Don't act until the monster is on screen, or near the screen
			// once it has been seen.
			if (seen) {
				// Once seen, the view test uses a 48-pixel box starting 16 pixels up and left of
				// the sprite, roughly one tile of slack on each side.
				int margin = 3 * 16;
				if (!level.isInView(getLeft() - 16, getTop() - 16, margin,
						margin)) {
					return false;
				}
			} else {
				if (!isInView()) {
					return false;
				}
			}
		}

		return true;
	}
}
