/*
 * Stores level 7 as reached and checks the level list of five levels and BACK, that BACK returns
 * to the main menu, and that the fifth entry starts level 7 with a score of 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J9: with a stored level above 1, New game lists the reached levels without bonus levels. */
public class LevelSelectTest {
	@Test
	public void reachedLevelsAreListedAndBackReturns() {
		Phone.start();
		// 'A' + 7 marks level 7 as reached, which the menu reads as maxLevel 7.
		Phone.call("Main", "writeRecord", "CNT", new byte[] {'A' + 7});
		Phone.toMainMenu();
		assertEquals(7, Phone.num("GameWorld", "maxLevel"));

		Phone.openMenuItem(0);
		Phone.awaitMenu(11);
		assertArrayEquals(new String[] {"LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5", "BACK"},
				Phone.lines(Phone.screen(), "menuItems"));
		Phone.openMenuItem(5);
		Phone.awaitMenu(2);

		Phone.openMenuItem(0);
		Phone.awaitMenu(11);
		Phone.openMenuItem(4);
		Phone.awaitIntro();
		assertEquals("entry 5 is level 7, past bonus levels 3 and 6", 7, Phone.num("GameWorld", "level"));
		assertEquals(0, Phone.num("GameWorld", "score"));
	}
}
