import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * addTimedEvent / updateTimers: an event runs once its delay has counted down, an event for a
 * unit that is gone is dropped, a cooldown (command 8) ends as command 5 and fires its trigger,
 * and timers stand still while the game menu covers the level.
 */
public class TimedEventsTest extends GameDriver
{
	@Test
	public void runsEventsWhenTheirTimeComes() throws Exception
	{
		start();
		newGame();
		quiet(() -> {
			game.resetTimers();
			game.clearMessages();
			game.addTimedEvent(100, -1, 10, 91, 0);
			game.addTimedEvent(0, -1, 10, 90, 0);
			game.addTimedEvent(0, 99, 16, 1, 0);
			game.executeCommand(8, 0, 100);
			game.updateTimers(60);
			assertEquals(Arrays.asList("Checkpoint reached"), game.messageQueue);
			assertEquals(5, game.timedEvents.size);
			assertNull(game.findUnitById(8));
			game.updateTimers(60);
			game.updateTimers(60);
			assertEquals(Arrays.asList("Checkpoint reached", "Reinforcements are coming!", "Objective updated"), game.messageQueue);
			assertEquals(0, game.timedEvents.size);
			assertNotNull(game.findUnitById(8));
			game.clearMessages();
			game.addTimedEvent(600, -1, 10, 92, 0);
		});
		press(SOFT_RIGHT);
		assertTrue(game.menuOpen);
		Thread.sleep(1000);
		assertTrue(game.messageQueue.isEmpty());
		choose(17);
		waitFor(() -> game.messageQueue.contains("Secret found!"), 2000);
	}
}
