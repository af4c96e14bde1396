/*
 * Drives the game's start inside MicroEmulator through the Phone helper, answering the splash
 * questions and then checking the static fields those answers set. Each test starts the phone and
 * reads game state by class and field name, and the teardown stops the phone after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The start: CMidlet in MicroEmulator answers its splash questions into the main menu. */
public class StartTest {

	/**
	 * Runs after every test, pass or fail, so the phone a test started never outlives it.
	 */
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void splashQuestionsLeadToTheMainMenuWithItsLogo() throws Exception {
		Phone.start();
		// Passing true answers both splash questions with the choices the three asserts below
		// check.
		Phone.toMainMenu(true);
		assertFalse("F1 on the first question turns the music on", (Boolean) Phone.get("CMidlet", "soundFailed"));
		assertFalse("F2 on the second question keeps the screen unrotated", (Boolean) Phone.get("GameCanvas", "useBackBuffer"));
		assertNotNull("the logo loaded from /lg.png reaches the menu", Phone.get("SplashScreen", "lg"));
		assertEquals(5, ((String[]) Phone.get("RaceGame", "mainMenuLabels")).length);
		Phone.press(Phone.RIGHT_SOFT);
		// The poll keeps reading the running flag until it turns false.
		Phone.await("F2 on the main menu to end the MIDlet", () -> !(Boolean) Phone.get("GameCanvas", "running"));
	}

	@Test
	public void soundLineFlipsTheMusicOnAndOff() throws Exception {
		Phone.start();
		Phone.toMainMenu(false);
		// Answering the other way leaves soundFailed true, which the rest of this test reads as
		// the music being off.
		assertTrue("Không on the splash starts with the music off", (Boolean) Phone.get("CMidlet", "soundFailed"));
		// UP then FIRE selects the sound line and flips it, and each further FIRE flips it back.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get("CMidlet", "soundFailed"));
		Phone.await("the music playing", () -> ((Player) Phone.get("CMidlet", "player")).getState() == Player.STARTED);
		Phone.press(Phone.FIRE);
		assertTrue((Boolean) Phone.get("CMidlet", "soundFailed"));
		// Stopping a MIDP Player moves it from STARTED back to PREFETCHED, so it can start again
		// without being closed.
		assertEquals("the music stopped", Player.PREFETCHED, ((Player) Phone.get("CMidlet", "player")).getState());
	}
}
