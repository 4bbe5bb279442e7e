/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a MIDP Canvas in
 * full-screen mode, with the key codes the two soft keys send.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
