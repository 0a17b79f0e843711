import static org.junit.Assert.*;

import org.junit.Test;

/**
 * filterMenu / isCommandVisible: Continue, Select level, Player name and Retry from checkpoint show
 * only when they can be used; refreshToggles swaps the option labels in the shown menus and in the
 * options menu pushed later.
 */
public class MenuFilterTest extends GameDriver
{
	static int[] filtered(int[] menu)
	{
		int[] ids = new int[game.filterMenu(menu, null)];
		game.filterMenu(menu, ids);
		return ids;
	}

	@Test
	public void filtersAndToggles() throws Exception
	{
		start();
		quiet(() -> {
			assertArrayEquals(new int[] { 31 }, filtered(CampaignCanvas.playMenu));
			assertArrayEquals(new int[] { 32, 19 }, filtered(CampaignCanvas.cancelOptions));
			game.reachedLevel = 1;
			game.counters2[6] = 1;
			assertArrayEquals(new int[] { 30, 31, 35 }, filtered(CampaignCanvas.playMenu));
			assertArrayEquals(new int[] { 33, 32, 19 }, filtered(CampaignCanvas.cancelOptions));
			assertArrayEquals(new int[] { 21, 24, 25, 40 }, filtered(CampaignCanvas.optionsMenu));
			game.fullscreen = true;
			assertArrayEquals(new int[] { 21, 24, 25 }, filtered(CampaignCanvas.optionsMenu));
			game.fullscreen = false;
			// Every level played: nothing to continue, level select stays.
			game.reachedLevel = 2;
			assertArrayEquals(new int[] { 31, 35 }, filtered(CampaignCanvas.playMenu));
			game.reachedLevel = 1;

			game.pushMenu(CampaignCanvas.optionsMenu);
			BaseCanvas.toggleSound();
			BaseCanvas.toggleManualAim();
			BaseCanvas.toggleHighDetail();
			game.refreshToggles();
			assertArrayEquals(new int[] { 22, 23, 26, 40 }, (int[]) game.menuStack.peek());
			game.popMenu();
			game.pushMenu(CampaignCanvas.optionsMenu);
			assertArrayEquals(new int[] { 22, 23, 26, 40 }, (int[]) game.menuStack.peek());
			BaseCanvas.toggleSound();
			game.refreshToggles();
			assertArrayEquals(new int[] { 21, 23, 26, 40 }, (int[]) game.menuStack.peek());
		});
	}
}
