/**
 * Closes the currently shown dialog when run.
 */
final class CloseAction implements Command2 {

    public final void execute() {
        GameCanvas.hideDialog();
    }
}
