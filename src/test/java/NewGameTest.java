import static org.junit.Assert.*;

import org.junit.Test;

/** New game with difficulty, overwrite confirmation, name entry and the level loading dialog. */
public class NewGameTest extends GameDriver
{
	@Test
	public void startsTheFirstLevel() throws Exception
	{
		start();
		// A saved game exists: a new game asks before overwriting it.
		quiet(() -> game.reachedLevel = 1);
		choose(29);
		choose(31);
		assertArrayEquals(new int[] { 43, 44 }, (int[]) game.menuStack.peek());
		choose(44);
		screen(18);
		assertEquals(31, game.optionId);
		press(SOFT_LEFT);
		screen(17);
		assertSame(CampaignCanvas.playMenu, game.menuSourceStack.peek());
		choose(31);
		choose(43);
		screen(18);
		press(SOFT_RIGHT);
		screen(19);
		press(56);
		assertEquals("T", game.textBuffer.toString());
		press(SOFT_RIGHT);
		screen(42);
		assertEquals("T", game.playerName);
		assertEquals(0, game.difficulty);
		assertEquals(0, game.reachedLevel);
		// The loading dialog stays with the level's description until FIRE.
		assertEquals(1, game.dialogDepth);
		assertEquals(1000, game.dialogProgress);
		render();
		press(FIRE);
		assertEquals(0, game.dialogDepth);
		render();
		assertEquals(100, game.playerUnit.health);
	}
}
