package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player: walks the stage by the held direction, picks up what it walks onto, digs, opens
 * doors, fires its items, and keeps the score, lives and the level and stage it is on.
 */
class GameModel extends Actor {
    /** Pixels a step. */
    private static final int SPEED = 2;
    private static final int FULL_ENERGY = 999;
    /** Energy a monster's hit costs. */
    private static final int HIT_COST = 250;
    private static final int START_HEARTS = 3;
    /** Ticks the player is stunned after a push. */
    private static final int STUN_TICKS = 10;

    private int level = 1;
    private int stage = 1;
    private int score = 0;
    private int hearts = START_HEARTS;
    private int orbs = 0;
    private int items = 0;
    private boolean spare = false;
    private int energy = FULL_ENERGY;
    /** Facing, as a Direction bit. */
    private int facing = Direction.DOWN;
    private boolean moving = false;
    private int stunTicks = 0;

    GameModel(GameScene scene) {
        super(scene);
    }

    public boolean think() {
        // Cleared every tick, so the sprite stands still while paused, stunned or not moving.
        moving = false;
        // Still true outside states 1 to 3, so the player stays on its list.
        if (!isPlaying()) return true;
        if (stunTicks > 0) {
            stunTicks--;
            return true;
        }
        int direction = getLevel().getLatestAction();
        if (direction != 0) {
            facing = direction;
            // A nonzero result from moveAndCollide means the player moved.
            moving = getLevel().moveAndCollide(this, direction, SPEED, SPEED, true, false) != 0;
            if (!moving) {
                // Blocked: run into whatever stands ahead.
                getLevel().moveAndCollide(this, direction, SPEED, SPEED, false, true);
            }
        }
        return true;
    }

    public void render(Graphics g, int pass) {
        if (pass == 2 && isInView()) {
            MenuScreen.getInstance().drawPlayer(g, this, getLevel().getFrame(), moving);
        }
    }

    /** The player ran into the other actor. */
    public Actor selectTarget(Actor other, int dx, int dy) {
        return other.interact(this);
    }

    public Actor interact(GameModel player) {
        return null;
    }

    /** A monster hits the player: it costs energy and freezes the monsters for a while. */
    public Actor collide(Chaser monster) {
        // Only one hit lands per freeze. A hit during the cooldown costs nothing and returns null.
        if (!isPlaying() || getLevel().isCoolingDown()) return null;
        // 999 - 250 = 749. The fourth hit leaves -1 and costs a heart. Energy stays at or below
        // zero until resetPosition refills it.
        energy -= HIT_COST;
        getLevel().startCooldown();
        if (energy <= 0) {
            hearts--;
            // State 5 is used while hearts remain and state 9 once the last one is gone.
            getLevel().setState(hearts > 0 ? 5 : 9);
        }
        // A non-null result tells the caller the hit landed.
        return this;
    }

    /** The player's own shots fly past it. */
    public boolean takeShot(Projectile shot) {
        return true;
    }

    protected void onMoved() {
        syncView();
    }

    void syncView() {
        getLevel().setCenter(getX(), getY());
    }

    /** Starts a life on a freshly loaded stage; the spare stays behind on the old one. */
    void resetPosition() {
        facing = Direction.DOWN;
        moving = false;
        stunTicks = 0;
        energy = FULL_ENERGY;
        spare = false;
        syncView();
    }

    /** A new game from the stage the scene has just loaded. */
    void resetCharacter() {
        // The counters are taken from the stage just loaded, not reset to 1.
        level = getLevel().getLevel().getNumber();
        stage = getLevel().getLevel().getStage();
        score = 0;
        hearts = START_HEARTS;
        orbs = 0;
        items = 0;
        resetPosition();
    }

    /** Knocks the player aside and stuns it for a moment. */
    void pushX(int dx) {
        // No push means no stun either.
        if (dx == 0) return;
        stunTicks = STUN_TICKS;
        // The push is only horizontal, up to |dx| pixels.
        getLevel().moveAndCollide(this, dx < 0 ? Direction.LEFT : Direction.RIGHT,
                Math.abs(dx), 0, false, false);
    }

    /** Called once the dirt in the player's path is dug away: digging spends one orb. */
    void clearPath() {
        // Never below zero.
        if (orbs > 0) orbs--;
    }

    /** A score pickup (4) or an item (17). */
    void pickUp(byte tile) {
        if (tile == 17) {
            items++;
            showInventory();
        } else {
            // Each score tile is worth 10.
            score += 10;
            getLevel().setState(3);
        }
    }

    /** The goal: the stage is done, and the player moves on to the next stage or level. */
    void reachGoal() {
        // Loading the next stage only probes it. A null result means the level is over, and the
        // counters then move to the next level's first stage.
        if (GameData.getInstance().loadStage(level, stage + 1) != null) {
            stage++;
        } else {
            level++;
            stage = 1;
        }
        getLevel().setState(10);
    }

    /** An orb. */
    void collectOrb() {
        orbs++;
        showInventory();
    }

    /** A heart. */
    void collectHeart() {
        hearts++;
        showInventory();
    }

    /** The spare. */
    void collectSpare() {
        spare = true;
        showInventory();
    }

    /** An exit: the player comes out at the other exit of the same kind, if one is free. */
    void useExit(byte tile, int x, int y) {
        Stage map = getLevel().getLevel();
        // The scan goes row by row and the first free tile of the same kind wins. With none, the
        // player stays where it is.
        for (int ty = 0; ty < map.getHeight(); ty++) {
            for (int tx = 0; tx < map.getWidth(); tx++) {
                if ((tx != x || ty != y) && getLevel().map.getTile(tx, ty) == tile
                        && getLevel().map.getEntityAt(tx, ty) == null) {
                    teleport(tx, ty);
                    return;
                }
            }
        }
    }

    /** Fires one item the way the player faces. */
    void useItem() {
        // With no items, nothing is fired and the commands are left as they are.
        if (items == 0) return;
        items--;
        // The shot starts at the player's pixel position and flies the way the player faces.
        getLevel().postEvent(new Projectile(getLevel(), getX(), getY(), facing));
        MenuScreen.getInstance().updateExtraCommand();
    }

    private void showInventory() {
        getLevel().setState(2);
        MenuScreen.getInstance().updateExtraCommand();
    }

    private boolean isPlaying() {
        int state = getLevel().getState();
        // The playing states are 1, 2 (inventory shown) and 3 (score shown).
        return state >= 1 && state <= 3;
    }

    /** True when the player's box overlaps the tile. */
    boolean isOccupied(int x, int y) {
        return GameScene.rectsOverlap(getLeft(), getTop(), 16, 16,
                TileMath.tileToPixel(x), TileMath.tileToPixelCoord(y), 16, 16);
    }

    boolean isStunned() { return stunTicks > 0; }
    /** Doors open while the player holds the spare. */
    boolean hasSpare() { return spare; }
    /** Dirt can be dug while the player holds an orb. */
    int getOrbCount() { return orbs; }
    int getHeartCount() { return hearts; }
    int getItemCount() { return items; }
    int getScore() { return score; }
    /**
     * Energy can fall below zero after the last hit, so it is clamped for display.
     */
    int getEnergy() { return Math.max(0, energy); }
    int getFacing() { return facing; }
    int getLevelNumber() { return level; }
    int getStageNumber() { return stage; }
    /** The level the player is on, which names the intro and limits the trial. */
    int getLives() { return level; }
}
