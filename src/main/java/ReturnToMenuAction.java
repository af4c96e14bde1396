/**
 * Calls RaceGame.startRace and then hides the current dialog.
 */
final class ReturnToMenuAction implements Command2 {

	public final void execute() {
		RaceGame.startRace();
		GameCanvas.hideDialog();
	}
}
