import static org.junit.Assert.*;

import java.io.*;
import javax.microedition.lcdui.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Animations, pictures and text drawn by the game's code through MicroEmulator's own MIDP graphics. */
public class RenderingTest
{
	/**
	 * A resource id keeps the pack in the upper 16 bits and the entry in the lower 16: PICTURE | 3
	 * is 0x5A0003, entry 3 of pack r90.
	 */
	static final int PACK = 90, PICTURE = PACK << 16;

	/** Pack r90: #0 a 4x3 PNG (red, left column blue); #1 one cell, its sprite at (-2, -1) and item (1, 2, 3, 4);
	 * #2 the sprite mirrored, with a tint track; #3 two cells sharing one record of two sprites, with a turn track. */
	@BeforeClass
	public static void start() throws Exception
	{
		java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Pixel i sits at column i % 4 and row i / 4, so only column 0 is blue.
		for (int i = 0; i < 12; i++) png.setRGB(i % 4, i / 4, i % 4 == 0 ? 0x0000FF : 0xFF0000);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(png, "png", picture);
		byte[][] entries = { picture.toByteArray(), animation(1, 4, 0, 0, new int[] {-2, -1, 0}),
			animation(1, 4, 0xFF408080, 0, new int[] {-2, -1, 2}), animation(2, 9, 0, 16384, new int[] {-2, -1, 0}, new int[] {3, -1, 0}) };
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pack);
		// The header holds the pack length, the entry count and one start offset per entry. With 4
		// entries the first entry starts at 8 + 4 * 4 = 24.
		int offset = 8 + 4 * entries.length;
		out.writeInt(offset + entries[0].length + entries[1].length + entries[2].length + entries[3].length);
		out.writeInt(entries.length);
		for (byte[] entry : entries) { out.writeInt(offset); offset += entry.length; }
		for (byte[] entry : entries) out.write(entry);
		// The pack goes two folders above device/landscape.xml, beside the device folder. This
		// needs the test resources on disk, since a resource inside a jar gives no File.
		try (FileOutputStream file = new FileOutputStream(new File(new File(RenderingTest.class.getResource("/device/landscape.xml").toURI()).getParentFile().getParentFile(), "r" + PACK)))
		{
			pack.writeTo(file);
		}
		GameHarness.start();
	}

	/** The decided format, compact: cells of 100 ms (cell k > 0 shares cell 0), origin (2, 1) in bounds width x 3,
	 * constant colour/turn tracks when given, then one cell record: sprites {x, y, flags} of r90#0, item (1, 2, 3, 4), extent. */
	static byte[] animation(int cells, int width, int colour, int turn, int[]... sprites) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {0, (byte)cells, 0, 0, 2, 1, (byte)width, 3, 0});
		// 0xFF gives a cell its own record and 0 makes it share cell 0, so entry 3 stores one
		// record for its two cells.
		for (int k = 0; k < cells; k++) out.write(k == 0 ? 0xFF : 0);
		// Every cell lasts 100 ms, so two cells run 200 ms.
		for (int k = 0; k < cells; k++) out.write(100);
		out.write(colour != 0 || turn != 0 ? 1 : 0);
		if (colour != 0 || turn != 0)
		{
			out.write(new byte[] {-2, -1, (byte)width, 3});
			// Six tracks follow, and only track 0 (colour) and track 5 (turn) are written. Each is
			// one key at 0 ms, so its value holds for the whole animation.
			for (int track = 0; track < 6; track++)
			{
				int value = track == 0 ? colour : track == 5 ? turn : 0;
				out.write(value != 0 ? 1 : 0);
				if (value != 0) { out.writeInt(0); out.write(1); out.writeInt(value); }
			}
		}
		out.write(sprites.length);
		// In entry 3 the two 4-wide sprites sit at x -2 and 3. They cover -2..1 and 3..6, which
		// leaves column 2 empty.
		for (int[] sprite : sprites) { out.write(1); out.write(sprite[0]); out.write(sprite[1]); out.writeInt(PICTURE); out.write(sprite[2]); }
		out.write(new byte[] {1, 1, 2, 3, 4, (byte)width, 3});
		return bytes.toByteArray();
	}

	static String draw(Animator animator) throws Exception
	{
		return draw(g -> animator.draw(g, 10, 10));
	}

	/** Draws into a white 20x20 picture on the game's thread: the box of what was drawn, "x,y" and one line
	 * per row (. white, R red, B blue, r half red, [argb] other); "" when nothing was drawn. */
	static String draw(java.util.function.Consumer<Graphics> paint) throws Exception
	{
		return GameHarness.onGameThread(() -> {
			// A mutable MIDP image starts white, so every non-white pixel was drawn.
			Image image = Image.createImage(20, 20);
			paint.accept(image.getGraphics());
			int[] rgb = new int[400];
			image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
			int left = 20, top = 20, right = -1, bottom = -1;
			for (int i = 0; i < 400; i++)
				if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF)
				{
					left = Math.min(left, i % 20); right = Math.max(right, i % 20);
					top = Math.min(top, i / 20); bottom = Math.max(bottom, i / 20);
				}
			String s = right < 0 ? "" : left + "," + top;
			for (int y = top; y <= bottom; y++)
			{
				s += "\n";
				for (int x = left; x <= right; x++)
				{
					int p = rgb[y * 20 + x] & 0xFFFFFF;
					s += p == 0xFFFFFF ? "." : p == 0xFF0000 ? "R" : p == 0x0000FF ? "B" : p == 0x7F0000 ? "r" : "[" + Integer.toHexString(rgb[y * 20 + x]) + "]";
				}
			}
			return s;
		});
	}

	static Animator load(int entry) throws Exception
	{
		return GameHarness.onGameThread(() -> new Animator(new Animation(PICTURE | entry, true)));
	}

	@Test
	public void anAnimationFromAPackDrawsItsPictureWhereItsSpriteSits() throws Exception
	{
		Animator plain = load(1);
		// Drawn at (10, 10), the sprite at (-2, -1) puts the picture's corner at (8, 9).
		assertEquals("8,9\nBRRR\nBRRR\nBRRR", draw(plain));
		CellItem item = plain.getFrame(0);
		// The cell size 4 x 3 comes from the width byte and the fixed height 3 written by
		// animation().
		assertArrayEquals(new int[] {1, 2, 3, 4, 4, 3}, new int[] {item.x, item.y, item.width, item.height, plain.getCellWidth(), plain.getCellHeight()});
	}

	@Test
	public void tintAndTurnTracksChangeTheDrawnPixels() throws Exception
	{
		assertEquals("the colour track halves red; the mirrored sprite has its blue column on the right",
			"8,9\nrrrB\nrrrB\nrrrB", draw(load(2)));
		// a quarter turn (either way) of the two sprites of the cell, the gap between them staying see-through
		String turned = draw(load(3));
		// The "x,y" line is dropped, and both colours map to X because the turn direction decides
		// which sprite lands on which side. The empty column between the sprites becomes the row
		// of dots, 3 wide because the picture is 3 high.
		assertEquals("XXX\nXXX\nXXX\nXXX\n...\nXXX\nXXX\nXXX\nXXX", turned.substring(turned.indexOf('\n') + 1).replaceAll("[RB]", "X"));
		// a track whose first key comes later holds that key's value until then
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One key at 50 ms and none at 0.
		out.write(1); out.writeInt(50); out.write(0); out.writeInt(0xFF408080);
		Keyframes late = new Keyframes(0, 200);
		late.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
		// Sampling at 0, before the only key, gives that key's value.
		assertEquals(0xFF408080, late.sample(0, true));
	}

	@Test
	public void aSharedCellAndThePlaceholderSurviveDispose() throws Exception
	{
		Animator first = load(3);
		Animator copy = GameHarness.onGameThread(() -> first.copy());
		String turned = draw(first);
		// Advancing 100 ms reaches cell 1, which shares cell 0's record, so the drawing must not
		// change.
		first.advance(100);
		assertEquals("the second cell shares the first", turned, draw(first));
		GameHarness.onGameThread(() -> { first.release(); return null; });
		// The copy must keep the shared record usable after first is released.
		assertEquals("the copy draws on after the shared animation was disposed", turned, draw(copy));

		Animator placeholder = GameHarness.onGameThread(() -> new Animator(Assets.loadFrames(-1)));
		// Releasing a second placeholder must leave the first one drawable.
		GameHarness.onGameThread(() -> { new Animator(Assets.loadFrames(-1)).release(); return null; });
		assertEquals("", draw(placeholder));
		assertEquals(0, placeholder.getFrame(0).width);
		assertEquals("", draw(g -> placeholder.paintAt(g, 10, 10, 0xFF408080, 0, 1024)));
	}

	@Test
	public void textSitsWhereTheMidpAnchorsSay() throws Exception
	{
		Font system = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		BitmapFont font = new BitmapFont(system, 0, 0xFF0000);
		// These are MIDP anchors: 17 TOP|HCENTER, 20 TOP|LEFT, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 36
		// BOTTOM|LEFT and 65 BASELINE|HCENTER. The bitmap font must match the system font pixel
		// for pixel.
		for (int anchor : new int[] {17, 20, 24, 33, 36, 65})
		{
			Image expected = Image.createImage(120, 60), drawn = Image.createImage(120, 60);
			Graphics g = expected.getGraphics();
			g.setFont(system);
			g.setColor(0xFF0000);
			g.drawString("Wg", 60, 30, anchor);
			font.drawString(drawn.getGraphics(), "Wg", 60, 30, anchor);
			assertArrayEquals("anchor " + anchor, pixels(expected), pixels(drawn));
		}
		// in a box (20, 10, 80, 40): the corner point of the anchor, or the middle (the line's height centred)
		int[][] cases = {{4 | 16, 20, 10, Graphics.TOP | Graphics.LEFT}, {8 | 32, 100, 50, Graphics.BOTTOM | Graphics.RIGHT},
			{1 | 2, 60, 10 + (40 - system.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER}};
		// drawInBox takes the same anchor bits. MIDP text accepts no VCENTER, so the middle case
		// is drawn as TOP at the centred y. The minus binds before the shift: with a 16-pixel font
		// that y is 10 + (40 - 16 >> 1) = 22.
		for (int[] c : cases)
		{
			Image expected = Image.createImage(120, 60), drawn = Image.createImage(120, 60);
			Graphics g = expected.getGraphics();
			g.setFont(system);
			g.setColor(0xFF0000);
			g.drawString("Wg", c[1], c[2], c[3]);
			TextRenderer.drawInBox(drawn.getGraphics(), "Wg", font, 20, 10, 80, 40, c[0]);
			assertArrayEquals("box anchor " + c[0], pixels(expected), pixels(drawn));
		}
	}

	static int[] pixels(Image image)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
