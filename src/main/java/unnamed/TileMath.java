/*
 * Converts between pixel and tile coordinates for 16-pixel tiles using integer division, and
 * clamps values to a symmetric range.
 */
package unnamed;

public final class TileMath {

    private TileMath() { }

    public static int tileCoord(int v) { return v / 16; }
    public static int tileFromPixel(int v) { return v / 16; }
    public static int tileToPixel(int coord) { return coord * 16; }
    public static int tileToPixelCoord(int coord) { return coord * 16; }

    /**
     * clamp(20, 5) gives 5 and clamp(-20, 5) gives -5.
     */
    public static int clamp(int v, int max) {
        if (v > max) return max;
        if (v < -max) return -max;
        return v;
    }

}
