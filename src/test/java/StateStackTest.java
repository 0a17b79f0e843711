import static org.junit.Assert.*;

import java.util.Stack;

import org.junit.Test;

/**
 * The state stack: a state asked for while a dialog runs, or while it is already stacked, waits in
 * queuedStates and is entered once that ends; a screen switch waits while a state that takes the
 * focus (the pause notice, flag 1 without 0x10) is on top; popState runs the state's exit.
 */
public class StateStackTest extends GameDriver
{
	@Test
	public void queuesStatesAndHoldsScreenSwitches() throws Exception
	{
		start();
		Stack queue = (Stack) field("queuedStates");
		quiet(() -> {
			game.open("", "A dialog", false);
			game.setDialogProgress(1000);
			game.enterState(6, null);
		});
		assertEquals(-1, game.currentState());
		assertEquals(1, queue.size());
		press(FIRE);
		state(6);
		assertTrue(queue.isEmpty());
		assertArrayEquals(new int[] { -1, -1 }, BaseCanvas.commands);

		quiet(() -> {
			game.enterState(6, null);
			game.setPendingState(20, new int[] { 0 });
		});
		assertEquals(1, queue.size());
		Thread.sleep(300);
		assertEquals(17, CampaignCanvas.screenId);
		// FIRE closes the notice, and the queued notice comes back at once.
		press(FIRE);
		assertEquals(6, game.currentState());
		assertEquals(17, CampaignCanvas.screenId);
		BaseCanvas.setPaused(true);
		press(FIRE);
		screen(20);
		assertEquals(-1, game.currentState());
		assertFalse(BaseCanvas.paused);
		assertEquals(10, BaseCanvas.commands[1]);
	}
}
