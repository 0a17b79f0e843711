import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 8: the level result (state 1) with its score, the restart question, Next (which asks for the
 * activation while it is not bought), and game complete (24) after the last level.
 */
public class ResultTest extends GameDriver
{
	@Test
	public void showsTheResultAndCompletesTheGame() throws Exception
	{
		start();
		// Saved progress past the first level: Continue starts the last one.
		quiet(() -> {
			game.reachedLevel = 1;
			game.playerName = "T";
		});
		choose(29);
		choose(30);
		screen(41);
		press(FIRE);
		readPages();
		state(5);
		playRound();
		state(1);
		assertArrayEquals(new int[] { 15, 5 }, BaseCanvas.commands);
		render();
		int score = game.computeScore();
		assertEquals(10 * 4 + 20 * game.counters[4], score);
		assertEquals(score, game.levelResults[1][0]);
		assertEquals(4, game.levelResults[1][1]);

		press(SOFT_LEFT);
		state(4);
		render();
		press(SOFT_LEFT);
		state(1);
		press(SOFT_RIGHT);
		state(7);
		render();
		press(SOFT_LEFT);
		state(1);
		assertEquals(1, game.reachedLevel);

		// What Next does once the activation is bought: past the last level, game complete.
		quiet(() -> {
			game.popState();
			game.advanceLevel();
		});
		screen(24);
		render();
		press(FIRE);
		screen(20);
		render();
		assertArrayEquals(new int[] { score }, game.highScores);
		assertArrayEquals(new String[] { "T" }, game.highScoreNames);
	}
}
