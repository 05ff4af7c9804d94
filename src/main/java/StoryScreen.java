import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Angler choice for a tournament (screen 44), the drawn twin of menu 65536: the 16 characters
 * in a 4 x 4 grid, each with its portrait (GameController.characterImageIds, one per loading
 * step: 16 steps, group 8 steps 4-19) and the focused one's name below. 2/4/6/8 or a tap move
 * the focus; choosing sets GameController.playerCharacter as handleAction does for 65536.
 * GameController also returns update() for the black screens 37-39, so it needs nothing loaded.
 *
 * update() returns:
 *   -1  stay
 *   -2  angler chosen (command 0, 5/FIRE, or a tap on the focused portrait)
 *   -3  back (command 5)
 */
public final class StoryScreen
{
	private static final int COLUMNS = 4;

	private static String title;
	private static String[] names;
	private static Animator[] portraits;

	private static int selected;
	/**
	 * paint and pointerEvent index these by character, so the grid holds at most 16.
	 */
	private static int[] cellX = new int[16];
	private static int[] cellY = new int[16];
	private static int cellWidth;
	private static int cellHeight;
	private static int pendingAction = -1;

	public static void loadStep(int index)
	{
		if (index == 0)
		{
			portraits = new Animator[GameController.characterImageIds.length];
		}

		// Step n loads portrait n. Step 0 must run first because it allocates the array.
		portraits[index] = createButton(GameController.characterImageIds[index], false);
	}

	public static void keyPressed(int keyCode, int type)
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
					// Up and down move a whole row. Down moves only when an angler exists below,
					// since the last row may be short.
					if (selected >= COLUMNS)
					{
						selected -= COLUMNS;
					}
					break;
				case Canvas.KEY_NUM8:
					if (selected + COLUMNS < names.length)
					{
						selected += COLUMNS;
					}
					break;
				case Canvas.KEY_NUM4:
					if (selected % COLUMNS > 0)
					{
						selected--;
					}
					break;
				case Canvas.KEY_NUM6:
					// Right stops at the row's end and at the last angler.
					if (selected % COLUMNS < COLUMNS - 1 && selected < names.length - 1)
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

	public static void pointerEvent(int x, int y, int type)
	{
		if (type == 0)
		{
			for (int i = 0; i < names.length; i++)
			{
				if (Geometry.contains(x, y, cellX[i], cellY[i], cellWidth, cellHeight))
				{
					// A tap on the focused portrait chooses it. A tap anywhere else only moves the
					// focus.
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

	public static void enter(boolean resetFocus)
	{
		title = GameCanvas.readString(131090);
		names = new String[GameController.characterNameIds.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = GameCanvas.readString(GameController.characterNameIds[i]);
		}

		if (resetFocus)
		{
			// playerCharacter is clamped into range. With resetFocus false, the previous focus is
			// kept.
			selected = Math.max(0, Math.min(GameController.playerCharacter, names.length - 1));
		}

		// Input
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
				// Use the chosen angler, as menu 65536 does
				GameController.playerCharacter = selected;

				return -2;
			}
			else if (action == 5)
			{
				return -3;
			}
		}

		// Animate the focused portrait
		if (portraits != null && portraits[selected] != null)
		{
			portraits[selected].advance(elapsedMs);
		}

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

		// Layout: the grid between the title and the name line
		int rows = (names.length + COLUMNS - 1) / COLUMNS;
		int gridMargin = 8 * GameCanvas.getScreenWidth() / 240;
		int gridTop = GameScreen.titleFont.getHeight();
		int gridWidth = GameCanvas.getScreenWidth() - (gridMargin << 1);
		// Two body-font lines are kept under the grid for the focused name.
		int gridHeight = GameCanvas.getScreenHeight() - gridTop - (GameScreen.bodyFont.getHeight() << 1);
		cellWidth = gridWidth / COLUMNS;
		cellHeight = gridHeight / rows;
		int[] columnCentres = Geometry.distribute(COLUMNS, gridWidth);
		int[] rowCentres = Geometry.distribute(rows, gridHeight);

		// Portraits
		for (int i = 0; i < names.length; i++)
		{
			int cx = gridMargin + columnCentres[i % COLUMNS];
			int cy = gridTop + rowCentres[i / COLUMNS];

			// Save boundaries for pointer hit tests
			cellX[i] = cx - (cellWidth >> 1);
			// pointerEvent tests these rectangles from the last paint. Before the first paint they
			// are all 0 wide and 0 tall.
			cellY[i] = cy - (cellHeight >> 1);

			if (i == selected)
			{
				Geometry.drawPanel(g, GameController.focusedPanelFrame, cellX[i], cellY[i], cellWidth, cellHeight);
			}
			else
			{
				Geometry.drawPanel(g, GameController.panelFrame, cellX[i], cellY[i], cellWidth, cellHeight);
			}

			portraits[i].draw(g, cx, cy);
		}

		// Name of the focused angler
		TextRenderer.drawInBox(g, names[selected], GameScreen.bodyFont, 0, gridTop + gridHeight, GameCanvas.getScreenWidth(), GameScreen.bodyFont.getHeight() << 1, Graphics.VCENTER | Graphics.HCENTER);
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
		names = null;
		portraits = null;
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
