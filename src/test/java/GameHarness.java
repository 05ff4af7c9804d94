import javax.microedition.lcdui.Display;

/** Runs FishingGame in MicroEmulator's headless host (one per test JVM) and drives it like a player. */
public class GameHarness
{
	static GameCanvas canvas;

	/** Starts the game on a 320x240 landscape phone with an in-memory record store; extra are host arguments
	 * that follow the MIDlet's name (e.g. "--propertiesjad", file). */
	static void start(String... extra) throws Exception
	{
		// The seven fixed host arguments come first, ending with the MIDlet's name. Extra
		// arguments are copied after them.
		String[] args = new String[7 + extra.length];
		System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "-d", "device/landscape.xml", "FishingGame"}, 0, args, 0, 7);
		System.arraycopy(extra, 0, args, 7, extra.length);
		org.microemu.app.Headless.main(args);
		// Polls until the canvas is current, because it need not be current yet when main returns.
		waitFor("the game canvas", () -> GameMidlet.getInstance() != null
			&& Display.getDisplay(GameMidlet.getInstance()).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas)Display.getDisplay(GameMidlet.getInstance()).getCurrent();
	}

	interface Check { boolean ok() throws Exception; }

	static void waitFor(String what, Check check) throws Exception
	{
		// Every wait gives up after 20 s, polling every 20 ms, so a screen that never comes fails
		// the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits until the shown screen or menu is the given id. */
	static void waitScreen(int id) throws Exception
	{
		waitFor("screen " + id + " (now " + GameController.currentScreenId + ")", () -> GameController.currentScreenId == id);
		// Gives the new screen 100 ms before the next key reaches it.
		Thread.sleep(100);
	}

	/** Runs a piece of a test on the game's own thread, between two frames, and returns its result. */
	static <T> T onGameThread(java.util.concurrent.Callable<T> work) throws Exception
	{
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(work);
		// callSerially runs the task on the event thread. get waits at most 20 s and rethrows a
		// failure of the task wrapped in an ExecutionException.
		Display.getDisplay(GameMidlet.getInstance()).callSerially(task);
		return task.get(20, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** The command id on the left or right soft key now, -1 when that key is empty. */
	static int softCommand(boolean left) throws Exception
	{
		// These are static fields, so they are read with null as the instance.
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(left ? "leftIndex" : "rightIndex");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** Presses the left or right soft key, as the phone reports it: a command on the canvas. */
	static void softKey(boolean left) throws Exception
	{
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(left ? "leftCommand" : "rightCommand");
		f.setAccessible(true);
		// The command goes through commandAction, as the phone delivers soft keys. The 150 ms
		// pause lets the game act on it before the next step.
		canvas.commandAction((javax.microedition.lcdui.Command)f.get(null), canvas);
		Thread.sleep(150);
	}

	/** Presses whichever soft key holds the command. */
	static void command(int id) throws Exception
	{
		waitFor("command " + id + " on a soft key", () -> softCommand(true) == id || softCommand(false) == id);
		// true presses the left key, false the right.
		softKey(softCommand(true) == id);
	}

	/** Presses and releases a key, as a player does. */
	static void press(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		// Holding 60 ms and waiting 120 ms after release lets the game see both events.
		Thread.sleep(60);
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** A field the game keeps to itself (of null: a static one). */
	static Object field(Class<?> type, String name, Object of) throws Exception
	{
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	/** The menu on the screen now (null on a code-driven screen). */
	static ListMenu menu() throws Exception
	{
		return (ListMenu)field(FishingGame.class, "menu", GameMidlet.getInstance());
	}

	/** The texts a menu shows: its title and every line of its items. */
	static String text(ListMenu menu) throws Exception
	{
		StringBuilder text = new StringBuilder(java.util.Arrays.toString((String[])field(ListMenu.class, "titleLines", menu)));
		for (String[] lines : (String[][])field(ListMenu.class, "itemLines", menu)) if (lines != null) text.append(' ').append(String.join(" ", lines));
		return text.toString();
	}

	/** Moves the focus of the menu shown to the item with 2/8 and selects it with 5. */
	static void choose(int item) throws Exception
	{
		waitFor("a menu", () -> menu() != null);
		ListMenu menu = menu();
		// Makes at most itemCount presses: 56 (key 8) moves down, 50 (key 2) moves up. Focus that
		// can't reach the item fails below instead of looping.
		for (int i = 0; i < menu.itemCount && menu.focusIndex != item; i++) press(menu.focusIndex < item ? 56 : 50);
		if (menu.focusIndex != item) throw new AssertionError("item " + item + " of menu " + GameController.currentScreenId + " can't be focused");
		// 53 is key 5, which selects.
		press(53);
	}

	/** The label on the left or right soft key. */
	static String softLabel(boolean left) throws Exception
	{
		return ((javax.microedition.lcdui.Command)field(GameCanvas.class, left ? "leftCommand" : "rightCommand", null)).getLabel();
	}

	/** Waits for the phase of the match being played. */
	static void waitPhase(int phase) throws Exception
	{
		waitFor("match phase " + phase + " (now " + GameScreen.phase + ")", () -> GameScreen.phase == phase);
	}
}
