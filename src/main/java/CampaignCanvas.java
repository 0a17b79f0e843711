/*
 * Runs a game on one MIDP canvas. A top-level screen id, switched by changeState, picks the menus,
 * text screens, name entry, high scores, level select, splash and the level screens 41 and 42.
 * Over it sits a stack of overlay states 0 to 9, pushed by enterState and popped by popState. Each
 * tick, onUpdate feeds the top state, fades, units, projectiles, effects, timed events and the
 * screen update; onPostUpdate then runs the chosen menu command and any pending screen switch.
 * Level triggers and actions live in flat IntLists that runTriggersOfType tests and runs, and
 * renderScene draws layers through a sorted queue before states, HUD, messages, fade and menu.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import com.qq.sms.QQSMS;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class CampaignCanvas extends BaseCanvas {

	public static int[] levelsParams = new int[3];
	public static int[] statesListParams = new int[3];
	public static int[] scoreParams = new int[4];
	/**
	 * Static scratch rectangle holding min x, min y, max x and max y. updateInView fills it with
	 * the world area around the view before testing area triggers against it.
	 */
	public static int[] viewRect = new int[4];
	/**
	 * Bit set read across the class: 0x100 clears layer 0 with fillColor, 0x200 marks a running
	 * fade, 0x1000 sends the camera centre through projectionTable, 0x10000 stops updateCenter
	 * unless forced, 0x20000 stops notifySprites, 0x80000 stops the world update in onUpdate, and
	 * 0x100000 skips the layer and state-stack drawing in renderScene. resetGameState sets it to
	 * 0.
	 */
	public int flags;
	public int lastViewY;
	public int shakeOffsetY;
	public int viewX;
	public int viewWidth;
	public int viewHeight;
	public int clipH;
	public int animFrame;
	public int cursorRow;
	/**
	 * Screens 16 to 24 have bit 0x10 set and are the menu-like screens. The level screens 41 and
	 * 42 have bit 0x20 set and 0x10 clear, which is what canAcceptInput, canOpen, onUpdate and
	 * updateScreen test.
	 */
	public static int screenId = 16;
	/**
	 * Target of a deferred switch. hasStateChanged compares it with screenId and, together with
	 * pendingArgs, decides whether onPostUpdate calls changeState.
	 */
	public int nextScreenId = 16;
	public int localTextId;

	/**
	 * Units near the view, a subset of allSprites. onUpdate rebuilds it once the view has moved
	 * more than 40 px, and unit updates, painting, hit tests, area triggers and the camera walk
	 * only this list.
	 */
	public Vector units = new Vector();
	/**
	 * Start of each level unit entry inside the body that dataStream reads. loadEntries fills it
	 * and readUnit uses it to skip to an entry.
	 */
	public short[] entryOffsets;
	/**
	 * Reads the assembled entry body. readUnit calls reset, which on a ByteArrayInputStream
	 * returns to the start, and then skips to the entry's offset.
	 */
	public DataInputStream dataStream;
	/**
	 * Strings of the chosen language, indexed by the ids passed to getString; menu ids double as
	 * string ids.
	 */
	public String[] itemNames;
	public static int transitionMode;

	// per state: flags, overlayMode value on entry, overlayMode value on exit
	private static final int[][] stateTable = {
			{ 8, 0, 0 },
			{ 8, 0, 0 },
			{ 8, 0, 0 },
			{ 40, 0, 0 },
			{ 8, 1, 1 },
			{ 17, 1, 1 },
			{ 1, 0, 0 },
			{ 8, 0, 0 },
			{ 8, 1, 1 },
			{ 8, 1, 1 },
	};

	/**
	 * Each entry is Object[3]: the state id, the flag word from stateTable column 0, and a data
	 * slot that enterState always leaves null.
	 */
	private Stack stateStack = new Stack();
	/**
	 * Each entry is Object[2]: the state id and its data array. push adds at the end and
	 * updateState reads index 0, so requests are retried oldest first.
	 */
	private Stack queuedStates = new Stack();

	/**
	 * Per text group, the code that selectItem matches against the first element of its data.
	 */
	private byte[] groupCodes;
	/**
	 * Running totals of entries per group, one element longer than groupCodes.
	 */
	private byte[] groupStarts;
	private short[] itemSizes;
	/**
	 * Per title index, the string id that paintItemList passes to paintTitle.
	 */
	private int[] titleIds;

	/**
	 * Parallel vectors with one element per entry across all groups: the entry's title index, and
	 * its text already resolved through getString.
	 */
	private Vector entryTitleIndexes, entryTexts;
	private byte currentGroup = -1; // the open text group, -1 when none
	/**
	 * Index of the shown entry in the two entry vectors. As a byte it can reach only the first 128
	 * entries.
	 */
	private byte currentItem;
	private int selectionFlags;
	private Vector pageLines; // text split into lines of specific length
	/**
	 * Half-open range of pageLines on screen. Both are bytes, so paging covers at most 127 wrapped
	 * lines.
	 */
	private byte pageStart, pageEnd;

	/**
	 * Current height in pixels of the top and bottom fade bars, from 0 to 27.
	 */
	public int fadeLevel = 0;
	public boolean fadingIn = true;
	/**
	 * Id reported through a timed event when the fade ends; -1 while no fade runs.
	 */
	public int fadeId = -1;
	/**
	 * Set by initBuffers and cleared by releaseBuffers. The trigger and removed-unit methods
	 * return at once while it is false.
	 */
	public boolean buffersReady;
	/**
	 * Uids of removed units whose stats carry flag 0x10. A type 3 trigger fires once every id it
	 * lists is in here.
	 */
	public IntList removedIds;
	/**
	 * World x and y of the target the HUD arrow points to, plus a switch: [2] = 0 shows the arrow
	 * and -1 hides it.
	 */
	public int[] focusPos;
	/**
	 * Bits changed by action 24 and tested by type 6 triggers. initBuffers clears them for each
	 * level.
	 */
	public int flagBits;
	public int changeValue;
	public int levelCount;
	public String statusText = "";
	public int[][] keyMenu;
	public int equipProgress = 0;
	public int pantsProgress = 0;
	public int hatProgress = -1;
	public int beard = 0;
	/**
	 * True while the in-game menu is open; updateState, onUpdate, dispatchAction and renderScene
	 * all branch on it.
	 */
	public boolean menuOpen;
	public int nextLevelTicks;
	public int gameOverFlags;
	public int smsMode;
	public String messageText;
	public int maxTime;
	public int levelPoints;
	public int killPoints;
	public int maxLives;
	public int maxPowerup;
	private int pendingCount;
	private int pendingIndex;
	private int pendingType;
	private int pendingValue;
	private int pendingExtra;
	private Unit[] unitSlots;
	private int slotCount;
	private int slotIndex;
	private int slotValue;

	/**
	 * Called at the end of every updateScreen. Track 0 restarts as soon as input is accepted again
	 * and isSoundPlaying(0) reports false.
	 */
	public final void resumeMusic() {
		if (!canAcceptInput()) {
			return;
		}

		if (!isSoundPlaying(0)) {
			playTrack(0);
		}
	}

	public final boolean canAcceptInput() {
		// Input is refused while a dialog is open (dialogDepth above 0), on screens 22 and 23, when
		// bit 0x10 of screenId is clear, and while state 6, 7, 8 or 9 is on top.
		if (currentState() != 6 && (screenId & 0x10) != 0 && screenId != 22 && screenId != 23 && dialogDepth == 0 && currentState() != 7
				&& currentState() != 8 && currentState() != 9) {
			return true;
		}
		return false;
	}

	/**
	 * Always false, so drawHud never returns early through this test.
	 */
	public final boolean isIdle() {
		return false;
	}

	/**
	 * Pushes state 6, the full-screen notice that closes on FIRE and unpauses in exitNotice.
	 * Nothing happens while input is refused.
	 */
	public final void showPauseNotice() {
		if (canAcceptInput()) {
			enterState(6, null);
		}
	}

	/**
	 * Only screen 42 clears to black under the map layers. While a dialog is open, paintDialog
	 * covers the screen instead.
	 */
	public final void paintBackground(Graphics graphics) {
		if (dialogDepth > 0) {
			return;
		}
		switch (screenId) {
			case 42:
				fillBackground(graphics);
				break;
			default:
				break;
		}
	}

	public final void paintScreen(Graphics graphics) {
		// While a dialog is open, it replaces the whole screen.
		if (dialogDepth > 0) {
			paintDialog(graphics);
			return;
		}
		// Screens without a case, such as 16 during a switch, draw nothing here. Screens 41 and 42
		// draw only the HUD, because the level itself was already drawn as layers.
		switch (screenId) {
			case 17:
				drawMenuScreen(graphics);
				return;

			case 18:
				paintList(graphics);
				return;

			case 19:
				drawTextEntry(graphics);
				return;

			case 20:
				drawHighScores(graphics);
				return;

			case 21:
				drawLevelSelect(graphics);
				return;

			case 22:
				drawSplash(graphics);
				return;

			case 23:
				drawSplash(graphics);
				break;

			case 24:
				drawGameComplete(graphics);
				return;
			case 41:
				drawHud(graphics);
				return;

			case 42:
				drawHud(graphics);
				return;

			default:
				break;
		}
	}

	/**
	 * Fade bars. The top bar is always drawn; the bottom one is drawn unless state 0 is on top,
	 * whose item text and scrollbar sit in the lower part of the screen. A borderHeight of 27
	 * gives bars 27 px tall.
	 */
	public final void paintBorders(final Graphics graphics, int borderHeight) {
		graphics.setColor(0);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), borderHeight);

		if (0 != currentState()) {
			graphics.fillRect(graphics.getClipX(), graphics.getClipY() + graphics.getClipHeight() - borderHeight, graphics.getClipWidth(),

					borderHeight);
		}
	}

	/**
	 * On level screens, command 12 goes into the left soft key, which onUpdate reads to open the
	 * in-game menu. Called after a dialog closes.
	 */
	public final void releaseMemory() {
		if (0 != (0x20 & screenId)) {
			setCommands(12, -1);
		}
		System.gc();
	}

	/**
	 * Reached through action 1, and through removeUnit when playerUnit goes away. A running fade
	 * is ended first so its timed event still goes out. Then state 1 shows the result and score,
	 * or state 2 shows the fail menu.
	 */
	public final void finishScreen(boolean won) {
		if (0 != (0x20 & screenId)) {
			restoreCommands();
		}

		if (isFading()) {
			endFade();
		}

		if (won) {
			enterState(1, null);
		} else {
			enterState(2, null);
		}

	}

	/**
	 * Used only when canEnterState refuses. The entry waits in queuedStates until updateState
	 * finds it can be entered.
	 */
	public final void queueState(int state, Object[] data) {
		queuedStates.push(new Object[] { new Integer(state), data, });
	}

	public final void enterState(int state, Object[] data) {
		// A state that cannot be entered yet is queued in queuedStates; updateState retries the
		// oldest queued state after each key update.
		if (!canEnterState(state)) {
			queueState(state, data);
			return;
		}
		// The entry is pushed only after the state's own setup below has run. A state whose setup
		// fails, such as state 0 when selectItem returns false, leaves the stack unchanged.
		Object[] entry = new Object[3];
		Object unused = null;

		// stateTable is indexed before the switch, so state must be 0..9; any other value throws
		// here and never reaches the default branch. Flag bits: 1 hides the states below it when
		// painting, 2 makes the top state non-interactive, 8 puts the state in layer 4 instead of
		// layer 1, and 0x10 and 0x20 are read by isTopFocusable and isTopOverlay.
		int flagsValue = stateTable[state][0];
		switch (state) {
			case 0:
				if (!selectItem(data)) {
					return;
				}
			break;
			case 1:
				submitScore();
				break;
			case 2:
				showFailMenu();
				break;
			case 3:
				showBriefing();
				break;
			case 4:
				enterConfirm();
				break;
			case 5:
				break;
			case 6:
				enterNotice();
				break;
			case 7:
				handleImageSend(data);
				break;
			case 8:
				handleSmsResult(data);
				break;
			case 9:
				sendingText();
				break;
			default:
				return;
		}

		// Pushing comes after setup, so setup code that calls currentState still sees the state
		// below.
		entry[0] = new Integer(state);
		entry[1] = new Integer(flagsValue);
		entry[2] = null;
		stateStack.push(entry);

		// A zero in the table leaves overlayMode as it is.
		if (0 != stateTable[state][1]) {
			overlayMode = stateTable[state][1];
		}

		requestRedraw();
	}

	/**
	 * Returns -1 on an empty stack; callers compare the result with 0 to 9, so -1 matches no
	 * state.
	 */
	public final int currentState() {
		if (stateStack.empty()) {
			return -1;
		}

		return (Integer) ((Object[]) stateStack.peek())[0];
	}

	/**
	 * True when any stacked state has bit 1, which in stateTable only states 5 and 6 have.
	 * renderScene then skips the map layers and paintScreen, since those states fill the screen
	 * themselves.
	 */
	public final boolean hasModalState() {
		for (int i = 0; i < stateStack.size(); i++) {
			if (0 != (((Integer) ((Object[]) stateStack.elementAt(i))[1]).intValue() & 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the top state lacks bit 2. No row of stateTable sets bit 2, so with the current
	 * table this is true whenever the stack is non-empty. onUpdate and paintMessages use it to
	 * hold the world and the messages while any state is shown.
	 */
	public final boolean isTopInteractive() {
		if (!stateStack.empty()) {
			if ((((Integer) ((Object[]) stateStack.peek())[1]).intValue() & 2) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only state 3 has bit 0x20 (flags 40), so this is true only while the briefing is on top.
	 * updateState and dispatchAction use it to route keys to the briefing while the in-game menu
	 * is open.
	 */
	public final boolean isTopOverlay() {
		if (isTopInteractive() && (((Integer) ((Object[]) stateStack.peek())[1]).intValue() & 0x20) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * False when an interactive top state lacks 0x10; true on an empty stack or with state 5 on
	 * top. canOpen and onPostUpdate use it, so the menu and pending screen switches wait while any
	 * other state is shown.
	 */
	public final boolean isTopFocusable() {
		if (isTopInteractive() && (((Integer) ((Object[]) stateStack.peek())[1]).intValue() & 0x10) == 0) {
			return false;
		}

		return true;
	}

	private boolean canEnterState(int state) {
		// No state can be entered while dialogDepth runs; such requests wait in queuedStates.
		if (dialogDepth > 0) {
			return false;
		}

		// A state already on the stack is never pushed again. The request stays queued until that
		// copy is popped.
		for (int i = 0; i < stateStack.size(); i++) {
			int stateFlags = (Integer) ((Object[]) stateStack.elementAt(i))[1];
			if (state == ((Integer) ((Object[]) stateStack.elementAt(i))[0]).intValue()) {
				return false;
			}

			// No row of stateTable has bit 4, so with the current table this test is skipped and
			// only the duplicate check applies.
			if (0 != (4 & stateTable[state][0])) {
				if (0 == (stateFlags & 2) || 0 != stateTable[state][0]) {
					return false;
				}
			}
		}

		return true;
	}

	public final void updateState(int key) {
		// Key updates reach the top state only when menuOpen matches whether that
		// state is an overlay.
		if (menuOpen != isTopOverlay()) {
			return;
		}

		// State 2 has no case here; its menu keys come through dispatchAction instead.
		switch (currentState()) {
			case 0:
				handleKey(key);
				break;
			case 1:
				handleInput();
				break;
			case 3:
				updateBriefing(key);
				break;
			case 4:
				updateConfirm();
				break;
			case 5:
				updateRound(key);
				break;
			case 6:
				updateNotice();
				break;
			case 7:
				handlePendingInput();
				break;

			case 8:
				handleAutoSave();
				break;

			case 9:
				finishSending();
				break;

			default:
				break;
		}

		// At most one queued request enters per call. It is removed after enterState, which cannot
		// queue it again because canEnterState just passed. A state 0 request whose selectItem
		// fails is dropped this way.
		if (queuedStates.empty()) {
			return;
		}

		Object[] entry;
		int stateId = (Integer) (entry = (Object[]) queuedStates.elementAt(0))[0];
		if (canEnterState(stateId)) {
			enterState(stateId, (Object[]) entry[1]);
			queuedStates.removeElementAt(0);
		}
	}

	/**
	 * The data argument is not read; every state paints from fields that its setup filled.
	 */
	private void paintState(Graphics graphics, int state, Object data) {
		switch (state) {
			case 0:
				paintItemList(graphics);
				return;

			case 1:
				paintStats(graphics);
				return;

			case 2:
				paintFailMenu(graphics);
				return;

			case 3:
				paintList(graphics);
				return;

			case 4:
				paintConfirm(graphics);
				return;

			case 5:
				paintGame(graphics);
				return;

			case 6:
				drawNotice(graphics);
				return;

			case 7:
				drawSendingState(graphics);
				return;

			case 8:
				drawWinState(graphics);
				return;

			case 9:
				drawSmsPrompt(graphics);
				break;

			default:
				break;
		}
	}

	/**
	 * Layer 1 takes the states without bit 8, which are 5 and 6 in stateTable; layer 4 takes those
	 * with it. renderScene paints layer 1 before paintScreen and layer 4 after it.
	 */
	public final boolean matchesLayer(int flagValue, int layer) {
		switch (layer) {
			case 1:
				if (0 == (flagValue & 8)) {
					return true;
				}
				return false;

			case 4:
				if (0 != (flagValue & 8)) {
					return true;
				}
				return false;

			default:
				return false;
		}
	}

	/**
	 * Paint everything on the screen that matches the 'layer' mask.
	 */
	public final void paintStack(Graphics graphics, int layer) {
		int size = stateStack.size();
		if (0 == size) {
			return;
		}

		int start = 0;
		int unusedIndex = 0;

		int i;
		// Scans down from the top for the highest state on this layer with bit 1; states below it
		// are hidden. The loop stops at index 0, so the bottom state is the floor. Example: with
		// stack [0 (flags 8), 6 (flags 1)], layer 1 starts at 1 and paints only state 6, while
		// layer 4 starts at 0 and paints only state 0.
		for (i = size - 1; i > 0; i--) {
			int flagValue = (Integer) ((Object[]) stateStack.elementAt(i))[1];
			if (matchesLayer(flagValue, layer) && 0 != (flagValue & 1)) {
				break;
			}
		}

		for (; i < size; i++) {
			Object[] entry = (Object[]) stateStack.elementAt(i);
			if (matchesLayer((Integer) entry[1], layer)) {
				paintState(graphics, ((Integer) entry[0]).intValue(), entry[2]);
			}
		}
	}

	/**
	 * On an empty stack, exitState receives null and returns, so extra pops do nothing.
	 */
	public final void popState() {
		exitState(stateStack.empty() ? null : (Object[]) stateStack.pop());
	}

	/**
	 * Runs the cleanup for an entry that is already off the stack; it removes nothing itself.
	 * Column 2 of stateTable, when non-zero, sets overlayMode again. State 5 has no cleanup here,
	 * because endRound does its own before popping.
	 */
	public final void exitState(Object[] entry) {
		if (null == entry) {
			return;
		}

		int stateId = (Integer) entry[0];
		int flags = (Integer) entry[1];

		if (0 != stateTable[stateId][2]) {
			overlayMode = stateTable[stateId][2];
		}

		switch (stateId) {
			case 0:
				cancelSelection();
				return;
			case 1:
				dismiss();
				return;
			case 2:
				closeFailMenu();
				return;
			case 3:
				clearText();
				return;
			case 4:
				clearText();
				return;
			case 6:
				exitNotice();
				return;
			case 7:
			case 8:
			case 9:
				releaseList();
				break;
			default:
				break;
		}
	}

	/**
	 * Removes only the topmost entry with that id, running its cleanup first. Used by command 22.
	 */
	public final void removeState(int state) {
		for (int i = stateStack.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) stateStack.elementAt(i);
			if (state == ((Integer) entry[0]).intValue()) {
				exitState(entry);
				stateStack.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Queued requests are dropped first, so none enters while the stack empties. Each popState
	 * runs the cleanup of the state it removes, top first.
	 */
	public final void clearStates() {
		queuedStates.removeAllElements();
		for (; !stateStack.empty();) {
			popState();
		}
	}

	public final void readTextTable(final DataInputStream stream) throws IOException {
		// Format: a title count, then per title its index, item size and string id. Next comes a
		// group count, and per group its code, its entry count, and per entry a title index and a
		// string id. Counts are shorts narrowed to byte, so none may exceed 127.
		byte titleCount = (byte) stream.readShort();
		itemSizes = new short[titleCount];
		titleIds = new int[titleCount];

		int unusedIndex = 0;

		for (byte k = 0; k < titleCount; k++) {
			int index = stream.readInt();
			// The stored index must be below titleCount and should appear once; a repeated index
			// overwrites the earlier entry and leaves another slot at zero.
			itemSizes[index] = stream.readShort();
			titleIds[index] = stream.readInt();
		}

		byte count = (byte) stream.readShort();
		groupCodes = new byte[count];
		groupStarts = new byte[count + 1];
		entryTitleIndexes = new Vector();
		entryTexts = new Vector();

		byte entryCount, j;
		for (int i = 0; i < count; i++) {
			groupCodes[i] = stream.readByte();
			entryCount = (byte) stream.readShort();

			if (0 == i) {
				groupStarts[i] = 0;
			}
			// groupStarts holds running totals, so group i owns entries groupStarts[i] up to but
			// not including groupStarts[i + 1]; line counts 2 and 3 give 0, 2, 5. The totals are
			// bytes and must stay below 128.
			groupStarts[i + 1] = (byte) (groupStarts[i] + entryCount);

			for (j = 0; j < entryCount; j++) {
				// An entry's value indexes titleIds when painted, and the value 1 also hides the
				// entry unless cheats are on.
				entryTitleIndexes.addElement(new Integer(

						stream.readInt()));
				// Texts are resolved now, so itemNames must already hold the chosen language; init
				// calls loadLanguages before reading bin.all.
				entryTexts.addElement(getString

				(stream.readInt()));
			}
		}
	}

	/**
	 * Opens the group whose code equals data[0]; a non-zero data[1] skips the sound. Returns
	 * false, so enterState pushes nothing, when another group is open, when no group has the code,
	 * or when the group has no visible entry.
	 */
	public final boolean selectItem(Object[] data) {
		if (currentGroup != -1) {
			return false;
		}

		selectionFlags = 0;
		byte itemCode = (byte) ((Integer) data[0]).intValue();
		boolean silent =  0 != ((Integer) data[1]).intValue();
		currentGroup = -1;
		for (int i = 0; i < groupCodes.length; i++) {
			if (groupCodes[i] == itemCode) {
				currentGroup = (byte) i;
				break;
			}
		}

		if (-1 == currentGroup) {
			return false;
		}

		// Soft keys are hidden while the text shows. They come back through restoreCommands on
		// failure below, or in cancelSelection.
		setCommands(-1, -1);

		pageStart = 0;
		pageEnd = 0;
		if (advanceItem(groupStarts[currentGroup])) {
			if (silent == false) {
				playTrack(3);
			}

			// Bits 0x10000 and 0x20000 hold the camera and stop unit updates while the text is
			// read.
			flags |= 0x10000;
			flags |= 0x20000;
			// selectionFlags records the bits set here so cancelSelection clears exactly them.
			selectionFlags |= 0x30000;
			return true;
		}

		currentGroup = -1;
		restoreCommands();
		return false;
	}

	/**
	 * Key -6 closes the text only while more pages remain, which is when label 4 is shown. FIRE,
	 * DOWN and key -7 page forward; FIRE and -7 also move on to the next entry after the last
	 * page, but DOWN does not. UP pages back.
	 */
	public final void handleKey(final int key) {
		if (currentGroup == -1) {
			return;
		}

		if (isKeyPressed(-6) && pageEnd < pageLines.size()) {
			popState();
			return;
		}

		if (isActionPressed(8) || isActionPressed(6) || isKeyPressed(-7)) {
			final boolean nextItem = !isActionPressed(6);
			scrollItems(true, nextItem);
			requestRedraw();
		} else if (isActionPressed(1)) {
			scrollItems(false, false);
			requestRedraw();
		}
	}

	/**
	 * Draws the current item's picture, its page of text and a scrollbar.
	 */
	public final void paintItemList(Graphics graphics) {
		if (currentGroup == -1) {
			return;
		}

		int titleIndex = (Integer) entryTitleIndexes.elementAt(currentItem);
		paintTitle(graphics, titleIds[titleIndex]);

		// The text area is 49 px tall; fontHeight(0) must be above zero, since the page size
		// divides by it.
		final int lineHeight = fontHeight(0);

		for (int line = pageStart; line < pageEnd; line++) {
			// Lines start at y 263, one font height apart, drawn with TOP|LEFT (20).
			drawText(graphics, (String) pageLines.elementAt(line), 0, 4, 263 + lineHeight * (line - pageStart), 20, 14380042);
		}

		// and now the scrollbar
		final int lines = 49 / lineHeight;
		// totalSteps rounds the line count up to whole pages. Example: lineHeight 16 gives 3 lines
		// per page, and 7 lines give totalSteps 9. With pageStart 3, the 40 px track shows a thumb
		// from 13 to 26, 13 px tall.
		final int totalSteps = ((pageLines.size() - 1) / lines + 1) * lines;
		// The scrollbar is drawn only when the text needs more than one page.
		if (lines < pageLines.size()) {
			graphics.setColor(0);
			graphics.fillRect(232, 267, 5, 40);
			final int barTop = pageStart * 40 / totalSteps;
			graphics.setColor(14380042);
			graphics.fillRect(232, 267 + barTop, 5, (pageStart + lines) * 40 / totalSteps - barTop);
		}
	}

	/**
	 * Closes the item text and reports the closed item group.
	 */
	public final void cancelSelection() {
		if (currentGroup == -1) {
			return;
		}

		restoreCommands();
		addTimedEvent(0, -1, 4, groupCodes[currentGroup], 0);
		currentGroup = -1;
		pageLines = null;
		flags &= ~selectionFlags;
	}

	/**
	 * Open the currently selected item
	 */
	public final void openItemText() {
		if (currentGroup == -1) {
			return;
		}
		pageStart = 0;
		pageEnd = 0;
		// Text is wrapped to 226 px in font 0. Paging then starts from an empty range, so the
		// forward scroll below shows the first page.
		pageLines = wrapText((String) entryTexts.elementAt(currentItem), 0, 226);
		scrollItems(true, true);
	}

	/**
	 * Scroll up or down in the item text
	 */
	public final void scrollItems(boolean forward, boolean wrap) {
		if (currentGroup == -1) {
			return;
		}

		if (pageLines != null) {
			// Forward without wrap stays on the last page. With wrap it moves to the empty range
			// just past the end.
			if (forward && (pageEnd != pageLines.size() || wrap)) {
				pageStart = pageEnd;
				// A page holds 49 / fontHeight(0) lines. With a 16 px font, pageStart 3 and 7
				// lines, pageEnd becomes min(7, 6) = 6.
				pageEnd = (byte) Math.min(pageLines.size(), pageStart + 49 / fontHeight(0));
			} else if (!forward && 0 != pageStart) {
				// flip backwards a page
				pageEnd = pageStart;
				pageStart = (byte) Math.max(0, pageEnd - 49 / fontHeight(0));
			}

			// Soft keys: command 3 alone on the last page, commands 6 and 4 while more pages
			// remain. handleKey relies on label 4 to let key -6 close early.
			if (pageEnd == pageLines.size()) {
				setDialogCommands(3, -1);
			} else {
				setDialogCommands(6, 4);
			}
		}

		// With wrap, a forward step from the last page leaves an empty page (pageStart equals
		// pageEnd). That moves on to the next visible entry of the group, or closes the state
		// when there is none. Text that wraps to no lines is skipped the same way.
		if (wrap && pageStart == pageEnd && !advanceItem((byte) (currentItem + 1))) {
			popState();
			clearKeys();
		}
	}

	/**
	 * Opens the first item of the selected group from the given index on;
	 * items of type 1 are skipped unless cheats are enabled.
	 */
	public final boolean advanceItem(byte item) {
		// Entries with title index 1 are shown only while isManualAim is true; any other entry
		// opens on the first match.
		boolean manualAimOn = isManualAim();

		currentItem = item;

		// Searches up to the group's end in groupStarts. Returns false when no entry is left,
		// which scrollItems turns into closing the state.
		for (; currentItem < groupStarts[currentGroup + 1]; currentItem++) {
			if (!manualAimOn && ((Integer) entryTitleIndexes.elementAt(currentItem)).intValue() == 1) {
				continue;
			}
			openItemText();
			return true;
		}

		return false;
	}

	// fade methods
	public final void startFade(int id) {
		fadeId = id;
		flags |= 0x200;
		fadeLevel = 0;
		fadingIn = true;
		setCommands(-1, -1);
	}

	/**
	 * Reports the fade id as command 9 through a zero-delay timed event, so type 2 triggers
	 * waiting on it fire on the next timer update. Then gives back the soft keys that startFade
	 * took.
	 */
	public final void endFade() {
		flags &= ~0x200;

		addTimedEvent(0, -1, 9, fadeId, 0);

		fadeId = -1;
		restoreCommands();

	}

	public final void stopFadeIn() {
		fadingIn = false;
	}

	/**
	 * Tests bit 0x200 of flags; 512 is that bit's value.
	 */
	public final boolean isFading() {
		if (512 == (0x200 & flags)) {
			return true;
		}
		return false;
	}

	private boolean updateFade(int delta) {
		if (!isFading()) {
			return false;
		}

		// While fadingIn the borders grow to 27 px; once stopFadeIn clears it they shrink, and
		// reaching zero ends the fade.
		if (fadingIn) {
			if (fadeLevel < 27) {
				// Moves at least 1 px per call. A delta of 40 ms gives 25 * 40 / 1000 = 1 and a
				// delta of 120 gives 3, so about 25 px a second.
				fadeLevel += Math.max((25 * delta) / 1000, 1);
			}
			if (fadeLevel > 27) {
				fadeLevel = 27;
			}
		} else {
			if (fadeLevel > 0) {
				fadeLevel -= Math.max((25 * delta) / 1000, 1);
			}
			if (fadeLevel <= 0) {
				fadeLevel = 0;
				endFade();
			}
		}

		// Returns true when a fade ran in this call; onUpdate ignores the result.
		return true;
	}

	public final void paintFade(final Graphics graphics) {
		if (!isFading()) {
			return;
		}

		paintFadeFrame(graphics);
	}

	/**
	 * Paints the next frame of the fade-in/out.
	 */
	public final void paintFadeFrame(Graphics graphics) {
		paintBorders(graphics, fadeLevel);
	}

	/**
	 * Fresh trigger and action lists for each level. focusPos[2] = -1 keeps the HUD arrow hidden
	 * until action 20.
	 */
	public final void initBuffers() {
		flagBits = 0;
		triggerList = new IntList();
		triggerRecords = new IntList();
		actionIndex = new IntList();
		actionData = new IntList();
		removedIds = new IntList();
		buffersReady = true;
		focusPos = new int[3];
		focusPos[2] = -1;
	}

	/**
	 * With buffersReady false, every trigger and removed-unit method returns at once, so these
	 * nulls are not read.
	 */
	public final void releaseBuffers() {
		focusPos = null;
		triggerList = null;
		triggerRecords = null;
		actionIndex = null;
		actionData = null;
		removedIds = null;
		buffersReady = false;
	}

	public final void readTriggers(final DataInputStream stream) throws IOException {
		// The count is one unsigned byte, so a level holds at most 255 triggers. Each trigger
		// record is four header ints followed by kind-specific data, which checkCondition reads
		// from slot + 4.
		final int count = stream.readUnsignedByte();
		byte kind;

		for (int i = 0; i < count; i++) {
			final int triggerStart = triggerRecords.size;
			// room for kind, a zero and the part range, filled in below
			triggerRecords.extend(4);

			// Kind-specific data: 2 stores a command, argument and value to match; 4 and 5 store
			// an area and a unit filter; 3 stores a list of unit ids; 6 stores a bit mask. Any
			// other kind, such as 1, stores nothing.
			switch (kind = stream.readByte()) {
				case 2: {

					triggerRecords.append(stream.readUnsignedByte());
					triggerRecords.append(stream.readInt());
					triggerRecords.append(stream.readInt());
					break;
				}

				case 5:
				case 4: {
					// The area's corner comes in screen coordinates and is stored unprojected into
					// world space.
					final short sx = stream.readShort();
					final short sy = stream.readShort();
					triggerRecords.append(unprojectX(sx, sy));
					triggerRecords.append(unprojectY(sx, sy));

					// Width and height are bytes doubled and shifted left by 12; for example 10
					// becomes 20 << 12 = 81920.
					triggerRecords.append((stream.readUnsignedByte() * 2) << 12);
					triggerRecords.append((stream.readUnsignedByte() * 2) << 12);

					// Unit filter: the uid to watch (255 means any unit) and a uid that never
					// counts.
					triggerRecords.append(stream.readUnsignedByte());
					triggerRecords.append(stream.readUnsignedByte());
					break;
				}

				case 3: {
					final int pointCount = stream.readUnsignedByte();
					triggerRecords.append(pointCount);

					int p;
					for (p = 0; p < pointCount; p++) {
						triggerRecords.append(stream.readUnsignedByte());
					}

					break;
				}

				case 6: {
					triggerRecords.append(stream.readInt());
					break;
				}

				default: {

					break;
				}
			}

			// Then the trigger's actions. Each gets one actionIndex entry pointing at its op in
			// actionData, followed by op-specific arguments that executeAction reads from index +
			// 1.
			final short actionCount = stream.readShort();

			int p;
			byte actionOp;
			int n;
			int q;
			for (p = 0; p < actionCount; p++) {
				// actionIndex holds, for each part, the offset in actionData where that part's data
				// begins.
				actionIndex.append(actionData.size);

				actionOp = stream.readByte();
				actionData.append(actionOp);

				switch (actionOp) {
					// Ops 3, 4, 14 and 15 take one map element id or kind.
					case 3:
					case 14:
					case 4:
					case 15: {
						actionData.append(stream.readByte());
						break;
					}

					case 13:
					case 6:
					case 12:
					case 5: {
						// Ops 5, 6, 12 and 13 take a counted list of ids.
						n = stream.readUnsignedByte();
						actionData.append(n);

						for (q = 0; q < n; q++) {
							actionData.append(stream.readUnsignedByte());
						}

						break;
					}

					case 22:
						actionData.append(stream.readByte());
						break;
					case 7:
						actionData.append(stream.readUnsignedByte());
						break;
					case 1:
						actionData.append(stream.readByte());
						break;
					case 8:
						actionData.append(stream.readUnsignedByte());
						break;
					case 10:
					case 9: {
						// Ops 9 and 10 take a counted list of short map positions.
						n = stream.readUnsignedByte();
						actionData.append(n);

						for (q = 0; q < n; q++) {
							actionData.append(stream.readShort());
						}

						break;
					}

					case 21:
					case 17:
					case 16: {
						actionData.append(stream.readShort());
						actionData.append(stream.readByte());
						break;
					}

					case 18: {
						final short px = stream.readShort();
						final short py = stream.readShort();
						actionData.append(stream.readInt());
						actionData.append(unprojectX(px, py));
						actionData.append(unprojectY(px, py));
						actionData.append(stream.readShort() << 12);

						break;
					}

					case 11: {

						// Op 11 reads delay, target, command, argument and value, matching
						// addTimedEvent's five fields; a target byte of 255 is stored as -1,
						// meaning the canvas.
						actionData.append(stream.readInt());

						n = stream.readUnsignedByte();
						actionData.append((n == 255) ? -1 : n);
						actionData.append(stream.readUnsignedByte());

						actionData.append(stream.readInt());
						actionData.append(stream.readInt());
						break;
					}

					case 24: {
						actionData.append(stream.readInt());
						actionData.append(stream.readByte());
						break;
					}

					case 19: {
						actionData.append(stream.readByte());
						actionData.append(stream.readUnsignedByte());
						actionData.append(stream.readInt());
						actionData.append(stream.readByte());

						n = stream.readUnsignedByte();
						actionData.append(n);

						for (q = 0; q < n; q++) {

							actionData.append(stream.readShort());
						}
						break;
					}

					case 20: {
						actionData.append(stream.readUnsignedByte());
						break;
					}

					default:
						break;
				}
			}

			// triggerList records where each sprite's header starts in triggerRecords.
			triggerList.append(triggerStart);
			// The header is written last because the part range is only known once all parts are
			// read: kind, 0, then the first and end index of this sprite's parts in actionIndex.
			triggerRecords.items[triggerStart + 0] = kind;
			triggerRecords.items[triggerStart + 1] = 0;

			triggerRecords.items[triggerStart + 2] = actionIndex.size - actionCount;
			triggerRecords.items[triggerStart + 3] = actionIndex.size;
		}
	}


    /**
     * Set by init and initResources. Static methods and units reach the canvas through it, and
     * pause shows the menu only once it is set.
     */
    public static CampaignCanvas instance;
    public static int[] scratch3A = new int[3];
    public static int[] hitPoint = new int[3];
    public static int[] centerBuffer = new int[3];
    public static int[] rectBuffer = new int[4];
    public int fillColor;
    /**
     * Despite its type name, it holds the level's map: it reads the map, draws it per layer,
     * answers hit and containment tests, and switches map elements by id, position or kind.
     * unloadLevel drops it and ensureLevelMap creates a new one.
     */
    public AudioPlayer levelMap;
    public int viewCenterX;
    public int viewCenterY;
    public int shakeOffsetX;
    public int viewY;
    public static boolean active;
    /**
     * Shared queue of 9-int draw entries, filled by queueDraw and flushed by renderLayer;
     * onStateExit clears it.
     */
    public static IntList drawQueue = new IntList();
    public ObjectTemplate[] unitTypes;
    public String[][] languageStrings;
    public boolean dirty;
    /**
     * Snapshot of trigger state words, taken by saveTriggerStates for a checkpoint.
     */
    public byte[] savedTriggerStates;
    /**
     * FIFO of texts; the head is shown until messageTimeLeft runs out. It is null until
     * createMessageList, and addMessage ignores texts while it is null.
     */
    public Vector messageQueue;
    public int messageTimeLeft;
    public int messageTime;
    /**
     * Flat list of 5-int events: delay in ms, target uid (-1 for the canvas), command, argument
     * and value.
     */
    public IntList timedEvents = new IntList();
    /**
     * Entries 2 to 4 hold the last command, argument and value that executeCommand reported; type
     * 2 triggers compare against them.
     */
    public int[] conditionArgs = new int[5];
    /**
     * Five countdown timers in ms, set by command 8. When one reaches 0, updateTimers reports
     * command 5 with the timer's index.
     */
    public int[] cooldowns = new int[5];
    /**
     * Effect scripts are loaded once; effectSlots is a pool of 128 running effects, where a slot
     * is free while its block is null.
     */
    public static ScriptBlock[] effectScripts;
    public static RenderContext[] effectSlots;
    public int[][] projectileDefs;
    /**
     * 32 projectile slots of 10 ints each, laid out as described above spawnProjectile.
     */
    public int[][] projectiles;
    public byte currentLevel;
    public int shakeTime;
    public int shakeAmount;
    public int capacity;
    public int currentStage;
    public short lastHash;
    public int messageTimer;
    /**
     * Scratch list, rebuilt on every scheduleRespawn call.
     */
    private Vector respawnCandidates = new Vector<>();
    /**
     * Level counters: [0] ms spent on level screens, [1] set to 1 by command 36, [2] cleared units
     * and round kills, [3] collected items, [4] full-power strikes, [5] incremented by command 37,
     * [6] the current checkpoint.
     */
    public int[] counters = new int[7];
    public String inputString;
    private static final int[][] buttonLayouts = {{2000, 0, 1122, 153, 16777215}, {2000, 0, 1124, 153, 16777215},
            {2000, 0, 1119, 153, 16777215}, {2000, 0, 1127, 153, 16777215}};
    public short[][] heightMap;
    private Unit[] gridSprites;

    /**
     * Called on spawn, so a uid that comes back no longer counts as removed for type 3 triggers.
     */
    public final void forgetRemovedUnit(Unit unit) {
        if (!buffersReady) {
            return;
        }
        if (unit.uid != -1) {
            removedIds.remove(unit.uid);
        }
    }

    /**
     * Only units whose stats carry flag 0x10 and that have a uid are recorded. dirty takes
     * addUnique's result, so runPendingTriggers rechecks type 3 triggers on the next level update.
     */
    public final void recordRemovedUnit(Unit unit) {
        if (!buffersReady) {
            return;
        }
        if (0 != (unit.stats.flags & 0x10) && unit.uid != -1) {
            dirty |= removedIds.addUnique(unit.uid);
        }
    }

    public final void saveTriggerStates() {
        // One byte per trigger, in triggerList order. Only the low 8 bits of each state are kept.
        savedTriggerStates = new byte[triggerList.size];
        for (int i = 0; i < triggerList.size; i++) {
            savedTriggerStates[i] = (byte) triggerRecords.items[triggerList.items[i] + 1];
        }
    }

    public final void restoreTriggerStates() {
        if (savedTriggerStates == null) {
            return;
        }
        for (int i = 0; i < triggerList.size; i++) {
            // Assumes triggerList holds the same triggers, in the same order, as when
            // saveTriggerStates ran.
            triggerRecords.items[triggerList.items[i] + 1] = savedTriggerStates[i];
        }
    }

    /**
     * Type 3 triggers depend only on removals and run when dirty. Area triggers 4 and 5 compare
     * each unit's last and current position, so they are tested on every call.
     */
    public final void runPendingTriggers() {
        if (!buffersReady) {
            return;
        }
        if (dirty) {
            dirty = false;
            runTriggersOfType((byte) 3);
        }
        runTriggersOfType((byte) 4);
        runTriggersOfType((byte) 5);
    }

    public final void runTriggersOfType(byte type) {
        if (!buffersReady) {
            return;
        }
        for (int i = 0; i < triggerList.size; i++) {
            // trigger record: type, state, first action, end action, condition arguments
            int slot = triggerList.items[i];
            // A trigger fires only while its whole state word is 0, so the disabled bit (1) or the
            // out-of-view bit (2) blocks it. Writing 1 marks it fired and also clears bit 2, so it
            // stays silent until restoreTriggerStates puts back a saved 0.
            if (triggerRecords.items[slot + 0] == type && triggerRecords.items[slot + 1] == 0 && checkCondition(slot)) {
                triggerRecords.items[slot + 1] = 1;
                int first = triggerRecords.items[slot + 2];
                int last = triggerRecords.items[slot + 3];
                // Actions run over the half-open range [first, last) of actionIndex, whose entries
                // are offsets into actionData. first == last runs nothing.
                for (int j = first; j < last; j++) {
                    executeAction(actionIndex.items[j]);
                }
            }
        }
    }

    /**
     * Returns whether the trigger at slot index should fire; its kind-specific data starts at
     * index + 4.
     */
    public final boolean checkCondition(int index) {
        int[] data;
        int type = (data = triggerRecords.items)[index + 0];
        int base = index + 4;
        switch (type) {
            case 1:
                // Type 1 is always true; start runs the type 1 triggers once when the level loads.
                return true;
            case 2:
                if (data[base + 0] == conditionArgs[2] && data[base + 1] == conditionArgs[3] && data[base + 2] == conditionArgs[4]) {
                    return true;
                }
                return false;
            case 3:
                {
                    if (null == removedIds) {
                        return false;
                    }
                    // Every listed id must already be in removedIds; a count of 0 passes.
                    int count = data[base];
                    for (int j = 0; j < count; j++) {
                        int id = data[base + 1 + j];
                        if (-1 == removedIds.indexOf(id)) {
                            return false;
                        }
                    }
                    return true;
                }
            case 4:
            case 5:
                {
                    int x = data[base + 0];
                    int y = data[base + 1];
                    int w = data[base + 2];
                    int h = data[base + 3];
                    int kind = data[base + 4];
                    int skip = data[base + 5];
                    Vector list;
                    int size = (list = this.units).size();
                    for (int k = 0; k < size; k++) {
                        Unit unit = (Unit) list.elementAt(k);
                        // With a specific uid, only the first unit bearing it decides: the return
                        // below ends the search even when that unit did not cross the border.
                        // Example: kind 7 tests the unit with uid 7 and no other. With 255, every
                        // unit except skip is tried.
                        if ((255 == kind || unit.uid == kind) && unit.uid != skip) {
                            int[] lastPos = unit.lastPosition;
                            int[] pos = unit.position;
                            int wasIn = lastPos[0] >= x && lastPos[1] >= y && lastPos[0] < x + w && lastPos[1] < y + h ? 1 : 0;
                            int isIn = pos[0] >= x && pos[1] >= y && pos[0] < x + w && pos[1] < y + h ? 1 : 0;
                            // type 4 fires on entering the area, type 5 on leaving it
                            if (type == 4 ? isIn != 0 && wasIn == 0 : isIn == 0 && wasIn != 0) {
                                return true;
                            }
                            if (255 != kind) {
                                return false;
                            }
                        }
                    }
                    return false;
                }
            case 6:
                // All mask bits must be set. Mask 5 passes with flagBits 7 and fails with flagBits
                // 4; mask 0 always passes.
                if (data[base] == (flagBits & data[base])) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Runs the action whose op sits at index in actionData. Exceptions are caught and end the
     * action silently, so a missing target or an out-of-range index only skips it.
     */
    public final void executeAction(int index) {
        try {
            int[] data;
            int op = (data = actionData.items)[index + 0];
            int p = index + 1;
            switch (op) {
                // Op 1 ends the level screen; a non-zero argument means won.
                case 1:
                    finishScreen(0 != data[p + 0]);
                    break;
                // Ops 3 and 4 set the map element with that id to 0 or 1. Ops 14 and 15 below do
                // the same by kind, and ops 9 and 10 by position.
                case 3:
                case 4:
                    levelMap.setStateById(data[p + 0], 3 == op ? (byte) 0 : (byte) 1);
                    break;
                // Op 5 loads each listed level unit. An id that does not load is counted as
                // removed, and type 3 triggers are rechecked at once when the id is new to the
                // list.
                case 5:
                    {
                        int count = data[p + 0];
                        for (int j = 0; j < count; j++) {
                            int id = data[p + 1 + j];
                            if (null == loadUnitAt(id) && removedIds.addUnique(id)) {
                                runTriggersOfType((byte) 3);
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int count = data[p + 0];
                        for (int j = 0; j < count; j++) {
                            removeUnitsById(data[p + 1 + j]);
                        }
                        break;
                    }
                // Ops 7 and 8 open the item text group given by the argument, with the sound.
                case 7:
                case 8:
                    enterState(0, new Object[]{new Integer(data[p + 0]), new Integer(0)});
                    break;
                case 9:
                case 10:
                    {
                        int count = data[p + 0];
                        for (int j = 0; j < count; j++) {
                            int id = data[p + 1 + j];
                            levelMap.setStateAt(id, 9 == op ? (byte) 0 : (byte) 1);
                        }
                        break;
                    }
                // Op 11 sends its command now when the delay is negative, and otherwise queues it
                // as a timed event.
                case 11:
                    if (data[p + 0] < 0) {
                        sendCommand(data[p + 1], data[p + 2], data[p + 3], data[p + 4]);
                        break;
                    }
                    addTimedEvent(data[p + 0], data[p + 1], data[p + 2], data[p + 3], data[p + 4]);
                    break;
                case 12:
                case 13:
                    {
                        int count = data[p + 0];
                        for (int j = 0; j < count; j++) {
                            int id = data[p + 1 + j];
                            if (12 == op) {
                                // The id here is an index into triggerList, not a slot. Op 12
                                // clears the disabled bit, and op 13 sets it.
                                triggerRecords.items[triggerList.items[id] + 1] &= ~1;
                            } else {
                                triggerRecords.items[triggerList.items[id] + 1] |= 1;
                            }
                        }
                        break;
                    }
                case 14:
                case 15:
                    levelMap.setStateByKind(data[p + 0], 14 == op ? (byte) 0 : (byte) 1);
                    break;
                case 16:
                case 17:
                case 21:
                    if (null != getUnitType(data[p + 0])) {
                        int unused = 0;
                    }
                    break;
                case 18:
                    {
                        int a4 = 0;
                        int a5 = 0;
                        int a6 = 0;
                        int a7 = 0;
                        break;
                    }
                // Op 20 aims the HUD arrow at the centre of a trigger's area. The argument is a
                // triggerList index, and that trigger must be of type 4 or 5 for its data to be a
                // rectangle. Example: x 100 and w 40 give a focus x of 120.
                case 20:
                    {
                        int slot = triggerList.items[data[p]];
                        focusPos[0] = triggerRecords.items[slot + 4 + 0] + triggerRecords.items[slot + 4 + 2] / 2;
                        focusPos[1] = triggerRecords.items[slot + 4 + 1] + triggerRecords.items[slot + 4 + 3] / 2;
                        focusPos[2] = 0;
                        break;
                    }
                case 22:
                    BaseCanvas.playSound(data[p + 0]);
                    break;
                // Op 24 clears (0), sets (1) or toggles (2) the mask in flagBits, then rechecks
                // type 6 triggers at once.
                case 24:
                    {
                        int mask = data[p + 0];
                        switch (data[p + 1]) {
                            case 0:
                                flagBits &= ~mask;
                                break;
                            case 1:
                                flagBits |= mask;
                                break;
                            case 2:
                                flagBits ^= mask;
                                break;
                            default:
                                break;
                        }
                        runTriggersOfType((byte) 6);
                        break;
                    }
                default:
                    break;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public final void updateInView(int px, int py) {
        if (!buffersReady) {
            return;
        }
        // viewRect is reused here as the view rectangle around (px, py), enlarged by 90 pixels
        // of screen on each axis.
        viewRect[0] = unprojectX(px, py) - unprojectX(BaseCanvas.screenWidth + 90, 0);
        viewRect[1] = unprojectY(px, py) - unprojectY(0, BaseCanvas.screenHeight + 90);
        viewRect[2] = unprojectX(px, py) + unprojectX(BaseCanvas.screenWidth + 90, 0);
        viewRect[3] = unprojectY(px, py) + unprojectY(0, BaseCanvas.screenHeight + 90);
        // Area triggers outside that rectangle get bit 2 and stop firing; the others have it
        // cleared. Called from onUpdate after the unit list is rebuilt.
        for (int i = 0; i < triggerList.size; i++) {
            int slot = triggerList.items[i];
            int[] data;
            switch ((data = triggerRecords.items)[slot + 0]) {
                case 4:
                case 5:
                    rectBuffer[0] = data[slot + 4 + 0];
                    rectBuffer[1] = data[slot + 4 + 1];
                    rectBuffer[2] = rectBuffer[0] + data[slot + 4 + 2];
                    rectBuffer[3] = rectBuffer[1] + data[slot + 4 + 3];
                    if (BaseCanvas.rectsIntersect(viewRect, rectBuffer)) {
                        data[slot + 1] &= ~2;
                        break;
                    }
                    data[slot + 1] |= 2;
                    break;
                default:
                    break;
            }
        }
    }

    public final void createMessageList() {
        messageQueue = new Vector<>();
    }

    public final void destroyMessageList() {
        messageQueue = null;
    }

    public final void clearMessages() {
        if (messageQueue != null) {
            messageQueue.removeAllElements();
        }
        messageTimeLeft = 0;
    }

    public final void showMessage(String text) {
        addMessage(text, 0);
    }

    /**
     * Adding restarts the 1000 ms count for whatever text is at the head. The time argument is
     * kept in messageTime and passed on to paintMessage.
     */
    public final void addMessage(String text, int time) {
        if (null == messageQueue) {
            return;
        }
        messageTime = time;
        messageQueue.addElement(text);
        messageTimeLeft = 1000;
    }

    /**
     * When the head's time runs out it is dropped, and the next text, if any, gets a fresh 1000
     * ms.
     */
    public final void updateMessageTimer(int delta) {
        if (messageTimeLeft <= 0) {
            return;
        }
        messageTimeLeft -= delta;
        if (messageTimeLeft > 0) {
            return;
        }
        if (!messageQueue.isEmpty()) {
            messageQueue.removeElementAt(0);
        }
        if (!messageQueue.isEmpty()) {
            messageTimeLeft = 1000;
        }
    }

    public final void paintMessages(Graphics graphics) {
        if (messageQueue != null && !messageQueue.isEmpty()) {
            // Messages show only while no interactive state is on top, which with the current
            // table means an empty state stack.
            if (!isTopInteractive()) {
                paintMessage(graphics, (String) messageQueue.elementAt(0), messageTime);
            }
            return;
        }
    }

    public final void paintMessage(Graphics graphics, String text, int time) {
        // Wraps to 200 px in font 2 and draws at (120, 156) with anchor 3 (HCENTER|VCENTER).
        BaseCanvas.drawTextBox(graphics, BaseCanvas.wrapText(text, 2, 200), 2, 120, 156, 3, 16618252, 0);
    }

    // timed event record: delay, target id, command, argument, value
    public final void addTimedEvent(int delay, int targetId, int op, int arg, int value) {
        timedEvents.append(delay);
        timedEvents.append(targetId);
        timedEvents.append(op);
        timedEvents.append(arg);
        timedEvents.append(value);
    }

    /**
     * Target -1 runs the command on the canvas; otherwise the unit with that uid gets setStat. A
     * missing unit returns true, so updateTimers drops the event instead of retrying it.
     */
    public final boolean sendCommand(int targetId, int op, int arg, int value) {
        if (targetId == -1) {
            return executeCommand(op, arg, value);
        }
        Unit unit;
        if ((unit = findUnitById(targetId)) != null) {
            return unit.setStat(op, arg, value);
        }
        return true;
    }

    public final void updateTimers(int delta) {
        int i = 0;
        // An event whose delay is still positive counts down. Once the delay is at or below 0 the
        // event is sent, and it is removed only when sendCommand returns true; otherwise it is
        // retried next call. Example: delay 100 with delta 60 gives 40, then -20, and the event
        // fires on the third call. Events appended by a sent command are reached in this same
        // pass, since size is read on each loop.
        while (i < timedEvents.size) {
            int[] data;
            int t;
            if ((t = (data = timedEvents.items)[i + 0]) > 0) {
                data[i + 0] = t - delta;
            } else if (sendCommand(data[i + 1], data[i + 2], data[i + 3], data[i + 4])) {
                // removeRange shifts the later events down into i, so i is not advanced.
                timedEvents.removeRange(5, i);
                continue;
            }
            i += 5;
        }
        for (int k = 0; k < cooldowns.length; k++) {
            if (cooldowns[k] > 0) {
                cooldowns[k] -= delta;
                if (cooldowns[k] <= 0) {
                    // Expiry is reported as command 5, which has no case in executeCommand, so it
                    // reaches type 2 triggers as (5, index, 0).
                    sendCommand(-1, 5, k, 0);
                }
            }
        }
    }

    public final void resetTimers() {
        timedEvents.clear();
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
    }

    /**
     * Cases that return true end here. Those that break (27, 29, 30 and 34), and any unknown op,
     * fall through: the command is recorded in conditionArgs and type 2 triggers run, so level
     * scripts can react to it.
     */
    public final boolean executeCommand(int op, int arg, int value) {
        switch (op) {
            // Command 0 removes the unit with uid arg. removeUnit ignores null, so a missing uid
            // does nothing.
            case 0:
                removeUnit(findUnitById(arg));
                return true;
            // Command 1 with value 0 starts a fade with id arg; any other value lets the running
            // fade shrink.
            case 1:
                if (0 == value) {
                    startFade(arg);
                } else {
                    stopFadeIn();
                }
                return true;
            // Command 6 opens an item text group with the sound. Command 21 pushes state arg with
            // value as its data, and command 22 removes that state from the stack.
            case 6:
                enterState(0, new Object[]{new Integer(arg), new Integer(0)});
                return true;
            case 7:
                {
                    loadUnitAt(arg);
                    return true;
                }
            // Command 8 sets cooldown timer arg to value ms; the index must be 0 to 4.
            case 8:
                cooldowns[arg] = value;
                return true;
            // Command 10 shows string arg as a message.
            case 10:
                showMessage(getString(arg));
                return true;
            case 21:
                enterState(arg, new Object[]{new Integer(value)});
                return true;
            case 22:
                removeState(arg);
                return true;
            // Commands 23 and 25 fix the camera centre on a screen point given in arg and value;
            // 23 also stops unit updates. Commands 24 and 26 release them again.
            case 23:
            case 25:
                viewCenterX = unprojectX(arg, value);
                viewCenterY = unprojectY(arg, value);
                flags |= 0x10000;
                if (23 == op) {
                    flags |= 0x20000;
                }
                return true;
            case 24:
            case 26:
                flags &= ~0x10000;
                if (24 == op) {
                    flags &= ~0x20000;
                }
                return true;
            case 27:
                super.directionOffset = arg;
                break;
            // Command 29 stops the player's current action, but only when it has an owner and a
            // non-zero state.
            case 29:
                if (playerUnit != null && playerUnit.owner != null && playerUnit.state != 0) {
                    playerUnit.stopAction();
                }
                break;
            case 30:
                startRound(arg, value);
                break;
            // Command 31 replaces any unit of type 42 with a new one at the camera centre. The new
            // unit gets kind 1, which weights it in updateCenter, and follows the unit with uid
            // arg.
            case 31:
                {
                    removeUnit(findUnitByDefId(42));
                    Unit unit;
                    (unit = spawnUnitAt(42, false, 0, viewCenterX - shakeOffsetX, viewCenterY - shakeOffsetY, 0)).kind = 1;
                    unit.actionMask |= 0x12;
                    unit.setFollow(instance.findUnitById(arg), value, -1);
                    return true;
                }
            case 33:
                removeUnit(findUnitByDefId(42));
                return true;
            // Command 34 only moves forward: the message, snapshot and new checkpoint happen only
            // when arg exceeds the current checkpoint in counters[6].
            case 34:
                if (counters[6] < arg) {
                    addMessage(getString(90), 0);
                    storeCheckpoint();
                    setCheckpoint(arg);
                }
                break;
            case 35:
                addMessage(getString(91), 0);
                return true;
            // Command 36 sets counters[1] and plays sound 5. Command 37 increments counters[5],
            // opens item text group 17 silently and plays sound 4.
            case 36:
                counters[1] = 1;
                addMessage(getString(92), 0);
                BaseCanvas.playSound(5);
                return true;
            case 37:
                counters[5]++;
                enterState(0, new Object[]{new Integer(17), new Integer(1)});
                BaseCanvas.playSound(4);
                return true;
            // Command 38 shakes the view for arg ms at a fixed amplitude of 19660.
            case 38:
                setShake(arg, 19660);
                return true;
            case 39:
                messageTimer = arg;
                return true;
            default:
                break;
        }
        conditionArgs[2] = op;
        conditionArgs[3] = arg;
        conditionArgs[4] = value;
        runTriggersOfType((byte) 2);
        return true;
    }

    /**
     * All 128 effect slots are allocated once here and reused. Then comes a short count of
     * scripts, each loaded by ScriptBlock.load.
     */
    public static final void loadScripts(DataInputStream stream) throws IOException {
        effectSlots = new RenderContext[128];
        for (int i = 0; i < 128; i++) {
            effectSlots[i] = new RenderContext();
        }
        effectScripts = new ScriptBlock[stream.readShort()];
        for (int i = 0; i < effectScripts.length; i++) {
            effectScripts[i] = new ScriptBlock();
            effectScripts[i].load(stream);
        }
    }

    public static final void resetEffects() {
        for (int i = 0; i < 128; i++) {
            effectSlots[i].reset();
        }
    }

    public static final void updateEffects(int delta) {
        for (int i = 0; i < 128; i++) {
            RenderContext effect = effectSlots[i];
            // An effect whose block returns false from advance is freed back to the pool.
            if (null != effect.block && !effect.block.advance(effect, delta)) {
                stopEffect(i);
            }
        }
    }

    public static final void paintEffects(Graphics graphics, byte layer) {
        for (int i = 0; i < 128; i++) {
            RenderContext effect = effectSlots[i];
            if (null != effect.block) {
                effect.block.render(effect, graphics, layer);
            }
        }
    }

    /**
     * Takes the first free slot and returns its index, or -1 when all 128 are busy. Callers keep
     * the index for getEffect and stopEffect.
     */
    public static final int playEffect(int id, int[] pos, Object arg) {
        for (int i = 0; i < 128; i++) {
            RenderContext effect = effectSlots[i];
            if (null == effect.block) {
                effect.block = effectScripts[id];
                effect.block.apply(effect, pos, arg);
                return i;
            }
        }
        return -1;
    }

    public static final void stopEffect(int index) {
        if (index == -1) {
            return;
        }
        effectSlots[index].reset();
    }

    /**
     * Returns null for -1 or for a slot that has been freed.
     */
    public static final RenderContext getEffect(int index) {
        if (index == -1) {
            return null;
        }
        if (null == effectSlots[index].block) {
            return null;
        }
        return effectSlots[index];
    }

    public final void loadProjectileDefs(DataInputStream stream) throws IOException {
        projectiles = new int[32][];
        for (int i = 0; i < 32; i++) {
            projectiles[i] = new int[10];
        }
        // Each definition is 10 ints. Index 1 is speed, 3 the impact effect, 4 the trail effect, 5
        // the sprite table by direction (negative for none), 6 the lifetime, 7 the unit spawned on hit (-1 for
        // none), and 9 = 0 means the projectile stops on its first hit.
        projectileDefs = new int[stream.readShort()][10];
        for (int i = 0; i < projectileDefs.length; i++) {
            for (int j = 0; j < 10; j++) {
                projectileDefs[i][j] = stream.readInt();
            }
        }
    }

    /**
     * Marks all 32 slots free by setting entry 6 to -1.
     */
    public final void resetProjectiles() {
        for (int i = 0; i < 32; i++) {
            projectiles[i][6] = -1;
        }
    }

    public final boolean isEnemyProjectileInView() {
        for (int i = 0; i < 32; i++) {
            int[] slot = projectiles[i];
            // Projectiles owned by playerUnit are ignored. Any other live one inside the view
            // rectangle counts.
            if (-1 != slot[6] && playerUnit.uid != slot[5]) {
                int projX = projectXOf(slot);
                int projY = projectYOf(slot);
                if (projX >= viewX && projX < viewX + viewWidth && projY >= viewY && projY < viewY + viewHeight) {
                    return true;
                }
            }
        }
        return false;
    }

    // projectile slot: x, y, z, velocity x, velocity y, owner, definition (-1 = free), elapsed, effect slot, sound
    public final void spawnProjectile(int id, int[] pos, int angle, int ownerId, int elapsed, int launchEffect) {
        // Takes the first free slot. When all 32 are live, the projectile is dropped and no effect
        // plays.
        int[] slot = null;
        int n;
        for (n = 0; n < 32; n++) {
            slot = projectiles[n];
            if (-1 == slot[6]) {
                break;
            }
        }
        if (n == 32) {
            return;
        }
        BaseCanvas.copyVec(slot, pos);
        // Velocity per second comes from computeOffset with the definition's speed, read back from
        // offsetX and offsetY. Speed must not be 0, because it divides below.
        int speed = projectileDefs[id][1];
        BaseCanvas.computeOffset(angle, speed);
        slot[3] = BaseCanvas.offsetX;
        slot[4] = BaseCanvas.offsetY;
        slot[5] = ownerId;
        slot[6] = id;
        slot[8] = -1;
        slot[7] = 0;
        // Pre-advances by 1000 * elapsed / speed ms; for example elapsed 10 at speed 500 gives 20
        // ms. If that already ends the projectile, the slot is freed and no trail starts, but the
        // launch effect below plays either way.
        if (moveProjectile(slot, 1000 * elapsed / speed)) {
            slot[6] = -1;
        } else {
            int trailEffect;
            if ((trailEffect = projectileDefs[id][4]) >= 0) {
                slot[8] = playEffect(trailEffect, slot, slot);
            }
        }
        if (launchEffect >= 0) {
            playEffect(launchEffect, slot, slot);
        }
        if (projectileDefs[id][5] < 0) {
            slot[9] = -1;
            return;
        }
        short[][] animation = BaseCanvas.getAnimation(projectileDefs[id][5]);
        // The sprite comes from the table entry for the direction bucket of the angle.
        slot[9] = animation[BaseCanvas.directionIndex(angle, animation.length, false)][0];
    }

    /**
     * A projectile that ends in this step releases its trail effect and frees its slot.
     */
    public final void updateProjectiles(int delta) {
        for (int i = 0; i < 32; i++) {
            int[] slot = projectiles[i];
            if (-1 != slot[6] && moveProjectile(slot, delta)) {
                if (slot[8] >= 0) {
                    RenderContext trail = getEffect(slot[8]);
                    if (null != trail) {
                        trail.release();
                    }
                }
                slot[6] = -1;
            }
        }
    }

    public final boolean moveProjectile(int[] slot, int delta) {
        int[] def = projectileDefs[slot[6]];
        // The step is cut to the lifetime left: lifetime 300, elapsed 280 and delta 50 give 20 ms.
        // Velocity is per 1000 ms, so vx 2000 over 50 ms moves 100.
        int min = Math.min(delta, def[6] - slot[7]);
        scratch3A[0] = slot[0] + min * slot[3] / 1000;
        scratch3A[1] = slot[1] + min * slot[4] / 1000;
        scratch3A[2] = slot[2];
        // When the trail would pass its block's duration in this step, its step is moved back by
        // whole durations. For example step 280, min 50 and duration 300 give a step of -20.
        if (slot[8] >= 0) {
            RenderContext trail = getEffect(slot[8]);
            if (null != trail && trail.step + min >= trail.block.duration) {
                trail.step -= (1 + min / trail.block.duration) * trail.block.duration;
            }
        }
        // Tests the segment from the slot to the new point, excluding the owner's uid and units
        // carrying the definition's flag mask def[8].
        Object hit = findHit(slot, scratch3A, hitPoint, null, slot[5], -1, def[8]);
        if (null != hit) {
            // The projectile moves to the hit point first, so effects and spawned units appear
            // there. hitPoint is then reused for the push vector.
            BaseCanvas.copyVec(slot, hitPoint);
            int effect = def[3];
            if (hit instanceof Unit) {
                Unit unit = (Unit) hit;
                // The push follows the flight direction, with velocity scaled by def[2]. Damage is
                // def[0] scaled by the unit for this projectile type, applied as a negative
                // change.
                hitPoint[0] = BaseCanvas.mulFixed(slot[3], def[2]);
                hitPoint[1] = BaseCanvas.mulFixed(slot[4], def[2]);
                hitPoint[2] = 0;
                unit.moveIfFlagged(hitPoint);
                unit.applyDamage(-unit.scaleValue(slot[6], def[0]), true);
                unit.onHit(slot[5]);
                int unitEffect;
                // A unit's own hit effect replaces the definition's. Effect 33 is skipped when
                // high detail is off.
                if ((unitEffect = unit.stats.getHitEffect()) != -1) {
                    effect = unitEffect;
                }
                if (!BaseCanvas.isHighDetail() && effect == 33) {
                    effect = -1;
                }
            }
            if (effect >= 0) {
                playEffect(effect, slot, null);
            }
            if (def[7] != -1) {
                removeUnit(spawnUnitWith(def[7], false, -1, slot));
            }
            // def[9] = 0 ends the projectile at its first hit; otherwise it keeps flying from the
            // new point.
            if (def[9] == 0) {
                return true;
            }
        }
        // The slot takes the end point and its elapsed time grows; reaching def[6] ends the
        // projectile.
        BaseCanvas.copyVec(slot, scratch3A);
        slot[7] += min;
        if (slot[7] >= def[6]) {
            return true;
        }
        return false;
    }

   public static int[] tempVector = new int[3];
   public static int[] tempVector2 = new int[3];
   public static int[] tempVector3 = new int[3];
   public static int[] tempRect = new int[4];
   public static int[] tempRect2 = new int[4];
   public int status;
   public int cursorY;
   public int scrollOffset;
   public int tileSize = 16;
   public int tileWidth;
   public int tileHeight;
   public int[] fallVelocity = new int[3];
   /**
    * Arguments of the current screen. Level screens get the level index, map style, Levels.bin
    * entry and one more value; text screens get the layout described in parseConfig; screen 17 may
    * get a menu id list.
    */
   public int[] stateArgs = null;
   public Unit playerUnit;
   public String[][] texts;
   private byte[] layerData;
   private int[] tileTypes;
   public int wave = 0;
   private IntList triggerRecords;
   private IntList actionIndex;
   private IntList actionData;
   public IntList triggerList;
   public int ticks;
   public Vector messages;
   public int[][] grid;
   public String playerName = "";
   /**
    * Per level: the best score and counters 2 to 5 from that run, written by submitScore when the
    * score improves.
    */
   public int[][] levelResults;
   /**
    * At most five scores, highest first, parallel with highScoreNames.
    */
   public int[] highScores;
   public String[] highScoreNames;
   /**
    * Per level: [0] the screen id 41 + type, [1] the level index, [2..4] values from the data.
    * startLevel passes entries 1 to 4 as the screen's arguments.
    */
   public static int[][] levels;
   public static int[][] levelImages;
   public static int[][] levelWeapons;
   public static String[] levelTitles;
   public static String[] levelDescriptions;
   /**
    * Rows of 9 values per difficulty, read by getDifficultyValue with the current difficulty.
    */
   public int[][] difficultySettings;
   /**
    * Next level in the campaign; level select lists the levels up to this one.
    */
   public byte reachedLevel;
   public byte savedDifficulty;
   public byte difficulty;
   /**
    * Menu arrays hold ids that are both string ids for their labels and command ids for
    * executeCommand(int).
    */
   public static int[] mainMenu = {29, 34, 18, 27, 28, 45, 16};
   public static int[] difficultyMenu = {43, 44};
   public static int[] playMenu = {30, 31, 35};
   public static int[] exitMenu = {20, 37};
   public static int[] restartMenu = {20, 39};
   public static int[] infoMenu = {20, 38};
   public static int[] optionsMenu = {21, 23, 25, 40};
   /**
    * Lookups in this table compare array references, so the entries must be these same array
    * objects. refreshToggles edits optionsMenu in place, which keeps that reference valid.
    */
   public static final int[][] menuTable = {optionsMenu, playMenu, infoMenu, exitMenu, difficultyMenu};
   // per menu: initial selection, then the two soft key labels (-1 keeps the current ones)
   public static final int[][] menuSettings = {{0, 14, 10}, {0, -1, 10}, {0, -1, -1}, {0, -1, -1}, {0, -1, 10}};
   /**
    * menuStack holds the visible ids of each pushed menu, and menuSourceStack holds the full
    * source array used for table lookups; the two are pushed and popped together.
    */
   public Stack menuStack = new Stack();
   public Stack menuSourceStack = new Stack();
   public int menuIndex = 0;
   public int menuScroll = 0;
   /**
    * Command chosen by a key press. onPostUpdate runs it after the update and resets it to -1.
    */
   public int menuCommand = -1;
   public int hudMode = 0;
   /**
    * Installed as activeProjection by start. The linear projection uses entries 0 to 3, and the
    * linear unprojection uses entries 4 to 7.
    */
   public static final int[] levelCodes = {988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453};
   public int levelIndex;
   public short spawnX;
   public short spawnY;
   public byte targetCount;
   public int kills;
   public int losses;
   private static final int[] specialIds = {77, 78, 82, 84, 87, 88};
   public int dialogX;
   public int dialogY;
   public int dialogWidth;
   public int dialogHeight;
   public int dialogState;
   public int dialogTimer;
   /**
    * Level picked in level select, or -1 when playing on from reachedLevel.
    */
   public byte selectedLevel = -1;
   private static final int[][] popupSpecs = {{2000, 0, 1123, 153, 16777215}};
   public int stageTimer;
   public int progress;
   public short[][] paths;

   public final void drawProjectiles(Graphics graphics, byte layer) {
      if(this.projectiles == null) {
         return;
      }

      // Only layer 3 is drawn, and renderLayer draws that layer sorted, so queueDraw orders
      // projectiles by y together with units.
      if(layer != 3) {
         return;
      }

      // Assumes projectiles has at least 32 slots. A slot is skipped when entry 6 or 9 is -1, and
      // entry 9 is the animation drawn.
      for(int i = 0; i < 32; ++i) {
         int[] projectile = this.projectiles[i];
         if(projectile[6] != -1 && projectile[9] != -1) {
            queueDraw(graphics, projectile[9], projectXOf(projectile), projectYOf(projectile));
         }
      }

   }

   public final void resetRecords() {
      // One row of 5 per level, and empty high score tables.
      this.levelResults = new int[levels.length][5];
      this.highScores = new int[0];
      this.highScoreNames = new String[0];
   }

   public final void storeLevelResult(int[] result) {
      // Copies the five values into the current level's row.
      System.arraycopy(result, 0, this.levelResults[this.currentLevel], 0, 5);
   }

   // Inserts the score into the sorted table (at most 5 entries) and returns its position.
   public final int insertHighScore(String name, int score) {
      int position = 0;
      int count = Math.min(5, this.highScores.length + 1);
      int[] scores = new int[count];
      String[] names = new String[count];
      int source = 0;

      // Walks the new table. Existing scores at or above the new one come first, then the new
      // score, then the rest, since source < i stays true after the insert. Example: [500, 300]
      // with 400 gives [500, 400, 300] at position 1. An equal score goes after the old one, and
      // with five entries a score below all of them is dropped.
      for(int i = 0; i < scores.length; ++i) {
         if(source < this.highScores.length && (score <= this.highScores[source] || source < i)) {
            scores[i] = this.highScores[source];
            names[i] = this.highScoreNames[source];
            ++source;
         } else {
            scores[i] = score;
            names[i] = name;
            position = i;
         }
      }

      this.highScores = scores;
      this.highScoreNames = names;
      return position;
   }

   /**
    * Column 0 gives the total of best scores over all levels; it is shown on the result screen and
    * stored as the high score at the end.
    */
   public final int sumResults(int column) {
      int sum = 0;

      for(int i = 0; i < this.levelResults.length; ++i) {
         sum += this.levelResults[i][column];
      }

      return sum;
   }

   /**
    * Must read in the order writeRecords writes: name, scores, names, then the level table.
    */
   public final void readRecords(DataInputStream stream) throws IOException {
      this.playerName = stream.readUTF();
      this.highScores = readIntArray(stream);
      this.highScoreNames = readStringArray(stream);
      this.levelResults = readIntMatrix(stream);
   }

   public final void writeRecords(DataOutputStream stream) throws IOException {
      stream.writeUTF(this.playerName);
      writeIntArray(stream, this.highScores);
      writeStringArray(stream, this.highScoreNames);
      writeIntMatrix(stream, this.levelResults);
   }

   public final void clearResults() {
      this.levelResults = new int[levels.length][5];
   }

   public final void readLevels(DataInputStream stream) throws IOException {
      // Per level: type, title and description string ids, three values, then a short-counted list
      // of image ids that start prepares, then a short-counted list of ints. After all levels
      // comes the difficulty table.
      short count = stream.readShort();
      levels = new int[count][];
      levelImages = new int[count][];
      levelWeapons = new int[count][];
      levelTitles = new String[count];
      levelDescriptions = new String[count];

      for(int i = 0; i < count; ++i) {
         int type = stream.readInt();
         levelTitles[i] = this.getString(stream.readInt());
         levelDescriptions[i] = this.getString(stream.readInt());
         levels[i] = new int[5];
         // the state entered for a level is 41 plus its type
         levels[i][0] = 41 + type;
         levels[i][1] = i;
         levels[i][2] = stream.readInt();
         levels[i][3] = stream.readInt();
         levels[i][4] = stream.readInt();
         levelImages[i] = new int[stream.readShort()];

         for(int j = 0; j < levelImages[i].length; ++j) {
            levelImages[i][j] = stream.readInt();
         }

         levelWeapons[i] = new int[stream.readShort()];

         for(int j = 0; j < levelWeapons[i].length; ++j) {
            levelWeapons[i][j] = stream.readInt();
         }
      }

      this.difficultySettings = new int[stream.readShort()][9];

      for(int i = 0; i < this.difficultySettings.length; ++i) {
         for(int j = 0; j < 9; ++j) {
            this.difficultySettings[i][j] = stream.readInt();
         }
      }

   }

   public final void resetProgress() {
      this.reachedLevel = 0;
      this.currentLevel = 0;
      this.selectedLevel = -1;
   }

   public final void advanceLevel() {
      // After a level picked in level select, play returns to level select (screen 21) instead of
      // going on.
      if(-1 != this.selectedLevel) {
         this.setPendingState(21, null);
         return;
      }

      // Campaign play moves one past the level just played and starts it.
      this.reachedLevel = (byte)(this.currentLevel + 1);
      this.startLevel(false);
   }

   public final void startLevel(boolean retry) {
      this.currentLevel = this.reachedLevel;
      if(-1 != this.selectedLevel) {
         this.currentLevel = this.selectedLevel;
      }

      // Past the last level, the game-complete screen follows.
      if(this.currentLevel >= levels.length) {
         this.setPendingState(24, null);
         return;
      }

      int[] level = levels[this.currentLevel];
      int stateId = level[0];
      // The screen gets the level row without its screen id: index, map style, Levels.bin entry
      // and one more value.
      int[] args = new int[level.length - 1];
      System.arraycopy(level, 1, args, 0, args.length);
      this.setPendingState(stateId, args);
      // retry keeps the checkpoint counters from savedCounters; otherwise all counters are reset.
      this.revertStats(retry);
   }

   public final int getDifficultyValue(int index) {
      // Index 0 to 8 into the current difficulty's row; startRound reads entry 5.
      return this.difficultySettings[this.difficulty][index];
   }

   public final void showMainMenu() {
      // A menu id list passed as screen arguments, such as playMenu from text entry, opens instead
      // of the main menu.
      if(null != this.stateArgs) {
         this.setMenu(this.stateArgs);
         return;
      }

      this.setMenu(mainMenu);
   }

   public final void closeMenu() {
      this.popMenu();
   }

   public final void drawMenu(Graphics graphics) {
      int[] ids = (int[])this.menuStack.peek();

      // Rows are 13 px apart from y 236. The selected row is framed, open on the right, with
      // sprite 415 at the end.
      for(int i = 0; i < ids.length; ++i) {
         String text = this.getString(ids[i]);
         boolean selected = i == this.menuIndex;
         drawText(graphics, text, 2, 28, 236 + 13 * i, 6, selected ? 16685063 : 14380042);
         if(selected) {
            int width = stringWidth(2, text) + 8;
            int top = 229 + 13 * i;
            int right = 24 + width - 1;
            int bottom = top + 14 - 1;
            graphics.setColor(16685063);
            graphics.drawLine(24, top, right, top);
            graphics.drawLine(24, top, 24, bottom);
            graphics.drawLine(24, bottom, right, bottom);
            drawSprite(graphics, 415, 24 + width - 2, 236 + 13 * i);
         }
      }

   }

   public final void drawMenuScreen(Graphics graphics) {
      drawSprite(graphics, 405, 120, 160);
      this.drawMenu(graphics);
   }

   public final void menuKeyPressed(int keyCode) {
      if(this.menuStack.empty()) {
         return;
      }

      int[] ids = (int[])this.menuStack.peek();
      if(null == ids) {
         return;
      }

      int previous = this.menuIndex;

      // getGameAction throws IllegalArgumentException for a key with no game action. The exception
      // is swallowed so the soft key checks below still run. Actions 1, 6 and 8 are UP, DOWN and
      // FIRE. Navigation is ignored while menuTextOpen is set, but the soft keys below are not.
      try {
         int gameAction = this.getGameAction(keyCode);
         if(!this.menuTextOpen) {
            switch(gameAction) {
            case 1:
               --this.menuIndex;
               break;
            case 6:
               ++this.menuIndex;
               break;
            case 8:
               this.menuCommand = ids[this.menuIndex];
               break;
            default:
               break;
            }
         }
      } catch (IllegalArgumentException e) {
      }

      // Key -8 picks the first back command present: 17, 16 or 20. Key -6 does the same for 17 or
      // 20 while the right label is 10. Key -7 chooses the selected row while a left label is
      // shown.
      if(keyCode == -8) {
         if(this.menuContains(17)) {
            this.menuCommand = 17;
         } else if(this.menuContains(16)) {
            this.menuCommand = 16;
         } else if(this.menuContains(20)) {
            this.menuCommand = 20;
         }
      } else if(keyCode == -6 && this.commands[1] == 10) {
         if(this.menuContains(17)) {
            this.menuCommand = 17;
         } else {
            this.menuCommand = 20;
         }
      } else if(keyCode == -7 && this.commands[0] != -1) {
         this.menuCommand = ids[this.menuIndex];
      }

      // Clamps the index, so -1 becomes 0 and one past the end becomes the last row. Soft keys
      // change only when the index moved.
      int[] current = (int[])this.menuStack.peek();
      this.menuIndex = Math.max(0, this.menuIndex);
      this.menuIndex = Math.min(this.menuIndex, current.length - 1);
      if(previous != this.menuIndex) {
         this.updateSoftKeys(current[this.menuIndex]);
      }

   }

   public final void updateSoftKeys(int command) {
      // Applies only to the options menu. Entry 40 shows commands 3 and 10; any other row restores
      // the labels that menuSettings gives the options menu.
      if(optionsMenu == this.menuSourceStack.peek()) {
         switch(command) {
         case 40:
            this.setDialogCommands(3, 10);
            return;
         default:
            for(int i = 0; i < menuTable.length; ++i) {
               if(optionsMenu == menuTable[i]) {
                  this.setDialogCommands(menuSettings[i][1], menuSettings[i][2]);
                  return;
               }
            }
            break;
         }
      }

   }

   // Each option shows one of two entries depending on its current setting.
   public final void refreshToggles() {
      int oldSoundId = 0;
      int newSoundId = 0;
      // Ids 21 and 22 are the two sound labels, 23 and 24 the aim labels, and 25 and 26 the detail
      // labels. Each pair is swapped in the shown menus and in optionsMenu itself, so the next
      // push also shows the current setting. Example: with sound on, 22 is replaced by 21.
      if(!isSoundOn()) {
         oldSoundId = 21;
         newSoundId = 22;
      }

      if(isSoundOn()) {
         oldSoundId = 22;
         newSoundId = 21;
      }

      this.replaceMenuId(oldSoundId, newSoundId);
      this.replaceInArray(oldSoundId, newSoundId, optionsMenu);
      int oldAimId = 0;
      int newAimId = 0;
      if(!isManualAim()) {
         oldAimId = 23;
         newAimId = 24;
      }

      if(isManualAim()) {
         oldAimId = 24;
         newAimId = 23;
      }

      this.replaceMenuId(oldAimId, newAimId);
      this.replaceInArray(oldAimId, newAimId, optionsMenu);
      int oldDetailId = 0;
      int newDetailId = 0;
      if(!isHighDetail()) {
         oldDetailId = 25;
         newDetailId = 26;
      }

      if(isHighDetail()) {
         oldDetailId = 26;
         newDetailId = 25;
      }

      this.replaceMenuId(oldDetailId, newDetailId);
      this.replaceInArray(oldDetailId, newDetailId, optionsMenu);
   }

   public final boolean isCommandVisible(int command) {
      // 25 and 26 need high detail to be available. 30 and 40 need a reached level that is not
      // past the end, and 40 also needs the in-game menu closed. 33 needs a checkpoint, and 35
      // needs any reached level.
      switch(command) {
      case 25:
      case 26:
         return isHighDetailAvailable();
      case 30:
         if(this.reachedLevel > 0 && this.reachedLevel < levels.length) {
            return true;
         }

         return false;
      case 33:
         if(this.savedCounters[6] > 0) {
            return true;
         }

         return false;
      case 35:
         if(this.reachedLevel > 0) {
            return true;
         }

         return false;
      case 40:
         if(this.reachedLevel > 0 && this.reachedLevel < levels.length && !this.menuOpen) {
            return true;
         }

         return false;
      default:
         return true;
      }
   }

   public final boolean menuContains(int command) {
      int[] ids = (int[])this.menuStack.peek();

      for(int i = 0; i < ids.length; ++i) {
         if(ids[i] == command) {
            return true;
         }
      }

      return false;
   }

   public final void executeCommand(int command) {
      switch(command) {
      case 16:
         // Command 16 in game shows the info menu. From the main menu it opens a yes/no text
         // screen whose option 16 leads to the exit splash.
         if(this.menuOpen) {
            this.pushMenu(infoMenu);
            return;
         }

         this.setPendingState(18, new int[]{49, 50, command});
         return;
      case 17:
         clearKeys();
         this.showMenuItems();
         return;
      case 18:
         this.pushMenu(optionsMenu);
         this.refreshToggles();
         return;
      case 19:
         this.pushMenu(exitMenu);
         return;
      case 20:
         // Back from the difficulty menu after a level pick returns to level select. At the bottom
         // of the menu stack it reopens the main menu screen; otherwise it pops one menu.
         if(this.menuSourceStack.peek() == difficultyMenu && this.selectedLevel != -1) {
            this.setPendingState(21, null);
            return;
         }

         if(this.menuStack.size() == 1) {
            this.setPendingState(17, null);
            return;
         }

         this.popMenu();
         return;
      case 21:
      case 22:
         // Both branches start track 0 when sound is now on.
         toggleSound();
         this.refreshToggles();
         if(isSoundOn()) {
            if(!this.menuOpen) {
               playTrack(0);
               return;
            }

            playTrack(0);
            return;
         }
         break;
      case 23:
      case 24:
         toggleManualAim();
         this.refreshToggles();
         return;
      case 25:
      case 26:
         toggleHighDetail();
         this.refreshToggles();
         return;
      case 27:
         if(this.menuOpen) {
            // Command 27 shows its text inside the in-game menu through menuTextOpen; from the
            // main menu it opens the text as a screen.
            this.menuTextOpen = true;
            this.showMessage(27, 46);
            return;
         }

         this.setPendingState(18, new int[]{27, 46});
         return;
      case 28:
         // Command 28 opens text 47, filled with the MIDlet version, as an auto-scrolling screen
         // that returns to 17.
         this.setPendingState(18, new int[]{28, 47, -1, 17, 1});
         return;
      case 29:
         this.pushMenu(playMenu);
         return;
      case 30:
         this.selectedLevel = -1;
         this.difficulty = this.savedDifficulty;
         this.startLevel(false);
         return;
      case 31:
         this.selectedLevel = -1;
         this.pushMenu(difficultyMenu);
         return;
      case 32:
         this.pushMenu(restartMenu);
         return;
      case 33:
         // Command 33 restarts from the last checkpoint: the state is popped and startLevel keeps
         // the saved counters.
         this.difficulty = this.savedDifficulty;
         this.popState();
         this.startLevel(true);
         return;
      case 34:
         this.setPendingState(20, new int[]{0});
         return;
      case 35:
         this.setPendingState(21, null);
         return;
      case 37:
         if(this.menuOpen) {
            this.showMenuItems();
         } else {
            this.popState();
         }

         this.setPendingState(17, null);
         return;
      case 38:
         this.setPendingState(22, new int[]{1});
         return;
      case 39:
         if(this.menuOpen) {
            this.showMenuItems();
            this.restoreCommands();
         } else {
            this.popState();
         }

         this.startLevel(false);
         return;
      case 40:
         this.setPendingState(19, new int[]{40});
         return;
      case 41:
         this.enterState(3, null);
         break;
      case 43:
      case 44:
         // Commands 43 and 44 take the difficulty from the row index, so their order in
         // difficultyMenu matters. With saved progress, a yes/no screen asks first and its option
         // 31 goes to name entry; otherwise name entry opens at once.
         this.difficulty = (byte)this.menuIndex;
         if(this.selectedLevel != -1) {
            this.startLevel(false);
            return;
         }

         if(this.reachedLevel > 0 && this.reachedLevel < levels.length) {
            this.setPendingState(18, new int[]{49, 51, 31});
            return;
         }

         this.setPendingState(19, new int[]{31});
         return;
      case 45:
         try {
            // Command 45 asks the platform to open the address the SMS service gives; any failure
            // is ignored.
            midlet.platformRequest(smsService.getGameCenterUrl());
            return;
         } catch (Exception e) {
            return;
         }
      default:
         break;
      }

   }

   /**
    * Starts a campaign from level 0 with cleared results, keeping the chosen difficulty as
    * savedDifficulty.
    */
   public final void newGame(byte unused) {
      setActive(true);
      this.resetProgress();
      this.clearResults();
      this.savedDifficulty = this.difficulty;
      this.startLevel(false);
      playTrack(0);
   }

   public final void replaceMenuId(int oldId, int newId) {
      for(int i = 0; i < this.menuStack.size(); ++i) {
         this.replaceInArray(oldId, newId, (int[])this.menuStack.elementAt(i));
      }

   }

   public final void replaceInArray(int oldId, int newId, int[] array) {
      for(int i = 0; i < array.length; ++i) {
         if(array[i] == oldId) {
            array[i] = newId;
         }
      }

   }

   // Copies the visible commands of src into dst (if given) and returns their count.
   public final int filterMenu(int[] src, int[] dst) {
      // pushMenu calls this twice: first with dst null to size the array, then to fill it.
      int count = 0;

      for(int i = 0; i < src.length; ++i) {
         if(this.isCommandVisible(src[i])) {
            if(dst != null) {
               dst[count] = src[i];
            }

            ++count;
         }
      }

      return count;
   }

   /**
    * Replaces the whole menu stack with one menu and drops any question text.
    */
   public final void setMenu(int[] ids) {
      this.menuStack.removeAllElements();
      this.menuSourceStack.removeAllElements();
      this.menuIndex = 0;
      this.menuScroll = 0;
      this.pushMenu(ids);
      this.messageLines = null;
   }

   public final void pushMenu(int[] ids) {
      int[] visible = new int[this.filterMenu(ids, null)];
      this.filterMenu(ids, visible);
      this.menuStack.push(visible);
      this.menuSourceStack.push(ids);
      this.menuScroll = 0;
      this.menuIndex = 0;

      // menuSettings is indexed in parallel with menuTable. Soft keys are pushed only when one label
      // is not -1, and popMenu pops under the same test, which keeps the soft key stack balanced.
      for(int i = 0; i < menuTable.length; ++i) {
         if(ids == menuTable[i]) {
            this.menuIndex = menuSettings[i][0];
            if(menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
               this.setCommands(menuSettings[i][1], menuSettings[i][2]);
            }
            break;
         }
      }

      // The restart, exit and info menus show a question above them, wrapped to 210 px in font 2.
      int textId = -1;
      if(restartMenu == ids) {
         textId = 52;
      } else if(exitMenu == ids) {
         textId = 53;
      } else if(infoMenu == ids) {
         textId = 50;
      }

      if(textId != -1) {
         this.messageLines = wrapText(this.getString(textId), 2, 210);
      }

   }

   public final void popMenu() {
      // The source array is read before popping, so its menuSettings row decides whether soft keys
      // are restored. The selection returns to 0, not to the row picked before.
      int[] ids = (int[])this.menuSourceStack.peek();
      this.menuStack.pop();
      this.menuSourceStack.pop();
      this.menuScroll = 0;

      for(int i = 0; i < menuTable.length; ++i) {
         if(ids == menuTable[i]) {
            if(menuSettings[i][1] != -1 || menuSettings[i][2] != -1) {
               this.restoreCommands();
            }
            break;
         }
      }

      this.menuIndex = 0;
      this.messageLines = null;
   }

   /**
    * onStateEnter(17) has already pushed the main menu, so this menu sits on top of it and back
    * (20) pops down to it.
    */
   public final void showMenuState(int[] ids) {
      this.changeState(17, null);
      this.pushMenu(ids);
   }

   public final void restoreCharge() {
      Unit unit = Unit.activeUnit;
      // Refills the active unit's cooldown from column 8 of its weapon row.
      unit.cooldown = Unit.activeUnit.stats.weaponTable[unit.weaponIndex][8];
   }

   public final void drawHud(Graphics graphics) {
      if(this.isIdle()) {
         return;
      }

      // The arrow shows only while focusPos[2] is 0 and for the first 500 of tickPhase.
      if(this.focusPos[2] == 0 && this.tickPhase < 500) {
         // arrow pointing from the player towards the target
         subVec(tempVector, this.focusPos, this.playerUnit.position);
         int direction = normalizeAngle(angleOf(tempVector));
         short[] frames = getAnimation(95)[0];
         drawSprite(graphics, frames[directionIndex(direction, frames.length, false)], 120, 160);
      }

      switch(this.hudMode) {
      case 1:
         drawSprite(graphics, 356, 0, 0);
         drawSprite(graphics, 357, 240, 0);
         if(null != this.playerUnit) {
            // The dark fill covers the part of the 28 px bar beyond current health: health 50 of
            // 100 gives 14, so x 44 to 57 are covered. The 24 px energy bar below works the same
            // way.
            int lost = 28 * this.playerUnit.health / this.playerUnit.stats.getMaxHealth();
            graphics.setColor(1325063);
            graphics.fillRect(30 + lost, 5, 28 - lost, 7);
            int energyLost = 24 * Unit.shieldEnergy / Unit.maxEnergy();
            graphics.setColor(1325063);
            graphics.fillRect(34 + energyLost, 15, 24 - energyLost, 7);
            drawSprite(graphics, 396 + this.playerUnit.weaponIndex, 240, 0);
            // Count and amount are shown only for weapons whose column 13 is positive.
            if(this.playerUnit.stats.weaponTable[this.playerUnit.weaponIndex][13] > 0) {
               drawText(graphics, Integer.toString(this.playerUnit.currentCount()), 0, 207, 8, 3, 16510218);
               drawText(graphics, Integer.toString(this.playerUnit.currentAmount()), 0, 224, 8, 3, 16510218);
            }
         }

         if(this.remainingTime > 0) {
            drawSprite(graphics, 346, 221, 32);
            // substring(1) drops the first digit of the minutes, so 125000 ms shows as 2:05.
            drawText(graphics, this.formatTime(this.remainingTime, false, true, true, false).substring(1), 0, 221, 32, 3, 16448512);
            return;
         }
         break;
      case 2:
         drawSprite(graphics, 384, 0, 0);
         drawSprite(graphics, 385, 240, 0);
         if(Unit.activeUnit != null) {
            int level = Unit.activeUnit.weaponIndex;
            // The mode 2 charge bar grows leftward from x 232, up to 62 px, in proportion to
            // cooldown.
            int charge = 62 * Unit.activeUnit.cooldown / Unit.activeUnit.stats.weaponTable[level][8];
            graphics.setColor(1325063);
            graphics.fillRect(232 - charge, 5, charge, 8);
            // While stateTimer exceeds 500, the whole health bar is covered.
            int lost = Unit.stateTimer > 500 ? 0 : 28 * Unit.activeUnit.health / Unit.activeUnit.stats.getMaxHealth();
            graphics.setColor(1325063);
            graphics.fillRect(30 + lost, 5, 28 - lost, 7);
            return;
         }
         break;
      case 3:
         drawSprite(graphics, 354, 0, 0);
         return;
      case 4:
         drawSprite(graphics, 350, 0, 0);
         if(null != this.playerUnit) {
            int lost = 28 * this.playerUnit.health / this.playerUnit.stats.getMaxHealth();
            graphics.setColor(1325063);
            graphics.fillRect(30 + lost, 5, 28 - lost, 7);
         }

         drawSprite(graphics, 629, 185, 302);
         // Up to 9 segments: progress 40 gives 9 * 40 / 80 = 4, and 80 or more gives 9.
         int segments = Math.min(9, 9 * this.progress / 80);

         for(int i = 0; i < segments; ++i) {
            drawSprite(graphics, 635 + i, 185, 302);
         }
         break;
      default:
         break;
      }

   }

   // Draws an optional background image, then a second image clipped to the given rectangle.
   public final void drawClipped(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int backgroundId, int imageId) {
      // clipRect only narrows the caller's clip, which is put back afterwards. paintDialog uses
      // this for the loading bar.
      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      if(backgroundId >= 0) {
         drawSprite(graphics, backgroundId, x, y);
      }

      graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
      drawSprite(graphics, imageId, x, y);
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   public final void start() {
      // Level setup: linear projection, HUD mode 1, a screen-sized view, flags 0x1000 and 0x1, the
      // map style, level images and fresh trigger lists. The map and triggers then come from
      // Levels.bin, with progress shown from 100 to 1000 in the loading dialog.
      activeProjection = levelCodes;
      this.hudMode = 1;
      this.viewX = 0;
      this.viewY = 0;
      this.viewWidth = screenWidth;
      this.viewHeight = screenHeight;
      this.clipW = this.viewWidth;
      this.clipH = this.viewHeight;
      this.flags |= 4097;
      this.levelIndex = this.currentLevel;
      this.lastViewY = 0;
      this.ensureLevelMap();
      this.levelMap.setMapStyle(this.stateArgs[1]);
      this.setDialogProgress(100);

      for(int i = 0; i < levelImages[this.levelIndex].length; ++i) {
         BaseCanvas.prepare(levelImages[this.levelIndex][i]);
      }

      BaseCanvas.advanceProgress(true, 100, 800);
      this.initBuffers();

      // Load errors are swallowed, so a broken entry leaves the level partly read.
      try {
         // stateArgs[1] is the map style, and stateArgs[2] selects the entry in Levels.bin.
         DataInputStream stream = openResource("/Levels.bin", this.stateArgs[2]);
         this.readLevel(stream);
         this.setDialogProgress(850);
         this.readTriggers(stream);
         stream.close();
      } catch (Exception e) {
      }

      this.setDialogProgress(900);
      // Type 1 triggers run once here as the level's start-up actions.
      this.runTriggersOfType((byte)1);
      this.setDialogProgress(950);
      // Reports the saved checkpoint as command 34. After startLevel's revertStats, counters[6]
      // already equals it, so case 34 changes nothing and the command reaches type 2 triggers as
      // (34, checkpoint, 0). A non-zero checkpoint then restores trigger states and player
      // position.
      this.sendCommand(-1, 34, this.savedCounters[6], 0);
      if(this.savedCounters[6] > 0) {
         this.restoreCheckpoint();
      }

      // The camera is centred at once, without waiting for the first tick.
      this.updateCenter(true);
      this.updateView(0, false);
      this.setDialogProgress(1000);
      this.tickPhase = 0;
      this.remainingTime = 0;
      Unit.initHelper();
      Unit unit;
      if((unit = this.findUnitByDefId(47)) != null) {
         unit.initBoss();
      }

      // Runs after readTriggers has filled actionIndex and actionData.
      this.countTargets();
   }

   public final void readLevel(DataInputStream stream) throws IOException {
      this.fillColor = stream.readInt();
      // renderLayer clears layer 0 with fillColor while 0x100 is set
      this.flags |= 0x100;
      // Then come tile width and height, the vertical entry of fallVelocity, and the map itself,
      // in that order.
      this.tileWidth = stream.readInt();
      this.tileHeight = stream.readInt();
      this.fallVelocity[1] = stream.readInt();
      this.levelMap.readMap(stream);
   }

   private void countTargets() {
      this.targetCount = 0;

      for(int i = 0; i < this.actionIndex.size; ++i) {
         int offset = this.actionIndex.items[i];
         // Each actionIndex entry is an offset into actionData. A target is a record of type 11
         // whose fourth int is 37. targetCount is a byte, so more than 127 targets wrap.
         if(this.actionData.items[offset + 0] == 11 && this.actionData.items[offset + 1 + 2] == 37) {
            ++this.targetCount;
         }
      }

   }

	public int clipX;
	public int clipY;
	public int clipW;
	public int idCounter;
	public Vector allSprites = new Vector();
	public static int langIndex;
	/**
	 * Restart from checkpoint, restart and exit, shown in state 2.
	 */
	public static int[] failMenu =
	{
		33, 32, 19
	};
	/**
	 * Position in a 1000 ms cycle, advanced by updateWorld; the HUD arrow shows during the first
	 * half.
	 */
	public int tickPhase;
	/**
	 * Checkpoint snapshot of the player, taken by storeCheckpoint.
	 */
	public int[] savedPosition = new int[3];
	public short savedHealth;
	public short savedShield;
	/**
	 * Time left in ms, counted down every frame; the HUD shows it only while it is positive.
	 */
	public int remainingTime;
	/**
	 * Counters at the last checkpoint, restored by revertStats(true).
	 */
	public int[] savedCounters = new int[7];
	/**
	 * Nesting count of open dialogs. While it is positive, states cannot be entered, screens do
	 * not switch, and paintScreen draws the dialog.
	 */
	public int dialogDepth;
	/**
	 * Loading progress from 0 to 1000. paintDialog draws a bar below 1000 and scroll arrows at
	 * 1000.
	 */
	public int dialogProgress;
	private boolean blankDialog;
	public int[] pendingOptions;
	public boolean menuTextOpen;
	/**
	 * Stat rows on the result screen for screen 41; actionKeys below holds those for screen 42.
	 */
	private static final int[] itemIds =
	{
		77, 78, 81, 82, 83, 85, 86, 88
	};
	private static final int[] actionKeys =
	{
		77, 78, 82, 84, 87, 88
	};
	private int[] statIds;
	/**
	 * Paging of messageLines on text screens and dialogs: the first shown line and the number of
	 * lines per page.
	 */
	public int firstVisibleLine;
	public int linesPerPage;
	/**
	 * -1 for plain text; otherwise the option id that FIRE or key -7 passes to handleOption on a
	 * yes/no screen.
	 */
	public int optionId;
	public int returnState;
	public int titleId;
	/**
	 * Auto-scroll state. scrollSpeed and scrollDistance are 16.16 fixed point, and scrollLength is
	 * the wrap-around distance.
	 */
	public boolean autoScroll;
	public int scrollSpeed;
	public int scrollDistance;
	public int scrollLength;
	public StringBuffer textBuffer;
	public int maxNameLength;
	/**
	 * Last letter typed by multi-tap, or '\0' when the next press starts a new letter.
	 */
	public char inputChar;
	private static final int[] typesW = new int[]
	{
		82, 83, 85, 86
	};
	/**
	 * Counts levels continued past the result screen; shutdown saves progress only when it is
	 * above 1.
	 */
	public byte attemptCount;
	public int confirmTextId;
	/**
	 * Parallax rates per stripe layer, in thousandths of scrollOffset.
	 */
	private static final int[] ratios =
	{
		3, 6, 12
	};
	public int offsetY;
	public int bonus;
	public int offsetAa;
	public int animStep;
	public int animPhase;
	public int animCount;
	public int animTarget;
	public int animLimit;
	/**
	 * Step of the SMS purchase flow: 4 waits for confirmation, 1 follows a successful send, and 2
	 * follows a failed one.
	 */
	private static int phase = 3;

	public final void storeCheckpoint()
	{
		// Trigger states are saved with the player, so restoreCheckpoint brings both back.
		saveTriggerStates();
		BaseCanvas.copyVec(savedPosition, playerUnit.position);
		savedHealth = playerUnit.health;
		savedShield = Unit.shieldEnergy;
	}

	public final void restoreCheckpoint()
	{
		restoreTriggerStates();
		BaseCanvas.copyVec(playerUnit.position, savedPosition);
		playerUnit.health = savedHealth;
		Unit.shieldEnergy = savedShield;
	}

	public final void unloadLevel()
	{
		// Releases the images prepared for this level, then the trigger lists and all units; the
		// next start builds a new map.
		for(int i = 0; i < levelImages[levelIndex].length; i++)
			BaseCanvas.releaseResource(levelImages[levelIndex][i]);

		releaseBuffers();
		clearSprites();
		levelMap = null;
	}

	public final void updateWorld(int dt)
	{
		// tickPhase wraps every 1000 ms.
		tickPhase = (tickPhase + dt) % 1000;
		remainingTime -= dt;
		Vector units;
		int size = (units = this.units).size();
		for(int i = 0; i < size; i++)
		{
			Unit unit;
			// only units that are still active and within reach of the player are picked up
			if((((unit = (Unit)units.elementAt(i)).flags | unit.stats.attrFlags) & 0x4000) == 0 && unit.distanceTo(playerUnit) <= 2 * playerUnit.stats.radiusX)
			{
				// Pickups by type: 15 heals by its health; 16, 57 and 58 add their health to ammo
				// slots 1, 2 and 3; 46 refills the shield. Other types count as collected items
				// when flagged 0x200 in state 1. A pickup the player cannot use stays in place
				// through continue.
				switch(unit.stats.kind)
				{
				case 15:
					if(!playerUnit.applyDamage(unit.health, false))
						continue;
					break;

				case 16:
					if(!playerUnit.addAmount(1, unit.health))
						continue;
					break;

				case 46:
					if(Unit.maxEnergy() == Unit.shieldEnergy)
						continue;
					Unit.shieldEnergy = Unit.maxEnergy();
					break;

				case 57:
					if(!playerUnit.addAmount(2, unit.health))
						continue;
					break;

				case 58:
					if(!playerUnit.addAmount(3, unit.health))
						continue;
					break;

				default:
					if(0 != (unit.group & 0x200) && 1 == unit.getState())
					{
						collect(unit);
						break;
					}
					continue;
				}
				// Respawnable pickups (0x8000) are hidden and scheduled. Others are removed
				// through a zero-delay timed event, so this loop does not change the units vector
				// it walks.
				if(((unit.flags | unit.stats.attrFlags) & 0x8000) != 0)
					scheduleRespawn(unit);
				else
					addTimedEvent(0, -1, 0, unit.uid, 0);
			}
		}

		// screen shake: random offset while the shake time lasts
		if(shakeTime > 0)
		{
			shakeOffsetX = BaseCanvas.random(shakeAmount * 2) - shakeAmount;
			shakeOffsetY = BaseCanvas.random(shakeAmount * 2) - shakeAmount;
			// shakeTime counts down the shake time and shakeAmount is the amplitude; offsets reset
			// to zero once the time runs out.
			shakeTime -= dt;
		} else
		{
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}
		updateView(0, true);
	}

	public final void scheduleRespawn(Unit unit)
	{
		// Bits 0x4000 and 0x20, together 16416, take the unit out of play; the pickup test above
		// skips units with 0x4000.
		unit.flags |= 0x4020;
		respawnCandidates.removeAllElements();
		// respawnCandidates is rebuilt on every call. A respawn is scheduled only once every
		// respawnable unit of this type has been taken. Then one of them is chosen at random to
		// come back after 15000 ms.
		for(int i = 0; i < allSprites.size(); i++)
		{
			Unit other;
			if((other = (Unit)allSprites.elementAt(i)).stats.kind == unit.stats.kind && other.testFlag(32768))
			{
				// wait until every unit of this type has been taken
				if(!other.testFlag(16384))
					return;
				respawnCandidates.addElement(other);
			}
		}

		// The chosen unit, which may be this one, gets command 6 with 16416 through setStat after
		// 15000 ms.
		addTimedEvent(15000, ((Unit)respawnCandidates.elementAt(BaseCanvas.random(respawnCandidates.size()))).uid, 6, 16416, 0);
	}

	public final void paintGame(Graphics graphics)
	{
		if(!super.paused)
			drawRound(graphics);
	}

	public final void setShake(int time, int amount)
	{
		shakeTime = time;
		shakeAmount = amount;
	}

	public final void revertStats(boolean restore)
	{
		if(restore)
		{
			// true returns counters to the snapshot taken by setCheckpoint; false zeroes both
			// arrays.
			System.arraycopy(savedCounters, 0, counters, 0, 7);
			return;
		} else
		{
			resetCounters();
			return;
		}
	}

	// Screens 41 and 42, each frame through updateScreen: pickups, checkpoints, shake and camera,
	// then the triggers that watch areas (4, 5) and removed units (3).
	public final void updateLevel(int delta)
	{
		updateWorld(delta);
		runPendingTriggers();
	}

	// A pickup of none of the typed kinds counts as a collected item (counters[3]), which the
	// result screen shows and computeScore weighs.
	public final void collect(Unit unit)
	{
		counters[3]++;
	}

	public final void resetCounters()
	{
		for(int i = 0; i < 7; i++)
		{
			counters[i] = 0;
			savedCounters[i] = 0;
		}

	}

	public final void setCheckpoint(int checkpoint)
	{
		counters[6] = checkpoint;
		System.arraycopy(counters, 0, savedCounters, 0, 7);
	}

	/**
	 * Weights: 500 once counters[1] is set, 10 per cleared unit, 5 per item, 20 per full-power
	 * strike and 100 per counters[5]. Example: counters 1 to 5 of 1, 3, 4, 2 and 1 give 500 + 30 +
	 * 20 + 40 + 100 = 690.
	 */
	public final int computeScore()
	{
		int points = 0;
		if(counters[1] > 0)
			points += 500;
		points += 10 * counters[2];
		points += 5 * counters[3];
		points += 20 * counters[4];
		points += 100 * counters[5];
		if(screenId == 42)
		{
			points += (0 * (playerUnit.stats.getMaxHealth() - playerUnit.health));
		}
		return points;
	}

	public final void drawFrame(Graphics graphics, int x, int y, int icon, int highlight)
	{
		BaseCanvas.drawSprite(graphics, 373, x, y);
	}

	public final boolean isBlinkOn()
	{
		// Alternates every 200 ms of currentTime, which drives the name-entry cursor.
		if(BaseCanvas.currentTime / 200L % 2L != 0L)
			return true;
		return false;
	}

	public final void open(String title, String text, boolean blank)
	{
		blankDialog = blank;
		// Dialogs nest. Only the outermost open resets the page, wraps the text and restarts
		// progress. linesPerPage is lines per page, e.g. 184 / 16 px font = 11.
		if(dialogDepth++ == 0)
		{
			if(!blankDialog)
				BaseCanvas.setActive(false);
			firstVisibleLine = 0;
			linesPerPage = 184 / BaseCanvas.fontHeight(0);
			if(null != text)
				messageLines = BaseCanvas.wrapText(text, 0, 210);
			else
				messageLines = null;
			dialogProgress = 0;
		}
		// A blank dialog keeps overlayMode 0; a text dialog uses 1.
		super.overlayMode = blankDialog ? 0 : 1;
		setDialogProgress(0);
	}

	public final void close(boolean keepOpen)
	{
		// Completes the progress bar. keepOpen leaves the dialog showing until updateScrolling
		// closes it on a key; otherwise it closes now.
		setDialogProgress(1000);
		if(keepOpen)
		{
			BaseCanvas.serviceRepaint();
			return;
		} else
		{
			closeDialog();
			return;
		}
	}

	public final void setDialogProgress(int value)
	{
		// Ignored without a dialog, and it never moves backwards: 850 followed by 800 keeps 850.
		if(dialogDepth > 0 && value >= dialogProgress)
		{
			dialogProgress = value;
			invalidate();
			return;
		}
	}

	public final void updateScrolling()
	{
		super.idleTime = 0L;
		// fits stays 1 when the lines from firstVisibleLine on fit on the page. Paging works while
		// loading, but closing waits for progress 1000.
		int fits = 1;
		if(null != messageLines)
		{
			if(firstVisibleLine + linesPerPage < messageLines.size())
				fits = 0;
			if(BaseCanvas.isActionPressed(1))
				firstVisibleLine = firstVisibleLine - linesPerPage < 0 ? 0 : firstVisibleLine - linesPerPage;
			else
			if(BaseCanvas.isActionPressed(6) || BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7))
				firstVisibleLine = fits == 0 ? firstVisibleLine + linesPerPage : firstVisibleLine;
		}
		if(dialogProgress >= 1000)
		{
			// Left label 3 on the last page and 6 while more remain; right label 4 only while more
			// remain. FIRE or key -7 close on the last page, and key -6 closes early while label 4
			// is shown.
			setDialogCommands(fits != 0 ? 3 : 6, null != messageLines && firstVisibleLine + linesPerPage < messageLines.size() ? 4 : -1);
			if(fits != 0 && (BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7)) || super.commands[1] == 4 && BaseCanvas.isKeyPressed(-6))
			{
				super.clearKeys();
				closeDialog();
				releaseMemory();
			}
		}
	}

	public final void closeDialog()
	{
		// Only the outermost close clears the text and soft keys; overlayMode follows the blank
		// flag of the last open.
		if(--dialogDepth == 0)
		{
			messageLines = null;
			super.overlayMode = blankDialog ? 0 : 1;
			setDialogCommands(-1, -1);
		}
	}

	public final void paintDialog(Graphics graphics)
	{
		if(blankDialog)
		{
			// A blank dialog is a plain black screen, as during initial loading.
			fillBackground(graphics);
			return;
		}
		BaseCanvas.drawSprite(graphics, 405, 120, 160);
		// Draws the current level's title; the title passed to open is not stored.
		BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(levelTitles[currentLevel], 2, 240), 2, 120, 76, 3, 0xFE9807);
		if(null != messageLines && !messageLines.isEmpty())
		{
			int lineHeight = BaseCanvas.fontHeight(0);
			for(int i = firstVisibleLine; i < Math.min(messageLines.size(), firstVisibleLine + linesPerPage); i++)
				BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 0, 16, 100 + (i - firstVisibleLine) * lineHeight, 20, 0xFE9807);
		}
		if(1000 == dialogProgress)
		{
			if(firstVisibleLine > 0)
				BaseCanvas.drawSprite(graphics, 94, 120, 298);
			if(null != messageLines && firstVisibleLine + linesPerPage < messageLines.size())
				BaseCanvas.drawSprite(graphics, 91, 120, 304);
		} else
		{
			// Loading bar: the second image is clipped to 156 * progress / 1000 px, so 500 shows
			// 78 px.
			drawClipped(graphics, 119, 308, 41, 307, 156 * dialogProgress / 1000, 3, 413, 414);
			return;
		}
	}
	private void fillBackground(Graphics graphics)
	{
		graphics.setColor(0);
		// A fixed 240 by 320 area.
		graphics.fillRect(0, 0, 240, 320);
	}

	public final void showMenuItems()
	{
		toggleMenu(gameMenuItems);
	}

	public final boolean canOpen()
	{
		// Bit 0x10 of screenId blocks the menu, and screenId starts at 16, which has that
		// bit set.
		if(0 == (screenId & 0x10) && dialogDepth <= 0 && isTopFocusable())
			return true;
		return false;
	}

	public final void toggleMenu(int[] options)
	{
		// The same test guards closing, so the menu cannot be closed while a dialog is open or a
		// non-focusable state is on top.
		if(!canOpen())
			return;
		// Any question text is dropped before the menu shows.
		messageLines = null;
		this.pendingOptions = options;
		// Opening pauses, hides the soft keys and installs the menu; closing pops it and restores
		// the soft keys.
		menuOpen = !menuOpen;
		if(menuOpen)
		{
			BaseCanvas.setActive(false);
			setCommands(-1, -1);
			setMenu(pendingOptions);
			return;
		} else
		{
			closeMenu();
			restoreCommands();
			return;
		}
	}

	public final void updateMenuText()
	{
		if(menuTextOpen)
		{
			if(isBackPressed())
			{
				clearText();
				menuTextOpen = false;
			}
			// scroll(0) pages by keys but does not move auto-scrolling text.
			scroll(0);
		}
	}

	public final void paintOptions(Graphics graphics)
	{
		if(!menuOpen)
			return;
		// Text opened from the menu replaces the menu drawing.
		if(menuTextOpen)
		{
			paintList(graphics);
			return;
		}
		paintTitle(graphics, 57);
		paintMenuItems(graphics);
		// Question text of the restart, exit and info menus, over a black band.
		if(null != messageLines)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 52, 240, 74);
			BaseCanvas.drawTextLines(graphics, messageLines, 2, 120, 89, 3, 0xF99A0C);
		}
	}

	public final void paintTitle(Graphics graphics, int title)
	{
		BaseCanvas.drawSprite(graphics, 365, 120, 160);
		if(title != -1)
			BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(getString(title), 2, 230), 2, 5, 250, 6, 0);
	}

	public final void paintMenuItems(Graphics graphics)
	{
		int menuItems[] = (int[])menuStack.peek();
		// At most three items are shown. menuScroll is the first visible index and is kept so that
		// menuIndex stays on screen, e.g. menuIndex = 5 gives a window starting at 3.
		int visibleItems = Math.min(3, menuItems.length);
		// Example: with four items, menuIndex 3 and menuScroll 0, the window starts at max(0, 1) =
		// 1 and shows items 1 to 3.
		menuScroll = Math.max(menuScroll, menuIndex - visibleItems + 1);
		menuScroll = Math.min(menuScroll, menuIndex);
		for(int i = 0; i < visibleItems; i++)
		{
			int index = menuScroll + i;
			boolean selected = (index == menuIndex);
			String label = getString(menuItems[index]);
			BaseCanvas.drawText(graphics, label, 2, 12, 275 + 13 * i, 6, selected ? 0xFE9807 : 0xDB6C0A);
			if(selected)
			{
				int textWidth;
				int right;
				int top;
				int bottom;
				textWidth = BaseCanvas.stringWidth(2, label) + 4;
				top = 268 + 13 * i;
				right = 10 + textWidth - 1;
				bottom = top + 14 - 1;
				graphics.setColor(0xFE9807);
				graphics.drawLine(10, top, right, top);
				graphics.drawLine(10, top, 10, bottom);
				graphics.drawLine(10, bottom, right, bottom);
				BaseCanvas.drawSprite(graphics, 415, 10 + textWidth - 2, 275 + 13 * i);
			}
		}

		// Arrow sprites show that more items lie above or below the window.
		if(menuScroll > 0)
			BaseCanvas.drawSprite(graphics, 94, 120, 265);
		if(menuScroll + visibleItems < menuItems.length)
			BaseCanvas.drawSprite(graphics, 91, 120, 310);
	}

	public final void submitScore()
	{
		// Screen 42 shows the actionKeys stats, other screens itemIds.
		if(screenId == 42)
			statIds = actionKeys;
		else
			statIds = itemIds;
		// Commands 15 and 5 on the soft keys; dismiss restores the previous ones.
		setCommands(15, 5);
		BaseCanvas.playTrack(6);
		int score;
		// Only a better score replaces the level's stored row.
		if((score = computeScore()) > levelResults[currentLevel][0])
		{
			int newRow[];
			newRow = new int[5];
			newRow[0] = score;
			newRow[1] = counters[2];
			newRow[2] = counters[3];
			newRow[3] = counters[4];
			newRow[4] = counters[5];
			storeLevelResult(newRow);
		}
	}

	public final void dismiss()
	{
		restoreCommands();
	}

	public final void handleInput()
	{
		if(BaseCanvas.isKeyPressed(-7) || BaseCanvas.isActionPressed(8))
		{
			phase = 4;
			// While feeStatus[1] is -1, the continue key opens the purchase offer (state 7, kind
			// 1) and the level does not advance.
			if(feeStatus[1] == -1)
			{
				enterState(7, new Object[] { new Integer(1) });
				return;
			} else
			{
				// Otherwise the result closes, the next level starts through a pending switch, and
				// progress is saved.
				popState();
				advanceLevel();
				saveProgress();
				attemptCount++;
				return;
			}
		}
		if(BaseCanvas.isKeyPressed(-6))
		{
			// Key -6 asks whether to replay the level, with text 52.
			confirmTextId = 52;
			enterState(4, null);
		}
	}

	public final void paintHeader(Graphics graphics)
	{
		BaseCanvas.drawSprite(graphics, 371, 120, 160);
		BaseCanvas.drawText(graphics, getString(75), 2, 5, 152, 6, 0);
	}

	public final void paintStats(Graphics graphics)
	{
		paintHeader(graphics);
		graphics.setColor(0xB17F01);
		graphics.fillRect(0, 289, 240, 1);
		for(int i = 0; i < statIds.length; i++)
		{
			// Rows are 15 px apart from y 176, with the label on the left (VCENTER|LEFT) and the
			// value on the right (VCENTER|RIGHT). The last row is the total of best scores.
			int y = i * 15;
			BaseCanvas.drawText(graphics, getString(statIds[i]), 1, 
				9, 
				176 + y, 6, 0xEF9700);
			BaseCanvas.drawText(graphics, statLabel(statIds[i]), 1, 
				233, 
				176 + y, 10, 0xB17F01);
		}

		BaseCanvas.drawText(graphics, getString(89), 1, 9, 300, 6, 0xB17F01);
		BaseCanvas.drawText(graphics, statLabel(89), 1, 233, 300, 10, 0xB17F01);
	}

	private String statLabel(int id)
	{
		// Value text per stat row; unknown ids give an empty string.
		switch(id)
		{
		case 77: // 'M'
			return getString(79);

		case 78: // 'N'
			return getString(counters[1] <= 0 ? 80 : 79);

		case 81: // 'Q'
			return formatTime(counters[0], false, true, true, false);

		case 82: // 'R'
			return Integer.toString(counters[2]);

		case 83: // 'S'
		case 84: // 'T'
			return Integer.toString(counters[3]);

		case 85: // 'U'
			return Integer.toString(counters[4]);

		case 86: // 'V'
			// Shown as collected out of targetCount, e.g. "3/5".
			return (new StringBuffer()).append(Integer.toString(counters[5])).append("/").append(Integer.toString(targetCount)).toString();

		case 87: // 'W'
			return Integer.toString(playerUnit.stats.getMaxHealth() - playerUnit.health);

		case 88: // 'X'
			return Integer.toString(computeScore());

		case 89: // 'Y'
			return Integer.toString(sumResults(0));
		}
		return "";
	}

	public final void showFailMenu()
	{
		setMenu(failMenu);
		// Only a left soft key, command 3.
		setCommands(3, -1);
	}

	public final void closeFailMenu()
	{
		closeMenu();
		restoreCommands();
	}

	public final void paintFailMenu(Graphics graphics)
	{
		// Outlined title, then yellow-edged bands behind the menu and along the bottom.
		BaseCanvas.drawOutlinedText(graphics, getString(76), 2, 7, 67, 6, 0x133707, 0xFFFF00);
		graphics.setColor(0xFFFF00);
		graphics.fillRect(0, 74, 240, 57);
		graphics.setColor(0x133707);
		graphics.fillRect(0, 75, 240, 55);
		graphics.setColor(0xFFFF00);
		graphics.fillRect(0, 308, 240, 12);
		graphics.setColor(0x133707);
		graphics.fillRect(0, 309, 240, 11);
		int menuItems[] = (int[])menuStack.peek();
		// The selected row is drawn bright and the others dim; all three rows of failMenu fit.
		for(int i = 0; i < menuItems.length; i++)
			BaseCanvas.drawText(graphics, getString(menuItems[i]), 2, 8, 89 + 13 * i, 6, i == menuIndex ? 0xFFFF00 : 0xAC9D00);

	}

	public final void showBriefing()
	{
		// State 3, opened from the in-game menu (command 41): the current level's description,
		// paged like a text screen under the menu entry's own label.
		titleId = 41;
		optionId = -1;
		// setText resets the page and autoScroll, and updateButtons then picks the soft keys.
		setText(levelDescriptions[currentLevel]);
		updateButtons();
	}

	public final void updateBriefing(int dt)
	{
		if(isBackPressed())
		{
			popState();
			return;
		}
		scroll(dt);
	}

	public final void enterConfirm()
	{
		// State 4: a yes/no question whose text id the caller leaves in confirmTextId (52, restart,
		// from the level result).
		messageLines = BaseCanvas.wrapText(getString(confirmTextId), 2, 210);
		// Commands 8 and 9, the same yes/no pair that updateButtons uses for option screens.
		setCommands(8, 9);
	}

	public final void updateConfirm()
	{
		if(isBackPressed())
		{
			popState();
			return;
		}
		// Yes plays the level again. The question and the result close first: the pending
		// screen switch waits while a state is on top.
		if(BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7))
		{
			clearStates();
			startLevel(false);
		}
	}

	public final void paintConfirm(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 52, 240, 74);
		BaseCanvas.drawTextLines(graphics, messageLines, 2, 120, 89, 3, 0xF99A0C);
	}

	public final void parseConfig()
	{
		// stateArgs: [0] title string id, [1] text string id, [2] option id (default -1), [3]
		// screen to return to (default 17), [4] non-zero for auto-scroll. Example: {28, 47, -1,
		// 17, 1}.
		titleId = stateArgs[0];
		if(stateArgs.length > 2)
			optionId = stateArgs[2];
		else
			optionId = -1;
		if(stateArgs.length > 3)
			returnState = stateArgs[3];
		else
			returnState = 17;
		// Text 47 gets the MIDlet-Version property in its {0} slot, or 1.0 when the property is
		// missing.
		if(47 != stateArgs[1])
			setText(getString(stateArgs[1]));
		else
		{
			String applicationVersion;
			if(null == (applicationVersion = BaseCanvas.midlet.getAppProperty("MIDlet-Version")))
				applicationVersion = "1.0";
			setText(BaseCanvas.format(getString(stateArgs[1]), new Object[] {applicationVersion}));
		}
		// This must come after setText, because setText clears autoScroll and fills messageLines,
		// which scrollLength is measured from.
		if(stateArgs.length > 4 && stateArgs[4] != 0)
		{
			autoScroll = true;
			// Starting speed is 20.0 px per second, which is 1310720 in 16.16 fixed point.
			scrollSpeed = 1310720;
			scrollDistance = 0;
			// Example: 10 lines of 16 px give 160 + 184 = 344 px.
			scrollLength = BaseCanvas.toFixed(BaseCanvas.fontHeight(0) * messageLines.size() + 184);
		}
		updateButtons();
	}

	/**
	 * Shows text inside the in-game menu, drawn by paintOptions through paintList.
	 */
	public final void showMessage(int title, int text)
	{
		titleId = title;
		optionId = -1;
		returnState = 17;
		setText(getString(text));
		updateButtons();
		BaseCanvas.serviceRepaint();
	}

	public final void updateButtons()
	{
		// Yes/no screens get commands 8 and 9. Plain text gets 6 on the left only when it needs
		// more than one page and is not auto-scrolling, and 10 on the right.
		if(-1 != optionId)
		{
			setCommands(8, 9);
			return;
		}
		setCommands(messageLines.size() <= linesPerPage || autoScroll ? -1 : 6, 10);
	}

	public final void setText(String text)
	{
		if(null == text)
		{
			messageLines = null;
			return;
		} else
		{
			// The text box is 210 by 184 px; yes/no questions use font 2 and plain text uses font
			// 0.
			setItems(text, 210, 184, -1 == optionId ? 0 : 2);
			autoScroll = false;
			return;
		}
	}

	public final void clearText()
	{
		// Cleanup for text screens: states 3 and 4, and screen 18.
		messageLines = null;
		restoreCommands();
	}

	public final void handleOption(int option)
	{
		// Option 16 goes to the exit splash, 31 to name entry for a new game, 34 clears the high
		// scores and saves, and 58 resets the options and returns.
		switch(option)
		{
		case 16: // '\020'
			changeState(22, new int[] { 1 });
			return;

		case 31: // '\037'
			changeState(19, new int[] { 31 });
			return;

		case 34: // '"'
			highScores = new int[0];
			highScoreNames = new String[0];
			saveProgress();
			changeState(20, null);
			return;

		case 58: // ':'
			BaseCanvas.resetOptions();
			changeState(returnState, null);
			return;
		}
	}

	public final void updateTextScreen(int dt)
	{
		if(isBackPressed())
		{
			// Back returns to returnState, passing playMenu only when the current option id is
			// 31.
			changeState(returnState, optionId == 31 ? playMenu : null);
			return;
		}
		if(-1 != optionId)
		{
			if(BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7))
				handleOption(optionId);
			return;
		} else
		{
			scroll(dt);
			return;
		}
	}

	public final boolean isBackPressed()
	{
		// Key -6 or key -8.
		if(BaseCanvas.isKeyPressed(-6) || BaseCanvas.isKeyPressed(-8))
			return true;
		return false;
	}

	public final void scroll(int dt)
	{
		if(autoScroll)
		{
			// auto-scrolling text: up/down change the 16.16 fixed-point scroll speed
			if(BaseCanvas.isActionPressed(1))
				scrollSpeed -= 655360;
			else
			if(BaseCanvas.isActionPressed(6))
				scrollSpeed += 655360;
			scrollSpeed = Math.max(0, Math.min(scrollSpeed, 2621440));
			// scrollSpeed is a 16.16 speed in pixels per second, so 20.0 (1310720) at dt = 50 adds
			// 1.0 px (65536). At the 40.0 cap the product stays within int range only for dt up to
			// about 819 ms.
			scrollDistance += (scrollSpeed * dt) / 1000;
			// scrollLength is the full text height plus the 184 px box, so the text wraps around
			// only after it has scrolled completely out of view.
			scrollDistance %= scrollLength;
			return;
		}
		if(BaseCanvas.isActionPressed(1))
		{
			firstVisibleLine = Math.max(0, linesPerPage * (firstVisibleLine / linesPerPage - 1));
			if(firstVisibleLine + linesPerPage < messageLines.size())
				setCommandAt(0, 6);
			return;
		}
		if(BaseCanvas.isActionPressed(6) || BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7))
		{
			int next;
			// Moves one page on when more lines remain; the left label is hidden once the new page
			// is the last.
			if((next = (firstVisibleLine + linesPerPage < messageLines.size()) ? firstVisibleLine + linesPerPage : firstVisibleLine) + linesPerPage >= messageLines.size())
				setCommandAt(0, -1);
			if(next != firstVisibleLine)
				firstVisibleLine = next;
		}
	}

	public final void paintList(Graphics graphics)
	{
		BaseCanvas.drawSprite(graphics, 405, 120, 160);
		BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(getString(titleId), 2, 240), 2, 120, 76, 3, 0xFE9807);
		if(null == messageLines)
			return;
		if(autoScroll)
		{
			paintScrolling(graphics);
			return;
		}
		int lineHeight = BaseCanvas.fontHeight(0);
		int end = Math.min(messageLines.size(), firstVisibleLine + linesPerPage);
		// Yes/no questions centre their lines around y 195 with TOP|HCENTER (17); plain text
		// starts at y 103 with TOP|LEFT.
		int top = 195 - end * lineHeight / 2;
		for(int i = firstVisibleLine; i < end; i++)
		{
			if(-1 != optionId)
			{
				BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 2, 119, top + (i - firstVisibleLine) * lineHeight, 17, 0xFE9807);
				continue;
			}
			BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 0, 14, 103 + (i - firstVisibleLine) * lineHeight, 20, 0xFE9807);
		}

		if(firstVisibleLine > 0)
			BaseCanvas.drawSprite(graphics, 94, 120, 298);
		if(firstVisibleLine + linesPerPage < messageLines.size())
			BaseCanvas.drawSprite(graphics, 91, 120, 304);
	}

	public final void paintScrolling(Graphics graphics)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(14, 103, 210, 184);
		int lineHeight = BaseCanvas.fontHeight(0);
		int scrolled = BaseCanvas.fromFixed(scrollDistance);
		// Lines start at y 287, the bottom of the box, and rise by the scrolled distance; the clip
		// hides what lies outside the box.
		for(int i = 0; i < messageLines.size(); i++)
			BaseCanvas.drawText(graphics, (String)messageLines.elementAt(i), 0, 14, 287 - scrolled + lineHeight * i, 20, 0xFE9807);

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setItems(String text, int width, int height, int font)
	{
		firstVisibleLine = 0;
		// Example: height 184 with a 16 px font gives 11 lines per page.
		linesPerPage = height / BaseCanvas.fontHeight(font);
		messageLines = BaseCanvas.wrapText(text, font, width);
	}

	public final void startInput()
	{
		inputChar = '\0';
		// Offers the saved name, or default string 60 when there is none.
		textBuffer = new StringBuffer(playerName.equals("") ? getString(60) : playerName);
		inputString = textBuffer.toString();
		maxNameLength = 8;
		// With a saved name the keys are confirm (3) and delete (7). Without one no confirm label
		// is shown, and back (10) is on the right, so the first key press replaces the offered
		// text.
		setCommands(!playerName.equals("") ? 3 : -1, !playerName.equals("") ? 7 : 10);
	}

	public final void cancelInput()
	{
		textBuffer = null;
		restoreCommands();
	}
	// letters of the keys 0..9 for the name entry, in the order repeated presses give them
	private static final String[] keyLetters =
	{
		" 0", ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
	};

	public final void handleDigitKey(int key)
	{
		if(key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9)
			return;
		String letters = keyLetters[key - Canvas.KEY_NUM0];
		long now = System.currentTimeMillis();
		// The same key again within a second turns the last letter into the next one of the key.
		if(key == lastKey && '\0' != inputChar && now - lastKeyTime < 1000L)
		{
			// Example on key 2: A, then B, C, 2 and back to A, as long as presses come within a
			// second of each other.
			inputChar = letters.charAt((letters.indexOf(inputChar) + 1) % letters.length());
			textBuffer.setCharAt(textBuffer.length() - 1, inputChar);
		} else
		{
			// While nothing can be confirmed, the first letter replaces the offered name.
			if(-1 == BaseCanvas.commands[0])
				textBuffer.setLength(0);
			inputChar = '\0';
			// maxNameLength is the longest name
			if(textBuffer.length() < maxNameLength)
			{
				inputChar = letters.charAt(0);
				textBuffer.append(inputChar);
				BaseCanvas.setDialogCommands(3, 7);
			}
		}
		lastKey = key;
		lastKeyTime = now;
	}

	public final void updateTextEntry()
	{
		if(BaseCanvas.isKeyPressed(-6))
		{
			// Label 7 takes back the last letter; with the text empty the key (label 10) leaves.
			if(7 == BaseCanvas.commands[1])
			{
				// Deleting clears inputChar, so the next press starts a new letter.
				textBuffer.setLength(textBuffer.length() - 1);
				inputChar = '\0';
				if(0 == textBuffer.length())
					BaseCanvas.setDialogCommands(-1, 10);
				return;
			}
			// Back leaves to the play menu when entry started from option 31, and to the options
			// menu otherwise.
			if(31 == stateArgs[0])
				changeState(17, playMenu);
			else
				showMenuState(optionsMenu);
			return;
		}
		if(3 == BaseCanvas.commands[0] && BaseCanvas.isKeyPressed(-7))
		{
			// The name is kept only on confirm; newGame then starts at level 0 with the chosen
			// difficulty.
			playerName = textBuffer.toString();
			// Option 31 goes on into the new game, option 40 back to the options menu.
			if(31 == stateArgs[0])
				newGame(difficulty);
			else
				showMenuState(optionsMenu);
		}
	}

	public final void drawTextEntry(Graphics graphics)
	{
		BaseCanvas.drawSprite(graphics, 405, 120, 160);
		BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(getString(stateArgs[0]), 2, 240), 2, 120, 76, 3, 0xFE9807);
		String name = textBuffer.toString();
		BaseCanvas.drawText(graphics, name, 2, 120, 160, 3, 0xFE9807);
		// blinking cursor after the last letter
		if(isBlinkOn())
		{
			int height = BaseCanvas.fontHeight(2);
			graphics.setColor(0xFE9807);
			// The text is centred at 120, so its right edge is at 120 + width / 2 and the 2 px
			// cursor starts just after it.
			graphics.fillRect(121 + BaseCanvas.stringWidth(2, name) / 2, 160 - height / 2, 2, height);
		}
	}

	public final void enterHighScores()
	{
		// Label 7 (clear) is offered only while the table holds scores.
		BaseCanvas.setCommands(highScores.length > 0 ? 7 : -1, 10);
	}

	public final void updateHighScores()
	{
		if(isBackPressed())
		{
			changeState(17, null);
			return;
		}
		// Clearing asks first: option 34 of the yes/no screen clears the table and comes back here.
		if(-1 != BaseCanvas.commands[0] && BaseCanvas.isKeyPressed(-7))
			changeState(18, new int[] { 49, 54, 34, 20 });
	}

	public final void drawHighScores(Graphics graphics)
	{
		BaseCanvas.drawSprite(graphics, 405, 120, 160);
		BaseCanvas.drawTextLines(graphics, BaseCanvas.wrapText(getString(34), 2, 240), 2, 120, 76, 3, 0xFE9807);
		int lineHeight = BaseCanvas.fontHeight(2);
		// rank and name from the left, score from the right
		for(int i = 0; i < highScores.length; i++)
		{
			// Rank and name are anchored TOP|LEFT (20), the score TOP|RIGHT (24).
			BaseCanvas.drawText(graphics, (i + 1) + ". " + highScoreNames[i], 2, 14, 103 + i * lineHeight, 20, 0xFE9807);
			BaseCanvas.drawText(graphics, Integer.toString(highScores[i]), 2, 226, 103 + i * lineHeight, 24, 0xFE9807);
		}
	}


    public static int[] primaryTriple = new int[3];
    public static int[] secondaryTriple = new int[3];
    public static int[] quadValues = new int[4];
    public int stage;

    private Unit primaryObject;
    public Unit secondaryObject;


    // goal + counters
    public int curCol = 0;
    public int attempts = -1;
    public int needMenu = 0;
    public int shakeTimer;
    public int damageTaken;
    public int damageDone;
    public int bossKills;
    public int spins;
    public int comboCount;
    public int bestCombo;
    public long coins;

    // resource ids / data
    private static final short[] skyModeSprites = { 699, 697, 701 };
    private static final short[] layerSprites = { 676, 674, 675 };

    public int resultCode;
    public int[][][] goals;
    public long frameTick;
    public byte[][] goalThresholds;
    public short[][] levelColors;
    public int lvlIdx;
    /**
     * Modes 0 and 2 scroll the stripes one way or the other, and mode 1 stands still; skyTimer is
     * the time left in the mode.
     */
    private int skyMode;
    private int skyTimer;

    // per slot: cursor x, cursor y, cursor swing, spawn x, spawn y, item id,
    // frame x, frame y, frame sprite, hint sprite
    private static final short[][] slotLayout = {
        { 144, 118, 20, 145, 157, 67, 142, 165, 1110, 1105 },
        { 60, 109, 30, 61, 198, 33, 43, 213, 1107, 1103 },
        { 208, 126, 40, 209, 217, 33, 203, 230, 1108, 1104 },
        { 122, 182, 40, 121, 294, 44, 112, 285, 1109, 1102 }
    };

    // runtime counters / timers
    private int skin;
    private int roundTime;
    /**
     * Slot under the cursor, 0 to 3, indexing slotLayout and roundUnits.
     */
    private int cursorSlot;
    /**
     * Strike power, sweeping from 20 to 120; 100 or more counts as a full-power strike.
     */
    private int power;
    private int lives;
    /**
     * roundTime when the last life was lost; Integer.MAX_VALUE until then.
     */
    private int lifeLostTime;
    /**
     * Time left before a new target comes up while none is active.
     */
    private int idleTimer;
    private boolean targetActive;
    /**
     * Units of the round by slot, null once cleared. They are not in allSprites.
     */
    private Unit[] roundUnits;
    private int roundDifficulty;
    private int shakeX;
    private int shakeY;
    private int hitEffectTimer;
    private int hitEffectX;
    private int hitEffectY;
    private int blinkTimer;

    private Vector dialogLines;
    /**
     * Offer text and its kind: 0 buys level select and 1 activates the game. The kind also indexes
     * feeStatus when saved.
     */
    private static String dialogText = "";
    private static int dialogKind = 0;
    /**
     * Number of SMS sent for the two-message activation, stored in the record store named by
     * recordName.
     */
    public static int[] smsCounts = { 0 };
    public static String recordName = "smsCount_res";
    public static QQSMS smsService = null;
    /**
     * Holds the result of the last sendFeeRequest; finishSending reports success when it is true.
     */
    public static boolean debug = false;

    private void drawSky( Graphics graphics )
    {
        // offset cycles from 0 to 11 with frameTick, and band flips every 12 ticks, so the bands
        // appear to move.
        int offset = (int) ( frameTick % 12L );
        int band = (int) ( frameTick / 12L % 2L );
        BaseCanvas.bandFromA[0] = levelColors[lvlIdx][1];
        BaseCanvas.bandFromA[1] = levelColors[lvlIdx][2];
        BaseCanvas.bandFromA[2] = levelColors[lvlIdx][3];
        BaseCanvas.bandToA[0] = levelColors[lvlIdx][4];
        BaseCanvas.bandToA[1] = levelColors[lvlIdx][5];
        BaseCanvas.bandToA[2] = levelColors[lvlIdx][6];
        BaseCanvas.bandFromB[0] = levelColors[lvlIdx][7];
        BaseCanvas.bandFromB[1] = levelColors[lvlIdx][8];
        BaseCanvas.bandFromB[2] = levelColors[lvlIdx][9];
        BaseCanvas.bandToB[0] = levelColors[lvlIdx][10];
        BaseCanvas.bandToB[1] = levelColors[lvlIdx][11];
        BaseCanvas.bandToB[2] = levelColors[lvlIdx][12];
        int top = projectY( 0, 0, 0 );
        // Bands start at depth 12 + offset and step by 12 in fixed point, stopping at the depth
        // limit or the screen bottom. Each band spans the projected width at its depth, centred at
        // x 120.
        int depth = BaseCanvas.toFixed( 12 + offset );
        int bottom;
        for ( ;
              ( top < 320 ) && ( depth < 11141120 );
              top = bottom, depth += BaseCanvas.toFixed( 12 ) )
        {
            int width = projectX( 491520, depth, 0 )
                        - projectX( -491520, depth, 0 );
            bottom = projectY( 0, depth, 0 );

            // Alternate bands use the two colour ramps, each interpolated by depth.
            graphics.setColor( ( 0 == band++ % 2 )
                               ? combineChannels( BaseCanvas.bandFromA,
                                                  BaseCanvas.bandToA, 0, 11141120,
                                                  depth )
                               : combineChannels( BaseCanvas.bandFromB,
                                                  BaseCanvas.bandToB, 0, 11141120,
                                                  depth ) );
            graphics.fillRect( 120 - width / 2, top,
                               width, bottom - top );
        }
        short sprite = skyModeSprites[skyMode];
        // Outside mode 1, the previous sprite id shows in the first and last 200 ms of the 5000 ms
        // mode.
        if ( ( skyMode != 1 )
             && ( ( skyTimer < 200 ) || ( skyTimer > 4800 ) ) )
        {
            sprite--;
        }
        BaseCanvas.drawSprite( graphics, sprite, 120, 160 );
    }

    private void drawStripes( Graphics graphics )
    {
        for ( int layer = 0; layer < 3; layer++ )
        {
            short width = BaseCanvas.spriteWidth( layerSprites[layer] );
            // Enough tiles to cover the 240 px screen plus a tile on each side.
            int count = 260 / width + 2;
            int shift = ratios[layer] * scrollOffset / 1000;
            // x is moved into (-width, 0] and then 10 px left. Example: width 100 and shift 250
            // give 50, then -50, then -60, and 4 tiles reach x 340.
            int x = shift % width;
            if ( x > 0 )
            {
                x -= width;
            }
            x -= 10;
            int index = 0;
            while ( index < count )
            {
                BaseCanvas.drawSprite( graphics, layerSprites[layer], x + width * index, 160 );
                index++;
            }
        }
    }

    private void updateMode( int delta )
    {
        // Mode 0 adds delta, mode 1 adds nothing, and mode 2 subtracts delta.
        scrollOffset += delta * ( 1 - skyMode );
        if ( ( skyTimer -= delta ) > 0 )
        {
            return;
        }
        // After 2500 ms standing still, a random direction runs for 5000 ms.
        if ( skyMode == 1 )
        {
            skyMode = ( BaseCanvas.random( 2 ) == 0 ) ? 0 : 2;
            skyTimer = 5000;
        }
        else
        {
            skyMode = 1;
            skyTimer = 2500;
        }
    }

    public final int combineChannels( int[] from, int[] to, int min, int max, int value )
    {
        int color = 0;
        for ( int channel = 0; channel < 3; channel++ )
        {
            // Red, green and blue land at bits 16, 8 and 0.
            color |= BaseCanvas.interpolate( from[channel], to[channel], min, max, value ) << 8 * ( 2 - channel );
        }
        return color;
    }

    private boolean goalsMet( boolean upperTier )
    {
        // Columns 0 and 2 hold the lower tier's cleared and health percentages, and columns 1 and
        // 3 hold the upper tier's.
        byte clearedGoal = upperTier ? goalThresholds[lvlIdx][1] : goalThresholds[lvlIdx][0];
        byte healthGoal = upperTier ? goalThresholds[lvlIdx][3] : goalThresholds[lvlIdx][2];
        int flaggedCount = 0;
        for ( int index = 0; index < goals[lvlIdx].length; index++ )
        {
            ObjectTemplate item;
            if ( ( ( item = getUnitType( goals[lvlIdx][index][2] ) ) != null ) && item.hasBitMask( 128 ) )
            {
                flaggedCount++;
            }
        }
        // Example: 3 cleared of 4 flagged goals gives 75. At least one goal entry must have bit
        // 128, because the count divides.
        int clearedPercent = 100 * counters[2] / flaggedCount;
        int healthPercent = 100 * playerUnit.health / playerUnit.stats.getMaxHealth();
        if ( ( clearedPercent >= clearedGoal ) && ( healthPercent >= healthGoal ) )
        {
            return true;
        }
        return false;
    }

    public final void startRound( int difficulty, int skin )
    {
        // Entered through command 30. All four slots get a unit and the cursor starts at a random
        // slot.
        this.roundDifficulty = difficulty;
        this.skin = skin;
        roundTime = 0;
        cursorSlot = BaseCanvas.random( 4 );
        lives = 4;
        lifeLostTime = Integer.MAX_VALUE;
        idleTimer = 1000;
        targetActive = false;
        createUnits();
        hitEffectTimer = 200;
        // Pop-up time is BaseCanvas.limit of difficulty setting 5 and 4500, less 700 per
        // difficulty step.
        Unit.popUpTime = BaseCanvas.limit( getDifficultyValue( 5 ), 4500 ) - 700 * difficulty;
        // Command 12 goes on the left soft key, and the round then runs as state 5.
        setCommands( 12, -1 );
        enterState( 5, null );
    }

    public final void endRound()
    {
        roundUnits = null;
        // roundUnits is dropped before playerUnit.die(); defeat is reported only when lives ran
        // out, not when all roundUnits were cleared.
        if ( lives <= 0 )
        {
            playerUnit.die();
        }
        BaseCanvas.clearKeys();
        restoreCommands();
        popState();
    }

    public final void updateRound( int delta )
    {
        roundTime += delta;
        hitEffectTimer += delta;
        blinkTimer = ( blinkTimer + delta ) % 500;
        boolean allCleared = true;
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( roundUnits[slot] != null )
            {
                allCleared = false;
                break;
            }
        }
        // The round ends once every slot is empty, or 500 ms after the last life is lost, which
        // lets the last shake show.
        boolean gameOver = ( lives <= 0 ) && ( roundTime - lifeLostTime > 500 );
        if ( !allCleared && !gameOver )
        {
            int period = 1200 - 200 * roundDifficulty;
            // Triangle wave. At difficulty 0 the period is 1200 ms, so power is 120 at 0 ms, 20 at
            // 1200 ms and 120 again at 2400 ms.
            power = Math.abs( roundTime % ( period * 2 ) - period ) * 100 / period + 20;
            // Opening the menu returns at once, so roundUnits, idle timer and shake are not advanced in
            // that frame.
            if ( BaseCanvas.isKeyPressed( -7 ) )
            {
                showMenuItems();
                return;
            }
            // Keys map to slots as 1 to slot 0, 2 to slot 1, 5 to slot 2 and 6 to slot 3, matching
            // the row order of slotLayout.
            if ( BaseCanvas.isActionPressed( 8 ) )
            {
                strike();
            }
            else if ( BaseCanvas.isActionPressed( 1 ) )
            {
                cursorSlot = 0;
            }
            else if ( BaseCanvas.isActionPressed( 6 ) )
            {
                cursorSlot = 3;
            }
            else if ( BaseCanvas.isActionPressed( 2 ) )
            {
                cursorSlot = 1;
            }
            // RIGHT is checked on its own, so it wins over UP, DOWN or LEFT in the same frame.
            if ( BaseCanvas.isActionPressed( 5 ) )
            {
                cursorSlot = 2;
            }
            for ( int slot = 0; slot < 4; slot++ )
            {
                if ( roundUnits[slot] != null )
                {
                    roundUnits[slot].update( delta );
                }
            }
            // Without an active target, a random remaining unit is woken once idleTimer drops
            // below 0.
            if ( !targetActive )
            {
                idleTimer -= delta;
                if ( idleTimer < 0 )
                {
                    activateRandomUnit();
                }
            }
            if ( shakeTimer > 0 )
            {
                shakeX = BaseCanvas.random( 10 ) - 5;
                shakeY = BaseCanvas.random( 10 ) - 5;
                shakeTimer -= delta;
                return;
            }
            shakeX = 0;
            shakeY = 0;
            return;
        }
        endRound();
    }

    public final void resetIdleTimer()
    {
        idleTimer = 1000;
        targetActive = false;
    }

    public final void loseLife()
    {
        // Called from outside for a missed unit; 500 ms of shake follow.
        lives--;
        lifeLostTime = roundTime;
        shakeTimer = 500;
    }

    public final void onUnitCleared( Unit unit )
    {
        // Counts the cleared unit and frees its slot; the next target comes after a fresh 1000 ms.
        counters[2]++;
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( roundUnits[slot] == unit )
            {
                roundUnits[slot] = null;
                break;
            }
        }
        idleTimer = 1000;
        targetActive = false;
    }

    public final void drawRound( Graphics graphics )
    {
        // Only the board, the roundUnits and the hit effect are shaken. The translation is undone
        // before the cursor and life icons, so those stay still.
        graphics.translate( shakeX, shakeY );
        BaseCanvas.drawSprite( graphics, 1106 + skin, 120, 160 );
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( roundUnits[slot] != null )
            {
                roundUnits[slot].paint( graphics, (byte) 1 );
            }
            BaseCanvas.drawSprite( graphics, slotLayout[slot][8] + skin, slotLayout[slot][6], slotLayout[slot][7] );
        }
        if ( hitEffectTimer < 200 )
        {
            short[] frames = BaseCanvas.getAnimation( 91 )[0];
            // The frame index frames.length * timer / 200 stays in range, because timer is below
            // 200 here.
            BaseCanvas.drawSprite( graphics, frames[frames.length * hitEffectTimer / 200], hitEffectX, hitEffectY );
        }
        graphics.translate( -shakeX, -shakeY );
        drawCursor( graphics );
        for ( int life = 0; life < 4; life++ )
        {
            // Life icons run from the right at x 223 in 12 px steps; lost lives show sprite 1115.
            BaseCanvas.drawSprite( graphics, 1115 + ( life >= lives ? 0 : 1 ), 223 - 12 * life, 302 );
        }
    }

    private void createUnits()
    {
        roundUnits = new Unit[4];
        for ( int slot = 0; slot < 4; slot++ )
        {
            createUnit( slot );
        }
    }

    private void createUnit( int slot )
    {
        ObjectTemplate item = getUnitType( slotLayout[slot][5] );
        // Created with uid -1 and kept out of allSprites, so triggers and hit tests do not see it.
        Unit unit = new Unit( item, -1 );
        unprojectTo( slotLayout[slot][3], slotLayout[slot][4], unit.position );
        unit.setState( 11 );
        unit.updateAnim( 0 );
        roundUnits[slot] = unit;
    }

    private void activateRandomUnit()
    {
        // At least one slot is filled here, because updateRound ends the round once every slot is
        // empty.
        Vector vector = new Vector();
        for ( int slot = 0; slot < 4; slot++ )
        {
            if ( roundUnits[slot] != null )
            {
                vector.addElement( roundUnits[slot] );
            }
        }
        ( (Unit) vector.elementAt( BaseCanvas.random( vector.size() ) ) ).resetTimer();
        targetActive = true;
    }

    private void strike()
    {
        // A strike counts only on a unit in state 1; the hit effect then shows at the cursor for
        // 200 ms.
        if ( ( roundUnits[cursorSlot] != null ) && ( roundUnits[cursorSlot].getState() == 1 ) )
        {
            roundUnits[cursorSlot].takeStrike( power );
            if ( power >= 100 )
            {
                counters[4]++;
            }
            hitEffectTimer = 0;
            hitEffectX = cursorX();
            hitEffectY = cursorY();
            BaseCanvas.playSound( 12 );
            return;
        }
    }

    private void drawCursor( Graphics graphics )
    {
        int readySlot;
        // first slot whose unit is up
        for ( readySlot = 0;
              readySlot < 4 && ( roundUnits[readySlot] == null || roundUnits[readySlot].getState() != 1 );
              readySlot++ )
        {
        }
        int x = cursorX();
        int y = cursorY();
        int sprite = 1117;
        // Sprite 1118 marks full power over the slot whose unit is up.
        if ( ( power >= 100 ) && ( cursorSlot == readySlot ) )
        {
            sprite++;
        }
        BaseCanvas.drawSprite( graphics, sprite, x, y );
        // When the cursor is elsewhere, the ready slot's hint blinks at the cursor for 250 ms of
        // every 500.
        if ( ( readySlot < 4 ) && ( cursorSlot != readySlot ) && ( blinkTimer < 250 ) )
        {
            BaseCanvas.drawSprite( graphics, slotLayout[readySlot][9], x, y );
        }
    }

    private int cursorX()
    {
        return slotLayout[cursorSlot][0];
    }

    private int cursorY()
    {
        // The cursor rises as power grows: slot 0 is at y 118 + 20 * 100 / 100 = 138 at power 20,
        // and at 118 at power 120.
        return slotLayout[cursorSlot][1] + slotLayout[cursorSlot][2] * ( 120 - power ) / 100;
    }

    public final void enterNotice()
    {
        // The notice hides the soft keys; exitNotice restores them and unpauses.
        setCommands( -1, -1 );
    }

    public final void exitNotice()
    {
        restoreCommands();
        BaseCanvas.setPaused( false );
    }

    public final void updateNotice()
    {
        if ( !BaseCanvas.isActionPressed( 8 ) )
        {
            return;
        }
        popState();
        // Keys are cleared so the FIRE press does not also act on what lies beneath.
        BaseCanvas.clearKeys();
    }

    public final void drawNotice( Graphics graphics )
    {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        // Black screen with string 152 centred.
        BaseCanvas.drawTextLines( graphics, BaseCanvas.wrapText( getString( 152 ), 2, 240 ), 2, 120, 160, 3, 16777215 );
    }

    private final String getIllusDescript( int kind )
    {
        String string = "";
        // Kind 0 is the level select offer. Kind 1 is the activation offer, whose price text
        // depends on the fee mode; in mode 0, once messages have been sent, it shows how many were
        // sent and that 2 minus that number remain.
        switch ( kind )
        {
        case 0:
            string = ( new StringBuffer() ).append( "不想循规蹈矩？想领略后面的精彩？选择关卡功能，你不容错过！" ).append( "\n只需信息费2元\n需发送一条短信\n2元/条（不含通信费）" ).toString();
            break;
        case 1:
            string = "干的漂亮，我们决定全力的支持你。激活正版游戏，你将书写新的传奇";
            if ( smsService.getFeeMode() == 1 )
            {
                string = ( new StringBuffer() ).append( string ).append( "\n只需信息费4元\n需发送一条短信\n4元/条（不含通信费）" ).toString();
            }
            if ( smsService.getFeeMode() == 0 )
            {
                loadSmsCounts();
                if ( smsCounts[0] != 0 )
                {
                    string = ( new StringBuffer() ).append( "已发送" ).append( smsCounts[0] ).append( "条短信，还需发送" ).append( 2 - smsCounts[0] ).append( "条" ).toString();
                    break;
                }
                string = ( new StringBuffer() ).append( string ).append( "\n只需信息费4元\n需发送两条短信\n2元/条（不含通信费）" ).toString();
            }
            break;
        default:
            break;
        }
        return string;
    }

    private void handleImageSend( Object[] objects )
    {
        // State 7 setup: the kind picks the offer text, numbered placeholders are filled, and
        // commands 3 and 10 are offered.
        dialogKind = ( (Integer) objects[0] ).intValue();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append( getIllusDescript( dialogKind ) );
        replacePlaceholder( stringBuffer, 2, "2" );
        replacePlaceholder( stringBuffer, 1, "1" );
        replacePlaceholder( stringBuffer, 2, "2" );
        dialogText = stringBuffer.toString();
        setCommands( 3, 10 );
        dialogLines = BaseCanvas.wrapText( dialogText, 2, 240 );
    }

    private final void sendingText()
    {
        // State 9 setup: every branch shows the same sending text, and the soft keys are hidden
        // while it shows.
        System.gc();
        StringBuffer stringBuffer = new StringBuffer();
        if ( dialogKind == 1 )
        {
            if ( smsService.getFeeMode() == 0 )
            {
                loadSmsCounts();
                stringBuffer.append( "发送短信中" );
            }
            else
            {
                stringBuffer.append( "发送短信中" );
            }
        }
        else
        {
            stringBuffer.append( "发送短信中" );
        }
        setCommands( -1, -1 );
        dialogText = stringBuffer.toString();
        dialogLines = BaseCanvas.wrapText( dialogText, 2, 240 );
    }

    private final void drawSmsPrompt( Graphics graphics )
    {
        BaseCanvas.drawSprite( graphics, 405, 120, 160 );
        BaseCanvas.drawTextLines( graphics, dialogLines, 2, 120, 90, 3, 16291075 );
    }

    private final void finishSending()
    {
        // debug holds the send result from updateFeeState; result 1 means success and 2 failure,
        // and phase follows it.
        int result = debug ? 1 : 2;
        phase = result == 1 ? 1 : 2;
        try
        {
            // Blocks the calling update thread for a second while the sending text stays on
            // screen.
            Thread.sleep( 1000L );
        }
        catch ( InterruptedException interruptedException )
        {
            interruptedException.printStackTrace();
        }
        popState();
        // A successful send is counted and saved before the result state opens.
        if ( debug )
        {
            smsCounts[0]++;
            saveSmsCounts();
        }
        enterState( 8, new Object[] { new Integer( result ) } );
    }

    private final void handleSmsResult( Object[] objects )
    {
        System.gc();
        StringBuffer stringBuffer = new StringBuffer();
        // Result 1 with kind 1 in fee mode 0 either asks for the second message or confirms
        // activation; other successes confirm; result 2 offers a retry.
        switch ( ( (Integer) objects[0] ).intValue() )
        {
        case 1:
            if ( dialogKind == 1 )
            {
                if ( smsService.getFeeMode() == 0 )
                {
                    loadSmsCounts();
                    if ( smsCounts[0] < 2 )
                    {
                        stringBuffer.append( "已成功发送" + smsCounts[0]
                                             + "条短信\n还需发送" + ( 2 - smsCounts[0] ) + "条才可以进行游戏\n点击确定发送第二条短信" );
                        setCommands( 3, 10 );
                    }
                    else
                    {
                        stringBuffer.append( "激活成功，谢谢使用" );
                        setCommands( 3, -1 );
                    }
                }
                else
                {
                    stringBuffer.append( "激活成功，谢谢使用" );
                    setCommands( 3, -1 );
                }
            }
            else
            {
                stringBuffer.append( "激活成功，谢谢使用" );
                setCommands( 3, -1 );
            }
            break;
        case 2:
            stringBuffer.append( "发送失败，重新发送" );
            setCommands( 3, 10 );
            break;
        default:
            break;
        }
        dialogText = stringBuffer.toString();
        dialogLines = BaseCanvas.wrapText( dialogText, 2, 240 );
    }

    private final void drawWinState( Graphics graphics )
    {
        BaseCanvas.drawSprite( graphics, 405, 120, 160 );
        BaseCanvas.drawTextLines( graphics, dialogLines, 2, 120, 90, 3, 16291075 );
    }

    private final void handleAutoSave()
    {
        // State 8 keys. Phase 2, after a failure: key -7 retries from the confirmation in state 7,
        // and key -6 closes.
        switch ( phase )
        {
        case 2:
            if ( BaseCanvas.isKeyPressed( -7 ) )
            {
                popState();
                phase = 4;
                enterState( 7, new Object[] { new Integer( dialogKind ) } );
            }
            else
            {
                if ( BaseCanvas.isKeyPressed( -6 ) )
                {
                    popState();
                    BaseCanvas.clearKeys();
                }
            }
            break;
        case 1:
            // Phase 1, after a send: for kind 1 in fee mode 0 with fewer than two messages, key -7
            // starts the next send. Otherwise key -7 closes this state and the result screen below
            // it, moves on a level, and saves progress and purchase flags. For kind 0 it opens
            // level select.
            if ( dialogKind == 1 )
            {
                if ( smsService.getFeeMode() == 0 )
                {
                    loadSmsCounts();
                    if ( smsCounts[0] < 2 )
                    {
                        if ( BaseCanvas.isKeyPressed( -7 ) )
                        {
                            popState();
                            popState();
                            phase = 4;
                            enterState( 7, new Object[] { new Integer( dialogKind ) } );
                        }
                        else
                        {
                            if ( BaseCanvas.isKeyPressed( -6 ) )
                            {
                                popState();
                            }
                        }
                    }
                    else if ( BaseCanvas.isKeyPressed( -7 ) )
                    {
                        popState();
                        popState();
                        advanceLevel();
                        saveProgress();
                        saveRecord();
                    }
                }
                else if ( BaseCanvas.isKeyPressed( -7 ) )
                {
                    popState();
                    popState();
                    advanceLevel();
                    saveProgress();
                    saveRecord();
                }
            }
            else if ( BaseCanvas.isKeyPressed( -7 ) )
            {
                BaseCanvas.clearKeys();
                popState();
                popState();
                enterLevelSelect();
                saveRecord();
            }
            else if ( BaseCanvas.isKeyPressed( -6 ) )
            {
                popState();
            }
            break;
        default:
            break;
        }
    }

    private void drawSendingState( Graphics graphics )
    {
        BaseCanvas.drawSprite( graphics, 405, 120, 160 );
        BaseCanvas.drawTextLines( graphics, dialogLines, 2, 120, 90, 3, 16291075 );
    }

    public static final void saveSmsCounts()
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );
        RecordStore recordStore = null;
        try
        {
            // Writes smsCounts, then replaces the record store so the data becomes its first
            // record, which MIDP numbers 1.
            BaseCanvas.writeIntArray( dataOutputStream, smsCounts );
        }
        catch ( IOException ioexception )
        {
            ioexception.printStackTrace();
        }
        try
        {
            RecordStore.deleteRecordStore( recordName );
        }
        catch ( Exception exception )
        {
        }
        byte[] bs = byteArrayOutputStream.toByteArray();
        try
        {
            recordStore = RecordStore.openRecordStore( recordName, true );
            recordStore.addRecord( bs, 0, bs.length );
            recordStore.closeRecordStore();
        }
        catch ( Exception exception )
        {
            return;
        }
        finally
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch ( RecordStoreNotOpenException recordstorenotopenexception )
            {
                recordstorenotopenexception.printStackTrace();
            }
            catch ( RecordStoreException recordstoreexception )
            {
                recordstoreexception.printStackTrace();
            }
        }
    }

    public static final void loadSmsCounts()
    {
        try
        {
            // Reads record 1; a missing record or store leaves smsCounts unchanged.
            RecordStore recordStore = RecordStore.openRecordStore( recordName, true );
            byte[] bs = null;
            try
            {
                bs = recordStore.getRecord( 1 );
            }
            catch ( Exception exception )
            {
            }
            recordStore.closeRecordStore();
            if ( null != bs )
            {
                DataInputStream datainputstream = new DataInputStream( new ByteArrayInputStream( bs ) );
                smsCounts = BaseCanvas.readIntArray( datainputstream );
                datainputstream.close();
            }
        }
        catch ( Exception exception )
        {
        }
    }

    private void handlePendingInput()
    {
        // State 7 keys. Phase 4 waits: key -7 sends through updateFeeState and shows state 9, and
        // key -6 cancels. Phases 1 and 2 go straight to the result state 8.
        switch ( phase )
        {
        case 1:
            popState();
            popState();
            enterState( 8, new Object[] { new Integer( 1 ) } );
            saveRecord();
            saveProgress();
            // attemptCount is a byte, so it wraps to -128 after 127.
            attemptCount++;
            return;
        case 2:
            popState();
            popState();
            enterState( 8, new Object[] { new Integer( 2 ) } );
            return;
        case 4:
            if ( BaseCanvas.isKeyPressed( -7 ) )
            {
                updateFeeState();
                popState();
                enterState( 9, new Object[] { new Integer( 2 ) } );
                return;
            }
            if ( BaseCanvas.isKeyPressed( -6 ) )
            {
                popState();
            }
            break;
        default:
            break;
        }
    }

	public static int[] pointA = new int[3];
	public static int[] pointB = new int[3];
	public static int[] pointC = new int[3];
	public static int[] quad = new int[4];
	public int lastViewX;
	/**
	 * Rows used by projectPoint when flag 0x1000 sends the camera centre through it.
	 */
	public int[][] projectionTable = new int[15][3];
	public static boolean sortMode;
	/**
	 * Arguments for the pending screen switch; hasStateChanged compares them with stateArgs by
	 * reference.
	 */
	public int[] pendingArgs = null;
	public int[] slotValues;
	public Stack history = new Stack();
	private static final int[][] colorTable = { { 2000, 0, 1123, 153, 16777215 } };
	/**
	 * Perspective parameters. The projection methods switch to perspective only when
	 * activeProjection is this array itself.
	 */
	public static final int[] perspectiveProjection = { 39321600, 11141120, 216268800, 139 };
	public int extraOffset;
	public int[][][] reelPaytable;
	public byte[][] byteGrid;
	private int auxValue;
	/**
	 * Purchase flags per dialogKind: -1 until bought, then set to the kind by saveRecord. [0]
	 * opens level select and [1] lets the campaign continue.
	 */
	private static int[] feeStatus = { -1, -1, -1 };
	public static String smsNumber;
	public static String smsContent;
	/**
	 * Channel ids passed to the SMS service for the kind 1 and kind 0 fee codes.
	 */
	public static int channelPrimary = 1;
	public static int channelSecondary = 2;
	/**
	 * Depth key for the next queueDraw; -1 means use the draw's y.
	 */
	public static int sortKey = -1;

	private void updateFeeState() {
		if(smsService == null) {
			return;
		}
		// dialogKind selects between the two request variants in both modes; other modes send
		// nothing.
		int feeMode;
		// Fee mode 0 builds the message from the service's fields, with a code per kind. Mode 1
		// asks the service for number and content per channel, and sends nothing when it gets
		// none.
		switch(feeMode = smsService.getFeeMode()) {
		case 0:
			debug = false;
			if(dialogKind == 1) {
				smsNumber = "1066622603";
				smsContent = "1 175 002 z600 " + smsService.getChannelFirst() + " " + smsService.getChannelSecond() + " " + smsService.getInterChannel() + " " + smsService.getTerm() + " " + smsService.getQQ() + " 01 01 z600 ";
				debug = sendFeeRequest(smsNumber, smsContent);
				return;
			}
			debug = false;
			smsNumber = "1066622603";
			smsContent = "1 175 002 z600 " + smsService.getChannelFirst() + " " + smsService.getChannelSecond() + " " + smsService.getInterChannel() + " " + smsService.getTerm() + " " + smsService.getQQ() + " 03 02 z600 ";
			debug = sendFeeRequest(smsNumber, smsContent);
			return;
		case 1:
			if(dialogKind == 1) {
				String[] feeCode;
				if((feeCode = smsService.getDoFeeCode(channelPrimary, 175)) == null) {
					return;
				}

				smsNumber = feeCode[1];
				smsContent = feeCode[0];
			} else {
				String[] feeCode;
				if((feeCode = smsService.getDoFeeCode(channelSecondary, 175)) == null) {
					return;
				}

				smsNumber = feeCode[1];
				smsContent = feeCode[0];
			}

			if(smsNumber != null && smsContent != null) {
				debug = false;
				debug = sendFeeRequest(smsNumber, smsContent);
				break;
			}
			return;
		default:
			break;
		}
	}

	private void releaseList() {
		// Cleanup for states 7, 8 and 9: the text goes and the soft keys come back.
		this.dialogLines = null;
		this.restoreCommands();
	}

	private final void loadRecord() {
		try {
			// Reads feeStatus from record 1 of its store; failures keep the defaults.
			RecordStore store = RecordStore.openRecordStore("sms_record", true);
			byte[] data = null;

			try {
				data = store.getRecord(1);
			} catch (Exception e) {
			}

			store.closeRecordStore();
			if(null != data) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				feeStatus = readIntArray(in);
				in.close();
			}
		} catch (Exception e) {
		}

	}

	private final void saveRecord() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		RecordStore store = null;
		// Marks the current slot before writing; dialogKind must index the three-slot array.
		feeStatus[dialogKind] = dialogKind;

		try {
			writeIntArray(out, feeStatus);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			RecordStore.deleteRecordStore("sms_record");
		} catch (Exception e) {
		}

		byte[] data = bytes.toByteArray();

		try {
			store = RecordStore.openRecordStore("sms_record", true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

		}

	}

	private boolean sendFeeRequest(String number, String content) {
		// Returns true for any number and content, so updateFeeState leaves debug true after every
		// send it makes.
		return true;
	}

	// Replaces every "{n}" token (up to three digits) whose number equals index with the given text.
	public static final void replacePlaceholder(StringBuffer buffer, int index, String text) {
		for(int pos = 0; pos < buffer.length(); ++pos) {
			if(buffer.charAt(pos) == '{') {
				int number = 0;
				int cursor = pos + 1;

				// Reads up to three digits after '{'; a digit value of 77 is '}' minus '0'.
				// Example: "{2}" with index 2 and text "2" deletes the three characters, inserts
				// the text, and the scan continues after it.
				while(cursor < pos + 4 && cursor < buffer.length()) {
					int digit = buffer.charAt(cursor) - 48;
					if(digit >= 0 && digit < 10) {
						number = number * 10 + digit;
						++cursor;
					} else {
						if(digit == 77 && number == index) {
							buffer.delete(pos, cursor + 1);
							buffer.insert(pos, text);
							pos += text.length() - 1;
						}
						break;
					}
				}
			}
		}

	}

	public final void onUpdate(int tick) {
		BaseCanvas.tickBase(tick);
		// Keys reach the top state only when no dialog is open.
		if(0 == this.dialogDepth) {
			this.updateState(tick);
		}

		// Fades and unit updates run only on level screens with no menu, dialog or state shown.
		if(!this.menuOpen && 0 == this.dialogDepth && !this.isTopInteractive() && 0 == (0x10 & screenId)) {
			this.updateFade(tick);
			this.notifySprites(tick);
		}

		// On level screens, key -7 with command 12 on the left opens the in-game menu.
		if(!this.menuOpen && this.dialogDepth == 0 && (0x20 & screenId) != 0 && BaseCanvas.isKeyPressed(-7) && super.commands[0] == 12) {
			BaseCanvas.clearKeys();
			this.showMenuItems();
		}

		// The world advances only with no state on top and flag 0x80000 clear. updateScreen still
		// runs with a dialog open, because it pages the dialog.
		if(this.menuOpen) {
			this.updateMenuText();
		} else if(!this.isTopInteractive() && (this.flags & 0x80000) == 0) {
			if(0 == this.dialogDepth) {
				this.updateProjectiles(tick);
				updateEffects(tick);
				this.updateTimers(tick);
			}

			this.updateScreen(tick);
		}

		this.updateMessageTimer(tick);
		if(!this.menuOpen) {
			this.updateCenter(false);
			this.updateView(tick, true);
			if(Math.abs(this.viewX - this.lastViewX) > 40 || Math.abs(this.viewY - this.lastViewY) > 40) {
				this.units.removeAllElements();
				int centerX = this.viewX + BaseCanvas.screenWidth / 2;
				int centerY = this.viewY + BaseCanvas.screenHeight / 2;
				int size = this.allSprites.size();

				for(int idx = 0; idx < size; ++idx) {
					Unit unit = (Unit)this.allSprites.elementAt(idx);
					if(0 != (unit.stats.flags & 0x40)) {
						this.units.addElement(unit);
					} else {
						unit.getPosition(pointA, 1);
						int distX = Math.abs(pointA[0] - centerX) - BaseCanvas.screenWidth / 2;
						int distY = Math.abs(pointA[1] - centerY) - BaseCanvas.screenHeight / 2;
						if(distX <= 90 && distY <= 90) {
							unit.flags &= ~0x40;
							this.units.addElement(unit);
						} else {
							unit.flags |= 0x40;
						}
					}
				}

				this.updateInView(centerX, centerY);
				this.lastViewX = this.viewX;
				this.lastViewY = this.viewY;
			}
		}

	}

	public final void onPostUpdate(int tick) {
		if(-1 != this.menuCommand) {
			this.executeCommand(this.menuCommand);
			this.menuCommand = -1;
		}

		if(this.isTopFocusable() && this.hasStateChanged()) {
			this.changeState(this.nextScreenId, this.pendingArgs);
		}

	}

	public final void notifySprites(int tick) {
		if((this.flags & 0x20000) != 0) {
			return;
		}

		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			((Unit)units.elementAt(idx)).update(tick);
		}

	}

	public final void updateCenter(boolean force) {
		if(!force && (this.flags & 0x10000) != 0) {
			return;
		}

		int centerX = this.viewCenterX - this.shakeOffsetX;
		int centerY = this.viewCenterY - this.shakeOffsetY;
		int totalWeight = 0;
		pointA[0] = 0;
		pointA[1] = 0;
		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			Unit unit;
			byte weight;
			if((weight = (unit = (Unit)units.elementAt(idx)).kind) != 0) {
				unit.getPosition(pointB, 2);
				pointA[0] += weight * pointB[0];
				pointA[1] += weight * pointB[1];
				totalWeight += weight;
			}
		}

		if(totalWeight != 0) {
			centerX = pointA[0] / totalWeight;
			centerY = pointA[1] / totalWeight;
		}

		if((this.flags & 0x1000) != 0) {
			pointA[0] = centerX;
			pointA[1] = centerY;
			BaseCanvas.projectPoint(this.projectionTable, pointA, pointB, force);
			centerX = pointB[0];
			centerY = pointB[1];
		}

		this.viewCenterX = centerX + this.shakeOffsetX;
		this.viewCenterY = centerY + this.shakeOffsetY;
	}

	public final void recenter() {
		this.updateCenter(true);
		this.updateView(0, true);
	}

	public final void updateView(int tick, boolean onlyIfChanged) {
		int x = projectX(this.viewCenterX, this.viewCenterY, 65536) - this.viewWidth / 2;
		int y = projectY(this.viewCenterX, this.viewCenterY, 65536) - this.viewHeight / 2;
		if(x != this.viewX || y != this.viewY || !onlyIfChanged) {
			this.viewX = x;
			this.viewY = y;
		}

	}

	/**
	 * Returns false without drawing the scene while not loaded, or while a screen switch is
	 * pending under a non-interactive top state.
	 */
	public final boolean renderScene(Graphics graphics) {
		if(!this.languageChosen) {
			this.paintLanguageMenu(graphics);
			return false;
		}

		if(this.dialogDepth == 0 && 0 == (this.flags & 0x100000)) {
			if(!this.isTopInteractive() && this.hasStateChanged()) {
				return false;
			}

			if(!this.hasModalState()) {
				this.paintBackground(graphics);
				// The layers draw in clip space; restoreScreenTranslate undoes this translation
				// once they are done.
				this.applyViewTranslate(graphics);
				this.renderLayer(graphics, 0, true, false);
				this.renderLayer(graphics, 1, true, false);
				this.renderLayer(graphics, 2, true, false);
				this.renderLayer(graphics, 3, true, true);
				this.renderLayer(graphics, 4, true, false);
				this.restoreScreenTranslate(graphics);
			}

			this.paintStack(graphics, 1);
		}

		if(!this.hasModalState()) {
			this.paintScreen(graphics);
		}

		this.paintStack(graphics, 4);
		this.paintMessages(graphics);
		this.paintFade(graphics);
		if(this.menuOpen && !this.isTopOverlay()) {
			this.paintOptions(graphics);
		}

		return true;
	}

	public final IntList renderLayer(Graphics graphics, int layer, boolean deferred, boolean sorted) {
		active = deferred;
		sortMode = sorted;
		drawQueue.clear();
		if(layer == 0 && (this.flags & 0x100) != 0) {
			graphics.setColor(this.fillColor);
			graphics.fillRect(this.viewX, this.viewY, this.clipW, this.clipH);
		}

		if(this.levelMap != null) {
			this.levelMap.render(graphics, (byte)layer);
		}

		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			((Unit)units.elementAt(idx)).paint(graphics, (byte)layer);
		}

		this.drawProjectiles(graphics, (byte)layer);
		this.paintEffects(graphics, (byte)layer);
		if(deferred && sorted) {
			for(int entry = 0; entry < drawQueue.size; entry += 9) {
				this.drawQueued(graphics, drawQueue, entry);
			}
		}

		return null;
	}

	// Each queued entry holds 9 ints: sprite arguments, depth key, clip mode and clip rectangle.
	public static final void queueDraw(Graphics graphics, int sprite, int x, int y) {
		if(active && !sortMode) {
			BaseCanvas.drawSprite(graphics, sprite, x, y);
			return;
		}

		if(-1 == sortKey) {
			sortKey = y;
		}

		int pos = drawQueue.size;
		if(sortMode) {
			for(pos = 0; pos < drawQueue.size && drawQueue.items[pos + 3] <= sortKey; pos += 9) {
			}
		}

		drawQueue.insertGap(9, pos);
		drawQueue.items[pos++] = sprite;
		drawQueue.items[pos++] = x;
		drawQueue.items[pos++] = y;
		drawQueue.items[pos++] = sortKey;
		drawQueue.items[pos++] = BaseCanvas.drawPalette;
		drawQueue.items[pos++] = graphics.getClipX();
		drawQueue.items[pos++] = graphics.getClipY();
		drawQueue.items[pos++] = graphics.getClipWidth();
		drawQueue.items[pos] = graphics.getClipHeight();
		sortKey = -1;
	}

	public final void drawQueued(Graphics graphics, IntList queue, int entry) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(queue.items[entry + 5], queue.items[entry + 6], queue.items[entry + 7], queue.items[entry + 8]);
		BaseCanvas.setDrawPalette(queue.items[entry + 4]);
		BaseCanvas.drawSprite(graphics, queue.items[entry + 0], queue.items[entry + 1], queue.items[entry + 2]);
		BaseCanvas.setDrawPalette(-1);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawFooter(Graphics graphics, int x, int y, int width, int height, String rightText, String leftText) {
		if(null != leftText) {
			BaseCanvas.drawText(graphics, leftText, 2, 2, 321, 36, 16291075);
		}

		if(null != rightText) {
			BaseCanvas.drawText(graphics, rightText, 2, 238, 321, 40, 16291075);
		}

	}

	public final String formatTime(int time, boolean showHours, boolean showMinutes, boolean showSeconds, boolean showMillis) {
		String text = "";
		int part;
		if(showHours) {
			if((part = time / 3600000) < 10) {
				text = "" + text + "0";
			}

			text = "" + text + part;
			if(showMinutes) {
				text = "" + text + ":";
			}

			time %= 3600000;
		}

		if(showMinutes) {
			if((part = time / 60000) < 10) {
				text = "" + text + "0";
			}

			text = "" + text + part;
			if(showSeconds) {
				text = "" + text + ":";
			}

			time %= 60000;
		}

		if(showSeconds) {
			if((part = time / 1000) < 10) {
				text = "" + text + "0";
			}

			text = "" + text + part;
			if(showMillis) {
				text = "" + text + ":";
			}

			time %= 1000;
		}

		if(showMillis) {
			if(time < 10) {
				text = "" + text + "0";
			}

			if(time < 100) {
				text = "" + text + "0";
			}

			text = "" + text + time;
		}

		return text;
	}

	public final Object findSpriteAt(int x, int y, int radius, boolean checkMap, boolean checkUnits, Unit exclude, int requiredFlags, int excludedFlags) {
		if(checkUnits) {
			Vector units = this.units;
			int size = units.size();

			for(int idx = 0; idx < size; ++idx) {
				Unit unit;
				if((unit = (Unit)units.elementAt(idx)) != exclude && (requiredFlags == -1 || ((unit.flags | unit.stats.attrFlags) & requiredFlags) != 0) && ((unit.flags | unit.stats.attrFlags) & excludedFlags) == 0 && unit.containsPoint(x, y, radius)) {
					return unit;
				}
			}
		}

		if(checkMap && this.levelMap != null && this.levelMap.contains(x, y, radius)) {
			return this.levelMap;
		}

		return null;
	}

	public final Object findOverlap(Unit target, int requiredFlags, int excludedFlags) {
		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			Unit unit;
			if((unit = (Unit)units.elementAt(idx)) != target && (requiredFlags == -1 || ((unit.flags | unit.stats.attrFlags) & requiredFlags) != 0) && ((unit.flags | unit.stats.attrFlags) & excludedFlags) == 0 && unit.collidesWith(target)) {
				return unit;
			}
		}

		return null;
	}

	public final Object findHit(int[] start, int[] end, int[] hit, int[] normal, int excludedUid, int requiredFlags, int excludedFlags) {
		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			Unit unit;
			// Excludes by uid rather than by reference. The level map is tried only when no
			// unit matches.
			if((unit = (Unit)units.elementAt(idx)).uid != excludedUid && (requiredFlags == -1 || ((unit.flags | unit.stats.attrFlags) & requiredFlags) != 0) && ((unit.flags | unit.stats.attrFlags) & excludedFlags) == 0 && unit.intersectSegment(start, end, hit, normal)) {
				return unit;
			}
		}

		if(this.levelMap != null && this.levelMap.intersects(start, end, hit, normal)) {
			return this.levelMap;
		}

		return null;
	}

	public final boolean containsPoint(int x, int y) {
		if(x >= this.viewX && x < this.viewX + this.viewWidth && y >= this.viewY && y < this.viewY + this.viewHeight) {
			return true;
		}

		return false;
	}

	public final boolean containsProjected(int[] position) {
		return this.containsPoint(projectXOf(position), projectYOf(position));
	}

	public final boolean overlapsSprite(Unit unit) {
		unit.getPosition(pointA, 1);
		if(this.containsPoint(pointA[0], pointA[1])) {
			return true;
		}

		if(0 != (unit.group & 2)) {
			// Shape 0 tests four points at plus and minus radiusX on each axis. Shapes 1 and 2 test
			// the four corners of a box radiusX by radiusY. Other shapes test only the centre.
			for(int corner = 0; corner < 4; ++corner) {
				unit.getPosition(pointA, 0);
				int row = corner / 2;
				int col = corner % 2;
				switch(unit.stats.shape) {
				case 0:
					pointA[0] += unit.stats.radiusX * (1 - row) * (1 - 2 * col);
					pointA[1] += unit.stats.radiusX * row * (1 - 2 * col);
					break;
				case 1:
				case 2:
					pointA[0] += unit.stats.radiusX * (1 - 2 * row);
					pointA[1] += unit.stats.radiusY * (1 - 2 * col);
					break;
				default:
					break;
				}

				if(this.containsProjected(pointA)) {
					return true;
				}
			}
		}

		return false;
	}

	public static final int projectX(int x, int y, int z) {
		// Perspective mode applies only when activeProjection is the perspectiveProjection array
		// itself, compared by reference; an equal copy takes the linear path.
		if(perspectiveProjection == activeProjection) {
			// Past 10813440, y is within 327680 of the divisor base perspectiveProjection[1] or
			// beyond it, so the divisor would be small, zero or negative. Such points report 32767
			// instead.
			if(y > 10813440) {
				return 32767;
			}

			return BaseCanvas.fromFixed(BaseCanvas.divFixed(BaseCanvas.mulFixed(x, activeProjection[0]), activeProjection[1] - y));
		}

		return BaseCanvas.fromFixed(BaseCanvas.mulFixed(x, activeProjection[0]) + BaseCanvas.mulFixed(y, activeProjection[2]));
	}

	public static final int projectY(int x, int y, int z) {
		if(perspectiveProjection == activeProjection) {
			if(y > 10813440) {
				return 32767;
			}

			return activeProjection[3] + BaseCanvas.fromFixed(BaseCanvas.divFixed(activeProjection[2], activeProjection[1] - y));
		}

		return BaseCanvas.fromFixed(BaseCanvas.mulFixed(x, activeProjection[1]) + BaseCanvas.mulFixed(y, activeProjection[3])) - (z >> 12);
	}

	public static final int projectXOf(int[] position) {
		return projectX(position[0], position[1], position[2]);
	}

	public static final int projectYOf(int[] position) {
		return projectY(position[0], position[1], position[2]);
	}

	public static final int unprojectX(int screenX, int screenY) {
		if(perspectiveProjection == activeProjection) {
			return BaseCanvas.divFixed(BaseCanvas.mulFixed(BaseCanvas.toFixed(screenX), activeProjection[1] - unprojectY(screenX, screenY)), activeProjection[0]);
		}

		return BaseCanvas.mulFixed(BaseCanvas.toFixed(screenX), activeProjection[4]) + BaseCanvas.mulFixed(BaseCanvas.toFixed(screenY), activeProjection[6]);
	}

	public static final int unprojectY(int screenX, int screenY) {
		if(perspectiveProjection == activeProjection) {
			return activeProjection[1] - BaseCanvas.divFixed(activeProjection[2], BaseCanvas.toFixed(screenY - activeProjection[3]));
		}

		return BaseCanvas.mulFixed(BaseCanvas.toFixed(screenX), activeProjection[5]) + BaseCanvas.mulFixed(BaseCanvas.toFixed(screenY), activeProjection[7]);
	}

	public static final void unprojectTo(int screenX, int screenY, int[] out) {
		out[0] = unprojectX(screenX, screenY);
		out[1] = unprojectY(screenX, screenY);
		out[2] = perspectiveProjection == activeProjection ? activeProjection[2] : 0;
	}

	public final void restoreScreenTranslate(Graphics graphics) {
		graphics.translate(this.viewX - this.clipX, this.viewY - this.clipY);
		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	public final void applyViewTranslate(Graphics graphics) {
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.translate(this.clipX - this.viewX, this.clipY - this.viewY);
	}

	public final void dispatchAction(int key) {
		if(!this.isTopOverlay() && this.currentState() != 6 && !this.menuTextOpen) {
			if(!this.languageChosen) {
				this.handleLanguageInput(key);
				return;
			}

			if(screenId == 17 || this.menuOpen || this.currentState() == 2) {
				this.menuKeyPressed(key);
			}

			if(screenId == 19) {
				this.handleDigitKey(key);
			}
		}
	}


    // ============================================================
    // FIELDS
    // ============================================================

    public static boolean globalEnabled;
    public static boolean globalLocked;
    public int markerX;
    public int markerY;

    public boolean redrawNeeded = false;

    public boolean languageChosen;

    public int stepCount = 0;
    public int selectedIndex = -1;
    public boolean busy;
    private IntList buffer6;

    // Level data
    public static int[][] levelInfo;
    public static int[][] gridStats;
    public int[][] gridCells;

    // Menu entry lists
    public static int[] gameMenuItems = {17, 41, 32, 18, 27, 19, 16};
    public int page = 0;
    public int itemX;
    public int itemY;
    public int gridX;
    public int gridY;
    public int[] savedStats = new int[3];
    public short moveX;
    private Vector messageLines = new Vector();
    public int[] bestCounters = new int[7];
    private static final int[] fullItemSet = {77, 78, 81, 82, 83, 85, 86, 88};
    private static final int[] reducedItemSet = {77, 78, 82, 84, 87, 88};
    private int[] itemOrder;
    public Vector eventQueue;
    public int counter;
    public boolean textReady;
    public int friction;
    public int speed;
    public int tick;

    // Text input
    public long lastKeyTime;
    public int lastKey;
    private static final int[] shopItemSet = {82, 83, 85, 86};
    public byte pendingByte = -1;
    private static final int[][] messageSpecs = {{2000, 0, 1122, 153, 16777215}, {2000, 0, 1124, 153, 16777215},
            {2000, 0, 1119, 153, 16777215}, {2000, 0, 1127, 153, 16777215}};
    private static final int[][] finalMessageSpecs = {{2000, 0, 1123, 153, 16777215}};
    private int panelX;
    private int panelY;
    private int panelStep;
    public int scoreTotal;
    public Vector pendingItems;
    private static final short[] activeIcons = {699, 697, 701};
    private static final short[] inactiveIcons = {676, 674, 675};
    private static final int[] stepSizes = {3, 6, 12};
    public int boardLeft;
    public int boardTop;
    public int boardWidth;
    public int boardHeight;
    public int[][][] cellLayers;
    public int layerCount;
    public int layerIndex;
    public int[][][] overlayLayers;
    public int overlayCount;
    public int overlayIndex;
    public short[][] tileGrid;
    private int stepX;
    private int stepY;
    private int stepLimit;
    private static final short[][] zoneTable = {{144, 118, 20, 145, 157, 67, 142, 165, 1110, 1105},
            {60, 109, 30, 61, 198, 33, 43, 213, 1107, 1103}, {208, 126, 40, 209, 217, 33, 203, 230, 1108, 1104},
            {122, 182, 40, 121, 294, 44, 112, 285, 1109, 1102}};
    private int zoneLeft;
    private int zoneTop;
    private int zoneRight;
    private int zoneBottom;
    private int zoneIndex;
    private int zoneTimer;
    private boolean zoneActive;
    private Unit[] selectedUnits;
    private int cursorCol;
    private int rowCount;
    private int colCount;
    private int scrollRow;
    private int scrollCol;

    // Fixed-point identity transform
    public static final int[] unitTransform = {1048576, 0, 0, 1048576, 4096, 0, 0, 4096};
    /**
     * Starts as the shared identity array itself, so writes through activeProjection would also
     * change unitTransform.
     */
    public static int[] activeProjection = unitTransform;

    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    public CampaignCanvas(MIDlet midlet) {
        super(midlet);
    }

    // ============================================================
    // APP LIFECYCLE
    // ============================================================

    public final void initResources() throws IOException {
        super.init();
        loadLanguages();
        instance = this;
        smsService = new QQSMS(BaseCanvas.midlet);
        open("", "", true);
        BaseCanvas.updateProgress(true, 0, 100);
        BaseCanvas.loadIndex(getClass().getResourceAsStream("/idx.all"));
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        BaseCanvas.readPalettes(dis);
        BaseCanvas.readGraphics(dis);
        readLevels(dis);
        readTextTable(dis);
        readUnitTypes(dis);
        loadScripts(dis);
        loadProjectileDefs(dis);
        loadEntries(dis);
        dis.close();
        close(false);
    }

    public final void init() throws IOException {
        super.init();
        instance = this;
        smsService = new QQSMS(BaseCanvas.midlet);
        loadLanguages();
        open("", "", true);
        BaseCanvas.updateProgress(true, 0, 100);
        BaseCanvas.loadIndex(getClass().getResourceAsStream("/idx.all"));
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        BaseCanvas.readPalettes(dis);
        BaseCanvas.readGraphics(dis);
        readLevels(dis);
        readTextTable(dis);
        readUnitTypes(dis);
        loadScripts(dis);
        loadProjectileDefs(dis);
        loadEntries(dis);
        dis.close();
        Unit.initStatic();
        resetRecords();
        createMessageList();
        loadProgress();
        loadRecord();
        refreshToggles();
        BaseCanvas.prepare(21);
        BaseCanvas.prepare(5);
        BaseCanvas.advanceProgress(true, 800, 1000);
        BaseCanvas.startTime = BaseCanvas.currentTime();
        close(false);
    }

    // ============================================================
    // GAME LOOP
    // ============================================================

    /**
     * Saves progress and releases resources before exit.
     */
    public final void shutdown() {
        if (currentState() == 1) {
            advanceLevel();
        }
        if (attemptCount > 1) {
            saveProgress();
        }
        stopMusic();
        BaseCanvas.closeResources(true);
        super.shutdown();
    }

    public final synchronized void pause() {
        super.pause();
        // Before initialisation sets instance, or while the menu is open, pausing shows no menu.
        if (instance != null && !menuOpen) {
            showMenuItems();
        }
    }

    // ============================================================
    // PROGRESS SAVING
    // ============================================================

    /**
     * Load saved game progress from the record store.
     */
    public final void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("redfaction", true);
            byte[] data = null;
            try { data = rs.getRecord(1); } catch (Exception e) {}
            rs.closeRecordStore();
            if (null != data) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                int magic = dis.readByte();
                if (15 == magic) {
                    BaseCanvas.readOptions(dis);
                    reachedLevel = dis.readByte();
                    savedDifficulty = dis.readByte();
                    readRecords(dis);
                }
                dis.close();
            }
        } catch (Exception e) {
            // no saved data
        }
    }

    /**
     * Save current game progress to the record store.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(15);
            BaseCanvas.writeOptions(dos);
            dos.writeByte(reachedLevel);
            dos.writeByte(savedDifficulty);
            writeRecords(dos);
            byte[] data = baos.toByteArray();
            try { RecordStore.deleteRecordStore("redfaction"); } catch (Exception e) {}
            RecordStore rs = RecordStore.openRecordStore("redfaction", true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // save failed silently
        }
    }

    // ============================================================
    // AUDIO HELPER
    // ============================================================

    public final void ensureLevelMap() {
        if (null == levelMap) {
            levelMap = new AudioPlayer();
        }
    }

    // ============================================================
    // BINARY RESOURCE READ METHODS
    // ============================================================

    /** Read all unit-type definitions. */
    public final void readUnitTypes(DataInputStream dis) throws IOException {
        unitTypes = new ObjectTemplate[69];
        int defCount = dis.readShort();
        for (int i = 0; i < defCount; i++) {
            ObjectTemplate def = new ObjectTemplate();
            def.loadStats(dis);
            if (-1 != def.kind && 69 != def.kind) {
                unitTypes[def.kind] = def;
            }
        }
        ObjectTemplate.loadTable(dis);
    }

    // ============================================================
    // UNIT ACCESS
    // ============================================================

    /** Get a registered unit type by defId. */
    public final ObjectTemplate getUnitType(int defId) {
        if (defId >= 0 && defId < unitTypes.length) {
            return unitTypes[defId];
        }
        return null;
    }

    // ============================================================
    // LEVEL UNIT LIFECYCLE — spawn & remove
    // ============================================================

    /** Remove all level units from the board. */
    public final void clearSprites() {
        allSprites.removeAllElements();
        // Restarts runtime IDs at 1000. playerUnit is left as it is, unlike resetBoard.
        idCounter = 1000;
        units.removeAllElements();
    }

    /** Clear all level units and the active unit (called on level exit). */
    public final void resetBoard() {
        allSprites.removeAllElements();
        units.removeAllElements();
        playerUnit = null;
    }

    /** Find a level unit by its instance ID. */
    public final Unit findUnitById(int id) {
        for (int i = 0; i < allSprites.size(); i++) {
            Unit unit = (Unit) allSprites.elementAt(i);
            if (unit.uid == id) return unit;
        }
        return null;
    }

    /** Find a level unit by its defId. */
    public final Unit findUnitByDefId(int defId) {
        for (int i = 0; i < allSprites.size(); i++) {
            Unit unit = (Unit) allSprites.elementAt(i);
            if (unit.stats.kind == defId) return unit;
        }
        return null;
    }

    /**
     * Spawn a level unit from a unit definition.
     * If useSpawnId is true, spawnId is used as the instance ID;
     * otherwise a unique runtime ID is assigned.
     *
     * @param defId Unit type defId from buildings[]
     * @param useSpawnId If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnit(int defId, boolean useSpawnId, int spawnId) {
        ObjectTemplate def = getUnitType(defId);
        if (def == null) return null;

        if (!useSpawnId) {
            spawnId = idCounter++;
        }

        Unit unit = new Unit(def, spawnId);
        allSprites.addElement(unit);
        units.addElement(unit);
        forgetRemovedUnit(unit);

        // The most recently spawned player unit becomes playerUnit, and the shared shieldEnergy
        // counter restarts at 0.
        if (unit.stats.isPlayer()) {
            playerUnit = unit;
            Unit.shieldEnergy = 0;
        }

        return unit;
    }

    /**
     * Spawn a unit at a specific position.
     *
     * @param defId Unit type defId
     * @param useSpawnId If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param position [x, y, z] world coordinates
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitWith(int defId, boolean useSpawnId, int spawnId, int[] position) {
        if (null == position) return null;
        Unit unit = spawnUnit(defId, useSpawnId, spawnId);
        if (null != unit) {
            unit.setPositionAndLast(position);
        }
        return unit;
    }

    /**
     * Spawn a unit at the same position as an existing unit.
     *
     * @param defId Unit type defId
     * @param useSpawnId If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param source Source level unit to copy position from
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitFrom(int defId, boolean useSpawnId, int spawnId, Unit source) {
        source.getPosition(centerBuffer, 0);
        return spawnUnitWith(defId, useSpawnId, spawnId, centerBuffer);
    }

    /**
     * Spawn a unit at a specific position (x,y,z).
     *
     * @param defId Unit type defId
     * @param useSpawnId If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitAt(int defId, boolean useSpawnId, int spawnId, int x, int y, int z) {
        scratch3A[0] = x;
        scratch3A[1] = y;
        scratch3A[2] = z;
        return spawnUnitWith(defId, useSpawnId, spawnId, scratch3A);
    }

    /**
     * Spawn a unit at a position and queue an event for its current state.
     *
     * @param defId Unit type defId
     * @param useSpawnId If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param position [x, y, z] world coordinates
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitShown(int defId, boolean useSpawnId, int spawnId, int[] position) {
        Unit unit = spawnUnitWith(defId, useSpawnId, spawnId, position);
        if (null != unit) {
            addTimedEvent(unit.getStateDuration(unit.getState()), -1, 0, unit.uid, 0);
        }
        return unit;
    }

    /**
     * Remove a level unit from the board.
     *
     * @param unit The level unit to remove
     */
    public final void removeUnit(Unit unit) {
        if (null == unit) return;

        // The screen is finished before playerUnit is detached, while it is still registered.
        if (unit == playerUnit) {
            finishScreen(false);
        }

        unit.onRemoved();
        allSprites.removeElement(unit);
        units.removeElement(unit);
        recordRemovedUnit(unit);
    }

    // ============================================================
    // LEVEL UNIT SERIALIZATION — batch load / lookup
    // ============================================================

    /** Reads the level unit entries into one body for random access. */
    public final void loadEntries(DataInputStream dis) throws IOException {
        // Read entry count
        int count = dis.readUnsignedByte();
        entryOffsets = new short[count];

        // Load entries into individual byte arrays
        byte[][] chunks = new byte[count][];
        short totalSize = 0;

        for (int i = 0; i < count; i++) {
            int len = dis.readUnsignedByte();
            entryOffsets[i] = totalSize;
            chunks[i] = new byte[len];
            dis.readFully(chunks[i]);
            totalSize += len;
        }

        // Assemble body buffer
        byte[] body = new byte[totalSize];
        for (int i = 0; i < count; i++) {
            System.arraycopy(chunks[i], 0, body, entryOffsets[i], chunks[i].length);
        }

        // Trailing short, ignored
        dis.readShort();

        System.gc();

        // Open the stream over the assembled body
        dataStream = new DataInputStream(new ByteArrayInputStream(body));

        System.gc();
    }

    /** Release cached resource data. */
    public final void releaseEntries() {
        entryOffsets = null;
        try {
            dataStream.close();
        } catch (Exception e) {
        }
    }

    /** Loads the level unit stored at the given index, using the index as its ID. */
    public final Unit loadUnitAt(int index) {
        return readUnit(index, index);
    }

    /** Lazy-load a single level unit; the entry at index id is read and spawned with that ID. */
    private Unit readUnit(int levelObjIndex, int id) {
        Unit unit = null;
        try {
            DataInputStream ds = dataStream;
            ds.reset();
            ds.skip(entryOffsets[id]);

            int defIndex = ds.readUnsignedByte();
            ObjectTemplate def = getUnitType(defIndex);
            if (null == def) return null;

            int screenX = ds.readShort();
            int screenY = ds.readShort();
            int worldX = unprojectX(screenX, screenY);
            int worldY = unprojectY(screenX, screenY);
            int directionVal = ds.readUnsignedByte();
            int direction = directionVal * 51472;
            byte stateVal = ds.readByte();
            int miscFlags = ds.readInt();
            int timerVal = ds.readInt();

            unit = spawnUnitAt(defIndex, true, id, worldX, worldY, 0);
            if (null != unit) {
                unit.setAngle(direction);

                if (0 != (unit.group & 1)) {
                    unit.updateAnim(0);
                }

                unit.kind = stateVal;
                unit.flags |= miscFlags;
                unit.timer = timerVal;

                if ((def.flags & 2) != 0 && ds.readByte() != 0) {
                    ds.readInt();
                    unit.pendingEffect = ds.readByte();
                }

                if ((def.flags & 4) != 0) {
                    int recordCount = ds.readByte();
                    for (int i = 0; i < recordCount; i++) {
                        int recordTag = ds.readByte();
                        if (0 == recordTag) {
                            unit.loadPath(ds);
                        } else if (1 == recordTag) {
                            unit.loadOffsets(ds);
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

        return unit;
    }

    /** Remove all level units with a given uid from the board. */
    public final void removeUnitsById(int uid) {
        int unitCount = allSprites.size();
        for (int i = unitCount - 1; i >= 0; --i) {
            Unit target = (Unit) allSprites.elementAt(i);
            if (target.uid == uid) {
                removeUnit(target);
            }
        }
    }

    // ============================================================
    // LANGUAGES
    // ============================================================

    public final void loadLanguages() throws IOException {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"));
        languageStrings = new String[dis.readShort()][];
        for (int i = 0; i < languageStrings.length; i++) {
            dis.readInt();
            languageStrings[i] = BaseCanvas.readStringArray(dis);
        }
        dis.close();

        languageChosen = true;

        langIndex = 0;

        while (!languageChosen) {
            serviceRepaint();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
        }

        applyLanguage();
    }

    public final void applyLanguage() {
        // Keep the chosen language and drop the others
        itemNames = languageStrings[langIndex];
        // Once languageStrings is dropped, handleLanguageInput and paintLanguageMenu do nothing.
        languageStrings = null;
    }

    public final void handleLanguageInput(int keyCode) {
        if (null == languageStrings) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                langIndex = (langIndex - 1 + languageStrings.length) % languageStrings.length;
                return;
            case Canvas.DOWN:
                langIndex = (langIndex + 1) % languageStrings.length;
                break;
            case Canvas.FIRE:
                languageChosen = true;
                return;
            default:
                break;
        }
    }

    public final void paintLanguageMenu(Graphics g) {
        if (null == languageStrings) {
            return;
        }
        if (null == languageStrings[0]) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(0);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        int lineHeight = BaseCanvas.fontHeight(0) + 4;
        int startY = clipHeight / 2 - languageStrings.length * lineHeight / 2;
        for (int i = 0; i < languageStrings.length; ++i) {
            if (i == langIndex) {
                g.setColor(0xFFFFFF);
                g.fillRect(clipX + (clipWidth - 80) / 2, clipY + startY + i * lineHeight, 80, lineHeight);
            }
            BaseCanvas.drawText(g, languageStrings[i][1], 0, clipX + clipWidth / 2, clipY + startY + i * lineHeight + lineHeight / 2, 3, i == langIndex ? 0 : 0xFFFFFF);
        }
    }

    public final String getString(int index) {
        if (index >= 0 && index < itemNames.length) {
            // Entry 45 is filled from the SMS service
            if (index == 45) itemNames[index] = smsService.getGameCenterName();
            return itemNames[index];
        }
        return null;
    }

    // ============================================================
    // STATE SWITCHING
    // ============================================================

    public final void requestRedraw() {
        System.gc();
        redrawNeeded = true;
    }

    /** Check if a state switch is pending. */
    public final boolean hasStateChanged() {
        if (nextScreenId == screenId && stateArgs == pendingArgs) {
            return false;
        }
        return true;
    }

    /** Switch to a new state with given parameters. */
    public final void changeState(int stateId, int[] params) {
        if (dialogDepth > 0) return;
        onStateExit();
        // The current id is 16 during the transition and becomes stateId only after the state is
        // entered.
        screenId = 16;
        // States without bit 0x10 get a titled loading screen, e.g. 41 & 0x10 = 0, so intro (41)
        // and ending (42) do. For these states params must be non-null and params[0] must index
        // levelTitles and levelDescriptions.
        if (0 == (stateId & 0x10)) {
            open(levelTitles[params[0]], levelDescriptions[params[0]], false);
            if (!redrawNeeded) {
                requestRedraw();
            }
        }
        resetGameState();
        nextScreenId = stateId;
        stateArgs = params;
        pendingArgs = params;
        onStateEnter(stateId);
        screenId = stateId;
        if (0 == (stateId & 0x10)) {
            close(true);
        }
    }

    /** Set a pending state (deferred switch). */
    public final void setPendingState(int stateId, int[] params) {
        nextScreenId = stateId;
        pendingArgs = params;
    }

    /** Reset all game state variables. */
    public final void resetGameState() {
        super.resetGameState();
        clearStates();
        flags = 0;
        clipX = 0;
        clipY = 0;
        viewCenterX = 0;
        viewCenterY = 0;
        lastViewX = -1;
        lastViewY = -1;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        viewWidth = clipW = BaseCanvas.screenWidth;
        viewHeight = clipH = BaseCanvas.screenHeight;
        clearMessages();
        resetTimers();
        resetEffects();
        resetProjectiles();
        resetCommands();
        while (null != pollEvent()) { }
        menuOpen = false;
    }

    /** Enter a new state. Delegates to the state-specific initializers. */
    public final void onStateEnter(int stateId) {
        clearSprites();
        switch (stateId) {
            case 17:
                showMainMenu();
                return;
            case 18:
                parseConfig();
                return;
            case 19:
                startInput();
                return;
            case 20:
                enterHighScores();
                return;
            case 21:
                phase = 4;
                // While feeStatus[0] is still -1, state 7 (the purchase offer) is entered in place of
                // the level select.
                if (feeStatus[0] == -1) {
                    enterState(7, new Object[]{new Integer(0)});
                    return;
                }
                enterLevelSelect();
                return;
            case 22:
                enterSplash();
                return;
            case 23:
                enterSplash();
                break;
            case 24:
                enterGameComplete();
                return;
            case 41:
                start();
                return;
            case 42:
                start();
                return;
            default:
                break;
        }
    }

    /** Leave the current state and reset. */
    public final void onStateExit() {
        switch (screenId) {
            case 17: closeMenu(); break;
            case 18: clearText(); break;
            case 19: cancelInput(); break;
            case 20: restoreCommands(); break;
            case 41: unloadLevel(); break;
            case 42: unloadLevel(); break;
            default: break;
        }
        drawQueue.clear();
        resetBoard();
    }

    /** Dispatch input to the current state handler. */
    public final void updateScreen(int delta) {
        if (hasStateChanged()) {
            return;
        }
        if (dialogDepth > 0) {
            updateScrolling();
            return;
        }
        if ((screenId & 0x10) == 0) {
            counters[0] += delta;
        }
        switch (screenId) {
            case 18: updateTextScreen(delta); break;
            case 19: updateTextEntry(); break;
            case 20: updateHighScores(); break;
            case 21: updateLevelSelect(); break;
            case 22: updateSplash(delta); break;
            case 23: updateSplash(delta); break;
            case 24: updateGameComplete(); break;
            case 41: updateLevel(delta); break;
            case 42: updateLevel(delta); break;
            default: break;
        }
        resumeMusic();
    }

    /** Splash: {0} at start leads on to the main menu, {1} on exit ends the MIDlet. */
    public final void enterSplash() {
        stageTimer = 0;
    }

    public final void updateSplash(int delta) {
        // Shown for two seconds, or until a key is pressed.
        stageTimer += delta;
        if (stageTimer < 2000 && !BaseCanvas.isActionPressed(8) && !BaseCanvas.isKeyPressed(-7)) {
            return;
        }
        if (0 == stateArgs[0]) {
            changeState(17, null);
        } else {
            shutdown();
        }
    }

    public final void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        BaseCanvas.drawSprite(g, 405, 120, 160);
        BaseCanvas.drawText(g, getString(0), 2, 120, 160, 3, 0xFE9807);
    }

    /** Level select: the levels reached so far; the one picked goes on to the difficulty menu. */
    public final void enterLevelSelect() {
        cursorRow = 0;
        BaseCanvas.setDialogCommands(3, 10);
    }

    public final void updateLevelSelect() {
        if (isBackPressed()) {
            changeState(17, null);
            return;
        }
        // Until level select is bought there is nothing to pick.
        if (-1 == feeStatus[0]) {
            return;
        }
        int count = Math.min(reachedLevel + 1, levels.length);
        if (BaseCanvas.isActionPressed(1)) {
            cursorRow = (cursorRow + count - 1) % count;
        } else if (BaseCanvas.isActionPressed(6)) {
            cursorRow = (cursorRow + 1) % count;
        } else if (BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7)) {
            selectedLevel = (byte) cursorRow;
            showMenuState(difficultyMenu);
        }
    }

    public final void drawLevelSelect(Graphics g) {
        BaseCanvas.drawSprite(g, 405, 120, 160);
        BaseCanvas.drawText(g, getString(35), 2, 120, 76, 3, 0xFE9807);
        if (-1 == feeStatus[0]) {
            return;
        }
        int lineHeight = BaseCanvas.fontHeight(2) + 2;
        int count = Math.min(reachedLevel + 1, levels.length);
        for (int i = 0; i < count; i++) {
            BaseCanvas.drawText(g, levelTitles[i], 2, 120, 103 + i * lineHeight, 17, i == cursorRow ? 0xFFFFFF : 0xFE9807);
        }
        BaseCanvas.drawTextLines(g, BaseCanvas.wrapText(levelDescriptions[cursorRow], 0, 210), 0, 120, 110 + count * lineHeight, 17, 0xFE9807);
    }

    /** Game complete: the total score goes into the high-score table, which is shown next. */
    public final void enterGameComplete() {
        insertHighScore(playerName, sumResults(0));
        saveProgress();
        BaseCanvas.setDialogCommands(3, -1);
    }

    public final void updateGameComplete() {
        if (BaseCanvas.isActionPressed(8) || BaseCanvas.isKeyPressed(-7)) {
            changeState(20, new int[] { 0 });
        }
    }

    public final void drawGameComplete(Graphics g) {
        BaseCanvas.drawSprite(g, 405, 120, 160);
        BaseCanvas.drawTextLines(g, BaseCanvas.wrapText(getString(48), 2, 210), 2, 120, 120, 3, 0xFE9807);
        BaseCanvas.drawText(g, Integer.toString(sumResults(0)), 2, 120, 200, 3, 0xFFFFFF);
    }
}
