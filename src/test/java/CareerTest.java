/*
 * Plays the career through the phone's keys and checks the screens, dialogs, money and saved
 * values that follow. Screens are GameCanvas.screenState numbers, named in the await labels: 1
 * race, 7 new or continue, 11 course list, 12 character choice, 13 career menu, 14 upgrades.
 * newCareer and winRace do the shared steps, and rules that need the game's own classes run
 * through Phone.call in CareerRules. Each test starts its own phone, and stop() ends it
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The career (thi đấu): its screens, and the rules they rest on (CareerRules). */
public class CareerTest {

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	private static int state() {
		return Phone.getInt("GameCanvas", "screenState");
	}

	private static boolean dialogShown() {
		return (Boolean) Phone.get("GameCanvas", "dialogShown");
	}

	private static String dialog() {
		// Joins the lines with spaces, so a wrapped message can be matched as one string.
		return String.join(" ", (String[]) Phone.get("GameCanvas", "dialogLines"));
	}

	private static int money() {
		return Phone.getInt("RaceGame", "money");
	}

	private static void await(String what, int screen) throws Exception {
		Phone.await(what, () -> state() == screen);
	}

	/** Wins the race that has started: the player runs its last stretch ahead of the bots. */
	private static void winRace() throws Exception {
		// Waits for phase 1, then moves the player by reflection to lap 2 at x 6764.
		await("the race", 1);
		Phone.await("the countdown", () -> Phone.getInt("RaceGame", "phase") == 1, 8000);
		Object[] racers = (Object[]) Phone.get("RaceGame", "racers");
		Object player = racers[Phone.getInt("RaceGame", "playerIndex")];
		Class<?> hero = Phone.gameClass("Hero");
		hero.getField("lap").setInt(player, 2);
		hero.getField("x").setInt(player, 6864 - 100);
		// Pressed with no release, so RIGHT stays held while the race runs until the prize dialog
		// shows.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
		Phone.await("the prize dialog", CareerTest::dialogShown);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
	}

	@Test
	public void newCareerWinsUpgradesIsRefusedPaysAndContinuesAfterARestart() throws Exception {
		// Character 1 is one RIGHT press on the choice screen, and a new career starts with 50.
		newCareer(1);
		assertEquals(50, money());
		assertEquals(1, Phone.getInt("RaceGame", "selectedChar"));

		// The first course is free, and its win pays 100: 50 becomes 150, and course 1 opens and
		// becomes the current one.
		Phone.press(Phone.FIRE);
		await("the course list", 11);
		Phone.press(Phone.FIRE);
		winRace();
		assertTrue(dialog().startsWith("Chúc mừng!") && dialog().contains("100 tiền thưởng"));
		Phone.press(Phone.FIRE);
		await("the course list after the prize", 11);
		assertEquals(150, money());
		assertEquals(1, Phone.getInt("RaceGame", "maxCourse"));
		assertEquals(1, Phone.getInt("RaceGame", "courseIndex"));

		// On the upgrade screen, UP then fire offers a jump upgrade for 50. The left soft key pays
		// it, leaving 100 and jumpSpeed[1] at -8. The next row down costs 800, more than the 100
		// left, so it is refused.
		Phone.press(Phone.RIGHT_SOFT);
		await("the career menu", 13);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		await("the upgrade screen", 14);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(dialog(), dialog().startsWith("Nâng cấp chỉ số này, bạn cần trả 50."));
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(dialogShown());
		assertEquals(100, money());
		assertEquals(-8, ((int[]) Phone.gameClass("Hero").getField("jumpSpeed").get(null))[1]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(dialog(), dialog().startsWith("Bạn chưa có đủ tiền. Bạn cần 800"));
		Phone.press(Phone.FIRE);
		assertEquals(100, money());

		Phone.press(Phone.RIGHT_SOFT);
		await("the career menu", 13);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		await("the course list", 11);
		// The list opens on course 1. The course below it is not reached yet, and course 1 asks a
		// fee of 70, paid with the left soft key to leave 30.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("Bạn phải đua các vòng khác trước!", dialog());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(dialog(), dialog().startsWith("Số tiền của bạn là 100. Bạn có muốn nộp lệ phí 70"));
		Phone.press(Phone.LEFT_SOFT);
		await("the race on course 2", 1);
		assertEquals(30, money());
		Phone.press(Phone.LEFT_SOFT);
		await("thoát to the career menu", 13);
		Phone.stop();

		// start(true) keeps the stopped phone's record store, so continuing from screen 7 gives
		// back the money, character, course and stats.
		Phone.start(true);
		Phone.toMainMenu(false);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		await("chơi mới / chơi tiếp", 7);
		Phone.press(Phone.FIRE);
		await("the career menu", 13);
		assertEquals(30, money());
		assertEquals(1, Phone.getInt("RaceGame", "selectedChar"));
		assertEquals(1, Phone.getInt("RaceGame", "maxCourse"));
		assertEquals(-8, ((int[]) Phone.gameClass("Hero").getField("jumpSpeed").get(null))[1]);
		assertEquals(10, ((int[]) Phone.gameClass("Hero").getField("flatSpeed").get(null))[1]);
	}

	@Test
	public void newGameOverASavedCareerAsksFirst() throws Throwable {
		Phone.start();
		// With a career already saved, a new game warns first. The right soft key closes the
		// warning and stays on 7, and the left one goes on to the character choice.
		Phone.call("CareerRules", "saveCareer");
		Phone.toMainMenu(false);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		await("chơi mới / chơi tiếp", 7);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(dialog().startsWith("Chọn chơi mới bạn sẽ mất phần chơi cũ"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse("Không closes the dialog", dialogShown());
		assertEquals(7, state());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		await("Có: the character choice", 12);
	}

	/** From the main menu, a new career with the given character, to its career menu. */
	private static void newCareer(int character) throws Exception {
		Phone.start();
		Phone.toMainMenu(false);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		await("the character choice", 12);
		// Each RIGHT moves the choice on by one character; 0 keeps the first.
		for (int i = 0; i < character; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		await("the career menu", 13);
	}

	@Test
	public void courseListRefusalsAndFeeDialog() throws Exception {
		newCareer(0);
		Phone.press(Phone.FIRE);
		await("the course list", 11);
		// With maxCourse 0, course 1 is refused. With maxCourse 8, course 2 is open, but its fee
		// is more than the 50 held.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("a course not reached", "Bạn phải đua các vòng khác trước!", dialog());
		Phone.press(Phone.FIRE);

		Phone.set("RaceGame", "maxCourse", 8);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(dialog(), dialog().startsWith("Bạn không đủ tiền tham gia. Số tiền bạn là 50."));
		Phone.press(Phone.FIRE);

		// With 100, course 1's fee of 70 is offered and declined, and course 0 then starts at once
		// with no fee taken.
		Phone.set("RaceGame", "money", 100);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(dialog(), dialog().contains("nộp lệ phí 70 để tham gia đua?"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse("Không closes the fee dialog", dialogShown());
		assertEquals(100, money());
		assertEquals(11, state());

		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		await("the free first course starts at once", 1);
		assertEquals(100, money());
	}

	@Test
	public void lostRacePrizeAndTheLastCourse() throws Throwable {
		newCareer(0);
		Phone.press(Phone.FIRE);
		await("the course list", 11);
		Phone.press(Phone.FIRE);
		await("the race", 1);
		Phone.await("the countdown", () -> Phone.getInt("RaceGame", "phase") == 1, 8000);
		// The first bot is moved to lap 2 at x 6844 and finishes first (finishOrder[0] becomes 1),
		// so the player's finish after it is a loss with no prize.
		Object bot = ((Object[]) Phone.get("RaceGame", "racers"))[1];
		Phone.gameClass("Hero").getField("lap").setInt(bot, 2);
		Phone.gameClass("Hero").getField("x").setInt(bot, 6864 - 20);
		Phone.await("the bot's finish", () -> ((int[]) Phone.get("RaceGame", "finishOrder"))[0] == 1);
		winRace();
		assertEquals("Thua rồi, chúc bạn may mắn lần sau!", dialog());
		Phone.press(Phone.FIRE);
		assertEquals("no prize", 50, money());
		assertEquals(0, Phone.getInt("RaceGame", "maxCourse"));
		Phone.press(Phone.LEFT_SOFT);
		await("thoát to the career menu", 13);

		// The prize rules then run inside the phone, on this same game state.
		Phone.call("CareerRules", "prizeOpensTheNextCourseUpToTheLast");
	}

	@Test
	public void upgradePricesAndRefusals() throws Exception {
		newCareer(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		await("the upgrade screen", 14);
		// The first row is at its top value and cannot be raised. The next costs 200, refused with
		// 50 and offered with 1000. No keeps the money, and fire twice pays it, leaving 800 with
		// roughSpeed[0] at 9, saved at once.
		Phone.press(Phone.FIRE);
		assertTrue("good road 12 is the top", dialog().startsWith("Chỉ số này đã quá cao"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(dialog(), dialog().startsWith("Bạn chưa có đủ tiền. Bạn cần 200 "));
		Phone.press(Phone.FIRE);

		Phone.set("RaceGame", "money", 1000);
		Phone.press(Phone.FIRE);
		assertTrue(dialog(), dialog().startsWith("Nâng cấp chỉ số này, bạn cần trả 200."));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("No keeps the money", 1000, money());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(800, money());
		int[] rough = (int[]) Phone.gameClass("Hero").getField("roughSpeed").get(null);
		assertEquals(9, rough[0]);
		assertEquals("saved at once", "9", Phone.gameClass("CMidlet").getMethod("loadString", String.class).invoke(null, "RoughVX"));

		// Two UPs reach the jump row, and going to -11 costs (10 - 6)² × 50 = 800, leaving 0.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue("jump -10 costs (10 - 6)² x 50", dialog().startsWith("Nâng cấp chỉ số này, bạn cần trả 800."));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, money());
		assertEquals(-11, ((int[]) Phone.gameClass("Hero").getField("jumpSpeed").get(null))[0]);
		Phone.press(Phone.RIGHT_SOFT);
		await("F2 back to the career menu", 13);
	}
}
