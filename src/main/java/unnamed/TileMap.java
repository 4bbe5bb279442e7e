/*
 * Holds the level grid as one byte per cell. Negative bytes are slots of actors kept by the game
 * scene, and each actor remembers the tile it covers. attachLevel fetches the stage's four
 * animations, clears the queues and converts the stage's characters into tiles, creatures, the
 * player and spawn points. Each update tries one queued spawn point and then advances tiles queued
 * for crumbling or for changing in stages. getTile and setTile redirect reads and writes to the
 * covering actor's stored tile.
 */
package unnamed;

import java.util.Random;

public class TileMap {

	private static final Random random = new Random();

	private int width = 0;
	private int height = 0;
	/**
	 * Sized for levels of up to 5000 cells, width times height.
	 */
	private final byte[] tiles = new byte[5000];
	private GameScene game;
	// packed as x << 8 | y, with the animation index at bit 16
	private final int[] spawnQueue = new int[64];
	private int spawnCount = 0;
	private final Animation[] animations = new Animation[4];
	/**
	 * Cells packed as x << 8 | y that wait for the next updateFlowTiles call; flowBuffer holds the
	 * snapshot that call walks.
	 */
	private int[] flowQueue = new int[16];
	private int[] flowBuffer = new int[16];
	private int flowCount = 0;	

	protected TileMap(GameScene game) {
		this.game = game;
	}
	
	public void load(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		for (int i = 0; i < width * this.height; i++) {
			this.tiles[i] = 0;
		}
		for (int i = 0; i < width * this.height; i++) {
			int x = i % width;
			int y = i / width;
			byte value = convertTile(data[i], x, y);
			// Entity cells keep tile 0 here, and teleport moves the actor onto the cell instead.
			// With width 10, i = 23 is the cell at x 3, y 2.
			if (isSpecialTile(value)) {
				getEntity(value).teleport(x, y);
			} else {
				this.tiles[i] = value;
			}
		}
	}
	
	protected byte convertTile(byte tile, int x, int y) {
		switch (tile) {
		case '!':
			return 6;
		case '#':
			return 2;
		case '$':
			return 4;
		case '%':
			return 10;
		case '*':
			return 5;
		case '+':
			return 7;
		case '/':
			return 19;
		case '1':
			return 3;
		case '2':
			return 12;
		case '3':
			return 13;
		case '4':
			return 14;
		case ':':
			return 21;
		case '=':
			return 22;
		case '@':
			game.addEntity(game.player);
			return game.player.getSlot();
		case 'A':
		case 'B':
		case 'C':
			// Spawn points are packed as x << 8 | y with the letter's animation index at bit 16,
			// so B at 5,3 gives 0x10503. The cell itself becomes tile 8.
			spawnQueue[spawnCount++] = (x << 8) | (y << 0) | ((tile - 'A') << 16);
			return 8;
		case 'S':
			return 15;
		case 'X':
			return 9;
		case 'a':
		case 'b':
		case 'c':
		case 'd':
			// When the scene is full, createEntity returns 0 and leaves a plain empty cell.
			return createEntity(tile - 'a');
		case 'e':
			return 17;
		case 'f':
			return 23;
		case 'k':
			return 18;
		case 't':
			return 20;
		case '{':
			return 16;
		default:
			return 0;
		}
	}

	public void attachLevel(Stage stage) {
		for (int i = 0; i < 4; i++) {
			int index = stage.getAnimationId(i);
			animations[i] = GameData.getInstance().getAnimation(index);
		}
		random.setSeed(System.currentTimeMillis());
		while (spawnCount > 0) spawnQueue[--spawnCount] = 0;
		flowCount = 0;
		// load runs last because convertTile builds creatures from the animations fetched above
		// and fills the freshly cleared spawn queue.
		load(stage.getWidth(), stage.getHeight(), stage.getTiles());
	}
	
	public byte getTile(int x, int y) {
		// Cells outside the grid read as tile 1.
		if (x < 0 || x >= width || y < 0 || y >= height) return 1;
		byte tile = tileAt(x, y);
		if (isSpecialTile(tile))
			return getEntity(tile).getGroup();
        return tile;		
	}

	public void setTile(int x, int y, byte value) {
		byte tile = tileAt(x, y);
		if (isSpecialTile(tile)) {
			// Writing under an actor changes the tile it will restore when it leaves.
			getEntity(tile).setGroup(value);
		} else {
            setRawTile(x, y, value);
		}
	}

	public Actor getEntityAt(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height) return null;
		byte tile = tileAt(x, y);
		if (isSpecialTile(tile))
			return getEntity(tile);
		return null;
	}

	void setEntityAt(int x, int y, Actor entity) {
		byte tile = tileAt(x, y);
		// Removing needs an actor in the cell: its stored tile goes back into the grid and its own
		// record is reset to 0.
		if (entity == null) {
			Actor old = getEntity(tile);
			setRawTile(x, y, old.getGroup());
			old.setGroup((byte) 0);
		} else {
			if (isSpecialTile(tile)) {
				// A new actor takes over the covered tile, even when it replaces another actor.
				entity.setGroup(getEntity(tile).getGroup());
			} else {
				entity.setGroup(tile);
			}
			setRawTile(x, y, entity.getSlot());
		}
	}

    private byte tileAt(int x, int y) {
        return tiles[x + y * width];
    }

    void setRawTile(int x, int y, byte value) {
        tiles[x + y * width] = value;
    }

    private Actor getEntity(byte slot) {
		return game.findEntityInSlot(slot);
	}
	
	public static boolean isSpecialTile(byte tile) {
		// Slots are negative bytes, so every code from 0 to 127 is a plain tile.
		if (tile >= -128 && tile <= -1) return true;
		return false;
	}

	private byte createEntity(int index) {
		if (game.getEntityCount() < game.getEntityCapacity()) {
			Actor creature = new Chaser(game, animations[index]);
			game.addEntity(creature);
			return creature.getSlot();
		}
		return 0;
	}

	void update() {
		trySpawn();
		updateFlowTiles();
	}

	private void trySpawn() {
		if (game.isCoolingDown()) return;
        // Each update tries one random entry of the 64, so with few spawn points most calls find
        // an empty entry.
        tryCreateEntity(Math.abs(random.nextInt()) % spawnQueue.length);
	}

	private void tryCreateEntity(int index) {
		int coords = spawnQueue[index];
		if (coords == 0)
			return;
		int x = (coords & 0x0000FF00) >> 8;
		int y = (coords & 0x000000FF) >> 0;
		Animation animation = animations[(coords & 0x000F0000) >> 16];
		byte tile = getTile(x, y);
		// A spawn point whose cell is no longer tile 8 or 11 is dropped from the queue for good.
		if (tile != 8 && tile != 11) {
			spawnQueue[index] = 0;
			return;
		}
		// The 48-pixel box starts one tile above and left of the cell, so x 5 covers pixels 64 to
		// 111. Spawning happens only while this box is in view.
		if (!game.isInView(TileMath.tileToPixel(x) - 16, TileMath.tileToPixelCoord(y) - 16, 48, 48))
			return;
		if (getEntityAt(x, y) != null) {
			return;
		}
		if (game.getEntityCount() == game.getEntityCapacity())
			return;
		// frameHeight is the chance out of 16, so a value of 4 lets a quarter of the rolls
		// through.
		if ((random.nextInt() & 15) >= animation.frameHeight)
			return;
		Chaser creature = new Chaser(game, animation);
		game.addEntityAt(creature, x, y);
	}

	void removeTile(int x, int y) {
		setTile(x, y, (byte) 0);
		// Dust is centred on the 16-pixel cell. Neighbouring tile 7 cells are queued for the next
		// update, so a group of them clears one ring per update.
		MenuScreen.getInstance().showDust(TileMath.tileToPixel(x) + 8, TileMath.tileToPixelCoord(y) + 8);
		queueIfFlow(x - 1, y);
		queueIfFlow(x + 1, y);
		queueIfFlow(x, y - 1);
		queueIfFlow(x, y + 1);
	}

	void updateFlowTiles() {
		if (this.flowCount == 0) return;
		// The queue is copied and emptied first, so cells queued while this loop runs wait for the
		// next call.
		System.arraycopy(this.flowQueue, 0, this.flowBuffer, 0, this.flowCount);
		int count = this.flowCount;
		this.flowCount = 0;
		for (int i = 0; i < count; i++) {
			int x = (this.flowBuffer[i] & 0x0000FF00) >> 8;
			int y = (this.flowBuffer[i] & 0x000000FF) >> 0;
			byte tile = getTile(x, y);
			if (tile == 7) {
				removeTile(x, y);
			} else if (tile == 28) {
				replaceTile(x, y, (byte) 29);
				queueFlowTile(x, y);
			} else if (tile == 29) {
				replaceTile(x, y, (byte) 30);
				queueFlowTile(x, y);
			} else if (tile == 30) {
				replaceTile(x, y, (byte) 24);
			}
		}
	}

	private void queueIfFlow(int x, int y) {
		if (getTile(x, y) == 7) {
			queueFlowTile(x, y);
		}
	}
	
	private void queueFlowTile(int x, int y) {
		// Entries beyond 16 are dropped.
		if (this.flowCount < this.flowQueue.length) {
			this.flowQueue[this.flowCount++] = (x << 8) | (y << 0);
		}
	}

	void replaceTile(int x, int y, byte newTile) {
		replaceTile(x, y, newTile, getTile(x, y));
	}

	/**
	 * Flood fill over the four-neighbour area of cells equal to oldTile, starting from x, y; the
	 * recursion depth grows with the size of that area.
	 */
	private void replaceTile(int x, int y, byte newTile, byte oldTile) {
		if (getTile(x, y) == oldTile) {
			setTile(x, y, newTile);
			replaceTile(x - 1, y, newTile, oldTile);
			replaceTile(x + 1, y, newTile, oldTile);
			replaceTile(x, y - 1, newTile, oldTile);
			replaceTile(x, y + 1, newTile, oldTile);
		}
	}

	void activateTile(int x, int y) {
		byte tile = getTile(x, y);
		// Tiles 20 and 21 chain through touching 20 or 21 cells, becoming 26 and 0. Tile 22 starts
		// the 28 stage sequence across its area.
		if (tile == 20 || tile == 21) {
			if (tile == 20) {
				setTile(x, y, (byte) 26);
			} else {
				setTile(x, y, (byte) 0);				
			}
			activateTile(x - 1, y);
			activateTile(x + 1, y);
			activateTile(x, y - 1);
			activateTile(x, y + 1);
		} else if (tile == 22) {
			queueFlowTile(x, y);
			replaceTile(x, y, (byte) 28);
		}
	}

}
