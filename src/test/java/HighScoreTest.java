/*
 * Fills a cleared table through insertHighScore and checks the returned place, the order and which
 * entries fall out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** insertHighScore: a sorted table of at most five, a tie after the older entry, the place returned. */
public class HighScoreTest extends GameDriver
{
	@Test
	public void insertsInOrderAndKeepsFive() throws Exception
	{
		start();
		// The table is changed with the game loop held still.
		quiet(() -> {
			game.resetRecords();
			assertEquals(0, game.insertHighScore("A", 50));
			assertEquals(1, game.insertHighScore("B", 30));
			assertEquals(0, game.insertHighScore("C", 90));
			// D ties A at 50 and goes after it.
			assertEquals(2, game.insertHighScore("D", 50));
			assertEquals(4, game.insertHighScore("E", 10));
			assertArrayEquals(new int[] { 90, 50, 50, 30, 10 }, game.highScores);
			assertArrayEquals(new String[] { "C", "A", "D", "B", "E" }, game.highScoreNames);
			// F takes place 3, and E drops off the end.
			assertEquals(3, game.insertHighScore("F", 40));
			assertArrayEquals(new int[] { 90, 50, 50, 40, 30 }, game.highScores);
			assertArrayEquals(new String[] { "C", "A", "D", "F", "B" }, game.highScoreNames);
			// G ties B for fifth, lands after it and falls off, so the names stay unchanged.
			game.insertHighScore("G", 30);
			assertArrayEquals(new String[] { "C", "A", "D", "F", "B" }, game.highScoreNames);
		});
	}
}
