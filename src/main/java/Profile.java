/** Gate of main-menu item 2: stays false, nothing in the program sets it. */
public final class Profile {
    /**
     * Static default false, kept for as long as this class stays loaded.
     */
    public static boolean unlocked;
}
