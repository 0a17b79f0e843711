/*
 * Holds one unit type read from a binary stream. loadStats reads the kind and an optional parent
 * id, whose already-loaded type is copied in through copyFrom. It then reads base health, the
 * attribute and flag words, and a counted list of field ids, each read by loadField, which sets
 * that id's bit in fieldBits. The static loadTable fills per-state tables shared by all types.
 * isShooter and getHitEffect test fieldBits, and hasAttrMask and hasBitMask test the two flag
 * words.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Unit type definition. fieldBits records which field ids were read, one bit per id.
 */
public final class ObjectTemplate
{
    public byte kind = -1; // m_type
    /**
     * Field id n sets bit 1 << n, so fireParams (id 7) gives 128; ids must stay below 32 to get
     * distinct bits, since Java masks the shift count.
     */
    public int fieldBits;
	/**
	 * One row per animation: three ints and a short, with a third entry of 0 stored as
	 * Integer.MAX_VALUE.
	 */
	public int[][] animations;
    public byte palette;
	public byte layer;
	public byte shape;

	public int radiusX;
	public int radiusY;
	public int ignoreMask;
	public int ignoreFlags;
	public boolean slides;
	public int speed;
	public boolean autoMove;
	public int spawnDelay;
	public int[][] weaponTable;
	public int[] pairParams;
	public int[] spawnParams;
	public int[] fireParams;
	public int loopEffect;
	public byte fallSpritePercent;
	public short[] fallSprites;
	public int[] spinParams;
	public int[] blastParams;

	public int flags;
	public int attrFlags;
	public short baseHealth;
	public int targetRange;
	public int targetArc;
	public int[][] targetKinds;
	public byte iconLayer;
	public short[] healthFrames;
	public int[][] resistances;

	// Per-state tables filled by loadTable, indexed by unit state (0 to 14): animModes is the
	// animation loop mode that Unit.updateAnim reads (0 loops, 1 holds, 2 stops on the last
	// frame), stateFlags the flag bits a unit carries while in that state.
	public static int[] animModes;
    public static int[] stateFlags;

    public final String toString() {
        return (new StringBuffer()).append("m_type ").append(kind).toString();
    }

	/**
	 * Array fields are shared with the parent, not copied. kind, baseHealth, attrFlags and flags
	 * are not copied and are read afterwards.
	 */
	public final void copyFrom(ObjectTemplate t)
	{
		fieldBits = t.fieldBits;
		animations = t.animations;
		palette = t.palette;
		layer = t.layer;
		shape = t.shape;
		radiusX = t.radiusX;
		radiusY = t.radiusY;
		slides = t.slides;
		speed = t.speed;
		ignoreFlags = t.ignoreFlags;
		ignoreMask = t.ignoreMask;
		autoMove = t.autoMove;
		spawnDelay = t.spawnDelay;
		weaponTable = t.weaponTable;
		pairParams = t.pairParams;
		spawnParams = t.spawnParams;
		fireParams = t.fireParams;
		loopEffect = t.loopEffect;
		fallSpritePercent = t.fallSpritePercent;
		fallSprites = t.fallSprites;
		spinParams = t.spinParams;
		blastParams = t.blastParams;
		targetRange = t.targetRange;
		targetArc = t.targetArc;
		iconLayer = t.iconLayer;
		healthFrames = t.healthFrames;
		resistances = t.resistances;
		targetKinds = t.targetKinds;
	}

	public static final void loadTable(DataInputStream stream)
		throws IOException
	{
		// Each call replaces both tables. Records are (slot, key, value) triples; slot 15 is
		// skipped, and any other slot must be 0 to 14.
		animModes = new int[15];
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
			animModes[slot] = key;
			stateFlags[slot] = value;
		}
	}

	public final void loadStats(DataInputStream inputStream)
    	throws IOException
    {
    	// Read as an int but kept as a byte, so values above 127 wrap negative.
    	kind = (byte) inputStream.readInt();
    	int parentTypeId = inputStream.readInt();
    	// The parent is copied before the fields, so fields read below override inherited ones;
    	// the parent's fieldBits are inherited too, so isShooter also holds when only the parent
    	// loaded fireParams.
    	if (-1 != parentTypeId) {
            copyFrom(CampaignCanvas.instance.getUnitType(parentTypeId));
        }
    	baseHealth = inputStream.readShort();
    	attrFlags = inputStream.readInt();
    	flags = inputStream.readInt();
    	short fieldCount = inputStream.readShort();
    	// Each field id picks its own layout in loadField, so the ids must match the bytes that
    	// follow them.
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
				if (0 == animations[idx][2]) {
                    animations[idx][2] = Integer.MAX_VALUE;
                }
			}
            break;
		case 1:
			shape = (byte) inputStream.readInt();
			radiusX = inputStream.readInt();
			radiusY = inputStream.readInt();
			switch (shape)
			{
			// The octal literals equal 1 and 0. For these shapes the range read from the stream is
			// replaced by radiusX.
			case 01:
			case 00:
                radiusY = radiusX;
                break;
			}
            break;
		case 2:
			ignoreMask = inputStream.readInt();
			ignoreFlags = inputStream.readInt();
			slides = inputStream.readBoolean();
			break;
		case 4:
			// Rows of 15 ints each, with the row count read as a short.
			weaponTable = new int[inputStream.readShort()][15];
			for (int idx = 0; idx < weaponTable.length; idx++)
			{
				for (int col = 0; col < 15; col++) {
                    weaponTable[idx][col] = inputStream.readInt();
                }
			}
            break;
		case 5:
			speed = inputStream.readInt();
			autoMove = inputStream.readBoolean();
			spawnDelay = inputStream.readInt();
			break;
		case 6:
			pairParams = new int[3];
			for (int idx = 0; idx < 3; idx++) {
                pairParams[idx] = inputStream.readInt();
            }
            break;
		case 7:
			fireParams = new int[5];
			for (int idx = 0; idx < 5; idx++) {
                fireParams[idx] = inputStream.readInt();
            }
            break;
		case 8:
			spawnParams = new int[2];
			for (int idx = 0; idx < 2; idx++) {
                spawnParams[idx] = inputStream.readInt();
            }
            break;
		case 10:
			loopEffect = inputStream.readInt();
			break;
		case 11:
			fallSpritePercent = inputStream.readByte();
			fallSprites = new short[inputStream.readShort()];
			for (int idx = 0; idx < fallSprites.length; idx++) {
                fallSprites[idx] = inputStream.readShort();
            }
            break;
		case 12:
			spinParams = new int[2];
			for (int idx = 0; idx < 2; idx++) {
                spinParams[idx] = inputStream.readInt();
            }
            break;
		case 13:
			blastParams = new int[5];
			for (int idx = 0; idx < 5; idx++) {
                blastParams[idx] = inputStream.readInt();
            }
            break;
		case 15:
			targetRange = inputStream.readInt();
			targetArc = inputStream.readInt();
			targetKinds = new int[inputStream.readShort()][2];
			for (int idx = 0; idx < targetKinds.length; idx++)
			{
				targetKinds[idx][0] = inputStream.readInt();
				// The boolean is stored as 1 or 0 so the row can stay an int array.
				targetKinds[idx][1] = inputStream.readBoolean() ? 1 : 0;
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
		// An unhandled id reads nothing, but its bit is still set below.
		default:
			break;
		}
		fieldBits |= 1 << fieldId;
	}

	/**
	 * First match wins: the player, then kind 15, then a shooter, then kind 21. The scaled result
	 * is truncated to short.
	 */
	public final short getMaxHealth()
	{
		// Difficulty index 2 is never picked here; a type that matches none of the four cases
		// keeps baseHealth unscaled.
		int idx = -1;
		if (this.isPlayer()) {
            idx = 0;
        } else if (15 == this.kind) {
            idx = 1;
        } else if (this.isShooter()) {
            idx = 3;
        } else if (21 == this.kind) {
            idx = 4;
        }
		if (-1 != idx) {
            return (short) BaseCanvas.mulFixed(
                this.baseHealth, CampaignCanvas.instance.getDifficultyValue(idx));
        }
		return this.baseHealth;
	}

    public final boolean isPlayer() {
        return this.hasAttrMask(2048);
    }

    public final boolean isShooter() {
        // 128 is 1 << 7, so this is true once field 7 (fireParams) has been loaded.
        if (0 != (this.fieldBits & 128)) {
            return true;
        }
        return false;
    }

    public final int findMatchingIndex(ObjectTemplate other)
	{
		// Returns the first row whose kind equals other.kind, or Integer.MAX_VALUE when no row
		// matches or targetKinds was never loaded.
		if (null != this.targetKinds)
		{
			for (int idx = 0; idx < this.targetKinds.length; idx++)
			{
				if (this.targetKinds[idx][0] == other.kind) {
                    return idx;
                }
			}
		}
		return Integer.MAX_VALUE;
	}

    public final int getHitEffect() {
		// Mask 2048 is the isPlayer attribute, so players and shooters get 33 and every other type
		// gets -1.
		if (0 == (this.fieldBits & 128)
                && 0 == (this.attrFlags & 2048)) {
            return -1;
        }
        return 33;
    }

    /**
     * Maps five kind values to another value; every other kind gives -1.
     */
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
		// resistances must have been loaded by field 18 first; a type with no matching row gets 0.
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
		// A mask of -1 matches whatever attrFlags holds; otherwise any shared bit is enough, so
		// attrFlags 2048 matches mask 2049.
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
		// Same test as hasAttrMask, applied to flags.
		if (-1 == mask) {
            return true;
        }
		if (0 != (this.flags & mask)) {
            return true;
        }
		return false;
	}
}
