/*
 * Drives one fish through a numbered state machine: it patrols or heads home, spots a nearby lure,
 * chases and nibbles it, and once hooked follows the line until it flies to its angler and scores.
 * The game loop calls update once per frame with per-player lure, rod tip and line arrays, then
 * calls draw. Both read the static LevelScene, GameHud and GameScreen, and state decides which
 * branch runs and whether the fish is drawn. loadSprite must run before reset or update, since
 * they use sprite and kind. Every Animator it creates is kept in a shared list so releaseAll can
 * free them together.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CharacterActor
{
	/**
	 * Index into actFlags and drawFlags as well as the switch in update; setState is the only path
	 * here that also keeps moving in step.
	 */
	public int state;

	/**
	 * Indexed by state: only states 0, 1 and 12 let the fish notice a lure.
	 */
	private static boolean[] actFlags = {true, true, false, false, false, false, false, false, false, false, false, false, true};
	/**
	 * Indexed by state: states 7 and 11 are neither drawn nor checked for lures; every other state
	 * is.
	 */
	private static boolean[] drawFlags = {true, true, true, true, true, true, true, false, true, true, true, false, true};
	public int weight;
	public int strength;
	/**
	 * Milliseconds a nibble lasts before the fish lets go, re-rolled on each reset.
	 */
	private int attackLimit;
	private int attackTimer;
	public int kind;
	/**
	 * True while following the patrol line; false while heading back to home after any state other
	 * than 0 or 8.
	 */
	private boolean moving;
	public int posX;
	private int minX;
	private int maxX;
	public int posY;
	private int startY;
	private int endY;
	/**
	 * Set by setPosition and used both as the point to return to and as the respawn anchor.
	 */
	private int homeX;
	private int homeY;
	/**
	 * Straight-line y during the flight, before the arc is added.
	 */
	private int baseY;
	private int direction;
	/**
	 * Angle on a 256-step circle, held shifted left by 8 when nonzero, which is the form draw
	 * hands to Animator.setRotation.
	 */
	private int rotation;
	/**
	 * Milliseconds into the current patrol leg, against phaseLength.
	 */
	private int phaseTimer;

	private int phaseLength;

	private Animator sprite;

	private int animIndex;
	private int frameTimer;
	private int frameIndex;
	public int offsetX;
	public int offsetY;
	/**
	 * Start offset from the landing point, captured by aimAt and shrunk to zero over the 800 ms
	 * flight.
	 */
	private int flightOffsetX;
	private int flightOffsetY;
	private int baseRotation;
	private int flightTimer;
	public int targetIndex;
	/**
	 * Fallback target for the flight when targetIndex is not a valid player in mode 0.
	 */
	private int lastTarget;
	/**
	 * Shared by all instances; each constructor replaces it with a new generator seeded from the
	 * clock.
	 */
	private static Random random;
	private int waitTimer;
	private int slot;
	private int jumpAngle;
	/**
	 * Every Animator made by loadSprite, so releaseAll can free them all at once.
	 */
	private static Vector instances;

	public CharacterActor()
	{
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}

	/**
	 * setId selects one of the 28 rows below and also becomes kind, which indexes
	 * Constants.objectTypes everywhere else; a value outside 0..27 throws.
	 */
	public final void loadSprite(int setId)
	{
		int[][] spriteSets = {
			{589863, 589862, 589859, 589865, 589864, 589860, 589861, 589866},
			{589880, 589871, 589874, 589878, 589868, 589870, 589875, 589877},
			{589872, 589876, 589867, 589873, 589881, 589882, 589879, 589869},
			{655362, 589884, 589883, 655363, 655360, 589886, 589885, 655361},
			{655365, 655370, 655368, 655366, 655364, 655369, 655367, 655371},
			{655378, 655383, 655380, 655381, 655385, 655384, 655382, 655379},
			{786437, 786436, 786432, 786438, 786433, 786439, 786434, 786435},
			{720920, 720921, 720917, 720916, 720922, 720918, 720919, 720923},
			{720908, 720914, 720911, 720909, 720910, 720912, 720915, 720913},
			{786445, 786441, 786443, 786440, 786447, 786444, 786442, 786446},
			{786451, 786450, 786449, 786448, 786454, 786453, 786452, 786455},
			{983047, 917512, 917523, 917508, 917542, 917517, 983048, 983041},
			{851990, 851993, 851994, 851995, 851988, 851991, 851989, 851992},
			{917509, 917539, 917518, 917524, 983046, 917535, 917540, 917541},
			{983050, 917532, 917543, 917504, 917506, 917505, 917533, 983042},
			{917525, 917526, 983040, 917511, 983044, 917528, 917514, 917530},
			{917507, 917534, 917527, 917536, 917531, 917516, 917538, 1048594},
			{852003, 983043, 917510, 917519, 917513, 852005, 917529, 917520},
			{917522, 917537, 917521, 852004, 917522, 983045, 983049, 917515},
			{851968, 851969, 786460, 786465, 786462, 786458, 786464, 786467},
			{786457, 786466, 851970, 786456, 786463, 786459, 851971, 786461},
			{851986, 851981, 851987, 851983, 851985, 851984, 851982, 851980},
			{851974, 851972, 851978, 851975, 851973, 851976, 851979, 851977},
			{983076, 983083, 983082, 983080, 983077, 983078, 983081, 983079},
			{983088, 983085, 983091, 983086, 983087, 983084, 983089, 983090},
			{983094, 983099, 983095, 983093, 1048582, 1048577, 983098, 1048578},
			{983092, 1048581, 983097, 1048580, 983096, 1048579, 1048576, 1048583},
			{720906, 720904, 720903, 720905, 720907, 720901, 720902, 720900}
		};

		this.kind = setId;
		Animation[] frames = Assets.loadFrames(spriteSets[this.kind]);
		Animator animator = new Animator(frames, true);

		// Created on first use and set back to null by releaseAll.
		if (instances == null)
			instances = new Vector();
		instances.addElement(animator);

		this.sprite = animator;
	}

	/**
	 * Puts the fish back into patrol with a random facing, a random nibble window and a random
	 * starting frame. loadSprite must already have run.
	 */
	public final void reset(int index, int weight, int strength)
	{
		this.slot = index;
		this.weight = weight;
		this.strength = strength;
		this.waitTimer = 0;
		setState(0);

		lastTarget = 0;

		if (Math.abs(random.nextInt()) % 2 == 0)
		{
			direction = 1;
			animIndex = 1;
		}
		else
		{
			direction = -1;
			animIndex = 0;
		}

		// Window is column 7 give or take half of column 8: with 1000 and 400 the result lies in
		// 800..1199.
		attackLimit = Constants.objectTypes[kind][7] - Constants.objectTypes[kind][8] / 2 + Math.abs(random.nextInt()) % Constants.objectTypes[kind][8];

		attackTimer = 0;
		flightTimer = 0;
		frameIndex = 0;
		rotation = 0;
		frameTimer = 0;
		phaseTimer = 0;

		sprite.setFrame(animIndex, 1, true);
		int frameCount = sprite.getFrameCount();
		// The random start frame keeps fish of the same kind from animating in step.
		int randomFrame = Math.abs(random.nextInt()) % frameCount;
		sprite.reset(randomFrame);
	}

	/**
	 * Returns the index of the player who hooked this fish during this frame, or -1. All array
	 * arguments are indexed by player.
	 */
	public final int update(int deltaMs, int[] lureX, int[] lureY, boolean[] actionHeld, boolean[] lineFree, boolean[] lineBroken, boolean[] lureUnderWater, int[] rodTipX, int[] rodTipY)
	{
		int result = -1;

		int[] moveX = new int[LevelScene.playerCount];
		int[] moveY = new int[LevelScene.playerCount];
		for (int p = 0; p < LevelScene.playerCount; p++)
		{
			// Per-player chase step: deltaMs/5 but never past the lure. With deltaMs 40 the cap is
			// 8, so a lure 3 pixels away gives a step of 3.
			moveX[p] = deltaMs / 5 < Math.abs(posX - lureX[p]) ? deltaMs / 5 : Math.abs(posX - lureX[p]);
			moveY[p] = deltaMs / 5 < Math.abs(posY - lureY[p]) ? deltaMs / 5 : Math.abs(posY - lureY[p]);
		}

		sprite.advance(deltaMs);

		// Lure detection runs before the switch, so a fish that switches to chase moves in this
		// same frame. When several players qualify, the last one in the loop wins.
		if (drawFlags[state])
		{
			for (int team = 0; team < LevelScene.playerCount; team++)
			{
				if (actFlags[state])
				{
					// A player whose lure is already being nibbled is ignored by every other fish.
					if (!LevelScene.players[team].nibbled)
					{
						int teamX = lureX[team];
						int teamY = lureY[team];

						int lureType = LevelScene.players[team].lureType;
						// Half-width of the detection box, as a percentage of 32 taken from the
						// column for this player's lure type. A value of 75 gives 24, so the box
						// is 48 pixels wide.
						int range = 32 * Constants.objectTypes[kind][9 + lureType] / 100;

						boolean nearby = false;
						if (teamX >= posX - range && teamX < posX + range && teamY >= posY - range && teamY < posY + range)
							nearby = true;

						if (nearby && lineFree[team] && !lineBroken[team])
						{
							targetIndex = team;
							lastTarget = targetIndex;
							setState(2);
						}
					}
				}
			}
		}

		switch (state)
		{
			case 0:

			{
				targetIndex = -1;
				phaseTimer += deltaMs;

				boolean needFlip = false;

				// Not patrolling: the fish steps back toward home once every 30 ms.
				if (!moving)
				{
					if (sprite.isFinished())
						sprite.setFrame(animIndex, 1, true);

					if (phaseTimer > 30)
					{
						phaseTimer = 0;

						// Above the water line the fish first sinks by 6 and drifts 1 to the right
						// per step.
						if (posY < LevelScene.map.waterLine)
						{
							posX++;
							posY += 6;
						}
						else
						{
							int diffX = homeX - posX;
							int diffY = homeY - posY;

							// If home lies behind the fish, it plays the turn clip (2 or 3) and
							// enters state 8 instead of stepping.
							if (diffX > 0 && direction == -1)
							{
								animIndex = 3;
								needFlip = true;
							}
							else if (diffX < 0 && direction == 1)
							{
								animIndex = 2;
								needFlip = true;
							}
							else
							{
								// One pixel per axis per step. On reaching home, patrol resumes
								// halfway along its leg.
								if (diffX != 0)
									posX += diffX > 0 ? 1 : -1;
								if (diffY != 0)
									posY += diffY > 0 ? 1 : -1;
								if (diffX == 0 && diffY == 0)
								{
									moving = true;
									phaseTimer = phaseLength / 2;
								}
								// Leaves the switch at once, skipping the flip check below for
								// this step.
								break;
							}
						}
					}
				}
				else
				{
					int startX, startY, endX, endY;
					if (direction == -1)
					{
						startX = maxX;
						startY = this.endY;
						endX = minX;
						endY = this.startY;
					}
					else
					{
						startX = minX;
						startY = this.startY;
						endX = maxX;
						endY = this.endY;
					}

					// Linear interpolation along the leg. With minX 100, maxX 200, phaseTimer 250
					// and phaseLength 500, posX is 150.
					posX = startX + (endX - startX) * phaseTimer / phaseLength;
					posY = startY + (endY - startY) * phaseTimer / phaseLength;

					// phaseTimer keeps growing past phaseLength, so posX overshoots the end bound;
					// that overshoot triggers the turn.
					if (direction == -1)
					{
						if (posX < minX)
						{
							animIndex = 3;
							needFlip = true;
						}
					}
					else
					{
						if (posX > maxX)
						{
							animIndex = 2;
							needFlip = true;
						}
					}
				}

				if (needFlip)
				{
					// Zeroing phaseTimer makes the next leg start at its own beginning once the
					// turn ends.
					phaseTimer = 0;
					sprite.setFrame(animIndex, 1, true);
					setState(8);
				}
				else if (sprite.isFinished())
				{
					sprite.setFrame(animIndex, 1, true);
				}
				break;
			}

			case 2:
				// The fish gives up and swims off if the line is taken, the lure has left the
				// water or the line is broken.
				if (!lineFree[targetIndex] || !lureUnderWater[targetIndex] || lineBroken[targetIndex])
				{

					setState(3);
					break;
				}

				// Within 2 pixels on both axes counts as reaching the lure.
				if (posX > lureX[targetIndex] - 2 && posX < lureX[targetIndex] + 2 && posY > lureY[targetIndex] - 2 && posY < lureY[targetIndex] + 2)
				{
					attackTimer = 0;
					prepareAttack();
					break;
				}

				// The fish moves horizontally only while facing the lure; otherwise it starts a
				// turn. The vertical step below still applies in this frame.
				if (lureX[targetIndex] < posX)
				{
					if (direction == -1)
					{
						posX -= moveX[targetIndex];
					}
					else
					{
						phaseTimer = 0;

						animIndex = 2;
						sprite.setFrame(animIndex, 1, true);
						setState(8);
					}
				}

				if (lureX[targetIndex] > posX)
				{
					if (direction == 1)
					{
						posX += moveX[targetIndex];
					}
					else
					{
						phaseTimer = 0;

						animIndex = 3;
						sprite.setFrame(animIndex, 1, true);
						setState(8);
					}
				}

				if (lureY[targetIndex] < posY)
					posY -= moveY[targetIndex];
				else if (lureY[targetIndex] > posY)
					posY += moveY[targetIndex];
				break;

			case 3:
				// Keeps swimming straight at deltaMs/5 until it is more than a quarter screen
				// width from the lure. It then falls back to state 0, which sends it home because
				// moving was cleared.
				if (posX <= lureX[targetIndex] + (GameCanvas.getScreenWidth() >> 2) && posX >= lureX[targetIndex] - (GameCanvas.getScreenWidth() >> 2))
				{

					if (direction == 1)
						posX += deltaMs / 5;
					else
						posX -= deltaMs / 5;
				}
				else
				{
					setState(0);
				}
				break;

			case 4:
			{
				// Out of the water, the fish sits on the lure and re-aims at the rod tip each
				// frame. Reaching fishZoneTop or deeper hands it back to state 6.
				offsetX = -2621440;

				posX = lureX[targetIndex];
				posY = lureY[targetIndex];
				int aimOffset = 192;

				if (posY >= LevelScene.fishZoneTop)
				{
					setState(6);
				}
				else if (posY < LevelScene.map.waterLine)
				{

					// Close to the rod tip and below it, the aim offset becomes the horizontal
					// distance instead of 192.
					if (posX - rodTipX[targetIndex] < 32 && posY > rodTipY[targetIndex])
						aimOffset = posX - rodTipX[targetIndex];
				}

				if (kind == 27)
					aimOffset += 48;

				aimAt(aimOffset, rodTipX, rodTipY);
				break;
			}

			case 5:
			{
				boolean done = false;

				// The nibble lasts only while the lure stays usable and the player has no fish
				// hooked.
				if (lureUnderWater[targetIndex] && !lineBroken[targetIndex] && lineFree[targetIndex] && LevelScene.players[targetIndex].hookedFish == -1)
				{
					if (attackTimer < attackLimit)
					{
						attackTimer += deltaMs;
						// Sets nibbled, which stops other fish from targeting this player (see the
						// detection loop above).
						LevelScene.players[targetIndex].nibbled = true;

						posX = lureX[targetIndex];
						posY = lureY[targetIndex];

						// Pressing action inside the window hooks the fish. Clearing lineFree
						// makes other fish drop or ignore this line.
						if (actionHeld[targetIndex])
						{
							result = targetIndex;

							lineFree[targetIndex] = false;

							animIndex = 6;
							sprite.setFrame(animIndex, -1, true);
							frameTimer = 0;
							frameIndex = 0;

							setState(6);
						}
						else if (!GameHud.leftMeterVisible && targetIndex == 0)
						{
							GameHud.setMeterReady();
							GameHud.hideRightMeter();
						}
					}
					else
					{
						done = true;
					}
				}
				else
				{
					done = true;
				}

				if (done)
				{
					// The HUD meter is tied to player 0 only.
					if (targetIndex == 0)
						GameHud.hideLeftMeter();

					phaseTimer = 0;

					if (direction == -1)
						animIndex = 0;
					else
						animIndex = 1;

					sprite.setFrame(animIndex, 1, true);
					setState(3);
				}
				break;
			}

			case 6:
				// Columns 19 to 28 of the kind's row give ten frame durations that are cycled
				// through in turn. The frame only advances once frameTimer passes the current one.
				if (frameTimer > Constants.objectTypes[kind][19 + frameIndex])
				{
					frameTimer %= Constants.objectTypes[kind][19 + frameIndex];
					frameIndex++;
					frameIndex %= 10;

					// Shake grows with strength: strength 600 gives (7+2)*5 = 45 horizontally and
					// (4+1)*5 = 25 vertically.
					int shakeX = FixedMath.shake((7 + strength / 300) * 5);
					int shakeY = FixedMath.shake((4 + strength / 400) * 5);

					offsetX = -shakeX;
					offsetY = -shakeY;

					// Leaving the middle band, either the top eighth or below six eighths,
					// switches the fish to state 10.
					if (posY < LevelScene.fishZoneTop + (LevelScene.fishZoneBottom - LevelScene.fishZoneTop) / 8 || posY > LevelScene.fishZoneTop + (LevelScene.fishZoneBottom - LevelScene.fishZoneTop) * 6 / 8)
					{
						setState(10);
					}
				}

				offsetX -= 1310720;

				posX = lureX[targetIndex];
				posY = lureY[targetIndex];
				jumpAngle = 192;

				if (kind == 27)
					jumpAngle += 64;

				aimAt(jumpAngle, rodTipX, rodTipY);

				// Added after the check, so this frame's time only counts from the next frame on.
				frameTimer += deltaMs;
				break;

			case 8:
			{
				// Waits for the turn clip to end (or a negative duration) before flipping
				// direction. Since state 8 keeps moving, the fish resumes whatever it was doing in
				// state 0.
				if (sprite.isFinished() || 0 > sprite.getDuration())
				{
					if (direction == -1)
					{
						direction = 1;
						animIndex = 1;
					}
					else
					{
						direction = -1;
						animIndex = 0;
					}
					sprite.setFrame(animIndex, 1, true);
					setState(0);
				}
				break;
			}

			case 9:
			{
				// Mode 1 always flies to player 0. In mode 0, any index other than 0 or 1 falls
				// back to lastTarget.
				if (GameScreen.mode == 1 && targetIndex != 0)
				{
					targetIndex = 0;
				}
				else if (GameScreen.mode == 0 && targetIndex != 0 && targetIndex != 1)
				{
					targetIndex = lastTarget;
				}

				if (flightTimer < 800)
					flightTimer += deltaMs;

				// Rotation eases from baseRotation to 192 over 800 ms; flightTimer stops adding
				// once it reaches 800.
				rotation = baseRotation + (192 - baseRotation) * flightTimer / 800;
				rotation <<= 8;

				int targetX;
				targetX = LevelScene.players[targetIndex].posX - sprite.getSpanX() / 2;

				if (kind == 27)
					targetX = LevelScene.players[targetIndex].posX;
				else if (kind == 8 || kind == 22)
					targetX -= sprite.getSpanX() / 2;

				// x slides from target plus flightOffsetX to the target. With an offset of 100 and
				// flightTimer 400, it is target plus 50.
				if (posX != targetX)
					posX = targetX + flightOffsetX - flightOffsetX * flightTimer / 800;

				if (baseY != LevelScene.players[targetIndex].posY)
					baseY = LevelScene.players[targetIndex].posY + flightOffsetY - flightOffsetY * flightTimer / 800;

				if (flightOffsetX == 0)
					flightOffsetX = 1;

				// Since posX minus targetX equals flightOffsetX times (1 - t/800), arcAngle runs
				// from 0 up to 128 over the flight.
				int arcAngle = 128 - 128 * (posX - targetX) / flightOffsetX;
				int wave = Trig.sin(arcAngle);
				int arcHeight = -80;
				posY = baseY + (arcHeight * wave >> 10);

				// The fish keeps flying while still to the right of the landing point; arriving
				// scores it.
				if (posX > targetX)
					break;

				// The catch only counts while time remains on the clock, but the fish retires
				// either way.
				if (GameHud.timeLeft > 0)
				{
					if (targetIndex == 0)
						PuzzleBoard.queueFill(kind);

					GameHud.addScore(targetIndex, weight);

					LevelScene.players[targetIndex].bob.restart();
					LevelScene.players[targetIndex].setPose(4);
					LevelScene.players[targetIndex].state = 7;

					GameHud.pendingHit = true;

					{
						Rope angler = LevelScene.players[targetIndex];
						angler.popupX = posX;
						angler.popupY = posY;
						angler.popupFish = slot;
						angler.popupRise.start(GameCanvas.getScreenHeight() / 8, 750, true, 2);
						angler.popupVisible = true;
					}
				}

				retire();
				break;
			}

			case 10:
			{

				posX = lureX[targetIndex];
				posY = lureY[targetIndex];
				jumpAngle = 192;

				if (kind == 27)
					jumpAngle += 64;

				aimAt(jumpAngle, rodTipX, rodTipY);

				if (posY < LevelScene.fishZoneTop + (LevelScene.fishZoneBottom - LevelScene.fishZoneTop) / 8)
				{
					// Applies one of two fixed impulses to the angler's first rope node, chosen by
					// whether the fish is in the top eighth of the zone.
					LevelScene.physicsWorld.push(LevelScene.players[targetIndex].nodeVertices[0], 2621440, -3932160);
				}
				else
				{
					LevelScene.physicsWorld.push(LevelScene.players[targetIndex].nodeVertices[0], 3932160, -1310720);
				}

				if (posY < LevelScene.map.waterLine)
				{
					setState(4);
				}
				break;
			}

			case 11:

				// Hidden wait before respawning; kind 27 respawns at once. The threshold is taken
				// from GameHud.scores[0].
				waitTimer += deltaMs;

				if (waitTimer > GameHud.scores[0] || kind == 27)
				{
					frameTimer = 0;
					flightTimer = 0;
					frameIndex = 0;
					rotation = 0;
					attackTimer = 0;
					phaseTimer = 0;
					direction = -1;

					// Respawns to the right of home, 182 or 1092 pixels away, and swims back left.
					if (kind == 27)
						posX = homeX + 182;
					else
						posX = homeX + 1092;
					posY = homeY;

					animIndex = 0;
					sprite.setFrame(animIndex, -1, true);
					setState(12);
				}
				break;

			case 12:
				// Moves left deltaMs/16 per frame, so 32 ms moves it 2. Passing home snaps it
				// there and restarts it through reset.
				posX -= deltaMs / 16;

				if (homeX > posX)
				{
					waitTimer = 0;

					posX = homeX;

					reset(slot, weight, strength);
					setState(0);
				}
				break;
		}
		return result;
	}

	/**
	 * Starts the nibble: shows the player 0 meter if it is hidden and plays the bite clip that
	 * matches the facing.
	 */
	private void prepareAttack()
	{
		if (!GameHud.leftMeterVisible && targetIndex == 0)
		{
			GameHud.setMeterReady();
			GameHud.hideRightMeter();
		}

		if (direction == -1)
			animIndex = 4;
		else
			animIndex = 5;
		sprite.setFrame(animIndex, -1, true);

		setState(5);
	}

	/**
	 * Turns the fish to face the rod tip plus offset and records the start of a later flight.
	 * slope is |dx/dy| scaled by 1024, or 99999 when dy is 0.
	 */
	private void aimAt(int offset, int[] rodTipX, int[] rodTipY)
	{
		int dx = posX - rodTipX[targetIndex];
		int dy = posY - rodTipY[targetIndex];

		int slope = 99999;
		if (dy != 0)
			slope = (dx << 10) / dy;
		if (slope < 0)
			slope = -slope;

		int angle = 0;
		int lo = 32;
		int hi = 63;

		// binary search of the tangent table for the angle matching the slope
		while (angle < hi - 1)
		{
			if (slope > Trig.tangents[lo])
			{
				angle = lo;
				lo = angle + hi >> 1;
			}
			else
			{
				if (slope < Trig.tangents[lo])
				{
					hi = lo;
					lo = angle + hi >> 1;
				}
				else
				{
					angle = lo;
					break;
				}
			}
		}

		// Maps the first-quadrant angle into 0..255 by the signs of dx and dy. The mask turns an
		// angle of 0 in the last case into 0 rather than 256.
		if (dx >= 0)
		{
			if (dy >= 0)
				rotation = angle;
			else
				rotation = 128 - angle;
		}
		else
		{
			if (dy < 0)
				rotation = angle + 128;
			else
				rotation = 256 - angle & 0xFF;
		}

		// Wraps to one turn: 100 plus 192 is 292, which becomes 36.
		rotation = (rotation + offset) % 256;
		baseRotation = rotation;
		rotation <<= 8;

		// Measured against the same landing x that state 9 uses for this kind.
		if (kind == 27)
			flightOffsetX = posX - LevelScene.players[targetIndex].posX;
		else
			flightOffsetX = posX - (LevelScene.players[targetIndex].posX - sprite.getSpanX() / 2);

		// A zero offset would divide by zero in the arc formula of state 9.
		if (flightOffsetX == 0)
			flightOffsetX = 1;
		flightOffsetY = posY - LevelScene.players[targetIndex].posY;

		flightTimer = 0;
		baseY = posY;
	}

	/**
	 * Frees the sprite's cells. Mode 1 goes to the respawn wait (11); other modes go to state 7,
	 * which is neither drawn nor checked for lures.
	 */
	public final void retire()
	{
		sprite.releaseCells();

		if (GameScreen.mode == 1)
			setState(11);
		else
			setState(7);
	}

	/**
	 * Frees the cells, clears rotation and sends the fish swimming off in state 3 with its walking
	 * clip.
	 */
	public final void resumeWalking()
	{
		sprite.releaseCells();

		phaseTimer = 0;

		if (direction == -1)
			animIndex = 0;
		else
			animIndex = 1;

		rotation = 0;

		sprite.setFrame(animIndex, 1, true);
		setState(3);
	}

	// Round over: a fish that is approaching or nibbling a lure lets go of it and swims off.
	public final void finishAttack()
	{
		if (state == 2 || state == 5)
			resumeWalking();
	}

	public final void draw(Graphics g, int camX, int camY, int viewW, int viewH)
	{
		// States 6 and 10 take their position from the physics node at the end of the player's
		// line, so the fish follows the rope as simulated.
		if (drawFlags[state])
		{
			if (state != 9 && (state == 6 || state == 10))
			{
				posX = FixedMath.toInt(LevelScene.physicsWorld.posX[LevelScene.players[targetIndex].nodeVertices[0]]);
				posY = FixedMath.toInt(LevelScene.physicsWorld.posY[LevelScene.players[targetIndex].nodeVertices[0]]);
			}

			int drawX = posX - camX;
			int drawY = posY - camY;

			// Cell width and height serve as the margin for the off-screen cull test.
			int halfW = sprite.getCellWidth();
			int halfH = sprite.getCellHeight();

			// The rotation setting is static on Animator, so it is cleared after drawing to keep
			// it off other sprites.
			if (rotation != 0)
				Animator.setRotation(rotation);

			int drawPx = GameController.scaleUp(drawX);
			int drawPy = GameController.scaleUp(drawY);

			if (drawPx + halfW >= 0 && drawPx - halfW < viewW && drawPy + halfH >= 0 && drawPy - halfH < viewH)
				sprite.draw(g, drawPx, drawPy);

			// A "!" marks a nibbling fish, drawn viewH/32 above it.
			if (state == 5)
				GameHud.bigFont.drawString(g, "!", GameController.scaleUp(drawX), GameController.scaleUp(drawY) - (viewH >> 5), Graphics.BOTTOM | Graphics.HCENTER);

			if (rotation != 0)
				Animator.setRotation(0);

			// Restores a full-view clip after a state 9 draw.
			if (state == 9)
				g.setClip(0, 0, viewW, viewH);
		}
	}

	/**
	 * Sets the home point as well as the position, so this should come before setPatrol for a fish
	 * that returns home.
	 */
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		homeX = x;
		homeY = y;
	}

	/**
	 * x bounds are sorted, but the y values stay in call order as startY and endY.
	 */
	public final void setPatrol(int px1, int py1, int px2, int py2)
	{
		if (px1 < px2)
		{
			minX = px1;
			maxX = px2;
		}
		else
		{
			minX = px2;
			maxX = px1;
		}
		startY = py1;
		endY = py2;

		// The leg lasts as many milliseconds as LevelScene.toPixels gives for the bounds'
		// horizontal plus vertical span. The start is random so fish are not in step.
		phaseLength = LevelScene.toPixels(Math.abs(maxX - minX) + Math.abs(startY - endY));
		phaseTimer = Math.abs(random.nextInt()) % phaseLength;
		moving = true;
	}

	/**
	 * Only states 0 and 8 keep moving; any other state clears it, so a later return to state 0
	 * first walks the fish home.
	 */
	public final void setState(int newState)
	{
		state = newState;

		if (state != 0 && state != 8)
			moving = false;
	}

	// --- Static resource management ---

	public static void releaseAll()
	{
		if (instances != null)
		{
			for (int i = 0; i < instances.size(); i++)
			{
				((Animator) instances.elementAt(i)).release();
			}
			instances = null;
		}
	}
}
