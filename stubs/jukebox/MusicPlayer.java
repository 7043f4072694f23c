/*
 * Stand-in for the try-and-buy wrapper the games were shipped in (outside code that can't be had).
 * The trial plays are Jukebox's; buying the full version is refused.
 */
package jukebox;

public final class MusicPlayer {

	/** The trial plays left. */
	public static int getState() {
		return Jukebox.loadSetting();
	}

	/** Uses up one trial play. */
	public static void stopMusic() {
		Jukebox.startPlayback();
	}

	/** Asked to open the shop for the full version: refused. */
	public static void stopAll() {
		Launcher.launch();
	}
}
