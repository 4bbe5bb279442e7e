package u;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.Boot;
import unnamed.Game;
import unnamed.GameData;
import unnamed.MenuScreen;

/**
 * MIDlet entry point; the first startApp loads everything and shows the menu, and later startApp
 * calls after a pause skip that setup.
 */
public class Main extends MIDlet {

	private boolean started = false;
	private MenuScreen gameScreen = null;
	private static Main instance = null;

	public Main() {
		gameScreen = new MenuScreen();
	}

	public static Main getInstance() { return instance; }

	public void destroyApp(boolean unconditional) {
		try {
			// Only save if startApp finished setup; before that the game singletons may not exist.
			if (started) {
				GameData.getInstance().saveOnDestroy();
				Game.getInstance().onResume();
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
				Game.getInstance().onPause();
			}
		} catch(Exception ex) {}
	}

	protected void startApp() {
		try {
			instance = this;
			// Guard so Boot.install and Assets.load run only once, even though startApp can be
			// called again after pauseApp.
			if (!started) {
				Boot.install();
				Assets.load();
				started = true;
				Display display = Display.getDisplay(this);
				display.setCurrent(gameScreen);
			}
		} catch(Exception ex) {}

	}

	public void showMenu() {
		GameData.getInstance().loadAll();
		Game.getInstance().start();
		Display.getDisplay(this).setCurrent(Game.getInstance().gameState);
	}

}
