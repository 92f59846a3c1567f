/*
 * Polls the title screen's phase from start-up until it reaches 5, recording each phase seen along
 * the way. It then checks the prompt, that the title stays put without input, and that FIRE slides
 * into the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Test;

/** J1: splash, animated title with the blinking prompt, FIRE slides it into the main menu. */
public class TitleTest {
	@Test
	public void splashThenTitleThenFireOpensTheMainMenu() {
		Phone.start();
		Object title = Phone.screen();
		TreeSet<Integer> phases = new TreeSet<>();
		// Phases are sampled every 5 ms, so a brief phase such as 3 may be missed and is not
		// required.
		while (Phone.num(title, "phase") != 5) {
			phases.add(Phone.num(title, "phase"));
			Phone.pause(5);
		}
		assertTrue("splash, fade, hill, logo: " + phases, phases.containsAll(java.util.Arrays.asList(0, 1, 2, 4)));
		assertEquals("PRESS FIRE", Phone.get("GameScreen2", "promptText"));

		// This shows no timer advances past the title by itself.
		Phone.pause(500);
		assertEquals("the title waits for FIRE", 1, Phone.mode());
		Phone.key(Phone.FIRE);
		Phone.waitFor("the slide", () -> Phone.num(title, "phase") >= 6);
		Phone.waitFor("the main menu", () -> Phone.mode() == 2);
		assertEquals("NEW GAME", Phone.lines(Phone.screen(), "menuItems")[0]);
	}
}
