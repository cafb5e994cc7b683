import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
{
	// State
	private static boolean enabled = true;

	// Player
	private static Player player = null;

	// Volume
	private static int volume = 60;

	// Loop Count
	private static int loopCount = 0;

	/**
	 * ids and midiData are parallel arrays: slot i of one belongs to slot i of the other. Freed
	 * slots keep id -1 and a null buffer, so both arrays only ever grow.
	 */
	private static int[] ids = new int[0];
	private static byte[][] midiData = new byte[0][];

	// Singleton instance for PlayerListener callbacks
	private static MidiPlayer instance = new MidiPlayer();

	private MidiPlayer() { }

	/**
	 * Storing an id again clears its older slots and appends a new one, so every call grows both
	 * arrays by one, repeats included.
	 */
	public static final void store(byte[] data, int id)
	{
		// Free any existing data for this id
		for(int i = 0; i < ids.length; i++)
		{
			if(ids[i] == id)
			{
				midiData[i] = null;
				ids[i] = -1;
			}
		}

		// Grow the MIDI data array
		{
			byte[][] newMidi = new byte[midiData.length + 1][];
			System.arraycopy(midiData, 0, newMidi, 0, midiData.length);
			midiData = newMidi;
		}
		midiData[midiData.length - 1] = data;

		// Grow IDs array
		{
			int[] newIds = new int[ids.length + 1];
			System.arraycopy(ids, 0, newIds, 0, ids.length);
			ids = newIds;
		}
		ids[ids.length - 1] = id;
	}

	// Play
	public static final void play(int id, int loopCount)
	{
		// Older slots for an id are cleared on store, so the first match is the latest data. An
		// unknown id returns without stopping what is already playing.
		int index = -1;
		for(int i = 0; i < ids.length; i++)
		{
			if(ids[i] == id)
			{
				index = i;
				break;
			}
		}
		if(index == -1)
			return;

		// Stop any playing MIDI
		stop();

		if(!enabled)
			return;

		// Create the player
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(instance);

			// Set the volume
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			// The level uses the VolumeControl range of 0 to 100. A player without that control
			// plays at its default level.
			if(control != null)
				control.setLevel(volume);

			// Store the loop count, and start the player
			MidiPlayer.loopCount = loopCount;
			player.start();
		}
		catch(Exception e) { }
	}

	// Stop any playing MIDI
	public static final void stop()
	{
		// Check for a player
		if(!enabled || player == null)
			return;

		// Close the player, which releases its resources
		try
		{
			player.close();
		}
		catch(Exception e) { }
		player = null;
	}

	// Set enabled flag
	public static final void setEnabled(boolean enabled)
	{
		// Stop any playing MIDI
		if(!enabled)
			stop();

		// stop runs before the flag is cleared because stop does nothing while disabled.
		MidiPlayer.enabled = enabled;
	}

	// Get enabled flag
	public static final boolean isEnabled()
	{
		return enabled;
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// The player passes the END_OF_MEDIA constant itself as the event, so comparing references
		// matches it.
		if(event == PlayerListener.END_OF_MEDIA)
		{
			// If infinite loop...
			if(loopCount == -1)
			{
				// Just start the player again
				try
				{
					player.start();
				}
				catch(Exception e) { }
				return;
			}

			// If loop count... else not a loop so just stop
			if(--loopCount > 0)
			{
				// Start playing it again
				try
				{
					player.start();
				}
				catch(Exception e) { }
			}
			else
				stop();
		}
	}
}
