/*
 * Plays the game's sound resources, ids 122 to 137, through MMAPI players, and startTrack stops
 * the current track before starting another. Each resource's bytes are read once into cache. Its
 * media type is picked by matching its first byte against headerMagic, whose positions line up
 * with mimeTypes. initPlayers builds the players up front, and startTrack builds a missing one on
 * demand with createPlayer. The state is shared with GameCanvas through loadedTrack, lastStart and
 * resumableTrack, and players must be allocated by initPlayers before a track can play.
 */
package NBCO;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    
    /**
     * startTrack and releaseAll return at once while this is false, which is its default.
     */
    public static boolean enabled;
    
    public static Player[] players;
    
    /**
     * Holds the resource id, not the array index, of the last started track, or -1 after a
     * release; the default 0 lies below firstResource and so also counts as no track.
     */
    public static int currentIndex;
    
    public static int firstResource;
    
    public static int endResource;
    
    public static byte[] headerMagic;
    
    public static String[] mimeTypes;
    
    /**
     * Raw resource bytes by array index; they are kept after a player is closed, so a rebuilt
     * player does not read its resource again.
     */
    public static byte[][] cache;
    
    static int[] timeouts;
    
    static int[] resourceIds;
    
    // How often the next track plays: 1 once, -1 until it is stopped.
    static int loopCount = 1;
    
    static {
        SoundManager.timeouts = new int[] {
            30000,
            10000,
            9000,
            9000
        };
        
        SoundManager.resourceIds = new int[] {
            151,
            149,
            152,
            150
        };
        new SoundManager();
        SoundManager.firstResource = 122;
        // Resources 122 to 137 are sound, so arrays indexed by resource minus firstResource hold
        // 16 entries.
        SoundManager.endResource = 138;
        SoundManager.headerMagic = new byte[] {
            77, // .mid
            82, // .wav
            35, // .amr
            73 // .mp3
        };
        SoundManager.mimeTypes = new String[] {
            "audio/midi",
            "audio/x-wav",
            "audio/amr",
            "audio/mp3"
        };
    }
    
    // private create player
    private static void createPlayer(int index) {
        
        /* Cache initialization, total sound resources is 16.
         */
        if (cache == null) {
            // 138 - 122 gives 16 slots, with index 0 holding resource 122.
            cache = new byte[SoundManager.endResource - SoundManager.firstResource][];
        }
        
        try { // safe create players by array
            
            if (cache[index] == null) {
                cache[index] = GameCanvas.readDataBytes(index + SoundManager.firstResource);
            }
            
            ByteArrayInputStream stream = new ByteArrayInputStream(cache[index]);
            // The type is taken from the first byte, as initPlayers does; data of no known type (or
            // none) gets no player.
            int first = stream.read();
            for (int j = 0; j < SoundManager.headerMagic.length; ++j) {
                if (first == SoundManager.headerMagic[j]) {
                    // Going back to offset 0 lets the player see the whole data, the first byte
                    // included.
                    stream.reset();
                    // Assumes initPlayers has allocated players; otherwise this throws, the catch
                    // swallows it and the track stays silent.
                    SoundManager.players[index] = Manager.createPlayer(stream, SoundManager.mimeTypes[j]);
                }
            }
            stream.close();
        } catch (final Exception e) {}
        
        System.gc();
    }
    
    // init play ability
    public static void initPlayers() {
        
        /* Cache initialization, total sound resources is 16.
         */
        
        if (cache == null) {
            cache = new byte[endResource - firstResource][];
        }
        
        try { // safe create players by array
            int length;
            SoundManager.players = new Player[length = SoundManager.endResource - SoundManager.firstResource];
            
            // One exception ends the whole loop and leaves the later players null; startTrack
            // builds those on demand through createPlayer.
            for (int i = 0; i < length; ++i) {
                
                if (cache[i] == null) {
                    cache[i] = GameCanvas.readDataBytes(i + SoundManager.firstResource);
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.readDataBytes(i + SoundManager.firstResource));
                int formatIndex = -1;
                
                for (int j = 0; j < SoundManager.headerMagic.length; ++j) {
                    // Resetting before each read compares every magic byte with the first byte of
                    // the data.
                    stream.reset();
                    if (stream.read() == SoundManager.headerMagic[j]) {
                        formatIndex = j;
                        break;
                    }
                }
                if (formatIndex != -1) {
                    stream.reset();
                    SoundManager.players[i] = Manager.createPlayer(stream, SoundManager.mimeTypes[formatIndex]);
                }
                stream.close();
            }
        } catch (final Exception e) {}
        
        System.gc();
    }
    
    /**
     * Wrapper for startTrack
     * @param track
     */
    public static  void play(int track) {
        startTrack(track);
    }
    
    /**
     * Play track from resource.
     * @param track resource id of the track
     */
    public static  void startTrack(int track) {
        if (!enabled ||
                track < firstResource ||
                track >= endResource) {
            return;
        }
        // For example, track 125 becomes index 3.
        track -= firstResource;
        
        try {
            // Passes currentIndex as a resource id, which is what releasePlayer expects.
            releasePlayer(currentIndex);
            if (players[track] == null) {
                createPlayer(track);
            }
            // Set even when no player could be built; the next releasePlayer then finds a null
            // entry and clears it to -1.
            currentIndex = track + firstResource;
            
            if (players[track] != null) {
                players[track].realize();
                players[track].prefetch();
                players[track].setLoopCount(loopCount);
                // Records the start time only for tracks that GameCanvas reports as resumable,
                // that is, with a result other than -1.
                if (GameCanvas.resumableTrack(currentIndex) != -1) {
                    GameCanvas.lastStart = System.currentTimeMillis();
                }
                players[track].start();
                // Because loadedTrack is cleared here, load affects a track only when it is called
                // after that track starts.
                GameCanvas.loadedTrack = -1;
            }
        } catch (Exception e) {}
    }
    
    public static void playOnce(int track) {
        startTrack(track);
    }
    
    public static void playLoop(int track) {
        // startTrack reads loopCount and this method puts it back to 1 afterwards, so only this
        // call loops; startTrack catches its own exceptions, so the reset is reached.
        loopCount = -1;
        startTrack(track);
        loopCount = 1;
    }
    
    /**
     * Marks the track as the loaded one: its player is closed and dropped when it stops, as a
     * level's own music is.
     * @param track resource id of the track
     */
    public static void load(int track) {
        GameCanvas.loadedTrack = track;
    }
    
    // Stops and releases a player
    public static  void releasePlayer(int i) {
        // Takes a resource id; ids below 122, -1 included, only clear currentIndex. Callers must
        // pass ids below endResource, because larger ones index past players.
        if ((i = i - firstResource) < 0) {
            // Set current <index>
            currentIndex = -1;
            return;
        }        
        if (players[i] != null) {
            try {
                try {
                    if (players[i].getState() == Player.STARTED) {
                        
                        // stop takes a started player back to PREFETCHED; the yield gives it time
                        // to get there if the state has not changed yet.
                        players[i].stop();
                        
                        if (players[i].getState() != Player.PREFETCHED) {
                            Thread.yield();
                        }
                    }
                    
                    if (players[i].getState() == Player.PREFETCHED) {
                        // deallocate drops the player to REALIZED, so a kept player can be
                        // prefetched and started again.
                        players[i].deallocate();
                        
                        if (players[i].getState() != Player.REALIZED) {
                            Thread.yield();
                        }
                    }
                } catch (Exception e) {}
                
                // Only the loaded track is closed and nulled; other players stay realized for
                // reuse, and a nulled one is rebuilt from cache on its next startTrack.
                if (GameCanvas.loadedTrack == i + firstResource) {
                    
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = null;
                }
                // Set current <index>
                currentIndex = -1;
            } catch (Exception e) {
                // Even when stopping or closing throws, the loaded track's entry is still dropped.
                if (GameCanvas.loadedTrack == i + firstResource) {
                    if (players[i] != null) {
                        players[i].close();
                    }
                    players[i] = null;
                }
            }
        // Set current <index>
        } else {
            currentIndex = -1;
        }
    }
    
    public static  void releaseAll() {
        
        if (!enabled) {
            return;
        }
        try {
            // Walks every resource id from 122 to 137; releasePlayer turns each one into its array
            // index.
            for (int i = firstResource; i < endResource; ++i) {
                releasePlayer(i);
            }
        } catch (final Exception e) {}
    }
}
