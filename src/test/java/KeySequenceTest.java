/*
 * Types three digit sequences on the main menu, separated by a stray key, and checks which flags
 * matched, that every level is stored and listed, and that * refills air and # ends the level in
 * play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J14: digit sequences typed on the menus: air with *, the level's end with #, every level. */
public class KeySequenceTest {
	@Test
	public void sequencesUnlockAirLevelEndAndEveryLevel() {
		Phone.toMainMenu();
		Phone.key(55, 51, 54, 54, 55, 54, 55, 51);
		Phone.key(48); // a key between two sequences
		Phone.key(51, 50, 55, 50, 51, 50, 57);
		Phone.key(48);
		Phone.key(51, 51, 55, 50, 50, 55, 56, 51, 55);
		Phone.waitFor("every level", () -> "R".equals(Phone.record("CNT")));
		// Of the four flags, only the second stays false.
		assertArrayEquals(new boolean[] {true, false, true, true}, (boolean[]) Phone.get("GameScreen2", "cheatMatched"));
		assertEquals(17, Phone.num("GameWorld", "maxLevel"));

		Phone.openMenuItem(0);
		Phone.awaitMenu(11);
		assertEquals(13, Phone.lines(Phone.screen(), "menuItems").length);
		Phone.openMenuItem(0);
		Phone.awaitIntro();
		Phone.key(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 0);
		Object world = Phone.world();
		// Air use is raised first so the refill after * shows as a drop below 20.
		Phone.set(world, "breathUsed", 300);
		Phone.key(Phone.STAR);
		Phone.waitFor("air refilled", () -> Phone.num(world, "breathUsed") < 20);
		Phone.key(Phone.POUND);
		Phone.waitFor("the tally", () -> Phone.state() == 8);
	}
}
