import static org.junit.Assert.*;

/** Played by com.qq.sms.PaidPurchaseTest once it has set the billing stand-in paid. */
public class PaidFlow extends GameDriver
{
	public static void play() throws Exception
	{
		start();
		newGame();
		quiet(() -> game.finishScreen(true));
		state(1);
		press(SOFT_RIGHT);
		state(7);
		press(SOFT_RIGHT);
		state(8);
		press(SOFT_RIGHT);
		screen(41);
		assertEquals(1, game.currentLevel);
		assertEquals(1, game.reachedLevel);
		press(FIRE);
		readPages();
		// Next once the activation is bought: past the last level, game complete (24).
		state(5);
		playRound();
		state(1);
		press(SOFT_RIGHT);
		screen(24);
		assertEquals(2, game.reachedLevel);
		assertArrayEquals(new int[] { 40, 4, 0, 0, 0 }, game.levelResults[1]);
		render();
		press(FIRE);
		screen(20);
		assertArrayEquals(new int[] { 40 }, game.highScores);
		press(SOFT_LEFT);
		screen(17);
		choose(29);
		choose(35);
		state(7);
		press(SOFT_RIGHT);
		state(8);
		press(SOFT_RIGHT);
		state(-1);
		render();
		// Both purchases are in the record store: loadRecord, as at the next start, brings them back.
		java.lang.reflect.Field fee = CampaignCanvas.class.getDeclaredField("feeStatus");
		fee.setAccessible(true);
		assertArrayEquals(new int[] { 0, 1, -1 }, (int[]) fee.get(null));
		java.lang.reflect.Method load = CampaignCanvas.class.getDeclaredMethod("loadRecord");
		load.setAccessible(true);
		quiet(() -> {
			try {
				fee.set(null, new int[] { -1, -1, -1 });
				load.invoke(game);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		assertArrayEquals(new int[] { 0, 1, -1 }, (int[]) fee.get(null));
		press(DOWN, FIRE);
		assertEquals(1, game.selectedLevel);
		choose(43);
		screen(41);
		assertEquals(1, game.currentLevel);
	}
}
