package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the player's item fires: it flies straight on, acts on each tile it crosses, and ends at
 * the first tile that stops it or the first actor that takes the hit.
 */
class Projectile extends Pickup {
    private static final int SPEED = 4;

    private final GameScene scene;
    private final int direction;
    private int x, y;
    private int frame = 0;

    Projectile(GameScene scene, int x, int y, int direction) {
        // Worth more than any effect, so a full overlay list never drops it for one.
        super(9);
        // Only think uses the scene.
        this.scene = scene;
        this.x = x;
        this.y = y;
        this.direction = direction;
    }

    public boolean think() {
        frame++;
        // 4 pixels a tick. fire() waits 12 ticks, which is 48 pixels, three tiles.
        x += Direction.deltaX(direction) * SPEED;
        y += Direction.deltaY(direction) * SPEED;
        int tileX = TileMath.tileCoord(x);
        int tileY = TileMath.tileFromPixel(y);
        byte tile = scene.map.getTile(tileX, tileY);
        // The tile is checked before onTileShot, so the check sees the tile before the shot
        // changes it. onTileShot still runs on the tile that stops the bolt.
        boolean stopped = scene.blocksProjectile(tile, tileX, tileY, this);
        scene.onTileShot(tile, tileX, tileY, this);
        if (stopped) return false;
        Actor actor = scene.map.getEntityAt(tileX, tileY);
        // The actor decides. True lets the bolt fly on, as the player's own takeShot always does.
        return actor == null || actor.takeShot(this);
    }

    public void render(Graphics g, int pass) {
        if (pass == 3) MenuScreen.getInstance().drawProjectile(g, x, y, frame);
    }
}
