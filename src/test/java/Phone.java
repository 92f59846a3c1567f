import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game headless in MicroEmulator inside the test JVM, as the phone runs it: the MIDlet
 * Main from target/classes. Reads the game's state by reflection through the MIDlet's class
 * loader and types keys through the emulator's display.
 */
public final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final int STAR = 42, POUND = 35;
	private static ClassLoader loader;

	/** Starts the MIDlet once per test JVM and waits for the title screen. */
	static synchronized void start() {
		if (loader == null) {
			Thread thread = new Thread(() -> Headless.main(new String[] {"--appclasspath", "target/classes", "Main"}));
			thread.setDaemon(true);
			thread.start();
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
					&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"));
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			waitFor("the title screen", () -> screen() != null && mode() == 1);
		}
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A field of an object, or a static field when the target is a class name. */
	static Object get(Object target, String name) {
		try {
			if (target instanceof String) {
				return field(type((String) target), name).get(null);
			}
			return field(target.getClass(), name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			if (target instanceof String) {
				field(type((String) target), name).set(null, value);
			} else {
				field(target.getClass(), name).set(target, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	/** Calls a static method of a game class; the argument types are found by name and count. */
	static Object call(String className, String method, Object... args) {
		try {
			for (Method m : type(className).getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
			throw new AssertionError("no method " + method);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The GameScreen2 shown, or null while GameWorld plays. */
	static Object screen() {
		Object canvas = get("Main", "screen");
		return canvas == null ? null : get(canvas, "menu");
	}

	static Object world() {
		return get(get("Main", "screen"), "world");
	}

	static int mode() {
		Object screen = screen();
		return screen == null ? 0 : num(screen, "mode");
	}

	static int state() {
		return num(world(), "state");
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		pause(60);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		pause(60);
	}

	static void key(int... codes) {
		for (int code : codes) {
			press(code);
			release(code);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	static String record(String name) {
		return new String((byte[]) call("Main", "readRecord", name));
	}

	static String[] lines(Object target, String name) {
		return (String[]) get(target, name);
	}

	/**
	 * Puts the diver's centre on the centre of a map tile, at rest. The game thread moves the
	 * diver too, so the move is repeated until it holds.
	 */
	static void moveDiver(int tileX, int tileY) {
		Object world = world();
		int x = tileX * 16 + 8 - num("GameWorld", "scrW_2");
		int y = tileY * 16 + 8 - num("GameWorld", "scrH_2");
		for (int i = 0; i < 25; i++) {
			set(world, "velX", 0);
			set(world, "velY", 0);
			set(world, "posX", x << 5);
			set(world, "posY", y << 5);
			pause(40);
			if (Math.abs(num(world, "playerX") - x) < 24 && Math.abs(num(world, "playerY") - y) < 24) {
				return;
			}
		}
		throw new AssertionError("the diver did not stay on tile " + tileX + "," + tileY);
	}

	/** From the title: FIRE once the prompt blinks, then wait for the main menu to settle. */
	static void toMainMenu() {
		start();
		waitFor("the prompt", () -> mode() == 1 && num(screen(), "phase") == 5);
		key(FIRE);
		awaitMenu(2);
	}

	/** Waits until a menu screen of this mode has slid in and takes keys. */
	static void awaitMenu(int menuMode) {
		waitFor("the menu of mode " + menuMode, () -> mode() == menuMode && num(screen(), "phase") == 6);
	}

	/** Waits for a level intro with its text built. */
	static void awaitIntro() {
		waitFor("the level intro", () -> screen() == null && world() != null && state() == 7
				&& get(world(), "lineX") != null);
	}

	/** Puts the diver above the exit sign, past the door, and waits for the tally. */
	static void reachExit() {
		moveDiver(36, 27);
		waitFor("the tally", () -> state() == 8);
	}

	/** On a menu, moves to an item and opens it; keys reach the game through its event queue. */
	static void openMenuItem(int index) {
		Object menu = screen();
		while (num(menu, "selectedIndex") != index) {
			int before = num(menu, "selectedIndex");
			key(before < index ? DOWN : UP);
			waitFor("the selection", () -> num(menu, "selectedIndex") != before);
		}
		key(FIRE);
	}

	/** From the main menu: New game, through loading and the intro, into play. */
	static void startLevel() {
		openMenuItem(0);
		awaitIntro();
		key(FIRE);
		waitFor("play", () -> state() == 0);
	}
}
