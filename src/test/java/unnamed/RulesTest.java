/*
 * Checks the rules the game rests on: what a full NodeList keeps, when a GameEvent leaves, how
 * stages are read from the dungeon file, and which held direction leads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;

/** The rules the jobs rest on, apart from the running MIDlet. */
public class RulesTest {
    @Test
    public void aFullOverlayListDropsItsLeastWorthAndEffectsLeaveAfterTheirLifetime() {
        // Eight slots are filled at value 3. A value-1 effect is then refused, while the value-9
        // Projectile displaces one of them and the size stays 8.
        NodeList overlays = new NodeList(8);
        for (int i = 0; i < 8; i++) {
            assertTrue(overlays.insertByValue(new GameEvent(3, 6, 3, 0, 0, 1)));
        }
        // A frozen monster's timer icon is worth less than what is there: it is not shown.
        assertFalse(overlays.insertByValue(new GameEvent(6, 30, 1, 0, 0, 0)));
        assertTrue(overlays.insertByValue(new Projectile(null, 0, 0, Direction.UP)));
        assertEquals(8, overlays.size());
        overlays.clear();

        overlays.insertByValue(new GameEvent(2, 30, 3, 0, 0, 1));
        // think answers ++frame < 30. After 29 ticks frame is 29 and the effect stays; the 30th
        // tick makes it 30, and the list drops it.
        for (int tick = 1; tick < 30; tick++) {
            overlays.think();
        }
        assertEquals(1, overlays.size());
        overlays.think();
        assertEquals(0, overlays.size());
    }

    @Test
    public void stagesAreReadInTurnAndThereIsNoneAfterTheLast() {
        ResourceLoader.install();
        GameData data = GameData.getInstance();
        // Stage 2 is read after stage 1 is passed over in the file, and index 17 is column 1 of
        // row 1 in a map 16 wide. A third stage would read past the end of the file, and loadStage
        // answers null.
        Stage second = data.loadStage(1, 2);
        assertEquals(16, second.getWidth());
        assertEquals(7, second.getHeight());
        assertEquals(2, second.getAnimationId(0));
        assertEquals('@', second.getTiles()[17]);
        assertNotNull(data.loadStage(1, 1));
        assertNull(data.loadStage(1, 3));
    }

    @Test
    public void theLatestHeldDirectionLeadsAndAReleaseHandsBack() {
        GameScene scene = Phone.boot();
        Phone.play();
        DisplayAccess keys = Phone.display();
        keys.keyPressed(Phone.RIGHT);
        Phone.ticks(2);
        // DOWN, pressed after RIGHT, leads. Releasing it hands back to RIGHT, which is still held,
        // and releasing both leaves 0.
        keys.keyPressed(Phone.DOWN);
        Phone.ticks(2);
        assertEquals(Direction.DOWN, scene.getLatestAction());
        keys.keyReleased(Phone.DOWN);
        Phone.ticks(2);
        assertEquals(Direction.RIGHT, scene.getLatestAction());
        keys.keyReleased(Phone.RIGHT);
        Phone.ticks(2);
        assertEquals(0, scene.getLatestAction());
    }
}
