/*
 * Checks that Enemy.directionCode gives the expected step for each axis and diagonal, and that
 * steps rise as a vector steepens.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Enemy.directionCode: a vector to a step of the 64-step sine table, y growing downwards. */
public class DirectionCodeTest {
	@Test
	public void eachQuadrantMapsToItsQuarterOfTheTable() {
		assertEquals("right", 0, Enemy.directionCode(10, 0));
		assertEquals("down", 14, Enemy.directionCode(0, 10));
		assertEquals("down-right", 6, Enemy.directionCode(10, 10));
		assertEquals("down-left", 26, Enemy.directionCode(-10, 10));
		assertEquals("up-left", 38, Enemy.directionCode(-10, -10));
		assertEquals("up-right", 58, Enemy.directionCode(10, -10));
	}

	@Test
	public void steeperVectorsGiveLargerSteps() {
		int previous = -1;
		// dx stays 10 while dy climbs to 100, turning the vector from right towards down, so steps
		// never fall and end at 14, the step for straight down.
		for (int dy = 0; dy <= 100; dy += 5) {
			int step = Enemy.directionCode(10, dy);
			assertEquals("steps are even", 0, step % 2);
			assertEquals(true, step >= previous);
			previous = step;
		}
		assertEquals(14, previous);
	}
}
