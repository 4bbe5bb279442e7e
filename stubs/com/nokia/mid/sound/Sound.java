/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, a device that no registry serves: it keeps
 * whether its clip is playing and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private boolean playing = false;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        playing = false;
    }

    /**
     * The loop count is ignored, and playing stays true until stop(). Nokia's Sound stops after
     * its loops.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
