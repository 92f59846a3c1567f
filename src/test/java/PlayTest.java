/*
 * Plays the first level by hand: the diver swims and turns with the arrows and the keypad, the
 * camera follows, air drains and refills at the surface, and the clock runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: the diver swims with the arrows and the keypad, the camera follows, air drains and refills. */
public class PlayTest {
	@Test
	public void swimFollowBreatheAndRunTheClock() {
		Phone.toMainMenu();
		Phone.startLevel();
		Object world = Phone.world();

		int x = Phone.num(world, "playerX");
		Phone.press(Phone.RIGHT);
		Phone.pause(400);
		Phone.release(Phone.RIGHT);
		assertTrue("right moves the diver", Phone.num(world, "playerX") > x + 60);
		assertEquals("facing right", 0, Phone.num(world, "facing"));
		Phone.pause(300);
		assertTrue("the camera follows", Phone.num(world, "cameraX") > 0);

		x = Phone.num(world, "playerX");
		int y = Phone.num(world, "playerY");
		Phone.press(55); // keypad 7, down-left
		Phone.pause(300);
		Phone.release(55);
		assertTrue("7 swims left", Phone.num(world, "playerX") < x - 30);
		assertTrue("and down", Phone.num(world, "playerY") > y + 30);
		assertEquals("facing left", 1, Phone.num(world, "facing"));

		int air = Phone.num(world, "breathUsed");
		Phone.pause(300);
		assertTrue("air drains under water", Phone.num(world, "breathUsed") > air);

		Phone.moveDiver(5, 5); // away from the waves, which push a diver under
		Phone.press(Phone.UP);
		// The diver's map y, playerY plus scrH_2 as moveDiver sets it, less the camera offset is
		// compared with surfaceY.
		Phone.waitFor("the surface", () -> Phone.num(world, "playerY") - Phone.num(world, "cameraY")
				+ Phone.num("GameWorld", "scrH_2") <= Phone.num(world, "surfaceY"));
		air = Phone.num(world, "breathUsed");
		Phone.pause(200);
		// Air use may already be 0 when the surface is reached, and it cannot go lower, so that
		// case passes too.
		assertTrue("air refills at the surface", Phone.num(world, "breathUsed") < air || air == 0);
		Phone.release(Phone.UP);

		long elapsed = ((Number) Phone.get(world, "elapsed")).longValue();
		// elapsed counts whole seconds, so the wait is just over one second to be sure it steps.
		Phone.pause(1100);
		assertTrue("the clock runs", ((Number) Phone.get(world, "elapsed")).longValue() > elapsed);
	}
}
