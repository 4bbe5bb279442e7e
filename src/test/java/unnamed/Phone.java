package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet u.Main in MicroEmulator, headless and in this JVM, and presses its keys the
 * way the phone's keypad does. The canvas's own timer drives the ticks.
 */
final class Phone {
    /**
     * The negative key codes the canvas receives for the arrows and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = Canvas.KEY_STAR;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the title menu. */
    static GameScene boot() {
        // The system class loader lets the tests see the MIDlet's own classes and singletons.
        // Record stores live in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "u.Main"});
        return titleMenu();
    }

    /** Starts the MIDlet once more in the same emulator, record stores kept. */
    static GameScene restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return titleMenu();
    }

    private static GameScene titleMenu() {
        waitFor(new Condition() {
            public boolean holds() {
                MenuScreen menu = MenuScreen.getInstance();
                // State 7 is the title menu.
                return menu != null && current() == menu.gameState && menu.gameState.getState() == 7;
            }
        });
        return MenuScreen.getInstance().gameState;
    }

    static GameScene scene() {
        return MenuScreen.getInstance().gameState;
    }

    /** Back to the title menu, then Play: a new game on level 1, stage 1. */
    static GameScene play() {
        synchronized (GameCanvas.getLock()) {
            // Forced from any state. The left soft key there is Play.
            scene().setState(7);
        }
        press(SOFT_LEFT);
        waitForState(1);
        return scene();
    }

    static void waitForState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return scene().getState() == state;
            }
        });
    }

    /** Brings the bunny beside stage 1's chaser and waits for its hit. */
    static Chaser letTheChaserHit(final GameScene scene) {
        // Stage 1's chaser stands at (19, 7). Two tiles off, it reaches the bunny, and the freeze
        // marks its hit.
        Chaser chaser = (Chaser) scene.map.getEntityAt(19, 7);
        synchronized (GameCanvas.getLock()) {
            scene.player.teleport(17, 7);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return scene.isCoolingDown();
            }
        });
        return chaser;
    }

    /** What the screen shows now, as RGB pixels. */
    static int[] screen() {
        GameScene scene = scene();
        Image image = Image.createImage(scene.getWidth(), scene.getHeight());
        synchronized (GameCanvas.getLock()) {
            // Painted under the lock so no tick changes the scene mid-draw.
            scene.paint(image.getGraphics());
        }
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        // Row-major index. The mask drops the alpha byte.
        return screen[x + y * scene().getWidth()] & 0xffffff;
    }

    /** True when the colour shows anywhere in the given part of the screen. */
    static boolean hasColour(int[] screen, int left, int top, int width, int height, int colour) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                if (pixel(screen, x, y) == colour) return true;
            }
        }
        return false;
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void press(int key) {
        // Pressed and released with no tick between. Use hold to span ticks.
        display().keyPressed(key);
        display().keyReleased(key);
    }

    /** Holds the key down for the given number of ticks. */
    static void hold(int key, int ticks) {
        display().keyPressed(key);
        ticks(ticks);
        display().keyReleased(key);
        // One more tick, so the release has been seen when the caller checks.
        ticks(1);
    }

    /** Waits until the canvas's timer has run the given number of ticks. */
    static void ticks(int count) {
        final GameCanvas canvas = MenuScreen.getInstance().gameState;
        // Counted from now, not from the start.
        final int until = GameCanvas.getTicks(canvas) + count;
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.getTicks(canvas) >= until;
            }
        });
    }

    static void waitFor(Condition condition) {
        // 20 seconds.
        waitFor(condition, 20000);
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            synchronized (GameCanvas.getLock()) {
                // Checked under the lock, so a condition sees whole ticks and may act on the scene
                // itself.
                if (condition.holds()) return;
            }
            // The condition gets one last look before the timeout, so one true at the deadline
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    interface Condition {
        boolean holds();
    }
}
