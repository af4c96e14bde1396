/**
 * Sets up seat slots with the entered name, resets the device list, moves to screen state 10,
 * switches to remote mode, then creates a client and starts its connection.
 */
final class StartGameAction implements Command2 {

	public final void execute() {
		SeatTable.setupSlots(false, -1, NameInputBox.getInstance().getString());
		DeviceListScreen.reset();
		GameCanvas.screenState = 10;
		GameCanvas.clearKeys();
		RaceGame.mode = RaceGame.MODE_REMOTE;
		CMidlet.client = new ClientPacketHandler();
		CMidlet.client.transport.connect();
	}
}
