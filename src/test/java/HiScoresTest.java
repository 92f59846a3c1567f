/*
 * Checks HiScores on a four-entry table: where a new score lands, that a tie goes below the equal
 * score, that a score below the last does not place, and that the bytes give back the same table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The high-score table: insertion, ties, scores that do not place, and its stored bytes. */
public class HiScoresTest {
	private static HiScores table() {
		return new HiScores(new String[] {"A", "B", "C", "D"}, new int[] {400, 300, 200, 100});
	}

	@Test
	public void insertShiftsTheRestDownAndDropsTheLast() {
		HiScores scores = table();
		// 350 falls between 400 and 300, so it takes index 1, the rest move down and 100 drops
		// off; the ranks stay 1 to 4.
		assertEquals(1, scores.insert("NEW", 350));
		assertArrayEquals(new String[] {"A", "NEW", "B", "C"}, scores.names);
		assertArrayEquals(new int[] {400, 350, 300, 200}, scores.scores);
		assertArrayEquals(new short[] {1, 2, 3, 4}, scores.ranks);
	}

	@Test
	public void aTieGoesBelowAndALowScoreDoesNotPlace() {
		HiScores scores = table();
		assertEquals(2, scores.insert("TIE", 300));
		assertArrayEquals(new String[] {"A", "B", "TIE", "C"}, scores.names);
		// After the tie the last score is 200, so 100 does not place and the return is 4, one past
		// the last index.
		assertEquals(4, scores.insert("LOW", 100));
		assertArrayEquals(new String[] {"A", "B", "TIE", "C"}, scores.names);
	}

	@Test
	public void bytesRoundTrip() {
		HiScores scores = table();
		scores.insert("ZOE", 250);
		HiScores read = new HiScores(scores.toBytes());
		assertArrayEquals(scores.names, read.names);
		assertArrayEquals(scores.scores, read.scores);
		assertArrayEquals(scores.ranks, read.ranks);
	}
}
