/**
 * Adds the current course's prize to money, raises maxCourse to at least the next course, and
 * moves courseIndex forward up to 8. It then sends stats, shows course select and hides the
 * dialog. At course 8 the index stays at 8.
 */
final class NextLevelAction implements Command2 {

	public final void execute() {
		RaceGame.money += RaceGame.prizes[RaceGame.courseIndex];
		if (RaceGame.courseIndex + 1 > RaceGame.maxCourse) {
			RaceGame.maxCourse = RaceGame.courseIndex + 1;
		}
		if (RaceGame.courseIndex < 8) {
			RaceGame.courseIndex++;
		}
		
		RaceGame.sendStats();
		RaceGame.showCourseSelect();
		GameCanvas.hideDialog();
	}
}
