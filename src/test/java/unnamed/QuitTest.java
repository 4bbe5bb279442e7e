/*
 * Checks that quitting from the title menu writes the best score to the record store HSC and the
 * sound setting to SETT. It then checks that the MIDlet, restarted in the same emulator, reads
 * both back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import u.Main;

public class QuitTest {
    @Test
    public void quitSavesTheBestScoreAndTheSettingAndTheNextStartRestoresThem() throws Exception {
        Phone.boot();
        // Star on the title menu turns sound off, which is stored as the single byte 0.
        Phone.press(Phone.STAR);
        GameScene scene = Phone.play();
        Phone.hold(Phone.RIGHT, 14);
        synchronized (GameCanvas.getLock()) {
            assertEquals(10, scene.player.getScore());
            // Onto the goal: the stage is done and its best score kept.
            scene.player.teleport(20, 4);
        }
        Phone.waitForState(10);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);

        final Main midlet = Main.getInstance();
        // The right soft key on the title menu quits, and the canvas is no longer current once it
        // has.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.current() != Phone.scene();
            }
        });
        // Opened with false, the stores must already exist. The best score, 10, sits in the first
        // of four bytes.
        RecordStore scores = RecordStore.openRecordStore("HSC", false);
        assertArrayEquals(new byte[] {10, 0, 0, 0}, scores.getRecord(1));
        scores.closeRecordStore();
        RecordStore settings = RecordStore.openRecordStore("SETT", false);
        assertArrayEquals(new byte[] {0}, settings.getRecord(1));
        settings.closeRecordStore();

        // restart builds a new Main but keeps the record stores, so the score and the setting come
        // from them.
        scene = Phone.restart();
        assertTrue(Main.getInstance() != midlet);
        assertEquals(10, GameData.getInstance().getValue(1));
        assertFalse(scene.isSoundOn());
    }
}
