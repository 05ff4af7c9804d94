/*
 * Plays fishing matches in one running game through GameHarness. startGame walks once from the
 * first screens to the main menu. Each test reaches a match at play with newMatch and then runs
 * its steps on the game thread through onGame, where until and frames call
 * GameScreen.instance.update(60) themselves, so the game's own frames run only between those
 * blocks. castAndNibble, putFishAtTheLure and reelIn reach into LevelScene's ropes and fish, and
 * the tests check the fish, scores, Stats and GameController totals that follow. All tests share
 * the one game, so each relies on newMatch to bring it back to play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fishing match: GameScreen and LevelScene as GameController drives them (key 5 and 60 ms frames). */
public class MatchTest
{
	/**
	 * Canvas key codes of the 5 and 8 keys.
	 */
	static final int FIRE = 53, DOWN = 56;

	interface Block { void run() throws Exception; }

	@BeforeClass
	public static void startGame() throws Exception
	{
		GameHarness.start();
		GameHarness.waitScreen(7);
		GameHarness.press(FIRE);
		GameHarness.waitScreen(1);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		// Screen 26 is answered with 5 each time the check sees it, and the wait ends at screen 0.
		GameHarness.waitFor("the main menu", () -> {
			if (GameController.currentScreenId == 26)
				GameHarness.press(FIRE);
			return GameController.currentScreenId == 0;
		});
	}

	/** Runs the block on the game thread, between two of the game's own frames. */
	static void onGame(Block block) throws Exception
	{
		GameHarness.onGameThread(() -> {
			block.run();
			// Runs only when the block returns normally; a failing assertion skips it and reaches
			// the test through the future.
			GameMidlet.suppressPauseCheck();
			return null;
		});
	}

	/** On the game thread: 60 ms frames, as GameController hands them to GameScreen.update, until done holds. */
	static int until(int limit, GameHarness.Check done) throws Exception
	{
		// The check comes before each frame, so a condition already true returns 0 with no frame
		// run; with limit 2 at most two updates run before the assertion fails.
		int n = 0;
		while (!done.ok())
		{
			assertTrue("not within " + limit + " frames", ++n <= limit);
			GameScreen.instance.update(60);
		}
		return n;
	}

	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
			GameScreen.instance.update(60);
	}

	/** Key 5 down or up, as GameController passes it on. */
	static void key5(boolean down)
	{
		// Type 0 is the press and type 1 the release.
		GameScreen.instance.handleKey(FIRE, down ? 0 : 1);
	}

	/** A fresh match of the mode (0 tournament, screen 33; 1 free fishing, screen 41) through the menus, at play. */
	static void newMatch(int mode) throws Exception
	{
		int screen = mode == 0 ? 33 : 41;
		// Makes the pause-menu exit below happen once, so the match it restarts can then satisfy
		// the check instead of being paused again.
		boolean[] paused = { false };
		GameHarness.waitFor("screen " + screen, () -> {
			int s = GameController.currentScreenId;
			if ((s == 33 || s == 41) && GameScreen.phase == 3 && !paused[0])
			{
				paused[0] = true;
				// From a match at play: pause (command 9, screen 9), two downs and 5 restart the
				// same mode, and a third down quits to the main menu when the other mode is shown.
				GameHarness.command(9);
				GameHarness.waitScreen(9);
				GameHarness.press(DOWN);
				GameHarness.press(DOWN);
				if (s != screen)
					GameHarness.press(DOWN);
				GameHarness.press(FIRE);    // restart, or quit to the main menu
				return false;
			}
			if (s == screen && GameScreen.phase >= 1 && GameScreen.phase <= 3)
				return true;
			if (s == 0)
			{
				// From the main menu 2 downs reach the tournament and 3 free fishing, as
				// MenuJobsTest's choose(2) and choose(3).
				for (int i = 0; i < 2 + mode; i++)
					GameHarness.press(DOWN);
				GameHarness.press(FIRE);
			}
			else if (s == 21)
				GameHarness.command(32);
			else
				GameHarness.press(FIRE);
			return false;
		});
		Thread.sleep(200);
		// Pressing and releasing 5 in phases 1 and 2 skips them, so phase 3 comes within 200
		// frames.
		onGame(() -> until(200, () -> {
			if (GameScreen.phase == 1 || GameScreen.phase == 2)
			{
				key5(true);
				key5(false);
			}
			return GameScreen.phase == 3;
		}));
	}

	static int lureX(Rope a)
	{
		// Positions keep 18 fraction bits, so the shift gives whole units.
		return LevelScene.physicsWorld.posX[a.nodeVertices[0]] >> 18;
	}

	static int lureY(Rope a)
	{
		return LevelScene.physicsWorld.posY[a.nodeVertices[0]] >> 18;
	}

	/** On the game thread: player 0 casts, the lure sinks, a patrolling fish is put at the lure and nibbles. */
	static void castAndNibble() throws Exception
	{
		Rope a = LevelScene.players[0];
		until(200, () -> a.state == 0);
		// Holding 5 for 8 frames (480 ms) and releasing it makes the cast.
		key5(true);
		frames(8);
		key5(false);
		until(200, () -> a.state == 3);
		// Up to 5 fish are placed, each given 100 frames to nibble.
		for (int tries = 0; !a.nibbled; tries++)
		{
			// the lure drifts: a fish that lost it is followed by another one put at it
			assertTrue("no fish nibbles at the lure", tries < 5);
			putFishAtTheLure(a);
			for (int i = 0; i < 100 && !a.nibbled; i++)
				frames(1);
		}
	}

	/** On the game thread: once the lure sinks slowly in the water on a free line, the first patrolling fish that it
	 * attracts is moved to it (so it nibbles at once, without turning after a drifting lure). */
	static void putFishAtTheLure(Rope a) throws Exception
	{
		PhysicsWorld w = LevelScene.physicsWorld;
		int lure = a.nodeVertices[0];
		until(1500, () -> {
			// Waits for a lure in the water on a free line that moved under 2 units (x and y
			// changes summed) in the last frame.
			if (a.state != 3 || a.hookedFish != -1 || lureY(a) <= LevelScene.map.waterLine
				|| Math.abs(w.posX[lure] - w.prevX[lure]) + Math.abs(w.posY[lure] - w.prevY[lure]) >= 2 << 18)
				return false;
			for (CharacterActor fish : LevelScene.objects)
				if (fish.state == 0 && Constants.objectTypes[fish.kind][9 + a.lureType] > 0)
				{
					fish.posX = lureX(a);
					fish.posY = lureY(a);
					return true;
				}
			return false;
		});
	}

	/** On the game thread: reels the hooked fish in as a player does (holds while the tension is under 60 %) until it is landed. */
	static void reelIn() throws Exception
	{
		Rope a = LevelScene.players[0];
		until(1000, () -> {
			// With a break limit of 1000, 5 is held while the tension is under 600 and released
			// above it.
			key5(a.tension < Constants.breakLimits[a.lineType] * 60 / 100);
			return a.state == 7;
		});
		key5(false);
	}

	@Test
	public void castSendsTheLureIntoTheWater() throws Exception
	{
		newMatch(0);
		Rope a = LevelScene.players[0];
		// Real key events go to the canvas here, so each check runs on the game thread rather than
		// the test's own frames.
		GameHarness.waitFor("the rod ready", () -> GameHarness.onGameThread(() -> a.state == 0));
		GameHarness.canvas.keyPressed(FIRE);
		// An angle of 200 or less counts as pulled back.
		GameHarness.waitFor("the rod pulled back", () -> GameHarness.onGameThread(() -> a.state == 1 && a.angle <= 200));
		GameHarness.canvas.keyReleased(FIRE);
		GameHarness.waitFor("the lure in the water", () -> GameHarness.onGameThread(() -> a.state == 3 && lureY(a) > LevelScene.map.waterLine));
		assertTrue("thrown out from the rod tip", GameHarness.onGameThread(() -> lureX(a) - (LevelScene.physicsWorld.posX[a.tipVertex] >> 18)) > 100);
	}

	@Test
	public void nibblingFishIsHookedByAPressAndLandedByReeling() throws Exception
	{
		newMatch(0);
		onGame(() -> {
			Rope a = LevelScene.players[0];
			castAndNibble();
			frames(3);
			assertEquals("a nibble alone hooks nothing", -1, a.hookedFish);
			int nibbling = 0;
			// The nibbling fish is the one in state 5 aimed at rope 0.
			while (LevelScene.objects[nibbling].state != 5 || LevelScene.objects[nibbling].targetIndex != 0)
				nibbling++;
			key5(true);
			frames(1);
			assertEquals("the press hooks the nibbling fish", nibbling, a.hookedFish);
			CharacterActor fish = LevelScene.objects[nibbling];
			assertEquals(0, GameHud.scores[0]);
			reelIn();
			assertEquals("landed: its weight scores", fish.weight, GameHud.scores[0]);
			assertEquals("gone from the lake", 7, fish.state);
		});
	}

	@Test
	public void tensionOverTheLineLimitSnapsIt() throws Exception
	{
		newMatch(0);
		onGame(() -> {
			Rope a = LevelScene.players[0];
			castAndNibble();
			key5(true);
			frames(1);
			CharacterActor fish = LevelScene.objects[a.hookedFish];
			// One below the limit; the held key raises it over within two frames.
			a.tension = Constants.breakLimits[a.lineType] - 1;
			frames(2);
			assertTrue("the line broke", a.lineBroken);
			assertEquals(-1, a.hookedFish);
			assertEquals("the fish swims off", 3, fish.state);
			until(200, () -> a.state == -1);
			key5(false);
			until(2, () -> a.state == 0);
			assertEquals(0, GameHud.scores[0]);
		});
	}

	@Test
	public void roundEndsAtTimeUpAndTheHeavierCatchWins() throws Exception
	{
		newMatch(0);
		int opponent = GameController.opponentSlot;
		// Each row: player score, opponent score, then the expected win, loss and draw counts
		// added.
		int[][] rounds = { { 1234, 1000, 1, 0, 0 }, { 500, 2507, 0, 1, 0 }, { 805, 809, 0, 0, 1 } };
		for (int[] r : rounds)
		{
			onGame(() -> {
				// Later rounds restart the match, whose intro is skipped again.
				if (GameScreen.phase != 3)
				{
					GameScreen.instance.requestRestart();
					GameScreen.instance.start();
					until(200, () -> {
						if (GameScreen.phase == 1 || GameScreen.phase == 2)
						{
							key5(true);
							key5(false);
						}
						return GameScreen.phase == 3;
					});
					assertEquals("the whole time with the intro skipped", Constants.levelData[GameHud.level][1], GameHud.timeLeft);
				}
				int won = Stats.matchesWon, lost = Stats.matchesLost, drawn = Stats.draws, wins = GameController.wins[0],
					opponentWins = GameController.wins[opponent], total = GameController.scores[0];
				GameHud.scores[0] = r[0];
				GameHud.scores[1] = r[1];
				// 120 ms outlasts one 60 ms frame and runs out in the next two.
				GameHud.timeLeft = 120;
				frames(1);
				assertEquals("time left: still playing", 3, GameScreen.phase);
				frames(2);
				assertEquals("time up", 4, GameScreen.phase);
				until(60, () -> GameScreen.phase == 5);
				assertEquals(r[2] == 1, GameScreen.playerWon);
				assertEquals(wins + r[2], GameController.wins[0]);
				assertEquals(opponentWins + r[3], GameController.wins[opponent]);
				assertEquals(won + r[2], Stats.matchesWon);
				assertEquals(lost + r[3], Stats.matchesLost);
				assertEquals(drawn + r[4], Stats.draws);
				// Rounded down to 10: 1234 adds 1230; 805 and 809 both count as 800, so that round
				// is a draw.
				assertEquals("the round's catch, to 10 g", total + r[0] / 10 * 10, GameController.scores[0]);
			});
		}
	}

	@Test
	public void computerAnglerCastsAndFishesByItself() throws Exception
	{
		newMatch(0);
		onGame(() -> {
			Rope a = LevelScene.players[0], ai = LevelScene.players[1];
			until(100, () -> a.state == 0);
			key5(true);
			frames(8);
			key5(false);
			until(200, () -> a.state == 3);
			until(300, () -> ai.state == 3 && lureY(ai) > LevelScene.map.waterLine);
			assertTrue("cast out from its rod", lureX(ai) - (LevelScene.physicsWorld.posX[ai.tipVertex] >> 18) > 100);
			putFishAtTheLure(ai);
			int score = GameHud.scores[1];
			// The computer angler hooks the placed fish by itself within 20 frames.
			until(20, () -> ai.hookedFish != -1);
			CharacterActor hooked = LevelScene.objects[ai.hookedFish];
			until(1000, () -> GameHud.scores[1] != score);
			assertEquals("its catch scores for it", score + hooked.weight, GameHud.scores[1]);
			assertEquals(0, GameHud.scores[0]);
		});
	}

	@Test
	public void freeFishingAddsThirtySecondsPerTenKilogramsAndTheSpecialFishPastSixtyFive() throws Exception
	{
		newMatch(1);
		onGame(() -> {
			Rope a = LevelScene.players[0];
			// The last object is the special fish (kind 27).
			CharacterActor special = LevelScene.objects[LevelScene.objects.length - 1];
			assertEquals(27, special.kind);
			// Keeps the clock from running out during the catch.
			GameHud.timeLeft = 60000;
			castAndNibble();
			key5(true);
			frames(1);
			LevelScene.objects[a.hookedFish].weight = 10000;
			reelIn();
			assertEquals(10000, GameHud.scores[0]);
			int added = 0;
			for (int i = 0; i < 100; i++)
			{
				int before = GameHud.timeLeft;
				frames(1);
				added += Math.max(0, GameHud.timeLeft - before);
			}
			// 10 kg earns 30000 ms; the sum may miss at most one 60 ms frame, giving 29940 to
			// 30000.
			assertTrue("30 s more, less one frame at most: " + added, added >= 29940 && added <= 30000);
			assertEquals("the special fish hides under 65 kg", 7, special.state);
			// Any further catch then passes 65000, which brings the special fish back to state 0.
			GameHud.scores[0] = 64990;
			castAndNibble();
			key5(true);
			frames(1);
			reelIn();
			assertTrue(GameHud.scores[0] > 65000);
			until(200, () -> special.state == 0);
		});
	}
}
