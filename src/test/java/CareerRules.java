/*
 * Career rules that Phone.call runs inside the phone: saveCareer stores a career so the new-game
 * warning appears, and the prize rule checks what NextLevelAction does to money, course indexes,
 * saved values and the screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

/** Career rules run inside the phone (Phone.call) on the game's own classes. */
public final class CareerRules {

	public static void saveCareer() {
		CMidlet.saveCharType(2);
	}

	public static void prizeOpensTheNextCourseUpToTheLast() {
		RaceGame.courseIndex = 0;
		RaceGame.maxCourse = 0;
		RaceGame.money = 50;
		new NextLevelAction().execute();
		assertEquals(150, RaceGame.money);
		assertEquals(1, RaceGame.maxCourse);
		assertEquals(1, RaceGame.courseIndex);
		assertEquals("saved at once", "150", CMidlet.loadMoney());
		assertEquals(1, CMidlet.loadLevel());
		assertEquals("the course list", 11, GameCanvas.screenState);

		// On the last course the prize is 25600, and both indexes stay at 8.
		RaceGame.courseIndex = 8;
		RaceGame.maxCourse = 8;
		new NextLevelAction().execute();
		assertEquals(150 + 25600, RaceGame.money);
		assertEquals("the last course stays the last", 8, RaceGame.courseIndex);
		RaceGame.paintCourseSelect(Image.createImage(240, 320).getGraphics());
	}
}
