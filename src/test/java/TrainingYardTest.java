import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: plays "Training Yard" (type 41) with its four-slot strike round (state 5) to the end. */
public class TrainingYardTest extends GameDriver
{
	@Test
	public void winsTheRoundAndTheLevel() throws Exception
	{
		start();
		// Saved progress past the first level: Continue starts the second.
		quiet(() -> game.reachedLevel = 1);
		choose(29);
		choose(30);
		screen(41);
		// The soft key that closes the loading dialog does not also turn the page that opens.
		press(SOFT_RIGHT);
		state(0);
		assertEquals(0, (byte) (Byte) field("pageStart"));
		readPages();
		state(5);
		assertEquals(4, (int) (Integer) field("lives"));
		render();
		playRound();
		assertEquals(4, game.counters[2]);
		assertTrue((Integer) field("lives") > 0);
		state(1);
		assertEquals(1, game.currentLevel);
	}
}
