/*
 * Connects a game midlet to the MIDP platform through one canvas whose state is held in static
 * fields, created by setMidlet and read by every static method. Device key and pointer events are
 * recorded here, then handed to the midlet in batches by flushKeyQueues. Soft-key commands are
 * chosen with selectCommand and then shown by refreshCommands, which also checks orientation and
 * paints synchronously. Strings, images, sounds and data come from packed resources that are
 * loaded one pack at a time and cached. Configuration, the list of languages and saved records in
 * the record store are also managed here. loadConfiguration must run after setMidlet and before
 * any command or lookup call, because it creates commandTable, languageCodes and the resource
 * index.
 */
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

/**
 * Acts as the canvas and as its own command and player listener; setMidlet creates the single
 * instance that the static methods use.
 */
public final class GameCanvas extends Canvas implements CommandListener, PlayerListener
{
	/**
	 * Left and right command ids from the last refreshCommands; a difference from leftIndex or
	 * rightIndex starts a rebuild of the LCDUI commands.
	 */
	private static int lastLeftIndex;
	private static GameMidlet midlet;
	/**
	 * Set whenever a label or command definition changes, so refreshCommands rebuilds both soft
	 * keys even when the ids are unchanged.
	 */
	private static boolean commandsDirty;
	/**
	 * Set by resumeGame so that the next showNotify does not call startApp again.
	 */
	private static boolean skipNextShow;
	/**
	 * Holds three kinds of entry per command id, told apart by a tag above bit 24: the bare id
	 * maps to its label id, 16777216|id maps to the label text, and 50331648|id maps to the type.
	 */
	private static Hashtable commandTable;
	/**
	 * Command id on the left soft key, or -1 when the key is empty; leftPriority holds that
	 * command's type.
	 */
	private static int leftIndex;
	private static int rightPriority;
	private static int rightIndex;
	private static int leftPriority;
	private static int lastRightIndex;
	/**
	 * Each queue counter is the index of the last filled slot, so -1 means empty and 4 means the
	 * 5-slot queue is full.
	 */
	private static int pressedQueued;
	private static int[] releasedQueue;
	/**
	 * pressedKeys holds the keys currently down, from slot 0 to pressedCount; setInputMode(0) uses
	 * it to send releases for held keys.
	 */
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
	/**
	 * While true, startMusic does nothing; setInputMode(0) sets it and setInputMode(3) clears it.
	 */
	private static boolean inputLocked;
	/**
	 * The whole pack most recently read, together with its name, so that repeated lookups in one
	 * pack do not reload it.
	 */
	private static byte[] resourceData;
	private static String loadedResourceName;
	private static int languageIndex;
	private static String[][] languageTable;
	private static String[] configValues;
	/**
	 * Maps a language code joined with a resource id to a replacement id; a replacement of -1
	 * makes the resource absent for that language.
	 */
	private static Hashtable resourceIndex;
	private static String resourcePrefix = "";
	private static boolean saveDisabled;
	private static DataStore dataStore;

	private static GameCanvas instance;
	private static Painter painter;
	private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
	private static String[] languageCodes;
	private static final String[] extensions = { ".mid", ".wav", ".amr", ".mp3" };
	/**
	 * True while the canvas is taller than it is wide; paint then shows only the message text.
	 */
	private static boolean narrowScreen;
	private static final char[] separators = { '#', '\u2212', '-' };
	private static boolean ready;
	/**
	 * True only inside refreshCommands' repaint, so paint does work only when refreshCommands
	 * drives it.
	 */
	private static boolean painting;

	public GameCanvas()
	{
		// Each array starts with five slots; only pressedKeys grows, and the three event queues
		// drop events once full.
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
		// Grows the held-key list by one slot when it is full, so keys held at the same time are
		// never lost, unlike the queues below.
		if (++pressedCount >= pressedKeys.length)
		{
			final int[] oldPressedKeys;
			System.arraycopy(oldPressedKeys = pressedKeys, 0, pressedKeys = new int[oldPressedKeys.length + 1], 0, oldPressedKeys.length);
		}

		pressedKeys[pressedCount] = keyCode;

		// A sixth press before the next flush is dropped from the queue, but it is still recorded
		// as held.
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

	/**
	 * Prefetches the player, sets its loop count, scales volume by 20 (a volume of 5 gives level
	 * 100) and starts it. Any failure is swallowed and returns whatever player exists, possibly
	 * null or not started.
	 */
	private static Player startPlayer(final int resourceId, final int repeats, final int volume)
	{
		Player player = null;

		try
		{
			if ((player = createPlayer(resourceId)).getState() != Player.PREFETCHED)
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

	public static String getAppProperty(final String name)
	{
		return GameMidlet.getInstance().getAppProperty(name);
	}

	public static String[][] getLanguageTable()
	{
		return languageTable;
	}

	/**
	 * Delivers the queued events to the midlet in order: presses with mode 0, releases with mode
	 * 1, then repeats with mode 2. Each press also unlocks input through setInputMode(3). Presses
	 * and releases of key codes -6 and -7 are not passed on.
	 */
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

	/**
	 * With one argument only "%U" is replaced; with several, "%0U", "%1U" and so on are replaced.
	 * replaceToken changes only the first occurrence of each token. If text is null, the exception
	 * is swallowed and text is returned unchanged.
	 */
	public static String substituteArgs(String text, final String[] args)
	{
		try
		{
			if (args.length == 1)
			{
				text = replaceToken(text, "%U", args[0]);
			}
			else
			{
				for (int i = 0; i < args.length; i++)
				{
					text = replaceToken(text, "%" + i + "U", args[i]);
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

	/**
	 * Applies the language replacement map in the same way as loadResourceBytes, then decodes the
	 * resource bytes as an image; an id of -1 or a replacement of -1 returns null.
	 */
	public static Image loadImage(int resourceId)
	{
		Image image = null;

		if (resourceId != -1)
		{
			Integer replacement;

			if (resourceIndex != null && (replacement = (Integer) resourceIndex.get(languageCodes[languageIndex] + resourceId)) != null && (resourceId = replacement) == -1)
			{
				return null;
			}

			final byte[] data;
			image = Image.createImage(data = loadResourceBytes(resourceId), 0, data.length);
		}

		return image;
	}

	public static void clearSelection()
	{
		GameCanvas.leftIndex = -1;
		GameCanvas.rightIndex = -1;
	}

	/**
	 * The placeholder commands from refreshCommands leave the matching index at -1, so pressing an
	 * empty soft key has no effect; a real key sends its command id to the midlet with mode 3.
	 */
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

	/**
	 * Number, star and pound keys are returned as they are; other keys are mapped through their
	 * game action to keypad equivalents (FIRE to 5, UP to 2, DOWN to 8, LEFT to 4, RIGHT to 6).
	 * Anything else, including a failing getGameAction, returns 0.
	 */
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

	public static int getCommandType(final int commandId)
	{
		return (int) commandTable.get(new Integer(50331648 | commandId));
	}

	/**
	 * -1 gives null and -2 gives an empty string. Otherwise the high 16 bits of the id choose the
	 * language pack and the low 16 bits the entry; for example, id 0x00030002 reads entry 2 of
	 * "l<language>_3". The entry holds a length-prefixed UTF string, and any failure returns null.
	 */
	public static String readString(final int id)
	{
		String text = null;

		if (id == -1)
		{
			return null;
		}

		if (id == -2)
		{
			return "";
		}

		try
		{
			final int pack = id >>> 16;
			final int entry = id & 0xFFFF;
			loadResource("l" + languageIndex + "_" + pack);
			final byte[] data = extractResource(entry);
			DataInputStream dataInputStream;
			text = (dataInputStream = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
			dataInputStream.close();
		}
		catch (Exception ex)
		{
		}

		return text;
	}

	/**
	 * Clears the cache before reading, so a missing or failed pack leaves nothing cached and
	 * returns false. The first four bytes give the total pack length; the buffer of that size
	 * keeps its first four bytes at zero, and offsets into it count from the start of the pack.
	 */
	private static boolean loadResource(final String name)
	{
		boolean loaded = false;

		if (name.equals(loadedResourceName))
		{
			loaded = true;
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

				if ((inputStream = instance.getClass().getResourceAsStream(resourcePrefix + name)) != null)
				{
					inputStream.read(resourceData, 0, 4);
					final int length;
					int offset = 4;
					resourceData = new byte[length = readInt(0)];

					// read can return fewer bytes than asked for, so the loop continues until the
					// whole pack is filled.
					while (offset < length)
					{
						offset += inputStream.read(resourceData, offset, length - offset);
					}
					loadedResourceName = name;
					loaded = true;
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

		return loaded;
	}

	/**
	 * Mode 1 puts the command on the left and any mode other than 0 or 1 puts it on the right.
	 * Mode 0 places it by type: types 0 and 1 take the left key when it is free or when their type
	 * is lower than the current left type; otherwise they go right. For other types, a free right
	 * key is taken directly. An occupied right key is taken only when the new type is higher than
	 * the current right type; otherwise the command goes left.
	 */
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

			// The displaced command moves to the opposite key, but only when that key was empty.
			// Example: the left key holds type 1, the right key is empty and a type 0 command
			// arrives; the type 0 command takes the left key and the old one moves right.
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

	/**
	 * Runs only while refreshCommands has painting set. In portrait it removes the soft keys and
	 * draws the wrapped message centred in black on white; in landscape it hands drawing to the
	 * midlet.
	 */
	public final void paint(final Graphics graphics)
	{
		if (painting)
		{
			if (narrowScreen)
			{
				instance.removeCommand(rightCommand);
				instance.removeCommand(leftCommand);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
				graphics.setColor(0);
				graphics.setFont(GameCanvas.messageFont);

				if (messageLines == null)
				{
					// Built here only if refreshCommands has not built it yet, using a margin of
					// one eighth of the width instead of one sixth.
					messageLines = wrapText(substituteArgs(readString(327692), new String[]
					{
						readString(65542)
					}), GameCanvas.canvasWidth - GameCanvas.canvasWidth / 8, GameCanvas.messageFont);
				}

				int y = instance.getHeight() / 2 - messageLines.length * GameCanvas.messageFont.getHeight() / 2;

				for (int i = 0; i < messageLines.length; i++)
				{
					final int x = instance.getWidth() / 2 - GameCanvas.messageFont.stringWidth(messageLines[i]) / 2;
					graphics.drawString(messageLines[i], x, y, Graphics.TOP | Graphics.LEFT);
					y += GameCanvas.messageFont.getHeight();
				}
			}
			else
			{
				midlet.render(graphics);
				midlet.paintOverlay(graphics);
			}
		}
	}

	/**
	 * Repeats of keys -6 and -7 are filtered here, not at flush time.
	 */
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

	/**
	 * Shifts later entries down over matching ones and reduces pressedCount by the number of
	 * matches; the release is queued even if the key was not recorded as held.
	 */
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

	/**
	 * Deletes the named store and, unless data is null, creates it again with data as its only
	 * record. Passing null data therefore only deletes. After disableSaving, only force 1 still
	 * writes.
	 */
	public static void saveRecord(final String name, final byte[] data, final int force)
	{
		GameMidlet.suppressPauseCheck();
		GameMidlet.suppressTimerTick();

		if (saveDisabled && force != 1)
		{
			return;
		}

		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception ex)
		{
		}

		if (data != null)
		{
			RecordStore recordStore = null;

			try
			{
				recordStore = RecordStore.openRecordStore(name, true);
				recordStore.addRecord(data, 0, data.length);
			}
			catch (Exception ex2)
			{
			}
			finally
			{
				closeRecordStore(recordStore);
			}
		}
	}

	private static String replaceToken(final String text, final String token, final String replacement)
	{
		final int index;

		if ((index = text.indexOf(token)) >= 0)
		{
			return text.substring(0, index) + replacement + text.substring(index + token.length());
		}

		return text;
	}

	/**
	 * Reads a big-endian 32-bit integer from the cached pack at the given byte offset.
	 */
	private static int readInt(final int offset)
	{
		return (resourceData[offset] & 0xFF) << 24 | (resourceData[offset + 1] & 0xFF) << 16 | (resourceData[offset + 2] & 0xFF) << 8 | (resourceData[offset + 3] & 0xFF);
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

	/**
	 * Reads numbered config strings from resource "p" as (byte number, UTF value) pairs until end
	 * of file; a number n fills slot n-1, and JAD properties "DCHOC-n" override them. It then
	 * finds languages by probing "l<n>_0" packs in sequence and loads the replacement index.
	 * Finally it resets the command state.
	 */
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
						final byte number = dataInputStream.readByte();
						configValues[number - 1] = dataInputStream.readUTF();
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

		String property;

		for (int i = 1; i <= 25; ++i)
		{
			if ((property = GameMidlet.getInstance().getAppProperty("DCHOC-" + i)) != null)
			{
				configValues[i - 1] = property;
			}
		}

		int languageCount = 0;
		final Vector vector = new Vector();

		// For each language it reads strings 0, 1 and 23 of its first pack. The loop stops at the
		// first missing pack, so language packs must be numbered without gaps from 0.
		do
		{
			GameCanvas.languageIndex = languageCount++;
			vector.addElement(readString(0));
			vector.addElement(readString(1));
			vector.addElement(readString(23));
		}
		while (loadResource("l" + languageCount + "_0"));

		GameCanvas.languageTable = new String[languageCount][2];
		GameCanvas.languageCodes = new String[languageCount];
		int element = 0;
		int defaultLanguage = 0;

		for (int j = 0; j < languageCount; ++j)
		{
			GameCanvas.languageTable[j][0] = (String) vector.elementAt(element++);
			GameCanvas.languageCodes[j] = (String) vector.elementAt(element++);

			// Chooses the language whose code (string 1) equals config value 7. The last match
			// wins, and with no match language 0 is used.
			if (GameCanvas.languageCodes[j].equals(configValues[6]))
			{
				defaultLanguage = j;
			}

			GameCanvas.languageTable[j][1] = (String) vector.elementAt(element++);
		}

		GameCanvas.languageIndex = defaultLanguage;
		GameCanvas.resourceIndex = new Hashtable();
		DataInputStream indexStream;

		try
		{
			indexStream = new DataInputStream(new ByteArrayInputStream(loadResourceBytes(20447239)));

			try
			{
				// Entries are (language code, resource id, replacement id) until a "void" code or
				// end of stream.
				while (true)
				{
					final String languageCode = indexStream.readUTF();

					if ("void".equals(languageCode))
					{
						break;
					}

					final int resourceId = indexStream.readInt();
					final int replacement = indexStream.readInt();
					GameCanvas.resourceIndex.put(languageCode + resourceId, new Integer(replacement));
				}

				resourceIndex = null;
			}
			catch (EOFException ex4)
			{
			}

			indexStream.close();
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
		GameCanvas.messageFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	/**
	 * Numbers are 1-based. For number 5 the value is a list of links joined by "!.!"; link k can
	 * be replaced by a non-empty JAD property "DCHOC-GMG-k", and a replacement equal to config
	 * value 25 becomes "none". If every link ends up "none", or the value is null or empty, the
	 * result is null; otherwise the links are joined again.
	 */
	public static String getConfigValue(final int number)
	{
		final String value = configValues[number - 1];

		if (number == 5)
		{
			String result = null;

			if (value != null)
			{
				final String hiddenLink = configValues[24];
				boolean allNone = true;
				int count = 0;

				int end;
				// The first pass only counts the links; for example, "a!.!b" finds the separator
				// at 1, moves on to 4, then reaches the end, giving 2.
				for (int i = 0; i < value.length(); i = end + "!.!".length())
				{
					++count;

					if ((end = value.indexOf("!.!", i)) == -1)
					{
						end = value.length();
					}
				}

				final String[] links = new String[count];
				int start = 0;

				for (int k = 0; k < links.length; ++k)
				{
					int linkEnd;

					if ((linkEnd = value.indexOf("!.!", start)) == -1)
					{
						linkEnd = value.length();
					}

					String link = value.substring(start, linkEnd);

					final String override;
					if ((override = GameMidlet.getInstance().getAppProperty("DCHOC-GMG-" + k)) != null && !override.equals(""))
					{
						if (override.equals(hiddenLink))
						{
							link = "none";
						}
						else
						{
							link = override;
						}
					}

					if (!link.equals("none") && allNone)
					{
						allNone = false;
					}

					links[k] = link;
					start = linkEnd + "!.!".length();
				}

				if (!allNone)
				{
					result = links[0];

					for (int k = 1; k < links.length; ++k)
					{
						result = result + "!.!" + links[k];
					}
				}
			}
			return result;
		}

		return value;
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

	/**
	 * Returns null for id -1; otherwise it wraps the resource bytes in a stream, and a missing
	 * resource makes the constructor fail.
	 */
	public static DataInputStream openDataStream(final int resourceId)
	{
		if (resourceId != -1)
		{
			return new DataInputStream(new ByteArrayInputStream(loadResourceBytes(resourceId)));
		}

		return null;
	}

	/**
	 * Reads record 1, the first record of a store, which is the only one saveRecord writes; a
	 * missing store or any failure returns null.
	 */
	public static byte[] readRecord(final String name)
	{
		GameMidlet.suppressPauseCheck();
		GameMidlet.suppressTimerTick();
		byte[] record = null;
		RecordStore recordStore = null;

		try
		{
			record = (recordStore = RecordStore.openRecordStore(name, false)).getRecord(1);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			closeRecordStore(recordStore);
		}

		return record;
	}

	/**
	 * The replacement map is checked before the split, so a language can redirect an id to a
	 * different pack. A replacement of -1 returns null. The high 16 bits choose pack "r<n>" and
	 * the low 16 bits choose the entry.
	 */
	public static byte[] loadResourceBytes(int resourceId)
	{
		byte[] data = null;

		if (resourceId != -1)
		{
			Integer replacement;

			if (resourceIndex != null && (replacement = (Integer) resourceIndex.get(languageCodes[languageIndex] + resourceId)) != null && (resourceId = replacement) == -1)
			{
				return null;
			}

			final int pack = resourceId >>> 16;
			final int entry = resourceId & 0xFFFF;
			loadResource("r" + pack);
			data = extractResource(entry);
		}

		return data;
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
	private static byte[] extractResource(final int entry)
	{
		final int length = resourceData.length;
		final int count = readInt(4);
		final int start = readInt(8 + (entry << 2));

		final int size;
		if (entry == count - 1)
		{
			size = length - start;
		}
		else
		{
			size = readInt(8 + (entry << 2) + 4) - start;
		}

		final byte[] data = new byte[size];
		System.arraycopy(GameCanvas.resourceData, start, data, 0, size);
		return data;
	}

	/**
	 * Rebuilds the soft keys only on a change, then compares the canvas size with the stored size,
	 * and finally forces a synchronous paint. The left key is always added as OK and the right key
	 * as CANCEL. A blank placeholder takes the place of a missing command, so both keys are always
	 * present.
	 */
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

		// The first call only records the size and reacts to portrait. Later calls react to any
		// size change: portrait suspends the midlet and prepares the message, and landscape marks
		// the commands dirty and resumes it.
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

		// serviceRepaints makes paint run before the flag is cleared, so paint sees painting as
		// true only during this call.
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
		int number = Integer.parseInt("4") * 10000 + Integer.parseInt(getConfigValue(2));
		int place = 1;
		String code = "";

		do
		{
			final int digit;
			if ((digit = number / place % 36) > 9)
			{
				code = "" + (char) (digit - 10 + 65) + code;
			}
			else
			{
				code = digit + code;
			}
			number -= digit * place;
			place *= 36;
		}
		while (number > 0);

		return code;
	}

	/**
	 * Fills all three command table entries and reads the label text right away, so the label
	 * follows the language selected at the time of registration.
	 */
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

	/**
	 * Does nothing while input is locked, when the volume is 0 or for id -1; otherwise it closes
	 * the current player before starting the new one.
	 */
	public static void startMusic(final int resourceId, final int repeats)
	{
		if (inputLocked)
		{
			return;
		}

		if (volume != 0 && resourceId != -1)
		{
			closePlayer(null);
			stopCurrentPlayer();
			currentPlayer = startPlayer(resourceId, repeats, volume);
		}
	}

	/**
	 * Config value 22 selects a column of the last row of hintIds; a result of only one character
	 * is treated as no hint, and no hint gives an empty string.
	 */
	public static String getHint(final int n)
	{
		String hint = null;
		final int[][] hintIds = new int[][]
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
		final String setting;

		if ((setting = getConfigValue(22)) != null)
		{
			final int index = Integer.parseInt(setting);

			if ((hint = readString(hintIds[2][index])) != null && hint.length() == 1)
			{
				hint = null;
			}
		}

		if (hint != null)
		{
			return hint;
		}

		return "";
	}

	public static void stopAllSound()
	{
		closePlayer(null);
	}

	/**
	 * A volume of 0 closes the player and clears its reference; any other volume closes the
	 * current player but keeps the reference.
	 */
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

	/**
	 * Always uses the first MIME type, whatever the resource contains; failures return null.
	 */
	private static Player createPlayer(final int resourceId)
	{
		try
		{
			final Player player;
			(player = Manager.createPlayer(new ByteArrayInputStream(loadResourceBytes(resourceId)), mimeTypes[0])).addPlayerListener(instance);
			return player;
		}
		catch (Exception ex)
		{
		}

		return null;
	}

	/**
	 * Replaces the label text for command id 0 and updates any soft key that currently shows it.
	 */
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

	/**
	 * Mode 0 sends a release (mode 1) for every held key, empties the held list and locks input;
	 * mode 3 unlocks input; other modes change nothing.
	 */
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

	/**
	 * Splits text at each two-character backslash-n marker, then fills lines by measuring
	 * character widths. A line breaks after the last space before the width is reached, and that
	 * space is dropped; with no space, the line is cut one character back. Example: with a width
	 * of 30 and characters 10 wide, "ab cd" gives "ab" and "cd". An empty text gives one empty
	 * line.
	 */
	private static String[] wrapText(final String text, final int width, final Font font)
	{
		int beginIndex = 0;
		int paragraphEnd = 0;
		final int length = text.length();
		final Vector vector = new Vector();

		if (text.length() == 0)
		{
			vector.addElement(text);
		}

		while (paragraphEnd < length)
		{
			if ((paragraphEnd = text.indexOf("\\n", beginIndex)) == -1)
			{
				paragraphEnd = length;
			}

			boolean paragraphDone = false;

			while (!paragraphDone)
			{
				int end = beginIndex;
				int lineWidth = 0;
				int afterSpace = -1;

				while (lineWidth < width && end < paragraphEnd)
				{
					final char c = text.charAt(end);
					lineWidth += font.charWidth(c);
					end++;
					if (c == ' ')
					{
						afterSpace = end;
					}
				}

				if (end == paragraphEnd && lineWidth <= width)
				{
					paragraphDone = true;
				}
				else if (afterSpace != -1)
				{
					end = afterSpace - 1;
				}
				else
				{
					--end;
				}

				vector.addElement(text.substring(beginIndex, end));
				if (paragraphDone && end < length)
				{
					// Skips the two characters of the backslash-n marker to start the next
					// paragraph.
					end += 2;
				}
				else if (afterSpace != -1)
				{
					++end;
				}

				beginIndex = end;
			}
		}

		final String[] lines = new String[vector.size()];

		for (int i = 0; i < lines.length; ++i)
		{
			lines[i] = (String) vector.elementAt(i);
		}

		return lines;
	}

	/**
	 * Ignores face and always returns a large monospace font in the given style.
	 */
	public static Font getFont(final int face, final int style)
	{
		return Font.getFont(Font.FACE_MONOSPACE, style, Font.SIZE_LARGE);
	}

	/**
	 * Creates the store on first use and returns the same one afterwards; getPainter works in the
	 * same way.
	 */
	public static DataStore getDataStore()
	{
		if (dataStore == null)
		{
			dataStore = new DataStore();
		}

		return dataStore;
	}

	public static Painter getPainter()
	{
		if (painter == null)
		{
			painter = new Painter();
		}

		return painter;
	}
}
