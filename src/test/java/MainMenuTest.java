import static org.junit.Assert.*;

import org.junit.Test;

/** Main menu navigation, the soft keys of a submenu, and exit with confirmation. */
public class MainMenuTest extends GameDriver
{
	@Test
	public void navigatesAndExitsAfterConfirmation() throws Exception
	{
		start();
		press(DOWN, DOWN, UP);
		assertEquals(1, game.menuIndex);
		choose(29);
		// Play offers only New game before any level is reached; Back on the right soft key.
		assertArrayEquals(new int[] { 31 }, (int[]) game.menuStack.peek());
		assertEquals(10, BaseCanvas.commands[1]);
		press(SOFT_LEFT);
		assertEquals(1, game.menuStack.size());
		assertEquals(-1, BaseCanvas.commands[1]);

		choose(16);
		screen(18);
		assertArrayEquals(new int[] { 8, 9 }, BaseCanvas.commands);
		render();
		press(SOFT_LEFT);
		screen(17);
		choose(16);
		screen(18);
		press(SOFT_RIGHT);
		screen(22);
		assertEquals(1, game.stateArgs[0]);
		render();
		loop.join(10000);
		assertFalse(loop.isAlive());
	}
}
