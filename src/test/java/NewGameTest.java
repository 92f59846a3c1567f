/*
 * Starts a new game, follows the loading progress to 100, then checks the level intro, that it
 * waits for FIRE, and where the diver starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J3: loading with progress, the level intro with its time limit, FIRE starts the level. */
public class NewGameTest {
	@Test
	public void loadingThenIntroThenFireStartsTheLevel() {
		Phone.toMainMenu();
		Phone.openMenuItem(0);
		Phone.waitFor("the game world", () -> Phone.screen() == null && Phone.world() != null);
		Object world = Phone.world();
		List<Integer> progress = new ArrayList<>();
		// Polls every 5 ms while the state is 6, keeping only changed values, so more than three
		// distinct values show that progress climbs in steps.
		while (Phone.state() == 6) {
			int now = Phone.num("Main", "progress");
			if (progress.isEmpty() || progress.get(progress.size() - 1) != now) {
				progress.add(now);
			}
			Phone.pause(5);
		}
		assertEquals("LOADING", Phone.get(world, "loadingText"));
		assertTrue("progress climbs: " + progress, progress.size() > 3);
		assertEquals(100, Phone.num("Main", "progress"));

		assertEquals(7, Phone.state());
		Phone.awaitIntro();
		String[] lines = Phone.lines(world, "lines");
		assertEquals("LEVEL 1", lines[0]);
		assertEquals("TIME LIMIT 7:00", lines[lines.length - 1]);
		Phone.pause(300);
		assertEquals("the intro waits for FIRE", 7, Phone.state());

		Phone.key(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 0);
		// playerX is offset by half the screen width, so adding scrW_2 gives the map x: 4 * 16 + 8
		// = 72.
		assertEquals("the diver starts on tile 28 (4, 3)", 4 * 16 + 8, Phone.num(world, "playerX") + Phone.num("GameWorld", "scrW_2"));
		assertEquals(40, Phone.num("GameWorld", "mapWidth"));
	}
}
