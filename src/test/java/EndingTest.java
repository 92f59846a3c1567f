/*
 * Stores level 17 as reached, starts it from the level list and finishes it, then follows the
 * ending: its text, a FIRE ignored while the text runs, banknotes moving in phase 1, and FIRE into
 * name entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J13: after level 17 the ending shows its text and falling banknotes; FIRE goes to name entry. */
public class EndingTest {
	@Test
	public void lastLevelLeadsToTheEndingThenTheNameEntry() {
		Phone.start();
		// 'A' + 17 in the level record marks level 17 as reached, so the level list ends with it.
		Phone.call("Main", "writeRecord", "CNT", new byte[] {'A' + 17});
		Phone.toMainMenu();
		Phone.openMenuItem(0);
		Phone.awaitMenu(11);
		Phone.openMenuItem(11);
		Phone.awaitIntro();
		assertEquals("the last entry is level 17", 17, Phone.num("GameWorld", "level"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 0);
		Phone.reachExit();
		Phone.key(Phone.FIRE);

		Phone.waitFor("the ending", () -> Phone.mode() == 8);
		Object ending = Phone.screen();
		assertArrayEquals(new String[] {"WELL DONE!", "YOU HAVE SWUM THROUGH", "ALL THE CAVES AND", "BROUGHT THE TREASURE",
			"HOME.", "THE SEA IS YOURS."}, Phone.lines(ending, "textLines"));
		Phone.pause(300);
		Phone.key(Phone.FIRE);
		Phone.pause(200);
		assertEquals("FIRE waits for the text to pass", 8, Phone.mode());
		Phone.waitFor("the banknotes", () -> Phone.num(ending, "phase") == 1);
		// The positions are copied because the field is read again and compared; comparing the
		// same array with itself would always match.
		int[] notes = ((int[]) Phone.get(ending, "itemY")).clone();
		Phone.pause(300);
		assertEquals(false, java.util.Arrays.equals(notes, (int[]) Phone.get(ending, "itemY")));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the name entry", () -> Phone.mode() == 7);
	}
}
