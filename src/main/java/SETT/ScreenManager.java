package SETT;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

/**
 * Opens the game's canvas on the current display, creating it only on first use.
 */
public final class ScreenManager {
    static CMIDlet midlet;
    static GameScreen screen = null;
    public ScreenManager()
    {
        ScreenManager.midlet = CMIDlet.instance;
    }
    public static  void show() {
        // The first call builds and opens the canvas; later calls reopen the same instance.
        if (ScreenManager.screen == null) {
            ScreenManager.screen = new GameScreen(ScreenManager.midlet, Display.getDisplay(ScreenManager.midlet));
            ScreenManager.screen.open();
        } else {
            ScreenManager.screen.reopen();
        }
    }
}
