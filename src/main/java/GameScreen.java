import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Engine {

    // ============================================================
    // FIELDS
    // ============================================================

    // Singleton instance
    public static GameScreen instance;

    // Shared coordinate buffers
    public static int[] scratch3A = new int[3];
    public static int[] tempVector = new int[3];
    public static int[] centerBuffer = new int[3];
    public static int[] rectBuffer = new int[4];
    public static int[] levelScores = new int[4];

    public int flags;
    public int stage;
    public SoundPlayer audio;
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
    public static boolean globalEnabled;
    public static boolean globalLocked;
    public static RenderQueue drawQueue = new RenderQueue();
    public int markerX;
    public int markerY;

    // Current state id and pending state id
    public static int defaultAnim = 16;
    public int animTicks = 16;
    public int[] config = null;
    public int[] lastArgs = null;
    public boolean redrawNeeded = false;

    /** All registered unit types (indexed by defId). */
    public UnitType[] buildings;

    /** Runtime counter for dynamically spawned units. */
    public int idCounter;

    /** All currently active units on the level. */
    public Vector allSprites = new Vector();

    /** The currently selected/active unit. */
    public Unit board;

    /** All live unit instances on the current level. */
    public Vector units = new Vector();

    /** Offsets of the level unit entries inside the assembled body. */
    public short[] entryOffsets;

    /** Open stream over the assembled binary resource body. */
    public DataInputStream dataStream;

    public String[] itemNames;

    /** Language list */
    public String[][] labels;

    public static int langIndex;
    public boolean loadingDone;

    // Map metadata
    private static final int[][] mapMeta = {{8, 0, 0}, {8, 0, 0}, {8, 0, 0}, {40, 0, 0}, {8, 1, 1}, {17, 1, 1},
            {1, 0, 0}, {8, 0, 0}, {8, 1, 1}, {8, 1, 1}};

    private Stack stateStack = new Stack();
    private Stack history2 = new Stack();
    private byte[] dataBuffer1;
    private byte[] dataBuffer2;
    private short[] itemSizes;
    private int[] codeArr;
    private Vector eventsA;
    private Vector eventsB;
    private byte mode = -1;
    private byte currentItem;
    private int pendingValue;
    private Vector pageLines;
    private byte pageStart;
    private byte lastKey2;
    public int stepCount = 0;
    public boolean audioOn = true;
    public int selectedIndex = -1;
    public boolean busy;
    private RenderQueue buffer2;
    private RenderQueue buffer3;
    private RenderQueue buffer6;
    private RenderQueue argTable;
    public RenderQueue buffer5;
    public boolean dirty;

    // Map
    public byte[] mapData;
    public int[] focusPos;
    public int flagBits;
    public Vector entityList;
    public int messageTimer2;
    public int actionCounter;
    public RenderQueue bundleCache = new RenderQueue();
    public int[] conditionArgs = new int[5];
    public int[] cooldowns = new int[5];
    public static Control[] controls;
    public static Effect[] effectSlots;
    public int[][] layerA;
    public int[][] objectTable;
    public String emptyText = "";
    public int[][] columnTable;
    public int[] cooldowns2;
    public String[] itemNames2;

    // Level data
    public static int[][] levelInfo;
    public static int[][] levelItems;
    public static int[][] gridStats;
    public static String[] levelTitles;
    public static String[] descStrings;
    public int[][] gridCells;

    // Saved progress
    public byte currentLevel;
    public byte saveFlag;
    public byte saveStateA;
    public byte saveStateB;

    // Menu entry lists
    public static int[] mainMenuItems = {29, 34, 18, 27, 28, 45, 16};
    public static int[] yesNoItems = {43, 44};
    public static int[] pauseMenuItems = {30, 31, 35};
    public static int[] settingsItems = {33, 32, 19};
    public static int[] gameMenuItems = {17, 41, 32, 18, 27, 19, 16};
    public static int[] helpItems = {20, 37};
    public static int[] aboutItems = {20, 39};
    public static int[] recordItems = {20, 38};
    public static int[] levelMenuItems = {21, 23, 25, 40};
    /**
     * menuTable and menuDefaults are parallel: row i of menuDefaults belongs to the list at index
     * i of menuTable.
     */
    public static final int[][] menuTable = {levelMenuItems, pauseMenuItems, recordItems, helpItems, yesNoItems};
    public static final int[][] menuDefaults = {{0, 14, 10}, {0, -1, 10}, {0, -1, -1}, {0, -1, -1}, {0, -1, 10}};
    public Stack menuStack = new Stack();
    public Stack history = new Stack();
    public int countB = 0;
    public int page = 0;
    public int lastWinIndex = -1;
    public int countD = 0;
    public static final int[] motionTable = {988430, 247815, -350022, 699809, 3861, -1367, 1931, 5453};
    public int itemX;
    public int itemY;
    public int gridX;
    public int gridY;
    public int[] savedStats = new int[3];
    public short moveX;
    public short lastHash;
    public int menuIndex;
    public byte checkCount;
    private Vector messageLines = new Vector();
    public int[] counters = new int[7];
    public int[] bestCounters = new int[7];
    public int lockCount;
    public int lockTimer;
    private boolean awaitingInput;
    public boolean fullscreen;
    public int[] currentOptions;
    public boolean inputLocked;
    private static final int[] fullItemSet = {77, 78, 81, 82, 83, 85, 86, 88};
    private static final int[] reducedItemSet = {77, 78, 82, 84, 87, 88};
    private int[] itemOrder;
    public Vector eventQueue;
    public int anchorX;
    public int anchorY;
    public int capacity;
    public int offsetW;
    public int counter;
    public boolean textReady;
    public int friction;
    public int speed;
    public int tick;

    // Text input
    public StringBuffer textBuffer;
    public String inputString;
    public int inputCursor;
    public long lastKeyTime;
    public int lastKey;
    public char inputChar;
    private static final int[] shopItemSet = {82, 83, 85, 86};
    public byte pendingByte = -1;
    public byte attemptCount;
    private static final int[][] messageSpecs = {{2000, 0, 1122, 153, 16777215}, {2000, 0, 1124, 153, 16777215},
            {2000, 0, 1119, 153, 16777215}, {2000, 0, 1127, 153, 16777215}};
    private static final int[][] finalMessageSpecs = {{2000, 0, 1123, 153, 16777215}};
    private int panelX;
    private int panelY;
    private int panelStep;
    private int[][] grid;
    public int scoreTotal;
    public Vector pendingItems;
    public static final int[] rangeTable = {39321600, 11141120, 216268800, 139};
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
    public long frameTick;
    public byte[][] byteGrid;
    public short[][] tileGrid;
    public int animStep;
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
    private int bonus;
    private int bonusTimer;
    private boolean zoneActive;
    private Unit[] selectedUnits;
    private int cursorRow;
    private int cursorCol;
    private int rowCount;
    private int colCount;
    private int scrollRow;
    private int scrollCol;
    private static int menuMode = 3;
    private Vector choiceList;
    private static String lastMessage = "";
    private static int messageIndex = 0;
    private static int[] feeStatus = {-1, -1, -1};

    // SMS billing
    public static int[] smsCount = {0};
    public static String smsCountRecordName = "smsCount_res";
    public static QQSMS smsService = null;
    public static String smsNumber;
    public static String smsContent;
    public static int purchaseStep = 1;
    public static int purchaseSteps = 2;
    public static boolean purchaseDone = false;
    public static int purchaseIndex = -1;

    // Fixed-point identity transform
    public static final int[] unitTransform = {1048576, 0, 0, 1048576, 4096, 0, 0, 4096};
    /**
     * Starts as the shared identity array itself, so writes through currentTransform would also
     * change unitTransform.
     */
    public static int[] currentTransform = unitTransform;

    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    // ============================================================
    // APP LIFECYCLE
    // ============================================================

    public final void initResources() throws IOException {
        super.init();
        loadLanguages();
        instance = this;
        smsService = new QQSMS(Engine.midlet);
        open("", "", true);
        Engine.updateProgress(true, 0, 100);
        Engine.loadIndex(getClass().getResourceAsStream("/idx.all"));
        // The reads below must follow the section order of the resource file, since each reader
        // continues where the previous one stopped.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        Engine.readHeader(dis);
        Engine.readGraphics(dis);
        readLevels(dis);
        readTextTable(dis);
        readUnitTypes(dis);
        loadScripts(dis);
        loadProjectileDefs(dis);
        readLevelData(dis);
        dis.close();
        close(false);
    }

    public final void init() throws IOException {
        super.init();
        instance = this;
        smsService = new QQSMS(Engine.midlet);
        loadLanguages();
        open("", "", true);
        Engine.updateProgress(true, 0, 100);
        Engine.loadIndex(getClass().getResourceAsStream("/idx.all"));
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin.all"));
        Engine.readHeader(dis);
        Engine.readGraphics(dis);
        readLevels(dis);
        readTextTable(dis);
        readUnitTypes(dis);
        loadScripts(dis);
        loadProjectileDefs(dis);
        readLevelData(dis);
        dis.close();
        Unit.initStatics();
        initInput();
        initDisplay();
        loadProgress();
        initPurchase();
        initTables();
        initOptions();
        Engine.prepare(21);
        Engine.prepare(5);
        Engine.advanceProgress(true, 800, 1000);
        Engine.startTime = Engine.currentTime();
        close(false);
    }

    // ============================================================
    // GAME LOOP
    // ============================================================

    /**
     * Saves progress and releases resources before exit.
     */
    public final void shutdown() {
        // Progress is advanced before saving when state 1 is current, and saving happens only
        // after more than one attempt.
        if (currentState() == 1) {
            advanceLevel();
        }
        if (attemptCount > 1) {
            saveProgress();
        }
        stopMusic();
        Engine.closeResources(true);
        super.shutdown();
    }

    public final synchronized void pause() {
        super.pause();
        // Before initialisation sets instance, or while fullscreen, pausing shows no menu.
        if (instance != null && !fullscreen) {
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
            // The field order must mirror saveProgress exactly. Data without the leading 15 is
            // ignored, and so is a missing record. Any failure leaves the current progress
            // untouched.
            RecordStore rs = RecordStore.openRecordStore("redfaction", true);
            byte[] data = null;
            try { data = rs.getRecord(1); } catch (Exception e) {}
            rs.closeRecordStore();
            if (null != data) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                int magic = dis.readByte();
                if (15 == magic) {
                    Engine.setStageFlow(dis);
                    currentLevel = dis.readByte();
                    saveFlag = dis.readByte();
                    readState(dis);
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
            // The leading 15 marks the format that loadProgress accepts.
            dos.writeByte(15);
            Engine.writeStageFlow(dos);
            dos.writeByte(currentLevel);
            dos.writeByte(saveFlag);
            writeState(dos);
            byte[] data = baos.toByteArray();
            // The store is recreated so the single record added below becomes record 1 again,
            // which is the only one loadProgress reads. A failed save is ignored.
            try { RecordStore.deleteRecordStore("redfaction"); } catch (Exception e) {}
            RecordStore rs = RecordStore.openRecordStore("redfaction", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            // save failed silently
        }
    }

    // ============================================================
    // AUDIO HELPER
    // ============================================================

    public final void ensureAudio() {
        if (null == audio) {
            audio = new SoundPlayer();
        }
    }

    // ============================================================
    // BINARY RESOURCE READ METHODS
    // ============================================================

    /** Read all unit-type definitions. */
    public final void readUnitTypes(DataInputStream dis) throws IOException {
        // Kinds index this array directly, so every kind other than the skipped -1 and 69 must lie
        // in 0..68.
        buildings = new UnitType[69];
        int defCount = dis.readShort();
        for (int i = 0; i < defCount; i++) {
            UnitType def = new UnitType();
            def.loadStats(dis);
            if (-1 != def.kind && 69 != def.kind) {
                buildings[def.kind] = def;
            }
        }
        // The shared table follows the definitions in the stream and is read only after all of
        // them have been consumed.
        UnitType.loadTable(dis);
    }

    // ============================================================
    // UNIT ACCESS
    // ============================================================

    /** Get a registered unit type by defId. */
    public final UnitType getUnitType(int defId) {
        // Out-of-range IDs yield null instead of throwing; callers treat null as "no such type".
        if (defId >= 0 && defId < buildings.length) {
            return buildings[defId];
        }
        return null;
    }

    // ============================================================
    // LEVEL UNIT LIFECYCLE — spawn & remove
    // ============================================================

    /** Remove all level units from the board. */
    public final void clearSprites() {
        allSprites.removeAllElements();
        // Restarts runtime IDs at 1000. The board reference is left as it is, unlike resetBoard.
        idCounter = 1000;
        units.removeAllElements();
    }

    /** Clear all level units and the active unit (called on level exit). */
    public final void resetBoard() {
        // Keeps idCounter, so runtime IDs continue rising until the next clearSprites.
        allSprites.removeAllElements();
        units.removeAllElements();
        board = null;
    }

    /** Find a level unit by its instance ID. */
    public final Unit findUnitById(int id) {
        for (int i = 0; i < allSprites.size(); i++) {
            Unit fa = (Unit) allSprites.elementAt(i);
            if (fa.uid == id) return fa;
        }
        return null;
    }

    /** Find a level unit by its defId. */
    public final Unit findUnitByDefId(int defId) {
        for (int i = 0; i < allSprites.size(); i++) {
            Unit fa = (Unit) allSprites.elementAt(i);
            // Returns the first match in list order when several units share a kind.
            if (fa.stats.kind == defId) return fa;
        }
        return null;
    }

    /**
     * Spawn a level unit from a unit definition.
     * If _LEVEL_ID is true, spawnId is used as the instance ID;
     * otherwise a unique runtime ID is assigned.
     *
     * @param defId Unit type defId from buildings[]
     * @param _LEVEL_ID If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnit(int defId, boolean _LEVEL_ID, int spawnId) {
        UnitType def = getUnitType(defId);
        if (def == null) return null;

        if (!_LEVEL_ID) {
            // Runtime IDs count up from 1000 after clearSprites; level entries use their entry
            // index as ID.
            spawnId = idCounter++;
        }

        Unit unit = new Unit(def, spawnId);
        allSprites.addElement(unit);
        units.addElement(unit);
        releaseObject(unit);

        // The most recently spawned airborne unit becomes the board unit, and the shared oxygen
        // counter restarts at 0.
        if (unit.stats.isAirborne()) {
            board = unit;
            Unit.oxygen = 0;
        }

        return unit;
    }

    /**
     * Spawn a unit at a specific position.
     *
     * @param defId Unit type defId
     * @param _LEVEL_ID If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param position [x, y, z] world coordinates
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitWith(int defId, boolean _LEVEL_ID, int spawnId, int[] position) {
        // A null position spawns nothing.
        if (null == position) return null;
        Unit unit = spawnUnit(defId, _LEVEL_ID, spawnId);
        if (null != unit) {
            unit.setPosition(position);
        }
        return unit;
    }

    /**
     * Spawn a unit at the same position as an existing unit.
     *
     * @param defId Unit type defId
     * @param _LEVEL_ID If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param source Source level unit to copy position from
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitFrom(int defId, boolean _LEVEL_ID, int spawnId, Unit source) {
        // centerBuffer is a shared static, so the position it holds is overwritten by the next
        // call that uses it.
        source.getPosition(centerBuffer, 0);
        return spawnUnitWith(defId, _LEVEL_ID, spawnId, centerBuffer);
    }

    /**
     * Spawn a unit at a specific position (x,y,z).
     *
     * @param defId Unit type defId
     * @param _LEVEL_ID If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitAt(int defId, boolean _LEVEL_ID, int spawnId, int x, int y, int z) {
        // scratch3A is shared, so the coordinates are valid only until the next spawnUnitAt.
        scratch3A[0] = x;
        scratch3A[1] = y;
        scratch3A[2] = z;
        return spawnUnitWith(defId, _LEVEL_ID, spawnId, scratch3A);
    }

    /**
     * Spawn a unit at a position and queue an event for its current state.
     *
     * @param defId Unit type defId
     * @param _LEVEL_ID If true, use spawnId as the instance ID
     * @param spawnId Explicit spawn ID
     * @param position [x, y, z] world coordinates
     * @return The created level unit instance, or null on failure
     */
    public final Unit spawnUnitShown(int defId, boolean _LEVEL_ID, int spawnId, int[] position) {
        Unit unit = spawnUnitWith(defId, _LEVEL_ID, spawnId, position);
        if (null != unit) {
            // The timed event uses the unit's stat for its current state and is tied to the unit's
            // uid.
            addTimedEvent(unit.getStat(unit.getState()), -1, 0, unit.uid, 0);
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

        // The screen is finished before the board unit is detached, while it is still registered.
        if (unit == board) {
            finishScreen(false);
        }

        unit.clearState();
        allSprites.removeElement(unit);
        units.removeElement(unit);
        attachObject(unit);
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
            // Each offset is the sum of the lengths before it, e.g. lengths 10, 4, 7 give offsets
            // 0, 10, 14 and a 21-byte body. Offsets and the total are shorts, so the body has to
            // stay within 32767 bytes.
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
        // A close failure is ignored. If no body was ever loaded, the resulting exception is
        // swallowed too.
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
            // Each entry is read from the start of the assembled body: reset returns to position 0
            // because the body stream is never marked, then skip jumps to the entry's offset.
            // Skipping without the reset would land past the entry.
            ds.skip(entryOffsets[id]);

            // Entry layout, in read order: unsigned def byte, screen x and y shorts, unsigned
            // direction byte, state byte, flags int, timer int, then optional blocks chosen by the
            // type's flags. Every field is read even when it ends up unused, so the later reads
            // stay aligned.
            int defIndex = ds.readUnsignedByte();
            UnitType def = getUnitType(defIndex);
            if (null == def) return null;

            int screenX = ds.readShort();
            int screenY = ds.readShort();
            int worldX = unprojectX(screenX, screenY);
            int worldY = unprojectY(screenX, screenY);
            int directionVal = ds.readUnsignedByte();
            // The stored byte is scaled linearly, e.g. a stored 2 becomes 102944.
            int direction = directionVal * 51472;
            byte stateVal = ds.readByte();
            int miscFlags = ds.readInt();
            int params = ds.readInt();

            unit = spawnUnitAt(defIndex, true, id, worldX, worldY, 0);
            if (null != unit) {
                unit.setAngle(direction);

                if (0 != (unit.group & 1)) {
                    unit.updateAnim(0);
                }

                unit.kind = stateVal;
                unit.flags |= miscFlags;
                unit.timer = params;

                // Thanks to short-circuit evaluation, the presence byte is consumed only when type
                // flag bit 2 is set. A nonzero presence byte is followed by an int that is
                // discarded and by the loot count.
                if ((def.flags & 2) != 0 && ds.readByte() != 0) {
                    ds.readInt();
                    unit.lootCount = ds.readByte();
                }

                // With type flag bit 4, a count byte precedes tagged records. Tag 0 is a route and
                // tag 1 an action list. Any other tag consumes nothing, so what follows it is read
                // from the wrong place.
                if ((def.flags & 4) != 0) {
                    int dropCount = ds.readByte();
                    for (int i = 0; i < dropCount; i++) {
                        int dropEntryType = ds.readByte();
                        if (0 == dropEntryType) {
                            unit.readRoute(ds);
                        } else if (1 == dropEntryType) {
                            unit.readActions(ds);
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
        // Iterates backwards because removeUnit shifts the later elements down.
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
        labels = new String[dis.readShort()][];
        for (int i = 0; i < labels.length; i++) {
            // Each language block starts with an int that is skipped, then its string table.
            dis.readInt();
            labels[i] = Engine.readStrings(dis);
        }
        dis.close();

        // The flag is already set here, so the wait loop below falls straight through and the
        // language at index 0 is applied.
        loadingDone = true;

        langIndex = 0;

        while (!loadingDone) {
            refresh();
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
        }

        applyLanguage();
    }

    public final void applyLanguage() {
        // Keep the chosen language and drop the others
        itemNames = labels[langIndex];
        // Once labels is dropped, handleLanguageInput and paintLanguageMenu do nothing.
        labels = (String[][]) null;
    }

    public final void handleLanguageInput(int keyCode) {
        if (null == labels) {
            return;
        }
        switch (((Canvas) this).getGameAction(keyCode)) {
            case Canvas.UP:
                // Wraps around, e.g. with 3 languages, UP from 0 gives 2 and DOWN from 2 gives 0.
                langIndex = (langIndex - 1 + labels.length) % labels.length;
                return;
            case Canvas.DOWN:
                langIndex = (langIndex + 1) % labels.length;
                break;
            case Canvas.FIRE:
                loadingDone = true;
                return;
            default:
                break;
        }
    }

    public final void paintLanguageMenu(Graphics g) {
        if (null == labels) {
            return;
        }
        if (null == labels[0]) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(0);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        int lineHeight = Engine.fontHeight(0) + 4;
        // Centres the list vertically, e.g. height 320, 3 languages and 20-pixel lines start at
        // 160 - 30 = 130.
        int startY = clipHeight / 2 - labels.length * lineHeight / 2;
        for (int i = 0; i < labels.length; ++i) {
            if (i == langIndex) {
                g.setColor(0xFFFFFF);
                g.fillRect(clipX + (clipWidth - 80) / 2, clipY + startY + i * lineHeight, 80, lineHeight);
            }
            // Entry 1 of each language table is drawn as its menu label, black on the highlighted
            // row and white elsewhere.
            Engine.drawText(g, labels[i][1], 0, clipX + clipWidth / 2, clipY + startY + i * lineHeight + lineHeight / 2, 3, i == langIndex ? 0 : 0xFFFFFF);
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
        // A switch is pending whenever the requested id or parameter array differs from the
        // current one. The arrays are compared by reference, not by content.
        if (animTicks == defaultAnim && config == lastArgs) {
            return false;
        }
        return true;
    }

    /** Switch to a new state with given parameters. */
    public final void changeState(int animId, int[] params) {
        // While locks are held, switch requests are dropped, not queued.
        if (lockCount > 0) return;
        onStateExit();
        // The current id is 16 during the transition and becomes animId only after the state is
        // entered.
        defaultAnim = 16;
        // States without bit 0x10 get a titled loading screen, e.g. 41 & 0x10 = 0, so intro (41)
        // and ending (42) do. For these states params must be non-null and params[0] must index
        // levelTitles and descStrings.
        if (0 == (animId & 0x10)) {
            open(levelTitles[params[0]], descStrings[params[0]], false);
            if (!redrawNeeded) {
                requestRedraw();
            }
        }
        resetGameState();
        animTicks = animId;
        config = params;
        lastArgs = params;
        onStateEnter(animId);
        defaultAnim = animId;
        if (0 == (animId & 0x10)) {
            close(true);
        }
    }

    /** Set a pending state (deferred switch). */
    public final void setPendingState(int animId, int[] params) {
        animTicks = animId;
        lastArgs = params;
    }

    /** Reset all game state variables. */
    public final void resetGameState() {
        super.resetGameState();
        clearStates();
        flags = 0;
        clipX = 0;
        clipY = 0;
        cursorX = 0;
        cursorX2 = 0;
        lastViewX = -1;
        frame = -1;
        offsetX2 = 0;
        offsetY2 = 0;
        // Camera and clip extents are reset to the full screen size.
        cameraX = clipW = Engine.screenWidth;
        cameraY = clipH = Engine.screenHeight;
        clearMessages();
        resetTimers();
        resetEffects();
        resetProjectiles();
        resetOverlays();
        // Drains every pending event so none carries over into the next state.
        while (null != pollEvent()) { }
        fullscreen = false;
    }

    /** Enter a new state. Delegates to the state-specific initializers. */
    public final void onStateEnter(int animId) {
        clearSprites();
        switch (animId) {
            case 17:
                enterLogo();
                return;
            case 18:
                enterMainMenu();
                return;
            case 19:
                enterHelp();
                return;
            case 20:
                enterAbout();
                return;
            case 21:
                menuMode = 4;
                // While feeStatus[0] is still -1, state 7 is entered in place of the purchase
                // screen.
                if (feeStatus[0] == -1) {
                    enterState(7, new Object[]{new Integer(0)});
                    return;
                }
                enterPurchase();
                return;
            case 22:
                enterLevelSelect();
                return;
            case 23:
                enterGame();
                break;
            case 24:
                enterRecords();
                return;
            case 41:
                enterIntro();
                return;
            case 42:
                enterEnding();
                return;
            default:
                break;
        }
    }

    /** Leave the current state and reset. */
    public final void onStateExit() {
        switch (defaultAnim) {
            case 17: exitLogo(); break;
            case 18: exitMainMenu(); break;
            case 19: exitHelp(); break;
            case 20: exitAbout(); break;
            case 21: exitPurchase(); break;
            case 22: exitLevelSelect(); break;
            case 23: exitGame(); break;
            case 24: exitRecords(); break;
            case 41: exitIntro(); break;
            case 42: exitEnding(); break;
            default: break;
        }
        // The draw queue and board are cleared after the state-specific exit, so exit handlers
        // still see the old units.
        drawQueue.clear();
        resetBoard();
    }

    /** Dispatch input to the current state handler. */
    public final void handleAction(int gameKeyCode) {
        // Input is ignored while a switch is pending. While locks are held, only the pending-state
        // update runs.
        if (hasStateChanged()) {
            return;
        }
        if (lockCount > 0) {
            updatePendingState();
            return;
        }
        if ((defaultAnim & 0x10) == 0) {
            // Only states without bit 0x10, namely 41 and 42, add key codes to counters[0].
            counters[0] += gameKeyCode;
        }
        switch (defaultAnim) {
            case 18: updateMainMenu(gameKeyCode); break;
            case 19: updateHelp(); break;
            case 20: updateAbout(); break;
            case 21: updatePurchase(); break;
            case 22: updateLevelSelect(gameKeyCode); break;
            case 23: updateGame(gameKeyCode); break;
            case 24: updateRecords(); break;
            case 41: updateIntro(gameKeyCode); break;
            case 42: updateEnding(gameKeyCode); break;
            default: break;
        }
        // Runs after every handled key, whatever the current state.
        tryConfirm();
    }
}
