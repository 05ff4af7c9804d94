import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements CommandListener, PlayerListener
{
	private static int lastLeftIndex;
	private static GameMidlet midlet;
	private static boolean commandsDirty;
	private static boolean skipNextShow;
	private static Hashtable commandTable;
	private static int leftIndex;
	private static int rightPriority;
	private static int rightIndex;
	private static int leftPriority;
	private static int lastRightIndex;
	private static int pressedQueued;
	private static int[] releasedQueue;
	private static int pressedCount;
	private static int releasedQueued;
	private static int[] pressedQueue;
	private static int repeatQueued;
	private static int[] pressedKeys;
	private static String rightLabel;
	private static String leftLabel;
	private static Command leftCommand;
	private static Command rightCommand;
	private static int[] repeatQueue;
	private static boolean keyPressPending = false;
	private static boolean keyReleasePending = false;
	private static boolean keyRepeatPending = false;
	private static String[] messageLines;
	private static Font messageFont;
	private static int canvasHeight;
	private static int canvasWidth;
	private static Player currentPlayer;
	private static int volume;
	private static boolean inputLocked;
	private static byte[] resourceData;
	private static String loadedResourceName;
	private static int languageIndex;
	private static String[][] languageTable;
	private static String[] configValues;
	private static Hashtable resourceIndex;
	private static String resourcePrefix = "";
	private static boolean saveDisabled;
	private static DataStore dataStore;

	private static GameCanvas instance;
	private static Painter settings;
	private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
	private static String[] languageCodes;
	private static final String[] extensions = { ".mid", ".wav", ".amr", ".mp3" };
	private static boolean narrowScreen;
	private static final char[] separators = { '#', '\u2212', '-' };
	private static boolean ready;
	private static boolean painting;

	public GameCanvas()
	{
		pressedKeys = new int[5];
		pressedQueue = new int[5];
		releasedQueue = new int[5];
		repeatQueue = new int[5];
		pressedCount = -1;
		pressedQueued = -1;
		releasedQueued = -1;
		repeatQueued = -1;
	}

	protected final void keyPressed(final int keyCode)
	{
		if (++pressedCount >= pressedKeys.length)
		{
			final int[] oldPressedKeys;
			System.arraycopy(oldPressedKeys = pressedKeys, 0, pressedKeys = new int[oldPressedKeys.length + 1], 0, oldPressedKeys.length);
		}

		pressedKeys[pressedCount] = keyCode;

		if (pressedQueued < 4)
		{
			pressedQueue[++pressedQueued] = keyCode;
		}

		GameCanvas.keyPressPending = true;
	}

	public static int getScreenHeight()
	{
		return instance.getHeight();
	}

	private static Player startPlayer(final int resourceId, final int repeats, final int volume)
	{
		Player player = null;

		try
		{
			if ((player = createPlayer(resourceId)).getState() != 300)
			{
				player.prefetch();
			}

			player.setLoopCount(repeats);
			VolumeControl volumeControl;

			if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null)
			{
				volumeControl.setLevel(volume * 20);
			}

			player.start();
		}
		catch (Exception ex)
		{
		}

		return player;
	}

	public static int getLanguageIndex()
	{
		return languageIndex;
	}

	public static String getAppProperty2(final String s)
	{
		return GameMidlet.getInstance().getAppProperty(s);
	}

	public static String[][] getLanguageTable()
	{
		return languageTable;
	}

	public static void flushKeyQueues()
	{
		if (GameCanvas.keyPressPending)
		{
			for (int i = 0; i <= pressedQueued; i++)
			{
				setInputMode(3);
				final int keyCode;
				if ((keyCode = pressedQueue[i]) != -6 && keyCode != -7)
				{
					midlet.onKeyPressed(keyCode, 0);
				}
			}
			keyPressPending = false;
			pressedQueued = -1;
		}

		if (GameCanvas.keyReleasePending)
		{
			for (int i = 0; i <= releasedQueued; i++)
			{
				final int keyCode;
				if ((keyCode = releasedQueue[i]) != -6 && keyCode != -7)
				{
					midlet.onKeyPressed(keyCode, 1);
				}
			}
			keyReleasePending = false;
			releasedQueued = -1;
		}

		if (GameCanvas.keyRepeatPending)
		{
			for (int i = 0; i <= repeatQueued; i++)
			{
				midlet.onKeyPressed(repeatQueue[i], 2);
			}
			keyRepeatPending = false;
			repeatQueued = -1;
		}
	}

	public static String substituteArgs(String text, final String[] array)
	{
		try
		{
			if (array.length == 1)
			{
				text = replaceToken(text, "%U", array[0]);
			}
			else
			{
				for (int i = 0; i < array.length; i++)
				{
					text = replaceToken(text, "%" + i + "U", array[i]);
				}
			}
		}
		catch (Exception ex)
		{
		}

		return text;
	}

	public static void disableSaving()
	{
		saveDisabled = true;
	}

	// Drops the cached pack (the links screen frees its memory this way when it closes)
	public static void freeResources()
	{
		loadedResourceName = null;
		resourceData = null;
	}

	public static Image loadImage(int n)
	{
		Image image = null;

		if (n != -1)
		{
			Integer n2;

			if (resourceIndex != null && (n2 = (Integer) resourceIndex.get(languageCodes[languageIndex] + n)) != null && (n = n2) == -1)
			{
				return null;
			}

			final byte[] array;
			image = Image.createImage(array = loadResourceBytes(n), 0, array.length);
		}

		return image;
	}

	public static void clearSelection()
	{
		GameCanvas.leftIndex = -1;
		GameCanvas.rightIndex = -1;
	}

	public final void commandAction(final Command command, final Displayable displayable)
	{
		setInputMode(3);

		if (command == leftCommand)
		{
			if (leftIndex == -1)
			{
				return;
			}

			midlet.onKeyPressed(leftIndex, 3);
		}
		else if (command == rightCommand)
		{
			if (rightIndex == -1)
			{
				return;
			}

			midlet.onKeyPressed(rightIndex, 3);
		}
	}

	public static int mapGameKey(final int keyCode)
	{
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
		{
			return keyCode;
		}

		int gameAction = 0;

		try
		{
			gameAction = instance.getGameAction(keyCode);
		}
		catch (Exception ex)
		{
		}

		if (gameAction != 0)
		{
			int key;

			if (gameAction == Canvas.FIRE)
			{
				key = Canvas.KEY_NUM5;
			}
			else if (gameAction == Canvas.UP)
			{
				key = Canvas.KEY_NUM2;
			}
			else if (gameAction == Canvas.DOWN)
			{
				key = Canvas.KEY_NUM8;
			}
			else if (gameAction == Canvas.LEFT)
			{
				key = Canvas.KEY_NUM4;
			}
			else if (gameAction == Canvas.RIGHT)
			{
				key = Canvas.KEY_NUM6;
			}
			else
			{
				key = 0;
			}

			return key;
		}

		return 0;
	}

	public static int getVolume()
	{
		return volume;
	}

	public static int getIntResource(final int commandId)
	{
		return (int) commandTable.get(new Integer(50331648 | commandId));
	}

	public static String readString(final int n)
	{
		String utf = null;

		if (n == -1)
		{
			return null;
		}

		if (n == -2)
		{
			return "";
		}

		try
		{
			final int n2 = n >>> 16;
			final int n3 = n & 0xFFFF;
			loadResource("l" + languageIndex + "_" + n2);
			final byte[] array = extractResource(n3);
			DataInputStream dataInputStream;
			utf = (dataInputStream = new DataInputStream(new ByteArrayInputStream(array))).readUTF();
			dataInputStream.close();
		}
		catch (Exception ex)
		{
		}

		return utf;
	}

	private static boolean loadResource(final String s)
	{
		boolean b = false;

		if (s.equals(loadedResourceName))
		{
			b = true;
		}
		else
		{
			GameMidlet.suppressPauseCheck();
			GameMidlet.suppressTimerTick();
			GameCanvas.loadedResourceName = null;
			GameCanvas.resourceData = null;

			InputStream inputStream = null;

			try
			{
				resourceData = new byte[4];

				if ((inputStream = instance.getClass().getResourceAsStream(resourcePrefix + s)) != null)
				{
					inputStream.read(resourceData, 0, 4);
					final int int1;
					int n2 = 4;
					resourceData = new byte[int1 = readInt(0)];

					while (n2 < int1)
					{
						n2 += inputStream.read(resourceData, n2, int1 - n2);
					}
					loadedResourceName = s;
					b = true;
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				closeStream(inputStream);
			}
		}

		return b;
	}

	public static void selectCommand(final int commandId, final int mode)
	{
		final String label = (String) commandTable.get(new Integer(16777216 | commandId));
		final int type = (int) commandTable.get(new Integer(50331648 | commandId));
		boolean onLeft = true;
		int displaced = -1;

		if (mode == 0)
		{
			if (type == 0 || type == 1)
			{
				if (leftIndex != -1)
				{
					if (type < leftPriority)
					{
						if (rightIndex == -1)
						{
							displaced = leftIndex;
						}
					}
					else
					{
						onLeft = false;
					}
				}
			}
			else if (rightIndex != -1)
			{
				if (type > rightPriority)
				{
					if (leftIndex == -1)
					{
						displaced = rightIndex;
					}

					onLeft = false;
				}
			}
			else
			{
				onLeft = false;
			}

			if (displaced != -1)
			{
				if (onLeft)
				{
					selectCommand(displaced, 3);
				}
				else
				{
					selectCommand(displaced, 1);
				}
			}
		}
		else if (mode != 1)
		{
			onLeft = false;
		}

		if (onLeft)
		{
			leftIndex = commandId;
			leftPriority = type;
			leftLabel = label;
		}
		else
		{
			rightIndex = commandId;
			rightPriority = type;
			rightLabel = label;
		}
	}

	public static void stopMusic()
	{
		if (currentPlayer != null)
		{
			closePlayer(currentPlayer);
		}
	}

	public static void resumeGame()
	{
		GameCanvas.ready = false;
		skipNextShow = true;
		GameMidlet.setScreen(instance);
	}

	public static void setLanguageIndex(final int languageIndex)
	{
		GameCanvas.languageIndex = languageIndex;
	}

	public final void paint(final Graphics graphics)
	{
		if (painting)
		{
			if (narrowScreen)
			{
				final Graphics graphics2 = graphics;
				instance.removeCommand(rightCommand);
				instance.removeCommand(leftCommand);
				graphics2.setColor(16777215);
				graphics2.fillRect(0, 0, instance.getWidth(), instance.getHeight());
				graphics2.setColor(0);
				graphics2.setFont(GameCanvas.messageFont);

				if (messageLines == null)
				{
					messageLines = wrapText(substituteArgs(readString(327692), new String[]
					{
						readString(65542)
					}), GameCanvas.canvasWidth - GameCanvas.canvasWidth / 8, GameCanvas.messageFont);
				}

				int n = instance.getHeight() / 2 - messageLines.length * GameCanvas.messageFont.getHeight() / 2;

				for (int i = 0; i < messageLines.length; i++)
				{
					final int n2 = instance.getWidth() / 2 - GameCanvas.messageFont.stringWidth(messageLines[i]) / 2;
					graphics2.drawString(messageLines[i], n2, n, 20);
					n += GameCanvas.messageFont.getHeight();
				}
			}
			else
			{
				midlet.render(graphics);
				midlet.paintOverlay(graphics);
			}
		}
	}

	protected final void keyRepeated(final int keyCode)
	{
		if (keyCode != -6 && keyCode != -7)
		{
			if (repeatQueued < 4)
			{
				repeatQueue[++repeatQueued] = keyCode;
			}
			GameCanvas.keyRepeatPending = true;
		}
	}

	public final void playerUpdate(final Player player, final String event, final Object eventData)
	{
	}

	protected final void keyReleased(final int keyCode)
	{
		int removed = 0;

		for (int i = 0; i <= pressedCount; ++i)
		{
			if (pressedKeys[i] == keyCode)
			{
				++removed;
			}

			if (i + removed <= pressedCount)
			{
				pressedKeys[i] = pressedKeys[i + removed];
			}
		}

		pressedCount -= removed;

		if (releasedQueued < 4)
		{
			releasedQueue[++releasedQueued] = keyCode;
		}

		GameCanvas.keyReleasePending = true;
	}

	public static void saveRecord(final String s, final byte[] array, final int n)
	{
		GameMidlet.suppressPauseCheck();
		GameMidlet.suppressTimerTick();

		if (saveDisabled && n != 1)
		{
			return;
		}

		try
		{
			RecordStore.deleteRecordStore(s);
		}
		catch (Exception ex)
		{
		}

		if (array != null)
		{
			RecordStore openRecordStore = null;

			try
			{
				openRecordStore = RecordStore.openRecordStore(s, true);
				openRecordStore.addRecord(array, 0, array.length);
			}
			catch (Exception ex2)
			{
			}
			finally
			{
				closeRecordStore(openRecordStore);
			}
		}
	}

	private static String replaceToken(final String s, final String s2, final String s3)
	{
		final int index;

		if ((index = s.indexOf(s2)) >= 0)
		{
			return s.substring(0, index) + s3 + s.substring(index + s2.length());
		}

		return s;
	}

	private static int readInt(final int n)
	{
		return (resourceData[n] & 0xFF) << 24 | (resourceData[n + 1] & 0xFF) << 16 | (resourceData[n + 2] & 0xFF) << 8 | (resourceData[n + 3] & 0xFF);
	}

	public static void setMidlet(final GameMidlet midlet)
	{
		if (instance == null)
		{
			instance = new GameCanvas();
		}

		GameCanvas.midlet = midlet;
	}

	public static void stopCurrentPlayer()
	{
		closePlayer(currentPlayer);
		currentPlayer = null;
	}

	public static void loadConfiguration()
	{
		GameMidlet.suppressPauseCheck();
		GameMidlet.suppressTimerTick();
		configValues = new String[25];

		if (!"null".equals("null"))
		{
			resourcePrefix = "null";
		}

		InputStream inputStream = null;

		try
		{
			if ((inputStream = instance.getClass().getResourceAsStream(resourcePrefix + "p")) != null)
			{
				final DataInputStream dataInputStream = new DataInputStream(inputStream);

				try
				{
					while (true)
					{
						final byte byte1 = dataInputStream.readByte();
						configValues[byte1 - 1] = dataInputStream.readUTF();
					}
				}
				catch (EOFException ex2)
				{
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeStream(inputStream);
		}

		String s;

		for (int i = 1; i <= 25; ++i)
		{
			if ((s = GameMidlet.getInstance().getAppProperty("DCHOC-" + i)) != null)
			{
				configValues[i - 1] = s;
			}
		}

		int languageIndex = 0;
		final Vector vector = new Vector();

		do
		{
			GameCanvas.languageIndex = languageIndex++;
			vector.addElement(readString(0));
			vector.addElement(readString(1));
			vector.addElement(readString(23));
		}
		while (loadResource("l" + languageIndex + "_0"));

		GameCanvas.languageTable = new String[languageIndex][2];
		GameCanvas.languageCodes = new String[languageIndex];
		int elementAt = 0;
		int languageIndex2 = 0;

		for (int j = 0; j < languageIndex; ++j)
		{
			GameCanvas.languageTable[j][0] = (String) vector.elementAt(elementAt++);
			GameCanvas.languageCodes[j] = (String) vector.elementAt(elementAt++);

			if (GameCanvas.languageCodes[j].equals(configValues[6]))
			{
				languageIndex2 = j;
			}

			GameCanvas.languageTable[j][1] = (String) vector.elementAt(elementAt++);
		}

		GameCanvas.languageIndex = languageIndex2;
		GameCanvas.resourceIndex = new Hashtable();
		DataInputStream dataInputStream2;

		try
		{
			dataInputStream2 = new DataInputStream(new ByteArrayInputStream(loadResourceBytes(20447239)));

			try
			{
				while (true)
				{
					final String utf = dataInputStream2.readUTF();

					if ("void".equals(utf))
					{
						break;
					}

					final int int1 = dataInputStream2.readInt();
					final int int2 = dataInputStream2.readInt();
					GameCanvas.resourceIndex.put(utf + int1, new Integer(int2));
				}

				resourceIndex = null;
			}
			catch (EOFException ex4)
			{
			}

			dataInputStream2.close();
		}
		catch (Exception ex3)
		{
		}

		GameCanvas.commandTable = new Hashtable();
		leftIndex = -1;
		rightIndex = -1;
		GameCanvas.lastLeftIndex = -1;
		lastRightIndex = -1;

		instance.setCommandListener(instance);
		GameCanvas.messageFont = Font.getFont(32, 1, 16);
	}

	public static String getConfigValue(final int n)
	{
		final String s = configValues[n - 1];

		if (n == 5)
		{
			final String s2 = s;
			String s3 = null;

			if (s2 != null)
			{
				final String s4 = configValues[24];
				boolean b = true;
				int n2 = 0;

				int n3;
				for (int i = 0; i < s2.length(); i = n3 + "!.!".length())
				{
					++n2;

					if ((n3 = s2.indexOf("!.!", i)) == -1)
					{
						n3 = s2.length();
					}
				}

				final String[] array = new String[n2];
				int j = 0;

				for (int k = 0; k < array.length; ++k)
				{
					int n4;

					if ((n4 = s2.indexOf("!.!", j)) == -1)
					{
						n4 = s2.length();
					}

					String s5 = s2.substring(j, n4);

					final String appProperty2;
					if ((appProperty2 = GameMidlet.getInstance().getAppProperty("DCHOC-GMG-" + k)) != null && !appProperty2.equals(""))
					{
						if (appProperty2.equals(s4))
						{
							s5 = "none";
						}
						else
						{
							s5 = appProperty2;
						}
					}

					if (!s5.equals("none") && b)
					{
						b = false;
					}

					array[k] = s5;
					j = n4 + "!.!".length();
				}

				if (!b)
				{
					s3 = array[0];

					for (int k = 1; k < array.length; ++k)
					{
						s3 = s3 + "!.!" + array[k];
					}
				}
			}
			return s3;
		}

		return s;
	}

	private static void closePlayer(final Player player)
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	private static void closeStream(final InputStream inputStream)
	{
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	private static void closeRecordStore(final RecordStore recordStore)
	{
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static DataInputStream openDataStream(final int n)
	{
		if (n != -1)
		{
			return new DataInputStream(new ByteArrayInputStream(loadResourceBytes(n)));
		}

		return null;
	}

	public static byte[] readRecord(final String s)
	{
		GameMidlet.suppressPauseCheck();
		GameMidlet.suppressTimerTick();
		byte[] record = null;
		RecordStore openRecordStore = null;

		try
		{
			record = (openRecordStore = RecordStore.openRecordStore(s, false)).getRecord(1);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeRecordStore(openRecordStore);
		}

		return record;
	}

	public static byte[] loadResourceBytes(int n)
	{
		byte[] array = null;

		if (n != -1)
		{
			Integer n2;

			if (resourceIndex != null && (n2 = (Integer) resourceIndex.get(languageCodes[languageIndex] + n)) != null && (n = n2) == -1)
			{
				return null;
			}

			final int n3 = n >>> 16;
			final int n4 = n & 0xFFFF;
			loadResource("r" + n3);
			array = extractResource(n4);
		}

		return array;
	}

	public final void pointerReleased(final int x, final int y)
	{
		midlet.onPointer(x, y, 1);
	}

	public final void pointerPressed(final int x, final int y)
	{
		setInputMode(3);
		midlet.onPointer(x, y, 0);
	}

	// Pack layout: total length, entry count, then one start offset per entry
	private static byte[] extractResource(final int n)
	{
		final int length = resourceData.length;
		final int int1 = readInt(4);
		final int int2 = readInt(8 + (n << 2));

		final int int3;
		if (n == int1 - 1)
		{
			int3 = length - int2;
		}
		else
		{
			int3 = readInt(8 + (n << 2) + 4) - int2;
		}

		final byte[] array = new byte[int3];
		System.arraycopy(GameCanvas.resourceData, int2, array, 0, int3);
		return array;
	}

	public static void refreshCommands()
	{
		if (GameCanvas.commandsDirty || leftIndex != GameCanvas.lastLeftIndex || rightIndex != GameCanvas.lastRightIndex)
		{
			if (rightCommand != null)
			{
				instance.removeCommand(rightCommand);
			}

			if (leftCommand != null)
			{
				instance.removeCommand(leftCommand);
			}

			if (GameCanvas.commandsDirty || leftIndex != GameCanvas.lastLeftIndex)
			{
				if (leftIndex != -1)
				{
					GameCanvas.leftCommand = new Command(leftLabel, Command.OK, 0);
				}
				else
				{
					leftCommand = null;
				}
			}

			if (GameCanvas.commandsDirty || rightIndex != GameCanvas.lastRightIndex)
			{
				if (rightIndex != -1)
				{
					GameCanvas.rightCommand = new Command(rightLabel, Command.CANCEL, 0);
				}
				else
				{
					rightCommand = null;
				}
			}

			lastLeftIndex = leftIndex;
			GameCanvas.lastRightIndex = rightIndex;

			if (leftCommand != null)
			{
				instance.addCommand(leftCommand);
			}
			else
			{
				GameCanvas.leftCommand = new Command("    ", Command.OK, 0);
				instance.addCommand(leftCommand);
			}

			if (rightCommand != null)
			{
				instance.addCommand(rightCommand);
			}
			else
			{
				GameCanvas.rightCommand = new Command("    ", Command.CANCEL, 0);
				instance.addCommand(rightCommand);
			}

			GameCanvas.commandsDirty = false;
		}

		if (canvasWidth == 0 && canvasHeight == 0)
		{
			canvasWidth = instance.getWidth();
			canvasHeight = instance.getHeight();

			if (canvasWidth < canvasHeight)
			{
				midlet.handleCommand(0);
				midlet.setSuspended(true);
				GameCanvas.messageLines = wrapText(substituteArgs(readString(327692), new String[]
				{
					readString(65542)
				}), GameCanvas.canvasWidth - GameCanvas.canvasWidth / 6, GameCanvas.messageFont);
				narrowScreen = true;
			}
		}
		else if (canvasWidth != instance.getWidth() || canvasHeight != instance.getHeight())
		{
			canvasWidth = instance.getWidth();
			canvasHeight = instance.getHeight();

			if (canvasWidth < canvasHeight)
			{
				midlet.handleCommand(0);
				midlet.setSuspended(true);
				GameCanvas.messageLines = wrapText(substituteArgs(readString(327692), new String[]
				{
					readString(65542)
				}), GameCanvas.canvasWidth - GameCanvas.canvasWidth / 6, GameCanvas.messageFont);
				narrowScreen = true;
			}
			else
			{
				GameCanvas.commandsDirty = true;
				midlet.handleCommand(1);
				midlet.setSuspended(false);
				narrowScreen = false;
			}
		}

		GameCanvas.painting = true;
		instance.repaint();
		instance.serviceRepaints();
		GameCanvas.painting = false;
	}

	protected final void showNotify()
	{
		if (skipNextShow)
		{
			skipNextShow = false;
			return;
		}

		try
		{
			midlet.startApp();
		}
		catch (Throwable t)
		{
		}
	}

	// Base-36 encoding of the build number
	public static String buildCode()
	{
		int n = Integer.parseInt("4") * 10000 + Integer.parseInt(getConfigValue(2));
		int n2 = 1;
		String s = "";

		do
		{
			final int n3;
			if ((n3 = n / n2 % 36) > 9)
			{
				s = "" + (char) (n3 - 10 + 65) + s;
			}
			else
			{
				s = n3 + s;
			}
			n -= n3 * n2;
			n2 *= 36;
		}
		while (n > 0);

		return s;
	}

	public static void registerCommand(final int commandId, final int labelId, final int type)
	{
		GameCanvas.commandsDirty = true;
		commandTable.put(new Integer(0 | commandId), new Integer(labelId));
		commandTable.put(new Integer(16777216 | commandId), readString(labelId));
		commandTable.put(new Integer(50331648 | commandId), new Integer(type));
	}

	public static int getScreenWidth()
	{
		return instance.getWidth();
	}

	public static void startMusic(final int n, final int n2)
	{
		if (inputLocked)
		{
			return;
		}

		if (volume != 0 && n != -1)
		{
			closePlayer(null);
			stopCurrentPlayer();
			currentPlayer = startPlayer(n, n2, volume);
		}
	}

	public static String getHint(final int n)
	{
		String s3 = null;
		final int[][] array = new int[][]
		{
			{
				-1, -2, -2, -2, -2
			}
			, new int[]
			{
				-1, -2, -2, -2, -1
			}, new int[]
			{
				-1, 327693, -2, 327694, 327695
			}
		};
		final String s;

		if ((s = getConfigValue(22)) != null)
		{
			final int index = Integer.parseInt(s);

			if ((s3 = readString(array[2][index])) != null && s3.length() == 1)
			{
				s3 = null;
			}
		}

		if (s3 != null)
		{
			return s3;
		}

		return "";
	}

	public static void stopAllSound()
	{
		closePlayer(null);
	}

	public static void setVolume(final int volume)
	{
		if ((GameCanvas.volume = volume) == 0)
		{
			stopCurrentPlayer();
			return;
		}

		closePlayer(currentPlayer);
	}

	public final void pointerDragged(final int x, final int y)
	{
		midlet.onPointer(x, y, 2);
	}

	protected final void hideNotify()
	{
		try
		{
			midlet.pauseApp();
		}
		catch (Throwable t)
		{
		}
	}

	private static Player createPlayer(final int n)
	{
		try
		{
			final Player player;
			(player = Manager.createPlayer(new ByteArrayInputStream(loadResourceBytes(n)), mimeTypes[0])).addPlayerListener(instance);
			return player;
		}
		catch (Exception ex)
		{
		}

		return null;
	}

	public static void setLabels(final String label)
	{
		GameCanvas.commandsDirty = true;
		commandTable.put(new Integer(16777216), label);

		if (GameCanvas.leftIndex == 0)
		{
			GameCanvas.leftLabel = label;
		}

		if (GameCanvas.rightIndex == 0)
		{
			GameCanvas.rightLabel = label;
		}
	}

	public static void setInputMode(final int mode)
	{
		if (mode == 0)
		{
			for (int i = 0; i <= pressedCount; i++)
			{
				midlet.onKeyPressed(pressedKeys[i], 1);
			}

			pressedCount = -1;
		}

		if (mode == 0)
		{
			GameCanvas.inputLocked = true;
		}

		if (mode == 3)
		{
			GameCanvas.inputLocked = false;
		}
	}

	private static String[] wrapText(final String s, final int n, final Font font)
	{
		int beginIndex = 0;
		int n2 = 0;
		final int length = s.length();
		final Vector vector = new Vector();

		if (s.length() == 0)
		{
			vector.addElement(s);
		}

		while (n2 < length)
		{
			if ((n2 = s.indexOf("\\n", beginIndex)) == -1)
			{
				n2 = length;
			}

			boolean b = false;

			while (!b)
			{
				int n3 = beginIndex;
				int n4 = 0;
				int n5 = -1;
				final int n6 = n;

				while (n4 < n6 && n3 < n2)
				{
					final char char1 = s.charAt(n3);
					n4 += font.charWidth(char1);
					n3++;
					if (char1 == ' ')
					{
						n5 = n3;
					}
				}

				if (n3 == n2 && n4 <= n6)
				{
					b = true;
				}
				else if (n5 != -1)
				{
					n3 = n5 - 1;
				}
				else
				{
					--n3;
				}

				vector.addElement(s.substring(beginIndex, n3));
				if (b && n3 < length)
				{
					n3 += 2;
				}
				else if (n5 != -1)
				{
					++n3;
				}

				beginIndex = n3;
			}
		}

		final String[] array = new String[vector.size()];

		for (int i = 0; i < array.length; ++i)
		{
			array[i] = (String) vector.elementAt(i);
		}

		return array;
	}

	public static Font getFont(final int n, final int n2)
	{
		return Font.getFont(32, n2, 16);
	}

	public static DataStore getDataStore()
	{
		if (dataStore == null)
		{
			dataStore = new DataStore();
		}

		return dataStore;
	}

	public static Painter getSettings()
	{
		if (settings == null)
		{
			settings = new Painter();
		}

		return settings;
	}
}
