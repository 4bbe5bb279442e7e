package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInput;
import java.io.IOException;

public class SoundClip extends Sound {

	private final boolean looping;
	private final int priority;

	private static SoundClip current = null;
	
    /**
     * Record layout: looping flag, unsigned 16-bit length, tone bytes, then one unsigned priority
     * byte.
     */
    static SoundClip read(DataInput in) throws IOException {

        boolean looping = in.readBoolean();
        
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        int priority = in.readUnsignedByte();
        return new SoundClip(data, looping, priority);
    }
    
    private SoundClip(byte[] data, boolean looping, int priority) {
        super(data, Sound.FORMAT_TONE);
        init(data, Sound.FORMAT_TONE);
        this.looping = looping;
        this.priority = priority;
    }

    /**
     * Does nothing unless the sound is on, and stops any other clip first so only one
     * plays at a time.
     */
    void playClip() {
        if (!MenuScreen.getInstance().gameState.isSoundOn()) return;
        stopCurrent();
        current = this;
        // 0 loops forever, 1 plays once
        if (looping)
            play(0);
        else
            play(1);
    }

    /**
     * Sets current to null even when nothing was playing, so a repeat call is harmless.
     */
    public static void stopCurrent() {
        if (null != current) {
            current.stop();
        }
        current = null;
    }
}
