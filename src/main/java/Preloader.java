/** Startup hook of loader op 7: nothing needs to be loaded ahead here. */
public final class Preloader {
    /**
     * Does nothing; calling it at startup has no effect.
     */
    public static void load() {
    }
}
