/*
 * Runs one timed visual effect on a RenderContext. load reads a header and then a body chosen by
 * type. apply binds the block to an owner and records the start point in ctx.origin. advance moves
 * ctx.step forward by the frame delta, clamped to duration, and reports whether time remains, and
 * render draws only on the block's own layer. Type 0 draws animation frames, 1 calls
 * CampaignCanvas.playEffect from emitters, 2 drives a child block while keyframe lanes write ctx
 * parameters through setParam, 3 draws a dot, 4 a trailing line, 5 a segment from the origin and 6
 * a trail of dots. The static scratch vectors are shared by every block.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScriptBlock
{
	public byte type;
	public byte layer;
	public byte anchorMode;
    /** Duration in milliseconds. */
	public int duration;

	public short[][] frames;

	public int[][] emitters;

	public int dotSize;

	public ScriptBlock child;

	public int[][] keyframes;
	public int[] laneSettings;

	public int color;

    /**
     * transform writes scratchA, and scratchC in anchorMode 0, so read a result before the next
     * transform call.
     */
    public static int[] scratchA = new int[3];
    public static int[] scratchB = new int[3];
    public static int[] scratchC = new int[3];

    public int endColor;
    public int[][] points;
    public int lineOffset;
    public int pointCount;

	public final void load(DataInputStream stream)
		throws IOException
	{
		// Type, layer and anchorMode are stored as ints but truncated to bytes. Unknown types read
		// only this header.
		type = (byte) stream.readInt();
		layer = (byte) stream.readInt();
		anchorMode = (byte) stream.readInt();
		// Unsigned, so 0 to 65535 ms.
		duration = stream.readUnsignedShort();
		switch (type)
		{
			case 0:
				loadFrames(stream);
				return;
			case 1:
				loadEmitters(stream);
				return;
			case 2:
				loadKeyframes(stream);
				return;
			case 3:
				loadDot(stream);
				return;
			case 4:
				loadLine(stream);
				return;
			case 5:
				loadColor(stream);
				return;
			case 6:
				loadPoints(stream);
				return;
		}
	}

	/**
	 * With anchorMode 0, pos becomes position minus the owner position, so transform adding the
	 * owner back lands on position. anchorMode 1 copies position as is. Origin then takes the
	 * transformed position.
	 */
	public final void apply(RenderContext ctx, int[] position, Object owner)
	{
        ctx.owner = owner;
        BaseCanvas.copyVec(ctx.pos, ctx.getOwnerPosition());
		if (null != position)
		{
			switch (anchorMode)
			{
			case 0:
				BaseCanvas.subVec(ctx.pos, position, ctx.getOwnerPosition());
				break;
			case 1:
				BaseCanvas.copyVec(ctx.pos, position);
				break;
			}
		}
		// Origin keeps this start point, which drawLine, drawSegment and drawPoints draw from.
		transform(ctx, ctx.origin);
		switch (type)
		{
			case 0:
			case 1:
            case 3:
                return;
			case 2:
			    applyKeyframes(ctx, position, owner);
				return;
			case 4:
			case 5:
			case 6:
                return;
		}
	}

	public final boolean advance(RenderContext ctx, int deltaMs)
	{
        // Clamps the step to duration: with duration 500, step 450 and deltaMs 100, ticks is 50,
        // the step reaches 500 and the call returns false.
        int ticks = Math.min(duration - ctx.step, deltaMs);
        switch (type)
        {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
                break;
            case 1:
                advanceEmitters(ctx, ticks);
                break;
            case 2:
                // Type 2 returns directly, since advanceChild sets ctx.step itself.
                return advanceChild(ctx, ticks);
        }
        ctx.step += ticks;
        if (ctx.step < duration) {
            return true;
        }
        return false;
	}

	public final void render(RenderContext ctx, Graphics graphics, byte renderLayer)
	{
        if (renderLayer != this.layer) {
            return;
        }
		switch (type)
		{
			case 0:
				drawFrames(ctx, graphics);
				return;
			case 2:
                drawChild(ctx, graphics);
                return;
            case 3:
                drawDot(ctx, graphics);
                return;
            case 4:
                drawLine(ctx, graphics);
                return;
            case 5:
                drawSegment(ctx, graphics);
                return;
            case 6:
                drawPoints(ctx, graphics);
                return;
		}
	}

	public final void transform(RenderContext ctx, int[] dst)
	{
		// Any anchorMode other than 0 or 1 uses scratchC as the previous call left it. The result
		// is the base plus ctx.rotation, added per component.
		int[] base = scratchC;
		switch (anchorMode)
		{
			case 0:
			    base = scratchC;
			    BaseCanvas.addVec(base, ctx.pos, ctx.getOwnerPosition());
				break;
			case 1:
				base = ctx.pos;
				break;
            default:
                break;
		}
		BaseCanvas.addVec(dst, base, ctx.rotation);
	}

	public final void loadFrames(DataInputStream stream)
		throws IOException
	{
		frames = BaseCanvas.getAnimation(stream.readInt());
	}

	public final void drawFrames(RenderContext ctx, Graphics graphics)
	{
        if (null == frames || 0 == frames.length) {
            return;
        }
		transform(ctx, scratchA);
		// Only points with a z of zero or more are drawn.
		if (0 <= scratchA[2])
		{
            short[] anim = frames[0];
			// Frames are spread evenly over the duration: 4 frames, duration 400 and step 250 give
			// 1000 / 400 = frame 2.
			int frame = Math.max(0, ctx.step) * anim.length / duration;
			CampaignCanvas.queueDraw(
                    graphics, anim[frame],
				CampaignCanvas.projectXOf(scratchA),
                CampaignCanvas.projectYOf(scratchA));
		}
	}

    public final void loadEmitters(DataInputStream stream)
    	throws IOException
    {
    	emitters = new int[stream.readShort()][];
    	for (int i = 0; i < emitters.length; i++)
    	{
    		// The layout is offset x, y, z in entries 0 to 2, the playEffect argument in 3 and the
    		// repeat interval in 4, although the stream gives entries 3 and 4 first.
    		int[] emitter = emitters[i] = new int[5];
    		emitter[3] = stream.readInt();
    		emitter[4] = stream.readUnsignedShort();
    		emitter[0] = stream.readInt();
    		emitter[1] = stream.readInt();
    		emitter[2] = stream.readInt();
    	}
    }

    public final boolean advanceEmitters(
        RenderContext ctx, int dt)
    {
        transform(ctx, scratchA);
        for (int i = 0; i < emitters.length; i++)
        {
            // ctx.counters has 8 entries, which bounds the emitter count.
            int[] counters = ctx.counters;
            int[] emitter = emitters[i];
            BaseCanvas.addVec(scratchB, scratchA, emitter);
            // Counts down by dt and fires once per interval crossed: interval 100, counter 30 and
            // dt 250 leave -220, so it fires three times and ends at 80. A counter reset to 0
            // fires on the first advance with a positive dt.
            counters[i] -= dt;
            while (counters[i] < 0)
            {
                CampaignCanvas.playEffect(
                    emitter[3], scratchB, ctx.owner);
                counters[i] += emitter[4];
            }
        }
        return true;
    }

    public final void loadKeyframes(DataInputStream stream)
	throws IOException
    {
    	// Per lane, laneSettings hold mode, step offset, primary slot and secondary slot, matching
    	// the evaluate call. Each keyframes row holds (base, pulse) pairs.
    	child = CampaignCanvas.effectScripts[stream.readInt()];
    	keyframes = new int[stream.readShort()][];
    	laneSettings = new int[4 * keyframes.length];
    	for (int i = 0; i < keyframes.length; i++)
    	{
    		laneSettings[i * 4 + 0] = stream.readInt();
    		laneSettings[i * 4 + 1] = stream.readInt();
    		laneSettings[i * 4 + 2] = stream.readInt();
    		laneSettings[i * 4 + 3] = stream.readInt();
            // The stored count is in pairs, so a lane with 3 pairs reads 6 ints.
            keyframes[i] = new int[2 * stream.readShort()];
            for (int j = 0; j < keyframes[i].length; j++) {
                keyframes[i][j] = stream.readInt();
            }
    	}
    }

	public final void applyKeyframes(
        RenderContext ctx, int[] position, Object owner)
	{
		for (int i = 0; i < keyframes.length; i++)
		{
            int[] laneData = keyframes[i];
            int[] values = ctx.laneValues[i];
            for (int j = 0; j < laneData.length; j += 2)
			{
                int pulse = laneData[j + 1];
                // The j/2 index and the 4-entry laneValues rows allow at most 4 pairs per lane,
                // and at most 8 lanes.
                values[j / 2] = laneData[j + 0] + BaseCanvas.random(pulse * 2) - pulse;
			}
			switch (laneSettings[i * 4 + 0])
			{
				case 2:
					// Mode 2 stores the negated starting lerp, which evaluate adds back, so a lane
					// with step offset 0 starts at 0.
					values[3] = -BaseCanvas.lerp(values[2], values[0], values[1]);
					break;
				default:
					break;
			}
		}
	}

	public final boolean advanceChild(
        RenderContext ctx, int dt)
	{
		// Each lane is evaluated at the new step plus its own offset and written into ctx through
		// setParam before the child advances.
		int nextStep = ctx.step + dt;
        for (int i = 0; i < keyframes.length; i++)
        {
            int s = i * 4;
            evaluate(ctx,
                laneSettings[s + 1] + nextStep,
                laneSettings[s + 0],
                laneSettings[s + 2],
                laneSettings[s + 3],
                ctx.laneValues[i]);
        }
        // The child runs on the step wrapped by its own duration, so it loops; its return value is
        // ignored, and ctx.step then takes the unwrapped total.
        ctx.step %= child.duration;
        child.advance(ctx, dt);
        ctx.step = nextStep;
        if (ctx.step < duration) {
            return true;
        }
		return false;
	}

	public final void drawChild(RenderContext ctx, Graphics graphics)
	{
		int step = ctx.step;
		byte childMode = child.anchorMode;
		// Lends the wrapped step and this block's anchorMode to the child, then restores both. The
		// child duration must be nonzero.
		ctx.step %= child.duration;
		child.anchorMode = anchorMode;
		child.render(ctx, graphics, child.layer);
		child.anchorMode = childMode;
		ctx.step = step;
	}

	public final void evaluate(
        RenderContext ctx, int step, int mode, int idxPrimary,
		int idxSecondary, int[] values)
	{
		int primaryVal = 0;
		int secondaryVal = 0;
		switch (mode)
		{
		case 0:
			// Linear: values[0] units per second plus values[1], so values[0] of 200 at step 1500
			// adds 300.
			primaryVal = values[0] * step / 1000 + values[1];
			break;
		case 1:
		    // Passes values[0] and a term growing by values[1] per second to computeOffset and
		    // sends its offsetX and offsetY to the two slots; this is the only mode with a nonzero
		    // secondary value.
		    BaseCanvas.computeOffset(values[0], values[1] * step / 1000);
            primaryVal = BaseCanvas.offsetX;
            secondaryVal = BaseCanvas.offsetY;
			break;
		case 2:
			primaryVal = BaseCanvas.lerp(
                values[2] + 65536 * step / 1000, values[0], values[1]) + values[3];
			break;
		case 3:
			// The product of values[1], the absolute sine of a phase growing at values[0] per
			// second, and the cosine of a phase growing at values[2] per second.
			primaryVal = BaseCanvas.mulFixed(
                BaseCanvas.mulFixed(values[1], Math.abs(BaseCanvas.sinOf(
				    values[0] * step / 1000))),
					BaseCanvas.cosOf(values[2] * step / 1000));
			break;
		}
        // An unknown mode writes 0 to both slots; slots outside 1 to 6 are dropped by setParam.
        ctx.setParam(idxPrimary, primaryVal);
        ctx.setParam(idxSecondary, secondaryVal);
	}

	public final void loadDot(DataInputStream stream)
		throws IOException
	{
		color = stream.readInt();
		dotSize = stream.readUnsignedByte();
	}

	public final void drawDot(RenderContext ctx, Graphics graphics)
	{
		transform(ctx, scratchA);
		if (0 <= scratchA[2])
		{
			graphics.setColor(color);
			// Centres the square on the projected point; dotSize 5 shifts it by 2 because the
			// halving truncates.
			graphics.fillRect(
				CampaignCanvas.projectXOf(scratchA) - dotSize / 2,
                    CampaignCanvas.projectYOf(scratchA) - dotSize / 2,
				dotSize, dotSize);
		}
	}

	public final void loadLine(DataInputStream stream)
		throws IOException
	{
		color = stream.readInt();
		lineOffset = stream.readInt();
	}

	public final void drawLine(RenderContext ctx, Graphics graphics)
	{
		transform(ctx, scratchA);
		if (0 > scratchA[2]) {
            return;
        }
		int len = BaseCanvas.distance(
            scratchA[0] - ctx.origin[0],
            scratchA[1] - ctx.origin[1],
			scratchA[2] - ctx.origin[2]);
		BaseCanvas.interpolate(
            scratchB, ctx.origin, scratchA, -len, 0, -lineOffset);
		// The origin moves to the current point only once it is more than 65 units away, so the
		// line trails behind motion.
		if (len > 65) {
            BaseCanvas.copyVec(ctx.origin, scratchA);
		}
		graphics.setColor(color);
		graphics.drawLine(
            CampaignCanvas.projectXOf(scratchB),
            CampaignCanvas.projectYOf(scratchB),
            CampaignCanvas.projectXOf(scratchA),
            CampaignCanvas.projectYOf(scratchA));
	}

    public final void loadColor(DataInputStream stream)
    	throws IOException
    {
    	color = stream.readInt();
    }

    public final void drawSegment(RenderContext ctx, Graphics graphics)
    {
    	transform(ctx, scratchA);
    	if (0 > scratchA[2]) {
            return;
        }
		graphics.setColor(color);
		// Draws from the origin set in apply to the current point, so the segment stretches as the
		// point moves.
		graphics.drawLine(
            CampaignCanvas.projectXOf(ctx.origin),
			CampaignCanvas.projectYOf(ctx.origin),
			CampaignCanvas.projectXOf(scratchA),
            CampaignCanvas.projectYOf(scratchA));
    }

    public final void loadPoints(DataInputStream stream)
    	throws IOException
    {
    	color = stream.readInt();
    	endColor = stream.readInt();
    	lineOffset = stream.readInt();
    	dotSize = stream.readInt();
    	pointCount = stream.readUnsignedByte();
    	// The rows are scratch points rewritten on every draw.
    	points = new int[pointCount + 1][3];
    }

    public final void drawPoints(
        RenderContext ctx, Graphics graphics)
    {
    	transform(ctx, scratchA);
    	if (0 > scratchA[2]) {
            return;
        }
    	BaseCanvas.subVec(scratchB, scratchA, ctx.origin);
    	int angle = BaseCanvas.QUARTER_TURN;
    	// The angle is QUARTER_TURN plus the atan2 of the direction from the origin to the current
    	// point.
    	angle += BaseCanvas.atan2(scratchB[0], scratchB[1]);
    	for (int i = 0; i < pointCount; i++)
    	{
    		int[] p = points[i];
    		// Point i sits at i * FULL_TURN / pointCount, so 4 points are a quarter of FULL_TURN
    		// apart; scale[1] sizes the radius and scale[2] the z offset.
    		BaseCanvas.computeOffset(i * BaseCanvas.FULL_TURN / pointCount, 65536);
    		int radius = BaseCanvas.mulFixed(
                ctx.scale[1], BaseCanvas.offsetX);
    		p[0] = BaseCanvas.mulFixed(radius, BaseCanvas.cosOf(angle));
    		p[1] = BaseCanvas.mulFixed(radius, BaseCanvas.sinOf(angle));
    		p[2] = BaseCanvas.mulFixed(ctx.scale[2], BaseCanvas.offsetY);
    	}
    	int dist = BaseCanvas.vectorLength(scratchB);
		int stride = BaseCanvas.mulFixed(
            ctx.scale[0], lineOffset) / pointCount;
		int d = 0;
		int idx = 0;
		// Steps d from the origin toward the current point by stride. Each dot's offset shrinks
		// from dotSize at d = 0 toward 0 at the far end, and its colour comes from
		// BaseCanvas.colorAt with color, endColor and idx % pointCount.
		while (d < dist)
    	{
    		BaseCanvas.interpolate(scratchC, ctx.origin, scratchA, 0, dist, d);
    		int factor = BaseCanvas.divFixed(
                BaseCanvas.mulFixed(dist - d, dotSize), dist);
    		BaseCanvas.scaleVec(scratchB, points[idx % pointCount], factor);
    		BaseCanvas.addVec(scratchC, scratchC, scratchB);
    		graphics.setColor(BaseCanvas.colorAt(
                color, endColor, 0, pointCount, idx % pointCount));
    		graphics.fillRect(
                CampaignCanvas.projectXOf(scratchC),
    			CampaignCanvas.projectYOf(scratchC), 2, 2);
    		d += stride;
    		idx++;
    	}
    }
}
