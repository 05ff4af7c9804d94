import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of a match, played in order in one game started without application properties. A round
 * lasts 90-150 s: the tests skip its intro and countdown with the soft key and end it as a catch and
 * the clock running out do, on the game's thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
		GameHarness.waitScreen(7);
		// First start: language item 0 and sound on, then the splash and logo are skipped with 5.
		GameHarness.press(53);
		GameHarness.waitScreen(1);
		GameHarness.press(53);
		GameHarness.waitScreen(25);
		GameHarness.press(53);
		GameHarness.waitScreen(26);
		GameHarness.press(53);
		GameHarness.waitScreen(0);
	}

	/** Plays the round on the screen: the player's catch beats the opponent's by margin grams (or loses by it). */
	static void playRound(int margin) throws Exception
	{
		GameHarness.waitPhase(1);
		GameHarness.command(14);
		GameHarness.waitPhase(2);
		GameHarness.command(14);
		GameHarness.waitPhase(3);
		GameHarness.onGameThread(() -> {
			// The player gets the opponent's catch plus margin, but never less than 10 g; with
			// -1000000 that is 10 g. A timeLeft of 0 ends play.
			GameHud.addScore(0, Math.max(10, GameHud.scores[1] + margin));
			GameHud.timeLeft = 0;
			return null;
		});
		GameHarness.waitPhase(4);
		// Phase 4 waits for the soft key before the result (phase 5).
		GameHarness.command(14);
		GameHarness.waitPhase(5);
	}

	/** From the fixtures: the round won, its standings, the upgrade screen when offered. */
	static void winRound(int next) throws Exception
	{
		GameHarness.command(32);
		GameHarness.waitScreen(33);
		playRound(20000);
		GameHarness.command(15);
		GameHarness.waitScreen(48);
		GameHarness.command(15);
		// The upgrade screen 47 is expected only while upgradePoints is under 3.
		if (GameController.upgradePoints < 3)
		{
			GameHarness.waitScreen(47);
			GameHarness.press(53);
		}
		GameHarness.waitScreen(next);
	}

	@Test
	public void a_tournamentFromTheFirstCupToTheEnding() throws Exception
	{
		GameHarness.choose(2);
		GameHarness.waitScreen(19);
		assertEquals("no tournament to continue: New has the focus", 1, GameHarness.menu().focusIndex);
		GameHarness.press(53);
		GameHarness.waitScreen(43);
		GameHarness.press(53);
		GameHarness.waitScreen(44);
		// Right (6) picks character 1.
		GameHarness.press(54);
		GameHarness.press(53);
		GameHarness.waitScreen(45);
		assertEquals(1, GameController.playerCharacter);
		GameHarness.press(56);
		GameHarness.press(53);
		GameHarness.waitScreen(20);
		assertTrue(GameHarness.text(GameHarness.menu()).contains("Win the Bronze Cup"));
		GameHarness.press(53);
		GameHarness.waitScreen(45);
		GameHarness.press(50);
		GameHarness.press(53);
		GameHarness.waitScreen(46);

		winRound(46);
		assertEquals("upgrade taken", 1, GameController.upgradePoints);
		GameHarness.command(32);    // round 2, then out to the main menu and back in
		GameHarness.waitScreen(33);
		playRound(20000);
		GameHarness.command(15);
		GameHarness.waitScreen(48);
		GameHarness.command(13);
		GameHarness.waitScreen(0);
		GameHarness.choose(2);
		GameHarness.waitScreen(19);
		GameHarness.choose(1);    // new: asks before dropping the running one
		// Screen 17 asks before the running tournament is dropped, and command 5 backs out of it.
		GameHarness.waitScreen(17);
		GameHarness.command(5);
		GameHarness.waitScreen(19);
		GameHarness.choose(0);    // continue
		GameHarness.waitScreen(46);
		assertEquals(2, GameController.currentRound);
		winRound(49);
		assertEquals("first place", 0, GameController.getPlayerRank());
		GameHarness.command(15);
		GameHarness.waitScreen(50);
		assertEquals("Silver Cup unlocked", 1, GameController.unlockedLevel);
		GameHarness.command(15);
		GameHarness.waitScreen(0);

		// The last cup, already open, from its last round (its 15 rounds go as the first cup's did)
		GameHarness.onGameThread(() -> GameController.unlockedLevel = 2);
		GameHarness.choose(2);
		GameHarness.waitScreen(19);
		GameHarness.choose(1);
		GameHarness.waitScreen(44);    // the intro only once
		GameHarness.press(53);
		GameHarness.waitScreen(45);
		GameHarness.press(56);
		GameHarness.press(53);
		GameHarness.waitScreen(46);
		// Rounds count from 0, so round 14 is the 15th and last; one win ends the cup.
		GameHarness.onGameThread(() -> GameController.currentRound = 14);
		winRound(49);
		GameHarness.command(15);
		GameHarness.waitScreen(51);
		assertTrue(GameController.levelsCompleted[2]);
		GameHarness.command(15);
		GameHarness.waitScreen(0);
	}

	@Test
	public void b_pauseInAMatchThenResumeRestartOrQuit() throws Exception
	{
		GameHarness.choose(2);
		GameHarness.waitScreen(19);
		GameHarness.choose(1);
		GameHarness.waitScreen(44);
		GameHarness.press(53);
		GameHarness.waitScreen(45);
		GameHarness.press(53);
		GameHarness.waitScreen(46);
		GameHarness.command(32);
		GameHarness.waitScreen(33);
		GameHarness.waitPhase(1);
		GameHarness.command(14);
		GameHarness.waitPhase(2);
		GameHarness.command(14);
		GameHarness.waitPhase(3);
		GameHarness.command(9);
		GameHarness.waitScreen(9);
		int left = GameHud.timeLeft;
		// The pause menu runs a whole second while the clock stays still.
		GameHarness.waitFor("a second in the pause menu", () -> ScreenTimer.time > 1000);
		assertEquals("the clock stands still", left, GameHud.timeLeft);
		GameHarness.choose(0);    // resume
		GameHarness.waitScreen(33);
		assertEquals(3, GameScreen.phase);
		// Resuming may lose at most 3 s of clock to the frames since.
		assertTrue(GameHud.timeLeft <= left && GameHud.timeLeft > left - 3000);
		GameHarness.command(9);
		GameHarness.waitScreen(9);
		GameHarness.choose(5);    // restart
		GameHarness.waitScreen(33);
		GameHarness.waitPhase(1);
		GameHarness.command(14);
		GameHarness.waitPhase(2);
		GameHarness.command(14);
		GameHarness.waitPhase(3);
		GameHarness.command(9);
		GameHarness.waitScreen(9);
		int won = Stats.matchesWon;
		GameHarness.choose(7);    // quit
		GameHarness.waitScreen(0);
		// Quitting counts no win.
		assertEquals(won, Stats.matchesWon);
	}

	@Test
	public void c_freeFishingRetryAndLeaveKeepsTheRecord() throws Exception
	{
		GameHarness.choose(3);
		GameHarness.waitScreen(21);
		assertTrue(GameHarness.text(GameHarness.menu()).contains("65 kg"));
		GameHarness.command(32);
		GameHarness.waitScreen(41);
		playRound(30000);
		int record = GameController.freePlayRecord;
		assertEquals(GameHud.scores[0], record);
		GameHarness.command(23);    // retry, once the rating has counted up
		GameHarness.waitPhase(1);
		playRound(-1000000);
		GameHarness.command(13);    // leave (a new album page is announced first)
		// Leaving reaches screen 18 either directly or after a page announced with command 15 on
		// the left key.
		GameHarness.waitFor("the end of free fishing", () -> GameController.currentScreenId == 18 || GameHarness.softCommand(true) == 15);
		if (GameController.currentScreenId != 18) GameHarness.command(15);
		GameHarness.waitScreen(18);
		assertEquals("the record kept", record, GameController.freePlayRecord);
		GameHarness.choose(1);
		GameHarness.waitScreen(0);
	}

	@Test
	public void d_cheatCodeAndExtraItemNeedTheirConfig() throws Exception
	{
		for (int key : new int[] { 50, 54, 55, 56, 51, 55, 54, 54, 48 }) GameHarness.press(key);
		// Without DCHOC-16 the same keys leave cheatActive false.
		assertFalse("no cheat without DCHOC-16", (Boolean)GameHarness.field(GameController.class, "cheatActive", GameHarness.field(FishingGame.class, "controller", GameMidlet.getInstance())));
		// -1 marks an empty item slot.
		assertEquals("no item 11 without DCHOC-23", -1, ((int[])GameHarness.field(ListMenu.class, "itemTypes", GameHarness.menu()))[11]);
	}

	@Test
	public void e_interruptPortraitRestartAndExit() throws Exception
	{
		GameHarness.choose(3);
		GameHarness.waitScreen(21);
		GameHarness.command(32);
		GameHarness.waitScreen(41);
		GameHarness.waitPhase(1);
		GameHarness.command(14);
		GameHarness.waitPhase(2);
		GameHarness.command(14);
		GameHarness.waitPhase(3);
		int left = GameHarness.onGameThread(() -> {    // a call comes in: the canvas is hidden, the MIDlet paused
			// Called on the game thread, as the platform does when the canvas is hidden.
			GameHarness.canvas.hideNotify();
			return GameHud.timeLeft;
		});
		// Hiding the canvas puts the match into the pause menu, screen 9.
		GameHarness.waitScreen(9);
		GameHarness.onGameThread(() -> {
			GameHarness.canvas.showNotify();
			return null;
		});
		GameHarness.choose(0);
		GameHarness.waitScreen(41);
		assertEquals(3, GameScreen.phase);
		assertTrue(GameHud.timeLeft <= left && GameHud.timeLeft > left - 3000);

		turn(240, 320);    // portrait: the game stops and asks to turn the phone
		// A 240x320 canvas is narrower than it is high. This sets narrowScreen, shows the message
		// and stops the clock.
		GameHarness.waitFor("the portrait message", () -> (Boolean)GameHarness.field(GameCanvas.class, "narrowScreen", null));
		assertTrue(String.join(" ", (String[])GameHarness.field(GameCanvas.class, "messageLines", null)).contains("turn your phone"));
		left = GameHud.timeLeft;
		Thread.sleep(500);
		assertEquals(left, GameHud.timeLeft);
		turn(-1, -1);    // landscape again: the match waits in the pause menu
		GameHarness.waitScreen(9);
		GameHarness.choose(7);
		GameHarness.waitScreen(0);

		// A restart: a new controller, as start-up builds it, reads the saved settings and progress
		int[] saved = { GameController.unlockedLevel, GameController.freePlayRecord, GameController.upgradePoints, Stats.matchesWon, GameCanvas.getVolume() };
		int[] language = { -1 };
		int[] read = GameHarness.onGameThread(() -> {
			GameController.unlockedLevel = 0;
			GameController.freePlayRecord = 0;
			GameController.upgradePoints = 0;
			GameController.levelsCompleted = new boolean[3];
			GameCanvas.setVolume(5);
			LevelScene.playerCount = 0;    // no level loaded yet, as at start-up
			// The listener records the language the constructor applies from the settings: index
			// 0, as chosen at the first start.
			new GameController(index -> language[0] = index, ListMenu.defaultTitleFont, ListMenu.defaultItemFont, ListMenu.defaultTextFont);
			return new int[] { GameController.unlockedLevel, GameController.freePlayRecord, GameController.upgradePoints, Stats.matchesWon, GameCanvas.getVolume() };
		});
		// Every value cleared above must come back from the saved records.
		assertArrayEquals(saved, read);
		assertTrue(GameController.levelsCompleted[0] && GameController.levelsCompleted[2]);
		assertEquals(0, language[0]);

		GameHarness.choose(14);    // exit, after its question
		GameHarness.waitScreen(2);
		GameHarness.command(0);
		GameHarness.waitFor("the MIDlet destroyed", () -> (Boolean)GameHarness.field(javax.microedition.midlet.MIDlet.class, "destroyed", GameMidlet.getInstance()));
	}

	/** Gives the canvas another size, as the phone does when it is turned (-1: the display's own). */
	static void turn(int width, int height) throws Exception
	{
		GameHarness.onGameThread(() -> {
			java.lang.reflect.Field w = javax.microedition.lcdui.Displayable.class.getDeclaredField("width");
			java.lang.reflect.Field h = javax.microedition.lcdui.Displayable.class.getDeclaredField("height");
			w.setAccessible(true);
			h.setAccessible(true);
			// Writes Displayable's private width and height directly; -1 stands for the display's
			// own size.
			w.setInt(GameHarness.canvas, width);
			h.setInt(GameHarness.canvas, height);
			return null;
		});
	}
}
