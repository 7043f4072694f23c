package SETT;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

/**
 * Opens the settings form on the current display, creating it only on first use.
 */
public final class ScreenManager {
    static CMIDlet midlet;
    static SettingsForm screen = null;
    public ScreenManager()
    {
        ScreenManager.midlet = CMIDlet.instance;
    }
    public static  void show() {
        // The first call builds and opens the form; later calls reopen the same instance.
        if (ScreenManager.screen == null) {
            ScreenManager.screen = new SettingsForm(ScreenManager.midlet, Display.getDisplay(ScreenManager.midlet));
            ((BaseScreen)ScreenManager.screen).open();
        } else {
            ((BaseScreen)ScreenManager.screen).reopen();
        }
    }
}
