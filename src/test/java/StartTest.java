import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the MIDlet starts in MicroEmulator, loads its data, shows the splash and the main menu. */
public class StartTest extends GameDriver
{
	@Test
	public void startsToTheMainMenu() throws Exception
	{
		start();
		render();
		assertEquals(240, BaseCanvas.screenWidth);
		assertEquals(320, BaseCanvas.screenHeight);
		assertEquals(0, game.dialogDepth);
		assertEquals(2, CampaignCanvas.levels.length);
		// New game: Continue and Select level are hidden, High scores shows.
		assertArrayEquals(new int[] { 29, 34, 18, 27, 28, 45, 16 }, (int[]) game.menuStack.peek());
		assertEquals("Outpost Nine", game.getString(0));
		assertEquals(-1, game.currentState());
	}
}
