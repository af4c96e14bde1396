/*
 * Animates a connecting screen. Once connected is set, it sends the entered name as message type 1
 * and moves to screen state 8.
 */
import javax.microedition.lcdui.Graphics;

public final class ConnectingScreen {

	public static boolean connected;
	/**
	 * Nine frames; the slash moves one place to the right each tick.
	 */
	private static String dotFrames[] = {
		"/........", "./.......", "../......", ".../.....", "..../....", "...../...", "....../..",
		"......./.", "......../"
	};
	private static int frameIndex = 0;

	public static void tick() {
		frameIndex++;
		// Wraps after the ninth frame, so paint always indexes a valid frame.
		if (frameIndex == dotFrames.length) {
			frameIndex = 0;
		}
		if (connected) {
			String s = NameInputBox.getInstance().getString();
			Message message = new Message(1);
			MessageCodec.writeString(s, message);
			CMidlet.client.transport.enqueue(message);
			GameCanvas.screenState = 8;
		}
	}

	public static void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(0);
		FontRenderer.drawString(graphics, "đang kết nối...", GameCanvas.centerX, 10, 2);
		TextDrawer.draw(graphics, dotFrames[frameIndex], GameCanvas.centerX, 40, 2);
	}
}
