import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    public static boolean enabled = false;

    static
    {
        // Constructing an instance here fills the static arrays before any static method runs,
        // because the constructor assigns them.
        new SoundPlayer();
    }

	public SoundPlayer()
	{
		players = new Player[1];
		requestIds = new short[1];
		formatIndexes = new byte[1];
		flags = new byte[1];
		reset();
	}

    public static void reset()
    {
        for (int i = 0; i < 1; i++)
        {
            requestIds[i] = -1;
            formatIndexes[i] = -1;
        }

        nextSlot = 0;
    }
    private static void setLastLevel(int l_lastLevel)
    {
        lastLevel = l_lastLevel;
    }
    public static Player [] players;
	public static short [] requestIds;
	public static byte [] formatIndexes;
	public static byte [] flags;
	public static byte nextSlot;
    public static int lastLevel = 0;
    public static long lastPlayTime = 0;
    // First byte of each supported format, matched against the sound data
    public static byte[] signatures = { 'M', 'R', '#', 'I' };
    public static String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mp3" };
    public static int firstSlot = 0;
    public static int secondSlot = firstSlot+1;
    public static int thirdSlot = secondSlot+1;
    public static int loadPlayer(int l_soundIdx)
    {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Resources.getSoundData(l_soundIdx));
        int result = -1;
        int validMimeIndex = -1;
        byte targetSlot = nextSlot;
        // Every signature is tested, and the stream is reset before each read, so the last
        // matching format wins. Empty data reads -1, matches nothing, and the method returns -1.
        for (int i = 0; i < signatures.length; i++)
        {
            byteArrayInputStream.reset();
            int k = byteArrayInputStream.read();
            if (k == signatures[i])
            {
                validMimeIndex = i;
            }

        }
        if (validMimeIndex != -1)
        {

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
                requestIds[targetSlot] = (short)l_soundIdx;
                formatIndexes[targetSlot] = (byte)validMimeIndex;
                nextSlot++;
                // There is only one slot, so the index always wraps back to 0.
                if (nextSlot > 0)
                {
                    nextSlot = 0;
                }
                // Returns the slot used, or -1 from the end when no signature matched or player
                // creation threw.
                result = (int)targetSlot;
                return result;
            }
            catch (Exception exception) { }
        }
        return result;
    }

    // Loops until stopped; the 1 s throttle of play does not drop it.
    public static void playLooped(int l_soundIdx)
    {
        if (!enabled || l_soundIdx < 0 || l_soundIdx >= Resources.sounds.length) return;
        lastPlayTime = 0L;
        startPlayback(l_soundIdx, -1, -1);
    }

    public static void play(int l_soundIdx)
	{
        playWithLoop(l_soundIdx, 1);
	}
    private static void playWithLoop(int l_soundIdx, int l_loopTimes)
    {
        if (!enabled) return;
        // Out-of-range indexes are dropped before any sound data is fetched.
        if (l_soundIdx < 0 || l_soundIdx >= Resources.sounds.length) return;
        playWithFlag(l_soundIdx, l_loopTimes);
    }

    private static void playWithFlag(int l_soundIdx, int l_loopTimes)
    {
        startPlayback(l_soundIdx, 1, l_loopTimes);
    }
    private static void startPlayback(int l_soundIdx, int l_flag, int l_count)
    {

        long diff;
        // Ignore requests arriving within a second of the last playback
        if ((diff = System.currentTimeMillis() - lastPlayTime) > 0L && diff < 1000L) return;
        if (!enabled) return;

        try
        {
            // Stopping first is needed because the new player overwrites the single slot in
            // players.
            stopAll();
            int sound = loadPlayer(l_soundIdx);
            if (sound > -1)
            {
                // The loop count comes from l_flag, while l_count is only recorded in flags.
                players[sound].setLoopCount(l_flag);
                flags[sound] = (byte)l_count;
                players[sound].start();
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
	private static void stopPlayer(int sound)
	{
        if (!enabled) return;
        try
        {
            if (players[sound] != null)
            {
                int status = players[sound].getState();
                // 100 = UNREALIZED, 0 = CLOSED
                if (status != 100 && status != 0)
                {
                    players[sound].stop();
                    // This compares the stored format index with firstSlot (0), which is the
                    // "audio/midi" entry. MIDI players are deallocated and other formats are
                    // rewound to the start.
                    if (formatIndexes[sound] != firstSlot)
                    {
                        players[sound].setMediaTime(0L);
                    }
                    else
                    {
                        players[sound].deallocate();
                    }
                }
            }
        }
        catch (Exception exception)
        { }
	}

}
