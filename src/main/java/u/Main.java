/*
 * Runs the game as a MIDlet. The first startApp installs the resource loader and the canvas and
 * shows the start panel. showMenu later loads saved data, starts the menu and shows its scene.
 * Pausing or destroying saves data and pauses the menu, but only once startup has run, and
 * destroyApp also clears the display.
 */
package u;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas2;
import unnamed.GameData;
import unnamed.MenuScreen;
import unnamed.Panel;
import unnamed.ResourceLoader;

public class Main extends MIDlet {

	/**
	 * Set only after both installs succeed, so pause and destroy skip saving if startup never
	 * finished.
	 */
	private boolean started = false;
	private Panel gameScreen = null;
	private static Main instance = null;

	public Main() {
		gameScreen = new Panel();
	}

	public static Main getInstance() { return instance; }

	public void destroyApp(boolean unconditional) {
		try {
			if (started) {
				GameData.getInstance().saveOnDestroy();
				MenuScreen.getInstance().onPause();
			}
			Display display = Display.getDisplay(this);
			if (display != null) display.setCurrent(null);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void pauseApp() {
		try {
			if (started) {
				GameData.getInstance().saveOnPause();
				MenuScreen.getInstance().onPause();
			}
		} catch(Exception ex) {}
	}

	protected void startApp() {
		try {
			instance = this;
			// Guard so ResourceLoader.install and GameCanvas2.install run only once, even though
			// startApp can be called again after pauseApp.
			if (!started) {
				ResourceLoader.install();
				GameCanvas2.install();
				started = true;
				Display display = Display.getDisplay(this);
				display.setCurrent(gameScreen);
			}
		} catch(Exception ex) {}

	}

	public void showMenu() {
		// Settings are loaded before the menu starts, so the saved sound flag is already on the
		// scene when it is shown.
		GameData.getInstance().loadAll();
		MenuScreen.getInstance().start();
		Display.getDisplay(this).setCurrent(MenuScreen.getInstance().gameState);
	}

}
