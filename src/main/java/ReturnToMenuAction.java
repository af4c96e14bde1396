final class ReturnToMenuAction implements Command2 {

	public final void perform() {
		RaceGame.startRace();
		GameCanvas.hideDialog();
	}
}
