import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, the way its headless start does, and plays
 * it with key presses through the canvas's own key events. Each test class runs in a fresh JVM.
 */
class GameDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	static CampaignCanvas game;
	static Thread loop;

	interface Condition
	{
		boolean holds();
	}

	/** Starts the game, waits for the splash, skips it with FIRE and waits for the main menu. */
	static CampaignCanvas start() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"--propertiesjad", "midlet.jad", "RedFaction" });
		waitFor(() -> null != RedFaction.game && 22 == CampaignCanvas.screenId, 20000);
		game = RedFaction.game;
		press(FIRE);
		screen(17);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if ("startGame".equals(e.getMethodName())) {
					loop = t;
				}
			}
		}
		return game;
	}

	static void waitFor(Condition condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			timeLimit(end);
			Thread.sleep(20);
		}
	}

	/** Fails once the time is past the end, so that a screen that never comes fails the test. */
	static void timeLimit(long end)
	{
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out on screen " + CampaignCanvas.screenId + ", state "
					+ (null == game ? -1 : game.currentState()));
		}
	}

	/** One press and release, each held over a few frames of the game loop. */
	static void press(int... keyCodes) throws InterruptedException
	{
		for (int key : keyCodes) {
			game.keyPressed(key);
			Thread.sleep(150);
			game.keyReleased(key);
			Thread.sleep(150);
		}
	}

	/** Holds a key until the condition holds. */
	static void walk(int key, Condition until) throws InterruptedException
	{
		game.keyPressed(key);
		try {
			waitFor(until, 20000);
		} finally {
			game.keyReleased(key);
		}
		Thread.sleep(100);
	}

	/** The player's world position in pixels. */
	static int x()
	{
		return game.playerUnit.position[0] >> 12;
	}

	static int y()
	{
		return game.playerUnit.position[1] >> 12;
	}

	/** From the main menu: a new game on Easy, named T, into the first level past its loading dialog. */
	static void newGame() throws InterruptedException
	{
		choose(29);
		choose(31);
		choose(43);
		screen(19);
		press(56, SOFT_RIGHT);
		screen(42);
		press(FIRE);
		waitFor(() -> 0 == game.dialogDepth, 5000);
	}

	static void screen(int id) throws InterruptedException
	{
		waitFor(() -> id == CampaignCanvas.screenId && !game.hasStateChanged(), 15000);
	}

	static void state(int id) throws InterruptedException
	{
		waitFor(() -> id == game.currentState(), 15000);
	}

	/** Waits for a menu that holds the command, moves the selection to it and picks it with FIRE. */
	static void choose(int command) throws InterruptedException
	{
		waitFor(() -> !game.menuStack.empty() && game.menuContains(command), 5000);
		int[] ids = (int[]) game.menuStack.peek();
		int index = 0;
		while (ids[index] != command) {
			index++;
		}
		long end = System.currentTimeMillis() + 5000;
		while (game.menuIndex != index) {
			timeLimit(end);
			press(game.menuIndex < index ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Paints the current frame on an image in the loop's pause, so that a fault in painting fails the test. */
	static void render() throws InterruptedException
	{
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		quiet(() -> game.paint(image.getGraphics()));
	}

	/** A private field of the canvas. */
	static Object field(String name)
	{
		try {
			java.lang.reflect.Field f = CampaignCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for an item text (state 0) and pages through it to its end with FIRE. */
	static void readPages() throws InterruptedException
	{
		state(0);
		long end = System.currentTimeMillis() + 10000;
		while (0 == game.currentState()) {
			timeLimit(end);
			press(FIRE);
		}
	}

	/**
	 * Plays the strike round (state 5) to a win: the cursor goes to each raised target, FIRE at 70
	 * to 85 power, which clears a target (60 health) and is no full-power strike (100).
	 */
	static void playRound() throws InterruptedException
	{
		int[] keys = { UP, LEFT, RIGHT, DOWN };
		long end = System.currentTimeMillis() + 40000;
		while (5 == game.currentState()) {
			timeLimit(end);
			Unit[] units = (Unit[]) field("roundUnits");
			for (int slot = 0; null != units && slot < 4; slot++) {
				if (null != units[slot] && 1 == units[slot].getState()) {
					int power = (Integer) field("power");
					int key = slot != (Integer) field("cursorSlot") ? keys[slot] : power >= 70 && power <= 85 ? FIRE : 0;
					if (0 != key) {
						game.keyPressed(key);
						Thread.sleep(60);
						game.keyReleased(key);
					}
				}
			}
			Thread.sleep(40);
		}
	}

	/**
	 * Runs the code while the game loop waits at the start of its next frame (it takes the key
	 * lock there), so the canvas can be called directly with nothing running beside it.
	 */
	static void quiet(Runnable code) throws InterruptedException
	{
		for (int tries = 0; tries < 100; tries++) {
			synchronized (BaseCanvas.class) {
				for (int i = 0; i < 20 && Thread.State.BLOCKED != loop.getState(); i++) {
					Thread.sleep(10);
				}
				if (Thread.State.BLOCKED == loop.getState() && "latchKeys".equals(loop.getStackTrace()[0].getMethodName())) {
					code.run();
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the game loop does not come round");
	}
}
