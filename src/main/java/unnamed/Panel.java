package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import u.Main;

/**
 * The splash screen: shows the logo, then hands on to the title menu once it has been painted.
 */
public class Panel extends FullCanvas implements Runnable {
    /**
     * Paint can run more than once. This flag queues the handover only once.
     */
    private boolean handedOn = false;

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        MenuScreen.getInstance().drawPanel(this, g);
        // The menu loads after this paint, so the logo stays up while it does.
        if (!handedOn) {
            handedOn = true;
            // callSerially runs the handover after this paint has returned, so the logo is on
            // screen.
            Display.getDisplay(Main.getInstance()).callSerially(this);
        }
    }

    public void run() {
        Main.getInstance().showMenu();
    }
}
