import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.world.Actor;
import lib.ui.text.TextRenderer;

/**
 * The game's canvas. It holds the five sprite layers, the camera, the script runner, the game
 * screen, the purchase screen and the menu, and runs the frame loop: every frame repaints, and
 * the screens run their logic while they paint. state selects the screen: 2 the menu, 3 the game,
 * 4 the purchase dialog over the game, 1 the loading screen between them.
 */
public class MainCanvas extends Canvas implements Runnable {
    public static final int tileSize = 16;
    private static final byte STATE_LOADING = 1;
    private static final int LOAD_STEPS = 2;
    private static final int FRAME_MS = 70;

    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static Random random = new Random();
    public static byte state;
    public static boolean musicEnabled = true;
    /** [1] is the site the add-game screen names. */
    public static String[] dataStrings = {"http://gameforum.example", "gameforum.example"};
    private static byte pendingState = -1;

    public BattleUnit hudLayer;
    public CombatUnitAi unitTable;
    public Strategy itemTable;
    public UnitActionHandler statusBar;
    public Actor itemList;
    public Camera cameraTarget;
    public GameScreen gameStage;
    public TextRenderer textRenderer;
    public CommandRunner scriptPlayer;
    public SmsPaymentScreen splash;

    /** The more-games page. */
    public String moreGamesUrl = dataStrings[0];
    /** Whether the main menu offers the more-games entry. */
    public boolean moreGamesEnabled = true;
    public String infoText;
    public Image splashImage;
    /** Red, green and blue of the splash background. */
    public int splashRed;
    public int splashGreen;
    public int splashBlue;

    private final CMidlet midlet;
    private MenuScreen menu;
    private Thread loop;
    private volatile boolean running;
    private boolean painting;
    private int shake;
    private int loadStep;
    private boolean loadingNewGame;

    public MainCanvas(CMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textRenderer = new TextRenderer(font, GameScreen.TEXT_PALETTE);
        hudLayer = new BattleUnit(this);
        unitTable = new CombatUnitAi(false, this);
        itemTable = new Strategy(false, this);
        statusBar = new UnitActionHandler(false, this);
        itemList = new Actor(false);
        cameraTarget = new Camera(this);
        scriptPlayer = new CommandRunner(this);
        gameStage = new GameScreen(this);
        splash = new SmsPaymentScreen();
        splash.start2(midlet, GameScreen.APP_CODE, String.valueOf(System.getProperty("microedition.platform")),
                "sms/items.bin", "sms/payment.bin", "", false, 0, SmsPaymentScreen.buttonLeft, screenWidth, screenHeight);
        splash.setTextColor(0xFFFFFF);
        splashImage = GameUtil.loadImage("img/splash");
        infoText = GameScreen.itemNames[28];
        menu = new MenuScreen();
        menu.initialize(this, midlet);
        state = 2;
    }

    public void start() {
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public void stop() {
        running = false;
    }

    /** Asks for a change of screen; the frame loop makes it, outside of painting. */
    public static void setState(byte newState) {
        pendingState = newState;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (pendingState != -1) {
                changeState(pendingState);
                pendingState = -1;
            }
            repaint();
            serviceRepaints();
            if (state == STATE_LOADING) {
                load();
            }
            try {
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    private void changeState(byte newState) {
        if (newState == 2) {
            gameStage.unloadGame();
            CommandRunner.scriptRunning = false;
            textRenderer.clear();
            menu = new MenuScreen();
            menu.initialize(this, midlet);
            state = 2;
        } else if (newState == 3) {
            loadingNewGame = state == 2;
            if (menu != null) {
                menu.release();
                menu = null;
            }
            loadStep = 0;
            state = STATE_LOADING;
        } else {
            state = newState;
        }
    }

    /**
     * One step of loading a game or a map per frame, after the loading screen showed it. The effects
     * of the map left (drops, icons, arrows) go with it.
     */
    private void load() {
        if (loadStep == 0 && loadingNewGame) {
            gameStage.init();
        } else if (loadStep == 1) {
            for (int i = 0; i < statusBar.size(); i++) {
                statusBar.removeUnit(i, true);
            }
            gameStage.update();
        } else if (loadStep == LOAD_STEPS) {
            GameScreen.screenMode = 0;
            state = 3;
        }
        loadStep++;
    }

    /**
     * Dispatches to the current screen. GameScreen.paint calls back in first; that call only sets
     * the frame up, moving the picture while the screen shakes.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (painting) {
            if (shake > 0) {
                g.translate((shake-- & 1) == 0 ? 2 : -2, 0);
            }
            return;
        }
        painting = true;
        try {
            switch (state) {
                case 2:
                    menu.paint(g);
                    break;
                case 3:
                    gameStage.paint(g);
                    break;
                case 4:
                    gameStage.drawPurchaseDialog(g);
                    break;
                case STATE_LOADING:
                    gameStage.drawLoading(g, Math.min(loadStep, LOAD_STEPS), LOAD_STEPS);
                    break;
                default:
                    break;
            }
        } finally {
            painting = false;
        }
    }

    /** Shakes the picture for the next frames. */
    public void startShake(int frames) {
        shake = frames;
    }

    /** -6, -7 and codes from 0 up pass as they are; other codes become their game action. */
    private int mapKey(int keyCode) {
        return keyCode == -6 || keyCode == -7 || keyCode >= 0 ? keyCode : getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (state == 2) {
            menu.handleKey(key);
        } else if (state == 3) {
            gameStage.keyPressed(key);
        } else if (state == 4) {
            gameStage.shopKeyPressed(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if (state == 2) {
            menu.onKeyReleased(key);
        } else if (state == 3) {
            gameStage.keyReleased(key);
        }
    }

    /** Soft key labels at the bottom corners; -1 leaves a side empty. */
    public static void drawSoftKeys(Graphics g, byte left, byte right, int colour) {
        String[] labels = {GameScreen.itemNames[0], GameScreen.itemNames[1], "Có", "Không",
                GameScreen.itemNames[17], "", "Đổi", "Đồng ý"};
        g.setColor(colour);
        if (left >= 0) {
            g.drawString(labels[left], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            g.drawString(labels[right], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
