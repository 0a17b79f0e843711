import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Effect scripts through playEffect / updateEffects: a segment block (type 1) plays its child
 * effect once per interval at its offset; a keyframe block (type 2) moves by its lane while its
 * shorter child loops, and ends at its own duration; an effect follows its owner until released.
 * The two blocks are loaded by ScriptBlock.load from bytes in the effect file's format.
 */
public class EffectScriptTest extends GameDriver
{
	static ScriptBlock block(int type, int blend, int... body) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(type);
		out.writeInt(4);
		out.writeInt(blend);
		out.writeShort(300);
		for (int i = 0; i < body.length; i += 2) {
			if (2 == body[i]) {
				out.writeShort(body[i + 1]);
			} else {
				out.writeInt(body[i + 1]);
			}
		}
		ScriptBlock block = new ScriptBlock();
		block.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return block;
	}

	static int live()
	{
		int count = 0;
		for (int i = 0; i < 128; i++) {
			count += null == CampaignCanvas.getEffect(i) ? 0 : 1;
		}
		return count;
	}

	@Test
	public void playsAndEndsEffects() throws Exception
	{
		start();
		int n = CampaignCanvas.controls.length;
		// Segments: one, child effect 0 (a 150 ms spark) every 40 ms, 8 px along x.
		ScriptBlock segments = block(1, 0, 2, 1, 4, 0, 2, 40, 4, 8 << 12, 4, 0, 4, 0);
		// Keyframes: child effect 0, one lane of mode 0 into rotation x, 100 px a second.
		ScriptBlock keyframes = block(2, 1, 4, 0, 2, 1, 4, 0, 4, 0, 4, 1, 4, 0, 2, 2, 4, 409600, 4, 0, 4, 0, 4, 0);
		quiet(() -> {
			CampaignCanvas.controls = Arrays.copyOf(CampaignCanvas.controls, n + 2);
			CampaignCanvas.controls[n] = segments;
			CampaignCanvas.controls[n + 1] = keyframes;
			CampaignCanvas.resetEffects();
			int[] out = new int[3];

			int a = CampaignCanvas.playEffect(n, new int[] { 100 << 12, 50 << 12, 0 }, null);
			CampaignCanvas.updateEffects(100);
			assertEquals(4, live());
			CampaignCanvas.getEffect(3).command.transform(CampaignCanvas.getEffect(3), out);
			assertArrayEquals(new int[] { 108 << 12, 50 << 12, 0 }, out);
			CampaignCanvas.updateEffects(100);
			CampaignCanvas.updateEffects(100);
			assertNull(CampaignCanvas.getEffect(a));

			CampaignCanvas.resetEffects();
			int b = CampaignCanvas.playEffect(n + 1, new int[] { 10 << 12, 20 << 12, 0 }, null);
			CampaignCanvas.updateEffects(100);
			CampaignCanvas.updateEffects(100);
			RenderContext moving = CampaignCanvas.getEffect(b);
			assertNotNull(moving);
			keyframes.transform(moving, out);
			assertArrayEquals(new int[] { 30 << 12, 20 << 12, 0 }, out);
			CampaignCanvas.updateEffects(100);
			assertNull(CampaignCanvas.getEffect(b));

			int[] owner = { 50 << 12, 0, 0 };
			RenderContext spark = CampaignCanvas.getEffect(CampaignCanvas.playEffect(0, owner, owner));
			owner[0] += 4096;
			spark.command.transform(spark, out);
			assertEquals(51 << 12, out[0]);
			spark.release();
			owner[0] += 4096;
			spark.command.transform(spark, out);
			assertEquals(51 << 12, out[0]);
		});
	}
}
