/*
 * Base for the game's data source. Subclasses supply sprites, animations, texts, sounds and
 * stages, and set the shared instance that getInstance returns. The class itself reads
 * length-prefixed images from streams and keeps a small array of saved integers plus the sound
 * setting. loadAll reads both from the record stores HSC and SETT, and the two save methods write
 * them back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameData {

    static final byte[] emptyRecord = new byte[4];
    /**
     * Reused for every image, so a single image's data can be at most 5800 bytes.
     */
    private static byte[] buffer = new byte[5800];

    /**
     * Values are addressed by 1-based id, so id 1 maps to index 0, and each value is saved in the
     * record whose id equals its id.
     */
    private final int[] values = new int[1];
    private boolean soundOn = false;
    private boolean loaded = false;

    protected static GameData instance;

    GameData() {}

    public static GameData getInstance() { return instance; }

    int getValue(int id) {
        return values[id - 1];
    }
    void setValue(int id, int value) {
        values[id - 1] = value;
    }

    abstract void loadSprites(Animation2[] groups, int index, int count);
    abstract Animation getAnimation(int index);
    abstract String getText(int index);
    abstract void reset();
    abstract SoundClip getSound(int index);
    abstract Stage loadStage(int level, int stage);

    String getString(int index) {
        // Strings start at text 29, so getString(1) returns getText(29).
        return getText(index + 29 - 1);
    }

    static void readSprites(Animation2[] sets, DataInputStream in, int from) throws IOException {
        // All images are read first into a pool, and every sprite set built afterwards takes its
        // images from that pool.
        int imageCount = in.readUnsignedByte();
        Image[] images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++)
            images[i] = readImage(in);
        int spriteCount = in.readUnsignedByte();
        for (int i = 0; i < spriteCount; i++)
            sets[from + i] = new Animation2(images, in);
    }

    static Image readImage(DataInputStream in) throws IOException {
        // Each image is an unsigned 16-bit length followed by that many encoded bytes.
        int len = in.readUnsignedShort();
        in.readFully(buffer, 0, len);
        return Image.createImage(buffer, 0, len);
    }

    // data

    public void loadAll() { loadValues(); loadSettings(); }
    public void saveOnPause() { saveValues(); saveSettings(); }
    public void saveOnDestroy() { saveValues(); saveSettings(); }

    private RecordStore openStore() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("HSC", true);
        int count = store.getNumRecords();
        // Ensures record 1 exists so that getRecord and setRecord on it work. A new store gets one
        // zero-length record, which loadValues reads as 0.
        if (count < 1) {
            for (int i = 1 + count; i <= 1; i++) {
                store.addRecord(emptyRecord, 0, 0);
            }
            return store;
        }
        return store;
    }

    // settings

    private void loadSettings() {

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SETT", true);
            byte[] data = store.getRecord(1);
            // A missing record throws a RecordStoreException and leaves the sound setting as it
            // was. Only a first byte of 1 turns sound on.
            MenuScreen.getInstance().gameState.setSoundOn(data[0] == 1);
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (null != store) store.closeRecordStore();
            } catch (RecordStoreException ex) {
                // NOP
            }
        }
    }

    private void saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SETT", true);
            boolean value = MenuScreen.getInstance().gameState.isSoundOn();
            byte[] data = { value ? (byte) 1 : 0 };
            int recordCount = store.getNumRecords();
            // A new store has no records, so the first save adds record 1 and later saves
            // overwrite it.
            if (0 == recordCount) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (null != store) store.closeRecordStore();
            } catch (RecordStoreException ex) {
                // NOP
            }
        }
    }

    private void loadValues() {

        RecordStore store = null;
        try {
            store = openStore();
            for (int i = 0; i < this.values.length; i++) {
                byte[] data = store.getRecord(1 + i);
                // A record with no data comes back as null and is read as four zero bytes.
                if (data == null) {
                    data = emptyRecord;
                }
                int value = 0;
                // Bytes are little-endian with the last byte highest: {0x10, 0x27, 0, 0} gives
                // 0x2710, that is 10000.
                for (int e = data.length - 1; e >= 0; --e) {
                    value = (value << 8) | (data[e] & 0xff);
                }
                this.values[i] = value;
            }
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (null != store) store.closeRecordStore();
            } catch (RecordStoreException ex) {
                // NOP
            }
        }
    }

    private void saveValues() {
        RecordStore store = null;
        try {
            store = openStore();
            byte[] data = new byte[4];
            for (int i = 0; i < this.values.length; i++) {
                int value = this.values[i];
                // Writes the same little-endian layout that loadValues reads, lowest byte first,
                // so 10000 becomes {0x10, 0x27, 0, 0}.
                for (int e = 0; e < data.length; e++) {
                    data[e] = (byte) (value & 0xff);
                    value = (value & ~0xff) >> 8;
                }
                store.setRecord(1 + i, data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (null != store) store.closeRecordStore();
            } catch (RecordStoreException ex) {
                // NOP
            }
        }
    }
}
