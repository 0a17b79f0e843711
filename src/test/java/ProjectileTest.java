import static org.junit.Assert.*;

import org.junit.Test;

/**
 * spawnProjectile / moveProjectile in "The Depot": a shot passes its owner and stops where it meets
 * a wall; an enemy shot hurts the player and plays the hit effect, also one that grazes it; a
 * grenade flies its lifetime; a guard fires its last round.
 */
public class ProjectileTest extends GameDriver
{
	static int[] fire(int def, int x, int y, int angle, int owner)
	{
		game.spawnProjectile(def, new int[] { x << 12, y << 12, 0 }, angle, owner, 0, -1);
		for (int[] slot : game.projectiles) {
			if (def == slot[6]) {
				return slot;
			}
		}
		throw new AssertionError("no projectile");
	}

	static int fly(int[] slot, int millis)
	{
		int time = 0;
		for (; -1 != slot[6] && time < millis; time += 50) {
			game.updateProjectiles(50);
		}
		return time;
	}

	@Test
	public void fliesHitsAndExpires() throws Exception
	{
		start();
		newGame();
		quiet(() -> {
			int[] shot = fire(0, x(), y(), 0, game.playerUnit.uid);
			fly(shot, 50);
			assertEquals("passes its owner", 0, shot[6]);
			assertTrue(fly(shot, 2000) < 1000);
			assertEquals("stops at the wall", 200, shot[0] >> 12, 1);

			CampaignCanvas.resetEffects();
			shot = fire(3, x() + 30, y(), 205888, game.findUnitById(7).uid);
			assertTrue(fly(shot, 2000) <= 250);
			assertEquals(92, game.playerUnit.health);
			assertSame("impact effect", CampaignCanvas.effectScripts[33], CampaignCanvas.getEffect(1).block);
			// 5.6 px beside the player's centre (radius 6) the shot crosses it within one 6 px step.
			shot = fire(3, x() + 27, y() + 5, 205888, game.findUnitById(7).uid);
			shot[0] = game.playerUnit.position[0] + 27 * 4096;
			shot[1] = game.playerUnit.position[1] + 23000;
			fly(shot, 2000);
			assertEquals("a shot that grazes the player hits", 84, game.playerUnit.health);

			shot = fire(1, x(), y(), 102944, game.playerUnit.uid);
			assertEquals("lifetime", 1200, fly(shot, 5000));
			assertEquals(y() + 120, shot[1] >> 12, 1);

			Unit guard = game.findUnitById(7);
			guard.flags &= ~0x1000;
			guard.clipAmmo[0] = 1;
			guard.reserveAmmo[0] = 0;
			assertTrue("the guard, with no weapon order, fires its last round", guard.fireWeaponAt(game.playerUnit.position, 0));
			assertEquals(0, guard.currentCount());
		});
	}
}
