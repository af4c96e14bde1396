import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's big text (titles and menus): anchor 0 = left, 1 = right, 2 = centred on x; y is the top. */
public final class FontRenderer {

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		TextDrawer.paint(g, font, 0xFFE080, s, x, y, anchor);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor);
	}
}
