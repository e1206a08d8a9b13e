/*
 * Plays bundled sounds through the MIDP media API using one reusable player slot. A play request
 * passes the enabled check and a one-second throttle in startPlayback, then stops the current
 * player. Next, loadPlayer picks a MIME type from the sound's first byte, closes the slot's old
 * player and creates a new one, which is started with the requested loop count. All state is
 * static and shared, and the static block runs the constructor so the arrays exist before any
 * call.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    public static boolean enabled = false;

    static
    {
        // The constructor fills the static arrays. Their later declarations have no initializer,
        // so they keep these values, while fields that have initializers are assigned after this
        // block.
        new SoundPlayer();
    }

	public SoundPlayer()
	{
		players = new Player[1];
		requestIds = new short[1];
		formatIndexes = new byte[1];
		slotLoopTimes = new byte[1];
		reset();
	}

    public static void reset()
    {
        // Marks the slot empty: -1 means no request or format is stored. The Player object itself
        // is left in place.
        for (int i = 0; i < 1; i++)
        {
            requestIds[i] = -1;
            formatIndexes[i] = -1;
        }

        nextSlot = 0;
    }
    private static void setLastLevel(int level)
    {
        lastLevel = level;
    }
    public static Player [] players;
	public static short [] requestIds;
	public static byte [] formatIndexes;
	public static byte [] slotLoopTimes;
	public static byte nextSlot;
    public static int lastLevel = 0;
    public static long lastPlayTime = 0;
    // First byte of each supported format, matched against the sound data
    public static byte[] signatures = { 'M', 'R', '#', 'I' };
    public static String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mp3" };
    public static int midiFormat = 0;
    public static int wavFormat = midiFormat+1;
    public static int amrFormat = wavFormat+1;
    public static int loadPlayer(int soundIndex)
    {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Resources.getSoundData(soundIndex));
        int result = -1;
        int validMimeIndex = -1;
        // nextSlot advances to 1 and is set back to 0 below, so with one slot every load goes to
        // slot 0.
        byte targetSlot = nextSlot;
        // For example, data starting with 'R' matches index 1 and is opened as audio/wav. Data
        // matching no entry leaves -1, and no player is created.
        for (int i = 0; i < signatures.length; i++)
        {
            // reset returns to the start of the data on each pass so read sees the first byte. On
            // empty data read gives -1, which matches no signature.
            byteArrayInputStream.reset();
            int firstByte = byteArrayInputStream.read();
            if (firstByte == signatures[i])
            {
                validMimeIndex = i;
            }

        }
        if (validMimeIndex != -1)
        {

            // Rewinds again so the player receives the whole stream, including the first byte.
            byteArrayInputStream.reset();
            try
            {
                // The slot's previous player is closed before it is replaced, freeing its resources.
                if (players[targetSlot] != null)
                {
                    players[targetSlot].close();
                }
                players[targetSlot] = Manager.createPlayer(byteArrayInputStream, mimeTypes[validMimeIndex]);
                setLastLevel(lastLevel);
                requestIds[targetSlot] = (short)soundIndex;
                formatIndexes[targetSlot] = (byte)validMimeIndex;
                nextSlot++;
                if (nextSlot > 0)
                {
                    nextSlot = 0;
                }
                result = targetSlot;
                return result;
            }
            catch (Exception exception) { }
        }
        // Reached with -1 when no format matched or creating the player threw.
        return result;
    }

    // Loops until stopped; the 1 s throttle of play does not drop it.
    public static void playLooped(int soundIndex)
    {
        if (!enabled || soundIndex < 0 || soundIndex >= Resources.sounds.length) return;
        lastPlayTime = 0L;
        // A loopCount of -1 makes the player repeat indefinitely, and -1 is also recorded as
        // loopTimes.
        startPlayback(soundIndex, -1, -1);
    }

    public static void play(int soundIndex)
	{
        // A single playback with loop count 1.
        playWithLoop(soundIndex, 1);
	}
    private static void playWithLoop(int soundIndex, int loopTimes)
    {
        if (!enabled) return;
        if (soundIndex < 0 || soundIndex >= Resources.sounds.length) return;
        playOnce(soundIndex, loopTimes);
    }

    private static void playOnce(int soundIndex, int loopTimes)
    {
        startPlayback(soundIndex, 1, loopTimes);
    }
    private static void startPlayback(int soundIndex, int loopCount, int loopTimes)
    {

        // Example: a request 400 ms after the last start returns at once. One 1500 ms later
        // proceeds, and so does one where the clock is behind lastPlayTime, because diff is then
        // not positive.
        long diff;
        // Ignore requests arriving within a second of the last playback
        if ((diff = System.currentTimeMillis() - lastPlayTime) > 0L && diff < 1000L) return;
        if (!enabled) return;

        try
        {
            // The running sound is stopped first because loading replaces the player in the same
            // slot.
            stopAll();
            int slot = loadPlayer(soundIndex);
            if (slot > -1)
            {
                // The loop count comes from loopCount, while loopTimes is only recorded in slotLoopTimes.
                players[slot].setLoopCount(loopCount);
                slotLoopTimes[slot] = (byte)loopTimes;
                players[slot].start();
                // The throttle window starts only after a successful start, so a failed load or
                // start leaves lastPlayTime unchanged.
                lastPlayTime = System.currentTimeMillis();
                setLastLevel(lastLevel);
            }
        }

        catch (Exception exception)
        {
        }
    }

	public static void stopAll()
	{
        if (!enabled) return;
        try
        {
            for (byte i = 0; i < 1; i++)
            {
                stopPlayer(i);
            }
        }
        catch (Exception exception)	{	}
	}
	private static void stopPlayer(int slot)
	{
        if (!enabled) return;
        try
        {
            if (players[slot] != null)
            {
                int status = players[slot].getState();
                // 100 = UNREALIZED, 0 = CLOSED
                if (status != 100 && status != 0)
                {
                    players[slot].stop();
                    // This compares the stored format index with midiFormat (0), which is the
                    // "audio/midi" entry. MIDI players are deallocated and other formats are
                    // rewound to the start.
                    if (formatIndexes[slot] != midiFormat)
                    {
                        players[slot].setMediaTime(0L);
                    }
                    else
                    {
                        players[slot].deallocate();
                    }
                }
            }
        }
        catch (Exception exception)
        { }
	}

}
