/*
 * Shows the end-of-level result screen: the player's finishing place, a remark chosen by rank, one
 * animated button, and a small panel with the win count and score. Callers load the animations
 * with loadButtons(1) and then loadButtons(2), fill the texts with initMenu, call onKey, update
 * and paint each frame, and finally call release. Key input only records a pending action; update
 * consumes it and returns -2 or -3, or -1 to stay on this screen. All state is static, so every
 * call shares one set of fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InfoScreen
{
	private static String title;
	/**
	 * Two rows of two cells: row 0 holds the captions, row 1 the matching win count and formatted
	 * score.
	 */
	private static String[][] rows;
	/**
	 * Holds one unwrapped string after initMenu; the first paint replaces it with the wrapped
	 * lines.
	 */
	private static String[] lines;
	/**
	 * Follows the same single-string-then-wrapped life cycle as lines.
	 */
	private static String[] footer;
	/**
	 * Panel width carried between frames; paint widens it to fit the text and keeps the result.
	 */
	private static int width;

	private static Animator[] buttons;

	/**
	 * initMenu sets this to 0 when the player ranked first and to 1 otherwise.
	 */
	private static int buttonIndex;
	private static int pendingAction = -1;
	private static boolean needsRedraw;
	/**
	 * Step 1 must run before step 2, because step 2 stores into the array that step 1 allocates;
	 * step 0 loads nothing.
	 */
	public static void loadButtons(int index)
	{
		if (index == 0)
		{
		}
		else if (index == 1)
		{
			buttons = new Animator[2];
			buttons[0] = createButton(655393, true);
		}
		else if (index == 2)
		{
			buttons[1] = createButton(655394, true);
		}
	}

	/**
	 * A type 3 event stores the key code itself as the action. A type 0 event whose mapped key is
	 * KEY_NUM5 queues action 15, the same code initMenu registers as a command.
	 */
	public static void onKey(int keyCode, int type)
	{
		if (type == 3)
		{
			pendingAction = keyCode;
		}

		if (type == 0)
		{
			switch (GameCanvas.mapGameKey(keyCode))
			{
				case Canvas.KEY_NUM5:
					pendingAction = 15;
					break;
			}
		}
	}

	public static void initMenu()
	{
		title = GameCanvas.readString(GameController.levelTitleIds[GameController.currentLevel]);

		// Info
		int rank = GameController.getPlayerRank();
		// Indexed by rank, so rank must lie in 0..15.
		int[] placeIds = new int[] { 196615, 196616, 196617, 196618, 196619, 196620, 196621, 196622, 196623, 196624, 196625, 196626, 196627, 196628, 196629, 196630 };
		lines = new String[] { GameCanvas.substituteArgs(GameCanvas.readString(196611), new String[] { GameCanvas.readString(placeIds[rank]) }) };
		// First place is tested before last, so a one-entry level still gets the winner text. With
		// 8 entries, rank 7 is last, ranks 1..4 pass rank <= 8 >> 1, and ranks 5 and 6 fall to the
		// final branch.
		if (rank == 0)
		{
			footer = new String[] { GameCanvas.readString(5) };
		}
		else if (rank == GameController.difficultySizes[GameController.currentLevel] - 1)
		{
			footer = new String[] { GameCanvas.readString(196614) };
		}
		else if (rank <= GameController.difficultySizes[GameController.currentLevel] >> 1)
		{
			footer = new String[] { GameCanvas.readString(196612) };
		}
		else
		{
			footer = new String[] { GameCanvas.readString(196613) };
		}

		// Records
		rows = new String[2][2];
		rows[0][0] = GameCanvas.readString(131105);
		rows[0][1] = GameCanvas.readString(131104);
		rows[1][0] = GameController.wins[0] + "";
		rows[1][1] = GameController.formatScore(GameController.scores[0]) + " " + GameCanvas.readString(10);

		// Current button
		buttonIndex = rank == 0 ? 0 : 1;

		// Input
		GameCanvas.clearSelection();
		GameCanvas.selectCommand(15, 0);

		// Drops any action left from an earlier visit so update does not leave at once.
		pendingAction = -1;

		needsRedraw = true;
	}

	/**
	 * Action 15 returns -2 and action 5 returns -3; any other pending value is discarded and the
	 * frame carries on.
	 */
	public static int update(int elapsedMs)
	{
		if (pendingAction != -1)
		{
			int action = pendingAction;
			pendingAction = -1;

			if (action == 15)
			{
				return -2;
			}
			else if (action == 5)
			{
				return -3;
			}
		}

		buttons[buttonIndex].advance(elapsedMs);

		return -1;
	}

	public static void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		// Background
		GameController.paintBackground(g);

		// Title
		TextRenderer.drawString(g, title, GameScreen.titleFont, GameCanvas.getScreenWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);

		// Layout
		int inset = GameController.panelCornerHeight >> 1;
		// The margin scales with screen width: 20 pixels at 240 wide, 40 at 480.
		int itemMargin = 20 * GameCanvas.getScreenWidth() / 240;
		int itemTop = GameScreen.titleFont.getHeight();
		int itemWidth = GameCanvas.getScreenWidth() - (itemMargin << 1);

		// Rewrap text
		if (needsRedraw)
		{
			// This runs once per initMenu. After wrapping, lines[0] is only the first wrapped
			// line, so wrapping again would drop the rest.
			lines = ListMenu.wrapText(lines[0], GameScreen.bodyFont, itemWidth - (inset << 1));
			footer = ListMenu.wrapText(footer[0], GameScreen.bodyFont, itemWidth - (inset << 1));
		}
		int panelWidth = Geometry.maxLineWidth(lines, GameScreen.bodyFont);
		int footerWidth = Geometry.maxLineWidth(footer, GameScreen.bodyFont);
		panelWidth = Math.max(panelWidth, footerWidth) + (inset << 1);

		int topHeight = GameScreen.titleFont.getHeight();
		int availableHeight = GameCanvas.getScreenHeight() - topHeight;

		// Recompute width
		if (needsRedraw)
		{
			// Sample digits ("88" wins, "8888.88" score) are measured instead of the real values,
			// so the panel size does not depend on the numbers shown.
			int leftWidth = GameScreen.bodyFont.stringWidth(rows[0][0] + "88");
			int rightWidth = GameScreen.bodyFont.stringWidth(rows[0][1] + "8888.88 " + GameCanvas.readString(10));
			width = Math.max(leftWidth, rightWidth) + (inset << 1);
		}

		panelWidth = Math.max(panelWidth, width);
		int panelX = (GameCanvas.getScreenWidth() - panelWidth) >> 1;
		width = panelWidth;

		int recordsHeight = (GameScreen.bodyFont.getHeight() << 1) + (inset << 1);

		int recordsTop = itemTop + availableHeight - recordsHeight;
		int bodyHeight = availableHeight - recordsHeight - inset;

		// The info panel height covers all wrapped lines, the button span, a 5-pixel gap and the
		// inset above and below.
		int height = (lines.length + footer.length) * GameScreen.bodyFont.getHeight() + buttons[buttonIndex].getSpanY() + 5 + (inset << 1);

		// Hug content
		int padding = (bodyHeight - height) / 3;
		// A third of the spare height moves the info panel down and the records panel up. For
		// example, bodyHeight 200 and height 110 give a padding of 30. Taller content makes the
		// padding negative and pushes both panels outward.
		itemTop += padding;
		recordsTop -= padding;
		availableHeight = height;

		// Draw panel
		Geometry.drawPanel(g, GameController.panelFrame, panelX, itemTop, width, availableHeight);

		// Draw button
		buttons[buttonIndex].draw(g, GameCanvas.getScreenWidth() >> 1, itemTop + inset + (lines.length * GameScreen.bodyFont.getHeight()) + (buttons[buttonIndex].getSpanY() >> 1) + 2);

		TextRenderer.drawLines(g, lines, GameScreen.bodyFont, panelX, itemTop + inset, width, 0, Graphics.TOP | Graphics.HCENTER);
		// The footer is anchored to the panel's bottom edge while the lines hang from its top,
		// which leaves the button between them.
		TextRenderer.drawLines(g, footer, GameScreen.bodyFont, panelX, itemTop + availableHeight - inset, width, 0, Graphics.BOTTOM | Graphics.HCENTER);

		// Draw records panel
		Geometry.drawPanel(g, GameController.panelFrame, panelX, recordsTop, width, recordsHeight);

		// Captions are left-aligned at one inset, and values are right-aligned against the
		// opposite inset.
		TextRenderer.drawLines(g, rows[0], GameScreen.bodyFont, panelX + inset, recordsTop + inset, 0, 0, Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawLines(g, rows[1], GameScreen.bodyFont, panelX + width - inset, recordsTop + inset, 0, 0, Graphics.TOP | Graphics.RIGHT);

		needsRedraw = false;
	}

	/**
	 * Frees every animator made by createButton, then drops the texts and buttons, so loadButtons
	 * and initMenu must run again before painting.
	 */
	public static void release()
	{
		if (disposables != null)
		{
			for (int i = 0; i < disposables.size(); i++)
			{
				((Animator)disposables.elementAt(i)).release();
			}

			disposables = null;
		}

		buttons = null;
		title = null;
		rows = null;
		lines = null;
		footer = null;
	}

	private static Vector disposables;
	/**
	 * Wraps the single frame id in an array for Assets.loadFrames and records the animator in
	 * disposables so release can free it.
	 */
	private static Animator createButton(int id, boolean loop)
	{
		int[] ids = { id };
		Animator button = new Animator(Assets.loadFrames(ids), true);

		if (disposables == null)
		{
			disposables = new Vector();
		}
		disposables.addElement(button);

		return button;
	}
}
