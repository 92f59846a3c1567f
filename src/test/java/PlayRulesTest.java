/*
 * Starts one level for the whole class and checks rules of play by placing the diver on chosen
 * tiles: air drain and refill, protection after damage, hazards and bubbles, currents and waves,
 * and the door's key. The tests share one world, so each resets air use and the hurt timer as it
 * needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play on the placeholder map: air, damage and its protection, hazards, the door. */
public class PlayRulesTest {
	private static Object world;

	@BeforeClass
	public static void play() {
		Phone.toMainMenu();
		Phone.startLevel();
		world = Phone.world();
	}

	private static int air() {
		return Phone.num(world, "breathUsed");
	}

	/** Keeps the diver on a tile, as a player steering against the drift would, until something happens. */
	private static void holdDiver(int tileX, int tileY, String what, BooleanSupplier happened) {
		Phone.moveDiver(tileX, tileY);
		// Its own 15-second limit, and the diver is put back each pass so drift and pushes cannot
		// carry it off the tile.
		long end = System.currentTimeMillis() + 15000;
		while (!happened.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Phone.moveDiver(tileX, tileY);
		}
	}

	/** The air used now; above the given level it is set back to it. */
	private static int keepAir(int level) {
		int air = air();
		if (air > level) {
			Phone.set(world, "breathUsed", level);
		}
		return air;
	}

	private static void rested() {
		Phone.set(world, "hurtTimer", 0);
		Phone.set(world, "breathUsed", 0);
	}

	@Test
	public void airDrainsOnePerUpdateUnderWaterAndRefillsFiveAtTheSurface() {
		Phone.moveDiver(36, 10); // past the door, where nothing else takes or gives air
		rested();
		int frame = Phone.num(world, "frame");
		int air = air();
		Phone.pause(500);
		// One unit per update: the air used over 500 ms matches the frame count within 2.
		assertEquals(Phone.num(world, "frame") - frame, air() - air, 2);

		Phone.moveDiver(5, 2);
		Phone.press(Phone.UP);
		Phone.waitFor("the surface", () -> Phone.num(world, "cameraY") == 0
				&& Phone.num(world, "playerY") + Phone.num("GameWorld", "scrH_2") <= 30);
		Phone.set(world, "breathUsed", 300);
		frame = Phone.num(world, "frame");
		Phone.pause(300);
		// Five units back per update: 20 frames at the surface take 300 down to 200, within 10.
		assertEquals(300 - 5 * (Phone.num(world, "frame") - frame), air(), 10);
		Phone.release(Phone.UP);
	}

	@Test
	public void damageCostsOnceThenProtects() {
		Phone.moveDiver(3, 27); // on the vent
		// A large hurtTimer keeps the diver protected, so the vent takes nothing and only the
		// drain shows.
		Phone.set(world, "hurtTimer", 1000);
		Phone.set(world, "breathUsed", 0);
		int frame = Phone.num(world, "frame");
		Phone.pause(300);
		assertEquals("protected: only the drain", Phone.num(world, "frame") - frame, air(), 2);

		int before = air();
		Phone.set(world, "hurtTimer", 0);
		Phone.waitFor("the vent", () -> Phone.num(world, "hurtTimer") > 0);
		// With the timer cleared the vent hits once, adding 25 to the earlier reading, and its new
		// timer protects again.
		assertEquals("a vent costs 25", before + 25, air(), 3);
	}

	@Test
	public void hazardsCostAirAndBubblesGiveIt() {
		rested();
		holdDiver(16, 18, "the rotating limbs", () -> air() >= 20);
		rested();
		holdDiver(20, 11, "the piranha", () -> air() >= 25);
		rested();
		holdDiver(12, 24, "a pearl", () -> air() >= 20);
		rested();
		holdDiver(4, 16, "the octopus ink", () -> air() >= 20);

		// a bubble rises from the air pocket every few seconds; the air is kept at a level meanwhile
		holdDiver(6, 25, "a bubble from the air pocket", () -> keepAir(150) < 100);
		// Starts at the level keepAir holds, so only the refill can lower it; the check below
		// shows air use never goes under 0.
		int[] lowest = {30};
		holdDiver(6, 25, "air refilled", () -> {
			lowest[0] = Math.min(lowest[0], air());
			// keepAir returns the reading before holding it at 30, so the wait ends once a bubble
			// brings it under 10.
			return keepAir(30) < 10;
		});
		assertTrue("air never goes below full", lowest[0] >= 0);
	}

	@Test
	public void currentsPushAndWavesHitAndPushDown() {
		Phone.moveDiver(18, 6);
		Phone.pause(100);
		assertTrue("pushed right", Phone.num(world, "velX") > 0);

		rested();
		Phone.moveDiver(21, 3);
		Phone.press(Phone.UP);
		Phone.waitFor("the wave", () -> air() >= 60);
		Phone.release(Phone.UP);
		assertTrue("kept under the wave", Phone.num(world, "playerY") + Phone.num("GameWorld", "scrH_2") > 30);
	}

	@Test
	public void theDoorOpensOnlyWithItsKey() {
		rested();
		Phone.set(world, "keys", new byte[] {0, 0, 0});
		Phone.moveDiver(29, 27);
		Phone.press(Phone.RIGHT);
		Phone.pause(700);
		// Without key 0 the diver pushing right stays left of x 512, tile 32's edge, and door 0
		// stays shut.
		assertTrue("stopped at the door", Phone.num(world, "playerX") + Phone.num("GameWorld", "scrW_2") < 32 * 16);
		assertEquals(0, ((byte[]) Phone.get(world, "doorOpen"))[0]);
		Phone.release(Phone.RIGHT);

		rested();
		Phone.moveDiver(22, 27);
		Phone.waitFor("the key", () -> ((byte[]) Phone.get(world, "keys"))[0] == 1);
		Phone.moveDiver(29, 27);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("through the door", () -> Phone.num(world, "playerX") + Phone.num("GameWorld", "scrW_2") > 33 * 16);
		Phone.release(Phone.RIGHT);
		assertEquals(1, ((byte[]) Phone.get(world, "doorOpen"))[0]);
	}
}
