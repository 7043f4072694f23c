/*
 * Keeps one shared GameCanvas and the CMIDlet showing it, and passes audio release to Audio.
 * midlet is set only on the first showScreen call.
 */
package DNDE;

import javax.microedition.lcdui.Display;

import jukebox.Audio;
import jukebox.CMIDlet;

public final class ScreenManager
{

	public static CMIDlet midlet = null;

	public static GameCanvas screen = null;
	
	
	/**
	 * Creates the main canvas on first use, otherwise shows it again.
	 */
	public static void showScreen()
	{		
		if (screen == null)
		{
			midlet = CMIDlet.instance;
			screen = new GameCanvas();
			Display.getDisplay(midlet).setCurrent(screen);

		}
		else
		{
			Display.getDisplay(midlet).setCurrent(screen);
			// Later calls make the same canvas current again and call its showNotify directly.
			screen.showNotify();
		}
	}

	
	public static void releaseAudio()
	{
		Audio.release();
	}
}
