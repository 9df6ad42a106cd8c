import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the packed MIDlet jar in MicroEmulator's headless emulator, in this JVM, the way
 * org.microemu.app.Headless does. The emulator loads the MIDlet's classes with its own class
 * loader, so every start has fresh statics; the game's fields are read and set by name.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;
	final Common emulator;
	ClassLoader loader;

	/** Starts the MIDlet with a new, empty record store. */
	Phone() throws Exception {
		this(null);
	}

	/** Starts the MIDlet with the record store of an earlier start (a phone keeps it). */
	Phone(RecordStoreManager store) throws Exception {
		Headless headless = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		emulator = (Common) f.get(headless);
		List<String> args = new ArrayList<String>();
		args.add("--rms");
		args.add("memory");
		args.add("--resizableDevice");
		args.add("128");
		args.add("160");
		args.add(System.getProperty("midlet.jar", "target/pop2.jar"));
		emulator.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (store != null) {
			emulator.setRecordStoreManager(store);
		}
		emulator.initMIDlet(true);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	RecordStoreManager store() {
		return emulator.getRecordStoreManager();
	}

	Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	Field field(String path) throws Exception {
		int dot = path.lastIndexOf('.');
		Field f = type(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
		f.setAccessible(true);
		return f;
	}

	/** A static field, "GameCanvas.state". */
	Object get(String path) throws Exception {
		return field(path).get(null);
	}

	int num(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	byte[] bytes(String path) throws Exception {
		return (byte[]) get(path);
	}

	void set(String path, Object value) throws Exception {
		field(path).set(null, value);
	}

	/** A field of an object of the game, such as the player. */
	static Object member(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name on target, or a static one when target is a class name. */
	Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	Object canvas() throws Exception {
		return get("Pop2MIDlet.game");
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, leaving the game a few frames to see each edge. */
	void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		frames(2);
		display().keyReleased(keyCode);
		frames(2);
	}

	void frames(int count) throws Exception {
		Thread.sleep(count * 90L);
	}

	/**
	 * Waits for a static int field to take a value, then two frames more, as a key pressed in the
	 * frame that changed it is not seen; fails after the given seconds.
	 */
	void await(String path, int value, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (num(path) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(path + " is " + num(path) + ", not " + value);
			}
			Thread.sleep(20);
		}
		frames(2);
	}

	/** Starts and waits for the main menu, the legal pages cut short. */
	static Phone atMenu(RecordStoreManager store) throws Exception {
		Phone phone = new Phone(store);
		phone.await("GameCanvas.state", 14, 10);
		for (int i = 0; i < 50 && phone.num("GameCanvas.state") == 14; i++) {
			phone.set("GameCanvas.keyHeldFrames", (byte) 60);
			phone.frames(1);
		}
		phone.await("GameCanvas.state", 2, 5);
		return phone;
	}

	/** Moves the main menu's cursor down to an entry. */
	void menuTo(int entry) throws Exception {
		for (int i = 0; i < 8 && num("GameCanvas.menuCursor") != entry; i++) {
			press(DOWN);
		}
		if (num("GameCanvas.menuCursor") != entry) {
			throw new AssertionError("menu entry " + entry + " not reached");
		}
	}

	/** Loads a level as the menus do, and waits for play. */
	void play(int level) throws Exception {
		set("GameCanvas.selectedLevel", level);
		set("GameCanvas.state", 4);
		await("GameCanvas.state", 0, 10);
	}

	Object player() throws Exception {
		return get("Level.player");
	}

	/** Puts the player at a pixel position, as a level record would. */
	void moveTo(int x, int y) throws Exception {
		Object player = player();
		Field fx = type("Unit").getDeclaredField("posX");
		Field fy = type("Unit").getDeclaredField("posY");
		fx.setAccessible(true);
		fy.setAccessible(true);
		fx.setInt(player, x << 8);
		fy.setInt(player, y << 8);
		call("Level", "moveCamera", true);
	}

	/** Ends the game loop, so that the test alone calls the game's code. */
	void stopLoop() throws Exception {
		set("GameCanvas.running", (byte) 0);
		frames(3);
	}

	/**
	 * Ends the MIDlet as the phone does. The game loop may be waiting for a paint that a destroyed
	 * MIDlet no longer gets, so it is let through until it ends.
	 */
	void close() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Field painted = type("GameCanvas").getDeclaredField("paintDone");
		painted.setAccessible(true);
		for (int i = 0; i < 5; i++) {
			painted.setByte(canvas(), (byte) 1);
			frames(1);
		}
	}
}
