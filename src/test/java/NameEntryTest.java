/*
 * Loses the last life with a score of 5000, which places fourth, and drives the name entry: FIRE
 * adds the letter under the cursor, confirm is refused under three characters, delete removes the
 * last one, and a held key repeats ever faster. The confirmed name is then checked in its record,
 * on the table screen and in the stored high scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: a placing score asks for a name of 3 to 8 characters, stores it and shows it in the table. */
public class NameEntryTest {
	/**
	 * Shared by the helpers below; set once the name entry screen is shown.
	 */
	private static Object entry;

	private static void pick(int letter) {
		while (Phone.num(entry, "letterIndex") != letter) {
			int before = Phone.num(entry, "letterIndex");
			// Takes the shorter way round the 29 entries: from 25 to 1 the forward distance is (1
			// - 25 + 29) % 29 = 5, so it steps right.
			Phone.key((letter - before + 29) % 29 <= 14 ? Phone.RIGHT : Phone.LEFT);
			Phone.waitFor("the next letter", () -> Phone.num(entry, "letterIndex") != before);
		}
	}

	private static void fire(String nameAfter) {
		Phone.key(Phone.FIRE);
		Phone.waitFor("the name " + nameAfter, () -> Phone.get(entry, "playerName").equals(nameAfter));
	}

	@Test
	public void pickLettersDeleteConfirmAndStore() {
		Phone.toMainMenu();
		Phone.startLevel();
		Object world = Phone.world();
		Phone.set(world, "lives", 0);
		Phone.set("GameWorld", "score", 5000);
		Phone.set(world, "breathUsed", 399);
		Phone.waitFor("the failed screen", () -> Phone.state() == 9);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the name entry", () -> Phone.mode() == 7);
		entry = Phone.screen();
		assertEquals("ENTER YOUR NAME", Phone.get(entry, "nameLabel"));

		fire("A");
		pick(1);
		fire("AB");
		pick(28); // confirm needs 3 characters
		Phone.key(Phone.FIRE);
		Phone.pause(200);
		assertEquals(7, Phone.mode());
		assertTrue(Phone.num(entry, "phase") != 1);
		pick(27); // delete
		fire("A");

		pick(0);
		Phone.press(Phone.RIGHT);
		Phone.pause(1300);
		Phone.release(Phone.RIGHT);
		assertTrue("a held key repeats ever faster", ((Number) Phone.get(entry, "letterDelay")).longValue() <= 150);
		assertTrue(Phone.num(entry, "letterIndex") > 4);

		pick(25);
		fire("AZ");
		pick(2);
		fire("AZC");
		pick(28);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the table", () -> Phone.mode() == 4 && Phone.get(Phone.screen(), "textLines") != null);
		assertEquals("AZC", Phone.record("TPH"));
		String[] lines = Phone.lines(Phone.screen(), "textLines");
		assertEquals("4. AZC", lines[12]);
		assertEquals("5000", lines[13]);
		HiScores stored = new HiScores(((byte[]) Phone.call("Main", "readRecord", "HISCORES")));
		assertEquals("AZC", stored.names[3]);
	}
}
