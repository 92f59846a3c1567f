/*
 * Collects two gems, reaches the exit and checks that the tally starts at 0, counts gems, seconds
 * left and air used down to 0 at 20, 5 and 2 points each, and that FIRE loads and stores level 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J5: the exit sign ends the round, the tally scores it, FIRE loads the next level and stores it. */
public class LevelCompleteTest {
	@Test
	public void exitSignTallyAndNextLevel() {
		Phone.toMainMenu();
		Phone.startLevel();
		Object world = Phone.world();
		Phone.moveDiver(8, 4);
		Phone.waitFor("a gem", () -> Phone.num(world, "gems") == 1);
		Phone.moveDiver(10, 4);
		Phone.waitFor("two gems", () -> Phone.num(world, "gems") == 2);

		Phone.reachExit();
		// The counts are read before the tally runs them down, since those fields end at 0.
		int gems = Phone.num(world, "gems");
		long secondsLeft = Phone.num(world, "timeLimit") - ((Number) Phone.get(world, "elapsed")).longValue();
		int airPercent = Phone.num(world, "breathUsed");
		assertEquals("the tally starts after a pause", 0, Phone.num("GameWorld", "score"));
		Phone.waitFor("the count", () -> Phone.num(world, "breathUsed") == 0 && Phone.num(world, "gems") == 0);
		Phone.pause(100);
		// For example 2 gems, 400 seconds left and 30 air give 40 + 2000 + 60 = 2100.
		assertEquals(gems * 20 + secondsLeft * 5 + airPercent * 2, Phone.num("GameWorld", "score"));
		String[] lines = Phone.lines(world, "lines");
		assertEquals("LEVEL COMPLETE!", lines[0]);
		assertEquals("SCORE " + Phone.num("GameWorld", "score"), lines[lines.length - 1]);

		Phone.key(Phone.FIRE);
		assertEquals(2, Phone.num("GameWorld", "level"));
		assertEquals("level 2 is stored", "C", Phone.record("CNT"));
		Phone.awaitIntro();
		assertEquals("LEVEL 2", Phone.lines(world, "lines")[0]);
	}
}
