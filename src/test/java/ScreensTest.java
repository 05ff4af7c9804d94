/*
 * Drives one started game from the main menu through the links pages and the tournament screens,
 * and paints screens and transitions into 320x240 pictures off the canvas. The tests run in name
 * order: the links test returns to the main menu (screen 0), where the tournament test begins. A
 * screen's content is the count of pixels its painting changes against the plain background
 * painted the same way. Private fields and FishingGame's go method are reached by reflection.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens between matches (43, 44, 46, 47) and the links pages, reached through FishingGame's flow, and the transitions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest
{
	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		GameHarness.start();
		GameHarness.waitScreen(7);
		// Key code 53 is the 5 key, which confirms each start-up screen until the main menu.
		GameHarness.press(53);
		GameHarness.waitScreen(1);
		GameHarness.press(53);
		GameHarness.waitScreen(26);
		GameHarness.press(53);
		GameHarness.waitScreen(0);
	}

	/**
	 * Reads a declared field even when it is private; of is the instance, or null for a static
	 * field.
	 */
	static Object get(Class<?> owner, Object of, String name) throws Exception
	{
		java.lang.reflect.Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	static GameController controller() throws Exception
	{
		return (GameController)get(FishingGame.class, GameMidlet.getInstance(), "controller");
	}

	/** Pixels of a 320x240 picture painted on the game thread. */
	interface Painting { void paint(Graphics g) throws Exception; }
	static int[] picture(Painting painting) throws Exception
	{
		return GameHarness.onGameThread(() -> {
			Image image = Image.createImage(320, 240);
			Graphics g = image.getGraphics();
			// The fill gives every pixel a defined start, so two paintings of the same screen
			// compare equal pixel for pixel.
			g.setColor(0x123456);
			g.fillRect(0, 0, 320, 240);
			painting.paint(g);
			int[] rgb = new int[320 * 240];
			image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
			return rgb;
		});
	}

	static int[] screen() throws Exception
	{
		return picture(g -> controller().paint(GameController.currentScreenId, g));
	}

	/** How many pixels the current screen paints over the plain background. */
	static int content() throws Exception
	{
		int[] screen = screen();
		int[] background = picture(g -> GameController.paintBackground(g));
		int differ = 0;
		// A screen that paints nothing over its background counts 0; the tests read counts over
		// 1000 or 3000 as content drawn.
		for (int i = 0; i < screen.length; i++) if (screen[i] != background[i]) differ++;
		return differ;
	}

	/** Takes the flow to a target the way FishingGame's own codes do. */
	static void go(int target) throws Exception
	{
		GameHarness.onGameThread(() -> {
			java.lang.reflect.Method go = FishingGame.class.getDeclaredMethod("go", int.class);
			go.setAccessible(true);
			return go.invoke(GameMidlet.getInstance(), target);
		});
	}

	static void tap(int x, int y) throws Exception
	{
		// A press and release at one point make a tap; the sleep lets the game act on it before
		// the next check.
		GameHarness.onGameThread(() -> { GameHarness.canvas.pointerPressed(x, y); GameHarness.canvas.pointerReleased(x, y); return null; });
		Thread.sleep(150);
	}

	@Test
	public void fadesAndTransitionsDrawTheirOverlay() throws Exception
	{
		GameController c = controller();
		// Index 160*120 is row 60, column 0; a covering overlay turns it white over the 0x123456
		// fill.
		assertEquals("a finished transition covers the screen", 0xFFFFFF, picture(g -> c.paintTransition(0, 1, 0, 100, g))[160 * 120] & 0xFFFFFF);
		assertEquals("into the exit screen it is black", 0, picture(g -> c.paintTransition(0, 1, 40, 100, g))[0] & 0xFFFFFF);
		assertEquals("a finished fade too", 0xF0F0FF, picture(g -> c.paintFade(0, 1, 100, g))[320 * 240 - 1] & 0xFFFFFF);
	}

	@Test
	public void linksPageOpensItsLinkThroughTheMidletAndShowsAFailedOne() throws Exception
	{
		List<String> urls = new ArrayList<String>();
		org.microemu.MicroEmulator emulator = org.microemu.MIDletBridge.getMicroEmulator();
		// The proxy records each platformRequest URL and throws ConnectionNotFoundException on the
		// second one, passing every other call to the real emulator.
		org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { org.microemu.MicroEmulator.class }, (proxy, method, args) -> {
				// ArrayList.add returns true, so only the request count decides.
				if (method.getName().equals("platformRequest") && urls.add((String)args[0]) && urls.size() == 2)
					throw new javax.microedition.io.ConnectionNotFoundException();
				return method.invoke(emulator, args);
			}));
		try
		{
			GameHarness.choose(1);
			GameHarness.waitScreen(29);
			assertTrue(content() > 1000);
			// A tap at the right edge, at mid-height, turns to the second page.
			tap(315, 120);
			GameHarness.waitFor("the second page", () -> LinksScreen.shownIndex == 1);
			GameHarness.command(LinksScreen.linkActionId);
			GameHarness.waitScreen(0);
			assertEquals("[http://127.0.0.1:8080/game2]", urls.toString());

			GameHarness.choose(8);
			GameHarness.waitScreen(29);
			// Keys 4 then 5 open the game3 link, the request the proxy fails.
			GameHarness.press(52);
			GameHarness.press(53);
			GameHarness.waitFor("the failure message", () -> LinksScreen.shownIndex == -1 && LinksScreen.currentMenu == LinksScreen.failedMenu);
			assertEquals("http://127.0.0.1:8080/game3", urls.get(1));
			assertTrue(content() > 1000);
			GameHarness.press(53);
			GameHarness.waitScreen(0);
		}
		finally
		{
			// Restored even when an assertion fails, so later tests reach the real emulator.
			org.microemu.MIDletBridge.setMicroEmulator(emulator);
		}
	}

	@Test
	public void tournamentScreensShowTheirContentAndAnswerTheirKeys() throws Exception
	{
		// Main menu -> tournament -> new: the intro, once
		GameHarness.choose(2);
		GameHarness.waitScreen(19);
		GameHarness.choose(1);
		GameHarness.waitScreen(43);
		assertTrue(content() > 3000);
		GameHarness.command(15);
		GameHarness.waitScreen(44);
		assertTrue(content() > 3000);
		GameHarness.command(5);
		GameHarness.waitScreen(19);
		// Choosing New again skips the intro and goes straight to the angler choice.
		GameHarness.choose(1);
		GameHarness.waitScreen(44);

		// The angler: 2/4/6/8 move over the 4 x 4 grid, 5 chooses
		int[] before = screen();
		// From cell 0, with cells numbered row by row, keys 6, 8, 8, 4, 2 go to 1, 5, 9, 8, 4: the
		// character asserted below.
		GameHarness.press(54);
		GameHarness.press(56);
		GameHarness.press(56);
		GameHarness.press(52);
		GameHarness.press(50);
		assertFalse("the focus moved", java.util.Arrays.equals(before, screen()));
		GameHarness.press(53);
		GameHarness.waitScreen(45);
		assertEquals(4, GameController.playerCharacter);

		// The fixtures of round 1/3, then the match
		GameHarness.press(53);
		GameHarness.waitScreen(46);
		assertTrue(content() > 3000);
		assertEquals(4, GameController.playOrder.length);
		GameHarness.command(32);
		GameHarness.waitScreen(33);

		// A won round's standings lead to the upgrades (condition 64); the first is already at the top
		GameHarness.onGameThread(() -> { GameScreen.playerWon = true; GameController.upgradePoints = 0; GameScreen.lureLevel = 5; return null; });
		// Jumps straight to the standings, with the round marked won and no upgrade points.
		go(48);
		GameHarness.waitScreen(48);
		GameHarness.command(15);
		GameHarness.waitScreen(47);
		assertTrue(content() > 3000);
		assertEquals("OK on the second upgrade", 0, GameHarness.softCommand(true));
		GameHarness.press(50);
		assertEquals("none on the one at 5/5", -1, GameHarness.softCommand(true));
		GameHarness.press(53);
		int[] y = (int[])get(TrainingScreen.class, null, "itemY"), h = (int[])get(TrainingScreen.class, null, "itemHeight");
		// The first tap only moves the focus to item 2, which then shows OK; the second tap takes
		// it.
		tap(160, y[2] + h[2] / 2);
		assertEquals(0, GameHarness.softCommand(true));
		int ammo = GameScreen.rodLevel;
		tap(160, y[2] + h[2] / 2);
		GameHarness.waitScreen(46);
		assertEquals(5, GameScreen.lureLevel);
		assertEquals(ammo + 1, GameScreen.rodLevel);
		// Taking the upgrade raised the points from 0 to 1 and led to the fixtures of the next
		// round.
		assertEquals(1, GameController.upgradePoints);
		assertEquals("round 2/3", 1, GameController.currentRound);
	}
}
