/*
 * Plays game sound clips through MMAPI players held in two groups: group 0 has one WAV clip for
 * index 8, and group 1 has MIDI clips swapped between a menu set and a race set. Switch tables map
 * each index to a file name, group and priority, and play turns an index into a slot based on
 * menuMode. Only one clip is tracked as playing; a request starts only when nothing is playing or
 * when its priority number is smaller, in which case it preempts the current clip. playerUpdate,
 * registered on each player that loads, clears the playing flag and can restart index 1 in the
 * menu; suspend releases every player and resume rebuilds the set for the saved mode.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
	public SoundManager(GameMidlet gameMidlet)
	{
		this.midlet = gameMidlet;
		this.display = Display.getDisplay(gameMidlet);
		this.playing = false;
		this.suspended = false;
		this.players = new Player[2][];
		this.players[0] = new Player[1];
		// Creates index 8, the WAV clip, in slot 0.
		for (int i = 0; i < Math.min(this.players[0].length, 1); ++i)
		{
			this.players[0][i] = createPlayer(8 + i);
		}
		this.players[1] = new Player[5];
		// Fills group 1 with the menu clips and sets menuMode.
		loadMenuTrack();
	}

	/**
	 * Releases any group 1 players, then loads indices 1 and 2 into slots 0 and 1, leaving slots 2
	 * to 4 null. A failure in the release loop is swallowed, so loading still runs.
	 */
	public final void loadMenuTrack()
	{
		try
		{
			try
			{
				for (int i = 0; i < this.players[1].length; ++i)
				{
					if (this.players[1][i] != null)
					{
						stopPlayer(this.players[1][i]);
						this.players[1][i].deallocate();
						this.players[1][i].close();
						this.players[1][i] = null;
					}
				}
			}
			catch (Exception _ex)
			{
			}

			int i;
			for (i = 0; i < Math.min(5, 2); ++i)
			{
				this.players[1][i] = createPlayer(1 + i);
			}
		}
		catch (Exception ex)
		{
		}

		this.menuMode = true;
	}

	/**
	 * Runs the same release step, then loads indices 3 to 7 into slots 0 to 4, e.g. index 6 lands
	 * in slot 3.
	 */
	public final void loadRaceTrack()
	{
		try
		{
			try
			{
				for (int i = 0; i < this.players[1].length; ++i)
				{
					if (this.players[1][i] != null)
					{
						stopPlayer(this.players[1][i]);
						this.players[1][i].deallocate();
						this.players[1][i].close();
						this.players[1][i] = null;
					}
				}
			}
			catch (Exception _ex)
			{
			}

			int i;
			for (i = 0; i < Math.min(5, 5); ++i)
			{
				this.players[1][i] = createPlayer(3 + i);
			}
		}
		catch (Exception ex)
		{
		}

		this.menuMode = false;
	}

	/**
	 * Leaves players null, so this must not be followed by play, suspend, resume or the stop
	 * methods, which all index players.
	 */
	public final void releaseAll()
	{
		for (int g = 0; g < this.players.length; ++g)
		{
			for (int i = 0; i < this.players[g].length; ++i)
			{
				if (this.players[g][i] != null)
				{
					stopPlayer(this.players[g][i]);
					this.players[g][i].deallocate();
					this.players[g][i].close();
					this.players[g][i] = null;
				}
			}
		}

		this.display = null;
		this.players = null;
		this.midlet = null;
		System.gc();
	}

	/**
	 * Maps the index to a slot for the current mode; indices outside the mode's set, such as 3 in
	 * menu mode (slot 2), are ignored. A slot whose load failed holds null, so start throws and
	 * the catch leaves playing false.
	 */
	public final synchronized void play(int index)
	{
		int group = getGroup(index);
		int priority = getPriority(index);
		boolean exists;
		int slot;

		if (group == 0)
		{
			slot = index - 8;
			exists = (slot >= 0) && (slot < Math.min(1, 1));
		}
		else if (this.menuMode)
		{
			slot = index - 1;
			exists = (slot >= 0) && (slot < Math.min(5, 2));
		}
		else
		{
			slot = index - 3;
			exists = (slot >= 0) && (slot < Math.min(5, 5));
			if (!exists)
			{
				if (index == 6)
				{
					slot = 1;
					exists = slot < Math.min(5, 5);
				}
				else if (index == 7)
				{
					slot = 1;
					exists = slot < Math.min(5, 5);
				}
			}
		}

		// With nothing playing, any existing clip starts whatever its priority.
		if (!this.playing)
		{
			if (exists)
			{
				try
				{
					this.currentPriority = priority;
					this.currentSlot = slot;
					this.currentGroup = group;
					this.playing = true;
					this.players[group][slot].start();
					// Only index 1 sets this, which marks the menu tune for a replay when it ends.
					this.pendingMusic = isEnabled(index);
					this.midlet.onSoundStarted();
					this.midlet.soundTimer = 150;
				}
				catch (Exception _ex)
				{
					this.playing = false;
				}
			}
		}
		else if (exists && (priority < this.currentPriority))
		{
			// The preempted clip is stopped and rewound first; its stopped event comes after the
			// new clip has started, so playerUpdate lets it clear playing only when no clip plays.
			stopPlayer(this.players[this.currentGroup][this.currentSlot]);
			this.playing = false;
			try
			{
				// A lower number wins and an equal one does not: while index 3 (priority 3) plays,
				// play(6) (priority 1) replaces it but play(5) (priority 3) is dropped.
				this.currentPriority = priority;
				this.currentSlot = slot;
				this.currentGroup = group;
				this.playing = true;
				this.players[group][slot].start();
				this.pendingMusic = isEnabled(index);
				this.midlet.onSoundStarted();
				this.midlet.soundTimer = 150;
			}
			catch (Exception _ex)
			{
				this.playing = false;
			}
		}
	}

	/**
	 * Each call has its own try, so a failing stop still lets deallocate and close run; every slot
	 * ends null, and playing is cleared because no player is left.
	 */
	public final void suspend()
	{
		this.suspended = true;
		for (int g = 0; g < this.players.length; ++g)
		{
			for (int i = 0; i < this.players[g].length; ++i)
			{
				if (this.players[g][i] != null)
				{
					try
					{
						this.players[g][i].stop();
					}
					catch (Exception _ex)
					{
					}
					try
					{
						this.players[g][i].deallocate();
					}
					catch (Exception _ex)
					{
					}
					try
					{
						this.players[g][i].close();
					}
					catch (Exception _ex)
					{
					}

					this.players[g][i] = null;
				}
			}
		}
		

		System.gc();
		

		this.playing = false;
	}

	/**
	 * Does nothing unless suspend ran first; it rebuilds the WAV slot and then the music set for
	 * menuMode, which suspend leaves unchanged.
	 */
	public final void resume()
	{
		if (this.suspended)
		{
			this.suspended = false;
			for (int i = 0; i < Math.min(this.players[0].length, 1); ++i)
			{
				this.players[0][i] = createPlayer(8 + i);
			}

			if (this.menuMode)
				loadMenuTrack();
			else
				loadRaceTrack();
		}
	}

	/**
	 * Stops the WAV clip and, only in race mode, every race clip; menu music keeps playing.
	 */
	public final void stopActive()
	{
		for (int g = 0; g < this.players.length; ++g)
		{
			for (int i = 0; i < this.players[g].length; ++i)
			{
				if ((g == 0) && (this.players[g][i] != null))
				{
					stopPlayer(this.players[g][i]);
				}
				else if ((g == 1) && ((!this.menuMode) && (this.players[g][i] != null)))
				{
					stopPlayer(this.players[g][i]);
				}
			}
		}
	}

	/**
	 * Stops slot 0 of group 1, which holds index 1 in menu mode and index 3 in race mode.
	 */
	public final void stopFirstRace()
	{
		if (this.players[1][0] != null)
			stopPlayer(this.players[1][0]);
	}

	public final void vibrate()
	{
		try
		{
			this.display.vibrate(100);
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * Returns true only for index 1.
	 */
	public final boolean isEnabled(int index)
	{
		switch (index)
		{
			case 1:
				return true;
		}
		return false;
	}

	/**
	 * Both stopped and end of media clear playing, so the next play call starts without
	 * preemption; a stopped event while the current clip is still started is a preempted clip's
	 * and is ignored. A pending menu replay of index 1 runs only in menu mode with sound enabled;
	 * if sound is disabled, the flag is just cleared.
	 */
	public final void playerUpdate(Player player, String event, Object obj)
	{
		if (event.equals("stopped"))
		{
			// players is null after releaseAll, and this guard treats that case as having no
			// current clip.
			Player current = (this.players != null) ? this.players[this.currentGroup][this.currentSlot] : null;
			if ((current == null) || (current.getState() != Player.STARTED))
			{
				this.playing = false;
			}
		}
		else if (event.equals("endOfMedia"))
		{
			this.playing = false;
			if ((this.pendingMusic) && (this.midlet.menuActive) && (this.menuMode))
			{
				if (this.midlet.soundEnabled)
				{
					this.pendingMusic = false;
					// play runs here from the listener callback; playing was cleared just above,
					// so index 1 starts as a fresh clip rather than as a preemption.
					play(1);
				}
				else
				{
					this.pendingMusic = false;
				}
			}
			else if ((this.pendingFx) && (this.midlet.soundEnabled) && (this.menuMode))
			{
				this.pendingFx = false;
				play(1);
			}
		}
	}

	/**
	 * Rewinding to zero makes the next start play from the beginning; each step is tried
	 * separately, so a failed stop still rewinds.
	 */
	private void stopPlayer(Player player)
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception _ex)
			{
			}
			try
			{
				player.setMediaTime(0L);
			}
			catch (Exception _ex)
			{
			}
		}
	}

	/**
	 * Builds a resource path from the name and the group, e.g. index 8 gives
	 * "/fx_impact_small.wav" and index 5 gives "/fx_superdrift.mid".
	 */
	private Player createPlayer(int index)
	{
		int group = getGroup(index);
		String path = "/" + getSoundName(index) + "." + getExtension(group);
		return loadPlayer(path, getMimeType(group));
	}

	/**
	 * Returns null if the resource is missing or any step up to the listener's registration
	 * throws; callers store that null as an empty slot. A player with no volume control is still
	 * returned. Loop count 1 plays each clip once.
	 */
	private Player loadPlayer(String path, String contentType)
	{
		Player player = null;
		Player ready = null;
		InputStream in = null;
		try
		{
			in = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(in, contentType);
			player.prefetch();
			player.setLoopCount(1);
			player.addPlayerListener(this);
			ready = player;
			((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
		}
		catch (Exception _ex)
		{
			// Closes the player only when it failed before being kept; a kept player survives a
			// later failure in the volume step.
			if ((ready == null) && (player != null))
			{
				player.close();
			}
		}
		finally
		{
			// The stream is closed whether or not loading succeeded.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception _ex)
				{
				}
			}
		}
		return ready;
	}

	/**
	 * Unlisted indices, including 1, fall back to the menu tune; indices 2 and 4 share one file.
	 */
	private String getSoundName(int index)
	{
		switch (index)
		{
			case 2:
				return "fx_countdown";
			case 3:
				return "fx_nitro";
			case 4:
				return "fx_countdown";
			case 5:
				return "fx_superdrift";
			case 6:
				return "fx_go";
			case 7:
				return "fx_lapcount";
			case 8:
				return "fx_impact_small";
		}
		return "fx_menutune";
	}

	/**
	 * Smaller numbers win preemption in play; unknown indices get 3, the weakest value.
	 */
	private int getPriority(int index)
	{
		switch (index)
		{
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 1;
			case 5:
				return 3;
			case 6:
				return 1;
			case 7:
				return 1;
			case 8:
				return 2;
		}
		return 3;
	}

	/**
	 * Only index 8 belongs to the WAV group.
	 */
	private int getGroup(int index)
	{
		switch (index)
		{
			case 8:
				return 0;
		}
		return 1;
	}

	private String getMimeType(int group)
	{
		switch (group)
		{
			case 0:
				return "audio/x-wav";
		}
		return "audio/midi";
	}

	private String getExtension(int group)
	{
		switch (group)
		{
			case 0:
				return "wav";
		}
		return "mid";
	}

	private GameMidlet midlet;
	private Player[][] players;
	private Display display;
	/**
	 * The priority, slot and group of the clip last started; play reads them for preemption and
	 * playerUpdate reads them on a stopped event.
	 */
	private int currentPriority;
	private int currentSlot;
	private int currentGroup;
	/**
	 * True from a successful start until a stopped or end-of-media event clears it, or until
	 * suspend.
	 */
	private boolean playing;
	/**
	 * Chooses the slot layout in play and the set that resume reloads.
	 */
	private boolean menuMode;
	private boolean pendingMusic;
	private boolean pendingFx;
	public boolean suspended;
}
