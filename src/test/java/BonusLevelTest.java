/*
 * Plays levels 1 and 2 through to the bonus level, checks its intro and that the stored counter
 * skips it, then checks that no air is used there and that running out its 15 seconds leads to the
 * tally without the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: level 3 is a bonus level: 15 seconds, no air used, tallied when the time runs out. */
public class BonusLevelTest {
	@Test
	public void bonusLevelHasFifteenSecondsAndNoAirAndIsAlwaysTallied() {
		Phone.toMainMenu();
		Phone.startLevel();
		Object world = Phone.world();
		Phone.reachExit();
		Phone.key(Phone.FIRE);
		Phone.awaitIntro();
		Phone.key(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 0);
		assertEquals(2, Phone.num("GameWorld", "level"));
		Phone.reachExit();
		Phone.key(Phone.FIRE);
		Phone.awaitIntro();
		String[] intro = Phone.lines(world, "lines");
		assertEquals("BONUS LEVEL", intro[0]);
		assertEquals("TIME LIMIT 0:15", intro[intro.length - 1]);
		// The record holds 'A' plus the level, so 'E' means level 4 is stored once level 2 is
		// done.
		assertEquals("the counter steps over the bonus level", "E", Phone.record("CNT"));

		Phone.key(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.state() == 0);
		Phone.moveDiver(36, 10); // under water, where nothing takes air
		Phone.pause(500);
		assertEquals("no air used under water", 0, Phone.num(world, "breathUsed"));

		// Moving the start 15 seconds back lets the time limit run out on the next update.
		Phone.set(world, "startTime", System.currentTimeMillis() - 15000);
		Phone.waitFor("the tally without the exit", () -> Phone.state() == 8);
		assertTrue(!(Boolean) Phone.get(world, "exitReached"));
	}
}
