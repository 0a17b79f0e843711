import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class CampaignCanvas extends BaseCanvas {
    public static CampaignCanvas instance;
    public static int[] scratch3A = new int[3];
    public static int[] levelSizes = new int[3];
    public static int[] centerBuffer = new int[3];
    public static int[] levelScores = new int[4];
    public static int[] rectBuffer = new int[4];
    public int flags;
    public int fillColor;
    public AudioPlayer audio;
    public int cursorX;
    public int cursorX2;
    public int frame;
    public int offsetX2;
    public int offsetY2;
    public int viewX;
    public int viewY;
    public int cameraX;
    public int cameraY;
    public static boolean active;
    public static IntList drawQueue = new IntList();
    public static int defaultAnim = 16;
    public ObjectTemplate[] buildings;
    public Unit board;
    public Vector units = new Vector<>();
    public String[][] labels;
    private static final int[][] mapMeta = {{8, 0, 0}, {8, 0, 0}, {8, 0, 0}, {40, 0, 0}, {8, 1, 1}, {17, 1, 1}, {1, 0, 0},
            {8, 0, 0}, {8, 1, 1}, {8, 1, 1}};
    private Stack history2 = new Stack<>();
    public int pendingStateIndex = -1;
    public boolean buffersReady;
    private IntList bitmapCache;
    private IntList buffer2;
    private IntList buffer3;
    private IntList argTable;
    public IntList buffer5;
    public boolean dirty;
    public byte[] mapData;
    public int[] focusPos;
    public int flagBits;
    public Vector entityList;
    public int messageTimer2;
    public int actionCounter;
    public IntList bundleCache = new IntList();
    public int[] conditionArgs = new int[5];
    public int[] cooldowns = new int[5];
    public static ScriptBlock[] controls;
    public static RenderContext[] effectSlots;
    public int[][] layerA;
    public int[][] objectTable;
    public String emptyText = "";
    public int[] cooldowns2;
    public byte currentLevel;
    public static final int[][] idTable = {((CampaignCanvas) null).idsI, ((CampaignCanvas) null).confirmOptions, ((CampaignCanvas) null).gameMenuIds, ((CampaignCanvas) null).idsF, ((CampaignCanvas) null).idsB};
    public int countB = 0;
    public int cooldown = 0;
    public int lastWinIndex = -1;
    public int countD = 0;
    public int anchorX;
    public int anchorY;
    public int capacity;
    public int currentStage;
    public short lastHash;
    public int messageTimer;
    private Vector itemQueue = new Vector<>();
    public int[] counters = new int[7];
    private static final int[] itemIds = {77, 78, 81, 82, 83, 85, 86, 88};
    public String inputString;
    private static final int[][] buttonLayouts = {{2000, 0, 1122, 153, 16777215}, {2000, 0, 1124, 153, 16777215},
            {2000, 0, 1119, 153, 16777215}, {2000, 0, 1127, 153, 16777215}};
    public short[][] heightMap;
    private Unit[] gridSprites;

    public final void releaseObject(Unit unit) {
        if (!buffersReady) {
            return;
        }
        if (unit.uid != -1) {
            buffer5.remove(unit.uid);
        }
    }

    public final void attachObject(Unit unit) {
        if (!buffersReady) {
            return;
        }
        if (0 != (unit.stats.flags & 0x10) && unit.uid != -1) {
            // Only units with stat flag 0x10 and a uid are tracked. dirty is raised only when the
            // uid was newly added, so runPendingTriggers reruns type-3 triggers once per change.
            dirty |= buffer5.addUnique(unit.uid);
        }
    }

    public final void saveObjectStates() {
        // One byte per trigger, in bitmapCache order. Only the low 8 bits of each state are kept.
        mapData = new byte[bitmapCache.size];
        for (int i = 0; i < bitmapCache.size; i++) {
            mapData[i] = (byte) buffer2.items[bitmapCache.items[i] + 1];
        }
    }

    public final void restoreObjectStates() {
        if (mapData == null) {
            return;
        }
        for (int i = 0; i < bitmapCache.size; i++) {
            // Assumes bitmapCache holds the same triggers, in the same order, as when
            // saveObjectStates ran.
            buffer2.items[bitmapCache.items[i] + 1] = mapData[i];
        }
    }

    public final void runPendingTriggers() {
        if (!buffersReady) {
            return;
        }
        if (dirty) {
            // Cleared before running, so a change made by these actions needs a later call to be
            // seen.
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
        for (int i = 0; i < bitmapCache.size; i++) {
            // trigger record: type, state, first action, end action, condition arguments
            int slot = bitmapCache.items[i];
            // A trigger fires only while its whole state word is 0, so the disabled bit (1) or the
            // out-of-view bit (2) blocks it. Writing 1 marks it fired and also clears bit 2, so it
            // stays silent until restoreObjectStates puts back a saved 0.
            if (buffer2.items[slot + 0] == type && buffer2.items[slot + 1] == 0 && checkCondition(slot)) {
                buffer2.items[slot + 1] = 1;
                int first = buffer2.items[slot + 2];
                int last = buffer2.items[slot + 3];
                // Actions run over the half-open range [first, last) of buffer3, whose entries are
                // offsets into argTable. first == last runs nothing.
                for (int j = first; j < last; j++) {
                    executeAction(buffer3.items[j]);
                }
            }
        }
    }

    public final boolean checkCondition(int index) {
        int[] data;
        // Condition arguments start at offset 4 of the record, after type, state, first action and
        // end action.
        int type = (data = buffer2.items)[index + 0];
        int base = index + 4;
        switch (type) {
            case 1:
                return true;
            case 2:
                // Matches only the op, arg and value of the most recent executeCommand call that
                // reached its trigger dispatch.
                if (data[base + 0] == conditionArgs[2] && data[base + 1] == conditionArgs[3] && data[base + 2] == conditionArgs[4]) {
                    return true;
                }
                return false;
            case 3:
                {
                    if (null == buffer5) {
                        return false;
                    }
                    // Every listed id must already be in buffer5; a count of 0 passes.
                    int count = data[base];
                    for (int j = 0; j < count; j++) {
                        int id = data[base + 1 + j];
                        if (-1 == buffer5.indexOf(id)) {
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
                        Unit la = (Unit) list.elementAt(k);
                        // A kind of 255 matches any unit; otherwise only the unit whose uid equals
                        // kind. The uid in skip is never tested.
                        if ((255 == kind || la.uid == kind) && la.uid != skip) {
                            int[] lastPos = la.lastPosition;
                            int[] pos = la.position;
                            // The area is half-open: x = 10, w = 5 covers 10 through 14.
                            int wasIn = lastPos[0] >= x && lastPos[1] >= y && lastPos[0] < x + w && lastPos[1] < y + h ? 1 : 0;
                            int isIn = pos[0] >= x && pos[1] >= y && pos[0] < x + w && pos[1] < y + h ? 1 : 0;
                            // type 4 fires on entering the area, type 5 on leaving it
                            if (type == 4 ? isIn != 0 && wasIn == 0 : isIn == 0 && wasIn != 0) {
                                return true;
                            }
                            // With a specific kind, the first matching unit decides, and any later
                            // unit is not checked.
                            if (255 != kind) {
                                return false;
                            }
                        }
                    }
                    return false;
                }
            case 6:
                // Every bit of the mask must be set in flagBits; a mask of 0 always passes.
                if (data[base] == (flagBits & data[base])) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public final void executeAction(int index) {
        // Any exception, such as an index out of range from a malformed record, silently ends this
        // action; remaining actions still run.
        try {
            int[] data;
            int op = (data = argTable.items)[index + 0];
            int p = index + 1;
            switch (op) {
                case 1:
                    finishScreen(0 != data[p + 0]);
                    break;
                case 3:
                case 4:
                    audio.setTrackState(data[p + 0], 3 == op ? (byte) 0 : (byte) 1);
                    break;
                case 5:
                    {
                        int count = data[p + 0];
                        for (int j = 0; j < count; j++) {
                            int id = data[p + 1 + j];
                            // The id is recorded only when loadUnitAt returns null, and type-3
                            // triggers are rechecked at once for each newly added id.
                            if (null == loadUnitAt(id) && buffer5.addUnique(id)) {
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
                            audio.setSoundState(id, 9 == op ? (byte) 0 : (byte) 1);
                        }
                        break;
                    }
                case 11:
                    // A negative delay runs the command now; otherwise it is queued for
                    // updateTimers.
                    if (data[p + 0] < 0) {
                        testObjectCondition(data[p + 1], data[p + 2], data[p + 3], data[p + 4]);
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
                                // The id here is an index into bitmapCache, not a slot. Op 12
                                // clears the disabled bit, and op 13 sets it.
                                buffer2.items[bitmapCache.items[id] + 1] &= ~1;
                            } else {
                                buffer2.items[bitmapCache.items[id] + 1] |= 1;
                            }
                        }
                        break;
                    }
                case 14:
                case 15:
                    audio.setLoopState(data[p + 0], 14 == op ? (byte) 0 : (byte) 1);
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
                case 20:
                    {
                        int slot = bitmapCache.items[data[p]];
                        // Focus goes to the centre of the trigger area: x = 100, w = 40 gives 120.
                        focusPos[0] = buffer2.items[slot + 4 + 0] + buffer2.items[slot + 4 + 2] / 2;
                        focusPos[1] = buffer2.items[slot + 4 + 1] + buffer2.items[slot + 4 + 3] / 2;
                        focusPos[2] = 0;
                        break;
                    }
                case 22:
                    BaseCanvas.playSound(data[p + 0]);
                    break;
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
                        // Flag triggers are rechecked after every change, including an unknown
                        // mode that leaves flagBits as it was.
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
        // levelScores is reused here as the view rectangle around (px, py), enlarged by 90 pixels
        // of screen on each axis.
        levelScores[0] = unprojectX(px, py) - unprojectX(BaseCanvas.screenWidth + 90, 0);
        levelScores[1] = unprojectY(px, py) - unprojectY(0, BaseCanvas.screenHeight + 90);
        levelScores[2] = unprojectX(px, py) + unprojectX(BaseCanvas.screenWidth + 90, 0);
        levelScores[3] = unprojectY(px, py) + unprojectY(0, BaseCanvas.screenHeight + 90);
        for (int i = 0; i < bitmapCache.size; i++) {
            int slot = bitmapCache.items[i];
            int[] data;
            switch ((data = buffer2.items)[slot + 0]) {
                case 4:
                case 5:
                    rectBuffer[0] = data[slot + 4 + 0];
                    rectBuffer[1] = data[slot + 4 + 1];
                    rectBuffer[2] = rectBuffer[0] + data[slot + 4 + 2];
                    rectBuffer[3] = rectBuffer[1] + data[slot + 4 + 3];
                    // Area triggers overlapping the enlarged view get bit 2 cleared and may fire.
                    // Those outside get it set and cannot fire.
                    if (BaseCanvas.rectsIntersect(levelScores, rectBuffer)) {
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
        entityList = new Vector<>();
    }

    public final void destroyMessageList() {
        entityList = null;
    }

    public final void clearMessages() {
        if (entityList != null) {
            entityList.removeAllElements();
        }
        messageTimer2 = 0;
    }

    public final void showMessage(String text) {
        addMessage(text, 0);
    }

    public final void addMessage(String text, int time) {
        if (null == entityList) {
            return;
        }
        actionCounter = time;
        entityList.addElement(text);
        // Each message stays on screen for 1000 ms. The timer restarts only while more messages
        // are queued.
        messageTimer2 = 1000;
    }

    public final void updateMessageTimer(int delta) {
        if (messageTimer2 <= 0) {
            return;
        }
        messageTimer2 -= delta;
        if (messageTimer2 > 0) {
            return;
        }
        if (!entityList.isEmpty()) {
            entityList.removeElementAt(0);
        }
        if (!entityList.isEmpty()) {
            messageTimer2 = 1000;
        }
    }

    public final void paintMessages(Graphics graphics) {
        if (entityList != null && !entityList.isEmpty()) {
            // The message is not drawn while the top state is interactive, but it stays queued and
            // its timer keeps running.
            if (!isTopInteractive()) {
                paintMessage(graphics, (String) entityList.elementAt(0), actionCounter);
            }
            return;
        }
    }

    public final void paintMessage(Graphics graphics, String text, int time) {
        BaseCanvas.drawTextBox(graphics, BaseCanvas.wrapText(text, 2, 200), 2, 120, 156, 3, 16618252, 0);
    }

    // timed event record: delay, target id, command, argument, value
    public final void addTimedEvent(int delay, int targetId, int op, int arg, int value) {
        bundleCache.append(delay);
        bundleCache.append(targetId);
        bundleCache.append(op);
        bundleCache.append(arg);
        bundleCache.append(value);
    }

    public final boolean testObjectCondition(int id, int x, int y, int z) {
        if (id == -1) {
            return executeCommand(x, y, z);
        }
        Unit la;
        // A unit that cannot be found counts as done, so a queued event for it is dropped.
        if ((la = findUnitById(id)) != null) {
            return la.setStat(x, y, z);
        }
        return true;
    }

    /**
     * Timer records are 5 ints: delay, target id, command, argument, value. A delay counts down
     * first, and the command runs from the next call once it is 0 or less. A command that returns
     * false is retried on every call.
     */
    public final void updateTimers(int delta) {
        int i = 0;
        while (i < bundleCache.size) {
            int[] data;
            int t;
            if ((t = (data = bundleCache.items)[i + 0]) > 0) {
                data[i + 0] = t - delta;
            } else if (testObjectCondition(data[i + 1], data[i + 2], data[i + 3], data[i + 4])) {
                // Removal shifts the next record into i, so i is not advanced.
                bundleCache.removeRange(5, i);
                continue;
            }
            i += 5;
        }
        for (int k = 0; k < cooldowns.length; k++) {
            if (cooldowns[k] > 0) {
                cooldowns[k] -= delta;
                if (cooldowns[k] <= 0) {
                    // When a cooldown expires it is reported as command 5 with the slot index.
                    // That falls through to the type-2 trigger dispatch.
                    testObjectCondition(-1, 5, k, 0);
                }
            }
        }
    }

    public final void resetTimers() {
        bundleCache.clear();
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
    }

    /**
     * Ops that return early never reach the type-2 trigger dispatch. Ops 27, 29, 30 and 34, and
     * any unknown op, record op, arg and value in conditionArgs and then dispatch. The result is
     * always true.
     */
    public final boolean executeCommand(int op, int arg, int value) {
        switch (op) {
            case 0:
                addUnit(findUnitById(arg));
                return true;
            case 1:
                if (0 == value) {
                    setPendingIndex(arg);
                } else {
                    stopFadeIn();
                }
                return true;
            case 6:
                enterState(0, new Object[]{new Integer(arg), new Integer(0)});
                return true;
            case 7:
                {
                    loadUnitAt(arg);
                    return true;
                }
            case 8:
                // cooldowns has 5 entries, so arg must be 0 to 4.
                cooldowns[arg] = value;
                return true;
            case 10:
                showMessage(getString(arg));
                return true;
            case 21:
                enterState(arg, new Object[]{new Integer(value)});
                return true;
            case 22:
                removeState(arg);
                return true;
            case 23:
            case 25:
                cursorX = unprojectX(arg, value);
                cursorX2 = unprojectY(arg, value);
                // Bit 0x10000 marks the cursor point as set. Bit 0x20000 is set by op 23 and
                // cleared by op 24 only.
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
                super.scriptParam = arg;
                break;
            case 29:
                if (board != null && board.owner != null && board.state != 0) {
                    board.cancelAction();
                }
                break;
            case 30:
                startLevel(arg, value);
                break;
            case 31:
                {
                    addUnit(findUnitByDefId(42));
                    Unit la;
                    (la = createUnit(42, false, 0, cursorX - offsetX2, cursorX2 - offsetY2, 0)).kind = 1;
                    la.actionMask |= 0x12;
                    la.attachTo(instance.findUnitById(arg), value, -1);
                    return true;
                }
            case 33:
                addUnit(findUnitByDefId(42));
                return true;
            case 34:
                if (counters[6] < arg) {
                    addMessage(getString(90), 0);
                    resetItems();
                    setTimer(arg);
                }
                break;
            case 35:
                addMessage(getString(91), 0);
                return true;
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

    public static final void loadScripts(DataInputStream stream) throws IOException {
        // There is a fixed pool of 128 effect slots; playEffect returns -1 when all are busy.
        effectSlots = new RenderContext[128];
        for (int i = 0; i < 128; i++) {
            effectSlots[i] = new RenderContext();
        }
        controls = new ScriptBlock[stream.readShort()];
        for (int i = 0; i < controls.length; i++) {
            controls[i] = new ScriptBlock();
            controls[i].load(stream);
        }
    }

    public static final void resetEffects() {
        for (int i = 0; i < 128; i++) {
            effectSlots[i].reset();
        }
    }

    public static final void updateEffects(int delta) {
        for (int i = 0; i < 128; i++) {
            RenderContext lf = effectSlots[i];
            // advance returning false means the effect has finished, so its slot is freed for
            // reuse.
            if (null != lf.command && !lf.command.advance(lf, delta)) {
                stopEffect(i);
            }
        }
    }

    public static final void paintEffects(Graphics graphics, byte layer) {
        for (int i = 0; i < 128; i++) {
            RenderContext lf = effectSlots[i];
            if (null != lf.command) {
                lf.command.render(lf, graphics, layer);
            }
        }
    }

    public static final int playEffect(int id, int[] pos, Object arg) {
        for (int i = 0; i < 128; i++) {
            RenderContext lf = effectSlots[i];
            if (null == lf.command) {
                // The ScriptBlock is shared among slots; the per-play state lives in the
                // RenderContext.
                lf.command = controls[id];
                lf.command.apply(lf, pos, arg);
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

    public static final RenderContext getEffect(int index) {
        if (index == -1) {
            return null;
        }
        if (null == effectSlots[index].command) {
            return null;
        }
        return effectSlots[index];
    }

    public final void loadProjectileDefs(DataInputStream stream) throws IOException {
        objectTable = new int[32][];
        for (int i = 0; i < 32; i++) {
            objectTable[i] = new int[10];
        }
        // Each definition is 10 ints. Index 1 is speed, 3 the impact effect, 4 the trail effect, 5
        // the sound table (negative for none), 6 the lifetime, 7 the unit spawned on hit (-1 for
        // none), and 9 = 0 means the projectile stops on its first hit.
        layerA = new int[stream.readShort()][10];
        for (int i = 0; i < layerA.length; i++) {
            for (int j = 0; j < 10; j++) {
                layerA[i][j] = stream.readInt();
            }
        }
    }

    public final void resetProjectiles() {
        for (int i = 0; i < 32; i++) {
            objectTable[i][6] = -1;
        }
    }

    public final boolean isTargetInRange() {
        for (int i = 0; i < 32; i++) {
            int[] slot = objectTable[i];
            // Projectiles owned by board are ignored. Any other live one inside the view rectangle
            // counts.
            if (-1 != slot[6] && board.uid != slot[5]) {
                int projX = projectXOf(slot);
                int projY = projectYOf(slot);
                if (projX >= viewX && projX < viewX + cameraX && projY >= viewY && projY < viewY + cameraY) {
                    return true;
                }
            }
        }
        return false;
    }

    // projectile slot: x, y, z, velocity x, velocity y, owner, definition (-1 = free), elapsed, effect slot, sound
    public final void spawnProjectile(int id, int[] pos, int angle, int ownerId, int elapsed, int launchEffect) {
        int[] slot = null;
        int n;
        for (n = 0; n < 32; n++) {
            slot = objectTable[n];
            if (-1 == slot[6]) {
                break;
            }
        }
        // When all 32 slots are busy, the projectile is dropped without effect or sound.
        if (n == 32) {
            return;
        }
        BaseCanvas.copyPoint(slot, pos);
        int speed = layerA[id][1];
        BaseCanvas.computeVelocity(angle, speed);
        slot[3] = BaseCanvas.velocityX;
        slot[4] = BaseCanvas.velocityY;
        slot[5] = ownerId;
        slot[6] = id;
        slot[8] = -1;
        slot[7] = 0;
        // Speed must be nonzero. For example, elapsed 50 and speed 200 advance the projectile by
        // 250 before its first frame.
        if (moveProjectile(slot, 1000 * elapsed / speed)) {
            // If it already hit or expired, the slot is freed before any trail is attached, but
            // the launch effect below still plays.
            slot[6] = -1;
        } else {
            int chain;
            if ((chain = layerA[id][4]) >= 0) {
                slot[8] = playEffect(chain, slot, slot);
            }
        }
        if (launchEffect >= 0) {
            playEffect(launchEffect, slot, slot);
        }
        if (layerA[id][5] < 0) {
            slot[9] = -1;
            return;
        }
        short[][] ss = BaseCanvas.getShortTable(layerA[id][5]);
        // The sound comes from the table entry for the direction bucket of the angle.
        slot[9] = ss[BaseCanvas.directionIndex(angle, ss.length, false)][0];
    }

    public final void updateProjectiles(int delta) {
        for (int i = 0; i < 32; i++) {
            int[] slot = objectTable[i];
            if (-1 != slot[6] && moveProjectile(slot, delta)) {
                // The trail effect is released when the projectile ends, so it does not keep its
                // slot.
                if (slot[8] >= 0) {
                    RenderContext lf = getEffect(slot[8]);
                    if (null != lf) {
                        lf.release();
                    }
                }
                slot[6] = -1;
            }
        }
    }

    public final boolean moveProjectile(int[] slot, int delta) {
        int[] def = layerA[slot[6]];
        // The step is clipped to the remaining lifetime: lifetime 800, elapsed 750 and delta 100
        // give 50.
        int min = Math.min(delta, def[6] - slot[7]);
        // Velocity is per 1000 time units: a velocity of 300 over 50 moves 15.
        scratch3A[0] = slot[0] + min * slot[3] / 1000;
        scratch3A[1] = slot[1] + min * slot[4] / 1000;
        scratch3A[2] = slot[2];
        if (slot[8] >= 0) {
            RenderContext lf = getEffect(slot[8]);
            if (null != lf && lf.step + min >= lf.command.duration) {
                // This keeps a looping trail in phase by rewinding whole durations. With duration
                // 200, step 190 and min 50, step becomes -10. The duration must be nonzero.
                lf.step -= (1 + min / lf.command.duration) * lf.command.duration;
            }
        }
        Object hit = findHit(slot, scratch3A, levelSizes, null, slot[5], -1, def[8]);
        if (null != hit) {
            // The projectile moves to the hit point first, so effects and spawned units appear
            // there. levelSizes is then reused for the push vector.
            BaseCanvas.copyPoint(slot, levelSizes);
            int effect = def[3];
            if (hit instanceof Unit) {
                Unit la = (Unit) hit;
                levelSizes[0] = BaseCanvas.scaleFixed(slot[3], def[2]);
                levelSizes[1] = BaseCanvas.scaleFixed(slot[4], def[2]);
                levelSizes[2] = 0;
                la.placeAt(levelSizes);
                la.applyDamage(-la.scaleValue(slot[6], def[0]), true);
                la.setSide(slot[5]);
                int kind;
                if ((kind = la.stats.getLayer()) != -1) {
                    effect = kind;
                }
                // Effect 33 is skipped unless high detail is on.
                if (!BaseCanvas.isHighDetail() && effect == 33) {
                    effect = -1;
                }
            }
            if (effect >= 0) {
                playEffect(effect, slot, null);
            }
            if (def[7] != -1) {
                addUnit(createUnit(def[7], false, -1, slot));
            }
            // When index 9 is not 0, the projectile passes through and continues to its full step.
            if (def[9] == 0) {
                return true;
            }
        }
        BaseCanvas.copyPoint(slot, scratch3A);
        slot[7] += min;
        if (slot[7] >= def[6]) {
            return true;
        }
        return false;
    }
}
