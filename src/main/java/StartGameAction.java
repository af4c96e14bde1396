import javax.microedition.lcdui.TextBox;

final class StartGameAction implements Command2 {

	public final void execute() {
		String s = ((TextBox) NameInputBox.getInstance()).getString();
		SeatTable.setupSlots(false, -1, s);
		DeviceListScreen.reset();
		GameCanvas.screenState = 10;
		GameCanvas.clearKeys();
		RaceGame.mode = RaceGame.MODE_REMOTE;
		CMidlet.currentScreen = new ClientPacketHandler();
		CMidlet.currentScreen.transport.connect();
	}
}
