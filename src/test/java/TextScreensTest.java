/*
 * Drives the running game through the Phone helper: each text screen is opened from the main menu
 * and checked once it reaches phase 4. Each wrapped line must fit the screen width, and the lines
 * together must hold the file's words. DOWN must then scroll, and FIRE must return to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: the instructions and about texts are wrapped to the screen, scroll, and FIRE leaves. */
public class TextScreensTest {
	private static void checkText(int item, int mode, String file, String first) {
		Phone.openMenuItem(item);
		Phone.waitFor("the text", () -> Phone.mode() == mode && Phone.num(Phone.screen(), "phase") == 4);
		Object screen = Phone.screen();
		String[] lines = Phone.lines(screen, "textLines");
		assertEquals(first, lines[0]);
		int width = Phone.num("GameScreen2", "screenWidth");
		StringBuilder words = new StringBuilder();
		for (String line : lines) {
			assertTrue(line, (Integer) Phone.call("Main", "drawString", null, line, 0, 0) <= width);
			words.append(line).append(' ');
		}
		String text = (String) Phone.call("Main", "readText", file, -1);
		// Both sides collapse runs of whitespace to single spaces, so a word dropped or broken
		// across two lines makes the strings differ.
		assertEquals("no word lost or split", text.trim().replaceAll("\\s+", " "), words.toString().trim());

		Phone.key(Phone.DOWN);
		// A negative listTargetY shows the text is moving up.
		Phone.waitFor("scrolled", () -> Phone.num(screen, "listTargetY") < 0);
		Phone.key(Phone.FIRE);
		Phone.awaitMenu(2);
	}

	@Test
	public void instructionsAndAboutAreWrappedAndLeaveOnFire() {
		Phone.toMainMenu();
		checkText(2, 6, "/instructions.txt", "<INSTRUCTIONS");
		checkText(3, 5, "/about.txt", "<ABOUT");
	}
}
