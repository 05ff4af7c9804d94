/*
 * Writes a two-entry resource pack as file l0_77 at the class-path root, then reads its strings
 * back through GameCanvas.readString on the game thread.
 */
import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

/** GameCanvas reads entries out of the resource packs on the class path. */
public class PackTest
{
	@Test
	public void readsAStringEntryOutOfAPackWrittenHere() throws Exception
	{
		ByteArrayOutputStream e0 = new ByteArrayOutputStream(), e1 = new ByteArrayOutputStream();
		new DataOutputStream(e0).writeUTF("first");
		new DataOutputStream(e1).writeUTF("second entry");
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pack);
		// The header holds the total size, the entry count and one offset per entry, 4 bytes each,
		// so entries start at 16; "first" takes 7 bytes and "second entry" 14, giving offsets 16
		// and 23 and a size of 37.
		int start = 4 + 4 + 2 * 4;
		out.writeInt(start + e0.size() + e1.size());
		out.writeInt(2);
		out.writeInt(start);
		out.writeInt(start + e0.size());
		e0.writeTo(out);
		e1.writeTo(out);
		try (FileOutputStream file = new FileOutputStream(new File(new File(PackTest.class.getResource("/device/landscape.xml").toURI()).getParentFile().getParentFile(), "l0_77")))
		{
			pack.writeTo(file);
		}
		GameHarness.start();
		// An id is the pack number shifted left 16, ORed with the entry index.
		assertEquals("second entry", GameHarness.onGameThread(() -> GameCanvas.readString(77 << 16 | 1)));
		assertEquals("first", GameHarness.onGameThread(() -> GameCanvas.readString(77 << 16)));
		assertNull("an entry out of range reads as null", GameHarness.onGameThread(() -> GameCanvas.readString(77 << 16 | 5)));
	}
}
