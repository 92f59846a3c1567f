/*
 * Checks the main menu's items, that the selection moves and stops at the top, that the sound item
 * toggles its text, its record and the game's flag while the menu stays, and that HIGH SCORES
 * opens its screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: up and down move the selection, FIRE opens the item, the sound item toggles and is stored. */
public class MainMenuTest {
	@Test
	public void selectionMovesAndSoundTogglesInPlace() {
		Phone.toMainMenu();
		Object menu = Phone.screen();
		assertArrayEquals(new String[] {"NEW GAME", "HIGH SCORES", "INSTRUCTIONS", "ABOUT", "SOUND ON", "EXIT"},
				Phone.lines(menu, "menuItems"));

		Phone.key(Phone.DOWN, Phone.DOWN);
		Phone.waitFor("two down", () -> Phone.num(menu, "selectedIndex") == 2);
		// Three UPs from index 2 would go one past the top, so the selection must stop at 0 rather
		// than wrap.
		Phone.key(Phone.UP, Phone.UP, Phone.UP);
		Phone.pause(100);
		assertEquals("the selection stops at the top", 0, Phone.num(menu, "selectedIndex"));

		Phone.openMenuItem(4);
		Phone.waitFor("sound off", () -> Phone.lines(menu, "menuItems")[4].equals("SOUND OFF"));
		assertEquals("OFF", Phone.record("SOUND"));
		assertFalse((Boolean) Phone.get("GameScreen2", "soundEnabled"));
		Phone.pause(300);
		assertEquals("the menu stays", 2, Phone.mode());
		// Phase 6 is the phase in which the menu takes keys, so the next FIRE reaches the sound
		// item again.
		assertEquals(6, Phone.num(menu, "phase"));

		Phone.key(Phone.FIRE);
		Phone.waitFor("sound on", () -> Phone.lines(menu, "menuItems")[4].equals("SOUND ON"));
		assertEquals("ON", Phone.record("SOUND"));
		assertTrue((Boolean) Phone.get("GameScreen2", "soundEnabled"));

		Phone.openMenuItem(1);
		Phone.waitFor("the high scores", () -> Phone.mode() == 4);
	}
}
