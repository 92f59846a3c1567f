/*
 * Opens the high-score screen from the main menu and checks the default table, scrolling down and
 * back, leaving with FIRE, then writes a ten-entry table to the record and checks that reopening
 * shows it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J10: ten entries, defaults until a table is stored; up and down scroll, FIRE leaves. */
public class HighScoreScreenTest {
	private static Object open() {
		Phone.openMenuItem(1);
		Phone.waitFor("the table", () -> Phone.mode() == 4 && Phone.num(Phone.screen(), "phase") == 4);
		return Phone.screen();
	}

	@Test
	public void defaultsThenTheStoredTableScrollAndLeave() {
		Phone.toMainMenu();
		Object table = open();
		String[] lines = Phone.lines(table, "textLines");
		assertEquals(33, lines.length);
		assertEquals("HIGH SCORES", lines[1]);
		assertEquals("1. FEAR", lines[3]);
		assertEquals("10000", lines[4]);
		assertEquals("10. FACTOR", lines[30]);

		Phone.key(Phone.DOWN);
		Phone.waitFor("scrolled down", () -> Phone.num(table, "listTargetY") < 0);
		Phone.press(Phone.UP);
		Phone.waitFor("back at the top", () -> Phone.num(table, "listTargetY") == 0);
		Phone.release(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.awaitMenu(2);

		String[] names = {"ANNA", "BO", "CY", "DI", "ED", "FAY", "GUS", "HAL", "IDA", "JO"};
		int[] scores = {900, 800, 700, 600, 500, 400, 300, 200, 100, 50};
		Phone.call("Main", "writeRecord", "HISCORES", new HiScores(names, scores).toBytes());
		lines = Phone.lines(open(), "textLines");
		assertEquals("1. ANNA", lines[3]);
		assertEquals("900", lines[4]);
		assertEquals("10. JO", lines[30]);
	}
}
