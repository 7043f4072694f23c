/*
 * Stand-in for the try-and-buy wrapper the games were shipped in (outside code that can't be had).
 * The trial plays are Jukebox's.
 */
package jukebox;

public final class SoundPlayer {

	/** The text language; 0 is the first. */
	public static byte optionValue = 0;

	/** The trial plays left. */
	public static int getOptionValue() {
		return Jukebox.loadSetting();
	}

	/** Uses up one trial play. */
	public static void start() {
		Jukebox.startPlayback();
	}

	/** Ends the wrapper's session; the stand-in holds nothing to release. */
	public static void stop() {
	}
}
