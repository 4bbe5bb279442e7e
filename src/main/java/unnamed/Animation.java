/*
 * Holds one creature animation read from a binary stream: movement and behaviour flags, timing
 * values and a frame list in which frames can reuse earlier images. draw picks a frame according
 * to kind, using either the creature's own counter or the level's frame counter, and advances that
 * counter. It then paints the image at the creature's position plus a fixed offset. randomEffect
 * and the frame-delay helpers give callers per-frame timing and a chance-based effect code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Animation {

    private static final Random random = new Random();

    final int originX;
    final int frameWidth;
    /**
     * TileMap also uses this as a spawn chance out of 16: a creature appears only when a random 0
     * to 15 falls below it.
     */
    final int frameHeight;
    /** Movement: 1 chases the player, 2 wanders, anything else stays put. */
    final int mode;
    /** Draw mode of draw(), 0 to 5. */
    final int kind;
    final boolean attacks;
    final boolean pushes;
    final boolean blocks;
    final boolean solid;
    final boolean ticking;
    final boolean ignoresRange;
    final boolean removeWhenSeen;

    private final int frameDelay;
    private final int effect;
    private final int effectChance;
    private final int speed;
    private final int offsetX;
    private final int offsetY;
    private final Image[] frames;

    /**
     * Fields are read in exactly this order, so the stream layout must match it byte for byte.
     */
    Animation(DataInputStream in) throws IOException {
        attacks = in.readBoolean();
        pushes = in.readBoolean();
        blocks = in.readBoolean();
        solid = in.readBoolean();
        ticking = in.readBoolean();
        frameHeight = in.readUnsignedByte();
        mode = in.readUnsignedByte();
        ignoresRange = in.readBoolean();
        removeWhenSeen = in.readBoolean();
        effect = in.readUnsignedByte();
        effectChance = in.readUnsignedByte();
        frameDelay = in.readByte();
        originX = in.readShort();
        frameWidth = in.readUnsignedByte();
        kind = in.readUnsignedByte();
        offsetX = in.readByte();
        offsetY = in.readByte();
        speed = in.readUnsignedByte();
        int frameCount = in.readUnsignedByte();
        this.frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            int ref = in.readUnsignedByte();
            // A back-reference below i shares an earlier frame's image. Any other value means the
            // image bytes follow here, so frame 0 always reads one.
            if (ref < i)
                frames[i] = frames[ref];
            else
                frames[i] = GameData.readImage(in);
        }
    }

    byte randomEffect() {
        // nextInt() % 100 lies in -99..99, so its absolute value is 0..99 and effectChance works
        // as an approximate percentage: 0 never triggers and 100 or more always does.
        if (Math.abs(random.nextInt() % 100) < effectChance) {
            // Effect values outside 0 to 4 fall through and give 0, the same as a failed roll.
            switch (effect) {
                case 0:
                    return 0;
                case 1:
                    return 4;
                case 2:
                    return 17;
                case 3:
                    return 5;
                case 4:
                    return 6;
            }
        }
        return 0;
    }

    int getFrameDelay() {
        // A negative delay means the animation advances every frame but is shown only on some
        // frames; see isVisibleFrame.
        if (frameDelay < 0) return 1;
        return frameDelay;
    }

    boolean isVisibleFrame(int frame) {
        if (frameDelay >= 0) return true;
        // With a delay of -3, only frames 0, 3, 6 and so on are visible.
        if ((frame % (frameDelay * -1)) == 0) return true;
        return false;
    }

    void draw(Graphics g, Chaser creature, int x, int y) {
        GameScene level = MenuScreen.getInstance().gameState;
        int f = -1;
        int total = frames.length;
        int half = total * 2;
        // While the level is cooling down, the per-creature counter stops in kinds 0, 1, 3 and 4,
        // which freezes those animations.
        boolean stopped = creature.getLevel().isCoolingDown();
        int frame = creature.getLevel().getFrame();
        switch (kind) {
            case 0:
                // The first half of the frames faces one way and the second half the other. With 6
                // frames, speed 2 and state 9, f is 4 / 2... that is 9 / 2 = 4, 4 % 3 = 1, plus 3
                // when the player is left of x, giving 4.
                f = (creature.state / speed) % (total / 2);
                if (level.player.getLeft() < x)
                    f += total / 2;
                if (!stopped)
                    creature.state++;
                break;
            case 1:
                f = (creature.state / speed) % total;
                if (!stopped)
                    creature.state++;
                break;
            case 2:
                if (creature.isNear()) {
                    // Kinds 2 and 5 step the state once every speed level frames: up towards the
                    // last frame while the creature is near, and down to -1 away from it. A state
                    // of -1 draws nothing.
                    if ((frame % speed) == 0) creature.state = Math.min(creature.state + 1, total - 1);
                    f = creature.state;
                } else {
                    if ((frame % speed) == 0) creature.state = Math.max(creature.state - 1, -1);
                    // When the creature is not near, one period of half * speed frames in every
                    // four plays the full forward-and-back loop; otherwise the current state frame
                    // is held.
                    if (((frame / (half * speed)) % 4) == 0) {
                        f = (frame / speed) % half;
                    } else {
                        f = creature.state;
                    }
                }
                break;
            case 3:
                f = (creature.state / speed) % (total / 2);
                if (creature.isNear()) f += total / 2;
                if (!stopped) creature.state++;
                break;
            case 4:
                // Frames are split into four equal groups: right uses the second group, any down
                // direction the third, left the fourth, and any direction without a case here the
                // first.
                f = (creature.state / speed) % (total / 4);
                switch (creature.getDirection()) {
                    case Direction.RIGHT:
                        f += total / 4;
                        break;
                    case Direction.DOWN:
                    case Direction.DOWN | Direction.RIGHT:
                    case Direction.DOWN | Direction.LEFT:
                        f += (total / 4) * 2;
                        break;
                    case Direction.LEFT:
                        f += (total / 4) * 3;
                        break;
                }
                if (!stopped)
                    creature.state++;
                break;
            case 5:
                if (creature.isNear()) {
                    if ((frame % speed) == 0) creature.state = Math.min(creature.state + 1, total - 1);
                } else {
                    if ((frame % speed) == 0) creature.state = Math.max(creature.state - 1, -1);
                }
                f = creature.state;
                break;
        }
        if (f != -1) {
            // Indices from total up to half - 1 are mirrored back, so with 4 frames the loop 0..7
            // shows 0,1,2,3,3,2,1,0.
            if (f >= total)
                f = half - f - 1;
            g.drawImage(frames[f], x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

}
