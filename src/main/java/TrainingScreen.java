import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Equipment upgrade (screen 47), the drawn twin of menus 65539/65544: the three upgrades
 * (strings 131109, 131111, 131113 with "n/5") of which the player raises one by a level, with
 * the same effect as GameController.handleAction for 65539 (GameScreen.lureLevel,
 * lineLevel or rodLevel +1, up to 5, and GameController.upgradePoints +1). An upgrade
 * already at 5/5 can't be chosen. Loaded in 5 steps (group 2, steps 0-4).
 *
 * update() returns:
 *   -1  stay
 *   -2  upgrade chosen and applied (command 0, 5/FIRE, or a tap on the focused upgrade)
 */
public final class TrainingScreen
{
	private static final int MAX_LEVEL = 5;

	private static String title;
	private static String[] labels;

	private static Animator doneMark;

	private static int selected;
	private static int[] itemX = new int[3];
	private static int[] itemY = new int[3];
	private static int[] itemWidth = new int[3];
	private static int[] itemHeight = new int[3];
	private static int pendingAction = -1;

	public static void loadStep(int index)
	{
		if (index == 0)
		{
			title = GameCanvas.readString(131108);
			labels = new String[3];
		}
		else if (index < 4)
		{
			// (index - 1 << 1) is 2 * (index - 1), so steps 1, 2 and 3 read 131109, 131111 and
			// 131113.
			labels[index - 1] = GameCanvas.readString(131109 + (index - 1 << 1));
		}
		else if (index == 4)
		{
			doneMark = createButton(852000, true);
		}
	}

	/**
	 * 0 is the lure, 1 the line and anything else the rod. update() raises the same mapping.
	 */
	private static int getLevel(int item)
	{
		switch (item)
		{
			case 0:
				return GameScreen.lureLevel;
			case 1:
				return GameScreen.lineLevel;
			default:
				return GameScreen.rodLevel;
		}
	}

	// The OK soft key only while the focused upgrade can still be raised, as ListMenu does for a disabled item
	private static void refreshCommands()
	{
		// Clear first so that a maxed upgrade shows no OK key. Call this after every focus change.
		GameCanvas.clearSelection();

		if (getLevel(selected) < MAX_LEVEL)
		{
			GameCanvas.selectCommand(0, 0);
		}
	}

	public static void keyPressed(int keyCode, int type)
	{
		if (type == 3)
		{
			// With type 3 the key code is taken as a command id for update().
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
						refreshCommands();
					}
					break;
				case Canvas.KEY_NUM8:
					if (selected < labels.length - 1)
					{
						selected++;
						refreshCommands();
					}
					break;
				case Canvas.KEY_NUM5:
					// This is queued even for a maxed upgrade. update() rechecks the level and
					// ignores it.
					pendingAction = 0;
					break;
			}
		}
	}

	public static void pointerEvent(int x, int y, int type)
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
					refreshCommands();
					return;
				}
			}
		}
	}

	public static void enter()
	{
		// Focus the first upgrade that can still be raised
		selected = 0;
		// The loop stops at the last item even if it is maxed. With all three at 5, focus lands on
		// the rod and no OK key is shown.
		while (selected < labels.length - 1 && getLevel(selected) >= MAX_LEVEL)
		{
			selected++;
		}

		// Input
		refreshCommands();

		pendingAction = -1;
	}

	public static int update(int elapsedMs)
	{
		if (pendingAction != -1)
		{
			int action = pendingAction;
			pendingAction = -1;

			// The level is rechecked because 5/FIRE and a tap queue 0 whatever the OK key shows. A
			// maxed choice falls through to stay.
			if (action == 0 && getLevel(selected) < MAX_LEVEL)
			{
				// Same effect as GameController.handleAction for menu 65539
				switch (selected)
				{
					case 0:
						GameScreen.lureLevel++;
						break;
					case 1:
						GameScreen.lineLevel++;
						break;
					default:
						GameScreen.rodLevel++;
						break;
				}
				// One point is added per applied upgrade.
				GameController.upgradePoints++;

				return -2;
			}
		}

		// Animate
		doneMark.advance(elapsedMs);

		return -1;
	}

	public static void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		// Background
		GameController.paintBackground(g);

		// Title
		if (title != null)
		{
			TextRenderer.drawString(g, title, GameScreen.titleFont, GameCanvas.getScreenWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		}

		// Layout
		int itemMargin = 40 * GameCanvas.getScreenWidth() / 240;
		int itemTop = GameScreen.titleFont.getHeight();
		int panelWidth = GameCanvas.getScreenWidth() - (itemMargin << 1);
		int itemAreaHeight = GameCanvas.getScreenHeight() - itemTop;
		int inset = GameController.panelCornerHeight >> 1;
		int panelHeight = GameScreen.bodyFont.getHeight() + (inset << 1);
		int[] itemCentres = Geometry.distribute(labels.length, itemAreaHeight);

		for (int i = 0; i < labels.length; i++)
		{
			int level = getLevel(i);
			int ix = itemMargin;
			int iy = itemTop + itemCentres[i] - (panelHeight >> 1);

			// Paint background: focused, already at the top or raisable
			if (i == selected)
			{
				Geometry.drawPanel(g, GameController.focusedPanelFrame, ix, iy, panelWidth, panelHeight);
			}
			else if (level >= MAX_LEVEL)
			{
				Geometry.drawPanel(g, GameController.disabledPanelFrame, ix, iy, panelWidth, panelHeight);
			}
			else
			{
				Geometry.drawPanel(g, GameController.panelFrame, ix, iy, panelWidth, panelHeight);
			}

			// Save boundaries for pointer hit tests
			itemX[i] = ix;
			itemY[i] = iy;
			itemWidth[i] = panelWidth;
			itemHeight[i] = panelHeight;

			// Label and level, as menu 65539
			TextRenderer.drawInBox(g, labels[i] + ": " + level + "/" + MAX_LEVEL, GameScreen.bodyFont, ix, iy, panelWidth, panelHeight, Graphics.HCENTER | Graphics.VCENTER);

			// Mark the upgrades at the top
			if (level >= MAX_LEVEL)
			{
				// The mark is centred on the panel's right edge.
				doneMark.draw(g, ix + panelWidth, iy + (panelHeight >> 1));
			}
		}
	}

	public static void unload()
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
		doneMark = null;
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
