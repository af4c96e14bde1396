import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's small text: anchor 0 = left, 1 = right, 2 = centred on x; y is the top. */
public final class TextDrawer {

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int[] anchors = { Graphics.LEFT | Graphics.TOP, Graphics.RIGHT | Graphics.TOP,
			Graphics.HCENTER | Graphics.TOP };

	public static void draw(Graphics g, String s, int x, int y, int anchor) {
		paint(g, font, 0xFFFFFF, s, x, y, anchor);
	}

	/** Draws s in the given font and light colour, and leaves the caller's font and colour as they were. */
	static void paint(Graphics g, Font textFont, int textColor, String s, int x, int y, int anchor) {
		int color = g.getColor();
		Font oldFont = g.getFont();
		g.setColor(textColor);
		g.setFont(textFont);
		g.drawString(s, x, y, anchors[anchor]);
		g.setFont(oldFont);
		g.setColor(color);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		draw(g, s, x, y, anchor);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		draw(g, s, x, y, anchor);
	}

	/** Breaks the text at spaces into lines no wider than width. */
	public static String[] wrapText(String s, int width) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(' ', start);
			if (end < 0) {
				end = s.length();
			}
			String word = s.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
