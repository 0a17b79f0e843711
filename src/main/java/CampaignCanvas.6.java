import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class CampaignCanvas extends BaseCanvas {
	public static int[] pointA = new int[3];
	public static int[] pointB = new int[3];
	public static int[] pointC = new int[3];
	public static int[] quad = new int[4];
	public int flags;
	public int fillColor;
	public AudioPlayer audio;
	public int cursorX;
	public int cursorX2;
	public int lastViewX;
	public int frame;
	public int offsetX2;
	public int offsetY2;
	public int[][] projectionTable = new int[15][3];
	public int viewX;
	public int viewY;
	public int cameraX;
	public int cameraY;
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;
	public static boolean active;
	public static boolean sortMode;
	public static IntList drawQueue = new IntList();
	public int animFrame;
	public static int defaultAnim = 16;
	public int animTicks = 16;
	public int[] lastArgs = null;
	public Vector allSprites = new Vector();
	public Unit board;
	public Vector units = new Vector();
	public short[] entryOffsets;
	public boolean loaded;
	private Stack stateStack = new Stack();
	private Stack history2 = new Stack();
	private short[] itemSizes;
	private Vector eventsB;
	private byte lastKey2;
	public int pendingStateIndex = -1;
	public boolean buffersReady;
	public int[] cooldowns = new int[5];
	public static ScriptBlock[] controls;
	public int[] slotValues;
	public Stack history = new Stack();
	public int lastWinIndex = -1;
	public int countD = 0;
	public int anchorX;
	public int anchorY;
	public short lastHash;
	public int bonusTimer;
	public boolean fullscreen;
	public boolean awaitingInput;
	public String inputString;
	public char inputChar;
	private static final int[][] buttonLayouts = { { 2000, 0, 1122, 153, 16777215 }, { 2000, 0, 1124, 153, 16777215 },
			{ 2000, 0, 1119, 153, 16777215 }, { 2000, 0, 1127, 153, 16777215 } };
	private static final int[][] colorTable = { { 2000, 0, 1123, 153, 16777215 } };
	public static final int[] magic = { 39321600, 11141120, 216268800, 139 };
	public int bonus;
	public int extraOffset;
	public int[][][] reelPaytable;
	public byte[][] byteGrid;
	public short[][] heightMap;
	private Unit[] gridSprites;
	private int auxValue;
	private Vector tempList;
	private static int feeIndex = 0;
	private static int[] feeStatus = { -1, -1, -1 };
	public static QQSMS smsService = null;
	public static String smsNumber;
	public static String smsContent;
	public static int channelPrimary = 1;
	public static int channelSecondary = 2;
	public static boolean debug = false;
	public static int noneValue = -1;
	public static int[] activeProjection = zeroTable;

	private void updateFeeState() {
		if(smsService == null) {
			return;
		}
		// feeIndex selects between the two request variants in both modes; other modes send
		// nothing.
		int feeMode;
		switch(feeMode = smsService.getFeeMode()) {
		case 0:
			debug = false;
			if(feeIndex == 1) {
				smsNumber = "1066622603";
				smsContent = "1 175 002 z600 " + smsService.getChannelFirst() + " " + smsService.getChannelSecond() + " " + smsService.getInterChannel() + " " + smsService.getTerm() + " " + smsService.getQQ() + " 01 01 z600 ";
				// debug holds the result of the last send attempt.
				debug = sendFeeRequest(smsNumber, smsContent);
				return;
			}
			debug = false;
			smsNumber = "1066622603";
			smsContent = "1 175 002 z600 " + smsService.getChannelFirst() + " " + smsService.getChannelSecond() + " " + smsService.getInterChannel() + " " + smsService.getTerm() + " " + smsService.getQQ() + " 03 02 z600 ";
			debug = sendFeeRequest(smsNumber, smsContent);
			return;
		case 1:
			if(feeIndex == 1) {
				String[] feeCode;
				if((feeCode = smsService.getDoFeeCode(channelPrimary, 175)) == null) {
					return;
				}

				// The service returns content at index 0 and the destination number at index 1.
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
		this.tempList = null;
		this.reset();
	}

	private final void loadRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("sms_record", true);
			byte[] data = null;

			try {
				data = store.getRecord(1);
			} catch (Exception e) {
			}

			store.closeRecordStore();
			// A missing record or any read failure leaves feeStatus as it was.
			if(null != data) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				feeStatus = readInts(in);
				in.close();
			}
		} catch (Exception e) {
		}

	}

	private final void saveRecord() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		RecordStore store = null;
		// Marks the current slot before writing; feeIndex must index the three-slot array.
		feeStatus[feeIndex] = feeIndex;

		try {
			writeInts(out, feeStatus);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// The store is deleted and recreated, so the new data is always record 1, the record
			// loadRecord reads.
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
		return true;
	}

	// Replaces every "{n}" token (up to three digits) whose number equals index with the given text.
	public static final void replacePlaceholder(StringBuffer buffer, int index, String text) {
		for(int pos = 0; pos < buffer.length(); ++pos) {
			if(buffer.charAt(pos) == '{') {
				int number = 0;
				int cursor = pos + 1;

				// The closing brace must appear within the three characters after '{'. A non-digit
				// ends the scan whether or not it closes a token.
				while(cursor < pos + 4 && cursor < buffer.length()) {
					int digit = buffer.charAt(cursor) - 48;
					if(digit >= 0 && digit < 10) {
						number = number * 10 + digit;
						++cursor;
					} else {
						// '}' minus '0' is 125 - 48 = 77, so this is the closing brace. A match
						// deletes the whole "{n}" token, braces included.
						if(digit == 77 && number == index) {
							buffer.delete(pos, cursor + 1);
							buffer.insert(pos, text);
							// Moves past the inserted text so it is not scanned again; the loop's
							// ++pos supplies the last step. Inserting "ab" at 5 leaves pos at 6,
							// and scanning resumes at 7.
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
		if(0 == this.bonusTimer) {
			this.updateState(tick);
		}

		if(!this.fullscreen && 0 == this.bonusTimer && !this.isTopInteractive() && 0 == (0x10 & defaultAnim)) {
			this.updateFade(tick);
			this.notifySprites(tick);
		}

		if(!this.fullscreen && this.bonusTimer == 0 && (0x20 & defaultAnim) != 0 && BaseCanvas.isKeyPressed(-7) && super.keyState[0] == 12) {
			BaseCanvas.consumeKey();
			this.showMenuItems();
		}

		if(this.fullscreen) {
			this.updateClosing();
		} else if(!this.isTopInteractive() && (this.flags & 0x80000) == 0) {
			if(0 == this.bonusTimer) {
				this.updateProjectiles(tick);
				updateEffects(tick);
				this.updateTimers(tick);
			}

			this.updateLoading(tick);
		}

		this.updateMessageTimer(tick);
		if(!this.fullscreen) {
			this.updateCenter(false);
			this.updateView(tick, true);
			// The visible list is rebuilt only when the view has moved more than 40 pixels on
			// either axis since the last rebuild. lastViewX and frame hold the view at that
			// rebuild.
			if(Math.abs(this.viewX - this.lastViewX) > 40 || Math.abs(this.viewY - this.frame) > 40) {
				this.units.removeAllElements();
				int centerX = this.viewX + BaseCanvas.screenWidth / 2;
				int centerY = this.viewY + BaseCanvas.screenHeight / 2;
				int size = this.allSprites.size();

				for(int idx = 0; idx < size; ++idx) {
					Unit unit = (Unit)this.allSprites.elementAt(idx);
					// Units whose stats carry 0x40 are always kept in the visible list, however
					// far off screen.
					if(0 != (unit.stats.flags & 0x40)) {
						this.units.addElement(unit);
					} else {
						unit.getPosition(pointA, 1);
						int distX = Math.abs(pointA[0] - centerX) - BaseCanvas.screenWidth / 2;
						int distY = Math.abs(pointA[1] - centerY) - BaseCanvas.screenHeight / 2;
						// Keeps units up to 90 pixels outside the screen edge. Dropped units get
						// 0x40 in their own flags until a later rebuild brings them back.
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
				this.frame = this.viewY;
			}
		}

	}

	public final void onPostUpdate(int tick) {
		// The pending command runs once and is cleared, so it does not repeat on later ticks.
		if(-1 != this.lastWinIndex) {
			this.performCommand(this.lastWinIndex);
			this.lastWinIndex = -1;
		}

		if(this.isTopFocusable() && this.hasBoard()) {
			this.runBoard(this.animTicks, this.lastArgs);
		}

	}

	public final void notifySprites(int tick) {
		// Bit 0x20000 suspends tick notification for every visible unit.
		if((this.flags & 0x20000) != 0) {
			return;
		}

		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			((Unit)units.elementAt(idx)).notifyTick(tick);
		}

	}

	public final void updateCenter(boolean force) {
		// Bit 0x10000 freezes the cursor unless the caller forces an update.
		if(!force && (this.flags & 0x10000) != 0) {
			return;
		}

		// With no weighted units, the cursor keeps its position after the offset is removed and
		// added back.
		int centerX = this.cursorX - this.offsetX2;
		int centerY = this.cursorX2 - this.offsetY2;
		int totalWeight = 0;
		pointA[0] = 0;
		pointA[1] = 0;
		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			Unit unit;
			byte weight;
			// Weighted mean of unit positions, using kind as the weight. Weights 1 and 3 at x 0
			// and 40 give (0 + 120) / 4 = 30; integer division truncates.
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

		int newX = centerX + this.offsetX2;
		int newY = centerY + this.offsetY2;
		this.cursorX = newX;
		this.cursorX2 = newY;
	}

	public final void recenter() {
		this.updateCenter(true);
		this.updateView(0, true);
	}

	public final void updateView(int tick, boolean onlyIfChanged) {
		// Puts the projected cursor at the centre of a camera-sized view.
		int x = projectX(this.cursorX, this.cursorX2, 65536) - this.cameraX / 2;
		int y = projectY(this.cursorX, this.cursorX2, 65536) - this.cameraY / 2;
		if(x != this.viewX || y != this.viewY || !onlyIfChanged) {
			this.viewX = x;
			this.viewY = y;
		}

	}

	/**
	 * Returns false without drawing the scene while not loaded, or while a board runs under a
	 * non-interactive top state.
	 */
	public final boolean renderScene(Graphics graphics) {
		if(!this.loaded) {
			this.paintSprites(graphics);
			return false;
		}

		if(this.bonusTimer == 0 && 0 == (this.flags & 0x100000)) {
			if(!this.isTopInteractive() && this.hasBoard()) {
				return false;
			}

			if(!this.hasModalState()) {
				this.paintOverlay(graphics);
				// The layers draw in clip space; translateToView undoes this translation once they
				// are done.
				this.restoreTranslate(graphics);
				this.renderLayer(graphics, 0, true, false);
				this.renderLayer(graphics, 1, true, false);
				this.renderLayer(graphics, 2, true, false);
				// Only layer 3 is depth-sorted; the other layers draw in call order.
				this.renderLayer(graphics, 3, true, true);
				this.renderLayer(graphics, 4, true, false);
				this.translateToView(graphics);
			}

			this.paintStack(graphics, 1);
		}

		if(!this.hasModalState()) {
			this.paint(graphics);
		}

		this.paintStack(graphics, 4);
		this.paintMessages(graphics);
		this.paintFade(graphics);
		if(this.fullscreen && !this.isTopOverlay()) {
			this.paintOptions(graphics);
		}

		return true;
	}

	public final IntList renderLayer(Graphics graphics, int layer, boolean deferred, boolean sorted) {
		Object result = null;
		active = deferred;
		sortMode = sorted;
		drawQueue.clear();
		if(layer == 0 && (this.flags & 0x100) != 0) {
			graphics.setColor(this.fillColor);
			graphics.fillRect(this.viewX, this.viewY, this.clipW, this.clipH);
		}

		if(this.audio != null) {
			this.audio.render(graphics, (byte)layer);
		}

		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			((Unit)units.elementAt(idx)).paintLayer(graphics, (byte)layer);
		}

		this.paintStack(graphics, (byte)layer);
		this.paintEffects(graphics, (byte)layer);
		if(deferred && sorted) {
			// Only a deferred, sorted layer is flushed here; the queue is cleared again on the
			// next layer.
			for(int entry = 0; entry < drawQueue.size; entry += 9) {
				this.drawQueued(graphics, drawQueue, entry);
			}
		}

		return null;
	}

	// Each queued entry holds 9 ints: sprite arguments, depth key, clip mode and clip rectangle.
	public static final void queueDraw(Graphics graphics, int x, int y, int sprite) {
		if(active && !sortMode) {
			BaseCanvas.drawSprite(graphics, x, y, sprite);
			return;
		}

		if(-1 == noneValue) {
			noneValue = sprite;
		}

		int pos = drawQueue.size;
		if(sortMode) {
			for(pos = 0; pos < drawQueue.size && drawQueue.items[pos + 3] <= noneValue; pos += 9) {
			}
		}

		drawQueue.insertGap(9, pos);
		drawQueue.items[pos++] = x;
		drawQueue.items[pos++] = y;
		drawQueue.items[pos++] = sprite;
		drawQueue.items[pos++] = noneValue;
		drawQueue.items[pos++] = BaseCanvas.clipMode;
		drawQueue.items[pos++] = graphics.getClipX();
		drawQueue.items[pos++] = graphics.getClipY();
		drawQueue.items[pos++] = graphics.getClipWidth();
		drawQueue.items[pos] = graphics.getClipHeight();
		// The key applies to one draw only; the next call falls back to its own sprite value.
		noneValue = -1;
	}

	public final void drawQueued(Graphics graphics, IntList queue, int entry) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Intersects the current clip with the clip recorded at queue time. The caller's clip and
		// the default style are restored afterwards, so entries do not affect each other.
		graphics.clipRect(queue.items[entry + 5], queue.items[entry + 6], queue.items[entry + 7], queue.items[entry + 8]);
		BaseCanvas.setStyle(queue.items[entry + 4]);
		BaseCanvas.drawSprite(graphics, queue.items[entry + 0], queue.items[entry + 1], queue.items[entry + 2]);
		BaseCanvas.setStyle(-1);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawFooter(Graphics graphics, int x, int y, int width, int height, String bottomText, String topText) {
		if(null != topText) {
			BaseCanvas.drawText(graphics, topText, 2, 2, 321, 36, 16291075);
		}

		if(null != bottomText) {
			BaseCanvas.drawText(graphics, bottomText, 2, 238, 321, 40, 16291075);
		}

	}

	/**
	 * Each enabled field is zero-padded; milliseconds pad to three digits and hours are not
	 * wrapped. 3723004 with all flags gives "01:02:03:004".
	 */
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

	public final Object findSpriteAt(int x, int y, int z, boolean checkAudio, boolean checkUnits, Unit exclude, int requiredFlags, int excludedFlags) {
		if(checkUnits) {
			Vector units = this.units;
			int size = units.size();

			for(int idx = 0; idx < size; ++idx) {
				Unit unit;
				// Only units in the visible list are searched, and the first match in list order
				// wins. requiredFlags of -1 means no bit is required.
				if((unit = (Unit)units.elementAt(idx)) != exclude && (requiredFlags == -1 || ((unit.flags | unit.stats.attrFlags) & requiredFlags) != 0) && ((unit.flags | unit.stats.attrFlags) & excludedFlags) == 0 && unit.containsAt(x, y, z)) {
					return unit;
				}
			}
		}

		if(checkAudio && this.audio != null && this.audio.contains(x, y, z)) {
			return this.audio;
		}

		return null;
	}

	public final Object findOverlap(Unit target, int requiredFlags, int excludedFlags) {
		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			Unit unit;
			if((unit = (Unit)units.elementAt(idx)) != target && (requiredFlags == -1 || ((unit.flags | unit.stats.attrFlags) & requiredFlags) != 0) && ((unit.flags | unit.stats.attrFlags) & excludedFlags) == 0 && unit.overlaps(target)) {
				return unit;
			}
		}

		return null;
	}

	public final Object findHit(int[] first, int[] second, int[] third, int[] fourth, int excludedUid, int requiredFlags, int excludedFlags) {
		Vector units = this.units;
		int size = units.size();

		for(int idx = 0; idx < size; ++idx) {
			Unit unit;
			// Excludes by uid rather than by reference. The audio object is tried only when no
			// unit matches.
			if((unit = (Unit)units.elementAt(idx)).uid != excludedUid && (requiredFlags == -1 || ((unit.flags | unit.stats.attrFlags) & requiredFlags) != 0) && ((unit.flags | unit.stats.attrFlags) & excludedFlags) == 0 && unit.intersects4(first, second, third, fourth)) {
				return unit;
			}
		}

		if(this.audio != null && this.audio.intersects4(first, second, third, fourth)) {
			return this.audio;
		}

		return null;
	}

	public final boolean containsPoint(int x, int y) {
		// Half-open: the right and bottom edges of the camera rectangle are outside.
		if(x >= this.viewX && x < this.viewX + this.cameraX && y >= this.viewY && y < this.viewY + this.cameraY) {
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
			// Tier 0 tests four points at plus and minus extraA on each axis. Tiers 1 and 2 test
			// the four corners of a box extraA by range. Other tiers test only the centre.
			for(int corner = 0; corner < 4; ++corner) {
				unit.getPosition(pointA, 0);
				int row = corner / 2;
				int col = corner % 2;
				switch(unit.stats.tier) {
				case 0:
					pointA[0] += unit.stats.extraA * (1 - row) * (1 - 2 * col);
					pointA[1] += unit.stats.extraA * row * (1 - 2 * col);
					break;
				case 1:
				case 2:
					pointA[0] += unit.stats.extraA * (1 - 2 * row);
					pointA[1] += unit.stats.range * (1 - 2 * col);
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
		// Perspective mode applies only when activeProjection is the magic array itself, compared
		// by reference; an equal copy takes the linear path.
		if(magic == activeProjection) {
			// Past 10813440, y is within 327680 of the divisor base magic[1] or beyond it, so the
			// divisor would be small, zero or negative. Such points report 32767 instead.
			if(y > 10813440) {
				return 32767;
			}

			return BaseCanvas.toPixel(BaseCanvas.divFixed(BaseCanvas.scaleFixed(x, activeProjection[0]), activeProjection[1] - y));
		}

		// Linear mode uses entries 0..3 as a 2x2 matrix; unprojection reads 4..7, so a linear
		// table needs eight entries.
		return BaseCanvas.toPixel(BaseCanvas.scaleFixed(x, activeProjection[0]) + BaseCanvas.scaleFixed(y, activeProjection[2]));
	}

	public static final int projectY(int x, int y, int z) {
		if(magic == activeProjection) {
			if(y > 10813440) {
				return 32767;
			}

			return activeProjection[3] + BaseCanvas.toPixel(BaseCanvas.divFixed(activeProjection[2], activeProjection[1] - y));
		}

		// z lowers the point on screen by z >> 12 pixels; perspective mode ignores z.
		return BaseCanvas.toPixel(BaseCanvas.scaleFixed(x, activeProjection[1]) + BaseCanvas.scaleFixed(y, activeProjection[3])) - (z >> 12);
	}

	public static final int projectXOf(int[] position) {
		return projectX(position[0], position[1], position[2]);
	}

	public static final int projectYOf(int[] position) {
		return projectY(position[0], position[1], position[2]);
	}

	public static final int unprojectX(int screenX, int screenY) {
		if(magic == activeProjection) {
			return BaseCanvas.divFixed(BaseCanvas.scaleFixed(BaseCanvas.fromPixel(screenX), activeProjection[1] - unprojectY(screenX, screenY)), activeProjection[0]);
		}

		return BaseCanvas.scaleFixed(BaseCanvas.fromPixel(screenX), activeProjection[4]) + BaseCanvas.scaleFixed(BaseCanvas.fromPixel(screenY), activeProjection[6]);
	}

	public static final int unprojectY(int screenX, int screenY) {
		if(magic == activeProjection) {
			return activeProjection[1] - BaseCanvas.divFixed(activeProjection[2], BaseCanvas.fromPixel(screenY - activeProjection[3]));
		}

		return BaseCanvas.scaleFixed(BaseCanvas.fromPixel(screenX), activeProjection[5]) + BaseCanvas.scaleFixed(BaseCanvas.fromPixel(screenY), activeProjection[7]);
	}

	public static final void unprojectTo(int screenX, int screenY, int[] out) {
		out[0] = unprojectX(screenX, screenY);
		out[1] = unprojectY(screenX, screenY);
		// Perspective unprojection places the point at depth activeProjection[2]; linear mode
		// returns depth 0.
		out[2] = magic == activeProjection ? activeProjection[2] : 0;
	}

	public final void translateToView(Graphics graphics) {
		graphics.translate(this.viewX - this.clipX, this.viewY - this.clipY);
		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	public final void restoreTranslate(Graphics graphics) {
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.translate(this.clipX - this.viewX, this.clipY - this.viewY);
	}

	public final void dispatchAction(int key) {
		// Keys are ignored under an overlay, in state 6, or while text input is pending.
		if(!this.isTopOverlay() && this.currentState() != 6 && !this.awaitingInput) {
			if(!this.loaded) {
				this.loadingTick(key);
				return;
			}

			if(defaultAnim == 17 || this.fullscreen || this.currentState() == 2) {
				this.handleKey2(key);
			}

			if(defaultAnim == 19) {
				this.handleDigitKey(key);
			}
		}
	}

}
