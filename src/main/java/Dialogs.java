import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the external "more games" link-out box of state 9: a message with a link
 * button (the MIDlet-Info-URL property) and a close button. Buttons: 1-4 move between them, 5
 * selects, 6 closes.
 */
public final class Dialogs {
    public static boolean active;
    public static String platformUrl;
    private static String message = "";
    private static String link;
    private static int selected;

    /**
     * Offers the link row only when the MIDlet has an info URL; otherwise the cursor starts on
     * Close. Clears any URL chosen in an earlier box.
     */
    public static void show(String text) {
        message = text;
        link = GameCanvas.midlet != null ? GameCanvas.midlet.getAppProperty("MIDlet-Info-URL") : null;
        selected = link != null ? 0 : 1;
        platformUrl = null;
    }

    // true when the box is done
    public static boolean handleSelect(int button) {
        // Buttons 1 and 3 reach the link row only when there is a link, so the cursor never rests
        // on a row that is not drawn.
        if ((button == 1 || button == 3) && link != null) {
            selected = 0;
        } else if (button == 2 || button == 4) {
            selected = 1;
        } else if (button == 5) {
            if (selected == 0) {
                // Only a selected link leaves a URL; closing through Close or button 6 leaves it
                // null.
                platformUrl = link;
            }
            return true;
        }
        return button == 6;
    }

    public static void draw(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(message, 88, 80, Graphics.TOP | Graphics.HCENTER);
        String[] labels = {"Visit", "Close"};
        // Without a link the loop starts at 1 and draws only Close.
        for (int i = link != null ? 0 : 1; i < 2; i++) {
            int y = 120 + i * (font.getHeight() + 6);
            g.setColor(i == selected ? 0xffff00 : 0x808080);
            g.drawString(labels[i], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
