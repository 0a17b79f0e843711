import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class CampaignCanvas extends BaseCanvas {
	public static int[] levelsParams = new int[3];
	public static int[] statesListParams = new int[3];
	public static int[] scoreParams = new int[4];
	public static int[] levelScores = new int[4];
	public int flags;
	public int frame;
	public int offsetY2;
	public int viewX;
	public int cameraX;
	public int cameraY;
	public int clipH;
	public int animFrame;
	public int cursorRow;
	public static int defaultAnim = 16;
	public int animTicks = 16;
	public int localTextId;

	public Vector units = new Vector();
	public short[] entryOffsets;
	public DataInputStream dataStream;
	public String[] itemNames;
	public static int transitionMode;

	// per state: flags, actionTimer value on entry, actionTimer value on exit
	private static final int[][] levelsList = {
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

	private Stack stateStack = new Stack();
	private Stack history2 = new Stack();

	private byte[] dataBuffer1;
	private byte[] dataBuffer2;
	private short[] itemSizes;
	private int[] codeArr;

	private Vector eventsA, eventsB;
	private byte mode = -1; // the selected item in this menu
	private byte currentItem;
	private int auValue;
	private Vector pageLines; // text split into lines of specific length
	private byte pageStart, lastKey2;

	public int fadeLevel = 0;
	public boolean audioOn = true;
	public int pendingStateIndex = -1;
	public boolean buffersReady;
	private IntBuffer animsA;
	private IntBuffer facesA;
	private IntBuffer facesE;
	private IntBuffer facesG;
	public IntBuffer buffer5;
	public int[] focusPos;
	public int flagBits;
	public int changeValue;
	public int levelCount;
	public String statusText = "";
	public int[][] keyMenu;
	public static int[] screenOrder = { 17, 41, 32, 18, 27, 19, 16 };
	public static int[] itemScreensFirst = { 20, 37 };
	public static int[] itemScreensSecond = { 20, 39 };
	public static int[] itemScreensThird = { 20, 38 };
	public int equipProgress = 0;
	public int pantsProgress = 0;
	public int hatProgress = -1;
	public int beard = 0;
	public int bonusTimer;
	public boolean fullscreen;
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

	public final void tryConfirm() {
		if (!canAcceptInput()) {
			return;
		}

		if (!isMenuOpen(0)) {
			openMenu(0);
		}
	}

	public final boolean canAcceptInput() {
		// Input is refused during bonusTimer, on screens 22 and 23, when bit 0x10 of defaultAnim
		// is clear, and while state 6, 7, 8 or 9 is on top.
		if (currentState() != 6 && (defaultAnim & 0x10) != 0 && defaultAnim != 22 && defaultAnim != 23 && bonusTimer == 0 && currentState() != 7
				&& currentState() != 8 && currentState() != 9) {
			return true;
		}
		return false;
	}

	public final boolean isIdle() {
		return false;
	}

	public final void showTitleState() {
		if (canAcceptInput()) {
			enterState(6, (Object[]) null);
		}
	}

	public final void paintOverlay(Graphics graphics) {
		if (bonusTimer > 0) {
			return;
		}
		switch (defaultAnim) {
			case 42:
				drawWorld(graphics);
				break;
			default:
				break;
		}
	}

	public final void paintScreen(Graphics graphics) {
		// While bonusTimer runs, the dialog replaces the whole screen.
		if (bonusTimer > 0) {
			paintDialog(graphics);
			return;
		}
		switch (defaultAnim) {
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
				drawItemList(graphics);
				return;

			case 21:
				drawLevelSelect(graphics);
				return;

			case 22:
				drawSplash(graphics);
				return;

			case 23:
				drawHelpText(graphics);
				break;

			case 24:
				drawKeypad(graphics);
				return;
			case 41:
				paintIfVisible(graphics);
				return;

			case 42:
				drawHud(graphics);
				return;

			default:
				break;
		}
	}

	public final void paintBorders(final Graphics graphics, int windowPosition) {
		graphics.setColor(0);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), windowPosition);

		// The bottom strip is left out while state 0 is on top; with an empty stack (-1) both
		// strips are drawn.
		if (0 != currentState()) {
			graphics.fillRect(graphics.getClipX(), graphics.getClipY() + graphics.getClipHeight() - windowPosition, graphics.getClipWidth(),

					windowPosition);
		}
	}

	public final void releaseMemory() {
		if (0 != (0x20 & defaultAnim)) {
			setScreen(12, -1);
		}
		System.gc();
	}

	public final void finishScreen(boolean loadingError) {
		if (0 != (0x20 & defaultAnim)) {
			clearOverlay();
		}

		if (isFading()) {
			endFade();
		}

		if (loadingError) {
			enterState(1, (Object[]) null);
		} else {
			enterState(2, (Object[]) null);
		}

	}

	public final void pushState(int state, Object[] data) {
		history2.push(new Object[] { new Integer(state), data, });
	}

	public final void enterState(int state, Object[] data) {
		// A state that cannot be entered yet is queued in history2; updateState retries the oldest
		// queued state after each key update.
		if (!canEnterState(state)) {
			pushState(state, data);
			return;
		}
		Object[] entry = new Object[3];
		Object unused = null;

		// levelsList is indexed before the switch, so state must be 0..9; any other value throws
		// here and never reaches the default branch. Flag bits: 1 hides the states below it when
		// painting, 2 makes the top state non-interactive, 8 puts the state in layer 4 instead of
		// layer 1, and 0x10 and 0x20 are read by isTopFocusable and isTopOverlay.
		int flagsValue = levelsList[state][0];
		switch (state) {
			case 0:
				// An item that cannot be opened returns before the push, so state 0 is then
				// neither stacked nor queued.
				if (!selectItem(data)) {
					return;
				}
			break;
			case 1:
				submitScore();
				break;
			case 2:
				showOptions();
				break;
			case 3:
				startPlayback();
				break;
			case 4:
				enterScoreState();
				break;
			case 5:
				break;
			case 6:
				onShowStart();
				break;
			case 7:
				showDialog(data);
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

		entry[0] = new Integer(state);
		entry[1] = new Integer(flagsValue);
		// The data slot stays null, so paintState always receives null for states entered here.
		entry[2] = null;
		stateStack.push(entry);

		// A zero in the table leaves actionTimer as it is.
		if (0 != levelsList[state][1]) {
			actionTimer = levelsList[state][1];
		}

		refreshScreen();
	}

	public final int currentState() {
		if (stateStack.empty()) {
			return -1;
		}

		return (Integer) ((Object[]) (Object[]) stateStack.peek())[0];
	}

	public final boolean hasModalState() {
		for (int i = 0; i < stateStack.size(); i++) {
			// Any stacked state with flag bit 1 counts, not only the top one.
			if (0 != (((Integer) ((Object[]) (Object[]) stateStack.elementAt(i))[1]).intValue() & 1)) {
				return true;
			}
		}
		return false;
	}

	public final boolean isTopInteractive() {
		if (!stateStack.empty()) {
			// Bit 2 set means the top state takes no input; an empty stack counts as not
			// interactive.
			if ((((Integer) ((Object[]) (Object[]) stateStack.peek())[1]).intValue() & 2) == 0) {
				return true;
			}
		}
		return false;
	}

	public final boolean isTopOverlay() {
		if (isTopInteractive() && (((Integer) ((Object[]) (Object[]) stateStack.peek())[1]).intValue() & 0x20) != 0) {
			return true;
		}

		return false;
	}

	public final boolean isTopFocusable() {
		// Also true when the top is not interactive or the stack is empty.
		if (isTopInteractive() && (((Integer) ((Object[]) (Object[]) stateStack.peek())[1]).intValue() & 0x10) == 0) {
			return false;
		}

		return true;
	}

	private boolean canEnterState(int state) {
		// No state can be entered while bonusTimer runs; such requests wait in history2.
		if (bonusTimer > 0) {
			return false;
		}

		// A state already on the stack is refused, so each state is on the stack at most once and
		// removeState's single match is the only one.
		for (int i = 0; i < stateStack.size(); i++) {
			int stateFlags = (Integer) ((Object[]) (Object[]) stateStack.elementAt(i))[1];
			if (state == ((Integer) ((Object[]) (Object[]) stateStack.elementAt(i))[0]).intValue()) {
				return false;
			}

			if (0 != (4 & levelsList[state][0])) {
				if (0 == (stateFlags & 2) || 0 != levelsList[state][0]) {
					return false;
				}
			}
		}

		return true;
	}

	public final void updateState(int key) {
		// Key updates reach the top state only when the fullscreen setting matches whether that
		// state is an overlay.
		if (fullscreen != isTopOverlay()) {
			return;
		}

		switch (currentState()) {
			case 0:
				handleKey(key);
				break;
			case 1:
				updateStats();
				break;
			case 3:
				updateLevelTime(key);
				break;
			case 4:
				handleBackKeys();
				break;
			case 5:
				update(key);
				break;
			case 6:
				onFireKey();
				break;
			case 7:
				handlePendingInput();
				break;

			case 8:
				sendSmsAsync();
				break;

			case 9:
				handleSmsInput();
				break;

			default:
				break;
		}

		if (history2.empty()) {
			return;
		}

		Object[] entry;
		// Only the head of the queue is retried, so a head that stays blocked holds back every
		// state queued after it.
		int stateId = (Integer) (entry = (Object[]) (Object[]) history2.elementAt(0))[0];
		if (canEnterState(stateId)) {
			enterState(stateId, (Object[]) (Object[]) entry[1]);
			history2.removeElementAt(0);
		}
	}

	private void paintState(Graphics graphics, int state, Object data) {
		switch (state) {
			case 0:
				paintItemList(graphics);
				return;

			case 1:
				paintStats(graphics);
				return;

			case 2:
				paintSelection(graphics);
				return;

			case 3:
				drawScoreList(graphics);
				return;

			case 4:
				drawFooter(graphics);
				return;

			case 5:
				paintGame(graphics);
				return;

			case 6:
				drawTitle(graphics);
				return;

			case 7:
				drawSmsStatus(graphics);
				return;

			case 8:
				drawSmsResult(graphics);
				return;

			case 9:
				drawSmsPrompt(graphics);
				break;

			default:
				break;
		}
	}

	public final boolean matchesLayer(int flagValue, int layer) {
		// Layer 1 takes states without flag bit 8, layer 4 those with it; any other layer paints
		// nothing.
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
		// Walks down from the top to the highest entry of this layer with flag bit 1; painting
		// starts there, so every state beneath it is skipped. Index 0 is never tested and is the
		// start when no such entry is found.
		for (i = size - 1; i > 0; i--) {
			int flagValue = (Integer) ((Object[]) (Object[]) stateStack.elementAt(i))[1];
			if (matchesLayer(flagValue, layer) && 0 != (flagValue & 1)) {
				break;
			}
		}

		for (; i < size; i++) {
			Object[] entry = (Object[]) (Object[]) stateStack.elementAt(i);
			if (matchesLayer((Integer) entry[1], layer)) {
				paintState(graphics, ((Integer) entry[0]).intValue(), entry[2]);
			}
		}
	}

	public final void popState() {
		exitState(stateStack.empty() ? null : (Object[]) (Object[]) stateStack.pop());
	}

	public final void exitState(Object[] entry) {
		if (null == entry) {
			return;
		}

		int stateId = (Integer) entry[0];
		int flags = (Integer) entry[1];

		if (0 != levelsList[stateId][2]) {
			actionTimer = levelsList[stateId][2];
		}

		switch (stateId) {
			case 0:
				cancelSelection();
				return;
			case 1:
				dismiss();
				return;
			case 2:
				closeOptions();
				return;
			case 3:
				clearMessages2();
				return;
			case 4:
				leaveScoreState();
				return;
			case 6:
				onShowEnd();
				return;
			case 7:
			case 8:
			case 9:
				resetState();
				break;
			default:
				break;
		}
	}

	public final void removeState(int state) {
		for (int i = stateStack.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) (Object[]) stateStack.elementAt(i);
			if (state == ((Integer) entry[0]).intValue()) {
				exitState(entry);
				stateStack.removeElementAt(i);
				return;
			}
		}
	}

	public final void clearStates() {
		// Queued states are dropped without being entered; each stacked state is popped so its
		// exit action runs.
		history2.removeAllElements();
		for (; !stateStack.empty();) {
			popState();
		}
	}

	public final void readTextTable(final DataInputStream stream) throws IOException {
		// The counts are stored as shorts but cut to a byte, so they must lie in 0..127; a larger
		// value turns negative and the allocation throws.
		byte sizeCount = (byte) stream.readShort();
		itemSizes = new short[sizeCount];
		codeArr = new int[sizeCount];

		int unusedIndex = 0;

		for (byte k = 0; k < sizeCount; k++) {
			int index = stream.readInt();
			// The stored index must be below sizeCount and should appear once; a repeated index
			// overwrites the earlier entry and leaves another slot at zero.
			itemSizes[index] = stream.readShort();
			codeArr[index] = stream.readInt();
		}

		byte count = (byte) stream.readShort();
		dataBuffer1 = new byte[count];
		dataBuffer2 = new byte[count + 1];
		eventsA = new Vector();
		eventsB = new Vector();

		byte lines, j;
		for (int i = 0; i < count; i++) {
			dataBuffer1[i] = stream.readByte();
			lines = (byte) stream.readShort();

			if (0 == i) {
				dataBuffer2[i] = 0;
			}
			// dataBuffer2 holds running totals, so group i owns entries dataBuffer2[i] up to but
			// not including dataBuffer2[i + 1]; line counts 2 and 3 give 0, 2, 5. The totals are
			// bytes and must stay below 128.
			dataBuffer2[i + 1] = (byte) (dataBuffer2[i] + lines);

			for (j = 0; j < lines; j++) {
				// An entry's value indexes codeArr when painted, and the value 1 also hides the
				// entry unless cheats are on.
				eventsA.addElement(new Integer(

						stream.readInt()));
				eventsB.addElement(getString

				(stream.readInt()));
			}
		}
	}

	public final boolean selectItem(Object[] data) {
		// Only one item text can be open at a time; a second request fails.
		if (mode != -1) {
			return false;
		}

		auValue = 0;
		byte itemCode = (byte) ((Integer) data[0]).intValue();
		// data[0] is the item code; a nonzero data[1] keeps menu 3 from opening.
		boolean keep =  0 != ((Integer) data[1]).intValue();
		mode = -1;
		for (int i = 0; i < dataBuffer1.length; i++) {
			if (dataBuffer1[i] == itemCode) {
				mode = (byte) i;
				break;
			}
		}

		if (-1 == mode) {
			return false;
		}

		setScreen(-1, -1);

		pageStart = 0;
		lastKey2 = 0;
		if (advanceItem(dataBuffer2[mode])) {
			if (keep == false) {
				openMenu(3);
			}

			flags |= 0x10000;
			flags |= 0x20000;
			// auValue records the bits set here so cancelSelection clears exactly them.
			auValue |= 0x30000;
			return true;
		}

		// Nothing visible in the group: undo the screen change and report failure.
		mode = -1;
		clearOverlay();
		return false;
	}

	public final void handleKey(final int key) {
		if (mode == -1) {
			return;
		}

		// The soft key closes the item only while lines remain past the current page.
		if (isKeyPressed(-6) && lastKey2 < pageLines.size()) {
			popState();
			return;
		}

		if (isKeyHeld(8) || isKeyHeld(6) || wasKeyTapped(-7)) {
			// Key 6 pages forward without moving on to the next entry; key 8 and a tap of -7 move
			// on after the last page.
			final boolean nextItem = !isKeyHeld(6);
			scrollItems(true, nextItem);
			refreshScreen();
		} else if (isKeyHeld(1)) {
			scrollItems(false, false);
			refreshScreen();
		}
	}

	/**
	 * Draws the current item's picture, its page of text and a scrollbar.
	 */
	public final void paintItemList(Graphics graphics) {
		if (mode == -1) {
			return;
		}

		int itemIndex = (Integer) eventsA.elementAt(currentItem);
		drawClipped(graphics, codeArr[itemIndex]);

		// The text area is 49 px tall; getLineHeight(0) must be above zero, since the page size
		// divides by it.
		final int lineHeight = getLineHeight(0);

		for (int line = pageStart; line < lastKey2; line++) {
			drawText(graphics, (String) pageLines.elementAt(line), 0, 4, 263 + lineHeight * (line - pageStart), 20, 14380042);
		}

		// and now the scrollbar
		final int lines = 49 / lineHeight;
		// Rounds the line count up to whole pages so the thumb ends at the bottom on the last
		// page. With a line height of 12, lines is 4; for 10 lines totalSteps is 12, and on the
		// page starting at line 8 the thumb sits 26 px down and is 14 px tall.
		final int totalSteps = ((pageLines.size() - 1) / lines + 1) * lines;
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
		if (mode == -1) {
			return;
		}

		clearOverlay();
		// Reports the closed group's item code as a timed event before mode is reset.
		addTimedEvent(0, -1, 4, dataBuffer1[mode], 0);
		mode = -1;
		pageLines = null;
		flags &= ~auValue;
	}

	/**
	 * Open the currently selected item
	 */
	public final void openItemText() {
		if (mode == -1) {
			return;
		}
		pageStart = 0;
		lastKey2 = 0;
		pageLines = wrapText((String) eventsB.elementAt(currentItem), 0, 226);
		scrollItems(true, true);
	}

	/**
	 * Scroll up or down in the item text
	 */
	public final void scrollItems(boolean forward, boolean wrap) {
		if (mode == -1) {
			return;
		}

		if (pageLines != null) {
			// Each forward step starts the new page at the old page end. With 4 lines per page and
			// 10 lines the pages are 0-4, 4-8 and 8-10; only with wrap does one more step run past
			// the end.
			if (forward && (lastKey2 != pageLines.size() || wrap)) {
				pageStart = lastKey2;
				lastKey2 = (byte) Math.min(pageLines.size(), pageStart + 49 / getLineHeight(0));
			} else if (!forward && 0 != pageStart) {
				// flip backwards a page
				lastKey2 = pageStart;
				pageStart = (byte) Math.max(0, lastKey2 - 49 / getLineHeight(0));
			}

			if (lastKey2 == pageLines.size()) {
				setFocus(3, -1);
			} else {
				setFocus(6, 4);
			}
		}

		// With wrap, a forward step from the last page leaves an empty page (pageStart equals
		// lastKey2). That moves on to the next visible entry of the group, or closes the state
		// when there is none. Text that wraps to no lines is skipped the same way.
		if (wrap && pageStart == lastKey2 && !advanceItem((byte) (currentItem + 1))) {
			popState();
		}
	}

	/**
	 * Opens the first item of the selected group from the given index on;
	 * items of type 1 are skipped unless cheats are enabled.
	 */
	public final boolean advanceItem(byte item) {
		boolean cheat = isCheatEnabled();

		currentItem = item;

		for (; currentItem < dataBuffer2[mode + 1]; currentItem++) {
			if (!cheat && ((Integer) eventsA.elementAt(currentItem)).intValue() == 1) {
				continue;
			}
			openItemText();
			return true;
		}

		return false;
	}

	// fade methods
	public final void setPendingIndex(int index) {
		pendingStateIndex = index;
		// Bit 0x200 of flags marks a fade in progress.
		flags |= 0x200;
		fadeLevel = 0;
		audioOn = true;
		setScreen(-1, -1);
	}

	public final void endFade() {
		flags &= ~0x200;

		// Hands the pending index to a timed event of type 9 before clearing it.
		addTimedEvent(0, -1, 9, pendingStateIndex, 0);

		pendingStateIndex = -1;
		clearOverlay();

	}

	public final void stopFadeIn() {
		audioOn = false;
	}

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

		// While audioOn the borders grow to 27 px; once stopFadeIn clears it they shrink, and
		// reaching zero ends the fade.
		if (audioOn) {
			if (fadeLevel < 27) {
				// 25 px per second, at least 1 per call: a 100 ms delta adds 2, a 20 ms delta adds
				// 1.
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

	public final void initBuffers() {
		flagBits = 0;
		animsA = new IntBuffer();
		facesA = new IntBuffer();
		facesE = new IntBuffer();
		facesG = new IntBuffer();
		buffer5 = new IntBuffer();
		buffersReady = true;
		focusPos = new int[3];
		// focusPos[2] starts at -1; the other two start at zero.
		focusPos[2] = -1;
	}

	public final void releaseBuffers() {
		focusPos = null;
		animsA = null;
		facesA = null;
		facesE = null;
		facesG = null;
		buffer5 = null;
		buffersReady = false;
	}

	public final void readSprites(final DataInputStream stream) throws IOException {
		final int count = stream.readUnsignedByte();
		byte kind;

		for (int i = 0; i < count; i++) {
			final int spriteStart = facesA.size;
			// room for kind, a zero and the part range, filled in below
			facesA.reserve(4);

			switch (kind = stream.readByte()) {
				case 2: {

					facesA.add(stream.readUnsignedByte());
					facesA.add(stream.readInt());
					facesA.add(stream.readInt());
					break;
				}

				case 5:
				case 4: {
					final short sx = stream.readShort();
					final short sy = stream.readShort();
					facesA.add(unprojectX(sx, sy));
					facesA.add(unprojectY(sx, sy));

					// Sizes are doubled and shifted into 12-bit fixed point: a byte of 3 becomes 6
					// << 12, which is 24576.
					facesA.add((stream.readUnsignedByte() * 2) << 12);
					facesA.add((stream.readUnsignedByte() * 2) << 12);

					facesA.add(stream.readUnsignedByte());
					facesA.add(stream.readUnsignedByte());
					break;
				}

				case 3: {
					final int pointCount = stream.readUnsignedByte();
					facesA.add(pointCount);

					int p;
					for (p = 0; p < pointCount; p++) {
						facesA.add(stream.readUnsignedByte());
					}

					break;
				}

				case 6: {
					facesA.add(stream.readInt());
					break;
				}

				// Unknown kinds read no payload, so the stream must carry none for them; extra
				// bytes would be read as the part count.
				default: {

					break;
				}
			}

			final short partCount = stream.readShort();

			int p;
			byte partKind;
			int n;
			int q;
			for (p = 0; p < partCount; p++) {
				// facesE holds, for each part, the offset in facesG where that part's data begins.
				facesE.add(facesG.size);

				partKind = stream.readByte();
				facesG.add(partKind);

				switch (partKind) {
					case 3:
					case 14:
					case 4:
					case 15: {
						facesG.add(stream.readByte());
						break;
					}

					case 13:
					case 6:
					case 12:
					case 5: {
						n = stream.readUnsignedByte();
						facesG.add(n);

						for (q = 0; q < n; q++) {
							facesG.add(stream.readUnsignedByte());
						}

						break;
					}

					case 22:
						facesG.add(stream.readByte());
						break;
					case 7:
						facesG.add(stream.readUnsignedByte());
						break;
					case 1:
						facesG.add(stream.readByte());
						break;
					case 8:
						facesG.add(stream.readUnsignedByte());
						break;
					case 10:
					case 9: {
						n = stream.readUnsignedByte();
						facesG.add(n);

						for (q = 0; q < n; q++) {
							facesG.add(stream.readShort());
						}

						break;
					}

					case 21:
					case 17:
					case 16: {
						facesG.add(stream.readShort());
						facesG.add(stream.readByte());
						break;
					}

					case 18: {
						final short px = stream.readShort();
						final short py = stream.readShort();
						facesG.add(stream.readInt());
						facesG.add(unprojectX(px, py));
						facesG.add(unprojectY(px, py));
						facesG.add(stream.readShort() << 12);

						break;
					}

					case 11: {

						facesG.add(stream.readInt());

						n = stream.readUnsignedByte();
						// 255 is stored as -1.
						facesG.add((n == 255) ? -1 : n);
						facesG.add(stream.readUnsignedByte());

						facesG.add(stream.readInt());
						facesG.add(stream.readInt());
						break;
					}

					case 24: {
						facesG.add(stream.readInt());
						facesG.add(stream.readByte());
						break;
					}

					case 19: {
						facesG.add(stream.readByte());
						facesG.add(stream.readUnsignedByte());
						facesG.add(stream.readInt());
						facesG.add(stream.readByte());

						n = stream.readUnsignedByte();
						facesG.add(n);

						for (q = 0; q < n; q++) {

							facesG.add(stream.readShort());
						}
						break;
					}

					case 20: {
						facesG.add(stream.readUnsignedByte());
						break;
					}

					// Unknown part kinds store only the kind byte; the same rule applies.
					default:
						break;
				}
			}

			// animsA records where each sprite's header starts in facesA.
			animsA.add(spriteStart);
			// The header is written last because the part range is only known once all parts are
			// read: kind, 0, then the first and end index of this sprite's parts in facesE.
			facesA.data[spriteStart + 0] = kind;
			facesA.data[spriteStart + 1] = 0;

			facesA.data[spriteStart + 2] = facesE.size - partCount;
			facesA.data[spriteStart + 3] = facesE.size;
		}
	}

}
