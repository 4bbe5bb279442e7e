/*
 * Holds one animation read from a stream: an anchor, a tick count per frame, signed draw offsets,
 * and a frame list built by indexing into a shared image sheet. drawFrame picks the frame to show
 * from a timer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Animation2 {
    private Image[] frames;
    private int anchor, frameDuration;
    private int offsetX, offsetY;

    Animation2(Image[] sheet, DataInputStream in) throws IOException {
        anchor = in.readUnsignedByte();
        frameDuration = in.readUnsignedByte();
        offsetX = in.readByte();
        offsetY = in.readByte();
        frames = new Image[in.readUnsignedByte()];
        for (int i = 0; i < frames.length; i++) {
            int idx = in.readUnsignedByte();
            frames[i] = sheet[idx];
        }
    }

    int getFrameWidth() { return frames[0].getWidth(); }
    int getFrameHeight() { return frames[0].getHeight(); }
    int getSequenceLength() { return frames.length * frameDuration; }

    void drawFrame(Graphics g, int x, int y, int timer) {
        int i = 0;
        // Example: with frameDuration 3, four frames and timer 14, 14/3 = 4 and 4 % 4 = 0, so the
        // first frame shows. A duration of 0 always shows frame 0.
        if (frameDuration > 0) i = timer / frameDuration % frames.length;
        g.drawImage(frames[i], x + offsetX, y + offsetY, anchor);
    }
}
