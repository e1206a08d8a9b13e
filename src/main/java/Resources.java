/** The game's sound resources, filled by GameCanvas.loadSoundBank. */
public final class Resources {
    public static byte[][] sounds = new byte[0][];

    public static byte[] getSoundData(int id) {
        // Throws ArrayIndexOutOfBoundsException for an id outside the bank, and for every id
        // before the bank is filled.
        return sounds[id];
    }
}
