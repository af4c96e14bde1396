final class ResetAction implements Command2 {

    public final void execute() {
        RaceGame.showCourseSelect();
        GameCanvas.hideDialog();
    }
}
