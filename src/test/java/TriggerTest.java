import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Triggers of "The Depot" and the canvas commands: a command condition (type 2) fires its trigger
 * once; a removed unit (type 3) sets a script flag (action 24), whose flag trigger (type 6) opens
 * door 11 (action 3) with a message (action 11 -> command 10); checkpoint (34) only moves forward;
 * secret (36) and data (37) count in the score.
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
			assertEquals(Arrays.asList("The door is open."), game.entityList);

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

			assertTrue(game.audio.contains(405 << 12, 99 << 12, 4096));
			game.removeUnit(game.findUnitById(7));
		});
		// Triggers run while nothing covers the level: the data page goes first.
		while (0 == game.currentState()) {
			press(FIRE);
		}
		waitFor(() -> game.entityList.contains("Guard down. The exit is open."), 5000);
		assertEquals(1, game.flagBits);
		assertFalse("door 11 is open", game.audio.contains(405 << 12, 99 << 12, 4096));
	}
}
