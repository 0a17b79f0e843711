import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Triggers of "The Depot" and the canvas commands: a command condition (type 2) fires its trigger
 * once; checkpoint (34) only moves forward; secret (36) and data (37, which opens its page) count
 * in the score.
 */
public class TriggerTest extends GameDriver
{
	@Test
	public void firesTriggersAndCommands() throws Exception
	{
		start();
		newGame();
		quiet(() -> {
			game.clearMessages();
			game.executeCommand(4, 1, 0);
			game.executeCommand(4, 1, 0);
			assertEquals(Arrays.asList("The door is open."), game.messageQueue);

			game.executeCommand(34, 1, 0);
			int x = game.playerUnit.position[0];
			game.playerUnit.position[0] += 20 << 12;
			game.executeCommand(34, 1, 0);
			assertEquals(1, game.counters[6]);
			assertEquals(x, game.savedPosition[0]);
			game.executeCommand(36, 0, 0);
			game.executeCommand(37, 0, 0);
			assertEquals(0, game.currentState());
			assertEquals(500 + 100, game.computeScore());
		});
	}
}
