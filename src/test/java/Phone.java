import java.awt.Graphics2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;
import org.microemu.DisplayComponent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game on MicroEmulator's headless phone, in this JVM, as org.microemu.app.Headless starts it:
 * the record store in memory, the SMS network stand-in registered, keys pressed as the phone's
 * buttons send them (-6/-7 soft keys, -1..-4 arrows, -5 fire, '0'..'9', '*', '#').
 * The game's frame loop runs in step with the test: each of its repaints waits for the test to let
 * one frame go (frames), and MainCanvas.random starts from the same seed, so that a run does not
 * depend on the machine's speed.
 */
public final class Phone {
    /** The gate of the phone being started; the device hands it to its event queue. */
    private static Gate starting;
    private final Gate gate = new Gate();
    /** The threads running when the phone started, and those the game started since. */
    private final java.util.Set<Thread> threads = new java.util.HashSet<Thread>();
    static final String DEVICE = "org/microemu/device/default/device.xml";
    public final List<String> platformRequests = new CopyOnWriteArrayList<String>();
    final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
    public final MemoryRecordStoreManager records;
    public MIDlet midlet;
    private Display display;
    private DisplayAccess access;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final J2SEInputMethod input = new J2SEInputMethod();
    private final EmulatorContext context = new EmulatorContext() {
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return screen;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            return midlet.getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false;
        }
    };

    private Phone(MemoryRecordStoreManager records) {
        this.records = records;
    }

    /** Starts CMidlet; records is a record store kept from an earlier run, or null for a new phone. */
    public static Phone start(MemoryRecordStoreManager records, String smsNetwork) throws Exception {
        final Phone phone = new Phone(records != null ? records : new MemoryRecordStoreManager());
        MainCanvas.random = new Random(7);
        starting = phone.gate;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                phone.uncaught.add(e);
                e.printStackTrace();
            }
        });
        Common common = new Common(phone.context);
        common.setRecordStoreManager(phone.records);
        List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--device", DEVICE,
                "--impl", smsNetwork, "CMidlet"));
        common.initParams(args, new DeviceEntry("Default device", null, DEVICE, true, false), SteppedDevice.class);
        common.initMIDlet(true);
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        phone.display = Display.getDisplay(phone.midlet);
        phone.access = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
        phone.gate.await();
        phone.threads.addAll(Thread.getAllStackTraces().keySet());
        phone.idle();
        return phone;
    }

    public static Phone start() throws Exception {
        return start(null, "SmsNetwork");
    }

    public MainCanvas canvas() {
        return (MainCanvas) display.getCurrent();
    }

    /** notifyDestroyed() takes the MIDlet off the phone. */
    public boolean quit() {
        return MIDletBridge.getMIDletContext(midlet) == null || MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Runs r on the event thread after every event queued so far. */
    public void onEventThread(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && uncaught.isEmpty()) {
            if (quit()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("event thread stuck");
            }
        }
        if (!uncaught.isEmpty()) {
            throw new AssertionError("exception in the game", uncaught.get(0));
        }
    }

    public void idle() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Lets the frame loop run n frames, each until it comes back for the next. A thread that the game
     * starts (the purchase screen sends its message on one) ends before the next frame.
     */
    public void frames(int n) throws Exception {
        for (int i = 0; i < n && !quit(); i++) {
            settle();
            gate.step();
        }
        settle();
        idle();
    }

    private void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (threads.add(t) && t.getName().startsWith("Thread-")) {
                t.join(5000);
            }
        }
    }

    public void press(int keyCode) throws Exception {
        input.buttonPressed(button(keyCode), '\0');
        idle();
    }

    /** The phone hands the release on a little later, from a timer; this waits until it has. */
    public void release(int keyCode) throws Exception {
        int keys = gate.keys;
        input.buttonReleased(button(keyCode), '\0');
        for (long deadline = System.currentTimeMillis() + 5000; gate.keys == keys; Thread.sleep(5)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("key release lost");
            }
        }
        idle();
    }

    /** A tap: the key is down for one frame. */
    public void key(int keyCode) throws Exception {
        press(keyCode);
        frames(1);
        release(keyCode);
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no button " + keyCode);
    }

    /** Colour (0xRRGGBB) of each pixel of the screen, row by row, after a repaint. */
    public int[] screenshot() throws Exception {
        access.repaint();
        final int w = width();
        final int h = height();
        final int[] argb = new int[w * h];
        onEventThread(new Runnable() {
            public void run() {
                ((Image) screen.getDisplayImage()).getRGB(argb, 0, w, 0, 0, w, h);
            }
        });
        for (int i = 0; i < argb.length; i++) {
            argb[i] &= 0xFFFFFF;
        }
        return argb;
    }

    public int pixel(int x, int y) throws Exception {
        return screenshot()[y * width() + x];
    }

    /** The strings the canvas draws in one more frame. */
    public List<String> text() throws Exception {
        final List<String> out = new CopyOnWriteArrayList<String>();
        J2SEMutableImage image = new J2SEMutableImage(width(), height());
        Graphics2D g2 = (Graphics2D) image.getImage().getGraphics();
        g2.setClip(0, 0, width(), height());
        final Graphics g = new J2SEDisplayGraphics(g2, image) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
                super.drawString(s, x, y, anchor);
            }
        };
        onEventThread(new Runnable() {
            public void run() {
                access.paint(g);
            }
        });
        return out;
    }

    /** From the start to the main menu, answering the music question when it comes. */
    public void toMenu() throws Exception {
        for (int i = 0; i < 80 && !text().contains("Có") && pixel(88, 190) != MenuTest.NEW_GAME; i++) {
            frames(1);
        }
        if (text().contains("Có")) {
            key(-7);
            key('5');
        }
    }

    /** From the main menu through New game and the opening scenes, until the hero is the player's. */
    public void newGame() throws Exception {
        toMenu();
        key('5');
        key(-6);
        for (int i = 0; i < 300 && !playing(); i++) {
            if (CommandRunner.textWaiting) {
                key('5');
            } else {
                frames(1);
            }
        }
    }

    /** Holds a direction key until the hero's x passes x, pressing it again where he stops (after a
     * fall, say); gives up where he cannot go on. Returns his x. */
    public int walkTo(int x) throws Exception {
        int key = canvas().hudLayer.getX(0) < x ? '6' : '4';
        press(key);
        int last = Integer.MIN_VALUE;
        for (int i = 0, still = 0, tries = 0; i < 200 && tries < 3; i++) {
            int now = canvas().hudLayer.getX(0);
            if ((key == '6') == (now >= x)) {
                break;
            }
            still = now == last ? still + 1 : 0;
            if (still == 3) {
                release(key);
                press(key);
                tries++;
            }
            last = now;
            frames(1);
        }
        release(key);
        frames(8);
        return canvas().hudLayer.getX(0);
    }

    /** Pages on through the offer and the payment screen, sending, until the purchase dialog ends. */
    public void pay() throws Exception {
        for (int i = 0; i < 60 && MainCanvas.state == 4; i++) {
            SmsPaymentScreen sms = canvas().splash;
            if (sms.state == 1 && SmsPaymentScreen.currentPage != SmsPaymentScreen.pageCount) {
                key('8');
            } else if (sms.state == 0 || sms.state == 1 || sms.state == 5 || canvas().gameStage.dialogState == 0) {
                key(-6);
            } else {
                frames(1);
            }
        }
    }

    /** Pages through scripts on the way until the hero is the player's on map. */
    public String waitFor(int map) throws Exception {
        StringBuffer said = new StringBuffer();
        for (int i = 0; i < 80 && !(playing() && canvas().gameStage.currentMap == map); i++) {
            if (CommandRunner.textWaiting) {
                said.append(text());
                key('5');
            } else {
                frames(1);
            }
        }
        return said.toString();
    }

    /** From the town's east end, pays at the gate (on a phone whose SMS network is paid) and goes east. */
    public void payTheGate() throws Exception {
        canvas().hudLayer.setPosition(0, 1240, 399);
        walkTo(1270);
        pay();
        waitFor(2);
    }

    /** The game runs, no script holds the hero, no scene waits and no fade runs. */
    public boolean playing() {
        return MainCanvas.state == 3 && GameScreen.screenMode == 0 && !CommandRunner.scriptRunning
                && !GameScreen.transitionActive && canvas().gameStage.nextAction == 0;
    }

    /** The numbers the canvas draws with digit images base to base + 9 in one more frame, keyed "x,y" of
     * their last digit, as GameScreen.drawNumber lays them out from the right, step apart. */
    public java.util.Map<String, Integer> numbers(final int base, final int step) throws Exception {
        final Image[] ui = canvas().gameStage.uiImages;
        final List<int[]> digits = new CopyOnWriteArrayList<int[]>();
        J2SEMutableImage image = new J2SEMutableImage(width(), height());
        Graphics2D g2 = (Graphics2D) image.getImage().getGraphics();
        g2.setClip(0, 0, width(), height());
        final Graphics g = new J2SEDisplayGraphics(g2, image) {
            public void drawImage(Image img, int x, int y, int anchor) {
                for (int d = 0; d < 10; d++) {
                    if (ui[base + d] == img) {
                        digits.add(new int[]{x, y, d});
                    }
                }
                super.drawImage(img, x, y, anchor);
            }
        };
        onEventThread(new Runnable() {
            public void run() {
                access.paint(g);
            }
        });
        java.util.Map<String, Integer> found = new java.util.HashMap<String, Integer>();
        for (int[] d : digits) {
            boolean last = true;
            for (int[] e : digits) {
                last &= !(e[1] == d[1] && e[0] == d[0] + step);
            }
            if (last) {
                int value = 0;
                int scale = 1;
                for (int x = d[0]; ; x -= step) {
                    int[] at = null;
                    for (int[] e : digits) {
                        at = e[1] == d[1] && e[0] == x ? e : at;
                    }
                    if (at == null) {
                        break;
                    }
                    value += at[2] * scale;
                    scale *= 10;
                }
                found.put(d[0] + "," + d[1], value);
            }
        }
        return found;
    }

    public static int width() {
        return DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
    }

    public static int height() {
        return DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
    }

    public void stop() throws Exception {
        if (!quit()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        gate.open();
        java.lang.reflect.Field timer = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(input)).cancel();
        input.dispose();
    }

    /**
     * Holds the frame loop's repaints: a repaint asked for from MainCanvas.run waits until the test
     * lets one frame go; once open (the phone stopped), the loop's repaints are dropped.
     */
    static final class Gate {
        private int permits;
        private boolean waiting;
        private boolean opened;
        private volatile Thread loop;
        /** Key events handed to the event queue so far. */
        volatile int keys;

        /** In the frame loop: whether its repaint may be queued. */
        synchronized boolean pass() throws InterruptedException {
            loop = Thread.currentThread();
            waiting = true;
            notifyAll();
            while (permits == 0 && !opened) {
                wait();
            }
            waiting = false;
            permits = 0;
            notifyAll();
            return !opened;
        }

        /** Lets one frame go and waits until the loop asks for the next. */
        synchronized void step() throws InterruptedException {
            permits = 1;
            notifyAll();
            await();
        }

        /** Waits until the loop waits at the gate (with its permit taken, where one was given). */
        synchronized void await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (!waiting || permits > 0) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("frame loop stuck");
                }
                wait(50);
            }
        }

        /** Lets the loop go on without painting, until it sees the canvas stopped and ends. */
        void open() throws InterruptedException {
            synchronized (this) {
                opened = true;
                notifyAll();
            }
            if (loop != null) {
                loop.join(5000);
            }
        }
    }

    /** MicroEmulator's device, with an event queue that makes the frame loop's repaints pass the gate. */
    public static final class SteppedDevice extends J2SEDevice {
        private final Gate gate = starting;

        private final UIFactory base = super.getUIFactory();
        private final UIFactory ui = new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                return events();
            }

            public AlertUI createAlertUI(javax.microedition.lcdui.Alert alert) {
                return base.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(javax.microedition.lcdui.Canvas canvas) {
                return base.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(javax.microedition.lcdui.Command command) {
                return base.createCommandUI(command);
            }

            public FormUI createFormUI(javax.microedition.lcdui.Form form) {
                return base.createFormUI(form);
            }

            public ListUI createListUI(javax.microedition.lcdui.List list) {
                return base.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(javax.microedition.lcdui.TextBox textBox) {
                return base.createTextBoxUI(textBox);
            }
        };

        public UIFactory getUIFactory() {
            return ui;
        }

        private EventDispatcher events() {
            EventDispatcher events = new EventDispatcher() {
                public void put(Event event) {
                    if (event.getClass().getSimpleName().equals("KeyEvent")) {
                        gate.keys++;
                    }
                    try {
                        if (!(event instanceof PaintEvent) || !fromFrameLoop() || gate.pass()) {
                            super.put(event);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            };
            Thread thread = new Thread(events, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return events;
        }

        private static boolean fromFrameLoop() {
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
            return false;
        }
    }
}
