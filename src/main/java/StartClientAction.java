import javax.microedition.lcdui.TextBox;

final class StartClientAction implements Command2 {

    public final void execute() {
        SeatTable.setupSlots(true, 0, ((TextBox)NameInputBox.getInstance()).getString());
        GameCanvas.screenState = 8;
        GameCanvas.clearKeys();
        RaceGame.mode = 0;
        CMidlet.world = new ServerBroadcaster();
        ConnectionServer server = CMidlet.world.sender;
        new Thread(server).start();
    }
}
