/*
 * Runs training in the emulator in two ways: full menu flows driven by key presses, and rule
 * checks. The flows press keys and then poll GameCanvas.screenState, which is 11 on the course
 * list, 12 on the character choice, 1 in the race and 4 on the main menu. The rule checks are
 * handed to TrainingRules through Phone.call, so they run on the game's classes inside the phone.
 * The phone is started before each test and stopped after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Training (tập luyện): the race from the main menu, and the rules it rests on (TrainingRules). */
public class TrainingTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void trainingRaceFromTheMainMenuToTheFinishAndBack() throws Exception {
		Phone.toMainMenu(false);
		Phone.press(Phone.FIRE);
		Phone.await("the course list", () -> Phone.getInt("GameCanvas", "screenState") == 11);
		Phone.press(Phone.DOWN);
		// courseIndex counts from 0 while startLevel counts from 1, so index 1 starts course 2.
		assertEquals(1, Phone.getInt("RaceGame", "courseIndex"));
		Phone.press(Phone.FIRE);
		Phone.await("the character choice", () -> Phone.getInt("GameCanvas", "screenState") == 12);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.await("the race", () -> Phone.getInt("GameCanvas", "screenState") == 1);
		assertEquals(2, Phone.getInt("CMidlet", "startLevel"));
		// The countdown gets a longer wait of 8000 ms.
		Phone.await("the countdown", () -> Phone.getInt("RaceGame", "phase") == 1, 8000);

		Object player = ((Object[]) Phone.get("RaceGame", "racers"))[0];
		assertEquals("the chosen character", 1, Phone.gameClass("Hero").getField("index").getInt(player));
		// The key is pressed straight on the display and held until the keyReleased below, so the
		// racer keeps running between the polls.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
		Phone.await("running right", () -> x(player) > 20 * 24);
		// the first two laps are skipped: the racer runs its last 150 pixels
		Phone.gameClass("Hero").getField("lap").setInt(player, 2);
		Phone.gameClass("Hero").getField("x").setInt(player, 6864 - 150);
		Phone.await("về đích", () -> (Boolean) Phone.get("RaceGame", "raceOver"));
		assertEquals(0, ((int[]) Phone.get("RaceGame", "finishOrder"))[0]);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);

		Phone.press(Phone.LEFT_SOFT);
		Phone.await("thoát to the main menu", () -> Phone.getInt("GameCanvas", "screenState") == 4);
	}

	/**
	 * Reads the racer's x by reflection and wraps any failure in an AssertionError, so it can be
	 * called inside an await condition with no checked exception.
	 */
	private static int x(Object hero) {
		try {
			return Phone.gameClass("Hero").getField("x").getInt(hero);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void softKeyTwoLeavesTheCourseListAndTheCharacterChoice() throws Exception {
		Phone.toMainMenu(false);
		Phone.press(Phone.FIRE);
		Phone.await("the course list", () -> Phone.getInt("GameCanvas", "screenState") == 11);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await("back to the menu", () -> Phone.getInt("GameCanvas", "screenState") == 4);
		Phone.press(Phone.FIRE);
		// The second FIRE picks the highlighted course, which leads on to the character choice.
		Phone.press(Phone.FIRE);
		Phone.await("the character choice", () -> Phone.getInt("GameCanvas", "screenState") == 12);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await("back to the menu", () -> Phone.getInt("GameCanvas", "screenState") == 4);
	}

	/**
	 * Each rule test runs its TrainingRules check inside the started phone, and any assertion
	 * failure from that check fails the test.
	 */
	@Test
	public void landingJumpingAndBlocks() throws Throwable {
		Phone.call("TrainingRules", "landingJumpingAndBlocks");
	}

	@Test
	public void surfaceSpeeds() throws Throwable {
		Phone.call("TrainingRules", "surfaceSpeeds");
	}

	@Test
	public void lapWrapAndFinishOrder() throws Throwable {
		Phone.call("TrainingRules", "lapWrapAndFinishOrder");
	}

	@Test
	public void itemPickUpAndUse() throws Throwable {
		Phone.call("TrainingRules", "itemPickUpAndUse");
	}

	@Test
	public void obstacleKnockBack() throws Throwable {
		Phone.call("TrainingRules", "obstacleKnockBack");
	}
}
