import static org.junit.Assert.*;

import org.junit.Test;

/**
 * "Training Yard" (type 41) with its four-slot strike round (state 5), lost (the
 * lives run out, the level fails) and won; the level result (state 1) with its row and the restart
 * question. Next with the activation bought (game complete after the last level) is in PaidFlow.
 */
public class ResultTest extends GameDriver
{
	@Test
	public void losesWinsAndRestarts() throws Exception
	{
		start();
		// Saved progress past the first level: Continue starts the last one.
		quiet(() -> game.reachedLevel = 1);
		choose(29);
		choose(30);
		screen(41);
		assertEquals(1, game.currentLevel);
		// The soft key that closes the loading dialog does not also turn the page that opens.
		press(SOFT_RIGHT);
		state(0);
		assertEquals(0, (byte) (Byte) field("pageStart"));
		readPages();
		state(5);
		assertEquals(4, (int) (Integer) field("lives"));
		render();
		// No strike: each target goes down again and takes a life.
		waitFor(() -> 2 == game.currentState(), 40000);
		assertEquals(0, (int) (Integer) field("lives"));
		assertArrayEquals(new int[] { 32, 19 }, (int[]) game.menuStack.peek());
		choose(32);
		choose(39);
		screen(41);
		press(FIRE);
		readPages();
		state(5);
		playRound();
		assertEquals(4, game.counters[2]);
		assertTrue((Integer) field("lives") > 0);
		state(1);
		assertArrayEquals(new int[] { 15, 5 }, BaseCanvas.commands);
		render();
		assertArrayEquals(new int[] { 40, 4, 0, 0, 0 }, game.levelResults[1]);

		press(SOFT_LEFT);
		state(4);
		render();
		press(SOFT_LEFT);
		state(1);
		press(SOFT_LEFT);
		state(4);
		press(FIRE);
		screen(41);
		assertEquals("the level loads again", 1, game.dialogDepth);
		assertEquals(0, game.counters[2]);
	}
}
