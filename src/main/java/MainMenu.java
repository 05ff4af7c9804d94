import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenu
{
	private static String title;
	private static String[] labels;
	private static String[] values;

	private static int selected;
	private static Animator[] itemButtons;
	private static Animator[] navButtons;
	private static Animator okButton;
	private static Animator cancelButton;
	public static void loadButtons(int index)
	{
		if (index == 0)
		{
			okButton = createButton(524367, true);
			cancelButton = createButton(852000, true);
		}
		else if (index == 1)
		{
			itemButtons = new Animator[4];
			itemButtons[0] = createButton(589839, true);
			itemButtons[1] = createButton(589838, true);
			itemButtons[2] = createButton(589837, true);
			itemButtons[3] = createButton(589840, true);
		}
		else if (index == 2)
		{
			navButtons = new Animator[2];
			navButtons[0] = createButton(589842, true);
			navButtons[1] = createButton(589843, true);
		}
	}

	private static int[] itemX = new int[3];
	private static int[] itemY = new int[3];
	private static int[] itemWidth = new int[3];
	private static int[] itemHeight = new int[3];
	private static int pendingAction = -1;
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
				case 50:
					if (selected > 0)
					{
						selected--;
					}
					break;
				case 56:
					if (selected < labels.length - 1)
					{
						selected++;
					}
					break;
				case 53:
					pendingAction = 0;
					break;
			}
		}
	}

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

		selected = GameController.currentLevel;

		GameCanvas.clearSelection();
		GameCanvas.selectCommand(0, 0);
		GameCanvas.selectCommand(5, 0);

		pendingAction = -1;
	}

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
		itemButtons[0].advance(elapsedMs);
		itemButtons[1].advance(elapsedMs);
		itemButtons[2].advance(elapsedMs);
		itemButtons[3].advance(elapsedMs);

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
		int itemWidth = GameCanvas.getScreenWidth() - (itemMargin << 1);
		int itemAreaHeight = GameCanvas.getScreenHeight() - itemTop;
		int navOffset = Math.max(itemWidth, Math.max(Geometry.maxLineWidth(labels, GameScreen.bodyFont), Geometry.maxLineWidth(values, GameScreen.smallFont)));
		int pressOffset = GameController.portraitHeight >> 1;
		int itemAxisWidth = navOffset;
		int itemAxisHeight = (GameScreen.bodyFont.getHeight() << 1) + (pressOffset << 1);
		int itemAreaMinHeight = itemAxisHeight * 5;
		if (itemAreaHeight > itemAreaMinHeight)
		{
			itemTop += (itemAreaHeight - itemAreaMinHeight) >> 1;
			itemAreaHeight = itemAreaMinHeight;
		}
		int[] itemStartYs = Geometry.distribute(labels.length, itemAreaHeight);

		// Items
		for (int i = 0; i < labels.length; i++)
		{
			// Compute item boundaries
			int ix = itemMargin;
			int iy = itemTop + itemStartYs[i] - (itemAxisHeight >> 1);

			// Paint background
			if (i <= GameController.unlockedLevel)
			{
				if (i == selected)
				{
					Geometry.drawPanel(g, GameController.idleAnimators, ix, iy, itemAxisWidth, itemAxisHeight);
				}
				else
				{
					Geometry.drawPanel(g, GameController.portraitAnimators, ix, iy, itemAxisWidth, itemAxisHeight);
				}
			}
			else
			{
				Geometry.drawPanel(g, GameController.actionAnimators, ix, iy, itemAxisWidth, itemAxisHeight);
			}

			// Save boundaries for pointer hit tests
			itemX[i] = ix;
			itemY[i] = iy;
			MainMenu.itemWidth[i] = itemAxisWidth;
			itemHeight[i] = itemAxisHeight;

			// Draw labels
			TextRenderer.drawInBox(g, labels[i], GameScreen.bodyFont, ix, iy + pressOffset, itemAxisWidth, itemAxisHeight, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.drawInBox(g, values[i], GameScreen.bodyFont, ix, iy, itemAxisWidth, itemAxisHeight - pressOffset, Graphics.BOTTOM | Graphics.HCENTER);

			// Draw selection
			if (i == selected)
			{
				itemButtons[0].draw(g, ix + (navOffset >> 1) - (itemAxisWidth >> 1), itemTop + itemStartYs[i] - (itemAxisHeight >> 1));
				itemButtons[1].draw(g, ix + (navOffset >> 1) + (itemAxisWidth >> 1), itemTop + itemStartYs[i] - (itemAxisHeight >> 1));
				itemButtons[2].draw(g, ix + (navOffset >> 1) - (itemAxisWidth >> 1), itemTop + itemStartYs[i] + (itemAxisHeight >> 1));
				itemButtons[3].draw(g, ix + (navOffset >> 1) + (itemAxisWidth >> 1), itemTop + itemStartYs[i] + (itemAxisHeight >> 1));
			}

			// Draw locked status
			if (i > GameController.unlockedLevel)
			{
				okButton.drawFrame(ix + navOffset, iy + itemAxisHeight);
			}
			else if (GameController.levelsCompleted[i])
			{
				cancelButton.draw(g, ix + navOffset, iy + (itemAxisHeight >> 1));
			}
		}
	}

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
		itemButtons = null;
		okButton = null;
		cancelButton = null;
	}

	private static Vector disposables;
	private static Animator createButton(int graphic, boolean loop)
	{
		int[] graphics = { graphic };
		Animator button = new Animator(Assets.loadFrames(graphics), true);

		if (disposables == null)
		{
			disposables = new Vector();
		}
		disposables.addElement(button);

		return button;
	}
}
