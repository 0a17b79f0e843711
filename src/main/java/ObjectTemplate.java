import java.io.DataInputStream;
import java.io.IOException;

/**
 * Unit type definition. bits records which field ids were read, one bit per id.
 */
public final class ObjectTemplate
{
    public byte kind = -1; // m_type
    public int bits;
	public int[][] animations;
    public byte palette;
	public byte layer;
	public byte shape;

	public int extraA;
	public int range;
	public int ignoreMask;
	public int maxHp;
	public boolean slides;
	public int speed;
	public boolean autoMove;
	public int spawnDelay;
	public int[][] levelTable;
	public int[] vecA;
	public int[] vecB;
	public int[] vecC;
	public int aiType;
	public byte animId;
	public short[] sounds;
	public int[] rangeData;
	public int[] extraVec;

	public int flags;
	public int attrFlags;
	public short baseStat;
	public int skillId;
	public int skillLevel;
	public int[][] dropTable;
	public byte iconLayer;
	public short[] healthFrames;
	public int[][] resistances;

	// Per-state tables filled by loadTable, indexed by unit state (0 to 14): paramKeys is the
	// animation loop mode that Unit.updateAnim reads (0 loops, 1 holds, 2 stops on the last
	// frame), stateFlags the flag bits a unit carries while in that state.
	public static int[] paramKeys;
    public static int[] stateFlags;

    public final String toString() {
        return (new StringBuffer()).append("m_type ").append(kind).toString();
    }

	/**
	 * Array fields are shared with the parent, not copied. kind, baseStat, attrFlags and flags are
	 * not copied and are read afterwards.
	 */
	public final void copyFrom(ObjectTemplate t)
	{
		bits = t.bits;
		animations = t.animations;
		palette = t.palette;
		layer = t.layer;
		shape = t.shape;
		extraA = t.extraA;
		range = t.range;
		slides = t.slides;
		speed = t.speed;
		maxHp = t.maxHp;
		ignoreMask = t.ignoreMask;
		autoMove = t.autoMove;
		spawnDelay = t.spawnDelay;
		levelTable = t.levelTable;
		vecA = t.vecA;
		vecB = t.vecB;
		vecC = t.vecC;
		aiType = t.aiType;
		animId = t.animId;
		sounds = t.sounds;
		rangeData = t.rangeData;
		extraVec = t.extraVec;
		skillId = t.skillId;
		skillLevel = t.skillLevel;
		iconLayer = t.iconLayer;
		healthFrames = t.healthFrames;
		resistances = t.resistances;
		dropTable = t.dropTable;
	}

	public static final void loadTable(DataInputStream stream)
		throws IOException
	{
		// Reallocated on every load with slots 0 to 14. Slot 15 entries are skipped, and other
		// out-of-range slots throw.
		paramKeys = new int[15];
		stateFlags = new int[15];
		short cnt = stream.readShort();
		for (int idx = 0; idx < cnt; idx++)
		{
			int slot = stream.readInt();
			int key = stream.readInt();
			int value = stream.readInt();
			if (15 == slot) {
                continue;
            }
			paramKeys[slot] = key;
			stateFlags[slot] = value;
		}
	}

	public final void loadStats(DataInputStream inputStream)
    	throws IOException
    {
    	kind = (byte) inputStream.readInt();
    	int parentTypeId = inputStream.readInt();
    	// -1 means no parent. The parent fields are copied first so the fields read below override
    	// them.
    	if (-1 != parentTypeId) {
            copyFrom(CampaignCanvas.instance.getUnitType(parentTypeId));
        }
    	baseStat = inputStream.readShort();
    	attrFlags = inputStream.readInt();
    	flags = inputStream.readInt();
    	short fieldCount = inputStream.readShort();
    	for (int fi = 0; fi < fieldCount; fi++)
    	{
    		int fieldId = inputStream.readInt();
    		loadField(inputStream, fieldId);
    	}
    }

	public final void loadField(DataInputStream inputStream, int fieldId)
		throws IOException
	{
		switch (fieldId)
		{
		case 0:
			palette = (byte) inputStream.readInt();
			layer = (byte) inputStream.readInt();
			animations = new int[inputStream.readShort()][];
			for (int idx = 0; idx < animations.length; idx++)
			{
				animations[idx] = new int[4];
				animations[idx][0] = inputStream.readInt();
				animations[idx][1] = inputStream.readInt();
				animations[idx][2] = inputStream.readInt();
				animations[idx][3] = inputStream.readShort();
				// A zero in column 2 is stored as Integer.MAX_VALUE.
				if (0 == animations[idx][2]) {
                    animations[idx][2] = 2147483647;
                }
			}
            break;
		case 1:
			shape = (byte) inputStream.readInt();
			extraA = inputStream.readInt();
			range = inputStream.readInt();
			switch (shape)
			{
			// The octal literals equal 1 and 0. For these shapes the range read from the stream is
			// replaced by extraA.
			case 01:
			case 00:
                range = extraA;
                break;
			}
            break;
		case 2:
			ignoreMask = inputStream.readInt();
			maxHp = inputStream.readInt();
			slides = inputStream.readBoolean();
			break;
		case 4:
			levelTable = new int[inputStream.readShort()][15];
			for (int idx = 0; idx < levelTable.length; idx++)
			{
				for (int col = 0; col < 15; col++) {
                    levelTable[idx][col] = inputStream.readInt();
                }
			}
            break;
		case 5:
			speed = inputStream.readInt();
			autoMove = inputStream.readBoolean();
			spawnDelay = inputStream.readInt();
			break;
		case 6:
			vecA = new int[3];
			for (int idx = 0; idx < 3; idx++) {
                vecA[idx] = inputStream.readInt();
            }
            break;
		case 7:
			vecC = new int[5];
			for (int idx = 0; idx < 5; idx++) {
                vecC[idx] = inputStream.readInt();
            }
            break;
		case 8:
			vecB = new int[2];
			for (int idx = 0; idx < 2; idx++) {
                vecB[idx] = inputStream.readInt();
            }
            break;
		case 10:
			aiType = inputStream.readInt();
			break;
		case 11:
			animId = inputStream.readByte();
			sounds = new short[inputStream.readShort()];
			for (int idx = 0; idx < sounds.length; idx++) {
                sounds[idx] = inputStream.readShort();
            }
            break;
		case 12:
			rangeData = new int[2];
			for (int idx = 0; idx < 2; idx++) {
                rangeData[idx] = inputStream.readInt();
            }
            break;
		case 13:
			extraVec = new int[5];
			for (int idx = 0; idx < 5; idx++) {
                extraVec[idx] = inputStream.readInt();
            }
            break;
		case 15:
			skillId = inputStream.readInt();
			skillLevel = inputStream.readInt();
			dropTable = new int[inputStream.readShort()][2];
			for (int idx = 0; idx < dropTable.length; idx++)
			{
				dropTable[idx][0] = inputStream.readInt();
				// The boolean is stored as 1 or 0.
				dropTable[idx][1] = inputStream.readBoolean() ? 1 : 0;
			}
			break;
		case 17:
			iconLayer = (byte) inputStream.readInt();
			healthFrames = BaseCanvas.readShortArray(inputStream);
			break;
		case 18:
			resistances = new int[inputStream.readShort()][2];
			for (int idx = 0; idx < resistances.length; idx++)
			{
				for (int col = 0; col < 2; col++) {
                    resistances[idx][col] = inputStream.readInt();
                }
			}
            break;
		default:
			break;
		}
		// Set even for ids that read nothing. Shift distance uses only the low 5 bits, so ids of
		// 32 or more wrap.
		bits |= 1 << fieldId;
	}

	/**
	 * First match wins: airborne, then kind 15, then shielded, then kind 21. The scaled result is
	 * truncated to short.
	 */
	public final short getAdjustedStat()
	{
		int idx = -1;
		if (this.isAirborne()) {
            idx = 0;
        } else if (15 == this.kind) {
            idx = 1;
        } else if (this.isShielded()) {
            idx = 3;
        } else if (21 == this.kind) {
            idx = 4;
        }
		if (-1 != idx) {
            return (short) BaseCanvas.mulFixed(
                this.baseStat, CampaignCanvas.instance.getDifficultyValue(idx));
        }
		return this.baseStat;
	}

    public final boolean isAirborne() {
        return this.hasAttrMask(2048);
    }

    public final boolean isShielded() {
        // 128 is 1 << 7, so this is true once field 7 (vecC) has been loaded.
        if (0 != (this.bits & 128)) {
            return true;
        }
        return false;
    }

    public final int findMatchingIndex(ObjectTemplate cost)
	{
		if (null != this.dropTable)
		{
			for (int idx = 0; idx < this.dropTable.length; idx++)
			{
				if (this.dropTable[idx][0] == cost.kind) {
                    return idx;
                }
			}
		}
		// "Not found" is Integer.MAX_VALUE, which sorts after any real index.
		return 2147483647;
	}

    public final int getLayer() {
		// Layer 33 if field 7 was loaded or the 2048 attribute is set, otherwise -1.
		if (0 == (this.bits & 128)
                && 0 == (this.attrFlags & 2048)) {
            return -1;
        }
        return 33;
    }

    public final int nextForm()
    {
        switch (this.kind)
        {
        case 39:
            return 65;

        case 2:
            return 26;

        case 23:
            return 40;
        case 24:
            return 41;
        case 60:
            return 66;
        default:
            return -1;
        }
    }

    public final int lookupResistance(int targetType)
	{
		// Requires field 18 to have been loaded; otherwise resistances is null.
		for (int idx = 0; idx < this.resistances.length; idx++)
		{
			if (targetType == this.resistances[idx][0]) {
                return this.resistances[idx][1];
            }
		}
		return 0;
	}

	public final boolean hasAttrMask(int mask)
	{
		// A mask of -1 matches even when no flag is set.
		if (-1 == mask) {
            return true;
        }
		if (0 != (this.attrFlags & mask)) {
            return true;
        }
		return false;
	}

	public final boolean hasBitMask(int mask)
	{
		if (-1 == mask) {
            return true;
        }
		if (0 != (this.flags & mask)) {
            return true;
        }
		return false;
	}
}
