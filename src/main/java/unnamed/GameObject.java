package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of a GameObjectList: it acts once a tick, draws itself in passes, and is released when
 * the list drops it.
 */
public interface GameObject {
    /** Acts for one step; false asks the holding list to release this object. */
    boolean think();

    /**
     * Called for every pass. Each object draws only in its own pass.
     */
    void render(Graphics g, int pass);

    /**
     * Called when the list drops the object.
     */
    void release();
}
