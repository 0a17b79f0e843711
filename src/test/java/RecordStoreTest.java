import static org.junit.Assert.*;

import org.junit.Test;

/**
 * saveProgress / loadProgress round trip through the record store: options, level reached,
 * difficulty, name, high scores and level results; a later save replaces the earlier one; Continue
 * then starts the level reached at the saved difficulty.
 */
public class RecordStoreTest extends GameDriver
{
	@Test
	public void savesAndLoadsProgress() throws Exception
	{
		start();
		quiet(() -> {
			BaseCanvas.toggleSound();
			BaseCanvas.toggleManualAim();
			game.playerName = "ZED";
			game.savedDifficulty = 1;
			game.insertHighScore("ZED", 640);
			game.levelResults[0] = new int[] { 640, 1, 2, 3, 4 };
			game.saveProgress();
			game.reachedLevel = 1;
			game.saveProgress();
			// A fresh start, then the load that init does.
			BaseCanvas.resetOptions();
			game.resetProgress();
			game.resetRecords();
			game.playerName = "";
			game.savedDifficulty = 0;
			game.loadProgress();
		});
		assertFalse(BaseCanvas.isSoundOn());
		assertTrue(BaseCanvas.isManualAim());
		assertTrue(BaseCanvas.isHighDetail());
		assertEquals(1, game.reachedLevel);
		assertEquals(1, game.savedDifficulty);
		assertEquals("ZED", game.playerName);
		assertArrayEquals(new int[] { 640 }, game.highScores);
		assertArrayEquals(new String[] { "ZED" }, game.highScoreNames);
		assertArrayEquals(new int[] { 640, 1, 2, 3, 4 }, game.levelResults[0]);
		assertArrayEquals(new int[5], game.levelResults[1]);

		choose(29);
		assertArrayEquals(new int[] { 30, 31, 35 }, (int[]) game.menuStack.peek());
		choose(30);
		screen(41);
		assertEquals("Continue starts the level reached", 1, game.currentLevel);
		assertEquals("Continue plays at the saved difficulty", 1, game.difficulty);
	}
}
