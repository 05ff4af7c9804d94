import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * State of the "more games" links screens (27, 28, 29, 34). GameController runs them (update,
 * paint, keys and pointer) from these fields; enter(), called by GameController.enterScreen,
 * fills them: the links are GameCanvas.getConfigValue(5) split on "!.!" ("none" entries dropped),
 * one ListMenu text page per link (title 65537 with "k/N", text 65538; its OK key, command
 * linkActionId, opens the link through GameMidlet.openUrl), the messages for a link that could
 * not be opened (65540) and for a "nolink" entry (65541), and the two paging arrows.
 * GameController frees it all when the screen closes.
 */
public final class LinksScreen
{
	// Command of the page's OK key, which opens the link
	public static final int linkActionId = 1;

	public static int time;
	public static String[] links = new String[0];
	public static ListMenu[] pages;
	public static ListMenu failedMenu;
	public static ListMenu noLinkMenu;
	public static ListMenu currentMenu;
	public static int pageCount;
	// Requested page: -1 = the failure message, -2 = the "no link" message
	public static int pageIndex;
	public static int shownIndex;
	public static int savedIndex;
	public static String selectedLink;
	public static Image leftArrow;
	public static Image rightArrow;

	public static void enter()
	{
		// The links
		Vector found = new Vector();
		String config = GameCanvas.getConfigValue(5);
		if (config != null)
		{
			int start = 0;
			// Using <= reads the piece after the last separator even when it is empty; empty and
			// "none" pieces are dropped. Example: "a!.!none!.!b" gives a and b.
			while (start <= config.length())
			{
				int end = config.indexOf("!.!", start);
				if (end == -1)
				{
					end = config.length();
				}

				String link = config.substring(start, end);
				if (link.length() > 0 && !link.equals("none"))
				{
					found.addElement(link);
				}
				// After the last piece, end is the length, so start passes it and the loop ends.
				start = end + "!.!".length();
			}
		}
		links = new String[found.size()];
		found.copyInto(links);
		pageCount = links.length;

		// Arrows
		leftArrow = createArrow(true);
		rightArrow = createArrow(false);

		// Pages
		int arrowSpace = pageCount > 1 ? rightArrow.getWidth() + 5 : 0;
		pages = new ListMenu[pageCount];
		for (int i = 0; i < pageCount; i++)
		{
			String title = GameCanvas.readString(65537);
			if (pageCount > 1)
			{
				title = title + " " + (i + 1) + "/" + pageCount;
			}

			pages[i] = new ListMenu();
			pages[i].init(1, 1, 3);
			pages[i].setTitle(title, null, 1);
			pages[i].setItem(0, 1, GameCanvas.readString(65538), (Image[])null, 0);
			// OK opens the link; back is command 5.
			pages[i].actionKeys[0] = linkActionId;
			pages[i].actionKeys[1] = 5;
			pages[i].setBounds(arrowSpace, 0, GameCanvas.getScreenWidth() - (arrowSpace << 1), GameCanvas.getScreenHeight());
		}

		// Messages
		failedMenu = createMessage(GameCanvas.readString(65540));
		noLinkMenu = createMessage(GameCanvas.readString(65541));

		currentMenu = null;
		pageIndex = 0;
		shownIndex = 0;
		savedIndex = 0;
		selectedLink = null;
		time = 0;
	}

	// Ends the links session (pause, resume): the controller leaves the screen at its next update
	public static void stop()
	{
		// An empty links array is what ends the session.
		links = new String[0];
	}

	private static ListMenu createMessage(String text)
	{
		ListMenu menu = new ListMenu();
		menu.init(1, 1, 3);
		menu.setItem(0, 1, text, (Image[])null, 0);
		// The message's OK key sends command 0.
		menu.actionKeys[0] = 0;
		menu.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		return menu;
	}

	// A white triangle pointing left or right, on a transparent background
	private static Image createArrow(boolean left)
	{
		// At least 8 px tall, so half is never 0. Example: a 320 px high screen gives a 40 x 20
		// arrow.
		int height = Math.max(GameCanvas.getScreenHeight() >> 3, 8);
		int width = height >> 1;
		int half = height >> 1;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			// tip equals width on the top and bottom rows and 0 on the middle row, so only the
			// middle row is full.
			int tip = Math.abs(y - half) * width / half;
			for (int x = tip; x < width; x++)
			{
				pixels[y * width + (left ? x : width - 1 - x)] = 0xFFFFFFFF;
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
}
