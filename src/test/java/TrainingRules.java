/*
 * Checks the race rules on the game's own classes from inside the phone, so the static state these
 * checks touch is the emulator's own. Each public check first loads a fresh training race through
 * loadCourse, then steps one racer with Hero.update or the whole race with RaceGame.updateGame and
 * asserts on the fields that result. The checks share the static fields of SeatTable, RaceGame and
 * CMidlet, so every check reloads a course before relying on them. Positions are in pixels with
 * 24-pixel columns, so column c spans c*24 up to c*24+23.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules a training race rests on, run inside the phone (Phone.call) on the game's own classes,
 * on course 1's map: ground on rows 9 and 10 (a racer on it stands at y = 216), rough road at
 * columns 60-79, mud at 140-159, water at 100-109 and blocks at 50, 130, 200 and 240 on row 8.
 */
public final class TrainingRules {

	/**
	 * Course 1 is the map every rule in the class comment refers to.
	 */
	static void loadCourse(int bots) {
		loadCourse(1, bots);
	}

	/** Loads a course as CMidlet.run does for the race, the player in seat 0 and bots in the next seats. */
	static void loadCourse(int course, int bots) {
		// Seat types come out as 2 for seat 0, 0 for seats 1 to bots and 1 for the rest, so
		// loadCourse(1) gives 2, 0, 1, 1.
		SeatTable.slots = new SeatSlot[4];
		for (int i = 0; i < 4; i++) {
			SeatTable.slots[i] = new SeatSlot();
			SeatTable.slots[i].type = i == 0 ? 2 : i <= bots ? 0 : 1;
			SeatTable.slots[i].imageIndex = i;
			SeatTable.slots[i].name = "r" + i;
		}
		SeatTable.localSeat = 0;
		Hero.resetDifficulty();
		RaceGame.mode = RaceGame.MODE_TRAINING;
		CMidlet.startLevel = course;
		CMidlet.startMode = 3; // the phone's loop stays on the splash: the test steps the race itself
		CMidlet.instance.run();
		// Phase 1 is the phase that TrainingTest waits for once the countdown ends, so the updates
		// here run the race straight away.
		RaceGame.phase = 1;
	}

	/**
	 * Loads course 1 with no bots and puts the player on the ground at pixel x.
	 */
	static Hero standing(int x) {
		loadCourse(0);
		Hero hero = RaceGame.racers[0];
		hero.x = x;
		hero.y = 216;
		return hero;
	}

	static void update(Hero hero, int frames) {
		for (int i = 0; i < frames; i++) {
			hero.update();
		}
	}

	public static void landingJumpingAndBlocks() {
		Hero hero = standing(45 * 24);
		// Falling at 6 from 6 pixels above the ground lands exactly on its top in one update and
		// ends in state 2.
		hero.y = 210;
		hero.state = 4;
		hero.velocityY = 6;
		hero.update();
		assertEquals("a soft landing stands on the ground's top", 216, hero.y);
		assertEquals(2, hero.state);

		hero.y = 100;
		hero.state = 4;
		// A fall at 19 lands hard: it ends in state 3 with an upward, negative velocity instead of
		// standing.
		hero.velocityY = 19;
		while (hero.state == 4) {
			hero.update();
		}
		assertEquals("a hard landing bounces", 3, hero.state);
		assertEquals(216, hero.y);
		assertTrue(hero.bounced && hero.velocityY < 0);

		// 1180 lies in column 49. Running at 8 per frame, the racer halts at 1188, 12 pixels
		// before the block's left edge at 50 * 24 = 1200, and drops to state 1.
		hero = standing(1180);
		hero.state = 2;
		hero.velocityX = 8;
		update(hero, 20);
		assertEquals("the block at column 50 stops a runner", 1188, hero.x);
		assertEquals(1, hero.state);

		hero.state = 3;
		hero.velocityY = hero.getJumpSpeed();
		hero.velocityX = hero.getDashSpeed();
		update(hero, 60);
		// 1224 = 51 * 24 is the block's right edge, so the racer has passed over it and landed
		// again.
		assertTrue("a jump clears the block", hero.x > 1224);
		assertEquals(216, hero.y);
	}

	public static void surfaceSpeeds() {
		// Each x is the middle of a column, 30 * 24 + 12 = 732 here, so only the surface under the
		// racer changes between the asserts.
		Hero hero = standing(30 * 24 + 12);
		assertEquals("good road", Hero.flatSpeed[0], hero.getSpeed());
		hero.x = 65 * 24 + 12;
		assertEquals("rough road (đường xấu)", Hero.roughSpeed[0], hero.getSpeed());
		hero.x = 150 * 24 + 12;
		assertEquals("mud (đường lầy)", Hero.mudSpeed[0], hero.getSpeed());
		hero.x = 105 * 24 + 12;
		assertEquals("water (lội nước)", Hero.waterSpeed[0], hero.getSpeed());
		hero.state = 2;
		hero.velocityX = 5;
		hero.update();
		// At velocity 5 the racer moves its full 5 pixels in one frame, from 2532 to 2537.
		assertEquals("water is passable", 105 * 24 + 17, hero.x);
	}

	public static void lapWrapAndFinishOrder() {
		loadCourse(1);
		Hero player = RaceGame.racers[0];
		player.x = 390;
		player.state = 2;
		player.facing = -1;
		player.velocityX = -12;
		player.lap = 1;
		RaceGame.updateGame();
		// 390 - 12 = 378 falls below 384, so the whole track length 6864 - 384 = 6480 is added,
		// giving 6858, and the lap count drops from 1 to 0.
		assertEquals("running back past 384 wraps to the far end", 390 - 12 - 384 + 6864, player.x);
		assertEquals(0, player.lap);

		Hero bot = RaceGame.racers[1];
		bot.x = 6860;
		bot.lap = 2;
		player.x = 6850;
		player.lap = 2;
		player.facing = 1;
		player.state = 2;
		player.velocityX = 12;
		// In this frame the bot passes 6864 from 6860, while the player reaches only 6850 + 12 =
		// 6862.
		RaceGame.updateGame();
		assertEquals("the bot crossed 6864 first", 1, RaceGame.finishOrder[0]);
		assertTrue(bot.stopped);
		// A finished racer is stopped and moved back to just past the start line at 384.
		assertTrue(bot.x >= 384 && bot.x < 400);
		assertTrue("the player is not in yet", !RaceGame.raceOver);
		// A bounded number of frames gives the player time to cross the line without letting a
		// broken race loop forever.
		for (int i = 0; i < 5 && !RaceGame.raceOver; i++) {
			RaceGame.updateGame();
		}
		assertTrue("the player's third lap ends the race", RaceGame.raceOver);
		assertEquals(0, RaceGame.finishOrder[1]);
		// The race ends when the player finishes, so the third place stays -1.
		assertEquals(-1, RaceGame.finishOrder[2]);
	}

	public static void itemPickUpAndUse() {
		loadCourse(0);
		Hero player = RaceGame.racers[0];
		for (int kind = 0; kind < 4; kind++) {
			int k = 0;
			// An item's kind is kept in its width field. This search needs an item of each kind 0
			// to 3 on the course, or it runs off the end of the array.
			while (RaceGame.items[k].width != kind) {
				k++;
			}
			player.x = RaceGame.items[k].xOffset;
			player.y = RaceGame.items[k].yOffset;
			player.state = 1;
			player.velocityX = player.velocityY = 0;
			// The racer starts each pick-up from a standstill with no boost or flash left over
			// from the kind before.
			player.boostTimer = player.flashTimer = 0;
			player.update();
			assertEquals("picked up item kind " + kind, kind, player.pendingHit);
			// The item's height field counts down its pause, and it is set to 200 on a pick-up.
			assertEquals("the item pauses after a pick-up", 200, RaceGame.items[k].height);

			// keys[5] is the fire key, which the race update reads to use the item being held.
			GameCanvas.keys[5] = true;
			RaceGame.updateGame();
			assertEquals("fire uses the item", -1, player.pendingHit);
			if (kind == 0) {
				boolean dropped = false;
				for (int i = 0; i < 4; i++) {
					dropped |= RaceGame.bombs[i].active == 1;
				}
				assertTrue("a bomb is laid", dropped);
			} else if (kind == 1) {
				boolean fired = false;
				for (int i = 0; i < 4; i++) {
					fired |= RaceGame.blades[i].active == 1;
				}
				assertTrue("a missile flies", fired);
			} else if (kind == 2) {
				// Kind 2 gives a long boost with no flash, and kind 3 gives a short boost with a
				// flash.
				assertTrue("speed", player.boostTimer > 40 && player.flashTimer == 0);
			} else {
				assertTrue("the burst (bứt phá)", player.boostTimer > 0 && player.boostTimer < 16 && player.flashTimer > 0);
			}
		}
		int cooling = 0;
		// The first item with a nonzero height is one that is still paused from the loop above.
		while (RaceGame.items[cooling].height == 0) {
			cooling++;
		}
		player.x = RaceGame.items[cooling].xOffset;
		player.y = RaceGame.items[cooling].yOffset;
		player.update();
		assertEquals("an item is not taken again while it pauses", -1, player.pendingHit);
	}

	public static void obstacleKnockBack() {
		loadCourse(0);
		Hero player = RaceGame.racers[0];
		// a dog and an elephant hit a runner, an ostrich one that jumps at its head
		int[][] hits = { { RaceGame.dogs[0].x, 216, -8, -3 }, { RaceGame.ostriches[0].x, RaceGame.ostriches[0].y - 24, -2, -10 },
				{ RaceGame.elephants[0].x, 216, 0, -16 } };
		for (int i = 0; i < hits.length; i++) {
			player.x = hits[i][0];
			player.y = hits[i][1];
			player.state = 1;
			player.facing = 1;
			player.velocityX = player.velocityY = 0;
			player.update();
			// State 5 is the knocked-down state that every one of these hits must produce.
			assertEquals("knocked down by obstacle " + i, 5, player.state);
			assertEquals(hits[i][2], player.velocityX);
			assertEquals(hits[i][3], player.velocityY);
		}

		// course 2's ostrich on row 10 stands in a dip (columns 59-65): the bots run under it and jump out
		loadCourse(2, 3);
		// 1608 = 67 * 24 lies past the dip's last column, 65. The loop ends once all three bots
		// are beyond it and fails the check after 2000 frames.
		for (int frame = 0; RaceGame.racers[1].x <= 1608 || RaceGame.racers[2].x <= 1608 || RaceGame.racers[3].x <= 1608; frame++) {
			assertTrue("the bots are stuck at course 2's ostrich", frame < 2000);
			RaceGame.updateGame();
		}
	}
}
