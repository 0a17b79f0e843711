import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The level select purchase (state 7 kind 0) and the activation (kind 1) run their dialogs
 * and, with the unpaid billing stand-in, fail and keep level select and the next level locked.
 */
public class PurchaseLockedTest extends GameDriver
{
	@Test
	public void purchasesFailAndStayLocked() throws Exception
	{
		start();
		quiet(() -> game.reachedLevel = 1);
		choose(29);
		choose(35);
		screen(21);
		state(7);
		render();
		assertArrayEquals(new int[] { 3, 10 }, BaseCanvas.commands);
		press(SOFT_RIGHT);
		state(8);
		render();
		// Failed: retry offers the purchase again, back leaves it.
		press(SOFT_RIGHT);
		state(7);
		press(SOFT_RIGHT);
		state(8);
		press(SOFT_LEFT);
		state(-1);
		assertEquals("back on the locked level select", 21, CampaignCanvas.screenId);
		render();
		press(DOWN, FIRE);
		assertEquals(-1, game.selectedLevel);
		press(SOFT_LEFT);
		screen(17);
		choose(29);
		choose(35);
		state(7);
		press(SOFT_LEFT);
		state(-1);
		press(SOFT_LEFT);
		screen(17);

		choose(29);
		choose(31);
		choose(43);
		screen(18);
		press(SOFT_RIGHT);
		screen(19);
		press(56, SOFT_RIGHT);
		screen(42);
		press(FIRE);
		quiet(() -> game.finishScreen(true));
		state(1);
		press(SOFT_RIGHT);
		state(7);
		press(SOFT_RIGHT);
		state(8);
		press(SOFT_LEFT);
		state(1);
		press(SOFT_RIGHT);
		state(7);
		press(SOFT_LEFT);
		state(1);
		assertEquals(0, game.reachedLevel);
		assertEquals(42, CampaignCanvas.screenId);
		assertArrayEquals(new int[] { -1, -1, -1 }, (int[]) field("feeStatus"));
	}
}
