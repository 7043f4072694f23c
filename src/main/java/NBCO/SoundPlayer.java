/*
 * Plays MIDI tracks whose ids run from firstTrack up to endTrack, storing each in the players slot
 * at id minus firstTrack. loadAll fills every slot. playTrack loads an empty slot on demand, stops
 * currentTrack and starts the new track. stopTrack resets currentTrack to -1. players must exist
 * before playTrack or stopTrack run.
 */
package NBCO;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	public static boolean enabled;
		
	public static Player[] players;

	public static int currentTrack;


	public static int firstTrack;
	
	public static int endTrack;
		
	static int[] trackIds = { 151, 149, 152, 150 };

	static int[] durations = { 30000, 10000, 9000, 9000 };

	static
	{
		new SoundPlayer();
		firstTrack = 138;
		endTrack = 154;
	}

	private static void loadPlayer(int track)
	{
		System.out.println(" LoadSound = " + track);
		
		ByteArrayInputStream bais;
		try
		{			
			// track is a slot index here, so firstTrack is added back to get the data id.
			bais = new ByteArrayInputStream(GameCanvas.readDataBytes(track + firstTrack));			 
			players[track] = Manager.createPlayer(bais,"audio/midi");
			bais.close();
		}
		catch (Exception ex)
		{}
		
		System.gc();
	}
	
	public static void loadAll()
	{
		ByteArrayInputStream bais;
		
		try
		{
			// 154 - 138 gives 16 slots; id 140 uses slot 2.
			players = new Player[endTrack - firstTrack];
			
			for (int i = 0; i < players.length; i++)
			{
				bais = new ByteArrayInputStream(GameCanvas.readDataBytes(i + firstTrack));			 
				players[i] = Manager.createPlayer(bais,"audio/midi");
				bais.close();
			}			
		}
		catch (Exception ex)
		{}
		
		System.gc();
	}
	
	
	
	public static void play(int track)
	{
		playTrack(track);
	}

	/**
	 * Stops the current track and starts the given one, trying once more if it fails to load or
	 * start.
	 */
	public static void playTrack(int track)
	{
		if (!enabled) return;
		
		if (track < firstTrack || track >= endTrack) return;
		
		// A second pass runs when the slot is still empty or starting throws.
		for (int tries = 0; tries < 2; tries++)
		{
			int index = track-firstTrack;
			
			if (players[index] == null) loadPlayer(index);

			try
			{
				stopTrack(currentTrack);

				currentTrack = track;
				
				// currentTrack already names the new track even when no player could be created.
				if (players[index] == null) continue;
			
				if (GameCanvas.resumableTrack(currentTrack) != -1) 
					GameCanvas.lastStart = System.currentTimeMillis();
					
				players[index].start();
				
				return;
			}
			catch (Exception ex)
			{}
		}
	}

	public static void stopTrack(int track)
	{
		int index = track-firstTrack;
		
		// Catches currentTrack of -1, since -1 - 138 is negative.
		if(index<0 || players[index] == null)
		{
			currentTrack = -1;
			return;
		}

		try
		{
			players[index].stop();
			
			// Only the loadedTrack player is closed and dropped; playTrack reloads it later.
			if(GameCanvas.loadedTrack == track)
			{
				players[index].close();
				players[index] = null;
			}
			
			currentTrack = -1;			
		}
		catch (Exception ex)
		{
			if(GameCanvas.loadedTrack == track)
			{
				players[index].close();
				players[index] = null;
			}
		}
	}

	public static void stopAll()
	{
		if (!enabled) return;
		try
		{
			// Loops over ids, not slots, because stopTrack subtracts firstTrack itself.
			for(int i=firstTrack; i<endTrack; i++)
			{
				stopTrack(i);
			}
		}
		catch (Exception ex)
		{}
	}
}
