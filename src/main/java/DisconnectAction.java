/**
 * Closes the currently shown dialog when run.
 */
final class DisconnectAction implements Command2 {

    public final void execute() {
        GameCanvas.hideDialog();
    }
}
