/*
 * Stand-in for the try-and-buy wrapper the games were shipped in (outside code that can't be had).
 * The link to buy or get the full version: this stand-in refuses it.
 */
package jukebox;

public final class Launcher {

	public static void launch() {
		System.out.println("jukebox: the full version is not offered here; this is the trial");
	}
}
