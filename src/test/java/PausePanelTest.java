/*
 * Opens the pause panel with the first soft key, continues after 2 seconds and checks the paused
 * time was not counted; then hides and shows the MIDlet, checks the panel appears and needs one
 * FIRE to arm, and quits through EXIT.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J8: a soft key or the phone hiding the game opens the pause panel; continue or quit. */
public class PausePanelTest {
	@Test
	public void continueKeepsTheClockAndQuitReturnsToTheMenu() throws Exception {
		Phone.toMainMenu();
		Phone.startLevel();
		Object world = Phone.world();
		Phone.pause(1200);

		Phone.key(Phone.SOFT1);
		Phone.waitFor("the panel", () -> Phone.state() == 5);
		long elapsed = ((Number) Phone.get(world, "elapsed")).longValue();
		Object panel = Phone.get(world, "menu");
		assertEquals(10, Phone.num(panel, "mode"));
		assertArrayEquals(new String[] {"CONTINUE", "EXIT"}, Phone.lines(panel, "menuItems"));
		Phone.waitFor("the panel items", () -> Phone.num(panel, "phase") == 6);
		// elapsed counts seconds, as the tally takes it from the time limit, so two counted
		// seconds here would exceed the tolerance of 1.
		Phone.pause(2000);
		Phone.key(Phone.FIRE);
		Phone.waitFor("play again", () -> Phone.state() == 0);
		Phone.pause(100);
		assertEquals("the paused time is not counted", elapsed,
				((Number) Phone.get(world, "elapsed")).longValue(), 1);

		// pauseApp then startApp acts like the phone hiding and showing the game, which brings the
		// panel up by itself.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the panel after hiding", () -> Phone.state() == 5);
		assertFalse("the first FIRE only re-arms it", (Boolean) Phone.get(world, "menuReady"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("armed", () -> (Boolean) Phone.get(world, "menuReady"));
		Object hiddenPanel = Phone.get(world, "menu");
		Phone.waitFor("the panel items", () -> Phone.num(hiddenPanel, "phase") == 6);
		Phone.key(Phone.DOWN);
		Phone.waitFor("exit selected", () -> Phone.num(hiddenPanel, "selectedIndex") == 1);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.mode() == 2);
	}
}
