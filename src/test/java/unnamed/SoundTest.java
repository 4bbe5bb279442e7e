/*
 * Drives one play session to check that the star key turns sound off and on, that a pickup stays
 * silent while sound is off, and that pausing writes the sound setting to the SETT record store.
 * Each check reads clip state, the score or a corner pixel of a captured screen after Phone
 * helpers press keys and run ticks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {
    @Test
    public void starTogglesTheSoundAndPauseSavesIt() throws Exception {
        Phone.boot();
        GameScene scene = Phone.play();
        // Play starts the stage with sound 11.
        SoundClip clip = GameData.getInstance().getSound(11);
        assertTrue(clip.isPlaying());

        Phone.press(Phone.STAR);
        Phone.ticks(1);
        assertFalse(scene.isSoundOn());
        assertFalse(clip.isPlaying());
        // The sound-off icon flashes in the corner, then goes.
        assertEquals(0xff0000, Phone.pixel(Phone.screen(), 2, 2));
        // Sleeps in wall-clock time, not ticks, so the next check relies on the icon being gone
        // within 1600 ms.
        Thread.sleep(1600);
        assertTrue(Phone.pixel(Phone.screen(), 2, 2) != 0xff0000);
        // Silent now: a pickup plays nothing.
        Phone.hold(Phone.RIGHT, 14);
        // A score of 10 shows the pickup was collected, so the silent sound 7 comes from the mute
        // and not from a missed pickup.
        assertEquals(10, scene.player.getScore());
        assertFalse(GameData.getInstance().getSound(7).isPlaying());

        MIDletBridge.getMIDletAccess().pauseApp();
        RecordStore settings = RecordStore.openRecordStore("SETT", false);
        // Record 1 holds one byte, and 0 matches the sound being off when pauseApp ran.
        assertArrayEquals(new byte[] {0}, settings.getRecord(1));
        settings.closeRecordStore();

        Phone.press(Phone.STAR);
        Phone.ticks(1);
        assertTrue(scene.isSoundOn());
        assertEquals(0x00ff00, Phone.pixel(Phone.screen(), 2, 2));
    }
}
