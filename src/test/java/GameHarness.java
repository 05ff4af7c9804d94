import javax.microedition.lcdui.Display;

/** Runs FishingGame in MicroEmulator's headless host (one per test JVM) and drives it like a player. */
public class GameHarness
{
	static GameCanvas canvas;

	/** Starts the game on a 320x240 landscape phone with an in-memory record store; extra are host arguments
	 * that follow the MIDlet's name (e.g. "--propertiesjad", file). */
	static void start(String... extra) throws Exception
	{
		String[] args = new String[7 + extra.length];
		System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "-d", "device/landscape.xml", "FishingGame"}, 0, args, 0, 7);
		System.arraycopy(extra, 0, args, 7, extra.length);
		org.microemu.app.Headless.main(args);
		waitFor("the game canvas", () -> GameMidlet.getInstance() != null
			&& Display.getDisplay(GameMidlet.getInstance()).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas)Display.getDisplay(GameMidlet.getInstance()).getCurrent();
	}

	interface Check { boolean ok() throws Exception; }

	static void waitFor(String what, Check check) throws Exception
	{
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
		Thread.sleep(100);
	}

	/** Runs a piece of a test on the game's own thread, between two frames, and returns its result. */
	static <T> T onGameThread(java.util.concurrent.Callable<T> work) throws Exception
	{
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<T>(work);
		Display.getDisplay(GameMidlet.getInstance()).callSerially(task);
		return task.get(20, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** The command id on the left or right soft key now, -1 when that key is empty. */
	static int softCommand(boolean left) throws Exception
	{
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(left ? "leftIndex" : "rightIndex");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** Presses the left or right soft key, as the phone reports it: a command on the canvas. */
	static void softKey(boolean left) throws Exception
	{
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(left ? "leftCommand" : "rightCommand");
		f.setAccessible(true);
		canvas.commandAction((javax.microedition.lcdui.Command)f.get(null), canvas);
		Thread.sleep(150);
	}

	/** Presses whichever soft key holds the command. */
	static void command(int id) throws Exception
	{
		waitFor("command " + id + " on a soft key", () -> softCommand(true) == id || softCommand(false) == id);
		softKey(softCommand(true) == id);
	}

	/** Presses and releases a key, as a player does. */
	static void press(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		Thread.sleep(60);
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}
}
