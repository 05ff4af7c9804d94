/*
 * Lets the player pick one of three difficulty entries, each showing its name and how many rounds
 * it has. Entries past the unlocked level are drawn disabled and marked with a lock. Keys move the
 * selection; a tap selects an entry, or confirms it if it is already selected. Both paths only
 * queue an action, which update applies. paint lays out the entries and writes their rectangles
 * into itemX, itemY, itemWidth and itemHeight, which onPointer hit-tests, so taps follow the
 * latest frame. loadButtons steps 0, 1 and 2 and initMenu must run before update and paint, which
 * draw and animate the loaded icons.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu
{
	private static String title;
	private static String[] labels;
	private static String[] values;

	/**
	 * An index into labels and values, kept within 0..labels.length - 1 by onKey.
	 */
	private static int selected;
	/**
	 * The markers are drawn at the top-left (0), top-right (1), bottom-left (2) and bottom-right
	 * (3) corners of the selected panel.
	 */
	private static Animator[] selectionCorners;
	private static Animator[] navButtons;
	private static Animator lockIcon;
	private static Animator completedIcon;
	public static void loadButtons(int step)
	{
		if (step == 0)
		{
			lockIcon = createButton(524367, true);
			completedIcon = createButton(852000, true);
		}
		else if (step == 1)
		{
			selectionCorners = new Animator[4];
			selectionCorners[0] = createButton(589839, true);
			selectionCorners[1] = createButton(589838, true);
			selectionCorners[2] = createButton(589837, true);
			selectionCorners[3] = createButton(589840, true);
		}
		else if (step == 2)
		{
			navButtons = new Animator[2];
			navButtons[0] = createButton(589842, true);
			navButtons[1] = createButton(589843, true);
		}
	}

	/**
	 * Screen rectangles of the three entries from the last paint, one slot per label.
	 */
	private static int[] itemX = new int[3];
	private static int[] itemY = new int[3];
	private static int[] itemWidth = new int[3];
	private static int[] itemHeight = new int[3];
	private static int pendingAction = -1;
	/**
	 * A type 3 event stores the key code as the action. For type 0, KEY_NUM2 and KEY_NUM8 step the
	 * selection up or down without wrapping, and KEY_NUM5 queues action 0.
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
					if (selected > 0)
					{
						selected--;
					}
					break;
				case Canvas.KEY_NUM8:
					if (selected < labels.length - 1)
					{
						selected++;
					}
					break;
				case Canvas.KEY_NUM5:
					pendingAction = 0;
					break;
			}
		}
	}

	/**
	 * Only type 0 events are handled, and the first rectangle that contains the point wins. A tap
	 * on a different entry only moves the selection, so confirming by pointer takes two taps.
	 */
	public static void onPointer(int x, int y, int type)
	{
		if (type == 0)
		{
			for (int i = 0; i < itemX.length; i++)
			{
				if (Geometry.contains(x, y, itemX[i], itemY[i], itemWidth[i], itemHeight[i]))
				{
					if (selected == i)
					{
						pendingAction = 0;
						return;
					}

					selected = i;
					return;
				}
			}
		}
	}

	public static void initMenu()
	{
		title = GameCanvas.readString(131082);
		labels = new String[] { GameCanvas.readString(131083), GameCanvas.readString(131084), GameCanvas.readString(131085) };
		values = new String[] { GameCanvas.substituteArgs(GameCanvas.readString(131086), new String[] { GameController.difficultyRounds[0] + "" }), GameCanvas.substituteArgs(GameCanvas.readString(131086), new String[] { GameController.difficultyRounds[1] + "" }), GameCanvas.substituteArgs(GameCanvas.readString(131086), new String[] { GameController.difficultyRounds[2] + "" }) };

		// Starts on the current level, so the previous choice is highlighted again on return.
		selected = GameController.currentLevel;

		GameCanvas.clearSelection();
		// Commands 0 and 5 match the two action codes update handles.
		GameCanvas.selectCommand(0, 0);
		GameCanvas.selectCommand(5, 0);

		pendingAction = -1;
	}

	/**
	 * Action 0 copies the selection into both currentLevel and difficulty and returns -2. Action 5
	 * clamps currentLevel to at most unlockedLevel and returns 20. Otherwise the corner markers
	 * and navigation buttons advance and -1 is returned.
	 */
	public static int update(int elapsedMs)
	{
		if (pendingAction != -1)
		{
			int action = pendingAction;
			pendingAction = -1;

			if (action == 0)
			{
				// Use menu selection
				GameController.currentLevel = selected;
				GameController.difficulty = selected;

				return -2;
			}
			else if (action == 5)
			{
				// Correct max level
				if (GameController.currentLevel > GameController.unlockedLevel)
				{
					GameController.currentLevel = GameController.unlockedLevel;
				}

				return 20;
			}
		}

		// Animate
		selectionCorners[0].advance(elapsedMs);
		selectionCorners[1].advance(elapsedMs);
		selectionCorners[2].advance(elapsedMs);
		selectionCorners[3].advance(elapsedMs);

		navButtons[0].advance(elapsedMs);
		navButtons[1].advance(elapsedMs);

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
		int itemMargin = 50 * GameCanvas.getScreenWidth() / 240;
		int itemTop = GameScreen.titleFont.getHeight();
		// Each entry is at least the screen width minus a side margin of 50 pixels per 240 (50 at
		// 240 wide). It is then widened to fit the widest label or value.
		int minItemWidth = GameCanvas.getScreenWidth() - (itemMargin << 1);
		int itemAreaHeight = GameCanvas.getScreenHeight() - itemTop;
		int contentWidth = Math.max(minItemWidth, Math.max(Geometry.maxLineWidth(labels, GameScreen.bodyFont), Geometry.maxLineWidth(values, GameScreen.smallFont)));
		int inset = GameController.panelCornerHeight >> 1;
		int panelWidth = contentWidth;
		int panelHeight = (GameScreen.bodyFont.getHeight() << 1) + (inset << 1);
		// The item area is capped at five panel heights, and the extra space is split evenly above
		// and below. For example, 400 pixels with 60-pixel panels gives a 300 cap and moves
		// itemTop down by 50.
		int itemAreaMaxHeight = panelHeight * 5;
		if (itemAreaHeight > itemAreaMaxHeight)
		{
			itemTop += (itemAreaHeight - itemAreaMaxHeight) >> 1;
			itemAreaHeight = itemAreaMaxHeight;
		}
		// Each value is used as an entry's centre Y, relative to itemTop.
		int[] itemCenterYs = Geometry.distribute(labels.length, itemAreaHeight);

		// Items
		for (int i = 0; i < labels.length; i++)
		{
			// Compute item boundaries
			int ix = itemMargin;
			int iy = itemTop + itemCenterYs[i] - (panelHeight >> 1);

			// Paint background
			if (i <= GameController.unlockedLevel)
			{
				// Unlocked entries use the focused frame when selected and the normal frame
				// otherwise. Locked entries use the disabled frame whether or not they are
				// selected.
				if (i == selected)
				{
					Geometry.drawPanel(g, GameController.focusedPanelFrame, ix, iy, panelWidth, panelHeight);
				}
				else
				{
					Geometry.drawPanel(g, GameController.panelFrame, ix, iy, panelWidth, panelHeight);
				}
			}
			else
			{
				Geometry.drawPanel(g, GameController.disabledPanelFrame, ix, iy, panelWidth, panelHeight);
			}

			// Save boundaries for pointer hit tests
			itemX[i] = ix;
			itemY[i] = iy;
			itemWidth[i] = panelWidth;
			itemHeight[i] = panelHeight;

			// Draw labels
			TextRenderer.drawInBox(g, labels[i], GameScreen.bodyFont, ix, iy + inset, panelWidth, panelHeight, Graphics.TOP | Graphics.HCENTER);
			// The label hangs from the top inset and the value sits on the bottom inset, filling
			// the panel's two body lines.
			TextRenderer.drawInBox(g, values[i], GameScreen.bodyFont, ix, iy, panelWidth, panelHeight - inset, Graphics.BOTTOM | Graphics.HCENTER);

			// Draw selection
			if (i == selected)
			{
				// Because panelWidth equals contentWidth, these X values are the panel's left and
				// right edges, so the markers land on its four corners.
				selectionCorners[0].draw(g, ix + (contentWidth >> 1) - (panelWidth >> 1), itemTop + itemCenterYs[i] - (panelHeight >> 1));
				selectionCorners[1].draw(g, ix + (contentWidth >> 1) + (panelWidth >> 1), itemTop + itemCenterYs[i] - (panelHeight >> 1));
				selectionCorners[2].draw(g, ix + (contentWidth >> 1) - (panelWidth >> 1), itemTop + itemCenterYs[i] + (panelHeight >> 1));
				selectionCorners[3].draw(g, ix + (contentWidth >> 1) + (panelWidth >> 1), itemTop + itemCenterYs[i] + (panelHeight >> 1));
			}

			// Draw locked status
			if (i > GameController.unlockedLevel)
			{
				// Locked entries get the lock at the bottom-right corner. Unlocked entries flagged
				// in levelsCompleted instead get the completed icon, centred on the right edge.
				lockIcon.drawFrame(ix + contentWidth, iy + panelHeight);
			}
			else if (GameController.levelsCompleted[i])
			{
				completedIcon.draw(g, ix + contentWidth, iy + (panelHeight >> 1));
			}
		}
	}

	/**
	 * Frees every animator made by createButton and drops the texts and icon references, so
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
		labels = null;
		values = null;
		selectionCorners = null;
		lockIcon = null;
		completedIcon = null;
	}

	private static Vector disposables;
	/**
	 * Wraps the id in an array for Assets.loadFrames and tracks the animator in disposables so
	 * release can free it.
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
