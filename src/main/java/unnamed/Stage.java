package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One stage of a dungeon file: its size, the monster types of the map's 'a' to 'd' and spawners
 * 'A' to 'C', and the map's characters, row by row.
 */
class Stage {
    private final int number;
    private final int stage;
    private int width;
    private int height;
    private final int[] animationIds = new int[4];
    private byte[] tiles;

    /**
     * The file holds its stages one after another, each as width, height, four monster types and
     * width*height map characters. Stages are 1-based; reading past the last one throws.
     */
    Stage(int number, int stage, DataInputStream in) throws IOException {
        this.number = number;
        this.stage = stage;
        // Each pass overwrites the last, so only the requested stage's values remain. A stage
        // below 1 reads nothing and leaves the tiles null.
        for (int i = 1; i <= stage; i++) {
            width = in.readUnsignedByte();
            height = in.readUnsignedByte();
            for (int a = 0; a < animationIds.length; a++) {
                animationIds[a] = in.readUnsignedByte();
            }
            // At most 255 * 255 bytes, since both sizes are unsigned bytes.
            tiles = new byte[width * height];
            in.readFully(tiles);
        }
    }

    int getNumber() { return number; }
    int getStage() { return stage; }
    int getWidth() { return width; }
    int getHeight() { return height; }
    byte[] getTiles() { return tiles; }
    int getAnimationId(int index) { return animationIds[index]; }
}
