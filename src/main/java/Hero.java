/*
 * Simulates and draws one racer. update() first handles item pickup and obstacle knockback, then
 * runs a state machine (1 idle, 2 on the ground, 3 rising, 4 falling, 5 knocked back) that moves x
 * and y using flags from TileMap. Speeds per character live in static arrays indexed by index.
 * Sprites load once and are shared by all instances. A racer whose slot matches
 * RaceGame.playerIndex reports its state through RaceGame.sendPlayerState, and in local mode
 * changes are broadcast through the server.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Hero {

	/**
	 * Four characters by three frames each, shared by all instances.
	 */
	private static Image sprites[][];
	public String label;
	
	/**
	 * When true, the racer keeps running at terrain speed and jumps walls; when false, it coasts
	 * to a stop.
	 */
	boolean manual;
	/**
	 * Forces velocityX to zero at the start of each update.
	 */
	boolean stopped;
	public int x;
	public int y;
	public int velocityX;
	public int velocityY;
	public int state;
	private int frame;
	public int animTick;
	public int cooldown;
	/**
	 * Character number 0 to 3; it indexes the speed arrays and the sprites.
	 */
	public int index;
	public int facing;
	public int lap;
	/**
	 * Changes with every horizontal step, so it falls when velocityX is negative.
	 */
	public int distance;
	public int seatType;
	public int slot;
	/**
	 * While positive, each horizontal step is applied twice.
	 */
	public int boostTimer;
	/**
	 * While positive, paint shows frame 2.
	 */
	public int flashTimer;
	/**
	 * The attack type picked up, an index into attackNames; -1 means none and allows another
	 * pickup.
	 */
	public int pendingHit;
	private static int defaultFlatSpeed[] = {
		12, 10, 9, 8
	};
	private static int defaultRoughSpeed[] = {
		8, 9, 9, 8
	};
	private static int defaultWaterSpeed[] = {
		10, 8, 9, 7
	};
	private static int defaultMudSpeed[] = {
		9, 10, 9, 11
	};
	private static int defaultDashSpeed[] = {
		7, 7, 7, 7
	};
	private static int defaultJumpSpeed[] = {
		-10, -7, -8, -14
	};
	private static int defaultGravity[] = {
		2, 3, 2, 1
	};
	/**
	 * Working speed tables; they stay zero until resetDifficulty or setDifficulty fills them.
	 */
	public static int flatSpeed[] = new int[4];
	public static int roughSpeed[] = new int[4];
	public static int waterSpeed[] = new int[4];
	public static int mudSpeed[] = new int[4];
	private static int dashSpeed[] = new int[4];
	public static int jumpSpeed[] = new int[4];
	private static int gravity[] = new int[4];
	/**
	 * Set by a hard landing in state 4.
	 */
	public boolean bounced;

	public static String attackNames[] = {
		"đặt bom", "bắn tên lửa", "tăng tốc", "bứt phá"
	};
	/**
	 * Makes a halted racer send its state only once per wall contact; cleared when it moves again.
	 */
	private boolean switchLatched;
	/**
	 * A disabled racer skips obstacle collisions and is always drawn with frame 2.
	 */
	public boolean disabled;

	/**
	 * Halves i. For every character except j, each terrain speed becomes its default minus one
	 * plus that half, capped at 12, and dash, jump and gravity go back to their defaults. Example:
	 * i=5 gives 2, so character 0 gets flat 13, capped to 12, and rough 9. Character j keeps its
	 * current values.
	 */
	public static void setDifficulty(int i, int j) {
		System.out.println(new StringBuffer().append("Set difficult ").append(i).append(" ").append(j).toString());
		i /= 2;
		for (int k = 0; k < 4; k++) {
			if (k == j) {
				continue;
			}
			flatSpeed[k] = (defaultFlatSpeed[k] - 1) + i;
			roughSpeed[k] = (defaultRoughSpeed[k] - 1) + i;
			waterSpeed[k] = (defaultWaterSpeed[k] - 1) + i;
			mudSpeed[k] = (defaultMudSpeed[k] - 1) + i;
			dashSpeed[k] = defaultDashSpeed[k];
			jumpSpeed[k] = defaultJumpSpeed[k];
			gravity[k] = defaultGravity[k];
			if (flatSpeed[k] > 12) {
				flatSpeed[k] = 12;
			}
			if (roughSpeed[k] > 12) {
				roughSpeed[k] = 12;
			}
			if (waterSpeed[k] > 12) {
				waterSpeed[k] = 12;
			}
			if (mudSpeed[k] > 12) {
				mudSpeed[k] = 12;
			}
			if (flatSpeed[k] > 12) {
				flatSpeed[k] = 12;
			}
		}

	}

	public static void resetDifficulty() {
		for (int i = 0; i < 4; i++) {
			flatSpeed[i] = defaultFlatSpeed[i];
			roughSpeed[i] = defaultRoughSpeed[i];
			waterSpeed[i] = defaultWaterSpeed[i];
			mudSpeed[i] = defaultMudSpeed[i];
			dashSpeed[i] = defaultDashSpeed[i];
			jumpSpeed[i] = defaultJumpSpeed[i];
			gravity[i] = defaultGravity[i];
		}

	}

	/**
	 * Checks the tile under the feet for rough (16), then mud (32), then the tile just above for
	 * water (64). The first match wins; with no match the flat speed is used.
	 */
	public final int getSpeed() {
		if (TileMap.hasFlag(x, y + 1, 16)) {
			return roughSpeed[index];
		}
		if (TileMap.hasFlag(x, y + 1, 32)) {
			return mudSpeed[index];
		}
		if (TileMap.hasFlag(x, y - 1, 64)) {
			return waterSpeed[index];
		} else {
			return flatSpeed[index];
		}
	}

	public final int getDashSpeed() {
		return dashSpeed[index];
	}

	public final int getJumpSpeed() {
		return jumpSpeed[index];
	}

	/**
	 * animTick starts at index*2, so the racers' animation and particle timing are staggered.
	 */
	public Hero(int i) {
		pendingHit = -1;
		bounced = false;
		disabled = false;
		index = i;
		state = 1;
		animTick = i << 1;
		facing = 1;
		// On first construction, loads "/character_" + character + frame + ".png"; an image that
		// fails to load stays null.
		if (sprites == null) {
			sprites = new Image[4][3];
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 3; k++) {
					try {
						sprites[j][k] = Image.createImage(new StringBuffer().append("/character_")
								.append(j).append(k).append(".png").toString());
					} catch (IOException ioexception) {
						System.out.println((new StringBuffer()).append("CHAR ERR ").append(j).append(" ").append(k).toString());
					}
				}

			}

		}
	}

	public final void update() {
		animTick++;
		// animTick cycles 0 to 7, and each cycle drops one particle 16 px behind the racer,
		// opposite to facing.
		if (animTick == 8) {
			animTick = 0;
			RaceGame.addParticle(facing, x - (facing << 4), y - 5);
		}
		if (stopped) {
			velocityX = 0;
		}
		if (boostTimer > 0) {
			boostTimer--;
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
		// Pickups and collisions are worked out only when the mode is not remote.
		if (RaceGame.mode != RaceGame.MODE_REMOTE) {
			if (pendingHit == -1) {
				for (int k = 0; k < RaceGame.items.length; k++) {
					// An item is live while its height is 0 and is taken within 12 px on both
					// axes; setting height to 200 makes this test skip it afterwards. The item's
					// width is the attack type, and type 3 is taken only in training mode.
					if (RaceGame.items[k].height == 0 && RaceGame.absValue(x - RaceGame.items[k].xOffset) < 12 && RaceGame.absValue(y - RaceGame.items[k].yOffset) < 12) {
						if (RaceGame.items[k].width == 3 && RaceGame.mode == RaceGame.MODE_TRAINING) {
							pendingHit = RaceGame.items[k].width;
						} else if (RaceGame.items[k].width != 3) {
							pendingHit = RaceGame.items[k].width;
						}
						RaceGame.items[k].height = 200;
						if (RaceGame.mode == RaceGame.MODE_LOCAL) {
							CMidlet.server.broadcastItem(slot, k);
						}
						if (slot == RaceGame.playerIndex) {
							MessageBanner.show("bấm phím giữa để", attackNames[pendingHit], 200);
						}
					}
				}

			}
			// Obstacles throw the racer into state 5, each with its own push. Dogs push back 8 per
			// tick and up 5, ostriches back 2 and up 12, elephants straight up 18. A racer already
			// in state 5, or a disabled one, is not affected.
			if (state != 5 && !disabled) {
				for (int l = 0; l < RaceGame.dogs.length; l++) {
					if (RaceGame.absValue(x - RaceGame.dogs[l].x) < 6 && RaceGame.absValue(y - RaceGame.dogs[l].y) < 12) {
						state = 5;
						velocityX = (-facing) << 3;
						velocityY = -5;
						if (RaceGame.mode == RaceGame.MODE_LOCAL) {
							CMidlet.server.broadcastSlot(slot, false);
						}
					}
				}

				for (int i1 = 0; i1 < RaceGame.ostriches.length; i1++) {
					if (RaceGame.absValue(x - RaceGame.ostriches[i1].x) < 12 && RaceGame.absValue(y - (RaceGame.ostriches[i1].y - 24)) < 16) {
						state = 5;
						velocityX = (-facing) << 1;
						velocityY = -12;
						if (RaceGame.mode == RaceGame.MODE_LOCAL) {
							CMidlet.server.broadcastSlot(slot, false);
						}
					}
				}

				for (int j1 = 0; j1 < RaceGame.elephants.length; j1++) {
					if (RaceGame.absValue(x - RaceGame.elephants[j1].x) < 30 && RaceGame.absValue(y - (RaceGame.elephants[j1].y - 20)) < 24) {
						state = 5;
						velocityX = 0;
						velocityY = -18;
						if (RaceGame.mode == RaceGame.MODE_LOCAL) {
							CMidlet.server.broadcastSlot(slot, false);
						}
					}
				}

			}
		}
		switch (state) {
		// Frames alternate every four ticks: animTick 4 to 7 shows frame 0, and 0 to 3 shows frame
		// 1.
		case 1:
			if (animTick > 3) {
				frame = 0;
			} else {
				frame = 1;
			}
			break;

		case 2:
			if (animTick > 3) {
				frame = 0;
			} else {
				frame = 1;
			}
			// While cooldown runs down, frame 2 replaces the walking frames.
			if (cooldown > 0) {
				cooldown--;
				frame = 2;
			}
			// Flag 4 marks a wall on the right, checked 14 px ahead; flag 8 below is the same for
			// the left. A manual racer jumps the wall; any other racer halts and reports once.
			if (facing > 0 && TileMap.hasFlag((x + (facing << 4)) - 2, y - 1, 4)) {
				if (manual) {
					state = 3;
					velocityY = getJumpSpeed();
					velocityX = getDashSpeed() * facing;
				} else {
					velocityX = 0;
					if (!switchLatched && RaceGame.playerIndex == slot) {
						RaceGame.sendPlayerState(false);
						switchLatched = true;
					}
				}
			}
			if (facing < 0 && TileMap.hasFlag((x + (facing << 4)) + 2, y - 1, 8)) {
				if (manual) {
					state = 3;
					velocityY = getJumpSpeed();
					velocityX = getDashSpeed() * facing;
				} else {
					velocityX = 0;
					if (!switchLatched && RaceGame.playerIndex == slot) {
						RaceGame.sendPlayerState(false);
						switchLatched = true;
					}
				}
			}
			// Position moves before velocity is recomputed, so a change of terrain speed takes
			// effect on the next tick.
			if (velocityX != 0) {
				switchLatched = false;
				x += velocityX;
				distance += velocityX;
				if (boostTimer > 0) {
					x += velocityX;
					distance += velocityX;
					// Boost skids appear on even frames except multiples of 10, for example frames
					// 2, 4, 6 and 8 but not 10.
					if (RaceGame.frameCounter % 2 == 0 && RaceGame.frameCounter % 10 != 0) {
						RaceGame.addSkid(x - (velocityX << 1), y - 10);
					}
				}
			}
			// Non-manual racers lose one unit of velocity per tick toward zero, then drop to state
			// 1.
			if (manual) {
				velocityX = getSpeed() * facing;
			} else if (velocityX > 0) {
				velocityX--;
			} else if (velocityX < 0) {
				velocityX++;
			} else {
				state = 1;
			}
			// Losing ground (flag 2) under the feet starts a fall from rest.
			if (!TileMap.hasFlag(x, y, 2)) {
				state = 4;
				velocityY = 0;
			}
			break;

		case 3:
			frame = 2;
			// Direction comes from the sign of velocityX, with zero treated as left.
			int k1 = velocityX <= 0 ? -1 : 1;
			if (!(k1 > 0 && TileMap.hasFlag((x + 16) - 2, y - 1, 4) || k1 < 0 && TileMap.hasFlag((x - 16) + 2, y - 1, 8))
					&& velocityX != 0) {
				switchLatched = false;
				x += velocityX;
				distance += velocityX;
				if (boostTimer > 0) {
					x += velocityX;
					distance += velocityX;
					RaceGame.addSkid(x - (velocityX << 1), y - 10);
				}
			}
			// Gravity here is a fixed 1 per tick, so a jump speed of -10 rises 10+9+...+1 = 55 px
			// over ten ticks before state 4.
			y += velocityY;
			velocityY++;
			if (velocityY == 0) {
				state = 4;
			}
			break;

		case 4:
			frame = 1;
			if (facing > 0 && TileMap.hasFlag((x + (facing << 4)) - 2, y - 1, 4)) {
				velocityX = 0;
			}
			if (facing < 0 && TileMap.hasFlag((x + (facing << 4)) + 2, y - 1, 8)) {
				velocityX = 0;
			}
			x += velocityX;
			distance += velocityX;
			if (boostTimer > 0) {
				x += velocityX;
				distance += velocityX;
				RaceGame.addSkid(x - (velocityX << 1), y - 10);
			}
			y += velocityY;
			// Landing needs ground and a downward speed above 4, and y snaps to the tile boundary,
			// so 110 becomes 96. At speeds below 8 the racer lands; at 8 or more it bounces back
			// at half speed, so 12 becomes -6.
			if (TileMap.hasFlag(x, y, 2) && velocityY > 4) {
				y = TileMap.snapToTile(y);
				if (velocityY < 8) {
					state = 2;
					velocityY = 0;
					if (velocityX == 0 && RaceGame.playerIndex == slot) {
						RaceGame.sendPlayerState(false);
					}
				} else {
					bounced = true;
					state = 3;
					velocityY = -(velocityY >> 1);
				}
			}
			// Per-character gravity is added only while speed is below 20, which caps the fall
			// speed.
			if (velocityY < 20) {
				velocityY += gravity[index];
			}
			break;

		case 5:
			frame = 1;
			int l1 = velocityX <= 0 ? -1 : 1;
			if (l1 > 0 && TileMap.hasFlag((x + 16) - 2, y - 1, 4)) {
				velocityX = 0;
			}
			if (l1 < 0 && TileMap.hasFlag((x - 16) + 2, y - 1, 8)) {
				velocityX = 0;
			}
			x += velocityX;
			distance += velocityX;
			y += velocityY;
			// Landing from a knockback stops the racer completely, back in state 1.
			if (TileMap.hasFlag(x, y, 2) && velocityY > 4) {
				y = TileMap.snapToTile(y);
				state = 1;
				velocityX = 0;
				velocityY = 0;
				if (RaceGame.playerIndex == slot) {
					RaceGame.sendPlayerState(false);
				}
			}
			// Knockback uses a fixed gravity of 2.
			if (velocityY < 20) {
				velocityY += 2;
				return;
			}
			break;
		}
	}

	/**
	 * Anchor 33 is Graphics.BOTTOM | HCENTER, so (x, y) is the sprite's bottom centre; when facing
	 * left the image is mirrored.
	 */
	public final void paint(Graphics g) {
		System.out.println("paint char");
		if (disabled) {
			frame = 2;
		}
		if (flashTimer > 0) {
			frame = 2;
		}
		if (facing > 0) {
			g.drawImage(sprites[index][frame], x, y, 33);
		} else {
			g.drawRegion(sprites[index][frame],0, 0, sprites[index][frame].getWidth(), sprites[index][frame].getHeight(), Sprite.TRANS_MIRROR, x, y, 33);
		}
	}

	/**
	 * Copies only index, position and frame; every other field keeps its constructor default, such
	 * as state 1 and pendingHit -1.
	 */
	public final Hero copy() {
		Hero hero = new Hero(index);
		hero.x = x;
		hero.y = y;
		hero.frame = frame;
		return hero;
	}

}
