import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

/** The packs the build writes from src/main/packs, as the game reads them. */
public class ResourcesTest
{
	@Test
	public void theBuiltPacksGiveBothLanguagesThePlaceholderArtAndTheLinks() throws Exception
	{
		// The game reads the DCHOC-GMG-1 property from this JAD, which --propertiesjad hands to
		// it.
		File jad = File.createTempFile("links", ".jad");
		jad.deleteOnExit();
		try (Writer out = new FileWriter(jad))
		{
			out.write("DCHOC-GMG-1: off\n");    // hides link 1: "off" is config 25
		}
		GameHarness.start("--propertiesjad", jad.getPath());
		GameHarness.waitScreen(7);
		String[][] languages = GameCanvas.getLanguageTable();
		assertEquals("English OK Deutsch OK", languages[0][0] + " " + languages[0][1] + " " + languages[1][0] + " " + languages[1][1]);
		assertEquals(2, languages.length);
		assertEquals("Enable sound?", GameHarness.onGameThread(() -> GameCanvas.readString(40)));
		// 56 and 53 are the MIDP key codes of 8 and 5: move down to Deutsch, then choose.
		GameHarness.press(56);
		GameHarness.press(53);
		GameHarness.waitScreen(1);
		assertEquals("Ton einschalten?", GameHarness.onGameThread(() -> GameCanvas.readString(40)));

		// the menu background: one cell of a 320x240 picture with the 6 decoration anchors; the splash ends
		Animation background = GameHarness.onGameThread(() -> new Animation(524338, true));
		CellItem item = background.getCell(0).getItem(5);
		assertArrayEquals(new int[] {160, 212, 24, 24}, new int[] {item.x, item.y, item.width, item.height});
		assertEquals(320, (int)GameHarness.onGameThread(() -> GameCanvas.loadImage(background.getCell(0).getSprites()[0][3]).getWidth()));
		assertEquals(1500, (int)GameHarness.onGameThread(() -> new Animation(524289, true).getTotalDuration()));

		// The links are joined by !.! and the one the JAD turned off reads none.
		assertEquals("http://127.0.0.1:8080/game1!.!none!.!http://127.0.0.1:8080/game3", GameCanvas.getConfigValue(5));
	}
}
