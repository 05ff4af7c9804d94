/*
 * Shows the tournament intro text in a framed panel and reports when the player continues. The
 * resource loader calls loadStep 0 to 3 in order to read both strings and build the two arrow
 * animators. enter resets the view; keyPressed only queues an action or moves the scroll offset;
 * update consumes the queued action; paint wraps the text on demand and clamps the scroll. unload
 * releases the animators recorded by createButton and clears all state, so the next load starts
 * afresh.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Intro (screen 43): the introduction to the tournament, a page of text (strings 131078 title,
 * 131079 text) shown until the player continues. 2/8 scroll a long text.
 * Loaded in 4 steps (group 8, steps 0-3).
 *
 * update() returns:
 *   -1  stay
 *   -2  continue (command 15, or 5/FIRE)
 */
public final class IntroScreen
{
	private static String title;
	private static String text;
	private static String[] lines;

	private static Animator[] scrollButtons;

	private static int scrollOffset;
	private static int visibleCount;
	private static int pendingAction = -1;

	public static void loadStep(int index)
	{
		if (index == 0)
		{
			title = GameCanvas.readString(131078);
		}
		else if (index == 1)
		{
			text = GameCanvas.readString(131079);
		}
		else if (index == 2)
		{
			// Step 2 creates the array that step 3 fills, so the steps must run in order. update
			// and paint read both buttons, so all four steps must finish before the screen is
			// used.
			scrollButtons = new Animator[2];
			scrollButtons[0] = createButton(589842, true);
		}
		else if (index == 3)
		{
			scrollButtons[1] = createButton(589843, true);
		}
	}

	public static void keyPressed(int keyCode, int type)
	{
		if (type == 3)
		{
			// For type 3 the key code itself is queued as the action; update returns -2 only when
			// it equals 15, and drops any other value.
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
					// visibleCount is the value from the last paint. Before the first paint lines
					// is null, so 8 does nothing.
					if (lines != null && scrollOffset < lines.length - visibleCount)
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

	public static void enter()
	{
		// Wrapped again at the next paint
		lines = null;
		scrollOffset = 0;
		visibleCount = 1;

		// Input
		GameCanvas.clearSelection();
		GameCanvas.selectCommand(15, 0);

		pendingAction = -1;
	}

	public static int update(int elapsedMs)
	{
		if (pendingAction != -1)
		{
			int action = pendingAction;
			// The action is cleared before it is tested, so each queued action is handled at most
			// once.
			pendingAction = -1;

			if (action == 15)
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
		if (title != null)
		{
			TextRenderer.drawString(g, title, GameScreen.titleFont, GameCanvas.getScreenWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		}

		// Layout
		int inset = GameController.panelCornerHeight >> 1;
		// The margin scales with screen width using integer division: 240 pixels gives 12, and 176
		// gives 8.
		int panelMargin = 12 * GameCanvas.getScreenWidth() / 240;
		int panelTop = GameScreen.titleFont.getHeight() + (scrollButtons[0].getSpanY() >> 1);
		int panelWidth = GameCanvas.getScreenWidth() - (panelMargin << 1);
		int panelHeight = GameCanvas.getScreenHeight() - panelTop - (scrollButtons[1].getSpanY() >> 1) - panelMargin;
		int lineHeight = GameScreen.bodyFont.getHeight();

		// Wrap text
		if (lines == null)
		{
			lines = ListMenu.wrapText(text != null ? text : "", GameScreen.bodyFont, panelWidth - (inset << 1));
		}
		// At least one line is shown even when the panel is too short. For example, panelHeight
		// 200, inset 8 and lineHeight 20 give (200-16)/20 = 9 lines, capped at the number of
		// wrapped lines.
		visibleCount = Math.max(1, Math.min(lines.length, (panelHeight - (inset << 1)) / lineHeight));
		// The offset is clamped again on every paint, so a fresh wrap never leaves it past the
		// last full page.
		scrollOffset = Math.max(0, Math.min(scrollOffset, lines.length - visibleCount));

		// Draw panel
		Geometry.drawPanel(g, GameController.panelFrame, panelMargin, panelTop, panelWidth, panelHeight);

		// Draw visible lines
		int textTop = panelTop + ((panelHeight - visibleCount * lineHeight) >> 1);
		for (int i = 0; i < visibleCount; i++)
		{
			TextRenderer.drawString(g, lines[scrollOffset + i], GameScreen.bodyFont, GameCanvas.getScreenWidth() >> 1, textTop + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}

		// Draw scroll buttons
		if (scrollOffset > 0)
		{
			scrollButtons[0].draw(g, GameCanvas.getScreenWidth() >> 1, panelTop);
		}

		// The down arrow shows only while lines remain below the last visible one.
		if (scrollOffset < lines.length - visibleCount)
		{
			scrollButtons[1].draw(g, GameCanvas.getScreenWidth() >> 1, panelTop + panelHeight);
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

			// Setting this to null lets a second unload pass this block without touching released
			// buttons.
			disposables = null;
		}

		title = null;
		text = null;
		lines = null;
		scrollButtons = null;
	}

	private static Vector disposables;
	/**
	 * Each button is added to disposables so that unload can release it.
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
