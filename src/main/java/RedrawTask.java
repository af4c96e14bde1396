/** Closes the dialog. */
final class RedrawTask implements Command2 {
  /**
   * This only hides the dialog and changes no game state.
   */
  public final void execute() {
    GameCanvas.hideDialog();
  }
}
