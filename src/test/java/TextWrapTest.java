import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Main.wrapText: lines break at | and at spaces, and each fits the width. */
public class TextWrapTest {
	private static String[] wrap(String text, int width) {
		Phone.start();
		return (String[]) Phone.call("Main", "wrapText", text, width);
	}

	@Test
	public void barsBreakLinesAndBlankLinesStay() {
		assertArrayEquals(new String[] {"AB", "", "CD"}, wrap("AB||CD", 176));
	}

	@Test
	public void longLinesBreakAtSpacesToFitTheWidth() {
		// glyphs advance 7 pixels and spaces 8: "ONE TWO " is 58 pixels wide
		assertArrayEquals(new String[] {"ONE TWO", "THREE", "FOUR"}, wrap("ONE TWO THREE FOUR", 58));
		assertArrayEquals(new String[] {"ONE", "TWO"}, wrap("  ONE TWO", 40));
	}
}
