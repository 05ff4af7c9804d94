import javax.microedition.lcdui.Display;

/** Runs FishingGame in MicroEmulator's headless host (one per test JVM) and drives it like a player. */
public class GameHarness
{
	static GameCanvas canvas;

	/** Starts the game on a 320x240 landscape phone with an in-memory record store; extra are host arguments. */
	static void start(String... extra) throws Exception
	{
		String[] args = new String[7 + extra.length];
		System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "-d", "device/landscape.xml"}, 0, args, 0, 6);
		System.arraycopy(extra, 0, args, 6, extra.length);
		args[args.length - 1] = "FishingGame";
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

	/** Presses and releases a key, as a player does. */
	static void press(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		Thread.sleep(60);
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}
}
