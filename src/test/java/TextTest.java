import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Text: wrapText keeps every word within the width (and splits a word wider than it), format fills
 * its places; the item pages (state 0) page by keys, skip the manual-aim entry unless manual aim is
 * on, and close (the closing soft key opens nothing else).
 */
public class TextTest extends GameDriver
{
	static void openPage(int code) throws InterruptedException
	{
		quiet(() -> game.enterState(0, new Object[] { code, 0 }));
		state(0);
	}

	@Test
	public void wrapsFormatsAndPages() throws Exception
	{
		start();
		String help = game.getString(46);
		Vector lines = BaseCanvas.wrapText(help, 0, 210);
		for (Object line : lines) {
			assertTrue(BaseCanvas.stringWidth(0, (String) line) <= 210);
		}
		assertTrue("the blank line of \\n\\n", lines.contains(""));
		assertEquals(Arrays.asList(help.split("\\s+")), Arrays.asList(String.join(" ", lines).trim().split("\\s+")));
		String word = "WWWWWWWWWWWWWWWWWWWWWWWW";
		lines = BaseCanvas.wrapText(word, 0, 50);
		assertTrue(lines.size() > 2 && BaseCanvas.stringWidth(0, (String) lines.elementAt(0)) <= 50);
		assertEquals(word, String.join("", lines));
		assertEquals("b/a {x", BaseCanvas.format("{1}/{0} {x", new Object[] { "a", "b" }));

		newGame();
		// "Training": one entry of 4 lines, 3 a page.
		openPage(2);
		assertArrayEquals(new int[] { 6, 4 }, BaseCanvas.commands);
		press(DOWN, DOWN);
		assertEquals(3, (byte) (Byte) field("pageStart"));
		assertArrayEquals(new int[] { 3, -1 }, BaseCanvas.commands);
		press(UP);
		assertEquals(0, (byte) (Byte) field("pageStart"));
		press(SOFT_LEFT);
		state(-1);
		// "Depot log": entries 0 and 2, and entry 1 with manual aim on.
		openPage(1);
		press(FIRE);
		assertEquals(2, (byte) (Byte) field("currentItem"));
		// The soft key that closes the last page does not also open the game menu.
		press(SOFT_RIGHT);
		state(-1);
		assertFalse(game.menuOpen);
		BaseCanvas.toggleManualAim();
		openPage(1);
		press(FIRE);
		assertEquals(1, (byte) (Byte) field("currentItem"));
		press(FIRE, FIRE);
		state(-1);
	}
}
