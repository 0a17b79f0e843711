import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Engine base of the game canvas: the loop, keys, soft-key labels, fixed-point math, resources,
 * sprites, text and sound. Coordinates are 16.16 fixed point; world positions use 4096 units
 * per pixel, which the projection's 16.0 scale turns into 16.16 screen values. Angles are
 * radians in 16.16, a full turn being 411776.
 */
public abstract class BaseCanvas extends Canvas
{
	public static final int FULL_TURN = 411776;
	public static final int HALF_TURN = 205888;
	public static final int QUARTER_TURN = 102944;

	/** Milliseconds per frame of the loop. */
	private static final int FRAME_TIME = 50;
	/** Milliseconds without a key after which an idle canvas shows its pause notice. */
	private static final int IDLE_TIME = 60000;

	/** sin over a quarter turn in 64 steps, 16.16; the last entry repeats for interpolation. */
	private static final int[] SINE =
	{
		0, 1608, 3216, 4821, 6424, 8022, 9616, 11204, 12785, 14359, 15924, 17479, 19024,
		20557, 22078, 23586, 25080, 26558, 28020, 29466, 30893, 32303, 33692, 35062, 36410,
		37736, 39040, 40320, 41576, 42806, 44011, 45190, 46341, 47464, 48559, 49624, 50660,
		51665, 52639, 53581, 54491, 55368, 56212, 57022, 57798, 58538, 59244, 59914, 60547,
		61145, 61705, 62228, 62714, 63162, 63572, 63944, 64277, 64571, 64827, 65043, 65220,
		65358, 65457, 65516, 65536, 65536
	};
	/** atan(k / 64) for k = 0..64, 16.16 radians; the last entry repeats for interpolation. */
	private static final int[] ATAN =
	{
		0, 1024, 2047, 3070, 4091, 5110, 6126, 7140, 8150, 9156, 10158, 11155, 12147, 13133,
		14114, 15088, 16055, 17015, 17968, 18913, 19850, 20779, 21699, 22610, 23512, 24406,
		25289, 26163, 27028, 27882, 28727, 29561, 30386, 31200, 32003, 32797, 33580, 34353,
		35115, 35867, 36608, 37340, 38060, 38771, 39472, 40162, 40842, 41512, 42172, 42823,
		43464, 44095, 44716, 45328, 45931, 46525, 47109, 47685, 48251, 48809, 49359, 49899,
		50432, 50956, 51472, 51472
	};

	public static MIDlet midlet;
	private static BaseCanvas canvas;
	public static int screenWidth;
	public static int screenHeight;

	/** Wall-clock start of the current frame; the next time step is measured from it. */
	public static long startTime;
	/** Game time in ms, advanced by tickBase. */
	public static long currentTime;
	/** False makes the next time step 0, so a long load or menu is not played as game time. */
	private static boolean active = true;
	private static boolean running;
	/** Set when the phone pauses the game; the pause notice clears it. */
	public static boolean paused;
	/** Milliseconds since the last key event; the canvas holds it at 0 while a dialog runs. */
	public static long idleTime;
	/** 0 while the base draws the loading progress itself, 1 while the canvas dialog does. */
	public static int overlayMode;
	/** Loading progress, 0..1000. */
	private static int progress = 1000;
	/** Angle added to the direction keys, set by script op 27. */
	public int directionOffset;

	/** Soft-key labels as string ids (-1 for none): [0] for key -7, [1] for key -6. */
	public static int[] commands = { -1, -1 };
	private static Stack commandStack = new Stack();

	private static IntList heldKeys = new IntList();
	private static IntList pressedKeys = new IntList();
	private static IntList releasedKeys = new IntList();
	private static IntList newPresses = new IntList();
	private static IntList newReleases = new IntList();

	private static boolean soundOn = true;
	private static boolean manualAim;
	private static boolean highDetail = true;

	public static int offsetX;
	public static int offsetY;
	public static int resultAngle;
	public static final int[] emptyVec = new int[3];
	/** Channel arrays (r, g, b) of the two alternating colour bands of the strike round sky. */
	public static int[] bandFromA = new int[3];
	public static int[] bandToA = new int[3];
	public static int[] bandFromB = new int[3];
	public static int[] bandToB = new int[3];

	private static String[] imageNames;
	private static Image[] images;
	/** Palette variants per image, made on first use. */
	private static Image[][] paletteImages;
	private static boolean[] prepared;
	private static int[][] palettes;
	/** Per sprite: image, region x, y, width, height, anchor x, anchor y. */
	private static short[][] sprites;
	/** Per animation: per direction, the sprite ids of its frames. */
	private static short[][][] animations;
	/** Palette index used by the next sprite draws, -1 for the image's own colours. */
	public static int drawPalette = -1;
	/** Rail segment found by the last projectPoint, and its scratch point. */
	private static int railSegment;
	private static int[] railPoint = new int[3];

	private static Font[] fonts;
	private static Random randomSource = new Random();

	private static Hashtable sounds = new Hashtable();
	private static Player music;
	/** The id of the track that music plays. */
	private static int musicId;

	public BaseCanvas(MIDlet owner)
	{
		midlet = owner;
		canvas = this;
		setFullScreenMode(true);
		Display.getDisplay(owner).setCurrent(this);
	}

	// ============================================================
	// Hooks the canvas implements
	// ============================================================

	public abstract void onUpdate(int tick);

	public abstract void onPostUpdate(int tick);

	/** Draws one frame; false when the frame is not complete and the soft keys stay off. */
	public abstract boolean renderScene(Graphics graphics);

	/** Draws the soft-key labels: rightText at the right, leftText at the left. */
	public abstract void drawFooter(Graphics graphics, int x, int y, int width, int height, String rightText, String leftText);

	/** A key went down; menus and text entry take it here. */
	public abstract void dispatchAction(int key);

	public abstract String getString(int index);

	/** Moves the loading dialog's progress (0..1000). */
	public abstract void setDialogProgress(int value);

	/** Shows the pause notice if the current screen allows it. */
	public abstract void showPauseNotice();

	public abstract boolean canAcceptInput();

	public abstract boolean isIdle();

	// ============================================================
	// Life cycle and loop
	// ============================================================

	public void init()
		throws IOException
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		fonts = new Font[]
		{
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
		};
	}

	/**
	 * Runs on the MIDlet's thread until shutdown: loads the data, then per frame latches the
	 * keys, hands new key presses to dispatchAction, runs the update hooks and paints. The
	 * MIDlet ends when the loop does.
	 */
	public final void startGame()
		throws IOException, InterruptedException
	{
		init();
		running = true;
		while (running)
		{
			long now = currentTime();
			int tick = active ? (int) (now - startTime) : 0;
			active = true;
			startTime = now;
			latchKeys();
			idleTime += tick;
			for (int i = 0; i < pressedKeys.size; i++)
			{
				dispatchAction(pressedKeys.items[i]);
			}
			onUpdate(tick);
			onPostUpdate(tick);
			if (idleTime >= IDLE_TIME && isIdle())
			{
				idleTime = 0;
				showPauseNotice();
			}
			repaint();
			serviceRepaints();
			long spent = currentTime() - now;
			if (spent < FRAME_TIME) {
				Thread.sleep(FRAME_TIME - spent);
			}
		}
		midlet.notifyDestroyed();
	}

	public void pause()
	{
		stopMusic();
		clearKeys();
	}

	public void shutdown()
	{
		running = false;
	}

	public void resetGameState()
	{
		clearKeys();
		setActive(false);
	}

	public final void pauseGame()
	{
		if (!paused)
		{
			paused = true;
			pause();
		}
	}

	public final void resume()
	{
		setActive(false);
		if (!paused) {
			return;
		}
		// The notice clears paused when it is dismissed; where none can show, play goes on.
		if (canAcceptInput()) {
			showPauseNotice();
		} else {
			paused = false;
		}
	}

	public static final void releaseAll()
	{
		running = false;
		closeResources(true);
	}

	public static final void setPaused(boolean value)
	{
		paused = value;
	}

	public static final void setActive(boolean value)
	{
		active = value;
	}

	public static final long currentTime()
	{
		return System.currentTimeMillis();
	}

	public static final void tickBase(int tick)
	{
		currentTime += tick;
	}

	public final void invalidate()
	{
		repaint();
	}

	public static final void serviceRepaint()
	{
		canvas.repaint();
		canvas.serviceRepaints();
	}

	protected final void paint(Graphics g)
	{
		if (renderScene(g)) {
			drawFooter(g, 0, 0, screenWidth, screenHeight, getString(commands[0]), getString(commands[1]));
		}
		if (0 == overlayMode && progress < 1000)
		{
			int width = screenWidth - 40;
			g.setColor(0);
			g.fillRect(0, screenHeight - 30, screenWidth, 16);
			g.setColor(0xFFFFFF);
			g.drawRect(20, screenHeight - 26, width, 7);
			g.fillRect(22, screenHeight - 24, (width - 3) * progress / 1000, 4);
		}
	}

	// ============================================================
	// Keys
	// ============================================================

	protected final void keyPressed(int keyCode)
	{
		keyEvent(keyCode, true);
	}

	protected final void keyReleased(int keyCode)
	{
		keyEvent(keyCode, false);
	}

	private static synchronized void keyEvent(int keyCode, boolean down)
	{
		if (down)
		{
			newPresses.append(keyCode);
			heldKeys.addUnique(keyCode);
		}
		else
		{
			newReleases.append(keyCode);
			heldKeys.remove(keyCode);
		}
	}

	/** Key events since the last frame become this frame's presses and releases. */
	private static synchronized void latchKeys()
	{
		IntList swap = pressedKeys;
		pressedKeys = newPresses;
		newPresses = swap;
		newPresses.clear();
		swap = releasedKeys;
		releasedKeys = newReleases;
		newReleases = swap;
		newReleases.clear();
		if (pressedKeys.size + releasedKeys.size > 0) {
			idleTime = 0;
		}
	}

	/** Takes the oldest key press not yet handed to a frame, or null when none is queued. */
	public static final synchronized Object pollEvent()
	{
		if (0 == newPresses.size) {
			return null;
		}
		Integer key = new Integer(newPresses.items[0]);
		newPresses.removeAt(0);
		return key;
	}

	public static final synchronized void clearKeys()
	{
		heldKeys.clear();
		pressedKeys.clear();
		releasedKeys.clear();
		newPresses.clear();
		newReleases.clear();
	}

	/** The game action of a key code, 0 for keys that have none. */
	private static int actionOf(int keyCode)
	{
		try
		{
			return canvas.getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	private static boolean hasAction(IntList keys, int action)
	{
		for (int i = 0; i < keys.size; i++)
		{
			if (actionOf(keys.items[i]) == action) {
				return true;
			}
		}
		return false;
	}

	/** The key with this code went down this frame (codes such as -6, -7, -8, 35, 42). */
	public static final boolean isKeyPressed(int keyCode)
	{
		return -1 != pressedKeys.indexOf(keyCode);
	}

	public static final boolean wasKeyReleased(int keyCode)
	{
		return -1 != releasedKeys.indexOf(keyCode);
	}

	/** A key of this game action (Canvas.UP, FIRE, ...) is held. */
	public static final boolean isKeyDown(int action)
	{
		return hasAction(heldKeys, action);
	}

	/** A key of this game action went down this frame. */
	public static final boolean isActionPressed(int action)
	{
		return hasAction(pressedKeys, action);
	}

	/** A direction key went down this frame. */
	public static final boolean isNewMove()
	{
		return isActionPressed(UP) || isActionPressed(DOWN) || isActionPressed(LEFT) || isActionPressed(RIGHT);
	}

	/** The angle the held direction keys point to, turned by directionOffset; MIN_VALUE for none. */
	public final int readDirection()
	{
		int dx = 0;
		int dy = 0;
		if (isKeyDown(LEFT)) {
			dx--;
		}
		if (isKeyDown(RIGHT)) {
			dx++;
		}
		if (isKeyDown(UP)) {
			dy--;
		}
		if (isKeyDown(DOWN)) {
			dy++;
		}
		if (0 == dx && 0 == dy) {
			return Integer.MIN_VALUE;
		}
		return normalizeAngle(atan2(dx, dy) + directionOffset);
	}

	// ============================================================
	// Soft-key labels
	// ============================================================

	/** Saves the current labels and shows new ones; restoreCommands brings the saved ones back. */
	public static final void setCommands(int first, int second)
	{
		commandStack.push(new int[] { commands[0], commands[1] });
		commands[0] = first;
		commands[1] = second;
	}

	public static final void restoreCommands()
	{
		int[] saved = (int[]) commandStack.pop();
		commands[0] = saved[0];
		commands[1] = saved[1];
	}

	/** Replaces the current labels without saving them. */
	public static final void setDialogCommands(int first, int second)
	{
		commands[0] = first;
		commands[1] = second;
	}

	public static final void setCommandAt(int index, int id)
	{
		commands[index] = id;
	}

	/** Drops every saved label pair and shows none, as a new screen starts. */
	public static final void resetCommands()
	{
		commandStack.removeAllElements();
		commands[0] = -1;
		commands[1] = -1;
	}

	// ============================================================
	// Options
	// ============================================================

	public static final void toggleSound()
	{
		soundOn = !soundOn;
		if (!soundOn) {
			stopMusic();
		}
	}

	public static final boolean isSoundOn()
	{
		return soundOn;
	}

	public static final void toggleManualAim()
	{
		manualAim = !manualAim;
	}

	public static final boolean isManualAim()
	{
		return manualAim;
	}

	public static final void toggleHighDetail()
	{
		highDetail = !highDetail;
	}

	public static final boolean isHighDetail()
	{
		return highDetail;
	}

	/** The detail switch is offered only on phones with at least 1 MB of heap. */
	public static final boolean isHighDetailAvailable()
	{
		return Runtime.getRuntime().totalMemory() >= 1048576;
	}

	/** Reads the options saved by writeOptions. */
	public static final void readOptions(DataInputStream in)
		throws IOException
	{
		soundOn = in.readBoolean();
		manualAim = in.readBoolean();
		highDetail = in.readBoolean();
	}

	public static final void writeOptions(DataOutputStream out)
		throws IOException
	{
		out.writeBoolean(soundOn);
		out.writeBoolean(manualAim);
		out.writeBoolean(highDetail);
	}

	/** Puts the options back to their first-run values. */
	public static final void resetOptions()
	{
		soundOn = true;
		manualAim = false;
		highDetail = true;
	}

	// ============================================================
	// Fixed point, angles and vectors
	// ============================================================

	public static final int random(int bound)
	{
		// 0 <= result < bound; a bound of 0 gives 0.
		return (int) (((randomSource.nextInt() & 0xFFFFFFFFL) * bound) >> 32);
	}

	public static final int limit(int value, int max)
	{
		return Math.min(value, max);
	}

	public static final int toFixed(int value)
	{
		return value << 16;
	}

	public static final int fromFixed(int value)
	{
		return value >> 16;
	}

	public static final int mulFixed(int a, int b)
	{
		return (int) (((long) a * b) >> 16);
	}

	public static final int divFixed(int a, int b)
	{
		return (int) (((long) a << 16) / b);
	}

	private static int sqrt(long value)
	{
		if (value <= 0) {
			return 0;
		}
		long root = value;
		long next = (root + 1) / 2;
		while (next < root)
		{
			root = next;
			next = (root + value / root) / 2;
		}
		return (int) root;
	}

	public static final int fixedSqrt(int value)
	{
		return sqrt((long) value << 16);
	}

	/** from + (to - from) * (value - min) / (max - min). */
	public static final int interpolate(int from, int to, int min, int max, int value)
	{
		return from + (int) ((long) (to - from) * (value - min) / (max - min));
	}

	public static final void interpolate(int[] dst, int[] from, int[] to, int min, int max, int value)
	{
		for (int i = 0; i < 3; i++)
		{
			dst[i] = interpolate(from[i], to[i], min, max, value);
		}
	}

	/** a + t * (b - a) for a 16.16 t. */
	public static final int lerp(int t, int a, int b)
	{
		return a + mulFixed(t, b - a);
	}

	/** Blends two 0xRRGGBB colours channel by channel, as interpolate does for one value. */
	public static final int colorAt(int from, int to, int min, int max, int value)
	{
		return ColorUtil.rgb(
				interpolate(from >> 16 & 0xFF, to >> 16 & 0xFF, min, max, value),
				interpolate(from >> 8 & 0xFF, to >> 8 & 0xFF, min, max, value),
				interpolate(from & 0xFF, to & 0xFF, min, max, value));
	}

	public static final int normalizeAngle(int angle)
	{
		angle %= FULL_TURN;
		if (angle < 0) {
			angle += FULL_TURN;
		}
		return angle;
	}

	/** The signed turn from b to a, in (-half turn, half turn]. */
	public static final int angleDelta(int a, int b)
	{
		int delta = normalizeAngle(a - b);
		if (delta > HALF_TURN) {
			delta -= FULL_TURN;
		}
		return delta;
	}

	public static final int sinOf(int angle)
	{
		angle = normalizeAngle(angle);
		int quadrant = angle / QUARTER_TURN;
		// Position in the quarter table with 8 fraction bits: 64 steps of 256.
		int pos = (int) (((long) (angle % QUARTER_TURN) << 14) / QUARTER_TURN);
		if (1 == (quadrant & 1)) {
			pos = 16384 - pos;
		}
		int index = pos >> 8;
		int value = SINE[index] + ((SINE[index + 1] - SINE[index]) * (pos & 255) >> 8);
		return quadrant >= 2 ? -value : value;
	}

	public static final int cosOf(int angle)
	{
		return sinOf(angle + QUARTER_TURN);
	}

	/** The angle of the vector (x, y): 0 along +x, a quarter turn along +y. */
	public static final int atan2(int x, int y)
	{
		if (0 == x && 0 == y) {
			return 0;
		}
		long ax = Math.abs((long) x);
		long ay = Math.abs((long) y);
		int angle;
		if (ay <= ax) {
			angle = atanOfRatio((int) ((ay << 16) / ax));
		} else {
			angle = QUARTER_TURN - atanOfRatio((int) ((ax << 16) / ay));
		}
		if (x < 0) {
			angle = HALF_TURN - angle;
		}
		if (y < 0) {
			angle = -angle;
		}
		return normalizeAngle(angle);
	}

	private static int atanOfRatio(int ratio)
	{
		int index = ratio >> 10;
		return ATAN[index] + ((ATAN[index + 1] - ATAN[index]) * (ratio & 1023) >> 10);
	}

	public static final int angleOf(int[] v)
	{
		return atan2(v[0], v[1]);
	}

	/** Leaves the angle of (dx, dy) in resultAngle. */
	public static final void computeAngle(int dx, int dy)
	{
		resultAngle = atan2(dx, dy);
	}

	/** Leaves length * (cos, sin) of the angle in offsetX and offsetY. */
	public static final void computeOffset(int angle, int length)
	{
		offsetX = mulFixed(length, cosOf(angle));
		offsetY = mulFixed(length, sinOf(angle));
	}

	/** Writes length * (cos, sin) of the angle into v[0] and v[1]; v[2] is left alone. */
	public static final void fromAngle(int[] v, int angle, int length)
	{
		v[0] = mulFixed(length, cosOf(angle));
		v[1] = mulFixed(length, sinOf(angle));
	}

	/**
	 * The direction row of the angle among count rows, row 0 facing angle 0. Rows are centred
	 * on their direction unless fromEdge, where row 0 starts at angle 0.
	 */
	public static final int directionIndex(int angle, int count, boolean fromEdge)
	{
		if (!fromEdge) {
			angle += FULL_TURN / count / 2;
		}
		return (int) ((long) normalizeAngle(angle) * count / FULL_TURN);
	}

	public static final int distance(int dx, int dy)
	{
		return sqrt((long) dx * dx + (long) dy * dy);
	}

	public static final int distance(int dx, int dy, int dz)
	{
		return sqrt((long) dx * dx + (long) dy * dy + (long) dz * dz);
	}

	public static final int vectorLength(int[] v)
	{
		return distance(v[0], v[1], v[2]);
	}

	/** Dot product in 16.16. */
	public static final int dot(int[] a, int[] b)
	{
		return (int) (((long) a[0] * b[0] + (long) a[1] * b[1] + (long) a[2] * b[2]) >> 16);
	}

	public static final int lengthSquared(int[] v)
	{
		return dot(v, v);
	}

	public static final void clearVec(int[] v)
	{
		v[0] = 0;
		v[1] = 0;
		v[2] = 0;
	}

	public static final void copyVec(int[] dst, int[] src)
	{
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	public static final void addVec(int[] dst, int[] a, int[] b)
	{
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
		dst[2] = a[2] + b[2];
	}

	public static final void subVec(int[] dst, int[] a, int[] b)
	{
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
		dst[2] = a[2] - b[2];
	}

	public static final void addXY(int[] dst, int[] a, int[] b)
	{
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
	}

	public static final void subtractXY(int[] dst, int[] a, int[] b)
	{
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
	}

	/** Each component times a 16.16 factor. */
	public static final void scaleVec(int[] dst, int[] v, int factor)
	{
		dst[0] = mulFixed(v[0], factor);
		dst[1] = mulFixed(v[1], factor);
		dst[2] = mulFixed(v[2], factor);
	}

	/** Each component divided in 16.16, so dividing by a length gives a 16.16 unit vector. */
	public static final void divVector(int[] dst, int[] v, int divisor)
	{
		dst[0] = divFixed(v[0], divisor);
		dst[1] = divFixed(v[1], divisor);
		dst[2] = divFixed(v[2], divisor);
	}

	/** v turned a quarter turn in the ground plane, with z 0. */
	public static final void perpendicular(int[] dst, int[] v)
	{
		int x = v[0];
		dst[0] = -v[1];
		dst[1] = x;
		dst[2] = 0;
	}

	/** Circles are {x, y, radius}; touching counts. */
	public static final boolean circlesOverlap(int[] a, int[] b)
	{
		long dx = a[0] - b[0];
		long dy = a[1] - b[1];
		long reach = a[2] + b[2];
		return dx * dx + dy * dy <= reach * reach;
	}

	/** Rectangles are {left, top, right, bottom}. */
	public static final boolean rectOverlapsCircle(int[] rect, int[] circle)
	{
		long dx = circle[0] - Math.max(rect[0], Math.min(circle[0], rect[2]));
		long dy = circle[1] - Math.max(rect[1], Math.min(circle[1], rect[3]));
		return dx * dx + dy * dy <= (long) circle[2] * circle[2];
	}

	public static final boolean rectsIntersect(int[] a, int[] b)
	{
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** Grows a to cover b. */
	public static final void unionRect(int[] a, int[] b)
	{
		a[0] = Math.min(a[0], b[0]);
		a[1] = Math.min(a[1], b[1]);
		a[2] = Math.max(a[2], b[2]);
		a[3] = Math.max(a[3], b[3]);
	}

	/**
	 * Puts into out the point of the camera rail nearest to point. Rail row 0 holds the number
	 * of points, rows 1.. the points {x, y, z}; with fewer than 2 points the point is kept. A
	 * forced call searches the whole rail, others only the last segment found and its two
	 * neighbours.
	 */
	public static final void projectPoint(int[][] rail, int[] point, int[] out, boolean force)
	{
		int count = rail[0][0];
		if (count < 2)
		{
			copyVec(out, point);
			return;
		}
		int segment = Math.min(railSegment, count - 1);
		int first = force ? 1 : Math.max(1, segment - 1);
		int last = force ? count - 1 : Math.min(count - 1, segment + 1);
		long best = Long.MAX_VALUE;
		for (int i = first; i <= last; i++)
		{
			int[] a = rail[i];
			int[] b = rail[i + 1];
			long sx = b[0] - a[0];
			long sy = b[1] - a[1];
			long lengthSq = sx * sx + sy * sy;
			long along = Math.max(0, Math.min((point[0] - a[0]) * sx + (point[1] - a[1]) * sy, lengthSq));
			// Where the point falls along the segment, 0..1 in 16.16.
			int t = 0 == lengthSq ? 0 : (int) ((along << 16) / lengthSq);
			railPoint[0] = lerp(t, a[0], b[0]);
			railPoint[1] = lerp(t, a[1], b[1]);
			railPoint[2] = lerp(t, a[2], b[2]);
			long dx = point[0] - railPoint[0];
			long dy = point[1] - railPoint[1];
			if (dx * dx + dy * dy < best)
			{
				best = dx * dx + dy * dy;
				copyVec(out, railPoint);
				railSegment = i;
			}
		}
	}

	// ============================================================
	// Data and resources
	// ============================================================

	/** /idx.all: the image resource names, by image index. */
	public static final void loadIndex(InputStream stream)
		throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		imageNames = readStringArray(in);
		in.close();
		images = new Image[imageNames.length];
		paletteImages = new Image[imageNames.length][];
		prepared = new boolean[imageNames.length];
	}

	public static final void readPalettes(DataInputStream in)
		throws IOException
	{
		palettes = readIntMatrix(in);
	}

	public static final void readGraphics(DataInputStream in)
		throws IOException
	{
		sprites = new short[in.readShort()][7];
		for (int i = 0; i < sprites.length; i++)
		{
			for (int j = 0; j < 7; j++)
			{
				sprites[i][j] = in.readShort();
			}
		}
		animations = new short[in.readShort()][][];
		for (int i = 0; i < animations.length; i++)
		{
			animations[i] = new short[in.readShort()][];
			for (int j = 0; j < animations[i].length; j++)
			{
				animations[i][j] = readShortArray(in);
			}
		}
	}

	/** Opens a resource at the start of one of its entries; the file begins with an int offset per entry. */
	public static final DataInputStream openResource(String name, int entry)
		throws IOException
	{
		DataInputStream in = new DataInputStream(BaseCanvas.class.getResourceAsStream(name));
		in.skipBytes(4 * entry);
		int offset = in.readInt();
		in.skipBytes(offset - 4 * (entry + 1));
		return in;
	}

	public static final short[] readShortArray(DataInputStream in)
		throws IOException
	{
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = in.readShort();
		}
		return values;
	}

	public static final int[] readIntArray(DataInputStream in)
		throws IOException
	{
		int[] values = new int[in.readShort()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = in.readInt();
		}
		return values;
	}

	public static final void writeIntArray(DataOutputStream out, int[] values)
		throws IOException
	{
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
		{
			out.writeInt(values[i]);
		}
	}

	public static final int[][] readIntMatrix(DataInputStream in)
		throws IOException
	{
		int[][] rows = new int[in.readShort()][];
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = readIntArray(in);
		}
		return rows;
	}

	public static final void writeIntMatrix(DataOutputStream out, int[][] rows)
		throws IOException
	{
		out.writeShort(rows.length);
		for (int i = 0; i < rows.length; i++)
		{
			writeIntArray(out, rows[i]);
		}
	}

	public static final String[] readStringArray(DataInputStream in)
		throws IOException
	{
		String[] values = new String[in.readShort()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = in.readUTF();
		}
		return values;
	}

	public static final void writeStringArray(DataOutputStream out, String[] values)
		throws IOException
	{
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
		{
			out.writeUTF(values[i]);
		}
	}

	/** Marks an image to be loaded by the next advanceProgress. */
	public static final void prepare(int image)
	{
		prepared[image] = true;
	}

	public static final void releaseResource(int image)
	{
		prepared[image] = false;
		images[image] = null;
		paletteImages[image] = null;
	}

	/** Stops every sound and, when releaseImages, drops every loaded image. */
	public static final void closeResources(boolean releaseImages)
	{
		stopMusic();
		for (Enumeration e = sounds.elements(); e.hasMoreElements();)
		{
			((Player) e.nextElement()).close();
		}
		sounds.clear();
		if (releaseImages)
		{
			for (int i = 0; i < images.length; i++)
			{
				images[i] = null;
				paletteImages[i] = null;
			}
		}
	}

	/** Shows progress done/total of a loading step, if show. */
	public static final void updateProgress(boolean show, int done, int total)
	{
		if (show) {
			reportProgress(done * 1000 / total);
		}
	}

	/** Loads every prepared image not loaded yet, moving the progress from 'from' to 'to'. */
	public static final void advanceProgress(boolean show, int from, int to)
	{
		int count = 0;
		for (int i = 0; i < images.length; i++)
		{
			if (prepared[i] && null == images[i]) {
				count++;
			}
		}
		int done = 0;
		for (int i = 0; i < images.length; i++)
		{
			if (prepared[i] && null == images[i])
			{
				image(i);
				done++;
				if (show) {
					reportProgress(from + (to - from) * done / count);
				}
			}
		}
		if (show) {
			reportProgress(to);
		}
	}

	private static void reportProgress(int value)
	{
		progress = value;
		canvas.setDialogProgress(value);
		serviceRepaint();
	}

	// ============================================================
	// Images, sprites and clipping
	// ============================================================

	/** The image, loaded on first use, in the colours of the current draw effect. */
	private static Image image(int index)
	{
		try
		{
			if (null == images[index]) {
				images[index] = Image.createImage(imageNames[index]);
			}
			if (drawPalette < 0) {
				return images[index];
			}
			if (null == paletteImages[index]) {
				paletteImages[index] = new Image[palettes.length];
			}
			if (null == paletteImages[index][drawPalette]) {
				paletteImages[index][drawPalette] = Image.createImage(new ResourceStream(imageNames[index], palettes[drawPalette]));
			}
			return paletteImages[index][drawPalette];
		}
		catch (IOException e)
		{
			throw new RuntimeException(imageNames[index]);
		}
	}

	/** Draws a sprite with its anchor point at (x, y). */
	public static final void drawSprite(Graphics g, int id, int x, int y)
	{
		short[] sprite = sprites[id];
		g.drawRegion(image(sprite[0]), sprite[1], sprite[2], sprite[3], sprite[4], 0,
				x - sprite[5], y - sprite[6], Graphics.TOP | Graphics.LEFT);
	}

	public static final short spriteWidth(int id)
	{
		return sprites[id][3];
	}

	/** Writes the sprite's rectangle {left, top, right, bottom} at (x, y) into out[offset..]. */
	public static final void getSpriteBounds(int id, int x, int y, int[] out, int offset)
	{
		short[] sprite = sprites[id];
		out[offset] = x - sprite[5];
		out[offset + 1] = y - sprite[6];
		out[offset + 2] = out[offset] + sprite[3];
		out[offset + 3] = out[offset + 1] + sprite[4];
	}

	public static final short[][] getAnimation(int id)
	{
		return animations[id];
	}

	/** Selects the palette (-1 for none) used by the sprite draws that follow. */
	public static final void setDrawPalette(int palette)
	{
		drawPalette = palette;
	}

	public static final void saveClip(Graphics g, int[] rect)
	{
		rect[0] = g.getClipX();
		rect[1] = g.getClipY();
		rect[2] = rect[0] + g.getClipWidth();
		rect[3] = rect[1] + g.getClipHeight();
	}

	/** Narrows the clip to the rectangle. */
	public static final void setClip(Graphics g, int[] rect)
	{
		g.clipRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	/** Sets the clip to a rectangle kept by saveClip. */
	public static final void restoreClip(Graphics g, int[] rect)
	{
		g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	// ============================================================
	// Text
	// ============================================================

	public static final int fontHeight(int font)
	{
		return fonts[font].getHeight();
	}

	public static final int stringWidth(int font, String text)
	{
		return fonts[font].stringWidth(text);
	}

	/** Anchors are Graphics anchors; VCENTER (as in 3 = centred) is allowed too. */
	public static final void drawText(Graphics g, String text, int font, int x, int y, int anchor, int color)
	{
		g.setFont(fonts[font]);
		g.setColor(color);
		if (0 != (anchor & Graphics.VCENTER))
		{
			y -= fonts[font].getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		g.drawString(text, x, y, anchor);
	}

	public static final void drawOutlinedText(Graphics g, String text, int font, int x, int y, int anchor, int outlineColor, int color)
	{
		drawText(g, text, font, x - 1, y, anchor, outlineColor);
		drawText(g, text, font, x + 1, y, anchor, outlineColor);
		drawText(g, text, font, x, y - 1, anchor, outlineColor);
		drawText(g, text, font, x, y + 1, anchor, outlineColor);
		drawText(g, text, font, x, y, anchor, color);
	}

	/** Draws lines as one block; the vertical anchor places the block, the horizontal each line. */
	public static final void drawTextLines(Graphics g, Vector lines, int font, int x, int y, int anchor, int color)
	{
		int lineHeight = fontHeight(font);
		if (0 != (anchor & Graphics.VCENTER)) {
			y -= lines.size() * lineHeight / 2;
		} else if (0 != (anchor & Graphics.BOTTOM)) {
			y -= lines.size() * lineHeight;
		}
		anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
		for (int i = 0; i < lines.size(); i++)
		{
			drawText(g, (String) lines.elementAt(i), font, x, y + i * lineHeight, anchor, color);
		}
	}

	/** drawTextLines on a filled box 2 pixels larger than the text on each side. */
	public static final void drawTextBox(Graphics g, Vector lines, int font, int x, int y, int anchor, int color, int boxColor)
	{
		int width = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			width = Math.max(width, stringWidth(font, (String) lines.elementAt(i)));
		}
		int height = lines.size() * fontHeight(font);
		int left = x;
		if (0 != (anchor & Graphics.HCENTER)) {
			left -= width / 2;
		} else if (0 != (anchor & Graphics.RIGHT)) {
			left -= width;
		}
		int top = y;
		if (0 != (anchor & Graphics.VCENTER)) {
			top -= height / 2;
		} else if (0 != (anchor & Graphics.BOTTOM)) {
			top -= height;
		}
		g.setColor(boxColor);
		g.fillRect(left - 2, top - 2, width + 4, height + 4);
		drawTextLines(g, lines, font, x, top, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM) | Graphics.TOP, color);
	}

	/**
	 * Splits text into lines no wider than width: at '\n', else after the last space that
	 * fits, else (text without spaces) before the first character that does not fit.
	 */
	public static final Vector wrapText(String text, int font, int width)
	{
		Font f = fonts[font];
		Vector lines = new Vector();
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ('\n' == c)
			{
				lines.addElement(text.substring(lineStart, i));
				lineStart = i + 1;
				lastSpace = -1;
				continue;
			}
			if (' ' == c) {
				lastSpace = i;
			}
			if (i > lineStart && f.substringWidth(text, lineStart, i + 1 - lineStart) > width)
			{
				if (lastSpace > lineStart)
				{
					lines.addElement(text.substring(lineStart, lastSpace));
					lineStart = lastSpace + 1;
				}
				else
				{
					lines.addElement(text.substring(lineStart, i));
					lineStart = i;
				}
				lastSpace = -1;
			}
		}
		if (lineStart < text.length()) {
			lines.addElement(text.substring(lineStart));
		}
		return lines;
	}

	/** Puts args[n] in place of each "{n}". */
	public static final String format(String pattern, Object[] args)
	{
		StringBuffer result = new StringBuffer();
		int i = 0;
		while (i < pattern.length())
		{
			int close = pattern.indexOf('}', i);
			if ('{' == pattern.charAt(i) && close > i)
			{
				result.append(args[Integer.parseInt(pattern.substring(i + 1, close))]);
				i = close + 1;
			}
			else
			{
				result.append(pattern.charAt(i));
				i++;
			}
		}
		return result.toString();
	}

	// ============================================================
	// Sound
	// ============================================================

	/** The player of /s&lt;id&gt;.mid, or null when the resource is missing or cannot play. */
	private static Player createPlayer(int id)
	{
		InputStream stream = BaseCanvas.class.getResourceAsStream("/s" + id + ".mid");
		if (null == stream) {
			return null;
		}
		try
		{
			Player player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			return player;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static final void playSound(int id)
	{
		if (!soundOn) {
			return;
		}
		Integer key = new Integer(id);
		Player player = (Player) sounds.get(key);
		if (null == player)
		{
			if (null == (player = createPlayer(id))) {
				return;
			}
			sounds.put(key, player);
		}
		try
		{
			player.stop();
			player.setMediaTime(0);
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	public static final boolean isSoundPlaying(int id)
	{
		Player player = (Player) sounds.get(new Integer(id));
		return null != player && Player.STARTED == player.getState()
				|| id == musicId && null != music && Player.STARTED == music.getState();
	}

	/** Plays a track in a loop in place of the current one. */
	public static final void playTrack(int id)
	{
		stopMusic();
		musicId = id;
		if (!soundOn || null == (music = createPlayer(id))) {
			return;
		}
		try
		{
			music.setLoopCount(-1);
			music.start();
		}
		catch (Exception e)
		{
		}
	}

	public static final void stopMusic()
	{
		if (null != music)
		{
			music.close();
			music = null;
		}
	}
}
