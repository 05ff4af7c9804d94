/*
 * RecordsScreen loads its text and sprites in steps, then builds the round's pairing rows in
 * enter(). keyPressed and pointerEvent scroll the list or leave a command in pendingAction.
 * update() consumes that command and animates the scroll buttons. paint() recomputes how many rows
 * fit and clamps the scroll, so the key bounds use the counts from the last paint. unload()
 * releases every Animator made by createButton.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Fixtures of a tournament round (screen 46), the drawn twin of menu 65538: the level title,
 * "round x/N" (or the last-round text) and the pairings of the round, the player's first.
 * GameController.setupRound() runs before enter(). 2/8 or the arrows scroll a long list.
 * Loaded in 3 steps (group 2, steps 11-13).
 *
 * update() returns:
 *   -1  stay
 *   -2  play the round (command 32, as menu 65538, or 5/FIRE)
 */
public final class RecordsScreen
{
	private static String title;
	private static String roundText;
	private static String versus;
	private static String[][] rows;
	/**
	 * Per row, the two playOrder entries; entry 0 marks the player, and cardOrder maps an entry to
	 * a character.
	 */
	private static int[][] slots;

	private static Animator[] icons;
	private static Animator[] scrollButtons;

	private static int scrollOffset;
	/**
	 * Rows that fit on screen, recomputed by each paint; the scroll limits in keyPressed and
	 * pointerEvent use the last value.
	 */
	private static int visibleCount;
	private static int[] scrollX = new int[2];
	private static int[] scrollY = new int[2];
	/**
	 * Command waiting for update(), or -1 for none.
	 */
	private static int pendingAction = -1;

	public static void loadStep(int index)
	{
		// Steps 0 to 2 do the loading; any other index does nothing.
		if (index == 0)
		{
			versus = GameCanvas.readString(131097);
		}
		else if (index == 1)
		{
			// One icon per character; paint picks one through cardOrder.
			icons = new Animator[GameController.characterImageIds.length];

			for (int i = 0; i < GameController.characterImageIds.length; i++)
			{
				icons[i] = createButton(GameController.characterImageIds[i], false);
			}
		}
		else if (index == 2)
		{
			scrollButtons = new Animator[2];
			// Both scroll buttons loop their animation, while the character icons do not.
			scrollButtons[0] = createButton(589842, true);
			scrollButtons[1] = createButton(589843, true);
		}
	}

	public static void keyPressed(int keyCode, int type)
	{
		if (type == 3)
		{
			// A type 3 event passes its key code as a command; update() acts on 32 alone and drops
			// any other.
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
					// The scroll stops when the last row reaches the bottom, so the offset stays
					// within 0..rows.length - visibleCount.
					if (scrollOffset < rows.length - visibleCount)
					{
						scrollOffset++;
					}
					break;
				case Canvas.KEY_NUM5:
					pendingAction = 32;
					break;
			}
		}
	}

	public static void pointerEvent(int x, int y, int type)
	{
		if (type == 0)
		{
			// UP
			if (hitButton(x, y, scrollButtons[0], scrollX[0], scrollY[0]))
			{
				if (scrollOffset > 0)
				{
					scrollOffset--;
				}
			}
			// DOWN
			else if (hitButton(x, y, scrollButtons[1], scrollX[1], scrollY[1]))
			{
				if (scrollOffset < rows.length - visibleCount)
				{
					scrollOffset++;
				}
			}
		}
	}

	private static boolean hitButton(int x, int y, Animator button, int cx, int cy)
	{
		// The hit box is the button's span centred on the point where paint drew it.
		return Geometry.contains(x, y, cx - (button.getSpanX() >> 1), cy - (button.getSpanY() >> 1), button.getSpanX(), button.getSpanY());
	}

	public static void enter()
	{
		int level = GameController.currentLevel;
		int round = GameController.currentRound;

		// Title and round, as menu 65538
		title = GameCanvas.readString(GameController.levelTitleIds[level]);
		// The last round gets its own text; otherwise the text is filled with "x/N", so round
		// index 1 of 4 shows "2/4".
		if (round + 1 == GameController.difficultyRounds[level])
		{
			roundText = GameCanvas.readString(131096);
		}
		else
		{
			roundText = GameCanvas.substituteArgs(GameCanvas.readString(131095), new String[] { (round + 1) + "/" + GameController.difficultyRounds[level] });
		}

		// The pairings of the round
		int count = GameController.playOrder.length >> 1;
		rows = new String[count][2];
		slots = new int[count][2];
		for (int i = 0; i < count; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				slots[i][j] = GameController.playOrder[(i << 1) + j];
				rows[i][j] = GameCanvas.readString(GameController.characterNameIds[GameController.cardOrder[slots[i][j]]]);
			}
		}

		scrollOffset = 0;
		// One row is assumed until the first paint measures the layout.
		visibleCount = 1;

		// Input
		GameCanvas.clearSelection();
		// Command 32 is preselected, so confirming at once plays the round.
		GameCanvas.selectCommand(32, 0);

		pendingAction = -1;
	}

	public static int update(int elapsedMs)
	{
		if (pendingAction != -1)
		{
			int action = pendingAction;
			pendingAction = -1;

			// Other commands are consumed and ignored, so the screen stays.
			if (action == 32)
			{
				return -2;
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
		TextRenderer.drawString(g, roundText, GameScreen.titleFont, GameCanvas.getScreenWidth() >> 1, GameScreen.titleFont.getHeight(), Graphics.TOP | Graphics.HCENTER);

		// Layout
		int inset = GameController.panelCornerHeight >> 1;
		// The margin is 8 px at a width of 240 and scales with the screen, for example 8*320/240 =
		// 10 at 320.
		int itemMarginX = 8 * GameCanvas.getScreenWidth() / 240;
		int itemTop = (GameScreen.titleFont.getHeight() << 1) + (scrollButtons[0].getSpanY() >> 1);
		int itemWidth = GameCanvas.getScreenWidth() - (itemMarginX << 1);
		int itemAreaHeight = GameCanvas.getScreenHeight() - itemTop - (scrollButtons[1].getSpanY() >> 1);
		int iconWidth = icons[0].getSpanX();
		int itemHeight = Math.max(GameScreen.bodyFont.getHeight(), icons[0].getSpanY()) + (inset << 1);
		int versusWidth = GameScreen.bodyFont.stringWidth(versus) + (inset << 1);
		// The shift binds after the subtractions, so each name gets half the width left beside the
		// versus text, less the icon and an inset; for example, itemWidth 224, inset 4,
		// versusWidth 30 and iconWidth 20 give (186>>1) - 24 = 69.
		int nameWidth = (itemWidth - (inset << 1) - versusWidth >> 1) - iconWidth - inset;

		// For example, an area of 200 with rows of height 60 fits 3 rows, so 4 pairings allow an
		// offset of at most 1.
		visibleCount = Math.max(1, Math.min(rows.length, itemAreaHeight / itemHeight));
		scrollOffset = Math.max(0, Math.min(scrollOffset, rows.length - visibleCount));
		int[] itemCentres = Geometry.distribute(visibleCount, itemAreaHeight);

		for (int i = 0; i < visibleCount; i++)
		{
			int index = scrollOffset + i;
			int iy = itemTop + itemCentres[i] - (itemHeight >> 1);
			int innerX = itemMarginX + inset;
			int innerRight = itemMarginX + itemWidth - inset;
			int centreY = iy + (itemHeight >> 1);

			// Paint background: the player's pairing highlighted
			if (slots[index][0] == 0 || slots[index][1] == 0)
			{
				Geometry.drawPanel(g, GameController.focusedPanelFrame, itemMarginX, iy, itemWidth, itemHeight);
			}
			else
			{
				Geometry.drawPanel(g, GameController.panelFrame, itemMarginX, iy, itemWidth, itemHeight);
			}

			// Left angler
			icons[GameController.cardOrder[slots[index][0]]].draw(g, innerX + (iconWidth >> 1), centreY);
			TextRenderer.drawClipped(g, rows[index][0], GameScreen.bodyFont, innerX + iconWidth + inset, iy, nameWidth, itemHeight, false);

			// Versus
			TextRenderer.drawInBox(g, versus, GameScreen.bodyFont, itemMarginX, iy, itemWidth, itemHeight, Graphics.HCENTER | Graphics.VCENTER);

			// Right angler
			icons[GameController.cardOrder[slots[index][1]]].draw(g, innerRight - (iconWidth >> 1), centreY);
			// The right name starts just past the centred versus text.
			TextRenderer.drawClipped(g, rows[index][1], GameScreen.bodyFont, itemMarginX + (itemWidth + versusWidth >> 1), iy, nameWidth, itemHeight, false);
		}

		scrollX[0] = scrollX[1] = GameCanvas.getScreenWidth() >> 1;
		// The buttons move off screen until the checks below show them, which also disables their
		// taps.
		scrollY[0] = scrollY[1] = -200;

		// Draw scroll buttons
		if (scrollOffset > 0)
		{
			scrollButtons[0].draw(g, GameCanvas.getScreenWidth() >> 1, itemTop);
			scrollY[0] = itemTop;
		}

		if (scrollOffset < rows.length - visibleCount)
		{
			scrollButtons[1].draw(g, GameCanvas.getScreenWidth() >> 1, itemTop + itemAreaHeight);
			scrollY[1] = itemTop + itemAreaHeight;
		}
	}

	public static void unload()
	{
		// The release loop covers every icon and scroll button, because createButton records each
		// one here.
		if (disposables != null)
		{
			for (int i = 0; i < disposables.size(); i++)
			{
				((Animator)disposables.elementAt(i)).release();
			}

			disposables = null;
		}

		title = null;
		roundText = null;
		versus = null;
		rows = null;
		slots = null;
		icons = null;
		scrollButtons = null;
	}

	private static Vector disposables;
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
