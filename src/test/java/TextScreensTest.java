import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The Help text pages and the About text with the MIDlet version, which scrolls at a speed set by UP and DOWN. */
public class TextScreensTest extends GameDriver
{
	@Test
	public void pagesHelpAndScrollsAbout() throws Exception
	{
		start();
		choose(27);
		screen(18);
		// 23 lines at 14 a page: More shows on the first page only, UP comes back.
		assertEquals(23, ((Vector) field("messageLines")).size());
		assertArrayEquals(new int[] { 6, 10 }, BaseCanvas.commands);
		press(DOWN);
		render();
		assertEquals(14, game.firstVisibleLine);
		assertEquals(-1, BaseCanvas.commands[0]);
		press(DOWN);
		assertEquals(14, game.firstVisibleLine);
		press(UP);
		assertEquals(0, game.firstVisibleLine);
		assertEquals(6, BaseCanvas.commands[0]);
		press(SOFT_LEFT);
		screen(17);

		choose(28);
		screen(18);
		assertEquals("Version 1.0.0", ((Vector) field("messageLines")).elementAt(1));
		render();
		assertTrue("About scrolls", game.autoScroll);
		int before = game.scrollDistance;
		Thread.sleep(500);
		assertTrue(game.scrollDistance > before);
		// UP and DOWN change the speed by 10 px/s, within 0..40.
		press(DOWN, DOWN, DOWN);
		assertEquals(40 << 16, game.scrollSpeed);
		press(UP, UP, UP, UP, UP);
		assertEquals(0, game.scrollSpeed);
		int stopped = game.scrollDistance;
		Thread.sleep(300);
		assertEquals(stopped, game.scrollDistance);
		press(CLEAR);
		screen(17);
	}
}
