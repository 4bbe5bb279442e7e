/*
 * Exercises the title menu (state 7) and the level select (state 8): the scrolling status line,
 * the splash logo, cycling pages with up and down, and picking levels. The phone boots once for
 * the class, and before each test the scene is set back to state 7 under the canvas lock, so no
 * test depends on where an earlier one left the menu. Screen checks look for the box colour
 * 0xf0f0c0 in captured frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
    private static GameScene scene;

    @BeforeClass
    public static void boot() {
        scene = Phone.boot();
    }

    @Before
    public void toTitle() {
        synchronized (GameCanvas.getLock()) {
            // Done under the lock so the game thread never sees the scene halfway through the
            // change.
            scene.setState(7);
        }
    }

    @Test
    public void startShowsTheTitleMenuWithAScrollingStatusLine() {
        synchronized (GameCanvas.getLock()) {
            assertEquals("Play", scene.getLeftLabel());
        }
        int first = statusBoxLeft();
        // Waits until the box's left edge lies between 1 and the width minus 20, so that a later
        // move to the left can be seen; -1 and 0 keep it waiting.
        while (first <= 0 || first > scene.getWidth() - 20) {
            Phone.ticks(1);
            first = statusBoxLeft();
        }
        Phone.ticks(3);
        // Three ticks later the edge must lie further left, which shows the line scrolls.
        assertTrue(statusBoxLeft() < first);
    }

    @Test
    public void theSplashDrawsTheLogo() throws IOException {
        // The running MenuScreen is kept and restored in finally, because the test installs
        // another screen.
        MenuScreen running = MenuScreen.getInstance();
        try {
            // A screen as it stands before the menu starts, with the logo still loaded.
            GameCanvas2.install();
            Panel panel = new Panel();
            Image image = Image.createImage(panel.getWidth(), panel.getHeight());
            MenuScreen.getInstance().drawPanel(panel, image.getGraphics());
            int[] rgb = new int[1];
            image.getRGB(rgb, 0, 1, panel.getWidth() / 2, panel.getHeight() / 2, 1, 1);
            // The panel's centre must show the logo colour; the mask drops the alpha byte that
            // getRGB returns.
            assertEquals(0xffd000, rgb[0] & 0xffffff);
            // A resource stream may hand on fewer bytes than a read asks for.
            FilterInputStream in = new FilterInputStream(getClass().getResourceAsStream("/logo")) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 16));
                }
            };
            Animation2[] logo = new Animation2[1];
            GameData.readSprites(logo, new DataInputStream(in), 0);
            assertEquals(96, logo[0].getFrameWidth());
        } finally {
            MenuScreen.instance = running;
        }
    }

    @Test
    public void upAndDownCycleTheSixPages() {
        // Page 0 shows no dialog title, and page 1 does.
        assertFalse(hasDialogTitle());
        Phone.press(Phone.DOWN);
        Phone.ticks(2);
        assertEquals(1, scene.getMenuCursor());
        assertTrue(hasDialogTitle());
        // From page 1, five more downs wrap back to page 0, and then up from 0 wraps to page 5.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
            Phone.ticks(2);
        }
        assertEquals(0, scene.getMenuCursor());
        Phone.press(Phone.UP);
        Phone.ticks(2);
        assertEquals(5, scene.getMenuCursor());
        Phone.press(Phone.UP);
        Phone.ticks(2);
        assertEquals(4, scene.getMenuCursor());
    }

    @Test
    public void fireOpensTheLevelSelectWhereOnlyLevelOneStarts() {
        Phone.press(Phone.FIRE);
        // The level select opens on level 1, labelled Start.
        Phone.waitForState(8);
        MenuScreen menu = MenuScreen.getInstance();
        synchronized (GameCanvas.getLock()) {
            assertEquals("Start", scene.getLeftLabel());
            assertEquals("The Burrow", menu.title);
        }
        // Level 2 cannot be started: it shows a subtitle and no left label, and fire leaves the
        // state at 8.
        Phone.press(Phone.RIGHT);
        Phone.ticks(3);
        synchronized (GameCanvas.getLock()) {
            assertEquals(2, scene.getLevelNumber());
            assertEquals("Root Halls", menu.title);
            assertEquals("Not in this trial", menu.subtitle);
            assertNull(scene.getLeftLabel());
        }
        Phone.press(Phone.FIRE);
        Phone.ticks(3);
        assertEquals(8, scene.getState());
        // Two lefts from level 2 wrap round from level 1 to the last level, 13, and right from 13
        // returns to level 1.
        Phone.press(Phone.LEFT);
        Phone.ticks(2);
        Phone.press(Phone.LEFT);
        Phone.ticks(3);
        synchronized (GameCanvas.getLock()) {
            assertEquals(13, scene.getLevelNumber());
            assertEquals("Carrot Throne", menu.title);
        }
        Phone.press(Phone.RIGHT);
        Phone.ticks(3);
        assertEquals("Start", scene.getLeftLabel());
        // The right soft key goes back to the title, and two fires from there start level 1 in
        // state 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
        synchronized (GameCanvas.getLock()) {
            assertEquals(1, scene.getLevel().getNumber());
            assertEquals(1, scene.getLevel().getStage());
        }
    }

    /** Left edge of the status line's box, or -1 while it is off the screen. */
    private static int statusBoxLeft() {
        int[] screen = Phone.screen();
        // Samples the row 29 pixels above the bottom and returns the first box-coloured pixel from
        // the left.
        int y = scene.getHeight() - 29;
        for (int x = 0; x < scene.getWidth(); x++) {
            if (Phone.pixel(screen, x, y) == 0xf0f0c0) return x;
        }
        return -1;
    }

    private static boolean hasDialogTitle() {
        // Searches a band near the top of the screen, inset 20 pixels on each side, for the dialog
        // colour.
        return Phone.hasColour(Phone.screen(), 20, 2, scene.getWidth() - 40, 12, 0xf0f0c0);
    }
}
