/*
 * Shows a two-line banner. show() starts a timer, update() counts it up each tick, and paint draws
 * the banner while the timer is nonzero, until it reaches the given duration.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBanner {

	private static String title;
	private static String subtitle;
	private static int timer;
	private static int duration = 100;

	public static void update() {
		if (timer > 0) {
			timer++;
		}
		if (timer >= duration) {
			timer = 0;
		}
	}

	public static void paint(Graphics graphics) {
		if (timer == 0) {
			return;
		} else {
			// Cancels any translation, so the banner sits at fixed screen positions.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			TextDrawer.draw(graphics, title, RaceGame.halfScreenWidth, RaceGame.sectionHeight - 20, 2);
			FontRenderer.drawString(graphics, subtitle, RaceGame.halfScreenWidth, RaceGame.sectionHeight - 5, 2);
			return;
		}
	}

	/**
	 * The timer starts at 1, so a duration of 200 keeps the banner up for 199 updates.
	 */
	public static void show(String s, String s1, int i) {
		title = s;
		subtitle = s1;
		duration = i;
		timer = 1;
	}
}
