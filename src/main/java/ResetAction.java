/**
 * Returns the game to character selection, then closes the dialog.
 */
final class ResetAction implements Command2 {

    public final void execute() {
        RaceGame.showCharSelect();
        GameCanvas.hideDialog();
    }
}
