import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The MIDlet starts in MicroEmulator, loads its data, shows the splash until FIRE and then
 * the main menu.
 */
public class StartTest extends GameDriver
{
	@Test
	public void startsToTheMainMenu() throws Exception
	{
		start();
		render();
		assertEquals(2, CampaignCanvas.levels.length);
		assertEquals("Outpost Nine", game.getString(0));
		assertEquals("the loading dialog is closed", 0, game.dialogDepth);
		assertTrue("FIRE skips the splash before its two seconds", game.stageTimer < 2000);
		assertSame(CampaignCanvas.mainMenu, game.menuSourceStack.peek());
		assertEquals(-1, game.currentState());
	}
}
