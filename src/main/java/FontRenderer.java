import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's big text (titles and menus): anchor 0 = left, 1 = right, 2 = centred on x; y is the top. */
public final class FontRenderer {

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static final int[] anchors = { Graphics.LEFT | Graphics.TOP, Graphics.RIGHT | Graphics.TOP,
			Graphics.HCENTER | Graphics.TOP };

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		int color = g.getColor();
		Font oldFont = g.getFont();
		g.setColor(0xFFE080);
		g.setFont(font);
		g.drawString(s, x, y, anchors[anchor]);
		g.setFont(oldFont);
		g.setColor(color);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor);
	}
}
