/*
 * Plays stage 1 of level 1 through Phone to check walking, pickups and the HUD, digging and doors,
 * exits, firing items and running into monsters. The tests move the player by holding keys for
 * counted ticks and by teleport under the GameCanvas lock, then read tile codes, counts and screen
 * pixels. At SPEED 2 a held key moves the player two pixels a tick. A player teleported to tile 12
 * stands at x 12*16+8, so 24 is the centre of tile 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerTest {
    /**
     * The RGB colours that the screenshot checks look for.
     */
    private static final int PICKUP = 0xffd000, BAR = 0x00c000, SCORE = 0xc0c080;

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void arrowKeysMoveTheBunnyAndTheViewFollowsUntilAWallStopsIt() {
        GameScene scene = Phone.play();
        // Five ticks right move the player off 24. The view's centre moves with it, because each
        // move calls syncView.
        Phone.hold(Phone.RIGHT, 5);
        synchronized (GameCanvas.getLock()) {
            assertTrue(scene.player.getX() > 24);
            assertEquals(24, scene.player.getY());
            assertEquals(Direction.RIGHT, scene.player.getFacing());
            assertEquals(scene.player.getX(), scene.getCenterX());
        }
        // A wall above stops the climb: y stays 24, while facing still turns up.
        Phone.hold(Phone.UP, 5);
        synchronized (GameCanvas.getLock()) {
            assertEquals(24, scene.player.getY());
            assertEquals(Direction.UP, scene.player.getFacing());
            scene.player.teleport(2, 1);
        }
        // Two ticks down move the player four pixels.
        Phone.hold(Phone.DOWN, 2);
        int x = scene.player.getX();
        // Half in the wall row below: walking right slides it up round the corner.
        Phone.hold(Phone.RIGHT, 6);
        synchronized (GameCanvas.getLock()) {
            assertEquals(24, scene.player.getY());
            assertTrue(scene.player.getX() > x);
            assertEquals(scene.player.getY(), scene.getCenterY());
        }
        // Twenty ticks left are enough to bring the player back against the wall, where x is held
        // at 24.
        Phone.hold(Phone.LEFT, 20);
        assertEquals(24, scene.player.getX());
    }

    @Test
    public void pickupsCountAndTheHudShowsThem() {
        GameScene scene = Phone.play();
        // Fourteen ticks carry the player 28 pixels, onto the first score pickup: 10 points and
        // state 3, with the score drawn in the top middle of the screen.
        Phone.hold(Phone.RIGHT, 14);
        assertEquals(10, scene.player.getScore());
        assertEquals(3, scene.getState());
        int[] screen = Phone.screen();
        assertTrue(Phone.hasColour(screen, scene.getWidth() / 2 - 10, 2, 20, 10, SCORE));
        assertEquals(BAR, Phone.pixel(screen, scene.getWidth() / 2, scene.getHeight() - 15));

        // Further along, a heart raises the count from START_HEARTS 3 to 4, and showInventory sets
        // state 2.
        Phone.hold(Phone.RIGHT, 32);
        assertEquals(4, scene.player.getHeartCount());
        assertEquals(2, scene.getState());
        assertEquals(PICKUP, Phone.pixel(Phone.screen(), 8, 8));

        // The rest of the row gives 10 more points, the spare and one item. Holding the item gives
        // the left soft key its Fire label.
        Phone.hold(Phone.RIGHT, 80);
        synchronized (GameCanvas.getLock()) {
            assertEquals(20, scene.player.getScore());
            assertTrue(scene.player.hasSpare());
            assertEquals(1, scene.player.getItemCount());
            assertEquals("Fire", scene.getLeftLabel());
        }
        // After 35 ticks the state is back to 1 and the score is no longer drawn.
        Phone.ticks(35);
        assertEquals(1, scene.getState());
        assertFalse(Phone.hasColour(Phone.screen(), scene.getWidth() / 2 - 10, 2, 20, 10, SCORE));
    }

    @Test
    public void dirtNeedsAnOrbAndADoorTheSpare() {
        GameScene scene = Phone.play();
        synchronized (GameCanvas.getLock()) {
            scene.player.teleport(12, 1);
        }
        // With no orb the dirt at 13,1 stays tile 7, and the player does not move off 12*16+8.
        Phone.hold(Phone.RIGHT, 6);
        synchronized (GameCanvas.getLock()) {
            assertEquals(12 * 16 + 8, scene.player.getX());
            assertEquals(7, scene.map.getTile(13, 1));
            scene.player.teleport(14, 1);
        }
        // Without the spare, the door at 15,1 stays tile 19.
        Phone.hold(Phone.RIGHT, 6);
        synchronized (GameCanvas.getLock()) {
            assertEquals(14 * 16 + 8, scene.player.getX());
            assertEquals(19, scene.map.getTile(15, 1));
            // Teleporting onto 11,1 collects the spare lying there. After that the door tile
            // becomes 25 and the player passes it.
            scene.player.teleport(11, 1);
            assertTrue(scene.player.hasSpare());
            scene.player.teleport(14, 1);
        }
        Phone.hold(Phone.RIGHT, 12);
        synchronized (GameCanvas.getLock()) {
            assertEquals(25, scene.map.getTile(15, 1));
            assertTrue(scene.player.getTileX() > 14);
        }
    }

    @Test
    public void anExitLeadsToTheOtherExitOfItsKind() {
        // useExit scans rows from the top and each row from the left for the first other free tile
        // of the same kind. Each exit here therefore always leads to the same tile: 1,10 from one
        // kind and 17,10 from the other.
        GameScene scene = Phone.play();
        synchronized (GameCanvas.getLock()) {
            scene.player.teleport(12, 4);
        }
        Phone.hold(Phone.RIGHT, 2);
        synchronized (GameCanvas.getLock()) {
            assertEquals(1, scene.player.getTileX());
            assertEquals(10, scene.player.getTileY());
            scene.player.teleport(11, 5);
        }
        Phone.hold(Phone.RIGHT, 2);
        synchronized (GameCanvas.getLock()) {
            assertEquals(17, scene.player.getTileX());
            assertEquals(10, scene.player.getTileY());
        }
    }

    @Test
    public void anItemFiresABoltThatBreaksWallsAndNestsAndHurtsATickingMonster() {
        final GameScene scene = Phone.play();
        synchronized (GameCanvas.getLock()) {
            // Standing on 17,1 picks up an item, which the Fire label shows.
            scene.player.teleport(17, 1);
            assertEquals("Fire", scene.getLeftLabel());
            scene.player.teleport(13, 5);
        }
        // A one-tick press sets facing to DOWN, the way useItem then fires.
        Phone.hold(Phone.DOWN, 1);
        fire();
        synchronized (GameCanvas.getLock()) {
            // The first bolt leaves the wall at 13,6 as tile 27, and the second clears it to 0.
            assertEquals(27, scene.map.getTile(13, 6));
            assertEquals(0, scene.player.getItemCount());
            assertNull(scene.getLeftLabel());
            // pickUp with 17 adds an item directly, without walking to one.
            scene.player.pickUp((byte) 17);
        }
        fire();
        assertEquals(0, scene.map.getTile(13, 6));

        synchronized (GameCanvas.getLock()) {
            scene.player.teleport(6, 3);
        }
        // The nest at 6,4 also takes two bolts: it is 11 after the first and 0 after the second.
        for (int shot = 0; shot < 2; shot++) {
            synchronized (GameCanvas.getLock()) {
                scene.player.pickUp((byte) 17);
            }
            Phone.hold(Phone.DOWN, 1);
            fire();
            assertEquals(shot == 0 ? 11 : 0, scene.map.getTile(6, 4));
        }

        // Three bolts pass the popper while it hides from a bunny three tiles off, and burst it
        // once it is out with the bunny two tiles off.
        final Actor popper = scene.map.getEntityAt(7, 7);
        // isOccupying is checked before each of the six shots. So the first five leave the popper
        // whole, and only the last one, fired from two tiles off, bursts it into tile 6.
        for (int distance = 3; distance >= 2; distance--) {
            synchronized (GameCanvas.getLock()) {
                scene.player.teleport(7, 7 + distance);
            }
            // Six ticks up turn the player to face the popper.
            Phone.hold(Phone.UP, 6);
            for (int shot = 0; shot < 3; shot++) {
                assertTrue(popper.isOccupying());
                synchronized (GameCanvas.getLock()) {
                    scene.player.pickUp((byte) 17);
                }
                fire();
            }
        }
        assertFalse(popper.isOccupying());
        assertEquals(6, scene.map.getTile(7, 7));
    }

    @Test
    public void aMonsterTheBunnyRunsIntoPushesItAsideAndAPopperBursts() {
        GameScene scene = Phone.play();
        final Actor popper = scene.map.getEntityAt(7, 7);
        synchronized (GameCanvas.getLock()) {
            scene.player.teleport(6, 7);
        }
        // The key stays down until the popper is gone, so the player keeps running into it.
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !popper.isOccupying();
            }
        });
        synchronized (GameCanvas.getLock()) {
            // The run-in leaves the player stunned and pushed back left of where it started,
            // 6*16+8.
            assertTrue(scene.player.isStunned());
            assertTrue(scene.player.getX() < 6 * 16 + 8);
            assertEquals(6, scene.map.getTile(7, 7));
        }
        // Releasing the key and waiting two ticks leaves no held direction for the next test.
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.ticks(2);
    }

    /** Presses the Fire soft key and lets the bolt fly. */
    private static void fire() {
        // Fire is the left soft key. Twelve ticks at the bolt's SPEED 4 carry it 48 pixels, which
        // is three tiles.
        Phone.press(Phone.SOFT_LEFT);
        Phone.ticks(12);
    }
}
