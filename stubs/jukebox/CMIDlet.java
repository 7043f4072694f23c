/*
 * Stand-in for the try-and-buy wrapper the games were shipped in (outside code that can't be had).
 * The MIDlet the host starts: it starts the game that the descriptor's "Game" attribute names.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

	public static CMIDlet instance;

	protected void startApp() {
		instance = this;
		String game = getAppProperty("Game");
		if ("DNDE".equals(game)) {
			DNDE.ScreenManager.showScreen();
		} else if ("NBCO".equals(game)) {
			new NBCO.AppStarter();
			NBCO.AppStarter.start();
		} else if ("SETT".equals(game)) {
			new SETT.ScreenManager();
			SETT.ScreenManager.show();
		}
	}

	protected void pauseApp() {
	}

	/** The game hands over to the wrapper's buy or exit screen: buying is refused and the MIDlet ends. */
	public void onResume() {
		Launcher.launch();
		destroyApp(true);
	}

	/** The game's own exit. */
	public void exit() {
		destroyApp(true);
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
