import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level's map: a list of boxes ("parts") in world units (12-bit
 * fixed point, as Unit positions). Each part has a script id, a kind, a layer it is drawn in, a
 * solid mask and an on/off state. A part that is off is neither drawn nor solid (an open door).
 */
public final class AudioPlayer
{
	// The kind of the part the last hit test found; Unit tests it against stats.ignoreMask.
	public static int hitKind;

	// 0 for every query but a sliding unit's sweep, which sets 1. A part blocks in mode m when bit
	// m of its solid mask is set.
	private static int collisionMode;

	// One colour per kind (0 ground, 1 wall, 2 door, 3 crate, 4 pit, 5 force field, 6 roof,
	// 7 decoration), one row per map style.
	private static final int[][] colors = {
		{ 0x8B4A2B, 0x5A2E1A, 0x9C9C9C, 0xA0703C, 0xD04010, 0x40A0FF, 0x6B3A22, 0xC08050 },
		{ 0x4A4E55, 0x2A2D33, 0x8A9098, 0x6D5A3A, 0x101010, 0x40A0FF, 0x3A3E45, 0x70767E }
	};

	// The map style given by setMapStyle, a row of colors.
	private int mapStyle;

	private int count;
	private int[] ids;
	private byte[] kinds;
	private byte[] layers;
	private byte[] solids;
	private byte[] states;
	// left, top, right, bottom
	private int[][] boxes;

	public final void setMapStyle(int style)
	{
		mapStyle = style;
	}

	/**
	 * Reads the map part of a /Levels.bin entry: a short count, then per part the int id, the
	 * bytes kind, layer, solid mask and state, and the ints x, y, width and height.
	 */
	public final void readMap(DataInputStream stream)
		throws IOException
	{
		count = stream.readShort();
		ids = new int[count];
		kinds = new byte[count];
		layers = new byte[count];
		solids = new byte[count];
		states = new byte[count];
		boxes = new int[count][4];
		for (int i = 0; i < count; i++)
		{
			ids[i] = stream.readInt();
			kinds[i] = stream.readByte();
			layers[i] = stream.readByte();
			solids[i] = stream.readByte();
			states[i] = stream.readByte();
			boxes[i][0] = stream.readInt();
			boxes[i][1] = stream.readInt();
			boxes[i][2] = boxes[i][0] + stream.readInt();
			boxes[i][3] = boxes[i][1] + stream.readInt();
		}
	}

	// Actions 3/4: every part with this id (a door of several boxes).
	public final void setStateById(int id, byte state)
	{
		for (int i = 0; i < count; i++)
		{
			if (ids[i] == id)
				states[i] = state;
		}
	}

	// Actions 9/10: the part at this place in the map's list.
	public final void setStateAt(int index, byte state)
	{
		states[index] = state;
	}

	// Actions 14/15: every part of this kind (all force fields, say).
	public final void setStateByKind(int kind, byte state)
	{
		for (int i = 0; i < count; i++)
		{
			if (kinds[i] == kind)
				states[i] = state;
		}
	}

	public static final void setCollisionMode(int mode)
	{
		collisionMode = mode;
	}

	/**
	 * Draws the parts of one layer that are on. The canvas has already translated the graphics to
	 * the view, so the projected corners are drawn as they are.
	 */
	public final void render(Graphics g, byte layer)
	{
		for (int i = 0; i < count; i++)
		{
			if (layers[i] != layer || 0 == states[i])
				continue;
			int[] box = boxes[i];
			// The corners go through the projection one by one, so the box may come out as any
			// quadrilateral; two triangles fill it.
			int x0 = CampaignCanvas.projectX(box[0], box[1], 0);
			int y0 = CampaignCanvas.projectY(box[0], box[1], 0);
			int x1 = CampaignCanvas.projectX(box[2], box[1], 0);
			int y1 = CampaignCanvas.projectY(box[2], box[1], 0);
			int x2 = CampaignCanvas.projectX(box[2], box[3], 0);
			int y2 = CampaignCanvas.projectY(box[2], box[3], 0);
			int x3 = CampaignCanvas.projectX(box[0], box[3], 0);
			int y3 = CampaignCanvas.projectY(box[0], box[3], 0);
			g.setColor(colors[mapStyle][kinds[i]]);
			g.fillTriangle(x0, y0, x1, y1, x2, y2);
			g.fillTriangle(x0, y0, x2, y2, x3, y3);
		}
	}

	private final boolean blocks(int i)
	{
		return 0 != states[i] && 0 != (solids[i] & 1 << collisionMode);
	}

	/**
	 * Tests the circle at x, y with radius r (the third argument, as in Unit.containsPoint)
	 * against the solid parts. The first part touched sets hitKind.
	 */
	public final boolean contains(int x, int y, int r)
	{
		for (int i = 0; i < count; i++)
		{
			if (!blocks(i))
				continue;
			int[] box = boxes[i];
			// distance from the centre to the nearest point of the box
			long dx = x - Math.max(box[0], Math.min(x, box[2]));
			long dy = y - Math.max(box[1], Math.min(y, box[3]));
			if (dx * dx + dy * dy <= (long) r * r)
			{
				hitKind = kinds[i];
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests the segment start..end against the solid parts. With hit or normal given, the nearest
	 * part is found: hit gets the point where the segment enters it and normal the unit normal
	 * (65536 long) of the side it enters through, zero if start is already inside. hitKind gets
	 * the kind of that part. Heights are not tested; z is carried along the segment.
	 */
	public final boolean intersects(int[] start, int[] end, int[] hit, int[] normal)
	{
		// t is the place along the segment, 0 at start and 65536 at end.
		long nearest = 65537;
		int nearestSide = -1;
		for (int i = 0; i < count; i++)
		{
			if (!blocks(i))
				continue;
			int[] box = boxes[i];
			long enter = 0;
			long exit = 65536;
			// side: 0 left, 1 top, 2 right, 3 bottom; -1 while start is inside on every axis
			int side = -1;
			for (int axis = 0; axis < 2 && enter <= exit; axis++)
			{
				int from = start[axis];
				int delta = end[axis] - from;
				if (0 == delta)
				{
					if (from < box[axis] || from > box[axis + 2])
						exit = -1;
					continue;
				}
				long near = ((long) (box[axis] - from) << 16) / delta;
				long far = ((long) (box[axis + 2] - from) << 16) / delta;
				int nearSide = axis;
				if (delta < 0)
				{
					long swap = near;
					near = far;
					far = swap;
					nearSide = axis + 2;
				}
				if (near > enter)
				{
					enter = near;
					side = nearSide;
				}
				if (far < exit)
					exit = far;
			}
			if (enter > exit || enter >= nearest)
				continue;
			hitKind = kinds[i];
			if (null == hit && null == normal)
				return true;
			nearest = enter;
			nearestSide = side;
		}
		if (nearest > 65536)
			return false;
		if (null != hit)
		{
			for (int axis = 0; axis < 3; axis++)
				hit[axis] = start[axis] + (int) ((end[axis] - start[axis]) * nearest >> 16);
		}
		if (null != normal)
		{
			normal[0] = 0;
			normal[1] = 0;
			normal[2] = 0;
			if (-1 != nearestSide)
				normal[nearestSide % 2] = nearestSide < 2 ? -65536 : 65536;
		}
		return true;
	}
}
