/*
 * Shows the standings after a round: a round counter, then one row per ranked entry with place,
 * character icon and name, win count and score. The list scrolls when not every row fits. initMenu
 * builds all row texts up front. paint works out how many rows fit, clamps the scroll offset and
 * records where the up and down arrows were drawn, and onPointer hit-tests those positions. Keys
 * and commands only queue an action, which update turns into -2 for action 15 or 6 for action 13,
 * returning -1 otherwise. loadButtons steps 0, 1 and 2 must all run before paint, which reads
 * every button array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PageListScreen
{
	private static String title;
	private static String pageText;
	/**
	 * The score unit text appended to each score cell.
	 */
	private static String suffix;
	/**
	 * Indexed [column][rank position]: column 0 holds the place, 1 the character name, 2 the wins
	 * and 3 the score with its suffix.
	 */
	private static String[][] rows;

	private static Animator[] sideButtons;
	private static Animator[] scrollButtons;
	private static Animator[] itemButtons;

	/**
	 * The first visible rank position, kept within 0..totalCount - visibleCount.
	 */
	private static int scrollOffset;
	/**
	 * The number of rows that fit on screen; initMenu sets 1 and each paint recomputes it.
	 */
	private static int visibleCount;
	private static int totalCount;
	/**
	 * Centres of the up and down arrows as last drawn; a Y of -200 marks an arrow as hidden.
	 */
	private static int[] scrollX = new int[2];
	private static int[] scrollY = new int[2];
	private static int pendingAction = -1;

	public static void loadButtons(int index)
	{
		if (index == 0)
		{
			sideButtons = new Animator[2];
			sideButtons[0] = createButton(655391, true);
			sideButtons[1] = createButton(655392, true);
		}
		else if (index == 1)
		{
			// One icon per entry of characterImageIds, created with looping off, unlike the
			// arrows.
			itemButtons = new Animator[GameController.characterImageIds.length];

			for (int i = 0; i < GameController.characterImageIds.length; i++)
			{
				itemButtons[i] = createButton(GameController.characterImageIds[i], false);
			}
		}
		else if (index == 2)
		{
			scrollButtons = new Animator[2];
			scrollButtons[0] = createButton(589842, true);
			scrollButtons[1] = createButton(589843, true);
		}
	}

	/**
	 * A type 3 event stores the key code as the action. For type 0, KEY_NUM2 and KEY_NUM8 scroll
	 * one row within the clamp range, and KEY_NUM5 queues action 15.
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
				case Canvas.KEY_NUM2:
					if (scrollOffset > 0)
					{
						scrollOffset--;
					}
					break;
				case Canvas.KEY_NUM8:
					if (scrollOffset < totalCount - visibleCount)
					{
						scrollOffset++;
					}
					break;
				case Canvas.KEY_NUM5:
					pendingAction = 15;
					break;
			}
		}
	}

	/**
	 * The up arrow's hit box is shifted up by a quarter of its height and the down arrow's is
	 * shifted down, so each leans toward the list's outer edge. A hidden arrow sits at Y -200,
	 * above the screen, so taps miss it.
	 */
	public static void onPointer(int x, int y, int type)
	{
		if (type == 0)
		{
			// UP
			if (hitButton(x, y, scrollButtons[0], scrollX[0], scrollY[0] - (scrollButtons[0].getSpanY() >> 2)))
			{
				if (scrollOffset > 0)
				{
					scrollOffset--;
				}
			}
			// DOWN
			else if (hitButton(x, y, scrollButtons[1], scrollX[1], scrollY[1] + (scrollButtons[1].getSpanY() >> 2)))
			{
				if (scrollOffset < totalCount - visibleCount)
				{
					scrollOffset++;
				}
			}
		}
	}

	/**
	 * Tests the point against a box the size of the button's span, centred on (cx, cy).
	 */
	private static boolean hitButton(int x, int y, Animator button, int cx, int cy)
	{
		return Geometry.contains(x, y, cx - (button.getSpanX() >> 1), cy - (button.getSpanY() >> 1), button.getSpanX(), button.getSpanY());
	}

	public static void initMenu()
	{
		// Add title
		title = GameCanvas.readString(196610);
		// The last round shows a fixed text. Earlier rounds show "n/total" counting from 1, so
		// currentRound 2 of 5 gives "3/5".
		if (GameController.currentRound + 1 == GameController.difficultyRounds[GameController.currentLevel])
		{
			pageText = GameCanvas.readString(131096);
		}
		else
		{
			pageText = GameCanvas.substituteArgs(GameCanvas.readString(131095), new String[] { (GameController.currentRound + 1) + "/" + GameController.difficultyRounds[GameController.currentLevel] });
		}
		suffix = GameCanvas.readString(10);

		// Add list
		scrollOffset = 0;
		visibleCount = 1;
		totalCount = GameController.rankOrder.length;

		// rankOrder maps each place to a slot. wins and scores are indexed by slot, and cardOrder
		// maps a slot to the character whose name is read.
		rows = new String[4][GameController.rankOrder.length];
		for (int i = 0; i < GameController.rankOrder.length; i++)
		{
			rows[0][i] = (i + 1) + ".";
			rows[1][i] = GameCanvas.readString(GameController.characterNameIds[GameController.cardOrder[GameController.rankOrder[i]]]);
			rows[2][i] = GameController.wins[GameController.rankOrder[i]] + "";
			rows[3][i] = GameController.formatScore(GameController.scores[GameController.rankOrder[i]]) + " " + suffix;
		}

		// Input
		GameCanvas.clearSelection();
		GameCanvas.selectCommand(15, 0);
		// Commands 15 and 13 are the two action codes update handles.
		GameCanvas.selectCommand(13, 0);

		pendingAction = -1;
	}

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
			else if (action == 13)
			{
				return 6;
			}
		}

		// Animate
		scrollButtons[0].advance(elapsedMs);
		scrollButtons[1].advance(elapsedMs);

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
		// The round text is centred two title-font heights down, inside the band that itemMarginY
		// reserves.
		TextRenderer.drawString(g, pageText, GameScreen.titleFont, GameCanvas.getScreenWidth() >> 1, GameScreen.titleFont.getHeight() << 1, Graphics.VCENTER | Graphics.HCENTER);

		// Layout
		int inset = GameController.panelCornerHeight >> 1;
		int itemMarginX = 8 * GameCanvas.getScreenWidth() / 240;
		// Rows start below three title heights plus room for the up arrow.
		int itemMarginY = scrollButtons[0].getSpanY() + (GameScreen.titleFont.getHeight() * 3);
		int itemWidth = GameCanvas.getScreenWidth() - (itemMarginX << 1);

		// Room for the down arrow is kept at the bottom.
		int itemAreaHeight = GameCanvas.getScreenHeight() - scrollButtons[1].getSpanY() - itemMarginY;
		// The icon column is the icon width plus one narrow character on each side.
		int iconColumnWidth = itemButtons[0].getSpanX() + (GameController.narrowCharWidth << 1);
		int iconHeight = itemButtons[0].getSpanY();

		int numberLength = Geometry.maxLineWidth(rows[0], GameScreen.bodyFont);
		// Column widths come from the widest cell in each column; the wins and points columns add
		// one narrow character of spacing.
		int countLength = Geometry.maxLineWidth(rows[2], GameScreen.titleFont) + GameController.narrowCharWidth;
		int pointLength = Geometry.maxLineWidth(rows[3], GameScreen.bodyFont) + GameController.narrowCharWidth;

		int rowHeight = Math.max(GameScreen.titleFont.getHeight(), iconHeight) + (inset << 1);

		// Shows as many rows as fit, but no more than difficultySizes allows for the current
		// level. For example, a 250-pixel area with 40-pixel rows fits 6; with a size of 4, only 4
		// rows are shown.
		visibleCount = Math.min(itemAreaHeight / rowHeight, GameController.difficultySizes[GameController.currentLevel]);
		// Re-clamps the offset after visibleCount changes; with 8 entries and 6 visible, the
		// offset is at most 2.
		scrollOffset = Math.min(scrollOffset, totalCount - visibleCount);
		// Each value is used as a visible row's centre Y, relative to itemMarginY.
		int[] itemStartYs = Geometry.distribute(visibleCount, itemAreaHeight);

		// Draw arrow buttons
		sideButtons[1].draw(g, itemMarginX + itemWidth - (pointLength >> 1), itemMarginY + itemStartYs[0] - (rowHeight >> 1));
		// Like the call before it, this is centred on the first row's top edge. It sits over the
		// wins column, while sideButtons[1] sits over the points column.
		sideButtons[0].draw(g, itemMarginX + itemWidth - pointLength - (countLength >> 1), itemMarginY + itemStartYs[0] - (rowHeight >> 1));

		// Draw item
		for (int i = 0; i < visibleCount; i++)
		{
			// Get item index
			int index = scrollOffset + i;
			// Row texts are read by place index, while the highlight and icon lookup go through
			// slot.
			int slot = GameController.rankOrder[index];

			// Compute item boundaries
			int ix = itemMarginX;
			int iy = itemMarginY + itemStartYs[i] - (rowHeight >> 1);

			// Paint background
			if (slot != 0)
			{
				// Rows whose slot is not 0 use the normal frame; slot 0 is highlighted with the
				// focused frame.
				Geometry.drawPanel(g, GameController.panelFrame, ix, iy, itemWidth, rowHeight);
			}
			else
			{
				Geometry.drawPanel(g, GameController.focusedPanelFrame, ix, iy, itemWidth, rowHeight);
			}

			// Inner area of the row
			int innerX = ix + (GameController.panelCornerHeight >> 1);
			// The inner area leaves out half a corner height on each side.
			int innerWidth = itemWidth - GameController.panelCornerHeight;

			// Draw numbers
			TextRenderer.drawInBox(g, rows[0][index], GameScreen.bodyFont, innerX + numberLength, iy, 0, rowHeight, Graphics.RIGHT | Graphics.VCENTER);

			// Draw units
			itemButtons[GameController.cardOrder[slot]].draw(g, innerX + numberLength + (iconColumnWidth >> 1), iy + (rowHeight >> 1));
			// The name gets whatever width is left after the place, icon, wins and points columns,
			// and is clipped to it.
			TextRenderer.drawClipped(g, rows[1][index], GameScreen.bodyFont, innerX + numberLength + iconColumnWidth, iy, innerWidth - (numberLength + iconColumnWidth + countLength + pointLength), rowHeight, false);

			// Draw wins
			TextRenderer.drawInBox(g, rows[2][index], GameScreen.titleFont, innerX + innerWidth - pointLength - (countLength >> 1), iy, 0, rowHeight, Graphics.HCENTER | Graphics.VCENTER);

			// Draw points
			TextRenderer.drawInBox(g, rows[3][index], GameScreen.bodyFont, innerX + innerWidth, iy, 0, rowHeight, Graphics.RIGHT | Graphics.VCENTER);
		}

		// Both arrows share the list's centre X. A Y of -200 keeps each arrow hidden for pointer
		// tests until the checks below draw it.
		scrollX[0] = scrollX[1] = itemMarginX + (itemWidth >> 1);
		scrollY[0] = scrollY[1] = -200;

		// Draw scroll buttons
		if (scrollOffset > 0)
		{
			scrollButtons[0].draw(g, itemMarginX + (itemWidth >> 1), itemMarginY);
			scrollY[0] = itemMarginY;
		}

		// The down arrow appears only while rows remain below the last visible one.
		if (scrollOffset < totalCount - visibleCount)
		{
			scrollButtons[1].draw(g, itemMarginX + (itemWidth >> 1), itemMarginY + itemAreaHeight);
			scrollY[1] = itemMarginY + itemAreaHeight;
		}
	}

	/**
	 * Frees every animator made by createButton and drops the texts and button arrays, so
	 * loadButtons and initMenu must run again before painting.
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

		title = null;
		pageText = null;
		suffix = null;
		rows = null;

		sideButtons = null;
		itemButtons = null;
		scrollButtons = null;
	}

	private static Vector disposables;
	/**
	 * Wraps the id in an array for Assets.loadFrames, passes loop on to the animator, and tracks
	 * it in disposables so release can free it.
	 */
	private static Animator createButton(int id, boolean loop)
	{
		int[] ids = { id };
		Animator button = new Animator(Assets.loadFrames(ids), loop);

		if (disposables == null)
		{
			disposables = new Vector();
		}
		disposables.addElement(button);

		return button;
	}
}
