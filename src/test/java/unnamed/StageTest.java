/*
 * Checks stage one of level one after Play: where the player, monsters and spawner tiles start,
 * how spawners, chasing, wandering, breaking and freezing monsters behave, and how dug dirt and a
 * switched gate change the map. The phone boots once for the class, and each test starts play
 * again through Phone.play. Reads and writes of scene state sit inside GameCanvas.getLock so they
 * do not race the game thread, while key presses, ticks and screen captures happen outside it. The
 * two helpers check a monster's animation by identity and measure a pixel distance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {
    /**
     * Screen colours of the player sprite and of the effect drawn over frozen actors.
     */
    private static final int PLAYER = 0x2050ff, EFFECT = 0xffffff;

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void playLoadsTheStageAroundThePlayer() {
        GameScene scene = Phone.play();
        // Holding the canvas lock keeps the game thread from changing the scene between these
        // reads.
        synchronized (GameCanvas.getLock()) {
            assertEquals(1, scene.getLevel().getNumber());
            assertEquals(1, scene.getLevel().getStage());
            assertEquals(1, scene.player.getTileX());
            assertEquals(1, scene.player.getTileY());
            assertEquals(scene.player.getX(), scene.getCenterX());
            assertEquals(scene.player.getY(), scene.getCenterY());
            assertMonster(scene, 7, 5, 2);
            assertMonster(scene, 7, 7, 3);
            assertMonster(scene, 19, 7, 1);
            // Tile 8 marks the spawner spots that the next test watches for hatching.
            assertEquals(8, scene.map.getTile(6, 4));
            assertEquals(8, scene.map.getTile(10, 9));
            assertEquals(8, scene.map.getTile(16, 8));
            assertEquals(2, scene.map.getTile(0, 0));
        }
        int[] screen = Phone.screen();
        // Half the view size is the screen centre, where the player is drawn because the view is
        // centred on the player.
        assertEquals(PLAYER, Phone.pixel(screen, scene.getViewWidth() / 2, scene.getViewHeight() / 2));
    }

    @Test
    public void spawnersHatchMonstersOnlyWhileInView() {
        final GameScene scene = Phone.play();
        // Polls until the spawner at (6,4), nearest the start, has produced an entity; 90000 is
        // the limit passed to Phone.waitFor.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return scene.map.getEntityAt(6, 4) != null;
            }
        }, 90000);
        synchronized (GameCanvas.getLock()) {
            assertMonster(scene, 6, 4, 1);
            // At that moment the spawners at (10,9) and (16,8), farther away, are still empty.
            assertNull(scene.map.getEntityAt(10, 9));
            assertNull(scene.map.getEntityAt(16, 8));
        }
    }

    @Test
    public void chasersFollowThePlayerAndWanderersTurnAtWalls() {
        final GameScene scene = Phone.play();
        final Chaser wanderer = (Chaser) scene.map.getEntityAt(7, 5);
        final Chaser chaser = (Chaser) scene.map.getEntityAt(19, 7);
        // The ghost goes its way out of view, too.
        final Chaser ghost = (Chaser) scene.map.getEntityAt(5, 10);
        int before;
        synchronized (GameCanvas.getLock()) {
            // Puts the player at (14,9), within reach of the chaser at (19,7); 15 ticks later
            // their Manhattan distance must be smaller.
            scene.player.teleport(14, 9);
            before = distance(scene.player, chaser);
        }
        Phone.ticks(15);
        synchronized (GameCanvas.getLock()) {
            assertTrue(distance(scene.player, chaser) < before);
            // Moves the player away before watching the wanderer, which starts out heading right.
            scene.player.teleport(12, 3);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return wanderer.getDirection() != Direction.RIGHT;
            }
        });
        synchronized (GameCanvas.getLock()) {
            // The wanderer's first turn is upward, at tile column 16.
            assertEquals(Direction.UP, wanderer.getDirection());
            assertEquals(16, wanderer.getTileX());
            // With 16-pixel tiles and positions at the tile centre, 5 * 16 + 8 = 88 is the ghost's
            // start, so a larger x means it moved while out of view.
            assertTrue(ghost.getX() > 5 * 16 + 8);
        }
    }

    @Test
    public void aBlockingMonsterBreaksASolidOneWhichLeavesItsEffectTile() {
        final GameScene scene = Phone.play();
        // A Chaser on animation 3, placed by hand at (11,5) with the player at (10,3) nearby.
        final Chaser popper = new Chaser(scene, GameData.getInstance().getAnimation(3));
        synchronized (GameCanvas.getLock()) {
            scene.player.teleport(10, 3);
            scene.addEntityAt(popper, 11, 5);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The popper stops occupying the map once it has been broken.
                return !popper.isOccupying();
            }
        });
        synchronized (GameCanvas.getLock()) {
            // The popper always leaves a heart, with sound 1.
            assertEquals(6, scene.map.getTile(11, 5));
            assertTrue(GameData.getInstance().getSound(1).isPlaying());
        }
    }

    @Test
    public void aHitFreezesTheMonstersUnderTimerIcons() {
        final GameScene scene = Phone.play();
        Chaser ghost = new Chaser(scene, GameData.getInstance().getAnimation(4));
        synchronized (GameCanvas.getLock()) {
            scene.addEntityAt(ghost, 15, 9);
        }
        // Returns the chaser once it has hit the player, with the monsters frozen.
        final Chaser chaser = Phone.letTheChaserHit(scene);
        // A ghost in view goes when the monsters freeze, and leaves an item.
        assertFalse(ghost.isOccupying());
        assertEquals(17, scene.map.getTile(ghost.getTileX(), ghost.getTileY()));
        int x, y;
        synchronized (GameCanvas.getLock()) {
            x = chaser.getX();
            y = chaser.getY();
        }
        int[] screen = Phone.screen();
        // The view is centred on getCenterX and getCenterY, so these are the world coordinates of
        // the screen's top-left corner, and world minus corner gives a screen position.
        int left = scene.getCenterX() - scene.getViewWidth() / 2;
        int top = scene.getCenterY() - scene.getViewHeight() / 2;
        assertEquals(EFFECT, Phone.pixel(screen, x - left, y - top));
        // The player blinks too.
        assertEquals(EFFECT, Phone.pixel(screen, scene.player.getX() - left, scene.player.getY() - top));
        // Twenty ticks later the chaser must not have moved a single pixel.
        Phone.ticks(20);
        synchronized (GameCanvas.getLock()) {
            assertEquals(x, chaser.getX());
            assertEquals(y, chaser.getY());
        }
    }

    @Test
    public void dirtDissolvesInAChainOnceDug() {
        GameScene scene = Phone.play();
        synchronized (GameCanvas.getLock()) {
            // Stepping onto (9,1) collects one orb, which the dig below uses up.
            scene.player.teleport(9, 1);
            assertEquals(1, scene.player.getOrbCount());
            scene.player.teleport(12, 1);
        }
        // Holding right for three ticks from (12,1) digs into (13,1); three more ticks let the
        // dissolve run down through (13,2) and (13,3).
        Phone.hold(Phone.RIGHT, 3);
        Phone.ticks(3);
        synchronized (GameCanvas.getLock()) {
            assertEquals(0, scene.map.getTile(13, 1));
            assertEquals(0, scene.map.getTile(13, 2));
            assertEquals(0, scene.map.getTile(13, 3));
            assertEquals(0, scene.player.getOrbCount());
        }
    }

    @Test
    public void aSwitchActivatesItsChainAndTheGatesFlowAway() {
        final GameScene scene = Phone.play();
        final Vector seen = new Vector();
        synchronized (GameCanvas.getLock()) {
            // Standing on (20,1) works the switch, tile 26, with the two tiles below it already
            // clear.
            scene.player.teleport(20, 1);
            assertEquals(26, scene.map.getTile(20, 1));
            assertEquals(0, scene.map.getTile(20, 2));
            assertEquals(0, scene.map.getTile(20, 3));
            seen.addElement(new Integer(scene.map.getTile(18, 5)));
        }
        // Each poll adds the tile at (18,5) only when it differs from the last one seen, and stops
        // once it is 24.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Integer tile = new Integer(scene.map.getTile(18, 5));
                if (!tile.equals(seen.lastElement())) seen.addElement(tile);
                return tile.intValue() == 24;
            }
        });
        // 28, 29, 30 then 24, a step a tick; a slow sample may miss a middle step.
        String order = "28 29 30 24";
        // Each seen value's index in the order string must rise: 28, 30, 24 passes and 29, 28
        // fails, and a value not in the string gives -1 and fails.
        int at = -1;
        for (int i = 0; i < seen.size(); i++) {
            int next = order.indexOf(seen.elementAt(i).toString());
            assertTrue(seen.toString(), next > at);
            at = next;
        }
        // The sample taken under the lock right after the teleport must be 28, the first step of
        // the sequence.
        assertEquals(new Integer(28), seen.firstElement());
    }

    /**
     * Passes only if the entity at (x,y) is a Chaser whose config is the very Animation object for
     * that type, compared by identity.
     */
    private static void assertMonster(GameScene scene, int x, int y, int type) {
        Actor actor = scene.map.getEntityAt(x, y);
        assertTrue(actor instanceof Chaser);
        assertSame(GameData.getInstance().getAnimation(type), ((Chaser) actor).config);
    }

    /**
     * Manhattan distance in pixels, so actors at (0,0) and (3,4) are 7 apart.
     */
    private static int distance(Actor a, Actor b) {
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY());
    }
}
