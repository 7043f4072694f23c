package suite;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * Runs one game of the suite on MicroEmulator's headless phone, in this JVM, the way the host
 * starts it: its JAD, jukebox.CMIDlet and the suite's classes through the emulator's class loader.
 * Records go to files under user.home, where a restart finds them.
 */
public final class Phone {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** The limit of the phone's own waits: only a phone that has stopped moving on, however busy the machine, runs out of it. */
	public static final long LIMIT = 60000;

	/** Starts the game with no records. */
	public static void start(String game) throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		restart(game);
	}

	/** Starts the game again with the records it has kept. */
	public static void restart(String game) throws Exception {
		if (!ended()) {
			// the phone runs one MIDlet at a time: the one still running is ended first (destroyApp
			// stops no thread of the game's own: a game loop still running draws on the phone set
			// up next, which may then keep the default 176x220 screen; end such a game its own way)
			MIDletBridge.getMIDletAccess().destroyApp(true);
			waitUntil(Phone::ended, LIMIT);
		}
		Object before = current();
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "--appclasspath", "target/classes",
				"--propertiesjad", "target/" + game + ".jad", "jukebox.CMIDlet" });
		fitScreenImage();
		waitUntil(() -> current() != null && current() != before, LIMIT);
	}

	/**
	 * The phone makes its screen image at its first repaint, at the device's size of that moment. A
	 * repaint the previous game left queued can come while the new device still has its default
	 * 176x220: such an image is dropped, and the next repaint makes it at the size set up.
	 */
	private static void fitScreenImage() throws Exception {
		DeviceDisplay device = DeviceFactory.getDevice().getDeviceDisplay();
		Field context = device.getClass().getDeclaredField("context");
		context.setAccessible(true);
		Object screen = ((EmulatorContext) context.get(device)).getDisplayComponent();
		Field image = screen.getClass().getDeclaredField("displayImage");
		image.setAccessible(true);
		Image made = (Image) image.get(screen);
		if (made != null && (made.getWidth() != device.getFullWidth() || made.getHeight() != device.getFullHeight())) {
			image.set(screen, null);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The screen the game shows, or null once it has ended. */
	public static Object current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/**
	 * Presses and releases a key, and returns once the phone has handed both to the game, or the
	 * game has ended; fails when the phone did neither.
	 */
	public static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		display().keyReleased(key);
		// the phone queues its events: a call queued after them runs once they are handled
		CountDownLatch handled = new CountDownLatch(1);
		display().getDisplay().callSerially(handled::countDown);
		long end = System.currentTimeMillis() + LIMIT;
		while (!handled.await(20, TimeUnit.MILLISECONDS) && !ended()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the phone did not hand key " + key + " to the game");
			}
		}
	}

	/** Shows another screen and then the game's again, as a call does: the game is hidden and shown. */
	public static void interrupt() throws Exception {
		Object game = current();
		Form call = new Form("call");
		display().getDisplay().setCurrent(call);
		waitUntil(() -> current() == call, LIMIT);
		display().getDisplay().setCurrent((Displayable) game);
		waitUntil(() -> current() == game, LIMIT);
	}

	private static Field field(String name) throws Exception {
		for (Class<?> c = current().getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of the current screen's class, static or of the screen itself. */
	public static Object get(String name) throws Exception {
		return field(name).get(current());
	}

	public static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(current(), value);
	}

	/** Waits for the condition, failing after the given milliseconds. */
	public static void waitUntil(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!holds(c)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public interface Counter {
		long value() throws Exception;
	}

	/**
	 * Waits until the condition holds while the game moves on: the game's frame counter is watched,
	 * and the wait fails only once the game has drawn the given frames without getting there, or
	 * none for the limit.
	 */
	public static void waitForFrames(Condition c, Counter frameCounter, int frames) throws Exception {
		long frame = -1;
		int drawn = 0;
		long moved = System.currentTimeMillis();
		while (!holds(c)) {
			try {
				long f = frameCounter.value();
				if (f != frame) {
					frame = f;
					drawn++;
					moved = System.currentTimeMillis();
				}
			} catch (NullPointerException e) {
				// no game on the phone for the moment
			}
			if (drawn > frames || System.currentTimeMillis() - moved > LIMIT) {
				throw new AssertionError("the game stopped moving on before the awaited state");
			}
			Thread.sleep(20);
		}
	}

	private static boolean holds(Condition c) throws Exception {
		try {
			return c.holds();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/** Whether the MIDlet has ended. */
	public static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("jukebox");
	}
}
