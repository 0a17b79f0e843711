/**
 * Mutable state for one running ScriptBlock: the block, the elapsed step in milliseconds, an owner
 * that is null, a Unit or an int[] position, and the vectors, emitter counters and lane values the
 * block reads and writes. reset returns every field to its start value, with scale set to 65536 on
 * each axis instead of zero.
 */
public final class RenderContext
{
	public ScriptBlock block;
	public int step;

	public Object owner;

	public int[] rotation;
	public int[] pos;
	public int[] origin;
    public int[] counters;
    public int[][] laneValues;
    public int[] scale;

	public RenderContext()
	{
        this.rotation = new int[3];
        this.pos = new int[3];
        this.origin = new int[3];
        this.counters = new int[8];
        this.laneValues = new int[8][4];
        this.scale = new int[3];
	}

	public final void reset()
	{
        this.block = null;
        this.step = 0;
        this.owner = null;
        BaseCanvas.clearVec(this.pos);
        BaseCanvas.clearVec(this.origin);
        BaseCanvas.clearVec(this.rotation);
        this.scale[0] = 65536;
        this.scale[1] = 65536;
        this.scale[2] = 65536;
		for (int i = 0; i < this.counters.length; i++)
		{
            this.counters[i] = 0;
		}
		for (int i = 0; i < this.laneValues.length; i++)
		{
			for (int j = 0; j < this.laneValues[i].length; j++)
			{
                this.laneValues[i][j] = 0;
			}
		}
	}

	public final int[] getOwnerPosition()
	{
		if (null == this.owner) {
            return BaseCanvas.emptyVec;
        }
		// A Unit owner gives its live position array; any owner that is neither null nor a Unit
		// must be an int[].
		if (this.owner instanceof Unit) {
            return ((Unit) this.owner).position;
        }
		return (int[]) this.owner;
	}

	public final void release()
	{
		if (null == this.owner) {
            return;
        }
        BaseCanvas.copyVec(this.pos, this.getOwnerPosition());
        this.owner = null;
	}

	public final void setParam(int slot, int value)
	{
		switch (slot)
		{
		// Slots 1 to 3 set rotation and slots 4 to 6 set scale; any other slot, including 0, is
		// ignored.
		case 1:
		    this.rotation[0] = value;
			break;
		case 2:
            this.rotation[1] = value;
			break;
		case 3:
            this.rotation[2] = value;
			break;
		case 4:
            this.scale[0] = value;
			break;
		case 5:
            this.scale[1] = value;
			break;
		case 6:
            this.scale[2] = value;
			break;
		}
	}
}
