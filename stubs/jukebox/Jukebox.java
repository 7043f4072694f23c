/*
 * Stand-in for the try-and-buy wrapper the games were shipped in (outside code that can't be had).
 * It answers unpaid: the suite runs as a trial of a fixed number of plays, kept in a record store
 * and only ever used up.
 */
package jukebox;

import javax.microedition.rms.RecordStore;

public final class Jukebox {

	public static boolean musicOn = true;

	public static boolean soundOn = true;

	public static boolean enabled = true;

	private static final int TRIAL_PLAYS = 5;

	/** The trial plays left. */
	public static int loadSetting() {
		try {
			RecordStore store = RecordStore.openRecordStore("jukebox", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[] { TRIAL_PLAYS }, 0, 1);
			}
			int left = store.getRecord(1)[0];
			store.closeRecordStore();
			return left;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Uses up one trial play. */
	public static void startPlayback() {
		int left = loadSetting();
		if (left <= 0) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("jukebox", false);
			store.setRecord(1, new byte[] { (byte) (left - 1) }, 0, 1);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
