/*
 * Runs one match on top of a LevelScene: it loads its sprites in numbered stages, steps a phase
 * machine from update(), integrates a point-and-link physics world, and draws an overlay panel for
 * the current phase. The phases are 0 (start), 1 (walk-in intro), 2 (countdown), 3 (play), 4
 * (timed message), 5 and 7 (score panels) and 6 (hint text). A phase change is requested by
 * setting pendingPhase, and the next update() applies it, along with the overlay, music and soft
 * keys for that phase. handleKey and handlePointer only record key bits and a queued command, and
 * update() consumes them on its next call. Much of the state is static and shared with LevelScene,
 * GameHud and GameController.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
	/**
	 * Mode 0 compares GameHud.scores[0] against scores[1] and keeps wins; any other mode counts up
	 * a single score on overlay 5.
	 */
	public static int mode;
	public static BitmapFont titleFont;
	public static BitmapFont bodyFont;
	public static BitmapFont smallFont;
	private static String[] labels;
	public static boolean playerWon;
	private static Animator[] numberSprites;
	private Scroller fader;
	private static Animator barSprite;
	private static boolean leftLeads;
	public static int lureLevel;
	public static int lineLevel;
	public static int rodLevel;
	/**
	 * Shared scene that owns the level, the players and the physics world; created once in the
	 * constructor.
	 */
	public static LevelScene arena;
	private GameController host;
	/**
	 * Set by requestRestart; the next start() consumes it to reinitialise the level and restart
	 * from phase 1.
	 */
	private static boolean resetPending;
	private int filledBefore;
	public static boolean resultsMusicPending;
	public static boolean musicRestartPending;
	/**
	 * Bits of direction and centre keys currently held: 1 left, 2 right, 4 up, 8 down, 16 centre.
	 */
	private int keysPressed;
	/**
	 * Same bits, set on press and cleared only when a tick consumes them, so a press and release
	 * between two ticks is still seen once.
	 */
	private int keysLatched;
	/**
	 * Command waiting for update(), or -1; a centre press copies defaultKey here.
	 */
	private int queuedKey;
	/**
	 * Command the centre key triggers in the current phase, as chosen by bindSoftKeys; -1 means
	 * the centre key queues nothing.
	 */
	private int defaultKey;
	/**
	 * Current phase, or -1 before any phase has started.
	 */
	public static int phase;
	/**
	 * Phase to enter on the next update(), or -1 when no change is waiting.
	 */
	private int pendingPhase;
	/**
	 * Milliseconds gathered since the last logic tick.
	 */
	private int tickAccum;
	private boolean cheatsEnabled;
	private boolean refreshPending;
	/**
	 * Physics clock: total milliseconds fed to simulate, and the time up to which fixed 60 ms
	 * steps have run.
	 */
	private static int elapsedMs = 0;
	private static int lastStepMs = 0;
	private static int stepIntervalMs = 60;
	/**
	 * Horizontal offset and vertical bob added to the walkers drawn by drawSprites.
	 */
	private static Scroller walkTween = new Scroller();
	private static Scroller bobTween = new Scroller();
	private static Animator playerBodySprite;
	private static Animator playerFaceSprite;
	private static Animator enemyBodySprite;
	private static Animator enemyFaceSprite;
	/**
	 * Step of the walk-in or walk-off sequence that updateSubPhase runs; 3 makes it finish at
	 * once.
	 */
	private int subPhase;
	public static boolean walkersShown = false;
	public static Animator[] icons;
	/**
	 * Which overlay render draws (0 means none); set by enterScreen and reset to 0 when a
	 * countdown runs out.
	 */
	private int screenMode;
	private static String titleText;
	/**
	 * Milliseconds left on a timed overlay; advance() ends the overlay when it reaches zero.
	 */
	private int countdown;
	private Scroller slideTween;
	private static Animator bannerSprite;
	/**
	 * Count-up state for overlay 5: displayedScore climbs from 0 toward targetScore as scoreTicks
	 * grows, and scoreFinished is set once it arrives.
	 */
	private int targetScore;
	private int displayedScore;
	private int scoreTicks;
	private boolean scoreFinished;
	private Animator[] frameSprites;
	/**
	 * Inner margin of the frame panels: half the height of the first frame piece.
	 */
	private int borderPadding;
	private String hintText;
	private static String[] resultLabels;
	/**
	 * Every Animator made by loadSprite, kept so releaseResources can release them together.
	 */
	private static Vector loadedSprites;
	public static GameScreen instance;

	/**
	 * Stores the fonts in static fields shared by all drawing code, creates the LevelScene and
	 * records this object as instance, which pause() uses.
	 */
	public GameScreen(GameController host, BitmapFont titleFont, BitmapFont smallFont, BitmapFont bodyFont)
	{
		fader = new Scroller();
		queuedKey = -1;
		defaultKey = -1;
		slideTween = new Scroller();
		this.host = host;
		GameScreen.titleFont = titleFont;
		GameScreen.bodyFont = bodyFont;
		GameScreen.smallFont = smallFont;
		GameHud.setFonts(bodyFont, titleFont);
		arena = new LevelScene();
		instance = this;
	}

	/**
	 * Stages below 8 are handled by the scene; stages 8 to 13 each load one group of this screen's
	 * assets, and stage 13 clears both phase fields so nothing is running until start().
	 */
	public final void loadStage(int stage)
	{
		if (stage < 8)
		{
			arena.runStage(stage);
		}
		else
		{
			switch (stage - 8)
			{
			case 0:
				playerBodySprite = loadSprite(524374, false);
				playerFaceSprite = loadSprite(524372, false);
				break;

			case 1:
				enemyBodySprite = loadSprite(589849, false);
				enemyFaceSprite = loadSprite(589848, false);
				break;

			case 2:
				// One icon per entry of GameController.characterImageIds, in the same order, so a
				// card index can pick its icon directly.
				icons = new Animator[GameController.characterImageIds.length];

				for (int i = 0; i < GameController.characterImageIds.length; i++)
				{
					icons[i] = loadSprite(GameController.characterImageIds[i], false);
				}
				break;

			case 3:
				barSprite = loadSprite(720899, false);
				titleText = GameCanvas.readString(131097);
				// Three countdown digits; render and advance choose one by countdown / 550.
				numberSprites = new Animator[3];
				numberSprites[0] = loadSprite(1048589, false);
				numberSprites[1] = loadSprite(1048590, false);
				numberSprites[2] = loadSprite(1048591, false);
				break;

			case 4:
				bannerSprite = loadSprite(851999, true);

				// The nine pieces of the panel frame.
				int[] borderParts = new int[]
				{
					589824,
					524396,
					524402,
					524383,
					589832,
					524401,
					589835,
					589828,
					524399
				};

				// Frame pieces are built directly rather than through loadSprite, so they are not
				// in loadedSprites.
				frameSprites = new Animator[borderParts.length];

				for (int i = 0; i < borderParts.length; i++)
				{
					frameSprites[i] = new Animator(Assets.loadFrames(borderParts[i]), false);
				}

				borderPadding = frameSprites[0].getSpanY() >> 1;
				break;

			case 5:
				pendingPhase = -1;
				phase = -1;
				break;
			}
		}
	}

	/**
	 * Releases every tracked sprite and drops the references to loaded strings and sprites so a
	 * later loadStage run can rebuild them; the scene is released last.
	 */
	public final void releaseResources()
	{
		if (loadedSprites != null)
		{
			for (int i = 0; i < loadedSprites.size(); i++)
			{
				((Animator)loadedSprites.elementAt(i)).release();
			}

			loadedSprites = null;
		}

		playerBodySprite = null;
		playerFaceSprite = null;
		enemyBodySprite = null;
		enemyFaceSprite = null;
		icons = null;
		numberSprites = null;
		SnowEffect.releaseBuffers();
		barSprite = null;
		bannerSprite = null;
		titleText = null;
		labels = null;
		hintText = null;
		arena.releaseResources();
	}

	/**
	 * When a restart was requested this reinitialises the level and queues phase 1, which the next
	 * update() enters; the label strings are reloaded on every call since releaseResources drops
	 * them.
	 */
	public final void start()
	{
		if (resetPending)
		{
			resetPending = false;
			arena.initLevel();
			GameHud.resetScroll();
			pendingPhase = 1;
			walkersShown = true;
			enterScreen(0);
		}

		labels = new String[3];
		labels[0] = GameCanvas.readString(131104);
		labels[1] = GameCanvas.readString(131105);
		labels[2] = GameCanvas.readString(10);
		clearKeys();
		bindSoftKeys();
	}

	/**
	 * Returns 0 to carry on; 1 when the pause command is queued; and 2, 16 or 18 when a key leaves
	 * the results, which also sets phase to -1 in the 2 and 18 cases. A frame that applies a phase
	 * change does nothing else.
	 */
	public final int update(int elapsed)
	{
		if (pendingPhase != -1)
		{
			// The old overlay is cleared first so a phase that sets none (3 or 6 in mode 1, for
			// example) starts with a bare level.
			enterScreen(0);

			switch (pendingPhase)
			{
			case 1:
				beginPhase(true);

				if (mode == 0)
				{
					enterScreen(1);
				}
				else
				{
					GameController.freePlayBest = GameController.freePlayRecord;
				}

				break;

			case 2:
				enterScreen(2);
				break;

			case 3:
				// Board fill count at the start of play; the results compare against it to see
				// whether anything new was filled.
				filledBefore = PuzzleBoard.countFilled();
				break;

			case 4:
				enterScreen(3);
				break;

			case 5:
				beginPhase(false);

				if (mode == 0)
				{
					playerWon = false;
					int outcome;

					// Outcome 0 is a win, 1 a loss and 2 a tie; a tie adds to neither win count,
					// but both match scores are still added to the running totals.
					if (GameHud.scores[0] > GameHud.scores[1])
					{
						outcome = 0;
						playerWon = true;
					}
					else if (GameHud.scores[0] == GameHud.scores[1])
					{
						outcome = 2;
					}
					else
					{
						outcome = 1;
					}

					if (outcome == 0)
					{
						GameController.wins[0]++;
					}
					else if (outcome == 1)
					{
						GameController.wins[GameController.opponentSlot]++;
					}

					GameController.scores[0] += GameHud.scores[0];
					GameController.scores[GameController.opponentSlot] += GameHud.scores[1];

					if (mode == 0)
					{
						// Whole seconds only: e.g. 125400 ms of play adds 125 and drops the 400
						// ms.
						Stats.playTimeSeconds += Stats.playTimeMillis / 1000;

						switch (outcome)
						{
						case 1:
							Stats.matchesLost++;
							break;

						case 2:
							Stats.draws++;
							break;

						default:
							Stats.matchesWon++;
							break;
						}
					}

					enterScreen(4);
				}
				else
				{
					enterScreen(5);
				}

				break;

			case 6:
				enterScreen(6);
				break;

			case 7:
				if (mode == 0)
				{
					enterScreen(4);
				}
				else
				{
					enterScreen(5);
				}

				break;
			}

			// The phase is switched only after its overlay is set, so the music and soft keys
			// below see the new phase.
			phase = pendingPhase;
			pendingPhase = -1;

			// Clearing the music id forces the intro track to start again even if the same id is
			// already playing.
			if (musicRestartPending && phase == 1)
			{
				musicRestartPending = false;
				GameController.currentMusicId = -1;
			}

			switch (phase)
			{
			case 1:
				// Phase 1 and phase 5 start the same track id, passing -1 and 1 as the second
				// argument; nothing restarts if it is already the current one.
				int introMusicId = 196608;

				if (GameController.currentMusicId != introMusicId)
				{
					GameController.currentMusicId = introMusicId;
					GameCanvas.startMusic(introMusicId, -1);
				}

				break;

			case 5:
				int resultsMusicId = 196608;

				if (GameController.currentMusicId != resultsMusicId)
				{
					GameController.currentMusicId = resultsMusicId;
					GameCanvas.startMusic(resultsMusicId, 1);
				}

				break;
			}

			// Any key queued during the transition, a pause included, is dropped here.
			clearKeys();
			bindSoftKeys();
			return 0;
		}

		if (refreshPending)
		{
			bindSoftKeys();
			refreshPending = false;
		}

		// A queued command is consumed once; clearKeys also empties the held and latched bits, so
		// input starts fresh after any command.
		if (queuedKey != -1)
		{
			int key = queuedKey;
			clearKeys();

			// Pause is checked before every other command, so it works in any phase.
			if (key == 9)
			{
				return 1;
			}

			if (phase == 4 && key == 14)
			{
				countdown = 1;
			}

			if (phase == 6 && key == 15)
			{
				pendingPhase = -1;
				phase = -1;

				if (mode == 0)
				{
					return 2;
				}
				else
				{
					return 18;
				}
			}

			// On the score panels mode 0 only accepts command 15; other modes accept 23 to leave,
			// 13 to continue, and 14 to skip the count-up.
			if (phase == 5 || phase == 7)
			{
				if (mode == 0)
				{
					if (key == 15)
					{
						PuzzleBoard.applyFills();
						int count = PuzzleBoard.countFilled();

						// If applying the fills added nothing, the results end at once; one new
						// fill and several new fills show different hint texts in phase 6.
						if (filledBefore >= count)
						{
							pendingPhase = -1;
							phase = -1;
							return 2;
						}

						if (filledBefore + 1 == count)
						{
							hintText = GameCanvas.readString(196667);
						}
						else
						{
							hintText = GameCanvas.readString(196668);
						}

						pendingPhase = 6;
					}
				}
				else if (key == 23)
				{
					return 16;
				}
				else if (key == 13)
				{
					PuzzleBoard.applyFills();
					int count = PuzzleBoard.countFilled();

					if (filledBefore >= count)
					{
						pendingPhase = -1;
						phase = -1;
						return 18;
					}

					if (filledBefore + 1 == count)
					{
						hintText = GameCanvas.readString(196667);
					}
					else
					{
						hintText = GameCanvas.readString(196668);
					}

					pendingPhase = 6;
				}
				else if (key == 14)
				{
					// Twice the target in ticks makes advance compute 64 times the target, which
					// is over it unless the target is 0, so the count-up ends on the next tick.
					scoreTicks = targetScore << 1;
				}
			}

			if (phase == 1)
			{
				if (key == 14)
				{
					// Subphase 3 makes updateSubPhase return true, skipping the rest of the intro.
					subPhase = 3;
				}
			}

			if (phase == 2)
			{
				if (key == 14)
				{
					// A countdown of 1 runs out on the next tick, whose step is always at least 16
					// ms.
					countdown = 1;
				}
			}
		}

		tickAccum += elapsed;

		// Ticks wait for at least 16 ms; the time keeps adding up until then.
		if (tickAccum < 16)
		{
			return 0;
		}

		int step;

		// A long stall is capped: 500 ms gathered gives a 333 ms step, and the other 167 ms are
		// dropped when tickAccum is zeroed.
		if ((step = tickAccum) > 333)
		{
			step = 333;
		}

		tickAccum = 0;

		// Consumes the latch for one vertical direction per tick, up before down; the horizontal
		// pair below works the same way, left before right.
		if ((keysPressed & 4) != 0 || (keysLatched & 4) != 0)
		{
			keysLatched &= ~4;
		}
		else if ((keysPressed & 8) != 0 || (keysLatched & 8) != 0)
		{
			keysLatched &= ~8;
		}

		if ((keysPressed & 1) != 0 || (keysLatched & 1) != 0)
		{
			keysLatched &= ~1;
		}
		else if ((keysPressed & 2) != 0 || (keysLatched & 2) != 0)
		{
			keysLatched &= ~2;
		}

		// Bit 16 is the centre key; it drives the player's action flag.
		if ((keysPressed & 16) != 0 || (keysLatched & 16) != 0)
		{
			LevelScene.players[0].actionHeld = true;
			keysLatched &= ~16;
		}
		else
		{
			LevelScene.players[0].actionHeld = false;
		}

		// Each phase requests the next one through pendingPhase; the change takes effect on the
		// next update() call.
		switch (phase)
		{
		case 0:
			pendingPhase = 1;
			break;

		case 1:
			GameHud.advance(step);
			simulate(step, true);
			Stats.tick();

			if (updateSubPhase())
			{
				walkersShown = false;
				pendingPhase = 2;
			}

			break;

		case 2:
			GameHud.advance(step);
			simulate(step, true);

			if (advance(step))
			{
				GameHud.hideLeftMeter();
				GameHud.resetTimer();
				Stats.tick();
				pendingPhase = 3;
			}

			break;

		case 3:
			// Physics returns its scene result here; only play reads it, and 1 ends the round.
			switch (simulate(step, false))
			{
			case 1:
				if (mode == 0)
				{
					GameController.hintsDone = true;
				}

				// Both scores are rounded down to tens, e.g. 1237 becomes 1230, before the leader
				// is decided.
				GameHud.scores[0] -= GameHud.scores[0] % 10;
				GameHud.scores[1] -= GameHud.scores[1] % 10;
				leftLeads = GameHud.scores[0] > GameHud.scores[1];
				pendingPhase = 4;
				break;
			}

			break;

		case 4:
			simulate(step, true);

			if (advance(step))
			{
				pendingPhase = 5;
			}

			break;

		case 5:
			simulate(step, true);
			advance(step);

			if (updateSubPhase())
			{
				pendingPhase = 7;
			}

			break;

		case 6:
			simulate(step, true);
			advance(step);
			break;

		case 7:
			simulate(step, true);
			advance(step);
			break;
		}

		// The fader runs in every phase; it is turned off once its update() reports it has
		// finished.
		if (fader.active)
		{
			if (fader.update())
			{
				fader.active = false;
			}
		}

		return 0;
	}

	// Verlet integration of the physics points, then relaxation of the links between them.
	private static int simulate(int elapsed, boolean stepPieces)
	{
		// Runs at most one 60 ms step per call: lastStepMs gains only 60 ms a step, so after a 200
		// ms call the next calls keep stepping until the clock catches up. Points with zero
		// inverse mass never move in this pass.
		int result = 0;
		int steps;
		int timeStepSquared;

		if ((steps = ((elapsedMs += elapsed) - lastStepMs) / stepIntervalMs) != 0)
		{
			if (steps > 1)
			{
				steps = 1;
			}

			for (; steps > 0; steps--)
			{
				lastStepMs += stepIntervalMs;
				PhysicsWorld physics = LevelScene.physicsWorld;
				int timeStep = 78643;
				timeStepSquared = FixedMath.square(timeStep);

				for (int idx = 0; idx < 100; idx++)
				{
					if (physics.pointActive[idx] && physics.inverseMass[idx] != 0)
					{
						int prevX = physics.posX[idx];
						int prevY = physics.posY[idx];
						// The drag term is scaled by 1 / inverse mass and 1 / timeStep² here and
						// multiplied back by both below, so it takes away a drag-sized share of
						// the last move.
						int dx = -FixedMath.mul(physics.posX[idx] - physics.prevX[idx], FixedMath.div(physics.dragX[idx], physics.inverseMass[idx]));
						int dy = -FixedMath.mul(physics.posY[idx] - physics.prevY[idx], FixedMath.div(physics.dragY[idx], physics.inverseMass[idx]));
						int nx = physics.forceX[idx] + FixedMath.div(dx, timeStepSquared);
						int ny = physics.forceY[idx] + FixedMath.div(dy, timeStepSquared);
						int cx = FixedMath.mul(nx, physics.inverseMass[idx]);
						int cy = FixedMath.mul(ny, physics.inverseMass[idx]);
						// New position = current + (current - previous) + acceleration ×
						// timeStep²; the position before the step becomes the new previous one.
						physics.posX[idx] += physics.posX[idx] - physics.prevX[idx] + FixedMath.mul(cx, timeStepSquared);
						physics.posY[idx] += physics.posY[idx] - physics.prevY[idx] + FixedMath.mul(cy, timeStepSquared);
						physics.prevX[idx] = prevX;
						physics.prevY[idx] = prevY;
					}
				}

				// The scene updates with the moved points before the links are relaxed; its return
				// value becomes the result of this call.
				result = arena.updateFrame(stepIntervalMs / steps, stepPieces);
				physics = LevelScene.physicsWorld;

				// Fifteen relaxation passes, with even passes walking the links from 99 down to 0
				// and odd passes from 0 up, so the order links are solved in does not always
				// favour the same end.
				for (int idx = 0; idx < 15; idx++)
				{
					int from = 0;
					int to = 100;
					int dir = 1;

					if (idx % 2 == 0)
					{
						from = 99;
						to = -1;
						dir = -1;
					}

					for (int link = from; link != to; link += dir)
					{
						if (physics.linkActive[link])
						{
							int endA = physics.linkStart[link];
							int endB = physics.linkEnd[link];

							// A link is solved only if both points are active and at least one can
							// move.
							if (physics.pointActive[endA] && physics.pointActive[endB] && (physics.inverseMass[endA] != 0 || physics.inverseMass[endB] != 0))
							{
								int dx = physics.posX[endB] - physics.posX[endA];
								int dy = physics.posY[endB] - physics.posY[endA];
								int len;
								int nx;
								int ny;

								// Two coincident points give a zero direction, so a pinned end
								// then pulls the other point onto itself instead of dividing by
								// zero.
								if ((len = PhysicsWorld.length(dx, dy)) == 0)
								{
									nx = 0;
									ny = 0;
								}
								else
								{
									nx = FixedMath.div(dx, len);
									ny = FixedMath.div(dy, len);
								}

								// With one end pinned, the free end is put exactly linkLength from
								// it along the current direction.
								if (physics.inverseMass[endA] == 0)
								{
									physics.movePoint(endB, physics.posX[endA] + FixedMath.mul(nx, physics.linkLength[link]), physics.posY[endA] + FixedMath.mul(ny, physics.linkLength[link]));
								}
								else if (physics.inverseMass[endB] == 0)
								{
									physics.movePoint(endA, physics.posX[endB] - FixedMath.mul(nx, physics.linkLength[link]), physics.posY[endB] - FixedMath.mul(ny, physics.linkLength[link]));
								}
								else
								{
									// Otherwise half the length error, scaled by stiffness, is
									// shared between the two ends in proportion to inverse mass
									// through weight and its complement inv.
									int half = (len - physics.linkLength[link]) / 2;
									int bx = FixedMath.mul(FixedMath.mul(nx, half), physics.linkStiffness[link]);
									int by = FixedMath.mul(FixedMath.mul(ny, half), physics.linkStiffness[link]);
									int weight = FixedMath.div(physics.inverseMass[endA], physics.inverseMass[endA] + physics.inverseMass[endB]);
									int inv = 262144 - weight;
									physics.movePoint(endA, physics.posX[endA] + FixedMath.mul(bx, weight), physics.posY[endA] + FixedMath.mul(by, weight));
									physics.movePoint(endB, physics.posX[endB] - FixedMath.mul(bx, inv), physics.posY[endB] - FixedMath.mul(by, inv));
								}
							}
						}
					}
				}
			}

			// The camera follows the first node of player 0, except while that player is in state
			// 3.
			int followX = FixedMath.toInt(LevelScene.physicsWorld.posX[LevelScene.players[0].nodeVertices[0]]);
			int followY = FixedMath.toInt(LevelScene.physicsWorld.posY[LevelScene.players[0].nodeVertices[0]]);

			if (LevelScene.players[0].state != 3)
			{
				LevelScene.camera.scrollTo(followX - LevelScene.stageBaseX - LevelScene.maxX, followY - LevelScene.stageBaseY - LevelScene.maxY);
			}
		}

		return result;
	}

	/**
	 * The level is painted first, then the overlay for screenMode, then the fader on top.
	 */
	public final void render(Graphics graphics)
	{
		arena.paintLevel(graphics);

		switch (screenMode)
		{
		case 1:
			{
				if (phase == 1)
				{
					// Icon width plus a third and height plus a quarter give the gap and row
					// height for the two name rows.
					int iconW = icons[0].getSpanX() + icons[0].getSpanX() / 3;
					int iconH = icons[0].getSpanY() + (icons[0].getSpanY() >> 2);
					int rowH = iconH + bodyFont.getHeight() / 2;
					int blockH = (rowH << 1) - (rowH >> 2) + (bannerSprite.getSpanY() - bannerSprite.getSpanY() / 3);
					// The margin scales with screen width: 12 px at 240 px, e.g. 8 px on a 176 px
					// wide screen.
					int margin = 12 * GameCanvas.getScreenWidth() / 240;
					int innerW = GameCanvas.getScreenWidth() - (margin << 1);
					int totalH = bodyFont.getHeight() + titleFont.getHeight() + blockH + (borderPadding << 1);
					int top = GameCanvas.getScreenHeight() - totalH >> 1;
					int sideW = innerW / 5 * 3;
					Geometry.drawPanel(graphics, frameSprites, margin, top, innerW, titleFont.getHeight() + (borderPadding << 1));
					int y = top + borderPadding;
					String label = GameCanvas.substituteArgs(GameCanvas.readString(131095), new String[]
					{
						"" + (GameController.currentRound + 1) + "/" + GameController.difficultyRounds[GameController.currentLevel]
					});

					// On the last round of the level a separate label replaces the round number.
					if (GameController.currentRound + 1 == GameController.difficultyRounds[GameController.currentLevel])
					{
						label = GameCanvas.readString(131096);
					}

					TextRenderer.drawString(graphics, label, titleFont, GameCanvas.getScreenWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
					y += titleFont.getHeight();
					int blockTop = y + bodyFont.getHeight();
					int slide = slideTween.getValue();

					// The two rows slide in from opposite sides as slideTween moves, the upper one
					// from the left and the lower one from the right.
					drawScoreRow(graphics, GameController.playOrder[1], margin - borderPadding + innerW - sideW + slide, blockTop + blockH - rowH, sideW, rowH, false, iconW);
					drawScoreRow(graphics, GameController.playOrder[0], margin + borderPadding - slide, blockTop, sideW, rowH, true, iconW);

					bannerSprite.draw(graphics, margin + (innerW >> 1), blockTop + (blockH >> 1));
					TextRenderer.drawInBox(graphics, titleText, bodyFont, margin, blockTop, innerW, blockH, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			break;

		case 2:
			{
				int panelH = (bodyFont.getHeight() << 1) + (borderPadding << 1);
				int panelTop = GameCanvas.getScreenHeight() - panelH >> 1;
				// The countdown starts at 1649, so the digit index falls 2, 1, 0 as it passes 1100
				// and 550.
				numberSprites[countdown / 550].draw(graphics, GameCanvas.getScreenWidth() >> 1, panelTop + (panelH >> 1));
			}
			break;

		case 3:
			{
				int margin = 12 * GameCanvas.getScreenWidth() / 240;
				int innerW = GameCanvas.getScreenWidth() - (margin << 1);
				String[] lines = ListMenu.wrapText(GameCanvas.readString(9), bodyFont, innerW - (borderPadding << 1));
				int h = bodyFont.getHeight() * lines.length + (borderPadding << 1);
				int top = GameCanvas.getScreenHeight() - h >> 1;
				Geometry.drawPanel(graphics, frameSprites, margin, top, innerW, h);
				TextRenderer.drawLines(graphics, lines, bodyFont, GameCanvas.getScreenWidth() >> 1, top + (h >> 1));
			}
			break;

		case 4:
			{
				if (phase == 7 || phase == 5 && subPhase == 2)
				{
					// A tie always has leftLeads false, so the taller box with the extra line is
					// also reserved for it; result becomes 2 just below.
					int result = leftLeads ? 0 : 1;
					int tallest = Math.max(icons[0].getSpanY(), titleFont.getHeight());
					int rowH = tallest + (titleFont.getHeight() >> 1);
					int margin = 12 * GameCanvas.getScreenWidth() / 240;
					int innerW = GameCanvas.getScreenWidth() - (margin << 1);
					int boxH = (bodyFont.getHeight() << 1) + rowH + (bodyFont.getHeight() << 1) + (borderPadding << 1) + 30;

					if (result != 0)
					{
						boxH += bodyFont.getHeight();
					}

					int top = GameCanvas.getScreenHeight() - boxH >> 1;
					Geometry.drawPanel(graphics, frameSprites, margin, top, innerW, boxH);
					int y = top + borderPadding;
					TextRenderer.drawString(graphics, GameCanvas.readString(131098), titleFont, GameCanvas.getScreenWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
					y += titleFont.getHeight();
					BitmapFont headingFont = titleFont;
					icons[GameController.cardOrder[GameController.playOrder[0]]].draw(graphics, GameCanvas.getScreenWidth() / 3, y + (rowH >> 1));

					if (GameHud.scores[0] == GameHud.scores[1])
					{
						result = 2;
					}

					TextRenderer.drawString(graphics, resultLabels[result], headingFont, GameCanvas.getScreenWidth() - GameCanvas.getScreenWidth() / 3, y + (rowH >> 1), Graphics.HCENTER | Graphics.VCENTER);
					y += rowH;

					if (result != 0)
					{
						TextRenderer.drawString(graphics, GameCanvas.readString(131103), bodyFont,
								margin + (innerW >> 1), y, Graphics.TOP | Graphics.HCENTER);
						y += bodyFont.getHeight();
					}

					TextRenderer.drawClipped(graphics, GameCanvas.readString(131102) + "  " + GameController.formatScore(GameHud.scores[0]) + " " + labels[2], headingFont, margin + borderPadding, y, innerW - (borderPadding << 1), titleFont.getHeight(), true);
					int totalsY = y + headingFont.getHeight();
					TextRenderer.drawClipped(graphics, labels[0] + " " + GameController.formatScore(GameController.scores[0]) + " " + labels[2] + "  ", smallFont, margin + borderPadding, totalsY, innerW - (borderPadding << 1), titleFont.getHeight(), true);
					TextRenderer.drawClipped(graphics, labels[1] + "  " + GameController.wins[0] + " ", smallFont, margin + borderPadding, totalsY + smallFont.getHeight(), innerW - (borderPadding << 1), titleFont.getHeight(), true);
				}
			}
			break;

		case 5:
			{
				if (phase == 7 || phase == 5 && subPhase == 2)
				{
					int rowH = Math.max(barSprite.getSpanY(), titleFont.getHeight());
					int margin = 12 * GameCanvas.getScreenWidth() / 240;
					int innerW = GameCanvas.getScreenWidth() - (margin << 1);
					int h = titleFont.getHeight() + rowH + bodyFont.getHeight() + (borderPadding << 1);
					int top = GameCanvas.getScreenHeight() - h >> 1;
					Geometry.drawPanel(graphics, frameSprites, margin, top, innerW, h);
					int y = top + borderPadding;
					TextRenderer.drawString(graphics, GameCanvas.readString(131098), titleFont, GameCanvas.getScreenWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
					y += titleFont.getHeight();
					int barW = barSprite.getSpanX();
					// Score width is measured on a sample string so the layout does not shift as
					// the number counts up.
					int scoreW = titleFont.stringWidth("888.88" + labels[2]);
					int barFrame = 0;

					// With a zero target the bar stays on frame 0, which also avoids scaling by
					// zero.
					if (targetScore > 0)
					{
						barFrame = Geometry.scale(displayedScore, targetScore, barSprite.getFrameCount() - 1);
					}

					int[] sizes;
					int[] offsets = Geometry.distribute(sizes = new int[]
					{
						barW, scoreW
					}, innerW);
					barSprite.reset(barFrame);
					barSprite.draw(graphics, margin + offsets[0] + (sizes[0] >> 1), y + barSprite.getOffsetY());
					TextRenderer.drawInBox(graphics, "" + GameController.formatScore(displayedScore) + " " + labels[2], titleFont, margin + offsets[1], y, sizes[1], rowH, Graphics.VCENTER | Graphics.RIGHT);
					int ratingY = y + rowH;

					if (scoreFinished)
					{
						int msgId;

						// The rating message is the one for the first of four limits the final
						// score is below, or the fifth when it reaches them all.
						if (targetScore < Constants.scoreLimits[0])
						{
							msgId = 196635;
						}
						else if (targetScore < Constants.scoreLimits[1])
						{
							msgId = 196636;
						}
						else if (targetScore < Constants.scoreLimits[2])
						{
							msgId = 196637;
						}
						else if (targetScore < Constants.scoreLimits[3])
						{
							msgId = 196638;
						}
						else
						{
							msgId = 196639;
						}

						TextRenderer.drawInBox(graphics, GameCanvas.readString(msgId), bodyFont, margin + borderPadding, ratingY, innerW - (borderPadding << 1), bodyFont.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			break;

		case 6:
			{
				int margin = 12 * GameCanvas.getScreenWidth() / 240;
				int innerW = GameCanvas.getScreenWidth() - (margin << 1);
				String[] lines = ListMenu.wrapText(hintText, bodyFont, innerW - (borderPadding << 1));
				int h = bodyFont.getHeight() * lines.length + (borderPadding << 1);
				int top = GameCanvas.getScreenHeight() - h >> 1;
				Geometry.drawPanel(graphics, frameSprites, margin, top, innerW, h);
				TextRenderer.drawLines(graphics, lines, bodyFont, GameCanvas.getScreenWidth() >> 1, top + (h >> 1));
			}
			break;
		}

		if (fader.active)
		{
			host.fillOverlay(16777215, fader.getValue(), fader.amplitude, graphics);
		}
	}

	/**
	 * Action 0 is a press and 1 a release, which set or clear the direction and centre bits;
	 * action 3 queues the given value as a command.
	 */
	public final void handleKey(int key, int action)
	{
		if (action == 0 || action == 1)
		{
			int gameKey = GameCanvas.mapGameKey(key);
			int bit = 0;

			switch (gameKey)
			{
			case Canvas.KEY_NUM4:
				bit = 1;
				break;
			case Canvas.KEY_NUM8:
				bit = 8;
				break;
			case Canvas.KEY_NUM6:
				bit = 2;
				break;
			case Canvas.KEY_NUM2:
				bit = 4;
				break;
			case Canvas.KEY_NUM5:
				bit = 16;
				break;
			}

			if (action == 0)
			{
				keysPressed |= bit;
				// The latch is set only on press, so a release does not erase a press the next
				// tick has not yet seen.
				keysLatched |= bit;
			}
			else
			{
				keysPressed &= ~bit;
			}

			if (action == 0 && GameCanvas.mapGameKey(key) == Canvas.KEY_NUM5)
			{
				// The centre key also queues this phase's default command, which does nothing when
				// defaultKey is -1.
				queuedKey = defaultKey;
			}

			// With cheats on, key 0 ends the timer (and in mode 0 puts player 0 1000 ahead), and
			// the star key sets fixed score values in mode 1.
			if (cheatsEnabled && action == 0 && key == Canvas.KEY_NUM0)
			{
				GameHud.timeLeft = 0;

				if (mode == 0)
				{
					GameHud.scores[0] = GameHud.scores[1] + 1000;
				}
			}
			else if (cheatsEnabled && action == 0 && key == Canvas.KEY_STAR && mode == 1)
			{
				GameHud.scores[0] = 64990;
				GameHud.bonusTarget = 1999;
				GameHud.bonusProgress = GameHud.scores[0] % 10000;
			}
		}
		else if (action == 3)
		{
			queuedKey = key;
		}
	}

	/**
	 * During play only, touching anywhere on screen holds the centre bit and lifting clears it; no
	 * latch is set, so a tap shorter than a tick is missed.
	 */
	public final void handlePointer(int x, int y, int action)
	{
		if (phase == 3 && Geometry.contains(x, y, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight()))
		{
			if (action == 0)
			{
				keysPressed |= 0x10;
			}

			if (action == 1)
			{
				keysPressed &= ~0x10;
			}
		}
	}

	public static void resetArena()
	{
		LevelScene.refreshPlayers();
	}

	public static int defaultSoundId()
	{
		return 0x30000;
	}

	public final void enableCheat()
	{
		cheatsEnabled = true;
		lureLevel = 5;
		rodLevel = 5;
		lineLevel = 5;
		GameController.upgradePoints = 15;
	}

	/**
	 * Empties all key state and asks the next update() to rebind the soft keys, then resets the
	 * meters and the frame timing.
	 */
	public final void resume()
	{
		clearKeys();
		refreshPending = true;
		GameHud.assignMeters();
		GameMidlet.getInstance().resetTiming();
	}

	// Pause the match as soft command 9 does: the next update() returns 1 (the pause code).
	public static void pause()
	{
		// Only phases up to play (including -1 and 0) can be paused this way.
		if (instance != null && phase <= 3)
		{
			instance.queuedKey = 9;
		}
	}

	// Commands forwarded by GameController.handleCommand: 0 pause, 1 resume.
	public final void onCommand(int command)
	{
		if (command == 0)
		{
			pause();
		}
		else if (command == 1)
		{
			refreshPending = true;
		}
	}

	/**
	 * The restart takes effect on the next start(), not here.
	 */
	public final void requestRestart()
	{
		refreshPending = true;
		resetPending = true;
	}

	private void clearKeys()
	{
		queuedKey = -1;
		defaultKey = -1;
		keysPressed = 0;
		keysLatched = 0;
	}

	/**
	 * Binds the soft commands for the current phase and sets defaultKey. During play the pause
	 * command is shown but defaultKey stays -1, so the centre key only drives the player's action.
	 */
	private void bindSoftKeys()
	{
		defaultKey = -1;
		GameCanvas.clearSelection();

		switch (phase)
		{
		case 1:
		case 2:
		case 4:
			defaultKey = 14;
			GameCanvas.selectCommand(defaultKey, 0);
			break;

		case 3:
			GameCanvas.selectCommand(9, 0);
			break;

		case 5:
		case 7:
			if (mode == 0)
			{
				defaultKey = 15;
				GameCanvas.selectCommand(defaultKey, 1);
			}
			else if (scoreFinished)
			{
				defaultKey = 23;
				GameCanvas.selectCommand(defaultKey, 1);
				GameCanvas.selectCommand(13, 3);
			}
			else
			{
				defaultKey = 14;
				GameCanvas.selectCommand(defaultKey, 1);

			}

			break;

		case 6:
			defaultKey = 15;
			GameCanvas.selectCommand(defaultKey, 0);
			break;
		}
	}

	/**
	 * Starts either the walk-in (walkers move in from one head width off the left, no fade) or the
	 * results sequence, which begins with a fade; the bob tween and the walker flag are set in
	 * both cases.
	 */
	private void beginPhase(boolean walkIn)
	{
		if (walkIn)
		{
			subPhase = 0;
			int spriteW = LevelScene.players[0].headSprite.getSpanX();
			walkTween.start(-spriteW, 2000, false, 2);
			fader.active = false;
		}
		else
		{
			subPhase = 1;
			fader.start(1000, 500, true, 1);
		}

		bobTween.start(6, 1000, true, 3);
		walkersShown = true;
	}

	/**
	 * Returns true when the current walk sequence is over. Subphase 0 lets walkTween move on only
	 * when a bob cycle ends, then fades and finishes when the fade ends; subphase 1 waits for the
	 * fade, then starts a long walk across ten screen widths as subphase 2.
	 */
	private boolean updateSubPhase()
	{
		switch (subPhase)
		{
		case 0:
			if (bobTween.update())
			{
				if (walkTween.update())
				{
					if (!fader.active)
					{
						fader.start(1000, 500, true, 1);
					}
				}
				else
				{
					// While the walk is still running, each finished bob cycle is started again.
					bobTween.restart();
				}
			}

			if (fader.active && fader.update())
			{
				fader.start(1000, 500, false, 2);
				return true;
			}

			break;

		case 1:
			if (fader.update())
			{
				LevelScene.updateCamera();
				int span = GameCanvas.getScreenWidth() * 10;
				walkTween.start(span, 15000, true, 1);
				subPhase = 2;
				fader.start(1000, 500, false, 2);
			}

			break;

		case 2:
			if (bobTween.update())
			{
				if (walkTween.update())
				{
					// The sequence ends only after the fade-in set up in subphase 1 has finished.
					if (!fader.active)
					{
						return true;
					}
				}
				else
				{
					bobTween.restart();
				}
			}

			break;

		case 3:
			return true;
		}

		return false;
	}

	/**
	 * Draws the walkers only during phases 1 and 5; player 0 uses the player sprites and every
	 * other slot the enemy sprites, offset by the walk and bob tweens and mapped to screen through
	 * the camera.
	 */
	public static void drawSprites(Graphics graphics)
	{
		if (phase != 1 && phase != 5)
		{
			return;
		}

		if (walkersShown)
		{
			for (int i = 0; i < LevelScene.playerCount; i++)
			{
				int worldX = LevelScene.players[i].posX + walkTween.getValue();
				int worldY = LevelScene.players[i].posY + bobTween.getValue();
				int sx = GameController.scaleUp(worldX - LevelScene.cameraX);
				int sy = GameController.scaleUp(worldY - LevelScene.stageBaseY - LevelScene.camera.y);

				if (i == 0)
				{
					playerBodySprite.draw(graphics, sx, sy);
					playerFaceSprite.draw(graphics, sx, sy);
				}
				else
				{
					enemyBodySprite.draw(graphics, sx, sy);
					enemyFaceSprite.draw(graphics, sx, sy);
				}
			}
		}
	}

	/**
	 * Sets the overlay and does its one-time set-up: the slide-in for 1, the timer for 2 and 3,
	 * the result labels for 4, the count-up state for 5 and music for 6.
	 */
	private void enterScreen(int screen)
	{
		screenMode = screen;

		if (screenMode == 1)
		{
			slideTween.start(GameCanvas.getScreenWidth(), 500, false, 2);
		}
		else if (screenMode == 3)
		{
			countdown = 2000;
			resultsMusicPending = false;

		}
		else if (screenMode == 4)
		{
			if (resultLabels == null)
			{
				resultLabels = new String[3];
				resultLabels[0] = GameCanvas.readString(131099);
				resultLabels[1] = GameCanvas.readString(131100);
				resultLabels[2] = GameCanvas.readString(131101);
			}
		}
		else if (screenMode == 2)
		{
			numberSprites[0].setFrame(0, 1, false);
			numberSprites[1].setFrame(0, 1, false);
			numberSprites[2].setFrame(0, 1, false);
			countdown = 1649;
		}
		else if (screenMode == 5 && pendingPhase == 5)
		{
			GameController.freePlayRecord = GameController.freePlayBest;
			targetScore = GameHud.scores[0];
			displayedScore = 0;
			scoreTicks = 0;
			scoreFinished = false;
			bindSoftKeys();
			host.saveGame();
		}
		else if (screenMode == 6 && resultsMusicPending)
		{
			GameCanvas.startMusic(0x30000, 1);
		}
	}

	/**
	 * Returns true once when a running countdown reaches zero, and then also clears the overlay.
	 * Otherwise it animates the countdown digit or counts the score up.
	 */
	private boolean advance(int step)
	{
		if (countdown > 0)
		{
			if ((countdown -= step) <= 0)
			{
				countdown = 0;
				screenMode = 0;
				return true;
			}
		}

		switch (screenMode)
		{
		case 2:
			numberSprites[countdown / 550].advance(step);
			break;

		case 5:
			scoreTicks += step;
			// Each tick adds 32 points per millisecond, rounded down to thousands: 100 ticks make
			// 3200, shown as 3000.
			displayedScore = scoreTicks << 5;
			displayedScore -= displayedScore % 1000;

			// Once the count passes the target it is clamped, and the soft keys are rebound so
			// skip becomes leave and continue.
			if (displayedScore > targetScore)
			{
				displayedScore = targetScore;

				if (!scoreFinished)
				{
					scoreFinished = true;
					bindSoftKeys();
				}
			}

			break;
		}

		return false;
	}

	/**
	 * Draws a name panel with its icon. A panel too narrow for the corner, gap and name is
	 * widened; a right-aligned panel grows to the left so its right edge stays put. Row 0 uses the
	 * focused frame.
	 */
	private static void drawScoreRow(Graphics graphics, int index, int x, int y, int width, int height, boolean alignLeft, int gap)
	{
		String label = GameCanvas.readString(GameController.characterNameIds[GameController.cardOrder[index]]);
		int textW = GameController.panelCornerHeight + gap + bodyFont.stringWidth(label);

		if (width < textW)
		{
			if (!alignLeft)
			{
				x -= textW - width;
			}

			width = textW;
		}

		Geometry.drawPanel(graphics, index == 0 ? GameController.focusedPanelFrame : GameController.panelFrame, x, y, width, height);

		if (alignLeft)
		{
			TextRenderer.drawInBox(graphics, label, bodyFont, x + gap, y, 0, height, Graphics.VCENTER | Graphics.LEFT);

			if (icons != null)
			{
				icons[GameController.cardOrder[index]].draw(graphics, x + (gap >> 1), y + (height >> 1));
			}
		}
		else
		{
			TextRenderer.drawInBox(graphics, label, bodyFont, x + width - gap, y, 0, height, Graphics.VCENTER | Graphics.RIGHT);

			if (icons != null)
			{
				icons[GameController.cardOrder[index]].draw(graphics, x + width - (gap >> 1), y + (height >> 1));
			}
		}
	}

	/**
	 * Loads the single sprite for the given id and tracks it in loadedSprites so releaseResources
	 * can release it.
	 */
	private static Animator loadSprite(int id, boolean loop)
	{
		int[] ids = new int[]
		{
			id
		};
		Animation[] animations = Assets.loadFrames(ids);
		Animator sprite = new Animator(animations, loop);

		if (loadedSprites == null)
		{
			loadedSprites = new Vector();
		}

		loadedSprites.addElement(sprite);
		return sprite;
	}
}
