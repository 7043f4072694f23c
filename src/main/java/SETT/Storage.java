/*
 * The game's sounds: a store of players loaded from a sound pack (MIDI or WAV entries), played
 * on layers, one sound a layer at a time.
 */
package SETT;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class Storage {
    private static Player[] players;
    /** How long each sound plays once, in milliseconds; 0 when not known. */
    private static int[] lengths;
    /** The sound on each layer (-1: none), and when it is over (0: when the player says so). */
    private static int[] layerSound = { -1, -1 };
    private static long[] layerEnd = new long[2];

    /** Makes room for count sounds. */
    static void openStore(int count) {
        if (players == null || players.length != count) {
            players = new Player[count];
            lengths = new int[count];
        }
    }

    /** Loads entry i of the sound pack as sound i. */
    static void loadFile(String path, int i) throws Exception {
        BaseCanvas.openPack(path);
        byte[] sound;
        try {
            sound = BaseCanvas.readResource(i);
        } finally {
            BaseCanvas.closePack();
        }
        if (sound.length > 4) {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sound), sound[0] == 'M' ? "audio/midi" : "audio/x-wav");
            player.prefetch();
            players[i] = player;
        }
    }

    static void setSoundLength(int i, int milliseconds) {
        lengths[i] = milliseconds;
    }

    static void releaseFile(int i) {
        if (players != null && players[i] != null) {
            players[i].close();
            players[i] = null;
        }
    }

    static void closeAll() {
        stopTracks();
    }

    /**
     * Plays sound `sound` on a layer, stopping what played there, at volume (1 to 5) times
     * percent / 100, repeats times (0 or less: until stopped). Unloaded sounds are not played.
     */
    static void playTone(int layer, int sound, int volume, int percent, int repeats) {
        playTrack(layer);
        if (players == null || sound < 0 || sound >= players.length || players[sound] == null) {
            return;
        }
        try {
            Player player = players[sound];
            player.setLoopCount(repeats > 0 ? repeats : -1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20 * percent / 100);
            }
            player.start();
            layerSound[layer] = sound;
            layerEnd[layer] = lengths[sound] > 0 && repeats > 0 ? System.currentTimeMillis() + (long) lengths[sound] * repeats : 0;
        } catch (Exception e) {
        }
    }

    /** Stops the sound on a layer. */
    static void playTrack(int layer) {
        int sound = layerSound[layer];
        layerSound[layer] = -1;
        if (players != null && sound >= 0 && players[sound] != null) {
            try {
                players[sound].stop();
                players[sound].setMediaTime(0);
            } catch (Exception e) {
            }
        }
    }

    static void stopTracks() {
        for (int layer = 0; layer < layerSound.length; layer++) {
            playTrack(layer);
        }
    }

    /** Runs every frame: frees the layers whose sound has played its time. */
    static void flush() {
        for (int layer = 0; layer < layerSound.length; layer++) {
            if (layerSound[layer] >= 0 && layerEnd[layer] > 0 && System.currentTimeMillis() > layerEnd[layer]) {
                playTrack(layer);
            }
        }
    }

    /** Closes every player. */
    static void close() {
        stopTracks();
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                releaseFile(i);
            }
        }
    }
}
