import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game started in MicroEmulator's Headless mode in this JVM, as the emulator starts it: its
 * classes come from the emulator's MIDlet class loader. Keys go in through the emulator's display;
 * the game's statics and the screen are read back.
 */
final class Phone {
    static final int SOFT1 = -1, SOFT2 = -4, LEFT = -61, RIGHT = -62, UP = -59, DOWN = -60, FIRE = -26;

    final MIDlet midlet;
    /** Frames painted, as the emulator's display reports them. */
    private static final AtomicInteger painted = new AtomicInteger();

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game with a record store of its own for this JVM, kept across restarts. */
    static Phone start() throws Exception {
        if (System.getProperty("phone.home") == null) {
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("phone.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--device", "game/device.xml", "--propertiesjad",
                "target/game.jad", "--appclasspath", "target/classes", "GloftRRRA"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the game started", midlet != before && midlet.getClass().getName().equals("GloftRRRA"));
        EmulatorContext context = (EmulatorContext) read(J2SEDeviceDisplay.class, DeviceFactory.getDevice().getDeviceDisplay(), "context");
        context.getDisplayComponent().addDisplayRepaintListener(image -> painted.incrementAndGet());
        return new Phone(midlet);
    }

    /** Starts the game and answers the sound question, up to the title's "press any key". */
    static Phone title(boolean sound) throws Exception {
        Phone phone = start();
        phone.await("the sound question", () -> phone.num("state") == 5 && phone.num("modeId") == 5);
        if (sound)
            phone.tap(UP);
        phone.tap(FIRE);
        phone.await("the title", () -> phone.num("state") == 4);
        return phone;
    }

    /** Up to the main menu. */
    static Phone menu() throws Exception {
        return menu(false);
    }

    static Phone menu(boolean sound) throws Exception {
        Phone phone = title(sound);
        phone.tap('0');
        phone.await("the main menu", () -> phone.num("state") == 5 && phone.num("modeId") == 0);
        return phone;
    }

    /** A level from level select's entry (all opened by the code), on a difficulty. */
    static Phone level(int difficulty, int entry) throws Exception {
        Phone phone = menu();
        phone.code();
        phone.play(difficulty, entry);
        return phone;
    }

    /** Level 1, through the intro, skipped. */
    static Phone firstLevel() throws Exception {
        Phone phone = menu();
        phone.intro();
        phone.tap(FIRE);
        phone.awaitPlay();
        return phone;
    }

    /** From the main menu: new game, the difficulty, then level select's entry until the level plays. */
    void play(int difficulty, int entry) {
        tap(FIRE);
        await("difficulty", () -> num("modeId") == 7);
        while (num("menuCursor") != difficulty + 1)
            tap(DOWN);
        tap(FIRE);
        await("level select", () -> num("modeId") == 1);
        while (num("menuCursor") != entry)
            tap(DOWN);
        tap(FIRE);
        awaitPlay();
    }

    /** From the main menu: new game on normal, level select's first entry, the intro. */
    void intro() {
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        await("the intro", () -> num("state") == 14);
    }

    /** Walks the player into level 0's goal, through the fireworks, to the results. */
    void finishLevel() {
        teleport(470, 136);
        hold(RIGHT, 12);
        await("the results", () -> num("state") == 15);
    }

    /** Walks past level 2's checkpoint. */
    void passCheckpoint() {
        teleport(212, 136);
        press(RIGHT);
        await("the checkpoint", () -> num("GameObject.savedCheckpoint") == 1);
        release(RIGHT);
    }

    void awaitPlay() {
        await("the level plays", () -> num("state") == 8 && !is("transitioning"));
        int tick = num("frameCount");
        await("its objects think", () -> num("frameCount") > tick + 1);
    }

    /** The main menu's code 1, 3, 7, 9. */
    void code() {
        for (int key : new int[] {'1', '3', '7', '9'})
            tap(key);
    }

    Object player() {
        return get("GameObject.player");
    }

    /** Puts the player's feet at pixel (x, y), at rest, with the camera snapped to it as on a restart. */
    void teleport(int x, int y) {
        Object player = player();
        set(player, "velX", 0);
        set(player, "velY", 0);
        set(player, "posY", y << 8);
        set(player, "posX", x << 8);
        set("camX", -(x << 8) + 16896);
        set("camPosX", -(x << 8) + 16896);
    }

    /** The index of the level entry of type id that started at pixel x. */
    int entry(int id, int x) {
        int[] entries = (int[]) get("levelEntries");
        short[] index = (short[]) get("entryIndex");
        for (int i = 0; i < num("entryCount"); i++)
            if (entries[index[i]] == id && ((short[]) get("entryPos"))[2 * i] == x)
                return i;
        throw new AssertionError("no entry " + id + " at " + x);
    }

    /** The collision cell at tile (x, y), through GameCanvas.tileAt. */
    int tileAt(int x, int y) throws Exception {
        return (Integer) type("GameCanvas").getMethod("tileAt", int.class, int.class).invoke(null, x, y);
    }

    /** The first live level object of type id, or null. */
    Object live(int id) {
        for (Object o : (Object[]) get("objectPool"))
            if (num(o, "slot") != -1 && num(o, "typeId") == id)
                return o;
        return null;
    }

    // ---- keys ----

    void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases a key, and waits until a frame has taken it. */
    void tap(int code) {
        hold(code, 0);
    }

    /** Holds a key for n frames (at least one whole frame), then waits a frame after its release. */
    void hold(int code, int n) {
        press(code);
        awaitFrames(Math.max(n, 2));
        release(code);
        awaitFrames(2);
    }

    /** Waits until the game has painted n more frames, or has ended. */
    void awaitFrames(int n) {
        int end = painted.get() + n;
        await(n + " frames", () -> painted.get() >= end || num("state") == 0);
    }

    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- the game's state ----

    Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static of GameCanvas, or of another class as "GameObject.lives". */
    Object get(String name) {
        int dot = name.indexOf('.');
        return read(type(dot < 0 ? "GameCanvas" : name.substring(0, dot)), null, name.substring(dot + 1));
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        int dot = name.indexOf('.');
        write(type(dot < 0 ? "GameCanvas" : name.substring(0, dot)), null, name.substring(dot + 1), value);
    }

    /** A field of one of the game's objects. */
    static Object field(Object object, String name) {
        return read(object.getClass(), object, name);
    }

    static int num(Object object, String name) {
        return ((Number) field(object, name)).intValue();
    }

    static void set(Object object, String name, Object value) {
        write(object.getClass(), object, name, value);
    }

    private static Object read(Class<?> type, Object object, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Class<?> type, Object object, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The RGB of a pixel of the phone's screen, -1 before the first frame. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }
}
