import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The text rules the story, controls, about and hint screens rest on. */
public class TextTest {
	Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.atMenu(null);
		phone.stopLoop();
	}

	@After
	public void end() throws Exception {
		phone.close();
	}

	@Test
	public void replaceChangesEveryOccurrence() throws Exception {
		assertEquals("\u00E4b \u00E4", phone.call("GameCanvas", "replace", "a**b a**", "a**", "\u00E4"));
		assertEquals("plain", phone.call("GameCanvas", "replace", "plain", "e''", "\u00E9"));
	}

	@Test
	public void wrapTextBreaksAtWidthAndKeepsLongWords() throws Exception {
		Font font = (Font) phone.get("GameCanvas.font");
		String text = "  the sands of time came back to bless the people  ";
		String wrapped = (String) phone.call("GameCanvas", "wrapText", text, font, 60);
		String[] lines = wrapped.split("\\^");
		assertTrue(lines.length > 1);
		assertEquals(text.trim(), wrapped.replace('^', ' '));
		for (String line : lines) {
			assertTrue(line, font.stringWidth(line) <= 60 || line.indexOf(' ') < 0);
		}
		assertEquals("unbreakableword", phone.call("GameCanvas", "wrapText", "unbreakableword", font, 10));
		assertEquals("", phone.call("GameCanvas", "wrapText", "", font, 60));
	}

	/** Draws text as drawScrollText does on the controls screen and returns the image's pixels. */
	int[] draw(String text) throws Exception {
		Image image = Image.createImage(128, 160);
		phone.set("GameCanvas.graphics", image.getGraphics());
		phone.set("GameCanvas.state", 11);
		phone.call("GameCanvas", "drawScrollText", text, false);
		int[] pixels = new int[128 * 160];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
		return pixels;
	}

	/** The first row at or below from that holds a pixel of the colour. */
	static int rowOf(int[] pixels, int color, int from) {
		for (int y = from; y < 160; y++) {
			for (int x = 0; x < 128; x++) {
				if ((pixels[y * 128 + x] & 0xFFFFFF) == color) {
					return y;
				}
			}
		}
		return -1;
	}

	@Test
	public void scrollTextMarkup() throws Exception {
		int first = rowOf(draw("CD"), 0xFFEBAF, 0);
		assertTrue((Boolean) phone.get("GameCanvas.atTextEnd"));
		assertEquals(first + 16, rowOf(draw("^CD"), 0xFFEBAF, 0));
		// '^~' advances half a line.
		assertEquals(first + 8, rowOf(draw("^~CD"), 0xFFEBAF, 0));
		// '#<...>' is drawn in yellow, the rest in the text colour.
		int[] tagged = draw("#<AB>");
		assertEquals(first, rowOf(tagged, 0xFFFF00, 0));
		assertEquals(-1, rowOf(tagged, 0xFFEBAF, 0));
	}
}
