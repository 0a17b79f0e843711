import static org.junit.Assert.*;

import org.junit.Test;

/** The option toggles and their labels, and the name entry from the options. */
public class OptionsTest extends GameDriver
{
	@Test
	public void togglesAndEntersAName() throws Exception
	{
		start();
		// The name entry is offered once a level has been reached.
		quiet(() -> game.reachedLevel = 1);
		choose(18);
		assertArrayEquals(new int[] { 21, 24, 25, 40 }, (int[]) game.menuStack.peek());
		assertArrayEquals(new int[] { 14, 10 }, BaseCanvas.commands);
		render();
		choose(21);
		assertFalse(BaseCanvas.isSoundOn());
		assertEquals(22, ((int[]) game.menuStack.peek())[0]);
		press(SOFT_RIGHT);
		assertTrue(BaseCanvas.isSoundOn());
		assertEquals(21, ((int[]) game.menuStack.peek())[0]);
		choose(24);
		assertTrue(BaseCanvas.isManualAim());
		choose(25);
		assertFalse(BaseCanvas.isHighDetail());
		assertArrayEquals(new int[] { 21, 23, 26, 40 }, (int[]) game.menuStack.peek());

		choose(40);
		screen(19);
		assertEquals("PLAYER", game.textBuffer.toString());
		render();
		press(50, 50, 51);
		assertEquals("BD", game.textBuffer.toString());
		press(SOFT_LEFT);
		assertEquals("B", game.textBuffer.toString());
		press(SOFT_RIGHT);
		screen(17);
		assertEquals("B", game.playerName);
		assertSame(CampaignCanvas.optionsMenu, game.menuSourceStack.peek());
	}
}
