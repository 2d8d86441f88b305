/*
 * Gives the tests a headless phone: its static setup installs MicroEmulator's J2SE device with a
 * display of the screens' design size and makes this object the host that MIDlet calls reach. The
 * host side serves app properties from a table, records each platform request and notes when the
 * MIDlet ends itself. One shared instance serves every test, so startGame clears what the last
 * test left before making the engine.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test stand-in for the phone around the MIDlet: MicroEmulator's J2SE device at 240x320, headless,
 * for real Image, Font and Graphics, and a MicroEmulator host that holds the app properties and
 * records what the MIDlet asks of the phone.
 */
public final class Phone implements MicroEmulator, EmulatorContext {

    /**
     * Made before the static block runs, since field initializers and static blocks run in textual
     * order, so that block can pass it to the device and the bridge.
     */
    static final Phone PHONE = new Phone();

    /**
     * Read by getAppProperty; a missing key gives null.
     */
    final Hashtable properties = new Hashtable();

    /**
     * Each URL handed to platformRequest, in order.
     */
    final Vector requests = new Vector();

    boolean destroyed;

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();

    private final InputMethod inputMethod = new J2SEInputMethod();

    private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

    private final FontManager fontManager = new J2SEFontManager();

    static {
        try {
            // The device must be set before BitUtil's static block asks for a font, or Font and
            // Image have nothing to run on.
            DeviceFactory.setDevice(DeviceImpl.create(PHONE, Phone.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The display is sized to Screen.WIDTH by Screen.HEIGHT, so the canvas has the size the
        // screens lay themselves out in.
        PHONE.deviceDisplay.setDisplayRectangle(new Rectangle(0, 0, Screen.WIDTH, Screen.HEIGHT));
        // From here on the MIDlet's calls for properties, platform requests and notifyDestroyed
        // land on PHONE.
        MIDletBridge.setMicroEmulator(PHONE);
    }

    /** The game as GameMIDlet joins it, with its frames stepped by the test; the cover is open. */
    static GameEngine startGame() {
        PHONE.properties.clear();
        PHONE.requests.removeAllElements();
        PHONE.destroyed = false;
        // Only midlet is set; startApp is not called, so no display is set and no frame thread
        // runs, and the test steps the frames.
        BitUtil.midlet = new GameMIDlet();
        GameEngine engine = new GameEngine();
        // The cover is opened as run does before its loop.
        GameEngine.changeScreen(2);
        return engine;
    }

    public String getAppProperty(String key) {
        return (String) properties.get(key);
    }

    public boolean platformRequest(String url) {
        requests.addElement(url);
        // false tells the MIDlet it need not exit for the request to go through.
        return false;
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public RecordStoreManager getRecordStoreManager() {
        return null;
    }

    public Launcher getLauncher() {
        return null;
    }

    public InputStream getResourceAsStream(String name) {
        return Phone.class.getResourceAsStream(name);
    }

    public int checkPermission(String permission) {
        return 0;
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }
}
