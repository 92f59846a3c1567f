import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameWorld.overlaps: inclusive corners against the diver's hit box, touching edges count. */
public class OverlapsTest {
	private static boolean overlaps(int x1, int y1, int x2, int y2) {
		return (Boolean) Phone.call("GameWorld", "overlaps", x1, y1, x2, y2);
	}

	@Test
	public void touchingCountsAndAGapDoesNot() {
		Phone.toMainMenu();
		Phone.openMenuItem(0);
		// the intro: play has not started, so no update moves the hit box
		Phone.awaitIntro();
		Phone.set("GameWorld", "rectLeft", 10);
		Phone.set("GameWorld", "rectTop", 10);
		Phone.set("GameWorld", "rectRight", 20);
		Phone.set("GameWorld", "rectBottom", 20);

		assertTrue("corner to corner", overlaps(20, 20, 30, 30));
		assertTrue("inside", overlaps(12, 12, 14, 14));
		assertTrue("around", overlaps(0, 0, 100, 100));
		assertFalse("left", overlaps(0, 10, 9, 20));
		assertFalse("right", overlaps(21, 10, 30, 20));
		assertFalse("above", overlaps(10, 0, 20, 9));
		assertFalse("below", overlaps(10, 21, 20, 30));
	}
}
