import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Plays "The Depot" (type 42): a pickup, the switch with its item page and door, messages
 * from triggers and timed events, the camera, the checkpoint, death and the retry from it, the
 * guard shot down, the exit.
 */
public class DepotLevelTest extends GameDriver
{
	@Test
	public void playsTheDepotToItsEnd() throws Exception
	{
		start();
		newGame();
		int viewX = game.viewX;
		walk(RIGHT, () -> x() >= 100);
		assertTrue("the camera follows", game.viewX > viewX + 30);
		walk(UP, () -> y() <= 24);
		assertEquals("the energy cell fills the shield", 50, Unit.shieldEnergy);
		walk(LEFT, () -> x() <= 22);
		walk(DOWN, () -> 0 == game.currentState());
		render();
		// The switch opens door 10 and the log page; closing it says the door is open.
		press(FIRE, FIRE);
		assertEquals(-1, game.currentState());
		waitFor(() -> game.messageQueue.contains("The door is open."), 3000);
		assertTrue("the reinforcement timer runs", game.cooldowns[0] < 30000 - 4000);
		walk(UP, () -> y() <= 98);
		walk(RIGHT, () -> x() >= 230);
		assertEquals("checkpoint", 1, game.counters[6]);
		render();

		quiet(() -> game.playerUnit.health = 1);
		state(2);
		render();
		choose(33);
		screen(42);
		press(FIRE);
		assertTrue("back at the room B checkpoint", x() > 210 && x() < 240);
		assertEquals(40, game.findUnitById(7).health);

		game.keyPressed(FIRE);
		waitFor(() -> null == game.findUnitById(7), 20000);
		game.keyReleased(FIRE);
		assertEquals(1, game.counters[2]);
		walk(RIGHT, () -> 1 == game.currentState());
		assertTrue("on the exit pad, past door 11", x() > 410);
		render();
	}
}
