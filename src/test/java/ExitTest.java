import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J15: the menu's exit item ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Phone.toMainMenu();
		Phone.openMenuItem(5);
		Phone.waitFor("the MIDlet to end", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"));
		assertNull(Phone.get("Main", "screen"));
	}
}
