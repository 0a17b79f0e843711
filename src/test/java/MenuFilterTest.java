import static org.junit.Assert.*;

import org.junit.Test;

/**
 * filterMenu / isCommandVisible and refreshToggles where no played test reaches them: with every
 * level played there is nothing to continue; the options menu pushed after the toggles changed
 * shows the swapped labels.
 */
public class MenuFilterTest extends GameDriver
{
	@Test
	public void filtersAndToggles() throws Exception
	{
		start();
		quiet(() -> {
			game.reachedLevel = 2;
			int[] ids = new int[game.filterMenu(CampaignCanvas.playMenu, null)];
			game.filterMenu(CampaignCanvas.playMenu, ids);
			assertArrayEquals(new int[] { 31, 35 }, ids);
			game.reachedLevel = 1;

			BaseCanvas.toggleSound();
			BaseCanvas.toggleManualAim();
			BaseCanvas.toggleHighDetail();
			game.refreshToggles();
			game.pushMenu(CampaignCanvas.optionsMenu);
			assertArrayEquals(new int[] { 22, 23, 26, 40 }, (int[]) game.menuStack.peek());
		});
	}
}
