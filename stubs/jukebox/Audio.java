/*
 * Stand-in for the try-and-buy wrapper the games were shipped in (outside code that can't be had).
 */
package jukebox;

public final class Audio {

	/** Stops the wrapper's own sound; the stand-in plays none, so nothing is left to stop. */
	public static void release() {
	}
}
