import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** J6: drowning or time out fails the level, FIRE retries with a life less, none left ends the game. */
public class LevelFailedTest {
	private static void failAndRetry(Object world, String reason, int livesAfter) {
		Phone.waitFor("the failed screen", () -> Phone.state() == 9 && Phone.get(world, "lineX") != null);
		assertTrue(Arrays.toString(Phone.lines(world, "lines")), Arrays.asList(Phone.lines(world, "lines")).contains(reason));
		assertEquals("LEVEL FAILED", Phone.lines(world, "lines")[0]);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the intro again", () -> Phone.state() == 7);
		assertEquals(livesAfter, Phone.num(world, "lives"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("play again", () -> Phone.state() == 0);
		assertTrue("full air again", Phone.num(world, "breathUsed") < 50);
	}

	@Test
	public void drowningAndTimeOutCostLivesThenTheGameIsOver() {
		Phone.toMainMenu();
		Phone.startLevel();
		Object world = Phone.world();
		assertEquals(2, Phone.num(world, "lives"));

		Phone.set(world, "breathUsed", 399);
		Phone.waitFor("the drowning scene", () -> Phone.num(world, "deathTimer") > 15);
		assertEquals("the surface map", 12, Phone.num("GameWorld", "mapWidth"));
		failAndRetry(world, "YOU RAN OUT OF AIR!", 1);
		assertEquals("the level map again", 40, Phone.num("GameWorld", "mapWidth"));

		Phone.set(world, "startTime", System.currentTimeMillis() - 421000);
		failAndRetry(world, "TIME IS UP!", 0);

		Phone.set(world, "breathUsed", 399);
		Phone.waitFor("the failed screen", () -> Phone.state() == 9);
		Phone.key(Phone.FIRE);
		// a score of 0 does not place, so the name entry hands straight on to the table
		Phone.waitFor("the high scores", () -> Phone.mode() == 4);
		assertEquals("no name asked", "", Phone.record("TPH"));
	}
}
