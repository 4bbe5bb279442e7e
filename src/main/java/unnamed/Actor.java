package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A game actor, like an enemy or the player itself. These actors can move
 * around, collide, act, and draw themselves.
 * <p>
 * The level's tile map holds at most one actor per tile.
 * 
 */
public abstract class Actor implements GameObject {
	protected Actor(GameScene level) {
		this.level = level;
	}

	/* Index identifying this actor. */
	private byte slot;

	/** A group number passed to the level when this actor changes tiles. */
	private byte group = 0;

	private GameScene level;

	private int x = 0;

	private int y = 0;

	/**
	 * @return the slot index of this actor.
	 */
	public byte getSlot() {
		return slot;
	}

	void setSlot(byte slot) {
		this.slot = slot;
	}

	/**
	 * @return the group that this actor belongs to.
	 */
	public byte getGroup() {
		return group;
	}

	/**
	 * Assigns this actor to a group.
	 */
	void setGroup(byte group) {
		this.group = group;
	}

	public GameScene getLevel() {
		return level;
	}

	/** Sets the position, calling onMoved() if it changed. */
	private void setPosition(int x, int y) {
		if (x != this.x || y != this.y) {
			this.x = x;
			this.y = y;
			onMoved();
		}
	}

	/** Gets the actor's center x-coordinate. */
	public int getX() {
		return x;
	}

	/** Gets the actor's center y-coordinate. */
	public int getY() {
		return y;
	}

	/** Gets this actor's center x-coordinate as a tile coordinate. */
	public int getTileX() {
		return TileMath.tileCoord(x);
	}

	/** Gets this actor's center y-coordinate as a tile coordinate. */
	public int getTileY() {
		return TileMath.tileFromPixel(y);
	}

	/**
	 * @return the left-most pixel x-coordinate for the sprite. This is assuming
	 *         a hardcoded sprite size of 16x16.
	 */
	public int getLeft() {
		return x - 8;
	}

	/**
	 * @return the top-most pixel y-coordinate for the sprite. This is assuming
	 *         a hardcoded sprite size of 16x16.
	 */
	public int getTop() {
		return y - 8;
	}

	/**
	 * Removes this actor from the tile map if it still occupies its tile.
	 * 
	 * @see GameObject#release()
	 */
	public void release() {
		if (isOccupying())
			level.map.setEntityAt(getTileX(), getTileY(), null);
	}

	/**
	 * Offers the actor a hit from another actor.
	 * 
	 * @param attacker
	 *            the actor that hit this one.
	 * @param dx
	 *            the x-coordinate of the impact.
	 * @param dy
	 *            the y-coordinate of the impact.
	 * @return the actor receiving the notification, or null if there is none.
	 */
	public abstract Actor selectTarget(Actor attacker, int dx, int dy);

	/**
	 * Interacts with the game model.
	 * 
	 * @param player
	 *            the game model.
	 * @return the actor that reacted, or null.
	 * @see Actor#collide(Chaser)
	 */
	public abstract Actor interact(GameModel player);

	/***
	 * Collides another actor with this one.
	 * 
	 * @param actor
	 *            the other actor.
	 * @return the actor that reacted, or null.
	 */
	public abstract Actor collide(Chaser actor);

	/**
	 * This is called to notify the actor that its position has changed.
	 */
	protected void onMoved() {
	}

	/**
	 * Offers the actor a hit from a projectile.
	 * 
	 * @param shot
	 *            the projectile.
	 * @return true to let the projectile fly on.
	 */
	public abstract boolean takeShot(Projectile shot);

	/**
	 * Returns true if this actor currently registered in the level, taking up
	 * the space.
	 * 
	 * @return true if this actor is still alive.
	 */
	public boolean isOccupying() {
		if (level.map.getEntityAt(getTileX(), getTileY()) == this) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this actor is in view.
	 * 
	 * @return true if this actor needs to draw stuff.
	 */
	public boolean isInView() {
		if (isOccupying() && level.isInView(getLeft(), getTop(), 16, 16)) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the actor, triggering tiles it pushes into and updating the tile
	 * map when it changes tiles.
	 * 
	 * @param dx
	 *            the number of pixels to move horizontally.
	 * @param dy
	 *            the number of pixels to move vertically.
	 */
	public void move(int dx, int dy) {
		// Records the old tile and its pixel corner so the tile-boundary crossings below can be
		// detected.
		int oldCx = TileMath.tileCoord(this.x);
		int oldCy = TileMath.tileFromPixel(this.y);
		int oldLeft = TileMath.tileToPixel(oldCx);
		int oldTop = TileMath.tileToPixelCoord(oldCy);
		int wasLeft = getLeft();
		int wasTop = getTop();
		byte wasGroup = group;

		setPosition(x + dx, y + dy);
		int guyTop = getTop();
		int guyLeft = getLeft();
		int cx = TileMath.tileCoord(x);
		int cy = TileMath.tileFromPixel(y);

		if (canPush()) {
			// A tile ahead is triggered only on the step whose left edge first passes the old
			// tile's edge, so a push fires once per crossing, plus the diagonal neighbour when
			// also moving vertically.
			if (guyLeft > oldLeft && wasLeft <= oldLeft) {
				// trigger the tile to the right
				triggerTile(oldCx + 1, oldCy);

				if (guyTop > oldTop) {
					triggerTile(oldCx + 1, oldCy + 1);
				} else if (guyTop < oldTop) {
					triggerTile(oldCx + 1, oldCy - 1);
				}
			} else if (guyLeft < oldLeft && wasLeft >= oldLeft) {
				triggerTile(oldCx - 1, oldCy);

				if (guyTop > oldTop) {
					triggerTile(oldCx - 1, oldCy + 1);
				} else if (guyTop < oldTop) {
					triggerTile(oldCx - 1, oldCy - 1);
				}
			}

			if (guyTop > oldTop && wasTop <= oldTop) {
				triggerTile(oldCx, oldCy + 1);

				// Diagonal neighbours are triggered here only for purely vertical moves;
				// horizontal moves handled them above.
				if (dx == 0 && guyLeft > oldLeft) {
					triggerTile(oldCx + 1, oldCy + 1);
				} else if (dx == 0 && guyLeft < oldLeft) {
					triggerTile(oldCx - 1, oldCy + 1);
				}
			} else if (guyTop < oldTop && wasTop >= oldTop) {
				triggerTile(oldCx, oldCy - 1);

				if (dx == 0 && guyLeft > oldLeft) {
					triggerTile(oldCx + 1, oldCy - 1);
				} else if (dx == 0 && guyLeft < oldLeft) {
					triggerTile(oldCx - 1, oldCy - 1);
				}
			}
		}

		// The tile map keeps at most one actor per tile: clear the old cell, claim the new one,
		// then notify with the old group for leaving and the current group for entering.
		if (cx != oldCx || cy != oldCy) {
			level.map.setEntityAt(oldCx, oldCy, null);
			level.map.setEntityAt(cx, cy, this);
			this.level.onTileLeft(wasGroup, oldCx, oldCy, this);
			this.level.onTileEntered(group, cx, cy, this);
		}
	}

	/**
	 * Sets the actor's coordinates without looking at neighbors or colliding.
	 * 
	 * @param cx
	 *            the tile x-coordinate.
	 * @param cy
	 *            the tile y-coordinate.
	 */
	public void teleport(int cx, int cy) {
		// An actor that is not occupying its tile still gets placed and announced, but no leave
		// event is sent.
		boolean alive = isOccupying();
		int wasX = TileMath.tileCoord(x);
		int wasY = TileMath.tileFromPixel(y);

		// Only forcibly set if the actor's changing tiles.
		if (alive && cx == wasX && cy == wasY) {
			return;
		}

		byte wasGroup = group;

		if (alive) {
			level.map.setEntityAt(wasX, wasY, null);
		}
		// Places the centre at the tile's corner plus 8, the middle of a 16-pixel tile.
		setPosition(TileMath.tileToPixel(cx) + 8, TileMath.tileToPixelCoord(cy)
				+ 8);
		level.map.setEntityAt(cx, cy, this);

		if (alive) {
			this.level.onTileLeft(wasGroup, wasX, wasY, this);
		}

		this.level.onTileEntered(group, cx, cy, this);
	}

	/**
	 * Returns false if this actor doesn't trigger the tiles it moves into.
	 */
	protected boolean canPush() {
		return true;
	}

	/**
	 * If this actor overlaps the given tile, notify the level.
	 * 
	 * @param cx
	 *            the tile x-coordinate.
	 * @param cy
	 *            the tile y-coordinate.
	 */
	private void triggerTile(int cx, int cy) {
		// Only respond to overlapping.
		if (GameScene.rectsOverlap(getLeft(), getTop(), 16, 16, TileMath
				.tileToPixel(cx), TileMath.tileToPixelCoord(cy), 16, 16)) {

			byte triggerId = level.map.getTile(cx, cy);
			level.onTilePushed(triggerId, cx, cy, this);
		}
	}

	/**
	 * Lets the actor act for one step.
	 */
	public abstract boolean think();

	/**
	 * Draws the actor if it's in view.
	 * 
	 * @param g
	 *            the graphics context.
	 * @param pass
	 *            the rendering pass.
	 */
	public abstract void render(Graphics g, int pass);
}
