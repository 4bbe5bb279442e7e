/*
 * Runs a tile-based game on a canvas, stepped by update() once per tick and driven by an integer
 * state whose tick counter restarts on every change. In play states it draws the map's tiles and
 * layers in a clipped viewport centred on centerX/centerY. It decides by tile action codes whether
 * actors and shots are blocked, and it reacts to tiles being pushed, shot or entered by editing
 * the map and the player. Levels come from GameData, and screen changes, drawing and effects are
 * passed to the MenuScreen singleton.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScene extends GameCanvas implements Runnable {
    private int centerX, centerY;
    private int clipX, clipY;
    private int viewWidth, viewHeight;
    private int tileCols, tileRows;
    final TileMap map;
    final GameModel player;
    private ActorList entities;
    private NodeList overlays;
    private Stage level;
    /**
     * Set to 60 by startCooldown and lowered by one on each world update; isCoolingDown is true
     * while it is above zero.
     */
    private int cooldownTicks;
    /**
     * State 0 is the start value; leaving it removes no menu commands.
     */
    private int state = 0;
    /**
     * Incremented at the top of update before dispatch and reset by setState, so the first update
     * in a new state sees 1.
     */
    private int stateTicks;
    /**
     * Kept in 1..13 by the level select, which wraps at both ends.
     */
    private int levelNumber = 1;
    private int menuCursor = 0;
    /**
     * Records the step at which the title cursor last moved.
     */
    int savedTicks = 0;

    protected GameScene() {
        super(6, 0, 4);
        entities = new ActorList();
        addLayer(entities);
        overlays = new NodeList(8);
        addLayer(overlays);
        player = new GameModel(this);
        map = new TileMap(this);
    }

    public void setViewport(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        viewWidth = width;
        viewHeight = height;
        // Rounds the view up to whole 16-pixel tiles and adds one, because an unaligned view shows
        // part of an extra tile. Example: a width of 170 gives (170+15)/16 = 11, plus 1, so 12
        // columns.
        tileCols = (viewWidth + 16 - 1) / 16 + 1;
        tileRows = (viewHeight + 16 - 1) / 16 + 1;
    }

    public int getViewWidth() { return viewWidth; }
    public int getViewHeight() { return viewHeight; }
    
    public int getTileCols() { return tileCols; }
    public int getTileRows() { return tileRows; }
    
    public int getMenuCount() { return 6; }
    
    public Actor findEntityInSlot(byte slot) { return entities.getActor(slot); }
    public int getEntityCapacity() { return entities.capacity(); }
    public int getEntityCount() { return entities.size(); }
    
    public void addEntityAt(Actor entity, int x, int y) {
        // Puts the actor in the list, then on its tile, as for a newly hatched monster.
        addEntity(entity);
        // The actor is placed only after it is stored in the list.
        entity.teleport(x, y);
    }

    public void removeEntity(Actor entity) { entities.removeActor(entity); }
    public void addEntity(Actor entity) { entities.storeIndex(entity); }
    private void clearEntities() { entities.clear(); }

    public void postEvent(Pickup entity) { overlays.insertByValue(entity); }
    private void clearOverlays() { overlays.clear(); }

    public int getCenterX() { return centerX; }
    public int getCenterY() { return centerY; }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    int getState() { return state; }
    
    /**
     * Acts only when the state really changes, so setting the current state again does not restart
     * stateTicks. The old state's commands are removed before the new screen is shown.
     */
    void setState(int newState) {
        MenuScreen game = MenuScreen.getInstance();
        if (state != newState) {
            if (state != 0) game.removeCommandsFor(state);
            state = newState;
            stateTicks = 0;
            game.setScreen(state);
        }
    }
    
    int getStep() { return stateTicks; }
    Stage getLevel() { return level; }
    int getLevelNumber() { return levelNumber; }

    protected void drawBackground(Graphics g) {
        MenuScreen.getInstance().drawBackground(g);
    }

    protected void drawOverlay(Graphics g) {
        MenuScreen.getInstance().drawForeground(g);
    }

    /**
     * States 7 and 8 draw no world, only the background and overlay. Other states clip and shift
     * drawing to the viewport, then restore the full-canvas clip so the overlay can use the whole
     * screen.
     */
    protected void drawLayers(Graphics g) {
        if (state != 7 && state != 8) {
            g.setClip(clipX, clipY, viewWidth, viewHeight);
            g.translate(clipX, clipY);
            super.drawLayers(g);
            g.translate(-clipX, -clipY);
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    protected void drawLayer(Graphics g, int layer) {
        // x1 and y1 are the world coordinates of the view's top-left corner. Shifting by minus
        // those values puts world point (centerX, centerY) in the middle of the view.
        int x1 = centerX - viewWidth/2;
        int y1 = centerY - viewHeight/2;
        g.translate(-x1, -y1);
        // Tiles are painted only for layer 2, before that layer's own nodes, so the nodes appear
        // above the map. The loop covers tileCols by tileRows tiles and draws each one at col*16,
        // row*16 in world pixels.
        if (map != null && layer == 2) {
            int startTile = TileMath.tileCoord(x1);
            int endTile = startTile + tileCols - 1;
            int startRow = TileMath.tileFromPixel(y1);
            int endRow = startRow + tileRows - 1;

            for (int row = startRow, py = startRow * 16;
                    row <= endRow;
                    row++, py += 16) {
                for (int col = startTile, px = startTile * 16;
                        col <= endTile;
                        col++, px += 16) {
                    paintTile(map.getTile(col, row), col, row, layer, g, px, py);
                }
            }
        }
        super.drawLayer(g, layer);
        // Undoes the shift so the next layer starts from viewport coordinates.
        g.translate(x1, y1);
    }

    protected void update() {
        stateTicks++;
        // State 0 has no case and only counts ticks. States 4 and 10 do nothing, which holds the
        // game still.
        switch (state) {
            case 1: updateRunning(); break;
            case 7: updateTitle(); break;
            case 8: updateSelect(); break;
            case 11: updateIntro(); break;
            case 4: doNothing(); break;
            case 10: updateNone(); break;
            case 5: updateLifeLost(); break;
            case 9: updateGameEnding(); break;
            case 3: updateScore(); break;
            case 2: updateInventory(); break;
            case 6: updateGameOver(); break;
        }
    }

    protected synchronized void hideNotify() {
        super.hideNotify();
        // Only the play states 1, 2 and 3 drop to state 4 when the canvas is hidden.
        if (isActiveState()) {
            setState(4);
        }
    }

    protected void showNotify() {
        menuCursor = 0;
        // Coming back while on the level select returns to the title, and the title cursor is
        // reset to the first entry.
        if (getState() == 8) {
            setState(7);
        }
        super.showNotify();
    }

    public int getMenuCursor() { return menuCursor; }
    
    // True when a tile of the given type blocks the actor.
    public boolean blocksActor(byte action, int x, int y, Actor entity) {
        // Tiles 8 and 11 block every actor except those whose group is 8 or 11.
        if (action == 8 || action == 11) {
            byte type = entity.getGroup();
            return type != 8 && type != 11;
        }
        // Type 7 stops the player only when it holds no orb, type 19 only when it holds no spare,
        // and types 15 and 16 never stop the player.
        return action == 1 || action == 2 || 
            action == 7 && !(entity == player && player.getOrbCount() != 0) || 
            action == 23 || action == 27 || 
            action == 19 && !(entity == player && player.hasSpare()) ||
            action == 15 && (entity != player) || 
            action == 16 && (entity != player) || 
            action == 28 || action == 29 || 
            action == 30 || action == 22;
    }

    /**
     * Position and shot are not used. Tiles 8, 11, 7, 19 and 15 always stop a shot, whoever
     * carries orbs or spares, while tile 16 never does.
     */
    public boolean blocksProjectile(byte action, int x, int y, Projectile shot) {
        return action == 1 || action == 2 || action == 7 ||
               action == 8 || action == 11 || action == 23 || 
               action == 27 || action == 19 || action == 15 || 
               action == 28 || action == 29 || action == 30 || 
               action == 22;
    }

    public void onTilePushed(byte action, int x, int y, Actor entity) {
        // Only the player triggers pushes. Codes 9, 12, 13, 14 and 3 are all passed on to useExit
        // with the tile's position.
        if (entity != player) return;
        switch (action) {
            case 9:
            case 12:
            case 13:
            case 14:
            case 3:
                player.useExit(action, x, y);
                break;
            case 7:
                // The tile is removed before updateFlowTiles and syncView run, so both see the
                // opened cell. The player's path is then cleared.
                map.removeTile(x, y);
                map.updateFlowTiles();
                player.syncView();
                player.clearPath();
                playSound(9);
                break;
            case 15:
                playSound(13);
                map.setTile(x, y, (byte)25);
                break;
            case 19:
                playSound(13);
                map.setTile(x, y, (byte)25);
                break;
            case 16:
                map.setRawTile(x, y, (byte)0);
                break;
        }
    }

    public void onTileShot(byte action, int x, int y, Projectile shot) {
        // Centre pixel of the tile, where the break effect shows.
        int scanX = TileMath.tileToPixel(x) + 8;
        int scanY = TileMath.tileToPixelCoord(y) + 8;
        
        // Tile 23 turns into 27 on its first hit and breaks on the second, with a break effect at
        // the tile centre. Tile 8 turns into 11, which also breaks on the next hit. Tile 16 is
        // cleared with no effect.
        switch (action) {
            case 23:
                map.setTile(x, y, (byte)27);
                break;
            case 27:
                MenuScreen.getInstance().showBreak(scanX, scanY);
                playSound(3);
                map.setTile(x, y, (byte)0);
                break;
            case 11:
                MenuScreen.getInstance().showBreak(scanX, scanY);
                playSound(3);
                map.setTile(x, y, (byte)0);
                break;
            case 16:
                map.setRawTile(x, y, (byte)0);
                break;
            case 8:
                map.setTile(x, y, (byte)11);
                break;
        }
    }

    public void onTileEntered(byte action, int x, int y, Actor entity) {
        // Each pickup tile is cleared after the player is credited. Tile 20 stays on the map after
        // activateTile.
        if (entity != player) return;
        switch (action) {
            case 4:
                player.pickUp(action);
                // The pickup effect is placed at the tile's top-left pixel, not at its centre.
                MenuScreen.getInstance().showPickup(TileMath.tileToPixel(x), TileMath.tileToPixelCoord(y), action);
                map.setTile(x, y, (byte)0);
                break;
            case 5:
                player.reachGoal();
                map.setTile(x, y, (byte)0);
                break;
            case 10:
                player.collectOrb();
                playSound(7);
                map.setTile(x, y, (byte)0);
                break;
            case 6:
                player.collectHeart();
                playSound(7);
                map.setTile(x, y, (byte)0);
                break;
            case 18:
                player.collectSpare();
                playSound(7);
                map.setTile(x, y, (byte)0);
                break;
            case 17:
                player.pickUp(action);
                MenuScreen.getInstance().showPickup(TileMath.tileToPixel(x), TileMath.tileToPixelCoord(y), action);
                map.setTile(x, y, (byte)0);
                break;
            case 20:
                playSound(14);
                map.activateTile(x, y);
                break;
        }
    }

    public void onTileLeft(byte action, int x, int y, Actor entity) {}

    public void paintTile(byte id, int tx, int ty, int layer, Graphics g, int x, int y) {
        // Only layer 2 paints tiles, matching the loop in drawLayer.
        if (layer != 2) return;
        MenuScreen.getInstance().drawSprite(id, tx, ty, g, x, y);
    }

    /**
     * Empties both actor and overlay lists; the map and player are left alone.
     */
    public void resetLevel() {
        clearEntities();
        clearOverlays();
    }

    public Actor findEntityAt(int x, int y) {
        // Searches the 3x3 block of tiles around the point, row by row from the top-left. i%3-1
        // and i/3-1 give offsets from -1 to 1, so i=0 is (-1,-1), i=4 is the point's own tile and
        // i=8 is (1,1). The first actor whose 16x16 box holds the point wins, with the right and
        // bottom edges excluded.
        int startTile = TileMath.tileCoord(x);
        int startRow = TileMath.tileFromPixel(y);
        final int w = 16, h = 16;
        for (int i = 0; i < 9; ++i) {
            Actor e = map.getEntityAt(startTile + i % 3 - 1, startRow + i/3 - 1);
            if (e != null) {
                int ex = e.getLeft(), ey = e.getTop();
                if (x >= ex && y >= ey && x < ex + w && y < ey + h) {
                    return e;
                }
            }
        }
        return null;
    }
    
    // True when the blocking tile or another actor at (tileX, tileY) overlaps the actor's box centred on (newX, newY).
    public boolean isBlocked(Actor entity, int newX, int newY, int tileX, int tileY) {
        // The actor's box is 16x16 around its new centre. The tile's box starts at tileX*16,
        // tileY*16, and another actor's box at its left and top. The moving actor never blocks
        // itself.
        int x = newX - 8, y = newY - 8;
        int W = 16, H = 16;
        if (blocksActor(map.getTile(tileX, tileY), tileX, tileY, entity) && 
                rectsOverlap(x, y, W, H, tileX * 16, tileY * 16, W, H)) {
            return true;
        }
        Actor e = map.getEntityAt(tileX, tileY);
        if (e != null && e != entity) {
            if (rectsOverlap(x, y, W, H, e.getLeft(), e.getTop(), W, H)) return true;
        }
        return false;
    }

    public boolean isInView(int x, int y, int w, int h) {
        // Converts world coordinates to view coordinates. Example: with centerX 100 and viewWidth
        // 176, the view starts at 12, so x = 20 becomes 8.
        x -= (centerX - viewWidth/2);
        y -= (centerY - viewHeight/2);
        return rectsOverlap(x, y, w, h, 0, 0, viewWidth, viewHeight);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // All tests are strict, so rectangles that only touch do not overlap. Example: x1=0,
        // w1=16, x2=16 gives 16 > 16, which is false.
        return x1 + w1 > x2 && y1 + h1 > y2 && x2 + w2 > x1 && y2 + h2 > y1;
    }

    /**
     * Advances the layers, then the map, then the cooldown, in that order.
     */
    private void updateRunning() {
        super.update();
        map.update();
        tickCooldown();
    }

    private void doNothing() {}

    private void updateGameEnding() {
        updateRunning();
        // These timed states run the world while they wait. The == tests fire exactly once,
        // because stateTicks rises by one per tick and restarts on change. State 9 goes to 6 after
        // 30 ticks, 3 goes to 1 after 25, and 2 goes to 1 after 30. State 6 keeps running the
        // world with no exit of its own.
        if (stateTicks == 30) setState(6);
    }

    private void updateScore() {
        updateRunning();
        if (stateTicks == 25) setState(1);
    }

    private void updateInventory() {
        updateRunning();
        if (stateTicks == 30) setState(1);
    }

    private void updateGameOver() {
        updateRunning();
    }

    private void updateLifeLost() {
        // After 20 ticks the current level is reloaded, then play resumes, or goes to state 4 when
        // isRunning is false. setState moves away from state 5, so the reload happens once.
        if (stateTicks >= 20) {
            loadCurrentLevel();
            if (isRunning()) setState(1);
            else setState(4);
        }
    }

    private void updateIntro() {
        if (stateTicks >= 20) {
            if (isRunning()) setState(1);
            else setState(4);
        }
    }

    private void updateNone() {}

    private void updateTitle() {
        // UP and DOWN move the cursor over getMenuCount entries and wrap, so UP from 0 gives 5.
        // Releasing the action makes one press move the cursor one step.
        if (isActionHeld(Canvas.UP)) {
            savedTicks = getStep();
            menuCursor--;
            if (menuCursor < 0) menuCursor = getMenuCount() - 1;
            releaseAction(Canvas.UP);
        } else if (isActionHeld(Canvas.DOWN)) {
            savedTicks = getStep();
            menuCursor++;
            if (menuCursor >= getMenuCount()) menuCursor = 0;
            releaseAction(Canvas.DOWN);
        } else if (isActionHeld(Canvas.FIRE)) {
            // FIRE opens the level select.
            releaseAction(Canvas.FIRE);
            setState(8);
        }
    }

    private void updateSelect() {
        // Both keys of a pair are released, so holding both still moves one step. Example: level 1
        // minus one wraps to 13.
        if (isActionHeld(Canvas.LEFT) || isActionHeld(Canvas.UP)) {
            levelNumber--;
            if (levelNumber < 1) levelNumber = 13;
            releaseAction(Canvas.LEFT);
            releaseAction(Canvas.UP);
        } else if (isActionHeld(Canvas.RIGHT) || isActionHeld(Canvas.DOWN)) {
            levelNumber++;
            if (levelNumber > 13) levelNumber = 1;
            releaseAction(Canvas.RIGHT);
            releaseAction(Canvas.DOWN);
        } else if (isActionHeld(Canvas.FIRE) && levelNumber <= 1) {
            releaseAction(Canvas.FIRE);
            // Starts with variant 1.
            startLevelAt(levelNumber, 1);
        }
    }

    void loadCurrentLevel() {
        // Loads by the player's own level and stage numbers, not by levelNumber. The player's
        // position is reset only after the map has the new level.
        GameData data = GameData.getInstance();
        resetLevel();
        level = data.loadStage(player.getLevelNumber(), player.getStageNumber());
        map.attachLevel(level);
        player.resetPosition();
    }

    // Moves the actor one step in the given direction bits; returns the direction taken, or 0 when blocked.
    int moveAndCollide(Actor entity, int dir, int speedX, int speedY, boolean forceX, boolean forceY) {
        // clampX and clampY are the distances from the moved edge to the edge TileMath gives for
        // the neighbouring tile, capped at the speed. They are the speeds for the sliding retries
        // below. Example: speed 4 and a gap of 2 give 2.
        int resultX = 0;
        int moveX = Direction.deltaX(dir) * speedX;
        int moveY = Direction.deltaY(dir) * speedY;
        int signX = Direction.deltaX(dir);
        int signY = Direction.deltaY(dir);
        int tileX = TileMath.tileCoord(entity.getX());
        int tileY = TileMath.tileFromPixel(entity.getY());
        int absX = entity.getX() + moveX;
        int absY = entity.getY() + moveY;
        int edgeX = entity.getLeft() + moveX;
        int edgeY = entity.getTop() + moveY;
        int clampX = Math.min(speedX, Math.abs(TileMath.tileToPixel(tileX + signX) - edgeX));
        int clampY = Math.min(speedY, Math.abs(TileMath.tileToPixelCoord(tileY + signY) - edgeY));
        
        // A zero step returns 0 before any check, so nothing is moved or resolved.
        if (moveX == 0 && moveY == 0) return 0;
        
        // A diagonal move that meets anything is split into single-axis moves, vertical first and
        // then horizontal, after giving a forced actor a chance to hit a blocker.
        if (moveX != 0 && moveY != 0) {
            // Besides the diagonal tile and both side tiles, the two tiles that flank the diagonal
            // are checked, since the box can straddle them.
            if (isBlocked(entity, absX, absY, tileX + signX, tileY + signY)
                    || isBlocked(entity, absX, absY, tileX + signX, tileY)
                    || isBlocked(entity, absX, absY, tileX, tileY + signY)
                    || isBlocked(entity, absX, absY, tileX + signX, tileY - signY)
                    || isBlocked(entity, absX, absY, tileX - signX, tileY + signY)) {
                // Blockers are asked one at a time through selectTarget. The first non-null answer
                // stops the move with 0.
                if (forceY) {
                    Actor blocker = resolveCollision(entity, absX, absY, tileX + signX, tileY + signY);
                    if (blocker == null) blocker = resolveCollision(entity, absX, absY, tileX + signX, tileY);
                    if (blocker == null) blocker = resolveCollision(entity, absX, absY, tileX, tileY + signY);
                    if (blocker == null) blocker = resolveCollision(entity, absX, absY, tileX + signX, tileY - signY);
                    if (blocker == null) blocker = resolveCollision(entity, absX, absY, tileX - signX, tileY + signY);
                    if (blocker != null) return 0;
                }
                
                // The retries pass false for both force flags, so they cannot push or slide again,
                // and recursion ends after one level.
                resultX = moveAndCollide(entity, (dir & (Direction.UP | Direction.DOWN)), clampX, clampY, false, false);
                if (resultX == 0) resultX = moveAndCollide(entity, (dir & (Direction.RIGHT | Direction.LEFT)), clampX, clampY, false, false);
                return resultX;
            }
        } else if (moveX != 0) {
            // The tiles above and below the one ahead are tested too, because the 16-pixel box can
            // straddle two rows.
            boolean blockedAhead = isBlocked(entity, absX, absY, tileX + signX, tileY);
            boolean blockedTop = isBlocked(entity, absX, absY, tileX + signX, tileY - 1);
            boolean blockedBottom = isBlocked(entity, absX, absY, tileX + signX, tileY + 1);
            // Unlike the diagonal case, all three neighbours are resolved, and the move stops
            // whatever they return.
            if (forceY && (blockedAhead || blockedTop || blockedBottom)) {
                resolveCollision(entity, absX, absY, tileX + signX, tileY);
                resolveCollision(entity, absX, absY, tileX + signX, tileY - 1);
                resolveCollision(entity, absX, absY, tileX + signX, tileY + 1);
                return 0;
            } else if (blockedAhead) {
                // Only forceX lets a blocked actor slide. It moves up when its top edge lies above
                // the row start TileMath gives for absY and the upper tile is free, or down in the
                // mirror case.
                int targetY = TileMath.tileToPixelCoord(TileMath.tileFromPixel(absY));
                if (!forceX) return 0;
                else if (edgeY < targetY && !blockedTop) return moveAndCollide(entity, Direction.UP, clampX, clampY, false, false);
                else if (edgeY > targetY && !blockedBottom) return moveAndCollide(entity, Direction.DOWN, clampX, clampY, false, false);
                else return 0;
            } else if (blockedTop) {
                // When only a corner tile blocks, a forced actor steps away from it, down from a
                // top blocker or up from a bottom one.
                if (!forceX) return 0;
                else if (!blockedAhead) return moveAndCollide(entity, Direction.DOWN, clampX, clampY, false, false);
                else return 0;
            } else if (blockedBottom) {
                if (!forceX) return 0;
                else if (!blockedAhead) return moveAndCollide(entity, Direction.UP, clampX, clampY, false, false);
                else return 0;
            }
        } else {
            // Mirrors the horizontal case with columns in place of rows.
            boolean blockedAhead = isBlocked(entity, absX, absY, tileX, tileY + signY);
            boolean blockedLeft = isBlocked(entity, absX, absY, tileX - 1, tileY + signY);
            boolean blockedRight = isBlocked(entity, absX, absY, tileX + 1, tileY + signY);
            if (forceY && (blockedAhead || blockedRight || blockedLeft)) {
                resolveCollision(entity, absX, absY, tileX, tileY + signY);
                resolveCollision(entity, absX, absY, tileX - 1, tileY + signY);
                resolveCollision(entity, absX, absY, tileX + 1, tileY + signY);
                return 0;
            } else if (blockedAhead) {
                // The slide goes left or right toward the column start TileMath gives for absX.
                int targetX = TileMath.tileToPixel(TileMath.tileCoord(absX));
                if (!forceX) return 0;
                else if (edgeX < targetX && !blockedLeft) return moveAndCollide(entity, Direction.LEFT, clampX, clampY, false, false);
                else if (edgeX > targetX && !blockedRight) return moveAndCollide(entity, Direction.RIGHT, clampX, clampY, false, false);
                else return 0;
            } else if (blockedRight) {
                if (!forceX) return 0;
                else if (!blockedAhead) return moveAndCollide(entity, Direction.LEFT, clampX, clampY, false, false);
                else return 0;
            } else if (blockedLeft) {
                if (!forceX) return 0;
                else if (!blockedAhead) return moveAndCollide(entity, Direction.RIGHT, clampX, clampY, false, false);
                else return 0;
            }
        }
        // Reached when nothing blocks. The full moveX and moveY are applied, not the clamped
        // values, and dir is returned.
        entity.move(moveX, moveY);
        return dir;
    }

    private Actor resolveCollision(Actor entity, int posX, int posY, int tileX, int tileY) {
        // Only actors are resolved, not tiles. The moving actor's selectTarget decides the result.
        Actor other = map.getEntityAt(tileX, tileY);
        if (other != null && other != entity) return entity.selectTarget(other, posX, posY);
        return null;
    }

    void startLevelAt(int index, int variant) {
        // Loads the level, resets the player, clears the cooldown, enters play, then plays sound
        // 11.
        loadLevelByIndex(index, variant);
        player.resetCharacter();
        cooldownTicks = 0;
        setState(1);
        playSound(11);
    }

    /**
     * Unlike loadCurrentLevel, this leaves the player's position as it is.
     */
    void loadLevelByIndex(int index, int variant) {
        resetLevel();
        level = GameData.getInstance().loadStage(index, variant);
        map.attachLevel(level);
    }

    public void startCooldown() {
        // Chasers in view are processed before the 60-tick countdown starts. At one tick per world
        // update, the countdown lasts 60 updates.
        refreshVisibleEntities();
        cooldownTicks = 60;
    }

    public boolean isCoolingDown() { return cooldownTicks > 0; }

    private void tickCooldown() {
        if (cooldownTicks == 0) return;
        cooldownTicks--;
    }

    private void refreshVisibleEntities() {
        int centerTile = TileMath.tileCoord(getCenterX());
        int centerRow = TileMath.tileFromPixel(getCenterY());
        int cols = getTileCols(), rows = getTileRows();
        // Covers cols/2 tiles on each side of the centre tile. Example: 12 columns gives -6 to +6,
        // which is 13 columns.
        for (int tx = centerTile - cols/2; tx <= centerTile + cols/2; tx++) {
            for (int ty = centerRow - rows/2; ty <= centerRow + rows/2; ty++) {
                Actor e = map.getEntityAt(tx, ty);
                if (e != null && e instanceof Chaser) {
                    Chaser mob = (Chaser)e;
                    MenuScreen.getInstance().showFrozen(mob.getX(), mob.getY());
                    // Every Chaser found shows the frozen effect. Only those whose config sets
                    // removeWhenSeen vanish.
                    if (mob.config.removeWhenSeen) mob.vanish();
                }
            }
        }
    }

    private boolean isActiveState() {
        return state == 1 || state == 2 || state == 3;
    }
    
    void playSound(int index) {
        SoundClip sound = GameData.getInstance().getSound(index);
        // Indexes that have no sound are skipped silently.
        if (sound != null) sound.playClip();
    }
    
}
