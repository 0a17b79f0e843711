import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Progress saved in the record store comes back after a restart: the high-score table
 * shows the saved entry, and is cleared for good after confirmation.
 */
public class SavedProgressTest extends GameDriver
{
	@Test
	public void showsAndClearsTheHighScores() throws Exception
	{
		start();
		quiet(() -> {
			game.insertHighScore("ANN", 700);
			game.saveProgress();
			// A restart: a new canvas holds none of it until init loads the record.
			game.resetRecords();
			game.loadProgress();
		});
		choose(34);
		screen(20);
		assertArrayEquals(new int[] { 700 }, game.highScores);
		render();
		assertArrayEquals(new int[] { 7, 10 }, BaseCanvas.commands);
		press(SOFT_RIGHT);
		screen(18);
		press(SOFT_RIGHT);
		screen(20);
		assertEquals(0, game.highScores.length);
		assertEquals(-1, BaseCanvas.commands[0]);
		quiet(() -> {
			game.resetRecords();
			game.loadProgress();
		});
		assertEquals("cleared for good", 0, game.highScores.length);
		press(SOFT_LEFT);
		screen(17);
	}
}
