/*
 * Plays the main-menu jobs in one game session: NAME_ASCENDING runs the tests a_ to f_ in order,
 * each starting on the main menu where the previous one ended and relying on its state. Test a
 * chooses German and b switches back to English, e unlocks everything and wins a match, and f
 * checks that win in the statistics and then resets it. start writes a JAD file with the two
 * properties the game reads and hands it to the host. Texts come from GameHarness.text and private
 * fields through reflection.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs around the main menu, played in order in one game started with DCHOC-16 (cheat) and DCHOC-23 (extra item). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// JAD lines are "Name: value"; the temporary file is deleted when the JVM exits.
		File jad = File.createTempFile("menujobs", ".jad");
		jad.deleteOnExit();
		try (PrintWriter out = new PrintWriter(jad))
		{
			out.println("DCHOC-16: 1");
			out.println("DCHOC-23: Fishing news");
		}
		GameHarness.start("--propertiesjad", jad.getPath());
	}

	@Test
	public void a_firstStartAsksLanguageAndSoundThenSkipsSplashAndLogo() throws Exception
	{
		GameHarness.waitScreen(7);
		// Choosing item 1 of the two picks German, checked below.
		assertEquals("both languages offered", 2, GameHarness.menu().itemCount);
		GameHarness.choose(1);
		GameHarness.waitScreen(1);
		assertEquals("German chosen", 1, GameCanvas.getLanguageIndex());
		GameHarness.press(53);    // "Ja": sound on
		GameHarness.waitScreen(25);
		assertTrue(GameCanvas.getVolume() > 0);
		GameHarness.press(53);
		GameHarness.waitScreen(26);
		long logo = System.currentTimeMillis();
		GameHarness.press(53);
		GameHarness.waitScreen(0);
		// The logo screen left within 4 s after the press proves 5 skipped it.
		assertTrue("the 5 s logo was skipped", System.currentTimeMillis() - logo < 4000);
		assertTrue(GameHarness.text(GameHarness.menu()).contains("Turnier"));
	}

	@Test
	public void b_optionsSetVolumeAndLanguageAndKeepThem() throws Exception
	{
		GameHarness.choose(10);
		GameHarness.waitScreen(3);
		// Key 52 (4) lowers the focused slider and 54 (6) raises it, one step a press from 0 to 2.
		assertEquals("the volume slider has the focus", 1, GameHarness.menu().focusIndex);
		for (int i = 0; i < 5; i++) GameHarness.press(52);
		GameHarness.waitFor("the slider at 0: sound off", () -> GameCanvas.getVolume() == 0);
		GameHarness.press(54);
		GameHarness.press(54);
		GameHarness.waitFor("volume 2", () -> GameCanvas.getVolume() == 2);
		GameHarness.choose(4);
		GameHarness.waitScreen(8);
		GameHarness.choose(0);
		GameHarness.waitScreen(3);
		assertEquals(0, GameCanvas.getLanguageIndex());
		// The English label shows the language change took effect at once.
		assertEquals("soft keys relabelled", "Back", GameHarness.softLabel(false));
		GameHarness.command(5);
		GameHarness.waitScreen(0);
		// Byte 0 holds the language index and byte 1 the volume.
		byte[] settings = GameCanvas.readRecord("settings");
		assertEquals("language kept for the next start", 0, settings[0]);
		assertEquals("volume kept for the next start", 2, settings[1]);
	}

	@Test
	public void c_albumBrowsesTheEntriesAndLockedOnesSaySo() throws Exception
	{
		GameHarness.choose(4);
		GameHarness.waitScreen(42);
		// Eight downs and five rights reach the 28th entry (index 27), which is locked on a fresh
		// game.
		for (int i = 0; i < 8; i++) GameHarness.press(56);
		for (int i = 0; i < 5; i++) GameHarness.press(54);
		GameHarness.press(53);
		GameHarness.waitScreen(22);
		assertEquals("the last of the 28 entries", 27, PuzzleBoard.lastCell);
		String popup = GameHarness.onGameThread(() -> GameHarness.text((ListMenu)controllerField("popupMenu")));
		assertTrue(popup, popup.contains("Unknown fish") && popup.contains("65.00"));
		GameHarness.command(5);
		GameHarness.waitScreen(42);
		GameHarness.command(5);
		GameHarness.waitScreen(0);
	}

	@Test
	public void d_helpMoreGamesPurchaseAndExtraItem() throws Exception
	{
		GameHarness.choose(12);
		GameHarness.waitScreen(4);
		// The three help items open screens 16, 14 and 11, each checked for its own word below.
		int[] texts = { 16, 14, 11 };
		for (int i = 0; i < 3; i++)
		{
			GameHarness.choose(i);
			GameHarness.waitScreen(texts[i]);
			assertTrue(GameHarness.text(GameHarness.menu()).contains(new String[] { "Cup", "65 kg", "Version" }[i]));
			if (i == 0)
			{
				String lines = "";
				for (String[] item : (String[][])GameHarness.field(ListMenu.class, "itemLines", GameHarness.menu())) if (item != null) lines += String.join("\n", item) + "\n";
				// The paragraphs must be split into separate lines, not run together.
				assertTrue("each paragraph starts a new line: " + lines, lines.contains("Cup!\nIn each"));
			}
			GameHarness.command(5);
			GameHarness.waitScreen(4);
		}
		GameHarness.command(5);
		GameHarness.waitScreen(0);

		GameHarness.choose(1);    // more games
		GameHarness.waitScreen(29);
		GameHarness.press(54);
		GameHarness.waitFor("the second link", () -> LinksScreen.shownIndex == 1);
		GameHarness.command(1);    // opens it: MicroEmulator only logs the request
		GameHarness.waitScreen(0);
		assertEquals("http://127.0.0.1:8080/game2", LinksScreen.selectedLink);
		// Leaving the link screen moves that menu item to position 8.
		assertEquals("more games moved to item 8", 8, GameHarness.menu().focusIndex);

		GameHarness.choose(0);    // full version: the stand-in answers unpaid
		GameHarness.waitScreen(32);
		GameHarness.waitFor("the purchase message", () -> GameCanvas.getDataStore().menu != null);
		assertTrue(GameHarness.text(GameCanvas.getDataStore().menu).contains("can't be bought"));
		GameHarness.command(0);
		GameHarness.waitScreen(0);
		// An unpaid answer leaves the trial state.
		assertEquals(DataStore.STATE_TRIAL, GameCanvas.getDataStore().getState());

		// Item 11 is labelled with the value of the second JAD property.
		assertTrue("item 11 labelled with config 23: " + GameHarness.text(GameHarness.menu()), GameHarness.text(GameHarness.menu()).contains("Fishing news"));
		GameHarness.choose(11);
		GameHarness.waitScreen(28);
		GameHarness.command(5);
		GameHarness.waitScreen(0);
	}

	@Test
	public void e_cheatCodeUnlocksAllAndEnablesTheMatchKeys() throws Exception
	{
		// Digit key codes (Canvas KEY_NUM0 to KEY_NUM9 are 48 to 57) typed on the main menu.
		for (int key : new int[] { 50, 54, 55, 56, 51, 55, 54, 54, 48 }) GameHarness.press(key);
		GameHarness.waitFor("all cups open", () -> GameController.unlockedLevel == 2);
		assertEquals("upgrades full", 5, GameScreen.lureLevel);
		assertTrue("album complete", PuzzleBoard.filled[27]);
		String message = GameHarness.onGameThread(() -> GameHarness.text((ListMenu)controllerField("cheatMessage")));
		assertTrue(message, message.contains("Cheat on"));
		// With every album entry filled, the first page shows its real title.
		GameHarness.choose(4);    // every album page open
		GameHarness.waitScreen(42);
		GameHarness.press(53);
		GameHarness.waitScreen(22);
		String page = GameHarness.onGameThread(() -> GameHarness.text((ListMenu)controllerField("popupMenu")));
		assertTrue(page, page.contains(GameCanvas.readString(PuzzleBoard.entryTitleIds[0])));
		GameHarness.command(5);
		GameHarness.waitScreen(42);
		GameHarness.command(5);
		GameHarness.waitScreen(0);

		GameHarness.choose(3);    // free fishing: * gives a training score, 0 ends the round
		GameHarness.waitScreen(21);
		GameHarness.command(32);
		GameHarness.waitScreen(41);
		GameHarness.waitPhase(1);
		// Command 14 moves phase 1 to 2 and 2 to 3.
		GameHarness.command(14);
		GameHarness.waitPhase(2);
		GameHarness.command(14);
		GameHarness.waitPhase(3);
		// '*' (42) sets 64990 and '0' (48) ends the round.
		GameHarness.press(42);
		GameHarness.press(48);
		GameHarness.waitPhase(5);
		assertEquals(64990, GameHud.scores[0]);
		GameHarness.command(23);    // retry, then leave through the pause menu
		GameHarness.waitPhase(3);
		GameHarness.command(9);
		GameHarness.waitScreen(9);
		GameHarness.choose(7);
		GameHarness.waitScreen(0);

		GameHarness.choose(2);    // a tournament on the last cup: 0 ends the match as a win
		GameHarness.waitScreen(19);
		GameHarness.choose(1);
		GameHarness.waitScreen(43);
		GameHarness.press(53);
		// Screen 44 is StoryScreen; 5 takes the focused angler.
		GameHarness.waitScreen(44);
		GameHarness.press(53);
		GameHarness.waitScreen(45);
		GameHarness.press(56);
		GameHarness.press(56);
		GameHarness.press(53);
		GameHarness.waitScreen(46);
		GameHarness.command(32);
		GameHarness.waitScreen(33);
		GameHarness.waitPhase(1);
		GameHarness.command(14);
		GameHarness.waitPhase(2);
		GameHarness.command(14);
		GameHarness.waitPhase(3);
		GameHarness.press(48);
		GameHarness.waitPhase(5);
		assertTrue(GameScreen.playerWon);
		GameHarness.command(15);
		GameHarness.waitScreen(48);
		GameHarness.command(13);
		GameHarness.waitScreen(0);
	}

	@Test
	public void f_statisticsThenResetAfterConfirmation() throws Exception
	{
		GameHarness.choose(7);
		GameHarness.waitScreen(24);
		// The win comes from test e.
		assertTrue(GameHarness.text(GameHarness.menu()).contains("Matches won: 1"));
		GameHarness.command(5);
		GameHarness.waitScreen(0);
		GameHarness.choose(10);
		GameHarness.waitScreen(3);
		GameHarness.choose(5);
		GameHarness.waitScreen(15);
		GameHarness.command(5);    // not confirmed: nothing lost
		GameHarness.waitScreen(3);
		// Cancelling returns focus to the reset item, so 5 reopens the confirmation.
		assertEquals("back on the reset item", 5, GameHarness.menu().focusIndex);
		assertEquals(1, Stats.matchesWon);
		GameHarness.press(53);
		GameHarness.waitScreen(15);
		GameHarness.command(0);
		GameHarness.waitScreen(3);
		assertEquals(0, Stats.matchesWon);
		assertEquals(0, GameController.unlockedLevel);
		assertFalse(PuzzleBoard.filled[27]);
		assertNull("saved progress deleted", GameCanvas.readRecord("gamedata"));
		GameHarness.command(5);
		GameHarness.waitScreen(0);
		GameHarness.choose(7);
		GameHarness.waitScreen(24);
		assertTrue(GameHarness.text(GameHarness.menu()).contains("Matches won: 0"));
	}

	static Object controllerField(String name) throws Exception
	{
		// The controller is a private field of the MIDlet's FishingGame object, and the wanted
		// field a private one of that controller.
		return GameHarness.field(GameController.class, name, GameHarness.field(FishingGame.class, "controller", GameMidlet.getInstance()));
	}
}
