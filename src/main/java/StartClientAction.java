/**
 * Sets up seat slots with the entered name, switches screen and mode, then starts a new
 * ServerBroadcaster's connection server on its own thread.
 */
final class StartClientAction implements Command2 {

    public final void execute() {
        SeatTable.setupSlots(true, 0, NameInputBox.getInstance().getString());
        GameCanvas.screenState = 8;
        GameCanvas.clearKeys();
        RaceGame.mode = RaceGame.MODE_LOCAL;
        CMidlet.server = new ServerBroadcaster();
        new Thread(CMidlet.server.connectionServer).start();
    }
}
