/*
 * Draws every screen of a tile game on top of MenuScreen: menu pages, level select and intro,
 * pause, level and game-over panels, map cells, the player, effects and the energy and lives bars.
 * The constructor loads a logo and start() drops it, then fills the shared sprites table that
 * nearly every draw method indexes by fixed slot. setScreen(7) builds statusText and its measured
 * size, which drawInfoBox scrolls later. The show* methods post GameEvent objects whose first
 * argument is a kind that drawEffect's switch also handles. drawFrameBox leaves the clip narrowed
 * to the box, so callers restore it with resetClip once they have drawn inside.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends MenuScreen {
    /**
     * Read in pairs by getOffsetX and getOffsetY: level n uses entries 2(n-1) and 2(n-1)+1. The 26
     * entries cover levels 1 to 13, and any other level number indexes outside the array.
     */
    private static final byte[] offsets = new byte[] {
        0x14, 0x70, 0x3F, 0x6E, 0x62, 0x79, 0x6F, 0x5C, 0x42, 0x55,
        0x1C, 0x54, 0x2D, 0x3D, 0x53, 0x3C, 0x72, 0x2D, 0x3E, 0x29,
        0x4C, 0x21, 0x4C, 0x21, 0x4C, 0x21,
    };
    /**
     * Indexed as [xTile % 8][yTile % 8], so the nine set cells repeat every 8 tiles in both
     * directions. Because % keeps the sign, tile coordinates must be non-negative.
     */
    private static final boolean[][] pattern;
    static {
        pattern = new boolean[8][8];
        pattern[7][0] = true;
        pattern[1][1] = true;
        pattern[4][1] = true;
        pattern[6][2] = true;
        pattern[3][3] = true;
        pattern[0][4] = true;
        pattern[6][5] = true;
        pattern[2][7] = true;
        pattern[5][7] = true;
    }

    /**
     * Replaces the shared instance with a new object, whose constructor loads the logo.
     */
    public static void install() {
        instance = new GameCanvas2();
    }

    private String statusText;
    private int textWidth, textHeight;
    private Animation2 logo;
    /**
     * Slots are fixed roles read by index throughout, up to slot 56. start() fills the table, so
     * nothing that draws from it may run before start().
     */
    private Animation2[] sprites = new Animation2[58];

    private GameCanvas2() {
        DataInputStream dis = null;
        Animation2[] animations = new Animation2[1];
        try {
            // A missing or unreadable logo ends in the empty catch and leaves logo null, and
            // drawPanel checks for that.
            dis = new DataInputStream(getClass().getResourceAsStream("/logo"));
            GameData.readSprites(animations, dis, 0);
            logo = animations[0];
        } catch(IOException e) {
        } finally {
            try {
                // Closed in finally so the stream is released whether reading succeeded or threw.
                if (dis != null) dis.close();
            } catch(IOException e) {
            }
        }
    }

    // State icon shown briefly after the state changes
    private long lastToggleTime = 0;
    private boolean lastSoundOn = true;

    /**
     * Shows the sound on or off icon for 1500 ms after isSoundOn() differs from the last value
     * seen, which lastSoundOn holds.
     */
    private void drawStateFlash(Graphics g) {
        long now = System.currentTimeMillis();
        if (lastSoundOn != gameState.isSoundOn()) {
            lastSoundOn = gameState.isSoundOn();
            lastToggleTime = now;
        }

        // For example, a toggle seen at time t keeps the icon visible through t + 1499 ms. It is
        // checked on every paint, so the icon then disappears on its own.
        if (now - lastToggleTime < 1500) {
            sprites[gameState.isSoundOn() ? 9 : 10].drawFrame(g, 0, 0, 0);
        }
    }

    void paintState(Graphics g) {
        super.paintState(g);
        drawStateFlash(g);
    }

    void setScreen(int gScreen) {
        // The text is built here, before super.setScreen, so drawInfoBox sees the lives value
        // current when screen 7 opens. textWidth and textHeight are cached with it because the
        // scroll period and the box size depend on them.
        if (gScreen == 7) {
            // Compute status bar text
            int lives = GameData.getInstance().getValue(1);
            // With zero lives the lives part is left out. With 3 lives the text reads as text 2,
            // then ": 3", then a dash separator, then texts 0 and 1.
            if (lives == 0) {
                statusText = new StringBuffer().
                        append("   ").
                        append(getText(0)).
                        append("   ").
                        append(getText(1)).
                        toString();
            } else {
                statusText = new StringBuffer().
                        append("   ").
                        append(getText(2)).
                        append(": ").
                        append(lives).
                        append("   --   ").
                        append(getText(0)).
                        append("   ").
                        append(getText(1)).
                        toString();
            }

            textWidth = getBodyFont().stringWidth(statusText);
            textHeight = getBodyFont().getHeight();
        }

        super.setScreen(gScreen);
    }

    public void start() {
        // The logo is dropped before the sprites load, so drawPanel stops drawing it from here on.
        releaseLogo();
        GameData.getInstance().loadSprites(sprites, 0, 15);

        super.start();

        // Forces the pending repaint to finish before start() returns, so the first frame uses the
        // loaded sprites.
        gameState.serviceRepaints();
    }

    private void releaseLogo() {
        logo = null;
    }

    protected void initScreen() {
        // The 19 rows taken off the bottom (9 + 10) match the strip that drawTopBar paints from
        // height - 19.
        gameState.setViewport(
                0, 0,
                gameState.getWidth(),
                gameState.getHeight() - 9 - 10);
        // Syncing here stops drawStateFlash from treating the current sound setting as a fresh
        // toggle when the screen opens.
        lastSoundOn = gameState.isSoundOn();
    }

    protected void drawPlayer(Graphics g, GameModel item, int anim, boolean selected) {
        int frame = gameState.getFrame();
        int x = item.getLeft();
        int y = item.getTop();
        int id = 0;

        // Selected variants sit 4 slots above the plain ones (17 becomes 21). A facing outside the
        // four cases keeps id 0.
        switch(item.getFacing()) {
            case Direction.UP:
                id = selected ? 21 : 17;
                break;
            case Direction.RIGHT:
                id = selected ? 19 : 15;
                break;
            case Direction.DOWN:
                id = selected ? 22 : 18;
                break;
            case Direction.LEFT:
                id = selected ? 20 : 16;
                break;
        }
        sprites[id].drawFrame(g, x, y, frame);

        // Both overlays use getX/getY rather than the left/top corner used for the body sprite.
        if (gameState.isCoolingDown()) {
            sprites[42].drawFrame(g, item.getX(), item.getY(), frame);
        }

        if (item.isStunned()) {
            sprites[40].drawFrame(g, item.getX(), item.getY(), frame);
        }
    }

    protected void drawProjectile(Graphics g, int x, int y, int frame) {
        sprites[24].drawFrame(g, x, y, frame);
    }

    protected void drawSprite(byte kind, int xTile, int yTile, Graphics g, int x, int y) {
        int frame = gameState.getFrame();
        Animation2 sprite = null;

        // Draw cell
        switch(kind) {
            case 0:
            case 16:
            case 21:
                // Decoration appears only on set pattern cells in even columns. The frame
                // alternates by column, so xTile 4 gives frame 1 and xTile 6 gives frame 0.
                if (pattern[xTile % 8][yTile % 8] && (xTile % 2 == 0)) {
                    sprite = sprites[52];
                    frame = (xTile % 4 == 0) ? 1 : 0;
                }
                break;

            case 2:
            case 7:
            case 15:
            case 22:
            case 28:
            case 29:
            case 30:
                // The pattern only picks between two looks of the same path cell. Both take their
                // frame from the walkable-neighbour mask, so the drawing joins up with the
                // adjacent cells.
                if (pattern[xTile % 8][yTile % 8]) {
                    sprite = sprites[53];
                } else {
                    sprite = sprites[35];
                }
                frame = getNeighborMask(xTile, yTile);
                break;

            case 3:
            case 12:
            case 13:
            case 14:
                sprite = sprites[26];
                break;

            case 4:
                // Adding 2*xTile + yTile staggers the phase so neighbouring cells do not bob in
                // step. The value % 6 runs 0 to 5 and becomes a 0,1,2,2,1,0 offset: frame 10 at
                // tile (1,0) gives 5 + 2 = 7, then 7 % 6 = 1, so y moves down 1.
                frame = (frame / 2) + (xTile * 2) + yTile;
                int bob = frame % 6;
                y += (bob <= 2) ? bob : (5 - bob);
                sprite = sprites[34];
                break;

            case 5:
                sprite = sprites[31];
                break;

            case 6:
                sprite = sprites[30];
                break;

            case 8:
                sprite = sprites[28];
                break;

            case 9:
                sprite = sprites[27];
                break;

            case 10:
                sprite = sprites[33];
                break;

            case 11:
                frame = frame + (xTile * 2) + (yTile * 2);
                sprite = sprites[23];
                // Once the combined counter hits a multiple of 50, this posts a dust effect at the
                // tile centre (8 px in). It runs while drawing, so it fires only for tiles that
                // are painted.
                if ((frame + xTile + yTile) % 50 == 0) {
                    MenuScreen.getInstance().showDust(x + 8, y + 8);
                }
                break;

            case 17:
                // The same 0,1,2,2,1,0 bounce as kind 4, but advancing at one third of the frame
                // rate instead of one half.
                frame = frame / 3 + (xTile * 2) + yTile;
                int bounce = frame % 6;
                y += (bounce <= 2) ? bounce : (5 - bounce);
                sprite = sprites[48];
                break;

            case 18:
                sprite = sprites[49];
                break;

            case 19:
                sprite = sprites[50];
                break;

            case 20:
                frame = 0;
                // Drawn only while the player occupies this tile. Otherwise sprite stays null and
                // the cell shows nothing.
                if (gameState.player.isOccupied(xTile, yTile)) {
                    sprite = sprites[29];
                }
                break;

            case 23:
                sprite = sprites[32];
                break;

            case 24:
                sprite = sprites[51];
                // The frame comes from the facing that pickFacing chooses: 0 for left, 2 for
                // right, 1 otherwise.
                frame = pickFacing(xTile, yTile);
                break;

            case 25:
                sprite = sprites[47];
                break;

            case 26:
                frame = 1;
                sprite = sprites[29];
                break;

            case 27:
                sprite = sprites[23];
                break;

            default:
                break;
        }

        // Kinds with no case, and cases that leave sprite null, draw nothing for the cell itself.
        if (sprite != null) {
            sprite.drawFrame(g, x, y, frame);
        }

        if (kind == 7) {
            // Kind 7 gets a second layer over its path sprite, using the neighbour-mask frame set
            // in the shared case above.
            sprites[25].drawFrame(g, x, y, frame);
        } else if (kind == 23 || kind == 27) {
            GameModel model = gameState.player;
            // The marker is hidden only when the player occupies this tile and it shares a row or
            // column with the player's tile. Every other case draws it 8 px in from the cell
            // corner.
            if (!model.isOccupied(xTile, yTile) ||
                    (xTile != model.getTileX() && yTile != model.getTileY()))
            {
                sprites[40].drawFrame(g, x + 8, y + 8, frame);
            }
        }
    }

    protected void drawPanel(Panel panel, Graphics g) {
        int width = panel.getWidth();
        int height = panel.getHeight();

        // After start() has cleared logo, the panel is left blank.
        if (logo != null) {
            logo.drawFrame(g, width / 2, height / 2, 0);
        }
    }

    protected void drawBackground(Graphics g) {
        // States 7 and 8 get a black backdrop and every other state gets grey, always over the
        // full screen.
        if (gameState.getState() == 7 ||
            gameState.getState() == 8)
        {
            g.setColor(0x000000);
        } else {
            g.setColor(0x777777);
        }
        g.fillRect(
                0, 0,
                gameState.getWidth(),
                gameState.getHeight());
    }

    protected void drawForeground(Graphics g) {
        paintState(g);
    }

    /**
     * Draw the title menu page the cursor is on.
     */
    protected void drawTitle(Graphics g) {
        int width = gameState.getWidth();
        int height = gameState.getHeight();

        // Cursor 0 shows the scrolling status box and 1 to 5 show text dialogs. Any other cursor
        // value draws no page.
        switch(gameState.getMenuCursor()) {
            case 0:
                drawInfoBox(g);
                break;

            case 1:
                drawDialog(
                    g,
                    getText(24),
                    getText(20));
                break;
            case 2:
                drawDialog(
                        g,
                        getText(22),
                        getText(18));
                break;
            case 3:
                drawDialog(
                        g,
                        getText(22),
                        getText(43));
                break;
            case 4:
                drawDialog(
                        g,
                        getText(25),
                        getText(21));
                break;
            case 5:
                drawDialog(
                        g,
                        getText(23),
                        getText(19));
                break;
        }

        if (gameState.getState() == 7) {
            int bunnyX = width / 2;
            int bunnyY = height;
            int anim = 0;

            // On other pages anim stays 0, so the sprite rests on the bottom edge.
            if (gameState.getMenuCursor() == 0) {
                // Hops only on page 0, with the same 0,1,2,2,1,0 wave at half the step rate.
                anim = gameState.getStep() / 2 % 6;
                anim = (anim <= 2) ? anim : (5 - anim);
            }

            // Keep the sprite to the right of the left label
            Font font = Font.getFont(
                    Font.FACE_SYSTEM,
                    Font.STYLE_BOLD,
                    Font.SIZE_SMALL);
            // The sprite sits at the screen centre unless the label's width plus 4 px reaches past
            // it, and then it moves right to clear the label.
            int bunnyOffset = font.stringWidth(gameState.getLeftLabel()) + 4;
            bunnyX = Math.max(bunnyX, bunnyOffset);

            bunnyY = bunnyY - anim;
            sprites[8].drawFrame(g, bunnyX, bunnyY, 0);
        }
    }

    /**
     * Draw the status text in a box scrolling across the screen.
     */
    private void drawInfoBox(Graphics g) {
        int width = gameState.getWidth();
        int height = gameState.getHeight();

        Font font = getBodyFont();

        int maxLeft = 0;
        // The scroll period is the screen width plus the box width (textWidth + 16) plus a 100 px
        // lead-in.
        int size = (width + textWidth + 16) + 100;
        // pos runs from -100 up to size - 101 at 4 px per step. For width 176 and textWidth 200,
        // size is 492, and step 0 gives pos -100, so x = 276 and the box starts off the right
        // edge.
        int pos = (gameState.getStep() * 4) % size - 100;

        int xWalk = maxLeft;
        int yWalk = height / 2;
        sprites[0].drawFrame(g, xWalk, yWalk, 0);
        sprites[1].drawFrame(g, xWalk, yWalk, 0);

        // At the top of the range x = -textWidth - 15, so the box's right edge is past the left
        // side of the screen before pos wraps to -100.
        int x = width - pos;
        int y = height - 31;
        g.setColor(0xf0f0c0);
        g.fillRoundRect(x - 8, y, textWidth + 16, textHeight + 4, 10, 10);
        g.setColor(0x606070);
        g.drawRoundRect(x - 8, y, textWidth + 16, textHeight + 4, 10, 10);

        g.setColor(0x606070);
        g.setFont(font);
        g.drawString(statusText, x, y + 3, Graphics.LEFT | Graphics.TOP);

        // Draw state icon
        sprites[gameState.isSoundOn() ? 9 : 10].drawFrame(g, 0, 0, 0);
    }

    private void drawDialog(Graphics g, String title, String body) {
        int width = gameState.getWidth();
        int top = 2;

        // This colour applies to the title and its rule. drawWrappedText sets its own colours for
        // the body.
        g.setColor(0xf0f0c0);

        Font fontTitle = getTitleFont();
        int titleHeight = fontTitle.getHeight();
        g.setFont(fontTitle);
        int y = top;
        g.drawString(title, width / 2, y, Graphics.TOP|Graphics.HCENTER);

        // The rule runs just under the title with a 2 px margin at each side, and the body starts
        // 4 px below it.
        g.drawLine(2, y + titleHeight, width - 2, y + titleHeight);

        y += titleHeight + 4;
        Font fontBody = getBodyFont();
        g.setFont(fontBody);
        drawWrappedText(g, body, 2, y, width - 4);
    }

    protected void drawSelect(Graphics g) {
        int width = gameState.getWidth();
        int levelNumber = gameState.getLevelNumber();

        refreshLevel();

        drawTitle(g);

        // The box is drawn after drawTitle so it covers the menu page. Its clip stays active until
        // resetClip at the end.
        drawFrameBox(g, 7, 182, 0, gameState.getWidth() - 30);
        int titleWidth = getBodyFont().stringWidth(title);

        sprites[13].drawFrame(g, 22, 34, 0);
        // Sprite 14 is placed on sprite 13 at the current level's entry from offsets.
        sprites[14].drawFrame(
                g, 22 + getOffsetX(levelNumber), 34 + getOffsetY(levelNumber), 0);

        drawSmallText(g, title, width / 2, 15);

        // The wave 0,1,2,2,1,0 minus 1 gives -1,0,1,1,0,-1. The two arrows move in opposite
        // directions, so they pulse in and out around the title.
        int anim = gameState.getStep() / 2 % 6;
        anim = (anim <= 2) ? anim : (5 - anim);
        anim -= 1;
        sprites[11].drawFrame(g, width / 2 - titleWidth / 2 - 5 - anim, 25, 0);
        sprites[12].drawFrame(g, width / 2 + titleWidth / 2 + 5 + anim, 25, 0);
        drawSmallText(g, subtitle, width / 2, 172);

        resetClip(g);
    }

    protected void drawRunning(Graphics g) {
        drawTopBar(g);
    }

    protected void drawInventory(Graphics g) {
        drawTopBar(g);
        drawLives(g);
    }

    protected void drawScore(Graphics g) {
        drawTopBar(g);
        drawScoreText(g);
    }

    protected void drawPaused(Graphics g) {
        int width = gameState.getWidth();
        int height = gameState.getHeight();

        drawTopBar(g);
        // minWidth 0 lets the box grow from nothing at 70 px per step, as drawFrameBox computes.
        drawFrameBox(g, 17, getContentHeight(), 0, getContentWidth());
        drawTitles(g);

        // Placed 2 px above the centre and animated by the step counter.
        sprites[44].drawFrame(g, width / 2, height / 2 - 2, gameState.getStep());
        resetClip(g);

        drawLives(g);
    }

    protected void drawLifeLost(Graphics g) {
        drawLevelPanel(g);
    }

    protected void drawStageDone(Graphics g) {
        drawLevelPanel(g);
    }

    private void drawLevelPanel(Graphics g) {
        int width = gameState.getWidth();
        int height = gameState.getHeight();

        int step = gameState.getStep();
        int frameWidth = getContentWidth();
        int x = (width - frameWidth) / 2;
        // The runner starts 16 px left of the panel and moves right 6 px per step.
        int startX = x - 16 + step * 6;
        int endX = x + frameWidth;
        int endY = height / 2 - 6;
        int bunnyY = height / 2 - 2;

        drawTopBar(g);
        drawFrameBox(g, 17, getContentHeight(), 0, getContentWidth());
        drawTitles(g);

        // The sprite at the far end is drawn before the clip is narrowed, so it stays whole.
        sprites[46].drawFrame(g, endX, endY, step);

        // The new clip keeps the x drawFrameBox left, which is the box's left edge, and ends 14 px
        // before the panel's right side, so the runner vanishes there.
        g.setClip(g.getClipX(), g.getClipY(), Math.min(g.getClipWidth(), frameWidth - 14), g.getClipHeight());

        sprites[19].drawFrame(g, startX, bunnyY, step);
        int bounce = step % 6;
        bounce = (bounce <= 2) ? bounce : (5 - bounce);

        // The overlay bounces by the wave minus 1 (-1 to 1) around a point 8 px right of and below
        // the runner.
        sprites[42].drawFrame(
            g, startX + 8, bunnyY + 8 + (bounce - 1),
            step);

        resetClip(g);
        drawLives(g);
    }

    protected void drawIntro(Graphics g) {
        int width = gameState.getWidth();
        int height = gameState.getHeight();
        int levelNumber = gameState.getLevel().getNumber();

        drawTopBar(g);
        // Passing the content width as minWidth makes the box appear at full size at once instead
        // of growing.
        drawFrameBox(g, 17, getContentHeight(), getContentWidth(), getContentWidth());
        drawTitles(g);

        int boxX = width / 2 - 24;
        int boxY = height / 2 - 24;

        g.setClip(boxX, boxY, 48, 40);
        // The map is shifted by the negated level offset, the same offset the select screen adds
        // to place sprite 14, and seen through a 48x40 window.
        sprites[13].drawFrame(
            g,
            width / 2 - getOffsetX(levelNumber),
            height / 2 - getOffsetY(levelNumber),
            0);

        g.setColor(0x543515);
        // drawRect covers width + 1 by height + 1 pixels, so 47x39 outlines the 48x40 window
        // exactly.
        g.drawRect(boxX, boxY, 47, 39);

        resetClip(g);
        drawLives(g);
    }

    protected void drawGameEnding(Graphics g) {
        drawTopBar(g);
    }

    protected void drawGameOver(Graphics g) {
        int width = gameState.getWidth();
        int height = gameState.getHeight();

        drawTopBar(g);
        drawFrameBox(g, 17, getContentHeight(), 0, getContentWidth());
        drawTitles(g);

        Animation2 bunny = sprites[43];
        bunny.drawFrame(
                g,
                (gameState.getStep() * 6) % (width + bunny.getFrameWidth()),
                height / 2 - 2,
                gameState.getStep() * 2);

        resetClip(g);
    }

    protected void showPickup(int x, int y, byte cell) {
        // Kind 2 makes drawEffect float sprite 34 (cell 4's sprite) upward. Kind 7 floats sprite
        // 48 (cell 17's sprite).
        int kind = (cell == 4) ? 2 : 7;
        gameState.postEvent(new GameEvent(
                kind,
                30,
                3,
                x, y, 1));
    }

    protected void showDust(int x, int y) {
        // Kind 3 is drawn by drawEffect as sprite 39.
        gameState.postEvent(new GameEvent(
                3,
                6,
                3,
                x, y, 1));
    }

    protected void showHit(int x, int y) {
        // Kind 5 is drawn by drawEffect as sprite 54.
        gameState.postEvent(new GameEvent(
                5,
                6,
                3,
                x, y, 1));
    }

    protected void showBreak(int x, int y) {
        // Kind 4 is drawn by drawEffect as sprite 45.
        gameState.postEvent(new GameEvent(
                4,
                12,
                3,
                x, y, 1));
    }

    protected void showFrozen(int x, int y) {
        // Kind 6 is drawn through drawTimerIcon.
        gameState.postEvent(new GameEvent(
            6,
            30,
            1,
            x, y, 0));
    }

    protected void showStunned(Actor model) {
        // Kind 1 is drawn by drawEffect as sprite 40. This is the only event here built from an
        // Actor instead of x and y.
        gameState.postEvent(new GameEvent(
                1,
                20,
                3,
                model,
                1));
    }

    private int getOffsetX(int levelNumber) {
        // Level numbers are 1-based, so level 1 reads entries 0 and 1.
        return offsets[(levelNumber - 1) * 2 + 0];
    }

    private int getOffsetY(int levelNumber) {
        return offsets[(levelNumber - 1) * 2 + 1];
    }

    /**
     * Used to size frame boxes, so this font must match the one drawShadowText draws titles in.
     */
    private Font getBoldFont() {
        return Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL);
    }

    private Font getTitleFont() {
        return Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    private Font getBodyFont() {
        return Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    private int pickFacing(int x, int y) {
        // Face a walkable, unblocked neighbour; left first, then right
        if (isWalkable(x - 1, y) && !isBlockedTile(x - 1, y)) {
            return 0x00;
        } else
        if (isWalkable(x + 1, y) && !isBlockedTile(x + 1, y)) {
            return 0x02;
        } else {
            return 0x01;
        }
    }

    private boolean isBlockedTile(int x, int y) {
        byte cell = gameState.map.getTile(x, y);
        return cell == 28 ||
            cell == 29 ||
            cell == 30 ||
            cell == 24;
    }

    private void drawFrameBox(Graphics g, int y, int height, int minWidth, int maxWidth) {
        Font font = getBoldFont();
        // The box may grow past the requested maximum to fit the title plus 2 px.
        maxWidth = Math.max(maxWidth, font.stringWidth(title) + 2);
        // The width grows 70 px per step: step 1 gives 70, step 2 gives 140, and then it is capped
        // at maxWidth and raised to at least minWidth.
        int width = Math.min(gameState.getStep() * 70, maxWidth);
        width = Math.max(minWidth, width);
        int x = (gameState.getWidth() - width) / 2;

        Animation2 topLeft = sprites[2];
        Animation2 leftEdge = sprites[3];
        Animation2 bottomLeft = sprites[4];
        Animation2 topRight = sprites[5];
        Animation2 rightEdge = sprites[6];
        Animation2 bottomRight = sprites[7];

        // Fill rectangle with a color
        g.setColor(0xe0e0b0);
        g.fillRect(x, y, width, height);
        topLeft.drawFrame(g, x, y, 0);
        bottomLeft.drawFrame(g, x, y + height, 0);
        topRight.drawFrame(g, x + width, y, 0);
        bottomRight.drawFrame(g, x + width, y + height, 0);

        // Horizontal edges
        g.setColor(0x000000);
        g.drawLine(x - 1, y - 1, x + width, y - 1);
        g.drawLine(x - 1, y + height, x + width, y + height);
        g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);

        // Separator lines
        g.setColor(0x543515);
        // The separators sit 19 px in from the top and the bottom, inset 6 px from each side.
        g.drawLine(x + 6, y + 19, x + width - 6, y + 19);
        g.drawLine(x + 6, y + height - 19, x + width - 6, y + height - 19);

        // Vertical edges
        g.setClip(0, y, gameState.getWidth(), height);
        for(int yCur = y; yCur < y + height; yCur += leftEdge.getFrameHeight()) {
            leftEdge.drawFrame(g, x, yCur, 0);
            rightEdge.drawFrame(g, x + width, yCur, 0);
        }

        // The clip is left on the box interior for the caller's drawing, and the callers reset it
        // afterwards.
        g.setClip(x, y, width, height);
    }

    private void drawShadowText(Graphics g, String text, int x, int y) {
        g.setFont(getBoldFont());
        g.setColor(0x9d8c64);
        // Light copies to the right, below and diagonally, then the dark copy on top, give a
        // drop-shadow look.
        g.drawString(text, x + 1, y + 1, Graphics.HCENTER|Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.HCENTER|Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.HCENTER|Graphics.TOP);
        g.setColor(0x543515);
        g.drawString(text, x, y, Graphics.HCENTER|Graphics.TOP);
    }

    private void drawSmallText(Graphics g, String text, int x, int y) {
        g.setFont(getBodyFont());
        g.setColor(0x9d8c64);
        // Light copies 1 px to the left and right give an outline before the dark text is drawn
        // over them.
        g.drawString(text, x - 1, y, Graphics.HCENTER|Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.HCENTER|Graphics.TOP);
        g.setColor(0x543515);
        g.drawString(text, x, y, Graphics.HCENTER|Graphics.TOP);
    }

    private void drawTitles(Graphics g) {
        int width = gameState.getWidth();

        int numberLeft = width / 2;
        drawShadowText(g, title, numberLeft, 22);

        if (subtitle != null) {
            drawSmallText(g, subtitle, numberLeft, 90);
        }
    }

    private void drawTimerIcon(Graphics g, int x, int y, int frame) {
        Animation2 sprite1 = sprites[55];
        Animation2 sprite2 = sprites[56];
        int sw = sprite1.getSequenceLength();

        // sprite1 covers the first 2*sw frames. After that, sprite2 counts from 0 and holds its
        // last frame. With sw 4 and a 5-frame sprite2, frame 8 shows sprite2 frame 0 and frame 20
        // shows frame 4.
        if (frame < sw * 2) {
            sprite1.drawFrame(g, x, y, frame);
        } else {
            sprite2.drawFrame(g, x, y, Math.min(frame - 2 * sw, sprite2.getSequenceLength() - 1));
        }
    }

    protected void drawEffect(Graphics g, int kind, int x, int y, int frame) {
        switch(kind) {
            case 1:
                sprites[40].drawFrame(g, x, y, frame);
                break;
            case 2:
                // Rises 15 px for each effect frame.
                sprites[34].drawFrame(g, x, y - frame * 15, frame);
                break;
            case 3:
                sprites[39].drawFrame(g, x, y, frame);
                break;
            case 4:
                sprites[45].drawFrame(g, x, y, frame);
                break;
            case 5:
                sprites[54].drawFrame(g, x, y, frame);
                break;
            case 6:
                drawTimerIcon(g, x, y, frame);
                break;
            case 7:
                sprites[48].drawFrame(g, x, y - frame * 15, frame);
                break;
        }
    }

    /**
     * Wraps text to the given pixel width and returns the total height used. A '|' forces a break.
     * A '%' at the start of any line switches that line to the highlight colour.
     */
    int drawWrappedText(Graphics g, String text, int x, int y, int width) {
        Font font = g.getFont();
        int row = 0;
        int start = 0, lastSpace = -1;
        int w = 0;

        final int len = text.length();

        // Color or text or subheading
        if (start < len && text.charAt(0) == '%') {
            g.setColor(0xf0f0c0);
            start++;
        } else {
            g.setColor(0xc0c080);
        }

        int i = start;
        while (i < len) {
            char ch = text.charAt(i);
            // '|' counts as a break point as well as a forced break.
            if (ch == ' ' || ch == '|') {
                lastSpace = i;
            }
            w += font.charWidth(ch);
            if (w >= width || ch == '|') {
                // With no space since the line start, the word is cut at i, and character i begins
                // the next line.
                if (lastSpace < start) {
                    // Could not wrap, so break in the middle
                    if (i - start > 0) {
                        g.drawSubstring(text, start, i - start, x, y + row, Graphics.LEFT|Graphics.TOP);
                    }

                    if (ch == '|') {
                        i++;
                        row += font.getHeight() / 2;
                        start = i;
                    } else {
                        row += font.getHeight();
                        // Start over from the same character
                        start = i;
                    }
                } else {
                    if (lastSpace - start > 0) {
                        g.drawSubstring(text, start, lastSpace - start,
                            x, y + row, Graphics.LEFT|Graphics.TOP);
                    }
                    // A break found at the very start of a line, such as a '|' there, draws
                    // nothing and advances only half a line. For "%Hi|there", the break at '|'
                    // draws "Hi" in highlight colour, advances a full line and resumes at 't' in
                    // normal colour.
                    row += start == i ? (font.getHeight() / 2) : font.getHeight();
                    // Skipping the break character means neither the space nor the '|' is drawn.
                    start = lastSpace + 1;
                }

                if (start < len && text.charAt(start) == '%') {
                    // Special color
                    g.setColor(0xf0f0c0);
                    start++;
                } else {
                    g.setColor(0xc0c080);
                }
                i = start;
                w = 0;
            } else {
                i++;
            }
        }

        // Whatever remains after the last break goes on a final line, which counts toward the
        // returned height.
        if (start < text.length()) {
            g.drawSubstring(text, start, text.length() - start,
                x, y + row, Graphics.LEFT|Graphics.TOP);
            row += font.getHeight();
        }

        // The normal colour is restored so later drawing does not inherit the highlight.
        g.setColor(0xc0c080);

        return row;
    }

    private void resetClip(Graphics g) {
        g.setClip(0, 0, gameState.getWidth(), gameState.getHeight());
    }

    private int getContentWidth() {
        // The space left after the corner sprites' widths and 8 px of margin.
        return gameState.getWidth() -
            sprites[2].getFrameWidth() - sprites[7].getFrameWidth() - 8;
    }

    private int getContentHeight() {
        // Also subtracts the box top at y 17 and 10 more rows.
        return gameState.getHeight() -
            sprites[2].getFrameHeight() - sprites[7].getFrameHeight() - 17 - 10;
    }

    private int getNeighborMask(int xTile, int yTile) {
        int mask = 0;
        if (isWalkable(xTile, yTile - 1)) {
            // The combined direction flags become the frame index for path cells in drawSprite.
            mask |= Direction.UP;
        }
        if (isWalkable(xTile, yTile + 1)) {
            mask |= Direction.DOWN;
        }
        if (isWalkable(xTile + 1, yTile)) {
            mask |= Direction.RIGHT;
        }
        if (isWalkable(xTile - 1, yTile)) {
            mask |= Direction.LEFT;
        }
        return mask;
    }

    private boolean isWalkable(int xTile, int yTile) {
        int tile = gameState.map.getTile(xTile, yTile);
        // Kinds 28, 29 and 30 count here, and isBlockedTile also lists them. pickFacing needs both
        // checks.
        return tile == 2 ||
            tile == 7 ||
            tile == 19 ||
            tile == 15 ||
            tile == 25 ||
            tile == 28 ||
            tile == 29 ||
            tile == 30 ||
            tile == 22;
    }

    private void drawTopBar(Graphics g) {
        int rawPercent = gameState.player.getEnergy();

        Animation2 right = sprites[38];
        Animation2 mid = sprites[37];
        Animation2 left = sprites[36];
        int width = gameState.getWidth();
        int height = gameState.getHeight();

        // The available width is scaled by energy out of 999, and /2*2 rounds down to even so the
        // centring is exact. For 168 px and energy 500: 84000 / 999 = 84, so barX = 46 on a
        // 176-wide screen.
        int mainWidth = (width - left.getFrameWidth() - right.getFrameWidth()) * rawPercent / 999 / 2 * 2;
        int barX = (width - mainWidth) / 2;
        int barY = height - 9 - 10;

        g.setColor(0x000000);
        g.fillRect(0, barY, width, 19);

        if (rawPercent < 256 && rawPercent > 0) {
            // Below 256 energy the upper 9 rows turn red, more strongly as energy falls: energy 55
            // gives 0xC80000.
            g.setColor((255 - rawPercent) << 16);
            g.fillRect(0, barY, width, 9);
        }

        if (rawPercent > 0) {
            left.drawFrame(g, barX, barY, 0);
            right.drawFrame(g, barX + mainWidth, barY, 0);

            int xLeft = g.getClipX();
            int yLeft = g.getClipY();
            int widthLeft = g.getClipWidth();
            int heightLeft = g.getClipHeight();

            // The tiled middle can run past mainWidth, so it is clipped to the bar and the
            // caller's clip is restored afterwards.
            g.setClip(barX, barY, mainWidth, 9);
            for(int x = barX; x < barX + mainWidth; x += mid.getFrameWidth()) {
                mid.drawFrame(g, x, barY, 0);
            }

            g.setClip(xLeft, yLeft, widthLeft, heightLeft);
        }
    }

    /**
     * Draw score in the top bar.
     */
    private void drawScoreText(Graphics g) {
        int width = gameState.getWidth();
        Font fontBold = getBoldFont();
        String scoreStr = Integer.toString(gameState.player.getScore());
        int strWidth = width / 2;
        g.setFont(fontBold);
        g.setColor(0x000000);
        // A black copy 1 px down and right gives the score a shadow.
        g.drawString(scoreStr, strWidth + 1, 3, Graphics.HCENTER|Graphics.TOP);
        g.setColor(0xc0c080);
        g.drawString(scoreStr, strWidth, 2, Graphics.HCENTER|Graphics.TOP);
    }

    private void drawLives(Graphics g) {
        GameModel model = gameState.player;
        int x = 0, y = 0;
        int width = gameState.getWidth();
        int height = 18;
        int frame = gameState.getFrame();
        // One 16 px icon per 16 px of width, plus one. A 176-wide screen fits 12.
        int maxLives = gameState.getWidth() / 16 + 1;
        boolean hasTimer = true;

        int screen = gameState.getState();
        // In state 5 the spare icon disappears after step 15.
        if (screen == 5) {
            if (gameState.getStep() > 15) {
                hasTimer = false;
            }
        } else if (screen == 10) {
            // In state 10 the capacity drops by one every 15 steps, so icons vanish from the right
            // end, hearts first.
            maxLives -= gameState.getStep() / 15;
        }

        int xLeft = g.getClipX();
        int yLeft = g.getClipY();
        int widthLeft = g.getClipWidth();
        int heightLeft = g.getClipHeight();

        // Limited to the top 20 rows so icons cannot spill below the strip.
        g.setClip(x, y, width, height + 2);

        x += 2;
        y += 1;

        // Order is spare, then orbs, then hearts, 16 px apart, stopping once the capacity runs
        // out.
        if (model.hasSpare() && maxLives > 0 && hasTimer) {
            sprites[49].drawFrame(g, x, y, frame);
            x += 16;
            maxLives--;
        }

        int coins = model.getOrbCount();
        for(int i = 0; i < coins && maxLives > 0; i++, maxLives--) {
            sprites[33].drawFrame(g, x, y, frame);
            x += 16;
        }

        int lives = model.getHeartCount();
        for(int i = 0; i < lives && maxLives > 0; i++, maxLives--) {
            sprites[30].drawFrame(g, x, y, frame);
            x += 16;
        }

        g.setClip(xLeft, yLeft, widthLeft, heightLeft);
    }
}
