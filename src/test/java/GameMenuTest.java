import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The in-game menu (resume, options, restart, quit), the phone pausing the game in a level
 * (the menu opens) and on a menu screen (the pause notice, state 6); a restart brings back the
 * player, the timers and the units as at the level's start.
 */
public class GameMenuTest extends GameDriver
{
	@Test
	public void pausesRestartsAndQuits() throws Exception
	{
		start();
		newGame();
		int startX = x();
		assertEquals(12, BaseCanvas.commands[0]);
		press(SOFT_RIGHT);
		assertTrue(game.menuOpen);
		render();
		assertArrayEquals(new int[] { 17, 41, 32, 18, 27, 19, 16 }, (int[]) game.menuStack.peek());
		// In a level the options leave out the name entry.
		choose(18);
		assertArrayEquals(new int[] { 21, 24, 25 }, (int[]) game.menuStack.peek());
		press(SOFT_LEFT);
		choose(17);
		assertFalse(game.menuOpen);
		assertEquals(12, BaseCanvas.commands[0]);

		walk(RIGHT, () -> x() >= 60);
		quiet(() -> game.findUnitById(7).health = 1);
		((RedFaction) BaseCanvas.midlet).pauseApp();
		assertTrue(game.menuOpen);
		((RedFaction) BaseCanvas.midlet).startApp();
		assertFalse(BaseCanvas.paused);
		// Restart: the level as at its start.
		choose(32);
		choose(39);
		screen(42);
		assertFalse(game.menuOpen);
		assertEquals(startX, x());
		assertEquals("the level time", 0, game.counters[0]);
		assertEquals("the reinforcement timer", 30000, game.cooldowns[0]);
		assertEquals(40, game.findUnitById(7).health);
		press(FIRE, SOFT_RIGHT);
		choose(19);
		choose(37);
		screen(17);

		((RedFaction) BaseCanvas.midlet).pauseApp();
		((RedFaction) BaseCanvas.midlet).startApp();
		state(6);
		render();
		press(FIRE);
		assertEquals(-1, game.currentState());
		assertFalse(BaseCanvas.paused);
	}
}
