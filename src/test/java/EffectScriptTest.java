import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Effect scripts of the game's data through playEffect / updateEffects: the spark (effect 0)
 * follows its owner until released, and ends at its duration.
 */
public class EffectScriptTest extends GameDriver
{
	@Test
	public void playsAndEndsEffects() throws Exception
	{
		start();
		quiet(() -> {
			CampaignCanvas.resetEffects();
			int[] out = new int[3];
			int[] owner = { 50 << 12, 0, 0 };
			int id = CampaignCanvas.playEffect(0, owner, owner);
			RenderContext spark = CampaignCanvas.getEffect(id);
			owner[0] += 4096;
			spark.block.transform(spark, out);
			assertEquals(51 << 12, out[0]);
			spark.release();
			owner[0] += 4096;
			spark.block.transform(spark, out);
			assertEquals(51 << 12, out[0]);
			CampaignCanvas.updateEffects(100);
			assertSame(spark, CampaignCanvas.getEffect(id));
			CampaignCanvas.updateEffects(100);
			assertNull(CampaignCanvas.getEffect(id));
		});
	}
}
