/*
 * One shared text box for entering a name of up to five characters. OK with text runs the
 * listener, when one is set, and returns to the game canvas in full-screen mode. OK with empty
 * text leaves the box open. Cancel returns without running the listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class NameInputBox extends TextBox implements CommandListener {

	/**
	 * Action run on OK; it may be null.
	 */
	public Command2 listener;

	/**
	 * Created on first call, so every caller shares one text and one listener.
	 */
	public static NameInputBox getInstance() {
		if (instance == null) {
			instance = new NameInputBox();
		}
		return instance;
	}

	private NameInputBox() {
		super("Ten ban:", "", 5, javax.microedition.lcdui.TextField.ANY);
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(new Command("Cancel", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getLabel().equals("OK") && listener != null) {
			// Empty input returns before the screen switch, so the box stays on display.
			if (getString().equals(""))
				return;

			listener.execute();
		}
		Display.getDisplay(CMidlet.instance).setCurrent(CMidlet.gameCanvas);
		CMidlet.gameCanvas.setFullScreenMode(true);
	}

	private static NameInputBox instance;
}
