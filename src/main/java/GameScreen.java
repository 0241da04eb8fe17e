/*
 * Runs the in-game side of a MIDP game. init builds the hero, wallet and stat arrays, then either
 * restores saved progress or grants the starting stats and goods. update loads the map in
 * currentMap, places the hero from a pending scene code or exit, and ends by starting a fade-in.
 * paint and keyPressed both switch on the static screenMode to pick the playfield, the menu and
 * panel screens, the offer boxes or the fade-out. Progress is stored as two records written
 * through ByteUtil: record 2 (save/load) holds flags and itemCounts, and record 1
 * (saveState/charLoadState) holds the character; each must be read in exactly the order it was
 * written. One shared game.textRenderer serves every screen, so paths that change the text clear
 * it first, and the draw methods refill it only when it is empty.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import lib.game.item.data.Format;
import lib.game.item.data.PlayerWallet;
import lib.game.quest.Board;
import lib.game.sprite.SpriteSet;
import lib.map.ImageLoader;
import game.world.MapView;
import lib.map.ResourceLoader;
import game.world.Actor;
import lib.ui.text.TextRenderer;

/**
 * Keeps the whole play session behind init, update, paint and the key callbacks. Its arrays exist
 * only between init and unloadGame. Several statics (screenMode, skillLevels, message and bar
 * state, the arena counters) outlive an instance, so unloadGame resets some of them by hand.
 */
public class GameScreen {
    static final byte ZONE_SIZE = 30;
    static final byte ZONE_HALF = 15;
    /**
     * Packed 0xRRGGBB values of the kind Graphics.setColor(int) takes: white, red, and yellow
     * twice.
     */
    static final int[] TEXT_PALETTE = new int[]{16777215, 0x00FF0000, 16776960, 16776960};
    static final byte FLAG_CLEAR = 0;
    static final byte FLAG_OFF = 0;
    static final byte ROW_HEIGHT = 30;
    static final byte COL_WIDTH = 30;
    static final byte CELL_SIZE = 30;
    static final byte MAX_PERCENT = (byte) '\u0064';
    static final String GAME_CODE = "cjzg";
    static final byte MAX_SLOTS = 3;
    static final boolean TRACE_ON = false;
    static final boolean CHEAT_ENABLED = false;
    static final boolean TEST_MODE = false;
    static final boolean LOG_ENABLED = false;
    static final boolean USE_CACHE = true;
    static final byte PORTRAIT_GAP = (byte) 12;
    static final byte PORTRAIT_PAD = (byte) 12;
    static final boolean SOUND_READY = true;
    static final String ZERO_CODE = "000";
    static final String SAVE_KEY = "\u60e9\u6212\u4e4b\u5149";
    static final String SAVE_PATH = "/cjzg.dat";
    public static final String VERSION_TAG = "n73";
    public static final String APP_CODE = "cjzg";
    public static final boolean LEGACY_MODE = false;
    /**
     * Chooses the fade pattern for both drawFadeIn and drawFadeOut: 0 draws squares and 1 draws
     * stripes. Any other value draws nothing and never ends a transition. It is private and
     * assigned only here, so squares are what run.
     */
    private byte transitionType = 0;
    static final short HERO_KIND = 200;
    /**
     * Resource kind that init registers under "tx"; unlike the kinds beside it, it is a mutable
     * static.
     */
    static short effectKind = 201;
    static final short DROP_KIND = 20;
    static final short SCENE_ONE = (short) 1;
    static final short SCENE_TWO = (short) 2;
    static final short SCENE_THREE = (short) 3;
    static final short SCENE_FOUR = (short) 4;
    static final short SCENE_FIVE = (short) 5;
    static final short SCENE_SIX = (short) 6;
    static final short SCENE_SEVEN = (short) 7;
    static final short SCENE_EIGHT = (short) 8;
    static final short SCENE_NINE = (short) 9;
    static final short SCENE_TEN = (short) 10;
    static final short SCENE_ELEVEN = (short) 11;
    static final short SCENE_TWELVE = (short) 12;
    static final short SCENE_FOURTEEN = (short) 14;
    static final short SCENE_FIFTEEN = (short) 15;
    static final short SCENE_SEVENTEEN = (short) 17;
    static final short SCENE_EIGHTEEN = (short) 18;
    private final byte slotLimit;
    public static boolean freeMode = true;
    public boolean firstRunDone;
    public short[] levelCosts;
    public short[] levelPoints;
    /**
     * Action code that drawGame consumes once per frame. Each branch does its work and puts this
     * back to 0, except 24, which sets 10 so the return-to-hub step runs on the following frame.
     * Key handlers, autoPotion, applyPurchase and onShopClosed write it.
     */
    public byte nextAction;
    /**
     * While true, drawGame paints a black screen with the script's text instead of the map, and -7
     * may skip the text.
     */
    public boolean showDialog;
    /**
     * Exit index stored by changeMap. After update loads the map it places the hero beside that
     * exit; -1 skips the placement, which is the case after init.
     */
    private int selectedSlot;
    /**
     * Set by fadeToScene and cleared only when a fade-in finishes. While set, keyPressed and
     * keyReleased ignore play-mode keys, and drawGame stops ticking the script display.
     */
    public static boolean transitionActive;
    /**
     * Per-unit bar values, indexed like game.unitTable (30 entries). initEnemyBar fills them, and
     * drawEnemyBar scales barCurrent[barIndex] against barMax[barIndex].
     */
    public int[] barMax;
    public int[] barCurrent;
    /**
     * Makes spawnAmbush fire at most once per map load; update resets it to false each time a map
     * is entered.
     */
    public boolean roomDone;
    /**
     * spawnAmbush sets this to the number of enemies it just spawned: 4 on maps 3 and 22, 6 on 14
     * and 44, 5 on 39, 3 on 43 and 8 on 51.
     */
    public byte roomPhase;
    /**
     * update resets this to 0. drawGame sets it to 2 after spawning the two map-27 enemies, so
     * that spawn happens once per visit.
     */
    public int tutorialStep;
    /**
     * Arena score. autoPotion adds 30 per potion, purchase action 2 adds 1500, and drawArenaScore
     * shows it; it is reset on entering any map numbered 59 or above.
     */
    static int scoreValue;
    /**
     * Frame counter that drawGame advances up to 5000 on arena maps numbered 64 and above; it is
     * reset with scoreValue.
     */
    static int extraTicks;
    static int roundTimer;
    public int[] stageCostA;
    public int[] stageCostB;
    public int[] stageCostC;
    public byte[] itemSlots;
    public int gameCounter;
    /**
     * Layer and index of the entry the camera follows. drawGame passes them to cameraTarget.update
     * every frame, and update resets them to layer 3, entry 0, where init placed the hero.
     */
    public static int focusLayer;
    public static int focusIndex;
    /**
     * While true, checkExit does nothing, so the hero cannot leave the map; it is set by
     * checkTutorial and cleared by purchase action 0, nextAction 2 or declining the offer.
     */
    public boolean tutorialActive;
    /**
     * While true, drawFlash alternates black and white over the play area every frame and shakes
     * the view.
     */
    public boolean flashing;
    /**
     * Scene code that update consumes after loading a map. 100 starts the opening script on map
     * 58, 1 and 2 start scripts, 3 to 18 put the hero at fixed spots, and each branch sets the
     * code back to 0.
     */
    public byte pendingScene;
    /**
     * Four levels from 0 to 5. Level 0 is refused in upgradeKey and drawn as a dimmed HUD icon,
     * levels 1 to 4 can be raised for 1000, 3000, 5000 and 10000 gold, and 5 is the top.
     */
    public int[] upgradeLevels;
    /**
     * Two goods ids, one per skill, shared statically. Format column 13 of an id is its rank
     * (raisable below 4), column 15 its price and column 14 the id it becomes; autoPotion also
     * reads column 7 of skill 0.
     */
    public static int[] skillLevels;
    /**
     * Held in a byte. Purchase action 3 caps it at 99, and 99 + 10 = 109 still fits below the byte
     * limit of 127.
     */
    public byte playerLevel;
    /**
     * Sixteen bytes saved in record 2, with [4] and [5] also in record 1. The uses shown here:
     * [0], [2], [3] and [10] are one-time purchase or offer marks, [1] the level after purchase 3,
     * [4] and [5] the upgraded-equipment state (0, 1 freshly bought, 2 stored), [7] to [9]
     * achievement sources, and [15] the gate for many offers.
     */
    public byte[] flags;
    /**
     * Map id. Maps 59 and above turn on hudLayer.arenaMode, and 0 is the hub that nextAction 10
     * returns to.
     */
    public int currentMap;
    public int playerXp;
    /**
     * Twenty 0/1 marks. Index i pairs with goods id 83 + i, whose stat columns
     * grantAchievementStats adds, and with text id 103 + i, which unlockAchievement shows.
     */
    public byte[] achievements;
    /**
     * Permanent stat additions from achievements and addBaseStats. recomputeStats adds them to the
     * level-based values; they are never recomputed from scratch.
     */
    public int[] statBase;
    /**
     * Rebuilt by recalcStats as the sum of Format columns 7 to 12 over the five unitSlots, so it
     * must be recomputed whenever a slot changes.
     */
    public int[] statBonus;
    /**
     * Five equipped goods ids, starting at 10, 21, 32, 43 and 54, or 20, 31, 42, 53 and 64 after
     * purchases 8 and 9. equipKey replaces an id with its column-14 successor.
     */
    public int[] unitSlots;
    /**
     * Thirty 0/1 marks indexed by an item's slot value. update switches kind-20 items in state 5
     * to state 12 when their mark is 1.
     */
    public byte[] unlockFlags;
    public int tokens;
    /**
     * Running total. At 1000, 10000 and 100000 it unlocks achievements 15, 16 and 17, both in init
     * and in purchase action 4.
     */
    public int totalGoldEarned;
    /**
     * Six stat totals added by addItemStats and summed into the maxima by recomputeStats. Unlike
     * statBase, they are saved in record 2 with the flags, not in record 1.
     */
    private int[] itemCounts;
    /**
     * Lets drawLoading build its hint text once per loading run; it is reset when value reaches
     * total.
     */
    private boolean hintShown;
    /**
     * Purchase-screen step read by drawPurchaseDialog and shopKeyPressed: 0 pages the price text,
     * 1 runs game.splash, and 2 shows a fixed notice.
     */
    int dialogState;
    /**
     * Purchase action number passed to game.splash.beginSend. onShopClosed reads it when the user
     * backs out, so closeShop must not clear it first.
     */
    int dialogArg;
    private final byte keyDash;
    private final byte keyDot;
    private final byte key5;
    private final byte key6;
    private final byte key7;
    private final byte cellSpan;
    private final byte fontGap;
    public int cooldown;
    /**
     * Frame numbers cycled under the text while a script waits for a key; bannerIndex wraps after
     * the eleventh.
     */
    private final byte[] bannerFrames;
    private byte bannerIndex;
    /**
     * Row of the four-entry menu in screenMode 1; it wraps from 0 to 3 and back.
     */
    private byte menuCursor;
    private final byte maxUpgradeIndex;
    /**
     * Frame counter for scrollText. Handlers reset it whenever they load new text, so each text
     * shows its first page for the full interval.
     */
    private byte textIndex;
    /**
     * Row 0 to 3 in the upgrade panel; it picks the upgradeLevels entry and its text-id base 156,
     * 162, 168 or 174.
     */
    private byte upgradeCursor;
    private byte skillCursor;
    private final byte caseLimit;
    private final int TIER1_COST;
    private final int TIER2_COST;
    private final int TIER3_COST;
    private final int TIER4_COST;
    /**
     * Row 0 to 4 in the equipment panel, indexing unitSlots.
     */
    private byte equipCursor;
    private final byte rowsCount;
    /**
     * 0 while choosing an equipment row, 1 while the upgrade cost box is shown; -7 steps back from
     * 1 to 0 before leaving the panel.
     */
    private byte subMenuIndex;
    private final byte speedLevel;
    private final byte MAX_TIER;
    /**
     * 0 while browsing skills, 1 while the gain box waits for a second confirm that pays.
     */
    private byte skillConfirm;
    /**
     * Set by reviveKey and consumed by drawMessageBox on the next paint, which starts fadeToMenu
     * there.
     */
    private boolean exitRequested;
    MainCanvas game;
    /**
     * Selects the screen in both keyPressed and paint. The code compares it with literal numbers;
     * the MODE_ constants below give those numbers names.
     */
    static byte screenMode = 0;
    static final byte MODE_GAME = 0;
    static final byte MODE_MENU = 1;
    static final byte MODE_PAUSE = 2;
    static final byte MODE_FADE = 3;
    /**
     * Shares the value 2 with MODE_PAUSE.
     */
    static final byte MODE_DEFAULT_MENU = 2;
    private static final byte MODE_SKILL = 4;
    private static final byte MODE_HELP = 7;
    private static final byte MODE_SHOP = 8;
    private static final byte MODE_STATUS = 9;
    private static final byte MODE_BAG = 10;
    private static final byte MODE_EQUIP = 11;
    private static final byte MODE_UPGRADE = 12;
    private static final byte MODE_QUEST = 13;
    private static final byte MODE_ACHIEVEMENT = 14;
    private static final byte MODE_EXTRA = 15;
    private static final byte MODE_ARENA_SCORE = 16;
    private static final byte MODE_SWORD_OFFER = 17;
    private static final byte MODE_ARENA_OFFER = 18;
    private static final byte MODE_REVIVE = 19;
    private static final byte MODE_ARENA_ONE = 20;
    private static final byte MODE_ARENA_TWO = 21;
    private static final byte MODE_ARENA_THREE = 22;
    private static final byte MODE_HEAL_OFFER = 23;
    private static final byte MODE_GOLD_OFFER = 24;
    private static final byte MODE_LEVEL_OFFER = 25;
    private static final byte MODE_SKILL_GOLD_OFFER = 26;
    private static final byte MODE_HEALER = 27;
    private static final byte MODE_SOUND = 28;
    private static final byte MODE_QUIT = 29;
    private final byte fadeMax;
    /**
     * Size of the fade shape in pixels. The squares run 0 to 16 and the stripes 0 to 32; it is a
     * byte, so the compound -= and ++ narrow back to byte.
     */
    private byte fadeStep;
    /**
     * True while drawFadeIn must draw. startFadeIn sets it, and the fade-in and fade-out routines
     * clear it when they finish.
     */
    private boolean transitionRunning;
    /**
     * Frames since startFadeIn; the fade-in holds its full size for the first 11 frames before
     * shrinking.
     */
    private int transitionTicks;
    /**
     * MainCanvas state that the fade-out hands over to: 2 from fadeToMenu, 3 from fadeToScene.
     */
    private int nextState;
    /**
     * The wallet built in init. saveState and charLoadState reach a wallet through
     * game.gameStage.playerWallet instead of this field.
     */
    PlayerWallet playerWallet;
    /**
     * Images from /da/mtkui.dat. Digit runs start at 40, 51 and 104 (ten glyphs each, digit d at
     * base + d), and drawFraction uses base + 10 as its separator.
     */
    public Image[] uiImages;
    public SpriteSet spriteSet;
    /**
     * On for the next 21 drawStrike frames after setStrike(true, x, y), drawing a column from the
     * top of the view down to (strikeX, strikeY).
     */
    private boolean strikeOn;
    private int strikeX;
    private int strikeY;
    /**
     * Frames the strike column has been shown; past 20 drawStrike turns the strike off.
     */
    private int wipeFrame;
    /**
     * Which unit's values drawEnemyBar shows; it is public and not set in this class.
     */
    public int barIndex;
    static boolean barVisible;
    static int barTimer;
    /**
     * Hits in the current run. drawCombo zeroes it when no hit arrives for 21 frames, and reaching
     * exactly 300 unlocks achievement 9.
     */
    private int comboCount;
    private int comboTimer;
    private boolean comboVisible;
    /**
     * Jitter from GameUtil.approach(0, 20), taken on every hit and subtracted from the combo's x
     * (and added to its y).
     */
    private int comboOffsetX;
    private int comboOffsetY;
    private final byte menuDelay;
    private final byte itemBase;
    private final byte achievementCount;
    private final int panelW;
    private final int panelH;
    private final int panelX;
    private final int panelY;
    public final int MAX_STAT;
    private final int MAX_DISPLAY;
    private final int MAX_COUNT;
    /**
     * Gold cap. Adding the largest grant (8000) to it still fits in an int, so capping after the
     * addition is enough.
     */
    public static final int MAX_GOLD = 99999999;
    /**
     * Cleared when '#' (key 35) is pressed during a script while promptKind is 3; it is not set in
     * this class.
     */
    public boolean promptWaiting;
    public boolean skipFlag;
    /**
     * Stored by showPrompt and compared with 3 in gameKey.
     */
    private byte promptKind;
    /**
     * Frames the quest banner has been drawn; it ends the banner at 30.
     */
    private byte shakeSource;
    /**
     * Set by showQuestBanner; while true, drawQuestBanner draws the new-quest line.
     */
    private boolean pendingDialog;
    /**
     * Toggled every frame by both drawFlash and drawQuestBanner, so running both at once makes
     * them alternate together.
     */
    private boolean blinkOn;
    private final byte barHeight;
    public static final byte DIGIT_BASE = (byte) '0';
    /**
     * Top y of the bottom bar, 48 px above the screen bottom. As a static final it is computed
     * when the class initialises, so MainCanvas.screenHeight must be known by then.
     */
    public static final int BAR_BASE = MainCanvas.screenHeight - 48;
    /**
     * Twenty floating-number slots of 8 ints: [0] active, [1] actor index, [2] x jitter, [3]
     * value, [4] style, [5] rise, [6] owner (3 = hudLayer), [7] fixed lift. update reallocates it
     * for each map.
     */
    private int[][] effects;
    /**
     * Next slot addDamageNumber writes; it is static, so it carries over from map to map.
     */
    static byte effectIndex;
    private final byte iconSize;
    private final byte bottomBarH;
    private int statIndex;
    /**
     * While true, drawMessage shows itemNames[messageId] across the top for 20 frames; showMessage
     * sets it, and several handlers clear it when leaving a screen.
     */
    public static boolean messageVisible;
    public static int messageId;
    public static byte messageTimer;
    public final byte SCROLL_STEP;
    /**
     * Text table indexed by message, prompt and offer ids throughout the class. Entry 42 is
     * overwritten by unlockAchievement, entry 43 is the help text, and entries 22 and 25 to 39
     * back the offer boxes.
     */
    public static String[] itemNames = {"Ok", "Quay l\u1ea1i", "Magic gi\u00e1 tr\u1ecb th\u1ea5p h\u01a1n",
            "# C1 s\u00e1ng kh\u1ea9n c\u1ea5p: # C0 ph\u00ed \u0111\u1ebfn tr\u01b0\u1edbc m\u1eb7t k\u1ebb th\u00f9 v\u00e0 \u0111\u1ecbch \u0111\u1ea9y l\u00f9i.",
            "# C1 Blade of Light: # C0 \u0111\u01b0a ra t\u1eeb c\u1ea3 hai ph\u00eda c\u1ee7a s\u00f3ng l\u01b0\u1ee1i.",
            "# C1 \u00e1nh s\u00e1ng c\u1ee7a hy v\u1ecdng: # C0 c\u1ea7u nguy\u1ec7n s\u00e1ng, vi\u1ec7c \u0111i\u1ec1u tr\u1ecb c\u1ee7a ch\u00ednh n\u00f3.",
            "# C1 Light b\u00ed t\u00edch r\u1eeda t\u1ed9i: # C0 qua c\u00fa s\u1ed1c l\u1edbn radio \u0111\u1ea7y \u0111\u1ee7, kh\u00f4ng ch\u1ec9 thi\u1ec7t h\u1ea1i \u0111\u1ed1i ph\u01b0\u01a1ng, ho\u1eb7c b\u1ea1n c\u00f3 th\u1ec3 \u0111i\u1ec1u tr\u1ecb cho m\u00ecnh.",
            "N\u00e2ng c\u1ea5p th\u00e0nh c\u00f4ng", "V\u00e0ng thi\u1ebfu", "To\u00e0n l\u1edbp",
            "Kh\u00f4ng \u0111\u1ee7 m\u1ee9c", "N\u00e2ng c\u1ea5p", "Nh\u1eadn", "V\u00e0ng",
            "Ti\u1ec1n \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n",
            "Xueping h\u1ea1n \u0111\u00e3 \u0111\u1ea1t t\u1edbi", "N\u1eafp chai \u0111\u00e3 \u0111\u1ea1t t\u1edbi",
            "B\u1ecf qua", "B\u1ea5m 5 ch\u00eca kh\u00f3a \u0111\u1ec3 ti\u1ebfp t\u1ee5c",
            "Nhi\u1ec7m v\u1ee5 m\u1edbi", "Kh\u00f4ng ph\u1ea3i h\u1ecdc c\u00e1c k\u1ef9 n\u0103ng",
            "L\u01b0u tr\u1eef th\u00e0nh c\u00f4ng",
            "B\u1ea1n c\u00f3 mu\u1ed1n c\u00f3 \u0111\u01b0\u1ee3c \u0111\u1eb7t tr\u1edf l\u1ea1i cu\u1ed9c s\u1ed1ng? Sau th\u00e0nh c\u00f4ng c\u1ee7a s\u1ef1 ph\u1ee5c sinh, cho 3000 v\u00e0ng!",
            "\u0110\u00e3 mua", "N\u1eafp chai \u0111\u00e3 \u0111\u1ea1t t\u1edbi",
            "\u0110\u00e2y l\u00e0 truy\u1ec1n thuy\u1ebft m\u1ea1nh m\u1ebd nh\u1ea5t v\u1ec1 m\u1ee9c \u0111\u1ed9 c\u1ee7a thanh ki\u1ebfm, v\u1edbi b\u1ea5t kh\u1ea3 chi\u1ebfn b\u1ea1i sau khi n\u00f3! B\u1ea1n c\u00f3 mu\u1ed1n c\u00f3 \u0111\u01b0\u1ee3c thanh ki\u1ebfm \u0111\u00f3?",
            "To\u00e0n c\u1ee7a m\u00e1u", "Magic Man",
            "gameforum.example  Di\u1ec5n \u0111\u00e0n free game,\u1ee9ng dung update h\u1eb1ng ng\u00e0y",
            "K\u1ebb th\u00f9 trong \u0111\u1ea5u tr\u01b0\u1eddng l\u00e0 r\u1ea5t m\u1ea1nh m\u1ebd, t\u1ef1 tin \u0111\u1ec3 \u0111i th\u1eed th\u00e1ch m\u1ee9c \u0111\u1ec1 xu\u1ea5t c\u1ee7a 50, m\u1ed9t \u0111\u1ed9ng l\u1ef1c m\u1ea1nh m\u1ebd \u0111\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c \u0111i\u1ec1u ki\u1ec7n \u0111\u1ec3 n\u00e2ng cao n\u0103ng l\u1ef1c c\u1ee7a thu\u1ed1c.",
            "K\u1ebb th\u00f9 trong \u0111\u1ea5u tr\u01b0\u1eddng l\u00e0 r\u1ea5t m\u1ea1nh m\u1ebd, t\u1ef1 tin \u0111\u1ec3 \u0111i th\u1eed th\u00e1ch m\u1ee9c \u0111\u1ec1 xu\u1ea5t c\u1ee7a 70, m\u1ed9t \u0111\u1ed9ng l\u1ef1c m\u1ea1nh m\u1ebd \u0111\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c \u0111i\u1ec1u ki\u1ec7n \u0111\u1ec3 n\u00e2ng cao n\u0103ng l\u1ef1c c\u1ee7a thu\u1ed1c.",
            "Arena", "Integral Upload", "C\u00e1c \u0111i\u1ec3m:",
            "C\u1ea5p cao h\u01a1n c\u1ee7a \u0111\u1ea5u tr\u01b0\u1eddng, th\u00e1ch th\u1ee9c th\u00fa v\u1ecb h\u01a1n, nh\u01b0ng ph\u1ea7n th\u01b0\u1edfng phong ph\u00fa, v\u00e0 \u0111\u1ec3 ti\u1ebfn h\u00e0nh c\u00e1c cu\u1ed9c thi tr\u1ef1c tuy\u1ebfn c\u1ea1nh tranh, m\u1edf c\u1eeda cho c\u1ea3 hai God of War Arena Arena v\u00e0 l\u00f2ng can \u0111\u1ea3m c\u1ee7a n\u00f3?",
            "Ho\u1eb7c th\u1ec3 ch\u1ea5t c\u1ee7a b\u1ea1n k\u1ef3 di\u1ec7u l\u00e0 trong t\u00ecnh tr\u1ea1ng thi\u1ebfu nh\u00e0 n\u01b0\u1edbc, l\u00e0 ngay l\u1eadp t\u1ee9c kh\u00f4i ph\u1ee5c l\u1ea1i gi\u00e1 tr\u1ecb \u0111\u1ea7y \u0111\u1ee7 c\u1ee7a t\u1ea5t c\u1ea3?",
            "To\u00e0n s\u1ee9c kh\u1ecfe v\u00e0 ph\u00e9p thu\u1eadt",
            "V\u00e0ng c\u1ee7a b\u1ea1n v\u00e0 kh\u00f4ng t\u01b0\u1edfng t\u01b0\u1ee3ng v\u00e0 nhi\u1ec1u h\u01a1n n\u1eefa, v\u00e0 cho d\u00f9 t\u1ea5t c\u1ea3 b\u1ea5t ng\u1edd c\u00f3 r\u1ea5t nhi\u1ec1u ti\u1ec1n v\u00e0ng \u0111\u1ec3 n\u00f3? 8000 \u0111\u1ed3ng ti\u1ec1n v\u00e0ng kh\u00f4ng?",
            "L\u1edbp c\u1ee7a b\u1ea1n l\u00e0 kh\u00f4ng \u0111\u1ee7 \u0111\u1ec3 s\u1eed d\u1ee5ng thi\u1ebft b\u1ecb m\u1ea1nh h\u01a1n, c\u00f3 n\u00ean l\u00e0m m\u1ed9t n\u00e2ng c\u1ea5p t\u1ee9c th\u00ec 10?",
            "T\u00f4i c\u00f3 th\u1ec3 \u0111i\u1ec1u tr\u1ecb c\u01a1n \u0111au cho b\u1ea1n, do \u0111\u00f3, s\u1ee9c m\u1ea1nh th\u1ec3 ch\u1ea5t c\u1ee7a b\u1ea1n v\u00e0 ph\u00e9p thu\u1eadt \u0111\u01b0\u1ee3c ph\u1ee5c h\u1ed3i \u0111\u1ebfn m\u1ee9c t\u1ed1i \u0111a, nh\u01b0ng y\u00eau c\u1ea7u b\u1ea1n ph\u1ea3i tr\u1ea3 1000 \u0111\u1ed3ng v\u00e0ng, l\u00e0m th\u1ebf n\u00e0o?",
            "B\u1ea5m ph\u00edm #", "Nhi\u1ec7m v\u1ee5 ho\u00e0n t\u1ea5t", "",
            "# C3 Game: # r # c0 ph\u1ee5 n\u1eef n\u00f3i chung b\u1ea5t kh\u1ea3 chi\u1ebfn b\u1ea1i, t\u1ed1t nh\u1ea5t Dark City, Seven, King Ling c\u1ee7a b\u00e0n tay \u0111\u1ec3 c\u1ee9u th\u1ebf gi\u1edbi t\u1eeb c\u00f5i ch\u1ebft. # R # c3 h\u01b0\u1edbng d\u1eabn: # r # c1 \u0111i b\u1ed9: # c0 tr\u00e1i / ph\u1ea3i c\u00e1c ph\u00edm m\u0169i t\u00ean ho\u1eb7c c\u00e1c 4 / 6 ph\u00edm # c1 # r t\u1ea5n c\u00f4ng: # c0OK ph\u00edm / n\u00fat # r # c1 5 nh\u1ea3y ch\u00ednh: # c0 tr\u00ean ph\u00edm h\u01b0\u1edbng / 2 ph\u00edm # r # c1 s\u1eed d\u1ee5ng c\u00e1c k\u1ef9 n\u0103ng: ph\u00edm * # c0 / # ph\u00edm / 7 ph\u00edm / 9 ch\u00ednh"};

    /**
     * Record-2 length: one byte per flag plus four per itemCounts entry, which is 16 + 6 * 4 = 40
     * after init.
     */
    public int dataSize() {
        return this.flags.length + this.itemCounts.length * 4;
    }

    /**
     * Writes flags, then itemCounts, to record 2. load reads them back in this same order and at
     * the same widths, so the two must change together.
     */
    public boolean save() {
        // ByteUtil is used through statics, so its buffer is shared; resetting before and after
        // keeps another writer's bytes out of this record.
        ByteUtil.reset();
        ByteUtil.begin(dataSize());
        for (int i = 0; i < this.flags.length; i++) {
            ByteUtil.writeByte(this.flags[i]);
        }
        for (int i = 0; i < this.itemCounts.length; i++) {
            ByteUtil.writeInt(this.itemCounts[i]);
        }
        // Record id 2 is this method's slot; saveState uses record 1.
        ByteUtil.saveRecord(ByteUtil.getData(), (byte) 2);
        ByteUtil.reset();
        return true;
    }

    /**
     * Restores flags and itemCounts from record 2. If the one-byte probe returns -1, it reports
     * false and leaves both arrays as init set them.
     */
    public boolean load() {
        if (ByteUtil.readRecord((byte) 2, 1)[0] == -1) {
            return false;
        }
        Object record = null;
        int pos = 0;
        // Reads dataSize() bytes, so the arrays must have the sizes they had when save ran.
        byte[] data = ByteUtil.readRecord((byte) 2, dataSize());
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = data[pos++];
        }
        for (int i = 0; i < this.itemCounts.length; i++) {
            // Java evaluates arguments left to right, so the four pos++ reads pass bytes pos to
            // pos + 3 in the order writeInt wrote them.
            this.itemCounts[i] = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        }
        return true;
    }

    /**
     * Record-1 length. The 9 covers currentMap (4), playerLevel (1) and playerXp (4); the six 4s
     * cover tokens, totalGoldEarned, hero x and y and the two gauge values; the two 1s cover
     * flags[4] and [5]. After init the total is 177 bytes.
     */
    public int stateSize() {
        return 9 + this.upgradeLevels.length * 4 + this.achievements.length + this.statBase.length * 4
                + this.statBonus.length * 4 + this.unitSlots.length * 4 + skillLevels.length * 4
                + this.unlockFlags.length + 4 + 4 + 4 + 4 + 4 + 4 + 1 + 1;
    }

    /**
     * Writes the character to record 1 in a fixed order that charLoadState mirrors field by field,
     * then saves the wallet slot and quest slot 0.
     */
    private void saveState() {
        ByteUtil.reset();
        ByteUtil.begin(stateSize());
        ByteUtil.writeInt(this.currentMap);
        ByteUtil.writeByte(this.playerLevel);
        ByteUtil.writeInt(this.playerXp);
        for (int i = 0; i < this.upgradeLevels.length; i++) {
            ByteUtil.writeInt(this.upgradeLevels[i]);
        }
        for (int i = 0; i < this.achievements.length; i++) {
            ByteUtil.writeByte(this.achievements[i]);
        }
        for (int i = 0; i < this.statBase.length; i++) {
            ByteUtil.writeInt(this.statBase[i]);
        }
        for (int i = 0; i < this.statBonus.length; i++) {
            ByteUtil.writeInt(this.statBonus[i]);
        }
        for (int i = 0; i < this.unitSlots.length; i++) {
            ByteUtil.writeInt(this.unitSlots[i]);
        }
        for (int i = 0; i < skillLevels.length; i++) {
            ByteUtil.writeInt(skillLevels[i]);
        }
        for (int i = 0; i < this.unlockFlags.length; i++) {
            ByteUtil.writeByte(this.unlockFlags[i]);
        }
        ByteUtil.writeInt(this.tokens);
        ByteUtil.writeInt(this.totalGoldEarned);
        // Hero position, taken from hudLayer entry 0 where init placed the hero.
        ByteUtil.writeInt(this.game.hudLayer.getX(0));
        ByteUtil.writeInt(this.game.hudLayer.getY(0));
        // Current values of the two gauges; their maxima are not stored because recomputeStats
        // derives them.
        ByteUtil.writeInt(MapLoader.getTileAt(3, 0, 0));
        ByteUtil.writeInt(MapLoader.getTileAt(3, 0, 2));
        // A 1 (bought since the last character save) is stored as 2, and memory keeps the 2. On
        // restore, 2 means the saved unitSlots already hold the upgraded ids, while 1 makes init
        // apply them again.
        if (this.flags[4] == 1) {
            this.flags[4] = 2;
        }
        if (this.flags[5] == 1) {
            this.flags[5] = 2;
        }
        ByteUtil.writeByte(this.flags[4]);
        ByteUtil.writeByte(this.flags[5]);
        ByteUtil.saveRecord(ByteUtil.getData(), (byte) 1);
        ByteUtil.reset();
        // Wallet and quest progress live in their own stores; any exception from Board.save is
        // swallowed, so saving continues either way.
        this.game.gameStage.playerWallet.save(0);
        try {
            Board.save(0);
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of saveState. It returns false without touching state when the one-byte probe of
     * record 1 reads -1, and otherwise overwrites every saved field, including the hero position
     * and the two gauge values.
     */
    public boolean charLoadState() {
        if (ByteUtil.readRecord((byte) 1, 1)[0] == -1) {
            return false;
        }
        Object record = null;
        int pos = 0;
        // Reads stateSize() bytes, so every array must have the length it had when saveState ran.
        byte[] data = ByteUtil.readRecord((byte) 1, stateSize());
        this.currentMap = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        this.playerLevel = data[pos++];
        this.playerXp = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        for (int i = 0; i < this.upgradeLevels.length; i++) {
            this.upgradeLevels[i] = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        }
        for (int i = 0; i < this.achievements.length; i++) {
            this.achievements[i] = data[pos++];
        }
        for (int i = 0; i < this.statBase.length; i++) {
            this.statBase[i] = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        }
        for (int i = 0; i < this.statBonus.length; i++) {
            this.statBonus[i] = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        }
        for (int i = 0; i < this.unitSlots.length; i++) {
            this.unitSlots[i] = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        }
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        }
        for (int i = 0; i < this.unlockFlags.length; i++) {
            this.unlockFlags[i] = data[pos++];
        }
        this.tokens = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        this.totalGoldEarned = ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        // Puts the hero back at the saved pixel position in hudLayer entry 0.
        this.game.hudLayer.setX(0, ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
        this.game.hudLayer.setY(0, ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
        MapLoader.setTileAt(3, 0, 0, ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
        MapLoader.setTileAt(3, 0, 2, ByteUtil.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
        this.flags[4] = data[pos++];
        this.flags[5] = data[pos++];
        // A RecordStoreException from the wallet load is ignored, leaving the wallet as init
        // filled it; Board.load runs regardless.
        try {
            this.game.gameStage.playerWallet.load(0);
        } catch (RecordStoreException e) {
        }
        Board.load(0);
        return true;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Registers resources, builds the hero and wallet, allocates all arrays with fixed tables,
     * reads record 2, and then either restores record 1 (firstRunDone) or sets up a fresh
     * character. Every other method that indexes these arrays needs it to have run.
     */
    public void init() {
        ResourceLoader.register(HERO_KIND, "hero", 0);
        ResourceLoader.register(effectKind, "tx", 1);
        ResourceLoader.register(DROP_KIND, "bao", 2);
        // Hero placed in hudLayer entry 0 at pixel (313, 223) with kind HERO_KIND; update later
        // moves it to an exit or scene spot.
        this.game.hudLayer.place(0, 313, 223, HERO_KIND, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 77);
        this.playerWallet = new PlayerWallet(226, 2);
        this.playerWallet.setFilter(1, 7, false);
        // An IOException from any of the three calls in the try skips the rest of the block and is
        // ignored, so Board.init and spriteSet run only if the loads before them succeed.
        this.uiImages = ImageLoader.loadImages("/da/mtkui.dat");
        try {
            Format.load("/goods.bin");
            Board.init(30, 5, 10);
            this.spriteSet = new SpriteSet(this.uiImages, "/ui.bin");
        } catch (IOException e) {
        }
        MapLoader.loadLayers(5);
        MapLoader.setPageCount(3, 1);
        MapLoader.setPageCount(1, 30);
        MapLoader.refreshLayer(this.game.hudLayer, 3);
        // The sizes fixed here are what dataSize and stateSize count, so changing one changes the
        // saved layout.
        skillLevels = new int[2];
        this.upgradeLevels = new int[4];
        this.levelCosts = new short[6];
        this.levelPoints = new short[6];
        this.flags = new byte[16];
        this.achievements = new byte[20];
        this.statBase = new int[6];
        this.statBonus = new int[6];
        this.unitSlots = new int[5];
        this.unlockFlags = new byte[30];
        this.barMax = new int[30];
        this.barCurrent = new int[30];
        this.itemCounts = new int[6];
        this.stageCostA = new int[6];
        this.stageCostB = new int[6];
        this.stageCostC = new int[6];
        this.itemSlots = new byte[6];
        // Default skill ids; a fresh game sets them again below, and a restore overwrites them.
        skillLevels[0] = 0;
        skillLevels[1] = 1;
        this.stageCostA[0] = 0;
        this.stageCostA[1] = 60;
        this.stageCostA[2] = 80;
        this.stageCostA[3] = 100;
        this.stageCostA[4] = 120;
        this.stageCostA[5] = 150;
        this.stageCostB[0] = 0;
        this.stageCostB[1] = 120;
        this.stageCostB[2] = 130;
        this.stageCostB[3] = 140;
        this.stageCostB[4] = 150;
        this.stageCostB[5] = 200;
        this.stageCostC[0] = 0;
        this.stageCostC[1] = 200;
        this.stageCostC[2] = 240;
        this.stageCostC[3] = 280;
        this.stageCostC[4] = 320;
        this.stageCostC[5] = 400;
        this.levelCosts[0] = (short) 0;
        this.levelCosts[1] = (short) 100;
        this.levelCosts[2] = (short) 200;
        this.levelCosts[3] = (short) 300;
        this.levelCosts[4] = (short) 400;
        this.levelCosts[5] = (short) 600;
        this.levelPoints[0] = (short) 0;
        this.levelPoints[1] = (short) 30;
        this.levelPoints[2] = (short) 35;
        this.levelPoints[3] = (short) 40;
        this.levelPoints[4] = (short) 45;
        this.levelPoints[5] = (short) 60;
        this.itemSlots[0] = (byte) 0;
        this.itemSlots[1] = (byte) 30;
        this.itemSlots[2] = (byte) 40;
        this.itemSlots[3] = (byte) 50;
        this.itemSlots[4] = (byte) 60;
        this.itemSlots[5] = (byte) 80;
        this.selectedSlot = -1;
        this.playerLevel = (byte) 1;
        this.selectedSlot = -1;
        this.tutorialActive = false;
        this.flashing = false;
        this.playerWallet.setGold(0);
        this.playerXp = 0;
        this.tokens = 0;
        // Reads record 2 before either branch, so flags (such as [15], [4] and [5]) and itemCounts
        // are already current when both paths test them.
        load();
        // Keeps the record-2 values of flags[4] and [5], because charLoadState overwrites both
        // with the record-1 values.
        byte swordFlag = this.flags[4];
        byte armorFlag = this.flags[5];
        if (this.firstRunDone) {
            charLoadState();
            // These checks rebuild achievements from restored state. unlockAchievement does
            // nothing for an index already set, so repeating them on every start does not add the
            // stats twice.
            if (this.flags[15] == 1) {
                unlockAchievement(18);
            }
            if (this.totalGoldEarned >= 1000) {
                unlockAchievement(15);
            }
            if (this.totalGoldEarned >= 10000) {
                unlockAchievement(16);
            }
            if (this.totalGoldEarned >= 100000) {
                unlockAchievement(17);
            }
            // If the character was saved before a purchase (record 1 holds 0) while record 2 holds
            // the purchase (1), the purchase wins; e.g. 1 and 0 give 1, and the block below then
            // re-equips.
            if (swordFlag != 0 && this.flags[4] == 0) {
                this.flags[4] = swordFlag;
            }
            if (armorFlag != 0 && this.flags[5] == 0) {
                this.flags[5] = armorFlag;
            }
            // A 1 here means the upgrade was bought after the last saveState, so the upgraded ids
            // are applied and the bonus sums rebuilt; a stored 2 skips this.
            if (this.flags[4] == 1) {
                this.unitSlots[0] = 20;
                recalcStats();
            }
            if (this.flags[5] == 1) {
                this.unitSlots[1] = 31;
                this.unitSlots[2] = 42;
                this.unitSlots[3] = 53;
                this.unitSlots[4] = 64;
                recalcStats();
            }
            if (this.flags[7] == 1) {
                unlockAchievement(12);
            }
            if (this.flags[8] == 1) {
                unlockAchievement(13);
            }
            if (this.flags[9] == 1) {
                unlockAchievement(14);
            }
            checkAchievements();
            // Writes the six maxima from level, statBase, statBonus and itemCounts; the current
            // gauge values restored above stay as saved.
            recomputeStats(this.playerLevel);
        } else {
            // Fresh character: all four upgrades start at level 1, so none is drawn dimmed.
            for (int i = 0; i < this.upgradeLevels.length; i++) {
                this.upgradeLevels[i] = 1;
            }
            for (int i = 0; i < this.statBase.length; i++) {
                this.statBase[i] = 0;
                this.statBonus[i] = 0;
            }
            // Clears achievements 1 to 19; index 0 is then granted by grantAchievementStats(0),
            // which also adds its goods stats to the zeroed statBase.
            for (int i = 1; i < 20; i++) {
                this.achievements[i] = (byte) 0;
            }
            for (int i = 0; i < this.unlockFlags.length; i++) {
                this.unlockFlags[i] = (byte) 0;
            }
            grantAchievementStats(0);
            // Starting equipment ids, replaced by the upgraded ids when record 2 already shows
            // purchase 8 or 9.
            this.unitSlots[0] = 10;
            this.unitSlots[1] = 21;
            this.unitSlots[2] = 32;
            this.unitSlots[3] = 43;
            this.unitSlots[4] = 54;
            if (this.flags[4] != 0) {
                this.unitSlots[0] = 20;
            }
            if (this.flags[5] != 0) {
                this.unitSlots[1] = 31;
                this.unitSlots[2] = 42;
                this.unitSlots[3] = 53;
                this.unitSlots[4] = 64;
            }
            recalcStats();
            skillLevels[0] = 0;
            skillLevels[1] = 1;
            if (this.flags[15] == 1) {
                unlockAchievement(18);
            }
            // Ids 83 to 102 line up with achievements (83 + idx) and 103 to 122 with achievement
            // texts (103 + idx). 129 to 135 and 155 become shop offers 0 to 6 and 26 (id minus
            // 129).
            for (int i = 83; i < 123; i++) {
                this.playerWallet.add(i, 1);
            }
            this.playerWallet.add(155, 1);
            for (int i = 129; i < 136; i++) {
                this.playerWallet.add(i, 1);
            }
            // Removes ids 88 and 108 (achievement 5) and 94 and 114 (achievement 11) from those
            // lists.
            this.playerWallet.remove(88, 1);
            this.playerWallet.remove(108, 1);
            this.playerWallet.remove(94, 1);
            this.playerWallet.remove(114, 1);
            this.totalGoldEarned = 0;
            recomputeStats(this.playerLevel);
            // Starts both gauges full at the maxima just computed.
            refill();
            // update picks up 100 on the first map load, sets map 58 and starts the "begin"
            // script.
            this.pendingScene = (byte) 100;
        }
    }

    /**
     * Drops every array and loader this session built. Any later call that indexes them before
     * init runs again throws NullPointerException.
     */
    public void unloadGame() {
        this.playerWallet = null;
        this.uiImages = null;
        this.spriteSet = null;
        Board.clear();
        MapLoader.clearAll();
        this.effects = (int[][]) null;
        skillLevels = null;
        this.upgradeLevels = null;
        this.levelCosts = null;
        this.levelPoints = null;
        this.flags = null;
        this.achievements = null;
        this.statBase = null;
        this.statBonus = null;
        this.unitSlots = null;
        this.unlockFlags = null;
        this.barMax = null;
        this.barCurrent = null;
        this.selectedSlot = -1;
        this.itemCounts = null;
        this.stageCostA = null;
        this.stageCostB = null;
        this.stageCostC = null;
        this.itemSlots = null;
        this.tutorialActive = false;
        // These statics belong to the class, not the instance, so they are reset here for the next
        // session.
        focusLayer = 3;
        focusIndex = 0;
        scoreValue = 0;
        extraTicks = 0;
        roundTimer = 0;
    }

    /**
     * Applies the pending scene, loads currentMap, places the hero, drops out-of-bounds entries,
     * adjusts map objects by quest state, clears per-map UI state and starts the fade-in.
     */
    public void update() {
        int sceneFlag = 0;
        // Codes 100, 1 and 2 start a script before the map loads; 2 also loads the map with
        // sceneFlag 1.
        if (this.pendingScene == 100) {
            // Code 100 forces map 58, whatever changeMap last stored.
            this.currentMap = 58;
            this.game.scriptPlayer.startScript("begin", "begin");
            CommandRunner.scriptRunning = true;
            this.showDialog = true;
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 1) {
            this.game.scriptPlayer.startScript("start", "start");
            CommandRunner.scriptRunning = true;
            this.showDialog = true;
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 2) {
            this.game.scriptPlayer.startScript("ready", "ready");
            CommandRunner.scriptRunning = true;
            this.showDialog = true;
            this.pendingScene = (byte) 0;
            sceneFlag = 1;
        }
        // The map must be loaded before objects are placed and before the exit and out-of-bounds
        // checks below read its pixel size.
        MapView.load((short) this.currentMap, (byte) sceneFlag);
        MapView.placeObjects(this.game.itemTable, this.game.unitTable, this.game.itemList);
        MapLoader.refreshLayer(this.game.unitTable, 1);
        // getExit's shorts are used as [0] top tile row, [1] left tile column, [2] height, [3]
        // width, and [4] a side code that also becomes the hero's tile mode. E.g. {10, 4, 3, 2, 3}
        // gives tile column 4 + 2 + 1 = 7 and row 10 + 3 + 1 = 14, one pixel above that row.
        if (this.selectedSlot != -1) {
            short[] slotData = MapView.getExit((byte) this.selectedSlot);
            if (slotData[4] == 2) {
                this.game.hudLayer.setPosition(0, MapView.tileToPixelX((short) (slotData[1] - 1)), MapView.tileToPixelY((short) (slotData[0] + slotData[2] + 1)) - 1);
            } else if (slotData[4] == 3) {
                this.game.hudLayer.setPosition(0, MapView.tileToPixelX((short) (slotData[1] + slotData[3] + 1)), MapView.tileToPixelY((short) (slotData[0] + slotData[2] + 1)) - 1);
            } else if (slotData[4] == 1) {
                // Side 1 centres the hero on the exit (column + width / 2) and two rows lower;
                // e.g. column 4, width 2 gives column 5.
                this.game.hudLayer.setPosition(0, MapView.tileToPixelX((short) (slotData[1] + (slotData[3] >> 1))), MapView.tileToPixelY((short) (slotData[0] + slotData[2] + 2)) - 1);
            }
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) slotData[4]);
        }
        // Scene 3 keeps the hero's y and moves x to 448. It zeroes upgrades 0, 1 and 3, so the HUD
        // dims those icons and upgradeKey refuses them with message 20.
        if (this.pendingScene == 3) {
            this.game.hudLayer.setPosition(0, 448, this.game.hudLayer.getY(0));
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 17, (byte) 2);
            this.game.scriptPlayer.startScript("next", "next");
            CommandRunner.scriptRunning = true;
            this.pendingScene = (byte) 0;
            this.upgradeLevels[0] = 0;
            this.upgradeLevels[1] = 0;
            this.upgradeLevels[3] = 0;
        } else if (this.pendingScene == 4) {
            // The "second" script plays only when the first active quest is at level 20; the hero
            // is placed either way.
            if (Board.getLevel(0) == 20) {
                this.game.scriptPlayer.startScript("second", "second");
                CommandRunner.scriptRunning = true;
                this.showDialog = true;
            }
            this.game.hudLayer.setPosition(0, 64, 383);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 3);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 5) {
            this.game.hudLayer.setPosition(0, 400, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.game.scriptPlayer.startScript("end", "end");
            CommandRunner.scriptRunning = true;
            this.showDialog = false;
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 6) {
            this.game.hudLayer.setPosition(0, 192, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 3);
            this.game.scriptPlayer.startScript("over", "over");
            CommandRunner.scriptRunning = true;
            this.showDialog = false;
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 7) {
            this.game.hudLayer.setPosition(0, 672, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 3);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 8) {
            this.game.hudLayer.setPosition(0, 432, 239);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 3);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 9) {
            this.game.hudLayer.setPosition(0, 640, 287);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 3);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 10) {
            this.game.hudLayer.setPosition(0, 464, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 3);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 11) {
            this.game.hudLayer.setPosition(0, 944, 271);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 12) {
            this.game.hudLayer.setPosition(0, 976, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 13) {
            this.game.hudLayer.setPosition(0, 1024, 207);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 14) {
            this.game.hudLayer.setPosition(0, 1120, 207);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 15) {
            this.game.hudLayer.setPosition(0, 1216, 207);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 16) {
            this.game.hudLayer.setPosition(0, 976, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 17) {
            this.game.hudLayer.setPosition(0, 1056, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        } else if (this.pendingScene == 18) {
            this.game.hudLayer.setPosition(0, 1136, 399);
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 2);
            this.pendingScene = (byte) 0;
        }
        // Centres the camera on the hero's tile, so the first frame after the fade already shows
        // the hero.
        this.game.cameraTarget.centerOn(this.game.hudLayer.getX(0) / MainCanvas.tileSize, this.game.hudLayer.getY(0) / MainCanvas.tileSize, MainCanvas.tileSize);
        // Removes units placed outside the map's pixel bounds, lifts each remaining unit by one
        // pixel, and resets its bar to full.
        for (int i = 0; i < 30; i++) {
            if (!this.game.unitTable.isEmpty(i)) {
                if (this.game.unitTable.getX(i) <= 0 || this.game.unitTable.getX(i) >= MapView.getPixelWidth() || this.game.unitTable.getY(i) <= 0
                        || this.game.unitTable.getY(i) >= MapView.getPixelHeight()) {
                    this.game.unitTable.removeUnit(i, true);
                }
                this.game.unitTable.setY(i, this.game.unitTable.getY(i) - 1);
                initEnemyBar(i);
            }
        }
        for (int i = 0; i < 30; i++) {
            if (!this.game.itemTable.isEmpty(i)) {
                // Items outside the map's pixel bounds are removed in the else branch; those
                // inside are only adjusted.
                if (this.game.itemTable.getX(i) > 0 && this.game.itemTable.getX(i) < MapView.getPixelWidth() && this.game.itemTable.getY(i) > 0
                        && this.game.itemTable.getY(i) < MapView.getPixelHeight()) {
                    if (this.game.itemTable.getKind(i) == 20) {
                        // A kind-20 item in state 5 whose slot already has an unlock mark moves to
                        // state 12.
                        if (this.game.itemTable.getState(i) == 5 && this.unlockFlags[this.game.itemTable.getSlot(i)] == 1) {
                            this.game.itemTable.setState(i, 12, 0);
                        }
                    } else if (this.game.itemTable.getKind(i) == 17 && (this.currentMap == 35 || this.currentMap == 34 || this.currentMap == 33)
                            && (Board.getLevel(0) == 23 || Board.getLevel(0) == 24) && this.game.itemTable.getState(i) == 1) {
                        this.game.itemTable.setState(i, 0, 0);
                    }
                } else {
                    this.game.itemTable.removeUnit(i, true);
                }
            }
        }
        // Clears per-map display and input state, so messages, bars, targets and combos do not
        // carry over from the previous map.
        messageVisible = false;
        this.pendingDialog = false;
        BattleUnit.targetIndex = -1;
        BattleUnit.holding = false;
        barTimer = 0;
        barVisible = false;
        this.tutorialStep = 0;
        this.cooldown = 0;
        // Arena maps start at 59; entering any of them turns on arena mode and zeroes the arena
        // counters.
        if (this.currentMap >= 59) {
            this.game.hudLayer.arenaMode = true;
            scoreValue = 0;
            extraTicks = 0;
            roundTimer = 0;
        } else {
            this.game.hudLayer.arenaMode = false;
        }
        if (this.game.hudLayer.arenaMode && (this.currentMap == 59 || this.currentMap == 65 || this.currentMap == 71)) {
            scoreValue = 0;
            extraTicks = 0;
            roundTimer = 0;
        }
        // A new map starts with no combo and with the ambush not yet spawned.
        this.comboCount = 0;
        this.comboTimer = 0;
        this.comboVisible = false;
        this.roomDone = false;
        this.roomPhase = (byte) 0;
        this.effects = new int[20][8];
        focusLayer = 3;
        focusIndex = 0;
        // The last step, so the reveal starts over a fully built scene.
        startFadeIn();
    }

    public void onPause() {
    }

    /**
     * Drops the hero out of a hold: tile value 1 selects pose 0, and anything else selects pose
     * 18.
     */
    public void resetHeroPose() {
        if (MapLoader.getTileValue(3, 0, 0) == 1) {
            MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 0);
        } else {
            MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 18);
        }
        BattleUnit.holding = false;
    }

    /**
     * Fills the screen black, shows one hint page and draws a progress strip 26 px above the
     * bottom whose width is GameUtil.scaleValue(value, total, screenWidth).
     */
    public void drawLoading(Graphics g, int value, int total) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (!this.hintShown) {
            this.hintShown = true;
            this.game.textRenderer.clear();
            if (this.game.textRenderer.isEmpty()) {
                String[] hints = new String[]{"Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH by modder", "Di\u1ec5n \u0111\u00e0n gameforum.example download free \u1ee9ng d\u1ee5ng, game...VH"};
                // The hint text is chosen by the index GameUtil.approach(0, hints.length) and laid
                // out 40 px narrower and 50 px shorter than the screen.
                this.game.textRenderer.setText("H\u00e3y truy c\u1eadp v\u00e0o: " + hints[GameUtil.approach(0, hints.length)], MainCanvas.screenWidth - 40, MainCanvas.screenHeight - 50, false, 0, 16777215);
            }
        }
        this.game.textRenderer.paint(g, 20, 20);
        g.setColor(154, 127, 80);
        g.drawLine(0, MainCanvas.screenHeight - 28, MainCanvas.screenWidth, MainCanvas.screenHeight - 28);
        g.drawLine(0, MainCanvas.screenHeight - 21, MainCanvas.screenWidth, MainCanvas.screenHeight - 21);
        g.setColor(33, 25, 15);
        g.drawLine(0, MainCanvas.screenHeight - 27, MainCanvas.screenWidth, MainCanvas.screenHeight - 27);
        g.drawLine(0, MainCanvas.screenHeight - 22, MainCanvas.screenWidth, MainCanvas.screenHeight - 22);
        g.setColor(44, 35, 24);
        g.fillRect(0, MainCanvas.screenHeight - 26, MainCanvas.screenWidth, 4);
        g.setColor(227, 220, 202);
        g.fillRect(0, MainCanvas.screenHeight - 26, GameUtil.scaleValue(value, total, MainCanvas.screenWidth), 4);
        // Reaching total clears the hint, so the next loading run builds a new one.
        if (value == total) {
            this.hintShown = false;
            this.game.textRenderer.clear();
        }
    }

    /**
     * Paints the purchase screen for dialogState: 0 the paged price text for dialogArg, 1
     * game.splash's own screen, 2 a fixed notice with one key label.
     */
    public void drawPurchaseDialog(Graphics g) {
        switch (this.dialogState) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                MainCanvas.drawSoftKeys(g, (byte) 7, (byte) 1, 16777215);
                int offX = 20;
                int offY = 20;
                int textW = MainCanvas.screenWidth - 40;
                int textH = MainCanvas.screenHeight - 50;
                if (this.game.textRenderer.isEmpty()) {
                    // The page height is rounded down to whole lines, e.g. 270 px with a 16 px
                    // line gives 270 / 16 * 16 = 256, so no line is cut at the page foot.
                    this.game.textRenderer.setText(this.game.splash.buildDescription(this.dialogArg), textW, textH / this.game.textRenderer.getLineHeight() * this.game.textRenderer.getLineHeight(), false, 0, 16777215);
                }
                this.game.textRenderer.paint(g, offX, offY);
                if (this.game.textRenderer.getPageCount() > 1) {
                    // Shows "page / count" under the text only when the text runs past one page.
                    g.drawString(new StringBuffer().append(this.game.textRenderer.getPage()).append(" / ").append(this.game.textRenderer.getPageCount()).toString(), MainCanvas.screenWidth / 2, offY + textH, 17);
                }
                break;
            }
            case 1:
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                this.game.splash.paintScreen(g);
                // The purchase is applied once: the state moves on to the result screen before
                // applyPurchase runs, so the next paint does not apply it again.
                if (this.game.splash.state == this.game.splash.doneState) {
                    this.game.splash.state = this.game.splash.unusedState;
                    applyPurchase(this.game.splash.smsIndex);
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                TextRenderer.drawText(g, "Mua kh\u00f4ng c\u00f2n mua", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 16777215, 0, 17);
                MainCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 16777215);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a completed purchase by action number. Most cases finish with save(), which writes
     * only record 2 (flags and itemCounts); character changes such as gold, level or slots depend
     * on a later saveState.
     */
    public void applyPurchase(int action) {
        switch (action) {
            // Action 0 sets flags[15], which opens the offer boxes in freeMode and the nextAction
            // 3 route, and ends the tutorial block on exits.
            case 0:
                this.flags[15] = (byte) 1;
                save();
                unlockAchievement(18);
                this.tutorialActive = false;
                break;
            case 1:
                // nextAction 8 starts the "continu" script on the next drawGame frame.
                this.flags[0] = (byte) 1;
                save();
                this.nextAction = (byte) 8;
                break;
            case 2: {
                // Action 2 grants 3000 gold (capped), refills both gauges, adds 1500 to the arena
                // score in arena mode, and sets a 20-frame cooldown.
                int gold = this.playerWallet.getGold() + 3000;
                if (gold > MAX_GOLD) {
                    gold = MAX_GOLD;
                }
                this.playerWallet.setGold(gold);
                refill();
                save();
                if (this.game.hudLayer.arenaMode) {
                    scoreValue += 1500;
                }
                this.cooldown = 20;
                break;
            }
            case 3: {
                // Action 3 adds 10 levels capped at 99, e.g. 95 becomes 105 and then 99. Each
                // threshold (2, 10, 50, 99) unlocks its achievement, which does nothing if it is
                // already set.
                byte maxLv = (byte) (this.playerLevel + 10);
                if (maxLv > 99) {
                    maxLv = 99;
                }
                if (maxLv >= 2) {
                    unlockAchievement(1);
                }
                if (maxLv >= 10) {
                    unlockAchievement(2);
                }
                if (maxLv >= 50) {
                    unlockAchievement(3);
                }
                if (maxLv >= 99) {
                    unlockAchievement(4);
                }
                this.flags[1] = maxLv;
                this.playerLevel = maxLv;
                recomputeStats(this.playerLevel);
                refill();
                save();
                break;
            }
            case 4: {
                // Action 4 grants 8000 gold (capped). totalGoldEarned grows only while below
                // 100000, so it tops out at 107999.
                int gold = this.playerWallet.getGold() + 8000;
                if (gold > MAX_GOLD) {
                    gold = MAX_GOLD;
                }
                if (this.totalGoldEarned < 100000) {
                    this.totalGoldEarned += 8000;
                    if (this.totalGoldEarned >= 1000) {
                        unlockAchievement(15);
                    }
                    if (this.totalGoldEarned >= 10000) {
                        unlockAchievement(16);
                    }
                    if (this.totalGoldEarned >= 100000) {
                        unlockAchievement(17);
                    }
                }
                this.playerWallet.setGold(gold);
                save();
                break;
            }
            // Actions 5 and 6 only set a one-time flag; shopKey refuses offers 2 and 3 once it is
            // set.
            case 5:
                this.flags[2] = (byte) 1;
                save();
                break;
            case 6:
                this.flags[3] = (byte) 1;
                save();
                break;
            case 7:
                // Action 7 sets wallet entries 0 and 1 to exactly 99 by clearing them before
                // adding.
                this.playerWallet.clearItem(0);
                this.playerWallet.clearItem(1);
                this.playerWallet.add(0, 99);
                this.playerWallet.add(1, 99);
                save();
                break;
            case 8:
                // Action 8 swaps slot 0 to id 20. recalcStats must run before recomputeStats,
                // because the totals read the bonus sums it writes.
                this.flags[4] = (byte) 1;
                this.unitSlots[0] = 20;
                recalcStats();
                recomputeStats(this.playerLevel);
                save();
                break;
            case 9:
                // Action 9 swaps slots 1 to 4 to their upgraded ids, with the same recalculation
                // order as action 8.
                this.flags[5] = (byte) 1;
                this.unitSlots[1] = 31;
                this.unitSlots[2] = 42;
                this.unitSlots[3] = 53;
                this.unitSlots[4] = 64;
                recalcStats();
                recomputeStats(this.playerLevel);
                save();
                break;
            case 10: {
                // Action 10 grants 3333 gold (capped) and refills. It sets flags[10], which stops
                // autoPotion from raising offer 26 again.
                int gold = this.playerWallet.getGold() + 3333;
                if (gold > MAX_GOLD) {
                    gold = MAX_GOLD;
                }
                this.playerWallet.setGold(gold);
                refill();
                this.flags[10] = (byte) 1;
                save();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the purchase step and action as bytes (so a value above 127 would wrap), clears the
     * shared text so drawPurchaseDialog rebuilds it, and switches MainCanvas.state to 4; closeShop
     * puts it back to 3.
     */
    public void setPendingAction(int action, int arg) {
        this.dialogState = (byte) action;
        this.dialogArg = (byte) arg;
        this.game.textRenderer.clear();
        MainCanvas.state = 4;
    }

    /**
     * For every status-bar entry of kind 6 in state 7, draws four nested columns from the top of
     * the view down to the entry's y. Their widths come from its attack width, attack height,
     * width and height, each centred on its x.
     */
    private void drawBeams(Graphics g) {
        for (int i = 0; i < 100; i++) {
            if (!this.game.statusBar.isEmpty(i) && this.game.statusBar.getKind(i) == 6 && this.game.statusBar.getState(i) == 7) {
                g.setColor(73, 37, 175);
                g.fillRect(this.game.statusBar.getX(i) - (this.game.statusBar.getAttackWidth(i) >> 1) - MapView.getViewX(), 0, this.game.statusBar.getAttackWidth(i), this.game.statusBar.getY(i) - MapView.getViewY());
                g.setColor(81, 104, 244);
                g.fillRect(this.game.statusBar.getX(i) - (this.game.statusBar.getAttackHeight(i) >> 1) - MapView.getViewX(), 0, this.game.statusBar.getAttackHeight(i), this.game.statusBar.getY(i) - MapView.getViewY());
                g.setColor(174, 254, 255);
                g.fillRect(this.game.statusBar.getX(i) - (this.game.statusBar.getWidth(i) >> 1) - MapView.getViewX(), 0, this.game.statusBar.getWidth(i), this.game.statusBar.getY(i) - MapView.getViewY());
                g.setColor(255, 255, 255);
                g.fillRect(this.game.statusBar.getX(i) - (this.game.statusBar.getHeight(i) >> 1) - MapView.getViewX(), 0, this.game.statusBar.getHeight(i), this.game.statusBar.getY(i) - MapView.getViewY());
            }
        }
    }

    /**
     * Each call flips blinkOn, so the play area above BAR_BASE alternates black and white on
     * successive frames while flashing is set.
     */
    private void drawFlash(Graphics g) {
        if (this.flashing) {
            this.blinkOn = !this.blinkOn;
            this.game.startShake(2);
            if (this.blinkOn) {
                g.setColor(0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, MainCanvas.screenWidth, BAR_BASE);
        }
    }

    /**
     * Draws a column from the top of the view down to the hero's position for animation states 45
     * and 53 (2 px), 46 and 54 (18 px with a 12 px core) and 55 (10 px with a 6 px core).
     */
    private void drawHeroBeam(Graphics g) {
        int anim = this.game.hudLayer.getState(0);
        if (anim == 45 || anim == 53) {
            g.setColor(255, 255, 255);
            g.fillRect(this.game.hudLayer.getX(0) - 1 - MapView.getViewX(), 0, 2, this.game.hudLayer.getY(0) - MapView.getViewY());
        } else if (anim == 46 || anim == 54) {
            g.setColor(255, 255, 0);
            g.fillRect(this.game.hudLayer.getX(0) - 9 - MapView.getViewX(), 0, 18, this.game.hudLayer.getY(0) - MapView.getViewY());
            g.setColor(255, 255, 255);
            g.fillRect(this.game.hudLayer.getX(0) - 6 - MapView.getViewX(), 0, 12, this.game.hudLayer.getY(0) - MapView.getViewY());
        } else if (anim == 55) {
            g.setColor(255, 255, 0);
            g.fillRect(this.game.hudLayer.getX(0) - 5 - MapView.getViewX(), 0, 10, this.game.hudLayer.getY(0) - MapView.getViewY());
            g.setColor(255, 255, 255);
            g.fillRect(this.game.hudLayer.getX(0) - 3 - MapView.getViewX(), 0, 6, this.game.hudLayer.getY(0) - MapView.getViewY());
        }
    }

    /**
     * A 176 px wide screen gets bar sprite 31; every other width gets sprite 32.
     */
    private void drawBottomBar(Graphics g) {
        if (MainCanvas.screenWidth == 176) {
            this.spriteSet.draw(g, 31, null, 0, BAR_BASE);
        } else {
            this.spriteSet.draw(g, 32, null, 0, BAR_BASE);
        }
    }

    // Draws "value/max" right-aligned at x: max first, then the slash, then value.
    private void drawFraction(int x, int y, int value, int max, int step, int imgBase, Graphics g) {
        // The do-while draws at least one digit, so a max of 0 still shows "0". E.g. max 120,
        // value 85, x 144, step 4 puts the digits 0, 2, 1 at 144, 140 and 136, and leaves x at
        // 132.
        do {
            g.drawImage(this.uiImages[max % 10 + imgBase], x, y, 0);
            x -= step;
        } while ((max /= 10) != 0);
        // An extra 2 px gap before the separator glyph (imgBase + 10). In the example above it
        // lands at 130, and the value's digits 5 and 8 at 126 and 122.
        x -= 2;
        g.drawImage(this.uiImages[imgBase + 10], x, y, 0);
        int valueX = x - step;
        do {
            g.drawImage(this.uiImages[value % 10 + imgBase], valueX, y, 0);
            valueX -= step;
        } while ((value /= 10) != 0);
    }

    /**
     * Draws the two gauge fractions and bars, the four upgrade icons (dimmed for level 0), and the
     * counts of wallet entries 0 and 1. The stored fields read here are 0/12 for the first gauge
     * and 2/13 for the second.
     */
    private void drawHud(Graphics g) {
        this.spriteSet.draw(g, 0, null, 20, BAR_BASE + 5);
        this.spriteSet.draw(g, 1, null, 44, BAR_BASE + 5);
        this.spriteSet.draw(g, 1, null, 44, BAR_BASE + 5 + 12);
        drawFraction(144, BAR_BASE + 5 + 3, MapLoader.getTileAt(3, 0, 0), MapLoader.getTileAt(3, 0, 12), 4, 40, g);
        drawFraction(144, BAR_BASE + 5 + 12 + 3, MapLoader.getTileAt(3, 0, 2), MapLoader.getTileAt(3, 0, 13), 4, 40, g);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning these two images to the lower
        // corners 5 px in.
        g.drawImage(this.uiImages[19], 5, MainCanvas.screenHeight - 5, 36);
        g.drawImage(this.uiImages[20], MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, 40);
        if (this.upgradeLevels[0] != 0) {
            this.spriteSet.draw(g, 2, null, MainCanvas.screenWidth / 2 - 58 - 12, MainCanvas.screenHeight - 16);
        } else {
            this.spriteSet.draw(g, 37, null, MainCanvas.screenWidth / 2 - 58 - 12, MainCanvas.screenHeight - 16);
        }
        if (this.upgradeLevels[1] != 0) {
            this.spriteSet.draw(g, 3, null, MainCanvas.screenWidth / 2 - 38 - 12, MainCanvas.screenHeight - 16);
        } else {
            this.spriteSet.draw(g, 38, null, MainCanvas.screenWidth / 2 - 38 - 12, MainCanvas.screenHeight - 16);
        }
        if (this.upgradeLevels[2] != 0) {
            this.spriteSet.draw(g, 4, null, MainCanvas.screenWidth / 2 - 18 - 12, MainCanvas.screenHeight - 16);
        } else {
            this.spriteSet.draw(g, 25, null, MainCanvas.screenWidth / 2 - 18 - 12, MainCanvas.screenHeight - 16);
        }
        if (this.upgradeLevels[3] != 0) {
            this.spriteSet.draw(g, 5, null, MainCanvas.screenWidth / 2 + 2 - 12, MainCanvas.screenHeight - 16);
        } else {
            this.spriteSet.draw(g, 26, null, MainCanvas.screenWidth / 2 + 2 - 12, MainCanvas.screenHeight - 16);
        }
        this.spriteSet.draw(g, 18, null, MainCanvas.screenWidth / 2 + 22 - 12, MainCanvas.screenHeight - 16);
        // Counts below 10 get a 0 in the tens place first, so 7 shows as "07"; the count's own
        // digit is drawn 7 px to the right.
        if (this.playerWallet.getCount(0) < 10) {
            drawNumber(g, MainCanvas.screenWidth / 2 + 36 - 12, MainCanvas.screenHeight - 16 + 7, 0, 7, 51);
        }
        drawNumber(g, MainCanvas.screenWidth / 2 + 36 + 7 - 12, MainCanvas.screenHeight - 16 + 7, this.playerWallet.getCount(0), 7, 51);
        this.spriteSet.draw(g, 19, null, MainCanvas.screenWidth / 2 + 56 - 12, MainCanvas.screenHeight - 16);
        if (this.playerWallet.getCount(1) < 10) {
            drawNumber(g, MainCanvas.screenWidth / 2 + 70 - 12, MainCanvas.screenHeight - 16 + 7, 0, 7, 51);
        }
        drawNumber(g, MainCanvas.screenWidth / 2 + 70 + 7 - 12, MainCanvas.screenHeight - 16 + 7, this.playerWallet.getCount(1), 7, 51);
        g.setColor(237, 20, 91);
        // The bars are at most 63 px wide, scaled by current over maximum.
        g.fillRect(45, BAR_BASE + 5 + 1, GameUtil.scaleValue(MapLoader.getTileAt(3, 0, 0), MapLoader.getTileAt(3, 0, 12), 63), 8);
        g.setColor(35, 252, 200);
        g.fillRect(45, BAR_BASE + 5 + 12 + 1, GameUtil.scaleValue(MapLoader.getTileAt(3, 0, 2), MapLoader.getTileAt(3, 0, 13), 63), 8);
    }

    /**
     * Unlocks achievement 19 once 4, 8, 9, 12, 13, 14 and 17 are all set; drawGame calls it every
     * frame and init calls it on restore.
     */
    private void checkAchievements() {
        if (this.achievements[19] == 0 && this.achievements[4] == 1 && this.achievements[8] == 1 && this.achievements[9] == 1 && this.achievements[12] == 1 && this.achievements[13] == 1 && this.achievements[14] == 1 && this.achievements[17] == 1) {
            unlockAchievement(19);
        }
    }

    /**
     * Every map change goes through here: the map and exit are stored, and fadeToScene starts the
     * fade-out that hands control to MainCanvas state 3.
     */
    private void changeMap(int mapId, int exitIndex) {
        this.currentMap = mapId;
        this.selectedSlot = exitIndex;
        fadeToScene();
    }

    /**
     * On the first paid gate (flags[15] not set), walking from map 0 towards map 2 while quest
     * level 7 is active opens purchase action 0 instead. It returns true so checkExit skips the
     * map change.
     */
    private boolean checkTutorial(int mapId) {
        if (this.flags[15] == 0 && this.currentMap == 0 && mapId == 2 && Board.getActiveCount() > 0 && Board.getLevel(0) == 7) {
            this.tutorialActive = true;
            setPendingAction(0, 0);
            return true;
        }
        return false;
    }

    /**
     * Does nothing while the tutorial gate is up. findExit's result is used as [0] target map and
     * [1] exit index, with a negative map meaning no exit here. In arena mode, exit index 1 is
     * ignored.
     */
    private void checkExit() {
        if (!this.tutorialActive) {
            short[] info = MapView.findExit(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0));
            if ((!this.game.hudLayer.arenaMode || info[1] != 1) && !checkTutorial(info[0]) && info[0] >= 0) {
                changeMap(info[0], info[1]);
            }
        }
    }

    /**
     * For a type-3 quest, reports the hero's tile to Board. When the quest's state becomes 3 it
     * ends any hold pose, starts the quest's script and completes the quest, so the script starts
     * only once.
     */
    private void checkQuestArea() {
        if (Board.getActiveCount() > 0 && Board.getType(0) == 3) {
            Board.checkArrival(this.currentMap, 0, MapView.toTileX(this.game.hudLayer.getX(0)), MapView.toTileIndex(this.game.hudLayer.getY(0)));
            if (Board.getState(Board.getLevel(0)) == 3) {
                if (MapLoader.getTileValue(3, 0, 0) == 1) {
                    MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 0);
                } else {
                    MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 18);
                }
                this.game.scriptPlayer.startScript(Board.getScriptName(0), Board.getScriptKey(0));
                CommandRunner.scriptRunning = true;
                BattleUnit.holding = false;
                Board.complete(0);
            }
        }
    }

    /**
     * When the first gauge falls to 30% of its maximum or lower, one unit of wallet entry 0 is
     * used. E.g. maximum 500 gives a threshold of 150; with a skill column-7 value of 20 and
     * levelFromStat giving 5, it restores 100 + 25 = 125, capped at the maximum.
     */
    private void autoPotion() {
        int hp = MapLoader.getTileAt(3, 0, 0);
        if (hp <= MapLoader.getTileAt(3, 0, 12) * 30 / 100) {
            if (this.playerWallet.getCount(0) > 0) {
                int restore = MapLoader.getTileAt(3, 0, 12) * Format.getValue(skillLevels[0], 7) / 100
                        + BattleUnit.levelFromStat(MapLoader.getTileAt(3, 0, 8)) * MapLoader.getTileAt(3, 0, 12) / 100;
                int newHp = hp + restore;
                addDamageNumber(restore, 2, 0, 3, this.game.hudLayer);
                if (newHp > MapLoader.getTileAt(3, 0, 12)) {
                    newHp = MapLoader.getTileAt(3, 0, 12);
                }
                MapLoader.setTileAt(3, 0, 0, newHp);
                this.playerWallet.remove(0, 1);
                if (this.game.hudLayer.arenaMode) {
                    scoreValue += 30;
                }
            }
            // After the threshold is reached, the heal offer (nextAction 26) is raised until
            // flags[10] is set. In freeMode it also needs flags[15], read through game.gameStage.
            if (freeMode) {
                if (this.game.gameStage.flags[15] == 1 && this.flags[10] == 0) {
                    this.nextAction = (byte) 26;
                }
            } else if (this.flags[10] == 0) {
                this.nextAction = (byte) 26;
            }
        }
    }

    /**
     * One play frame. It moves the camera, paints either the script text screen or the full layer
     * stack, and then runs the per-frame rules: achievements, exits, quests, cooldown, auto
     * potion, the zero-gauge check, the script tick and the pending nextAction.
     */
    private void drawGame(Graphics g) {
        this.game.cameraTarget.update(focusLayer, focusIndex, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 1, 1);
        if (this.showDialog) {
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (CommandRunner.textWaiting) {
                this.game.textRenderer.paint(g, 20, 30);
                g.setColor(255, 255, 255);
                MainCanvas.drawSoftKeys(g, (byte) -1, (byte) 4, 16777215);
                // Anchors the banner frame in map coordinates by adding the view offset, so it
                // lands at the bottom centre of the screen.
                ResourceLoader.drawFrame(g, MainCanvas.screenWidth / 2 + MapView.getViewX(), MainCanvas.screenHeight - 5 + MapView.getViewY(), (short) 20, this.bannerFrames[this.bannerIndex], false);
                if (++this.bannerIndex >= this.bannerFrames.length) {
                    this.bannerIndex = (byte) 0;
                }
            }
        } else {
            // Layer order matters: map, flash, items, strike column, units, hero beam, hero, item
            // list, status beams and bars, then HUD overlays on top.
            MapView.paint(g);
            drawFlash(g);
            this.game.itemTable.paint(g);
            drawStrike(g);
            this.game.unitTable.paint(g);
            drawHeroBeam(g);
            this.game.hudLayer.paint(g);
            this.game.itemList.paint(g);
            drawBeams(g);
            this.game.statusBar.paint(g);
            drawEnemyBar(g);
            drawMessage(g);
            drawBottomBar(g);
            // While the script waits for a key, its text replaces the HUD inside the bottom bar.
            if (CommandRunner.textWaiting) {
                this.game.textRenderer.paint(g, 8, BAR_BASE + 2);
            } else {
                drawHud(g);
            }
            drawQuestBanner(g);
            drawCombo(g);
            drawDamageNumbers(g);
            // Runs the ambush check every frame; roomDone keeps it to one spawn per map load.
            spawnAmbush();
            if (this.game.hudLayer.arenaMode && this.currentMap >= 59 && this.currentMap >= 64 && extraTicks < 5000) {
                extraTicks++;
            }
        }
        // On map 27 at quest level 19, two kind-22 enemies spawn at x 208 and 608 and get full
        // bars. tutorialStep 2 stops this from repeating until the next map load.
        if (this.currentMap == 27 && Board.getActiveCount() > 0 && Board.getLevel(0) == 19 && this.tutorialStep == 0) {
            int enemyId = this.game.unitTable.spawn(208, 399, (short) 3, (byte) 22, (byte) 0, GameUtil.approach(0, 2) != 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 92);
            MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
            initEnemyBar(enemyId);
            enemyId = this.game.unitTable.spawn(608, 399, (short) 3, (byte) 22, (byte) 0, GameUtil.approach(0, 2) != 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 92);
            MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
            initEnemyBar(enemyId);
            this.tutorialStep = 2;
        }
        g.setColor(255, 255, 255);
        checkAchievements();
        checkExit();
        checkQuestArea();
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        autoPotion();
        // A first gauge at zero or below ends any hold pose and opens the revive box (mode 19)
        // with text 22.
        if (MapLoader.getTileAt(3, 0, 0) <= 0) {
            if (MapLoader.getTileValue(3, 0, 0) == 1) {
                MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 0);
            } else {
                MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 18);
            }
            BattleUnit.holding = false;
            screenMode = (byte) 19;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[22], 160, 190, false, 0, 16777215);
        }
        // While a transition runs, the script display does not advance.
        if (!transitionActive) {
            this.game.scriptPlayer.display.tick();
        }
        // Dispatches the pending action once. Most branches call changeMap and set the scene code
        // that update will read after the fade.
        if (this.nextAction == 1) {
            changeMap(0, 0);
            this.pendingScene = (byte) 1;
            CommandRunner.scriptRunning = false;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 2) {
            changeMap(2, 0);
            this.pendingScene = (byte) 2;
            this.tutorialActive = false;
            CommandRunner.scriptRunning = false;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 3) {
            if (this.flags[15] == 1) {
                changeMap(0, 0);
                this.pendingScene = (byte) 3;
            } else {
                setPendingAction(0, 0);
            }
            CommandRunner.scriptRunning = false;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 4) {
            CommandRunner.scriptRunning = false;
            this.nextAction = (byte) 0;
            this.showDialog = false;
            this.game.textRenderer.clear();
            fadeToMenu();
        } else if (this.nextAction == 5) {
            changeMap(0, 0);
            this.pendingScene = (byte) 3;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 6) {
            changeMap(31, 0);
            this.pendingScene = (byte) 4;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 7) {
            CommandRunner.scriptRunning = false;
            setPendingAction(0, 1);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 8) {
            this.game.scriptPlayer.startScript("continu", "continu");
            CommandRunner.scriptRunning = true;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 9) {
            Board.setState(21, (byte) 1);
            Board.loadQuest("/mission.dat", 21);
            Board.accept(21);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 10) {
            if (this.currentMap == 5) {
                this.pendingScene = (byte) 11;
            } else if (this.currentMap == 7 || this.currentMap == 57) {
                this.pendingScene = (byte) 12;
            } else if (this.currentMap == 12) {
                this.pendingScene = (byte) 13;
            } else if (this.currentMap == 31) {
                this.pendingScene = (byte) 14;
            } else if (this.currentMap == 54) {
                this.pendingScene = (byte) 15;
            } else if (this.currentMap == 59 || this.currentMap == 64) {
                this.pendingScene = (byte) 16;
            } else if (this.currentMap == 65 || this.currentMap == 70) {
                this.pendingScene = (byte) 17;
            } else if (this.currentMap == 71 || this.currentMap == 76) {
                this.pendingScene = (byte) 18;
            }
            changeMap(0, 0);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 11) {
            changeMap(54, 0);
            this.pendingScene = (byte) 5;
            CommandRunner.scriptRunning = false;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 12) {
            changeMap(58, 0);
            this.pendingScene = (byte) 6;
            CommandRunner.scriptRunning = false;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 13) {
            // Actions 13, 18, 19, 20, 25, 26 and 27 open an offer box by setting its screen mode
            // and loading its text.
            screenMode = (byte) 17;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[25], 160, 190, false, 0, 16777215);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 14) {
            changeMap(5, 0);
            this.pendingScene = (byte) 7;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 15) {
            changeMap(12, 0);
            this.pendingScene = (byte) 8;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 16) {
            changeMap(31, 0);
            this.pendingScene = (byte) 9;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 17) {
            changeMap(54, 0);
            this.pendingScene = (byte) 10;
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 18) {
            screenMode = (byte) 20;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[28], 160, 190, false, 0, 16777215);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 19) {
            screenMode = (byte) 21;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[29], 160, 190, false, 0, 16777215);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 20) {
            screenMode = (byte) 22;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[30], 160, 190, false, 0, 16777215);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 21) {
            // Actions 21 to 23 enter arena maps 59, 65 and 71 through exit 1.
            changeMap(59, 1);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 22) {
            changeMap(65, 1);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 23) {
            changeMap(71, 1);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 24) {
            messageVisible = false;
            CommandRunner.scriptRunning = false;
            this.nextAction = (byte) 10;
        } else if (this.nextAction == 25) {
            screenMode = (byte) 18;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[34], 160, 190, false, 0, 16777215);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 26) {
            screenMode = (byte) 23;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[35], 160, 190, false, 0, 16777215);
            this.nextAction = (byte) 0;
        } else if (this.nextAction == 27) {
            screenMode = (byte) 27;
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(itemNames[39], 160, 190, false, 0, 16777215);
            this.nextAction = (byte) 0;
            CommandRunner.scriptRunning = false;
        }
    }

    /**
     * Paints the map and the visible entries of the five tables in the same order as the
     * playfield, without effects or HUD, as the backdrop behind menu panels.
     */
    private void drawWorld(Graphics g) {
        MapView.paint(g);
        for (int i = 0; i < this.game.itemTable.size(); i++) {
            if (!this.game.itemTable.isEmpty(i) && this.game.itemTable.isVisible(i)) {
                this.game.itemTable.paintOne(g, i);
            }
        }
        for (int i = 0; i < this.game.unitTable.size(); i++) {
            if (!this.game.unitTable.isEmpty(i) && this.game.unitTable.isVisible(i)) {
                this.game.unitTable.paintOne(g, i);
            }
        }
        for (int i = 0; i < this.game.hudLayer.size(); i++) {
            if (!this.game.hudLayer.isEmpty(i) && this.game.hudLayer.isVisible(i)) {
                this.game.hudLayer.paintOne(g, i);
            }
        }
        for (int i = 0; i < this.game.itemList.size(); i++) {
            if (!this.game.itemList.isEmpty(i) && this.game.itemList.isVisible(i)) {
                this.game.itemList.paintOne(g, i);
            }
        }
        for (int i = 0; i < this.game.statusBar.size(); i++) {
            if (!this.game.statusBar.isEmpty(i) && this.game.statusBar.isVisible(i)) {
                this.game.statusBar.paintOne(g, i);
            }
        }
    }

    /**
     * Draws the gold right-aligned at x with 7 px glyphs from base 51, then icon 16, 6 px further
     * left and 3 px higher.
     */
    private void drawGold(Graphics g, int x, int y) {
        int tmp = this.playerWallet.getGold();
        do {
            g.drawImage(this.uiImages[tmp % 10 + 51], x, y, 0);
            x -= 7;
        } while ((tmp /= 10) != 0);
        x -= 6;
        g.drawImage(this.uiImages[16], x, y - 3, 0);
    }

    /**
     * Four-row menu. The highlight moves 32 px per row, and the side marker's offset is
     * GameUtil.scaleValue(menuCursor, 3, 105).
     */
    private void drawMainMenu(Graphics g) {
        int rowGap = 32;
        int textY = this.panelY + 57 - MainCanvas.font.getHeight() / 2;
        drawWorld(g);
        this.spriteSet.draw(g, 15, null, this.panelX, this.panelY);
        g.setColor(138, 95, 208);
        g.fillRect(this.panelX + 22, this.panelY + 44 + this.menuCursor * rowGap, 120, 26);
        g.setColor(255, 255, 255);
        g.drawString("\u7ee7\u7eed\u6e38\u620f", MainCanvas.screenWidth / 2, textY, 17);
        g.drawString("\u6e38\u620f\u5e2e\u52a9", MainCanvas.screenWidth / 2, textY + rowGap, 17);
        g.drawString("\u97f3\u4e50\u8bbe\u7f6e", MainCanvas.screenWidth / 2, textY + rowGap * 2, 17);
        g.drawString("\u56de\u4e3b\u83dc\u5355", MainCanvas.screenWidth / 2, textY + rowGap * 3, 17);
        g.drawImage(this.uiImages[39], 150 + this.panelX, 51 + this.panelY + GameUtil.scaleValue(this.menuCursor, 3, 105), 0);
    }

    /**
     * Nine-cell grid of 3 columns by 3 rows with eight icons. The highlight for statIndex is at
     * column statIndex % 3 (50 px apart) and row statIndex / 3 (42 px apart); e.g. 5 is at (+120,
     * +92) within the panel.
     */
    private void drawPauseMenu(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 17, null, this.panelX, this.panelY);
        g.setColor(138, 95, 208);
        g.fillRect(20 + this.panelX + 50 * (this.statIndex % 3), 50 + this.panelY + 42 * (this.statIndex / 3), 30, 18);
        g.drawImage(this.uiImages[90], 22 + this.panelX, 52 + this.panelY, 0);
        g.drawImage(this.uiImages[63], 72 + this.panelX, 52 + this.panelY, 0);
        g.drawImage(this.uiImages[66], 122 + this.panelX, 52 + this.panelY, 0);
        g.drawImage(this.uiImages[64], 22 + this.panelX, 94 + this.panelY, 0);
        g.drawImage(this.uiImages[65], 72 + this.panelX, 94 + this.panelY, 0);
        g.drawImage(this.uiImages[72], 122 + this.panelX, 94 + this.panelY, 0);
        g.drawImage(this.uiImages[89], 22 + this.panelX, 136 + this.panelY, 0);
        g.drawImage(this.uiImages[68], 72 + this.panelX, 136 + this.panelY, 0);
        drawGold(g, this.panelX + 111, this.panelY + 184);
        drawFraction(154 + this.panelX, 9 + this.panelY, MapLoader.getTileAt(3, 0, 0), MapLoader.getTileAt(3, 0, 12), 4, 40, g);
        drawFraction(154 + this.panelX, 9 + this.panelY + 11, MapLoader.getTileAt(3, 0, 2), MapLoader.getTileAt(3, 0, 13), 4, 40, g);
        g.setColor(237, 20, 91);
        g.fillRect(71 + this.panelX, 9 + this.panelY, GameUtil.scaleValue(MapLoader.getTileAt(3, 0, 0), MapLoader.getTileAt(3, 0, 12), 47), 5);
        g.setColor(35, 252, 200);
        g.fillRect(71 + this.panelX, 20 + this.panelY, GameUtil.scaleValue(MapLoader.getTileAt(3, 0, 2), MapLoader.getTileAt(3, 0, 13), 47), 5);
        drawMessage(g);
        g.setColor(255, 255, 255);
    }

    /**
     * Key codes 53 (Canvas.KEY_NUM5) and 8 (the value of Canvas.FIRE) both act as confirm. Most
     * other keys go to the hero through hudLayer.onKeyPress.
     */
    private void gameKey(int key) {
        // While a script runs, only paging, skipping, and '#' for a kind-3 prompt are handled;
        // movement keys are not passed to the hero.
        if (CommandRunner.scriptRunning) {
            // Confirm turns the text page; on the last page it releases the script's wait.
            if (key == 53 || key == 8) {
                if (CommandRunner.textWaiting) {
                    if (this.game.textRenderer.hasNextPage()) {
                        this.game.textRenderer.nextPage();
                    } else {
                        CommandRunner.textWaiting = false;
                    }
                }
            } else if (key == -7) {
                if (this.showDialog && CommandRunner.textWaiting) {
                    CommandRunner.textWaiting = false;
                    this.skipFlag = true;
                }
            } else if (key == 35 && this.promptWaiting && this.promptKind == 3) {
                this.promptWaiting = false;
            }
        } else if (key == -6) {
            if (MapLoader.getTileValue(3, 0, 0) == 1) {
                MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 0);
            }
            BattleUnit.holding = false;
            BattleUnit.cycling = false;
            screenMode = (byte) 1;
        } else if (key == -7) {
            if (MapLoader.getTileValue(3, 0, 0) == 1) {
                MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte) 0);
            }
            BattleUnit.holding = false;
            BattleUnit.cycling = false;
            screenMode = (byte) 2;
            this.statIndex = 0;
            messageVisible = false;
        } else if (key != 53 && key != 8) {
            this.game.hudLayer.onKeyPress(key);
        } else if (BattleUnit.targetIndex != -1 && !CommandRunner.scriptRunning && MapLoader.getTileValue(3, 0, 0) == 0 && Board.getActiveCount() > 0) {
            if (Board.getType(0) == 2) {
                Board.talkTo(this.game.itemTable.getValue(BattleUnit.targetIndex));
            }
            // A delivery that counts towards the quest takes priority over the target's own
            // dialogue and completes the quest.
            if (Board.checkDelivery(this.playerWallet, 0, 0, this.game.itemTable.getValue(BattleUnit.targetIndex)) > 0) {
                this.game.scriptPlayer.startScript(Board.getScriptName(0), Board.getScriptKey(0));
                CommandRunner.scriptRunning = true;
                Board.complete(0);
            } else {
                // The switch is on the target item's value. Most values start the "npc" script
                // under the same key, while 48 to 51 use keys 42, 43, 40 and 41.
                switch (this.game.itemTable.getValue(BattleUnit.targetIndex)) {
                    case 10:
                        this.game.scriptPlayer.startScript("npc", "10");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 11:
                        this.game.scriptPlayer.startScript("npc", "11");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 12:
                        this.game.scriptPlayer.startScript("npc", "12");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 13:
                        this.game.scriptPlayer.startScript("npc", "13");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 14:
                        this.game.scriptPlayer.startScript("npc", "14");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 15:
                        this.game.scriptPlayer.startScript("npc", "15");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 16:
                        this.game.scriptPlayer.startScript("npc", "16");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 17:
                        this.game.scriptPlayer.startScript("npc", "17");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 18:
                        this.game.scriptPlayer.startScript("npc", "18");
                        CommandRunner.scriptRunning = true;
                        break;
                    // Value 19 saves the whole character (record 1, wallet and quest) and shows
                    // message 21.
                    case 19:
                        saveState();
                        showMessage(21);
                        break;
                    case 20:
                        this.nextAction = (byte) 6;
                        break;
                    case 21:
                        this.game.scriptPlayer.startScript("npc", "21");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 23:
                        this.game.scriptPlayer.startScript("npc", "23");
                        CommandRunner.scriptRunning = true;
                        break;
                    // Values 24 and 40 to 43 return to the hub through action 10.
                    case 24:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                        this.nextAction = (byte) 10;
                        break;
                    // Value 25 offers the upgrade for slot 0 only while flags[4] is 0; after that
                    // it shows message 23.
                    case 25:
                        if (this.flags[4] == 0) {
                            this.nextAction = (byte) 13;
                            break;
                        }
                        showMessage(23);
                        break;
                    case 26:
                        this.nextAction = (byte) 14;
                        break;
                    case 27:
                        this.nextAction = (byte) 15;
                        break;
                    case 28:
                        this.nextAction = (byte) 16;
                        break;
                    case 29:
                        this.nextAction = (byte) 17;
                        break;
                    case 30:
                        this.nextAction = (byte) 18;
                        break;
                    case 31:
                        this.nextAction = (byte) 19;
                        break;
                    case 32:
                        this.nextAction = (byte) 20;
                        break;
                    case 33:
                        this.game.scriptPlayer.startScript("npc", "33");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 34:
                        this.game.scriptPlayer.startScript("npc", "34");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 35:
                        this.game.scriptPlayer.startScript("npc", "35");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 36:
                        this.game.scriptPlayer.startScript("npc", "36");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 37:
                        this.game.scriptPlayer.startScript("npc", "37");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 38:
                        this.game.scriptPlayer.startScript("npc", "38");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 39:
                        this.game.scriptPlayer.startScript("npc", "39");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 44:
                        this.game.scriptPlayer.startScript("npc", "44");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 45:
                        this.game.scriptPlayer.startScript("npc", "45");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 46:
                        this.game.scriptPlayer.startScript("npc", "46");
                        CommandRunner.scriptRunning = true;
                        break;
                    // The healer script branch depends on whether the hero has 1000 gold.
                    case 47:
                        if (this.playerWallet.getGold() < 1000) {
                            this.game.scriptPlayer.startScript("npc1", "now");
                        } else {
                            this.game.scriptPlayer.startScript("npc1", "npc1");
                        }
                        CommandRunner.scriptRunning = true;
                        break;
                    case 48:
                        this.game.scriptPlayer.startScript("npc", "42");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 49:
                        this.game.scriptPlayer.startScript("npc", "43");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 50:
                        this.game.scriptPlayer.startScript("npc", "40");
                        CommandRunner.scriptRunning = true;
                        break;
                    case 51:
                        this.game.scriptPlayer.startScript("npc", "41");
                        CommandRunner.scriptRunning = true;
                        break;
                    default:
                        break;
                }
            }
        } else {
            this.game.hudLayer.onKeyPress(key);
        }
    }

    /**
     * Keys 50 and 1 (and 56 and 6) move the cursor with wrap-around. Confirm opens resume, help
     * (text cleared so drawHelp reloads it), sound or quit confirm; -7 resumes.
     */
    private void mainMenuKey(int key) {
        if (key == 50 || key == 1) {
            if (this.menuCursor == 0) {
                this.menuCursor = (byte) 3;
            } else {
                this.menuCursor--;
            }
        } else if (key == 56 || key == 6) {
            if (this.menuCursor == 3) {
                this.menuCursor = (byte) 0;
            } else {
                this.menuCursor++;
            }
        } else if (key == 53 || key == 8 || key == -6) {
            if (this.menuCursor == 0) {
                screenMode = (byte) 0;
            } else if (this.menuCursor == 1) {
                this.game.textRenderer.clear();
                screenMode = (byte) 7;
            } else if (this.menuCursor == 2) {
                screenMode = (byte) 28;
            } else if (this.menuCursor == 3) {
                screenMode = (byte) 29;
            }
        } else if (key == -7) {
            screenMode = (byte) 0;
        }
    }

    /**
     * Moves the cursor through the 3x3 grid and opens the panel for the chosen cell. Cell 8 has no
     * icon, and every move that would land on it is redirected.
     */
    private void pauseMenuKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
            messageVisible = false;
        } else if (key == 53 || key == 8 || key == -6) {
            // Cells 0, 5 and 7 use the wallet's list with categories 4, 1 and 2; setFilter is
            // applied before each, and the first text is loaded for the selection.
            if (this.statIndex == 0) {
                this.playerWallet.setFilter(1, 3, false);
                this.playerWallet.setCategory(4);
                this.game.textRenderer.clear();
                screenMode = (byte) 8;
            } else if (this.statIndex == 1) {
                screenMode = (byte) 9;
            } else if (this.statIndex == 2) {
                this.game.textRenderer.clear();
                screenMode = (byte) 12;
            } else if (this.statIndex == 3) {
                screenMode = (byte) 11;
            } else if (this.statIndex == 4) {
                this.game.textRenderer.clear();
                this.game.textRenderer.setText(Format.getText(skillLevels[this.skillCursor], 2), 158, 48, false, 0, 16777215);
                this.textIndex = (byte) 0;
                screenMode = (byte) 4;
            } else if (this.statIndex == 5) {
                this.playerWallet.setFilter(1, 3, false);
                this.playerWallet.setCategory(1);
                this.game.textRenderer.clear();
                this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
                this.textIndex = (byte) 0;
                screenMode = (byte) 10;
            } else if (this.statIndex == 6) {
                // In arena mode the quest panel is refused with message 31.
                if (this.game.hudLayer.arenaMode) {
                    showMessage(31);
                } else {
                    if (Board.getActiveCount() > 0) {
                        this.game.textRenderer.clear();
                        this.game.textRenderer.setText(Board.getDescription(0), 158, 48, false, 0, 16777215);
                        this.textIndex = (byte) 0;
                    }
                    screenMode = (byte) 13;
                }
            } else if (this.statIndex == 7) {
                this.playerWallet.setFilter(1, 3, false);
                this.playerWallet.setCategory(2);
                this.game.textRenderer.clear();
                this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
                this.textIndex = (byte) 0;
                screenMode = (byte) 14;
            } else if (this.statIndex == 8) {
                screenMode = (byte) 15;
            }
        } else if (key == 50 || key == 1) {
            // Up moves one row with wrap, and a landing on 8 goes to 5; e.g. from 2: 2 - 3 = -1,
            // then 9 - 1 = 8, then 5.
            this.statIndex -= 3;
            this.statIndex = this.statIndex < 0 ? 9 + this.statIndex : this.statIndex;
            if (this.statIndex == 8) {
                this.statIndex = 5;
            }
            messageVisible = false;
        } else if (key == 56 || key == 6) {
            // Down moves one row with wrap, and a landing on 8 goes to 2; e.g. from 5 to 8 to 2.
            this.statIndex += 3;
            this.statIndex = this.statIndex >= 9 ? this.statIndex - 9 : this.statIndex;
            if (this.statIndex == 8) {
                this.statIndex = 2;
            }
            messageVisible = false;
        } else if (key == 52 || key == 2) {
            // Left wraps within the row, and a landing on 8 goes to 7; e.g. from 6: 5 is below 6,
            // so 8, then 7.
            int row = this.statIndex / 3;
            this.statIndex--;
            this.statIndex = this.statIndex < row * 3 ? row * 3 + 2 : this.statIndex;
            if (this.statIndex == 8) {
                this.statIndex = 7;
            }
            messageVisible = false;
        } else if (key == 54 || key == 5) {
            // Right wraps within the row, and a landing on 8 goes to 6; e.g. from 7 to 8 to 6.
            int row = this.statIndex / 3;
            this.statIndex++;
            this.statIndex = this.statIndex > row * 3 + 2 ? row * 3 : this.statIndex;
            if (this.statIndex == 8) {
                this.statIndex = 6;
            }
            messageVisible = false;
        }
    }

    /**
     * Scrolls the offer list, refreshing its text and restarting scrollText each time. On confirm,
     * the selected id minus 129 picks the offer, and each offer is refused with a message when it
     * would have no effect.
     */
    private void shopKey(int key) {
        if (key == -7) {
            messageVisible = false;
            screenMode = (byte) 2;
        } else if (key == 50 || key == 1) {
            this.playerWallet.moveUp(1);
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
            this.textIndex = (byte) 0;
        } else if (key == 56 || key == 6) {
            this.playerWallet.moveDown(1);
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
            this.textIndex = (byte) 0;
        } else if (key == 53 || key == 8 || key == -6) {
            int offer = this.playerWallet.getSelected() - 129;
            this.game.textRenderer.clear();
            // Offer 26 (id 155) is refused while both gauges are full; otherwise it opens purchase
            // action 10.
            if (offer == 26) {
                if (MapLoader.getTileAt(3, 0, 0) == MapLoader.getTileAt(3, 0, 12) && MapLoader.getTileAt(3, 0, 2) == MapLoader.getTileAt(3, 0, 13)) {
                    showMessage(36);
                } else {
                    setPendingAction(0, 10);
                }
            } else if (offer == 0) {
                // Offers 0 and 1 are refused at level 99 and at the gold cap; offers 2 and 3 once
                // their one-time flag is set.
                if (this.playerLevel == 99) {
                    showMessage(9);
                } else {
                    setPendingAction(0, 3);
                }
            } else if (offer == 1) {
                if (this.playerWallet.getGold() == MAX_GOLD) {
                    showMessage(14);
                } else {
                    setPendingAction(0, 4);
                }
            } else if (offer == 2) {
                if (this.flags[2] == 1) {
                    showMessage(23);
                } else {
                    setPendingAction(0, 5);
                }
            } else if (offer == 3) {
                if (this.flags[3] == 1) {
                    showMessage(23);
                } else {
                    setPendingAction(0, 6);
                }
            } else if (offer == 4) {
                // Offer 4 is refused only when both wallet entries 0 and 1 already hold 99.
                if (this.playerWallet.getCount(0) == 99 && this.playerWallet.getCount(1) == 99) {
                    showMessage(24);
                } else {
                    setPendingAction(0, 7);
                }
            } else if (offer == 5) {
                // Offers 5 and 6 are refused once flags[4] or flags[5] is non-zero. Offer 7 is
                // refused only when flags[5] is exactly 1.
                if (this.flags[4] != 0) {
                    showMessage(23);
                } else {
                    setPendingAction(0, 8);
                }
            } else if (offer == 6) {
                if (this.flags[5] != 0) {
                    showMessage(23);
                } else {
                    setPendingAction(0, 9);
                }
            } else if (offer == 7) {
                if (this.flags[5] == 1) {
                    showMessage(23);
                } else {
                    setPendingAction(0, 10);
                }
            }
        }
    }

    private void statusKey(int key) {
        if (key == -7) {
            screenMode = (byte) 2;
        }
    }

    /**
     * Up and down move by playerWallet.columns, one whole row, and reload the selected item's
     * text.
     */
    private void bagKey(int key) {
        if (key == -7) {
            screenMode = (byte) 2;
        } else if (key == 50 || key == 1) {
            this.playerWallet.moveUp(this.playerWallet.columns);
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
            this.textIndex = (byte) 0;
        } else if (key == 56 || key == 6) {
            this.playerWallet.moveDown(this.playerWallet.columns);
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
            this.textIndex = (byte) 0;
        }
    }

    /**
     * Two steps: choose a row (subMenuIndex 0), then confirm the cost box (1). Paying needs enough
     * gold (column 15) and level (column 16) for the row's current id.
     */
    private void equipKey(int key) {
        if (key == -7) {
            if (this.subMenuIndex == 0) {
                messageVisible = false;
                screenMode = (byte) 2;
            } else {
                this.subMenuIndex = (byte) 0;
                messageVisible = false;
            }
        } else if (key == 50 || key == 1) {
            if (this.subMenuIndex == 0 && --this.equipCursor < 0) {
                this.equipCursor = (byte) 4;
            }
        } else if (key == 56 || key == 6) {
            if (this.subMenuIndex == 0 && ++this.equipCursor > 4) {
                this.equipCursor = (byte) 0;
            }
        } else if (key == 53 || key == 8 || key == -6) {
            if (this.subMenuIndex == 0) {
                // Rank (column 13) 10 or above is refused with message 9, except rank 11, which
                // may still move on.
                if (Format.getValue(this.unitSlots[this.equipCursor], 13) >= 10 && Format.getValue(this.unitSlots[this.equipCursor], 13) != 11) {
                    showMessage(9);
                } else {
                    this.subMenuIndex = (byte) 1;
                    messageVisible = false;
                }
            } else if (this.playerWallet.getGold() < Format.getValue(this.unitSlots[this.equipCursor], 15)) {
                if (freeMode) {
                    if (this.game.gameStage.flags[15] == 1) {
                        screenMode = (byte) 24;
                        this.game.textRenderer.clear();
                        this.game.textRenderer.setText(itemNames[37], 160, 190, false, 0, 16777215);
                    } else {
                        showMessage(8);
                    }
                } else {
                    screenMode = (byte) 24;
                    this.game.textRenderer.clear();
                    this.game.textRenderer.setText(itemNames[37], 160, 190, false, 0, 16777215);
                }
            } else if (this.playerLevel < Format.getValue(this.unitSlots[this.equipCursor], 16)) {
                if (freeMode) {
                    if (this.game.gameStage.flags[15] == 1) {
                        screenMode = (byte) 25;
                        this.game.textRenderer.clear();
                        this.game.textRenderer.setText(itemNames[38], 160, 190, false, 0, 16777215);
                    } else {
                        showMessage(10);
                    }
                } else {
                    screenMode = (byte) 25;
                    this.game.textRenderer.clear();
                    this.game.textRenderer.setText(itemNames[38], 160, 190, false, 0, 16777215);
                }
            } else {
                // Pays, swaps the slot to its column-14 successor, then rebuilds the bonus sums
                // before the totals.
                this.playerWallet.setGold(this.playerWallet.getGold() - Format.getValue(this.unitSlots[this.equipCursor], 15));
                this.unitSlots[this.equipCursor] = Format.getValue(this.unitSlots[this.equipCursor], 14);
                this.subMenuIndex = (byte) 0;
                recalcStats();
                recomputeStats(this.playerLevel);
            }
        }
    }

    /**
     * Rows 0 to 3 wrap. Text ids are a base plus the current level (156, 162, 168, 174), so row 2
     * at level 3 shows text 171. Each level step costs 1000, 3000, 5000 and then 10000 gold.
     */
    private void upgradeKey(int key) {
        if (key == -7) {
            screenMode = (byte) 2;
            messageVisible = false;
        } else if (key == 50 || key == 1) {
            if (--this.upgradeCursor < 0) {
                this.upgradeCursor = (byte) 3;
            }
            this.game.textRenderer.clear();
            if (this.upgradeCursor == 0) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[0] + 156, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 1) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[1] + 162, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 2) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[2] + 168, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 3) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[3] + 174, 2), 158, 48, false, 0, 16777215);
            }
            this.textIndex = (byte) 0;
        } else if (key == 56 || key == 6) {
            if (++this.upgradeCursor > 3) {
                this.upgradeCursor = (byte) 0;
            }
            this.game.textRenderer.clear();
            if (this.upgradeCursor == 0) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[0] + 156, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 1) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[1] + 162, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 2) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[2] + 168, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 3) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[3] + 174, 2), 158, 48, false, 0, 16777215);
            }
            this.textIndex = (byte) 0;
        } else if (key == 53 || key == 8 || key == -6) {
            // Level 0 only shows message 20; none of the later branches match 0.
            if (this.upgradeLevels[this.upgradeCursor] == 0) {
                showMessage(20);
            }
            // Each paid step takes the gold, raises the level by one, and reloads the row's text
            // so the description matches the new level.
            if (this.upgradeLevels[this.upgradeCursor] == 1) {
                if (this.playerWallet.getGold() < 1000) {
                    showMessage(8);
                } else {
                    showMessage(7);
                    this.playerWallet.setGold(this.playerWallet.getGold() - 1000);
                    this.upgradeLevels[this.upgradeCursor] = 2;
                    this.game.textRenderer.clear();
                    if (this.upgradeCursor == 0) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[0] + 156, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 1) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[1] + 162, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 2) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[2] + 168, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 3) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[3] + 174, 2), 158, 48, false, 0, 16777215);
                    }
                    this.textIndex = (byte) 0;
                }
            } else if (this.upgradeLevels[this.upgradeCursor] == 2) {
                if (this.playerWallet.getGold() < 3000) {
                    showMessage(8);
                } else {
                    showMessage(7);
                    this.playerWallet.setGold(this.playerWallet.getGold() - 3000);
                    this.upgradeLevels[this.upgradeCursor] = 3;
                    this.game.textRenderer.clear();
                    if (this.upgradeCursor == 0) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[0] + 156, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 1) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[1] + 162, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 2) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[2] + 168, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 3) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[3] + 174, 2), 158, 48, false, 0, 16777215);
                    }
                    this.textIndex = (byte) 0;
                }
            } else if (this.upgradeLevels[this.upgradeCursor] == 3) {
                if (this.playerWallet.getGold() < 5000) {
                    showMessage(8);
                } else {
                    showMessage(7);
                    this.playerWallet.setGold(this.playerWallet.getGold() - 5000);
                    this.upgradeLevels[this.upgradeCursor] = 4;
                    this.game.textRenderer.clear();
                    if (this.upgradeCursor == 0) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[0] + 156, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 1) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[1] + 162, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 2) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[2] + 168, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 3) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[3] + 174, 2), 158, 48, false, 0, 16777215);
                    }
                    this.textIndex = (byte) 0;
                }
            } else if (this.upgradeLevels[this.upgradeCursor] == 4) {
                if (this.playerWallet.getGold() < 10000) {
                    showMessage(8);
                } else {
                    showMessage(7);
                    this.playerWallet.setGold(this.playerWallet.getGold() - 10000);
                    this.upgradeLevels[this.upgradeCursor] = 5;
                    this.game.textRenderer.clear();
                    if (this.upgradeCursor == 0) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[0] + 156, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 1) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[1] + 162, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 2) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[2] + 168, 2), 158, 48, false, 0, 16777215);
                    } else if (this.upgradeCursor == 3) {
                        this.game.textRenderer.setText(Format.getText(this.upgradeLevels[3] + 174, 2), 158, 48, false, 0, 16777215);
                    }
                    this.textIndex = (byte) 0;
                }
            } else if (this.upgradeLevels[this.upgradeCursor] == 5) {
                // Level 5 is the top and only shows message 9.
                showMessage(9);
            }
        }
    }

    private void questKey(int key) {
        if (key == -7) {
            screenMode = (byte) 2;
        }
    }

    /**
     * Same list movement as bagKey, over the wallet's category-2 list.
     */
    private void achievementKey(int key) {
        if (key == -7) {
            screenMode = (byte) 2;
        } else if (key == 50 || key == 1) {
            this.playerWallet.moveUp(this.playerWallet.columns);
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
            this.textIndex = (byte) 0;
        } else if (key == 56 || key == 6) {
            this.playerWallet.moveDown(this.playerWallet.columns);
            this.game.textRenderer.clear();
            this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
            this.textIndex = (byte) 0;
        }
    }

    /**
     * Rows 0 and 1 wrap. The first confirm opens the gain box when the rank (column 13) is below
     * 4, and the second pays the column-15 price and replaces the id with its column-14 successor.
     */
    private void skillKey(int key) {
        if (key == -7) {
            // -7 in the gain box only closes the box and restores the skill's text; a second -7
            // leaves the panel.
            if (this.skillConfirm == 0) {
                screenMode = (byte) 2;
                messageVisible = false;
            } else {
                this.textIndex = (byte) 0;
                this.game.textRenderer.clear();
                this.game.textRenderer.setText(Format.getText(skillLevels[this.skillCursor], 2), 158, 48, false, 0, 16777215);
                this.skillConfirm = (byte) 0;
            }
        } else if (key == 50 || key == 1) {
            if (this.skillConfirm == 0) {
                if (--this.skillCursor < 0) {
                    this.skillCursor = (byte) 1;
                }
                this.textIndex = (byte) 0;
                this.game.textRenderer.clear();
                this.game.textRenderer.setText(Format.getText(skillLevels[this.skillCursor], 2), 158, 48, false, 0, 16777215);
            }
        } else if (key == 56 || key == 6) {
            if (this.skillConfirm == 0) {
                if (++this.skillCursor > 1) {
                    this.skillCursor = (byte) 0;
                }
                this.textIndex = (byte) 0;
                this.game.textRenderer.clear();
                this.game.textRenderer.setText(Format.getText(skillLevels[this.skillCursor], 2), 158, 48, false, 0, 16777215);
            }
        } else if (key == 53 || key == 8 || key == -6) {
            if (this.skillConfirm == 0) {
                if (Format.getValue(skillLevels[this.skillCursor], 13) < 4) {
                    this.skillConfirm = (byte) 1;
                } else {
                    showMessage(9);
                }
            } else if (this.playerWallet.getGold() < Format.getValue(skillLevels[this.skillCursor], 15)) {
                if (freeMode) {
                    if (this.game.gameStage.flags[15] == 1) {
                        screenMode = (byte) 26;
                        this.game.textRenderer.clear();
                        this.game.textRenderer.setText(itemNames[37], 160, 190, false, 0, 16777215);
                    } else {
                        showMessage(8);
                    }
                } else {
                    screenMode = (byte) 26;
                    this.game.textRenderer.clear();
                    this.game.textRenderer.setText(itemNames[37], 160, 190, false, 0, 16777215);
                }
            } else {
                this.playerWallet.setGold(this.playerWallet.getGold() - Format.getValue(skillLevels[this.skillCursor], 15));
                skillLevels[this.skillCursor] = Format.getValue(skillLevels[this.skillCursor], 14);
                this.textIndex = (byte) 0;
                this.game.textRenderer.clear();
                this.game.textRenderer.setText(Format.getText(skillLevels[this.skillCursor], 2), 158, 48, false, 0, 16777215);
                showMessage(7);
                this.skillConfirm = (byte) 0;
            }
        }
    }

    /**
     * Both keys leave the score box and return to the hub through action 10.
     */
    private void arenaScoreKey(int key) {
        if (key == -7) {
            this.nextAction = (byte) 10;
            screenMode = (byte) 0;
        } else if (key == -6) {
            this.nextAction = (byte) 10;
            screenMode = (byte) 0;
        }
    }

    /**
     * -7 asks drawMessageBox to fade to the menu on its next paint; -6 opens purchase action 2
     * (gold and a refill).
     */
    private void reviveKey(int key) {
        if (key == -7) {
            this.exitRequested = true;
        } else if (key == -6) {
            screenMode = (byte) 0;
            setPendingAction(0, 2);
        }
    }

    /**
     * Declining leaves play as it is; accepting opens purchase action 8, the slot-0 upgrade.
     */
    private void swordOfferKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
        } else if (key == -6) {
            screenMode = (byte) 0;
            setPendingAction(0, 8);
        }
    }

    private void arenaOfferKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
        } else if (key == -6) {
            screenMode = (byte) 0;
            setPendingAction(0, 10);
        }
    }

    /**
     * Accepting queues action 21, which enters arena map 59; boxes 21 and 22 do the same for maps
     * 65 and 71.
     */
    private void arenaOneKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
        } else if (key == -6) {
            screenMode = (byte) 0;
            this.nextAction = (byte) 21;
        }
    }

    /**
     * Declining sets flags[10] and saves it, so autoPotion stops raising this offer. Accepting
     * opens purchase action 10, which also sets it.
     */
    private void healOfferKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
            this.flags[10] = (byte) 1;
            save();
        } else if (key == -6) {
            screenMode = (byte) 0;
            setPendingAction(0, 10);
        }
    }

    /**
     * Both keys return to the equipment panel (mode 11); accepting also opens purchase action 4.
     * The level box below does the same with action 3.
     */
    private void goldOfferKey(int key) {
        if (key == -7) {
            screenMode = (byte) 11;
        } else if (key == -6) {
            screenMode = (byte) 11;
            setPendingAction(0, 4);
        }
    }

    private void levelOfferKey(int key) {
        if (key == -7) {
            screenMode = (byte) 11;
        } else if (key == -6) {
            screenMode = (byte) 11;
            setPendingAction(0, 3);
        }
    }

    /**
     * Returns to the skill panel (mode 4); accepting opens purchase action 4.
     */
    private void skillGoldOfferKey(int key) {
        if (key == -7) {
            screenMode = (byte) 4;
        } else if (key == -6) {
            screenMode = (byte) 4;
            setPendingAction(0, 4);
        }
    }

    private void arenaTwoKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
        } else if (key == -6) {
            screenMode = (byte) 0;
            this.nextAction = (byte) 22;
        }
    }

    private void arenaThreeKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
        } else if (key == -6) {
            screenMode = (byte) 0;
            this.nextAction = (byte) 23;
        }
    }

    /**
     * -6 refills both gauges, takes 1000 gold and plays the script's "ok" branch; -7 plays "no".
     */
    private void healerKey(int key) {
        if (key == -7) {
            screenMode = (byte) 0;
            this.game.scriptPlayer.startScript("npc1", "no");
            CommandRunner.scriptRunning = true;
        } else if (key == -6) {
            screenMode = (byte) 0;
            refill();
            this.playerWallet.setGold(this.playerWallet.getGold() - 1000);
            this.game.scriptPlayer.startScript("npc1", "ok");
            CommandRunner.scriptRunning = true;
        }
    }

    private void helpKey(int key) {
        if (key == 50 || key == 1) {
            this.game.textRenderer.previousPage();
        } else if (key == 56 || key == 6) {
            this.game.textRenderer.nextPage();
        } else if (key == -7) {
            screenMode = (byte) 1;
        }
    }

    /**
     * -6 flips MainCanvas.musicEnabled, and drawSoundMenu shows the new setting on its next paint.
     */
    private void soundKey(int key) {
        if (key == -7) {
            screenMode = (byte) 1;
        } else if (key == -6) {
            MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
        }
    }

    private void quitKey(int key) {
        if (key == -7) {
            screenMode = (byte) 1;
        } else if (key == -6) {
            fadeToMenu();
        }
    }

    /**
     * Screen modes 3 (fade-out) and 15 have no case, so keys are dropped while the fade runs. In
     * play mode, keys are also dropped during a transition.
     */
    public void keyPressed(int key) {
        switch (screenMode) {
            case 0:
                if (transitionActive) {
                    return;
                }
                gameKey(key);
                break;
            case 1:
                mainMenuKey(key);
                break;
            case 2:
                pauseMenuKey(key);
                break;
            case 4:
                skillKey(key);
                break;
            case 7:
                helpKey(key);
                break;
            case 8:
                shopKey(key);
                break;
            case 9:
                statusKey(key);
                break;
            case 10:
                bagKey(key);
                break;
            case 11:
                equipKey(key);
                break;
            case 12:
                upgradeKey(key);
                break;
            case 13:
                questKey(key);
                break;
            case 14:
                achievementKey(key);
                break;
            case 16:
                arenaScoreKey(key);
                break;
            case 17:
                swordOfferKey(key);
                break;
            case 18:
                arenaOfferKey(key);
                break;
            case 19:
                reviveKey(key);
                break;
            case 20:
                arenaOneKey(key);
                break;
            case 21:
                arenaTwoKey(key);
                break;
            case 22:
                arenaThreeKey(key);
                break;
            case 23:
                healOfferKey(key);
                break;
            case 24:
                goldOfferKey(key);
                break;
            case 25:
                levelOfferKey(key);
                break;
            case 26:
                skillGoldOfferKey(key);
                break;
            case 27:
                healerKey(key);
                break;
            case 28:
                soundKey(key);
                break;
            case 29:
                quitKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Only the play screen passes key releases on, and only to the hero when no script is running.
     */
    public void keyReleased(int key) {
        switch (screenMode) {
            case 0:
                if (transitionActive) {
                    return;
                }
                if (!CommandRunner.scriptRunning) {
                    this.game.hudLayer.onKeyRelease(key);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the purchase screen by setting MainCanvas.state back to 3. It clears dialogState,
     * dialogArg and the shared text, so the next setPendingAction starts clean.
     */
    private void closeShop() {
        this.dialogState = 0;
        this.dialogArg = 0;
        MainCanvas.state = 3;
        this.game.textRenderer.clear();
    }

    /**
     * Runs when the price text is backed out of, before closeShop clears dialogArg, and gives each
     * declined action its follow-up. Arg 0 lifts the tutorial block and moves the hero to (1215,
     * 399); 1 queues action 9 (quest 21); 2 queues action 4 (fade to menu); 10 sets flags[10].
     */
    private void onShopClosed() {
        if (this.dialogArg == 0) {
            this.tutorialActive = false;
            MapLoader.applyTileMode(this.game.hudLayer, 3, 0, (byte) 0, (byte) 3);
            this.game.hudLayer.setPosition(0, 1215, 399);
        } else if (this.dialogArg == 1) {
            this.nextAction = (byte) 9;
        } else if (this.dialogArg == 2) {
            this.nextAction = (byte) 4;
        } else if (this.dialogArg == 10) {
            this.flags[10] = (byte) 1;
            save();
        }
    }

    /**
     * Returns true when this key finishes with the purchase screen. Splash state 1 is the paged
     * price text, 3 the failed send, and 5 the result. -6 in state 1 sends only from the text's
     * last page.
     */
    private boolean purchaseKey(int key) {
        switch (this.game.splash.state) {
            case 1:
                if (key == -6) {
                    if (SmsPaymentScreen.currentPage == SmsPaymentScreen.pageCount) {
                        // confirmState moves the splash to its confirm step, and paging is reset
                        // the same way as on the -7 path.
                        this.game.splash.state = this.game.splash.confirmState;
                        SmsPaymentScreen.resetPaging();
                    }
                    break;
                }
                if (key == -7) {
                    SmsPaymentScreen.resetPaging();
                    return true;
                }
                if (key == 50 || key == 1) {
                    this.game.splash.prevPage();
                } else if (key == 56 || key == 6) {
                    this.game.splash.nextPage();
                }
                break;
            case 3:
                if (key == -6 || key == 53 || key == 8) {
                    this.game.splash.resumeFromFailure();
                } else if (key == -7) {
                    this.game.splash.clearFailureState();
                    return true;
                }
                break;
            case 5:
                if (key == -6 || key == 53 || key == 8) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Routes keys on the purchase screen. The price text is paged by up and down; confirm on its
     * last page starts the splash flow with dialogArg, and -7 backs out through onShopClosed.
     */
    public void shopKeyPressed(int key) {
        switch (this.dialogState) {
            case 0:
                if (key == 50 || key == 1) {
                    this.game.textRenderer.previousPage();
                } else if (key == 56 || key == 6) {
                    this.game.textRenderer.nextPage();
                } else if (key == -7) {
                    this.game.textRenderer.clear();
                    onShopClosed();
                    closeShop();
                } else if (key == -6 || key == 53 || key == 8) {
                    if (this.game.textRenderer.hasNextPage()) {
                        this.game.textRenderer.nextPage();
                    } else {
                        this.dialogState = 1;
                        this.game.splash.beginSend(this.dialogArg, 0);
                    }
                }
                break;
            case 1:
                // When purchaseKey ends the flow, splash states 1 and 3 send the user back to the
                // price text, which is rebuilt because the renderer is cleared. Any other state
                // closes the shop.
                if (purchaseKey(key)) {
                    if (this.game.splash.state != 3 && this.game.splash.state != 1) {
                        closeShop();
                        break;
                    }
                    this.game.textRenderer.clear();
                    this.dialogState = 0;
                }
                break;
            case 2:
                if (key == -7) {
                    closeShop();
                }
                break;
            default:
                break;
        }
    }

    public void onKeyRepeated(int key) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerMoved(int x, int y) {
    }

    /**
     * Points the camera target at an entry's screen position, from the item (0), unit (1) or
     * status-bar (4) table. The tints come from the absolute slot and target ids, with 0 meaning
     * the default tint; other types change nothing.
     */
    public void focusEffect(byte type, int idx) {
        if (type == 0) {
            this.game.cameraTarget.x = this.game.itemTable.getX(idx) - MapView.getViewX();
            this.game.cameraTarget.y = this.game.itemTable.getY(idx) - MapView.getViewY();
            this.game.cameraTarget.scaleX = 1;
            this.game.cameraTarget.scaleY = 1;
            this.game.cameraTarget.tintStart = GameUtil.absValue(this.game.itemTable.getSlot(idx)) == 0 ? this.game.cameraTarget.defaultTint : (byte) GameUtil.absValue(this.game.itemTable.getSlot(idx));
            this.game.cameraTarget.tintEnd = GameUtil.absValue(this.game.itemTable.getTargetId(idx)) == 0 ? this.game.cameraTarget.defaultTint : (byte) GameUtil.absValue(this.game.itemTable.getTargetId(idx));
        } else if (type == 1) {
            this.game.cameraTarget.x = this.game.unitTable.getX(idx) - MapView.getViewX();
            this.game.cameraTarget.y = this.game.unitTable.getY(idx) - MapView.getViewY();
            this.game.cameraTarget.scaleX = 1;
            this.game.cameraTarget.scaleY = 1;
            this.game.cameraTarget.tintStart = GameUtil.absValue(this.game.unitTable.getSlot(idx)) == 0 ? this.game.cameraTarget.defaultTint : (byte) GameUtil.absValue(this.game.unitTable.getSlot(idx));
            this.game.cameraTarget.tintEnd = GameUtil.absValue(this.game.unitTable.getTargetId(idx)) == 0 ? this.game.cameraTarget.defaultTint : (byte) GameUtil.absValue(this.game.unitTable.getTargetId(idx));
        } else if (type == 4) {
            this.game.cameraTarget.x = this.game.statusBar.getX(idx) - MapView.getViewX();
            this.game.cameraTarget.y = this.game.statusBar.getY(idx) - MapView.getViewY();
            this.game.cameraTarget.scaleX = 1;
            this.game.cameraTarget.scaleY = 1;
            this.game.cameraTarget.tintStart = GameUtil.absValue(this.game.statusBar.getSlot(idx)) == 0 ? this.game.cameraTarget.defaultTint : (byte) GameUtil.absValue(this.game.statusBar.getSlot(idx));
            this.game.cameraTarget.tintEnd = GameUtil.absValue(this.game.statusBar.getTargetId(idx)) == 0 ? this.game.cameraTarget.defaultTint : (byte) GameUtil.absValue(this.game.statusBar.getTargetId(idx));
        }
    }

    /**
     * Called once per paint by the panels that show text. The 21st call after a reset (textIndex
     * 21 > 20) turns the page, so pages advance every 21 frames.
     */
    private void scrollText() {
        if (++this.textIndex > 20) {
            this.textIndex = (byte) 0;
            this.game.textRenderer.nextPage();
        }
    }

    /**
     * Lists the wallet's current rows 31 px apart, highlights the cursor cell, and shows the
     * selected item's description under the list, reloading it only after a handler cleared it.
     */
    private void drawShop(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 16, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        // Scroll marker offset from GameUtil.scaleValue(scroll row, row count - 1, 66).
        g.drawImage(this.uiImages[39], 154 + this.panelX, 34 + this.panelY + GameUtil.scaleValue(this.playerWallet.getScrollRow(), this.playerWallet.getRowCount() - 1, 66), 0);
        for (int row = 0; row < this.playerWallet.rows; row++) {
            for (int col = 0; col < this.playerWallet.columns; col++) {
                int itemId = this.playerWallet.getItemAt(col, row);
                int x = MainCanvas.screenWidth / 2;
                int y = 38 + row * 31 + this.panelY;
                if (this.playerWallet.getCursorRow() == row && this.playerWallet.getCursorColumn() == col) {
                    g.setColor(138, 95, 208);
                    g.fillRect(21 + this.panelX, y - 13, 122, 26);
                }
                g.setColor(255, 255, 255);
                g.drawString(Format.getText(itemId, 1), x, y - MainCanvas.font.getHeight() / 2, 17);
            }
        }
        if (this.game.textRenderer.isEmpty()) {
            this.game.textRenderer.setText(Format.getText(this.playerWallet.getSelected(), 2), 158, 48, false, 0, 16777215);
            this.textIndex = (byte) 0;
        }
        this.game.textRenderer.paint(g, this.panelX + 6, this.panelY + 124);
        scrollText();
        drawMessage(g);
        g.setColor(255, 255, 255);
    }

    // Draws a minus sign at x followed leftwards by the digits.
    private void drawMinusNumber(Graphics g, int x, int y, int num, int step, int imgBase) {
        // uiImages[102] goes at x itself, so the digits start one step further left.
        g.drawImage(this.uiImages[102], x, y, 0);
        int digitX = x - step;
        do {
            g.drawImage(this.uiImages[num % 10 + imgBase], digitX, y, 0);
            digitX -= step;
        } while ((num /= 10) != 0);
    }

    /**
     * Left column: the level-based values from the stored bases. E.g. hpForLevel(100, 5) = 100 + 4
     * * 10 = 140. Right column: statBase + statBonus.
     */
    private void drawStatus(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 6, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        drawNumber(g, this.panelX + 76, this.panelY + 52, hpForLevel(MapLoader.getTileAt(3, 0, 1), this.playerLevel), 7, 51);
        drawNumber(g, this.panelX + 76, this.panelY + 74, mpForLevel(MapLoader.getTileAt(3, 0, 3), this.playerLevel), 7, 51);
        drawNumber(g, this.panelX + 76, this.panelY + 96, attackForLevel(MapLoader.getTileAt(3, 0, 5), this.playerLevel), 7, 51);
        drawNumber(g, this.panelX + 76, this.panelY + 118, defenseForLevel(MapLoader.getTileAt(3, 0, 7), this.playerLevel), 7, 51);
        drawNumber(g, this.panelX + 76, this.panelY + 140, agilityForLevel(MapLoader.getTileAt(3, 0, 9), this.playerLevel), 7, 51);
        drawMinusNumber(g, this.panelX + 76, this.panelY + 162, critForLevel(MapLoader.getTileAt(3, 0, 11), this.playerLevel), 7, 51);
        drawNumber(g, this.panelX + 142, this.panelY + 52, this.statBase[0] + this.statBonus[0], 7, 51);
        drawNumber(g, this.panelX + 142, this.panelY + 74, this.statBase[1] + this.statBonus[1], 7, 51);
        drawNumber(g, this.panelX + 142, this.panelY + 96, this.statBase[2] + this.statBonus[2], 7, 51);
        drawNumber(g, this.panelX + 142, this.panelY + 118, this.statBase[3] + this.statBonus[3], 7, 51);
        drawNumber(g, this.panelX + 142, this.panelY + 140, this.statBase[4] + this.statBonus[4], 7, 51);
        drawMinusNumber(g, this.panelX + 142, this.panelY + 162, this.statBase[5] + this.statBonus[5], 7, 51);
        // The bottom number is the experience still needed for the next level, from
        // unitTable.totalExpFor; at level 99 it shows 0.
        if (this.playerLevel == 99) {
            drawNumber(g, this.panelX + 115, this.panelY + 182, 0, 7, 51);
        } else {
            drawNumber(g, this.panelX + 115, this.panelY + 182, this.game.unitTable.totalExpFor(this.playerLevel) - this.playerXp, 7, 51);
        }
        g.setColor(255, 255, 255);
    }

    /**
     * Shows the four upgrade levels, a box around the cursor row, and each row's next price (1000,
     * 3000, 5000, 10000 for levels 1 to 4, nothing at 0 or 5), plus the gold.
     */
    private void drawUpgrade(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 10, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        drawNumber(g, this.panelX + 98, this.panelY + 32, this.upgradeLevels[0], 7, 51);
        drawNumber(g, this.panelX + 98, this.panelY + 54, this.upgradeLevels[1], 7, 51);
        drawNumber(g, this.panelX + 98, this.panelY + 76, this.upgradeLevels[2], 7, 51);
        drawNumber(g, this.panelX + 98, this.panelY + 98, this.upgradeLevels[3], 7, 51);
        g.drawImage(this.uiImages[39], 154 + this.panelX, 34 + this.panelY + GameUtil.scaleValue(this.upgradeCursor, 3, 66), 0);
        if (this.game.textRenderer.isEmpty()) {
            if (this.upgradeCursor == 0) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[0] + 156, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 1) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[1] + 162, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 2) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[2] + 168, 2), 158, 48, false, 0, 16777215);
            } else if (this.upgradeCursor == 3) {
                this.game.textRenderer.setText(Format.getText(this.upgradeLevels[3] + 174, 2), 158, 48, false, 0, 16777215);
            }
            this.textIndex = (byte) 0;
        }
        this.game.textRenderer.paint(g, this.panelX + 6, this.panelY + 124);
        g.setColor(8, 170, 255);
        g.drawRect(22 + this.panelX, 27 + this.panelY + this.upgradeCursor * 22, 18, 18);
        if (this.upgradeLevels[0] == 1) {
            drawNumber(g, this.panelX + 140, this.panelY + 34, 1000, 7, 51);
        } else if (this.upgradeLevels[0] == 2) {
            drawNumber(g, this.panelX + 140, this.panelY + 34, 3000, 7, 51);
        } else if (this.upgradeLevels[0] == 3) {
            drawNumber(g, this.panelX + 140, this.panelY + 34, 5000, 7, 51);
        } else if (this.upgradeLevels[0] == 4) {
            drawNumber(g, this.panelX + 140, this.panelY + 34, 10000, 7, 51);
        }
        if (this.upgradeLevels[1] == 1) {
            drawNumber(g, this.panelX + 140, this.panelY + 56, 1000, 7, 51);
        } else if (this.upgradeLevels[1] == 2) {
            drawNumber(g, this.panelX + 140, this.panelY + 56, 3000, 7, 51);
        } else if (this.upgradeLevels[1] == 3) {
            drawNumber(g, this.panelX + 140, this.panelY + 56, 5000, 7, 51);
        } else if (this.upgradeLevels[1] == 4) {
            drawNumber(g, this.panelX + 140, this.panelY + 56, 10000, 7, 51);
        }
        if (this.upgradeLevels[2] == 1) {
            drawNumber(g, this.panelX + 140, this.panelY + 78, 1000, 7, 51);
        } else if (this.upgradeLevels[2] == 2) {
            drawNumber(g, this.panelX + 140, this.panelY + 78, 3000, 7, 51);
        } else if (this.upgradeLevels[2] == 3) {
            drawNumber(g, this.panelX + 140, this.panelY + 78, 5000, 7, 51);
        } else if (this.upgradeLevels[2] == 4) {
            drawNumber(g, this.panelX + 140, this.panelY + 78, 10000, 7, 51);
        }
        if (this.upgradeLevels[3] == 1) {
            drawNumber(g, this.panelX + 140, this.panelY + 100, 1000, 7, 51);
        } else if (this.upgradeLevels[3] == 2) {
            drawNumber(g, this.panelX + 140, this.panelY + 100, 3000, 7, 51);
        } else if (this.upgradeLevels[3] == 3) {
            drawNumber(g, this.panelX + 140, this.panelY + 100, 5000, 7, 51);
        } else if (this.upgradeLevels[3] == 4) {
            drawNumber(g, this.panelX + 140, this.panelY + 100, 10000, 7, 51);
        }
        drawGold(g, this.panelX + 111, this.panelY + 184);
        scrollText();
        drawMessage(g);
        g.setColor(255, 255, 255);
    }

    // Draws the digits leftwards from x followed by a plus sign.
    private void drawPlusNumber(Graphics g, int x, int y, int num, int step, int imgBase) {
        // Digits are drawn leftwards from x, and glyph 119 goes one step left of the last digit.
        do {
            g.drawImage(this.uiImages[num % 10 + imgBase], x, y, 0);
            x -= step;
        } while ((num /= 10) != 0);
        g.drawImage(this.uiImages[119], x, y, 0);
    }

    /**
     * Rank colours: 1 white, 2 to 4 green, 5 to 7 cyan, 8 and 9 purple, 10 RGB (255, 209, 0) and 0
     * RGB (255, 176, 25). Any other rank, such as 11, keeps the current colour.
     */
    private void setGradeColor(int grade, Graphics g) {
        if (grade == 1) {
            g.setColor(255, 255, 255);
        } else if (grade >= 2 && grade <= 4) {
            g.setColor(0, 255, 0);
        } else if (grade >= 5 && grade <= 7) {
            g.setColor(0, 255, 255);
        } else if (grade >= 8 && grade <= 9) {
            g.setColor(138, 95, 208);
        } else if (grade == 10) {
            g.setColor(255, 209, 0);
        } else if (grade == 0) {
            g.setColor(255, 176, 25);
        }
    }

    /**
     * Glyph 102 at x, digits leftwards from one step before it, then glyph 119 after the last
     * digit: the same pair drawMinusNumber and drawPlusNumber use, combined.
     */
    private void drawBracketNumber(Graphics g, int x, int y, int num, int step, int imgBase) {
        g.drawImage(this.uiImages[102], x, y, 0);
        int digitX = x - step;
        do {
            g.drawImage(this.uiImages[num % 10 + imgBase], digitX, y, 0);
            digitX -= step;
        } while ((num /= 10) != 0);
        g.drawImage(this.uiImages[119], digitX, y, 0);
    }

    /**
     * Lists the five equipped ids with rank number and rank colour, 30 px apart. While
     * subMenuIndex is 1 it also shows the upgrade cost, the level required, and six stat changes.
     */
    private void drawEquip(Graphics g) {
        int textX = this.panelX + 106;
        int textY = this.panelY + 37;
        drawWorld(g);
        this.spriteSet.draw(g, 7, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        drawGold(g, this.panelX + 111, this.panelY + 184);
        g.setColor(8, 170, 255);
        g.drawRect(this.panelX + 50, this.panelY + 23 + this.equipCursor * 30, 112, 28);
        g.setColor(255, 255, 255);
        int slot = 0;
        while (slot < 5) {
            drawNumber(g, this.panelX + 36, this.panelY + 34 + slot * 30, Format.getValue(this.unitSlots[slot], 13), 7, 51);
            setGradeColor(Format.getValue(this.unitSlots[slot], 13), g);
            g.drawString(Format.getText(this.unitSlots[slot], 1), textX, textY - MainCanvas.font.getHeight() / 2, 17);
            g.setColor(255, 255, 255);
            slot++;
            textY += 30;
        }
        if (this.subMenuIndex == 1) {
            // Each change is the successor id's (column 14) stat column minus the current id's,
            // for columns 7 to 12.
            int hpAdd = Format.getValue(Format.getValue(this.unitSlots[this.equipCursor], 14), 7) - Format.getValue(this.unitSlots[this.equipCursor], 7);
            int mpAdd = Format.getValue(Format.getValue(this.unitSlots[this.equipCursor], 14), 8) - Format.getValue(this.unitSlots[this.equipCursor], 8);
            int atkAdd = Format.getValue(Format.getValue(this.unitSlots[this.equipCursor], 14), 9) - Format.getValue(this.unitSlots[this.equipCursor], 9);
            int defAdd = Format.getValue(Format.getValue(this.unitSlots[this.equipCursor], 14), 10) - Format.getValue(this.unitSlots[this.equipCursor], 10);
            int agiAdd = Format.getValue(Format.getValue(this.unitSlots[this.equipCursor], 14), 11) - Format.getValue(this.unitSlots[this.equipCursor], 11);
            int critAdd = Format.getValue(Format.getValue(this.unitSlots[this.equipCursor], 14), 12) - Format.getValue(this.unitSlots[this.equipCursor], 12);
            int cx = MainCanvas.screenWidth / 2 - 55;
            int cy = MainCanvas.screenHeight / 2 - 80;
            this.spriteSet.draw(g, 23, null, cx, cy);
            drawNumber(g, cx + 90, cy + 10, Format.getValue(this.unitSlots[this.equipCursor], 15), 7, 51);
            drawNumber(g, cx + 90, cy + 27, Format.getValue(this.unitSlots[this.equipCursor], 16), 7, 51);
            // Positive changes go through drawPlusNumber (or drawBracketNumber for the last stat);
            // others go through drawNumber (or drawMinusNumber).
            if (hpAdd > 0) {
                drawPlusNumber(g, cx + 90, cy + 44, hpAdd, 7, 51);
            } else {
                drawNumber(g, cx + 90, cy + 44, hpAdd, 7, 51);
            }
            if (mpAdd > 0) {
                drawPlusNumber(g, cx + 90, cy + 61, mpAdd, 7, 51);
            } else {
                drawNumber(g, cx + 90, cy + 61, mpAdd, 7, 51);
            }
            if (atkAdd > 0) {
                drawPlusNumber(g, cx + 90, cy + 78, atkAdd, 7, 51);
            } else {
                drawNumber(g, cx + 90, cy + 78, atkAdd, 7, 51);
            }
            if (defAdd > 0) {
                drawPlusNumber(g, cx + 90, cy + 95, defAdd, 7, 51);
            } else {
                drawNumber(g, cx + 90, cy + 95, defAdd, 7, 51);
            }
            if (agiAdd > 0) {
                drawPlusNumber(g, cx + 90, cy + 112, agiAdd, 7, 51);
            } else {
                drawNumber(g, cx + 90, cy + 112, agiAdd, 7, 51);
            }
            if (critAdd > 0) {
                drawBracketNumber(g, cx + 90, cy + 129, critAdd, 7, 51);
            } else {
                drawMinusNumber(g, cx + 90, cy + 129, critAdd, 7, 51);
            }
        }
        drawMessage(g);
        g.setColor(255, 255, 255);
    }

    /**
     * Lists the active quests 31 px apart with icon 92 when a quest's state is 3 and icon 70
     * otherwise. The description text comes from pauseMenuKey when this panel was opened.
     */
    private void drawQuests(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 14, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        g.drawImage(this.uiImages[39], 154 + this.panelX, 34 + this.panelY + GameUtil.scaleValue(0, 0, 66), 0);
        g.setColor(255, 255, 255);
        if (Board.getActiveCount() > 0) {
            int textY = this.panelY + 37;
            for (int q = 0; q < Board.getActiveCount(); q++) {
                g.drawString(Board.getTitle(q), this.panelX + 64, textY - MainCanvas.font.getHeight() / 2, 17);
                if (Board.getState(Board.getLevel(q)) == 3) {
                    g.drawImage(this.uiImages[92], 129 + this.panelX, 31 + this.panelY + 31 * q, 0);
                } else {
                    g.drawImage(this.uiImages[70], 129 + this.panelX, 31 + this.panelY + 31 * q, 0);
                }
                textY += 31;
            }
            this.game.textRenderer.paint(g, this.panelX + 6, this.panelY + 124);
        }
        scrollText();
    }

    /**
     * Achievement index = goods id - 83; unlocked entries are white and the others grey.
     */
    private void drawBag(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 36, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        g.drawImage(this.uiImages[39], 154 + this.panelX, 34 + this.panelY + GameUtil.scaleValue(this.playerWallet.getScrollRow(), this.playerWallet.getRowCount() - 1, 66), 0);
        for (int row = 0; row < this.playerWallet.rows; row++) {
            for (int col = 0; col < this.playerWallet.columns; col++) {
                int itemId = this.playerWallet.getItemAt(col, row);
                int x = MainCanvas.screenWidth / 2;
                int y = 38 + row * 31 + this.panelY;
                if (this.playerWallet.getCursorRow() == row && this.playerWallet.getCursorColumn() == col) {
                    g.setColor(138, 95, 208);
                    g.fillRect(21 + this.panelX, y - 13, 122, 26);
                }
                if (this.achievements[itemId - 83] == 1) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(150, 148, 146);
                }
                g.drawString(Format.getText(itemId, 1), x, y - MainCanvas.font.getHeight() / 2, 17);
            }
        }
        this.game.textRenderer.paint(g, this.panelX + 6, this.panelY + 124);
        scrollText();
        g.setColor(255, 255, 255);
    }

    /**
     * Achievement index = goods id - 103; unlocked entries get icon 91, and the others icon 70 in
     * grey.
     */
    private void drawAchievements(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 13, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        g.drawImage(this.uiImages[39], 154 + this.panelX, 34 + this.panelY + GameUtil.scaleValue(this.playerWallet.getScrollRow(), this.playerWallet.getRowCount() - 1, 66), 0);
        for (int row = 0; row < this.playerWallet.rows; row++) {
            for (int col = 0; col < this.playerWallet.columns; col++) {
                int itemId = this.playerWallet.getItemAt(col, row);
                int x = this.panelX + 64;
                int y = 38 + row * 31 + this.panelY;
                if (this.playerWallet.getCursorRow() == row && this.playerWallet.getCursorColumn() == col) {
                    g.setColor(8, 170, 255);
                    g.drawRect(4 + this.panelX, y - 16, 120, 30);
                }
                if (this.achievements[itemId - 83 - 20] == 1) {
                    g.drawImage(this.uiImages[91], 139 + this.panelX, y, 3);
                    g.setColor(255, 255, 255);
                } else {
                    g.drawImage(this.uiImages[70], 139 + this.panelX, y, 3);
                    g.setColor(150, 148, 146);
                }
                g.drawString(Format.getText(itemId, 1), x, y - MainCanvas.font.getHeight() / 2, 17);
            }
        }
        this.game.textRenderer.paint(g, this.panelX + 6, this.panelY + 124);
        scrollText();
        g.setColor(255, 255, 255);
    }

    /**
     * Shows each skill's rank (column 13), and its price (column 15) only while the rank is below
     * 4. In confirm mode a box shows the gain: column 7 for skill 0 and column 8 for skill 1,
     * successor minus current.
     */
    private void drawSkills(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 8, null, this.panelX, this.panelY);
        drawNumber(g, this.panelX + 143, this.panelY + 9, this.playerLevel, 7, 51);
        g.drawImage(this.uiImages[39], 154 + this.panelX, 34 + this.panelY + GameUtil.scaleValue(this.skillCursor, 1, 66), 0);
        drawGold(g, this.panelX + 111, this.panelY + 184);
        g.setColor(8, 170, 255);
        g.drawRect(this.panelX + 22, this.panelY + 27 + this.skillCursor * 32, 18, 18);
        drawNumber(g, this.panelX + 100, this.panelY + 32, Format.getValue(skillLevels[0], 13), 7, 51);
        drawNumber(g, this.panelX + 100, this.panelY + 64, Format.getValue(skillLevels[1], 13), 7, 51);
        if (Format.getValue(skillLevels[0], 13) < 4) {
            drawNumber(g, this.panelX + 140, this.panelY + 32, Format.getValue(skillLevels[0], 15), 7, 51);
        }
        if (Format.getValue(skillLevels[1], 13) < 4) {
            drawNumber(g, this.panelX + 140, this.panelY + 64, Format.getValue(skillLevels[1], 15), 7, 51);
        }
        g.setColor(255, 255, 255);
        if (this.skillConfirm == 1) {
            int gain;
            if (this.skillCursor == 0) {
                gain = Format.getValue(Format.getValue(skillLevels[this.skillCursor], 14), 7) - Format.getValue(skillLevels[this.skillCursor], 7);
            } else {
                gain = Format.getValue(Format.getValue(skillLevels[this.skillCursor], 14), 8) - Format.getValue(skillLevels[this.skillCursor], 8);
            }
            this.spriteSet.draw(g, 41, null, MainCanvas.screenWidth / 2 - 45, MainCanvas.screenHeight / 2 - 45);
            drawMinusNumber(g, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 10, gain, 7, 51);
        } else {
            if (this.game.textRenderer.isEmpty()) {
                this.game.textRenderer.setText(Format.getText(skillLevels[this.skillCursor], 2), 158, 48, false, 0, 16777215);
            }
            this.game.textRenderer.paint(g, this.panelX + 6, this.panelY + 124);
            scrollText();
        }
        drawMessage(g);
    }

    /**
     * Shows titles 32 and 33 and the arena score centred on the screen.
     */
    private void drawArenaScore(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 40, null, this.panelX, this.panelY);
        g.setColor(255, 255, 255);
        g.drawString(itemNames[32], MainCanvas.screenWidth >> 1, this.panelY + 5, 17);
        g.drawString(itemNames[33], this.panelX + 5, this.panelY + 5 + MainCanvas.font.getHeight(), 0);
        g.drawString(new StringBuffer().append("").append(scoreValue).toString(), MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 17);
    }

    /**
     * Backdrop and text for offer modes 17 to 27. A pending exit request is carried out here.
     * BattleUnit hold and cycling are cleared every frame, so the hero's input state is reset
     * while the box is up.
     */
    private void drawMessageBox(Graphics g) {
        drawWorld(g);
        this.spriteSet.draw(g, 40, null, this.panelX, this.panelY);
        this.game.textRenderer.paint(g, MainCanvas.screenWidth / 2 - 85 + 5, MainCanvas.screenHeight / 2 - 100 + 5);
        if (this.exitRequested) {
            this.exitRequested = false;
            fadeToMenu();
        }
        if (BattleUnit.holding) {
            BattleUnit.holding = false;
        }
        if (BattleUnit.cycling) {
            BattleUnit.cycling = false;
        }
    }

    public void drawSoundMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("\u97f3\u4e50\u8bbe\u7f6e", MainCanvas.screenWidth >> 1, 20, 17);
        if (!MainCanvas.musicEnabled) {
            g.drawString("\u00c2m thanh: Off", MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 17);
        } else {
            g.drawString("\u00c2m thanh: On", MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 17);
        }
        // Soft-key labels come from MainCanvas.drawSoftKeys with ids 6 and 1.
        MainCanvas.drawSoftKeys(g, (byte) 6, (byte) 1, 16777215);
    }

    /**
     * The help text (entry 43) is laid out to leave room for the title above and the page
     * indicator below, and is rebuilt only after a clear, such as when mainMenuKey opens help.
     */
    public void drawHelp(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("\u6e38\u620f\u5e2e\u52a9", MainCanvas.screenWidth >> 1, 10, 17);
        if (this.game.textRenderer.isEmpty()) {
            this.game.textRenderer.setText(itemNames[43], MainCanvas.screenWidth - 40, MainCanvas.screenHeight - 30 - MainCanvas.font.getHeight() - 10, false, 0, 16777215);
        }
        this.game.textRenderer.paint(g, 20, 10 + MainCanvas.font.getHeight());
        if (this.game.textRenderer.getPageCount() > 1) {
            g.drawString(new StringBuffer().append(this.game.textRenderer.getPage()).append(" / ").append(this.game.textRenderer.getPageCount()).toString(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 25, 17);
        }
        MainCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 16777215);
    }

    private void drawQuitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("Cho d\u00f9 trong tr\u00f2 ch\u01a1i", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 33);
        MainCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 16777215);
    }

    /**
     * game.paint draws first, then the screen for screenMode, and drawFadeIn last, so the reveal
     * covers whichever screen is showing.
     */
    public void paint(Graphics g) {
        this.game.paint(g);
        switch (screenMode) {
            case 0:
                drawGame(g);
                break;
            case 1:
                drawMainMenu(g);
                break;
            case 2:
                drawPauseMenu(g);
                break;
            case 3:
                drawFadeOut(g);
                break;
            case 4:
                drawSkills(g);
                break;
            case 7:
                drawHelp(g);
                break;
            case 8:
                drawShop(g);
                break;
            case 9:
                drawStatus(g);
                break;
            case 10:
                drawBag(g);
                break;
            case 11:
                drawEquip(g);
                break;
            case 12:
                drawUpgrade(g);
                break;
            case 13:
                drawQuests(g);
                break;
            case 14:
                drawAchievements(g);
                break;
            case 16:
                drawArenaScore(g);
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                drawMessageBox(g);
                break;
            case 28:
                drawSoundMenu(g);
                break;
            case 29:
                drawQuitConfirm(g);
                break;
            default:
                break;
        }
        drawFadeIn(g);
    }

    /**
     * Squares start at full cell size 16 and stripes at 32, the sizes the fade-outs end at, so the
     * reveal begins fully covered.
     */
    public void startFadeIn() {
        this.transitionRunning = true;
        this.fadeStep = (byte) 16;
        this.transitionTicks = 0;
        if (this.transitionType == 1) {
            this.fadeStep = (byte) 32;
        }
    }

    public void fadeToMenu() {
        this.fadeStep = (byte) 0;
        screenMode = (byte) 3;
        this.nextState = 2;
    }

    public void fadeToScene() {
        transitionActive = true;
        this.fadeStep = (byte) 0;
        screenMode = (byte) 3;
        this.nextState = 3;
    }

    /**
     * Draws a square of side fadeStep centred in each 16 px cell. It holds for 11 frames, then
     * shrinks by 2 per frame (16, 14, ..., 0), and ends when the size goes below 0, clearing
     * transitionActive.
     */
    private void fadeInSquares(Graphics g) {
        for (int x = 0; x <= MainCanvas.screenWidth / 16; x++) {
            for (int y = 0; y <= MainCanvas.screenHeight / 16; y++) {
                g.fillRect(8 + x * 16 - this.fadeStep / 2, 8 + y * 16 - this.fadeStep / 2, this.fadeStep, this.fadeStep);
            }
        }
        if (this.transitionTicks > 10) {
            this.fadeStep -= 2;
        }
        if (this.fadeStep < 0) {
            this.fadeStep = (byte) 0;
            transitionActive = false;
            this.transitionRunning = false;
        }
        this.transitionTicks++;
    }

    /**
     * Column x is filled from the right edge, fadeStep - x px wide, while fadeStep - 8 > x. E.g.
     * at 32, columns 0 to 23 are drawn and column 5 is 27 px wide. After 11 frames it shrinks by 1
     * per frame until 0.
     */
    private void fadeInStripes(Graphics g) {
        for (int x = 0; x < MainCanvas.screenWidth / 16; x++) {
            if (this.fadeStep - 8 > x) {
                g.fillRect(MainCanvas.screenWidth - x * 16 - 16, 0, this.fadeStep - x, MainCanvas.screenHeight);
            }
        }
        if (this.transitionTicks > 10) {
            this.fadeStep--;
        }
        if (this.fadeStep <= 0) {
            transitionActive = false;
            this.transitionRunning = false;
        }
        this.transitionTicks++;
    }

    /**
     * Draws nothing unless startFadeIn has armed it. The clip is reset to the full screen so
     * earlier clipped drawing cannot hide the cover.
     */
    private void drawFadeIn(Graphics g) {
        if (!this.transitionRunning) {
            return;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        switch (this.transitionType) {
            case 0:
                fadeInSquares(g);
                break;
            case 1:
                fadeInStripes(g);
                break;
            default:
                break;
        }
    }

    /**
     * Grows the cell squares by 2 per frame from 0. After 16 is drawn the size passes 16, and
     * MainCanvas.setState switches to nextState, nine frames in all.
     */
    private void fadeOutSquares(Graphics g) {
        for (int x = 0; x <= MainCanvas.screenWidth / 16; x++) {
            for (int y = 0; y <= MainCanvas.screenHeight / 16; y++) {
                g.fillRect(8 + x * 16 - this.fadeStep / 2, 8 + y * 16 - this.fadeStep / 2, this.fadeStep, this.fadeStep);
            }
        }
        this.fadeStep += 2;
        if (this.fadeStep > 16) {
            this.fadeStep = (byte) 0;
            this.transitionRunning = false;
            MainCanvas.setState((byte) this.nextState);
        }
    }

    /**
     * Same stripe pattern as the fade-in, but growing by 1 per frame; at 32 it hands control to
     * nextState.
     */
    private void fadeOutStripes(Graphics g) {
        for (int x = 0; x < MainCanvas.screenWidth / 16; x++) {
            if (this.fadeStep - 8 > x) {
                g.fillRect(MainCanvas.screenWidth - x * 16 - 16, 0, this.fadeStep - x, MainCanvas.screenHeight);
            }
        }
        this.fadeStep++;
        if (this.fadeStep >= 32) {
            this.fadeStep = (byte) 0;
            this.transitionRunning = false;
            MainCanvas.setState((byte) this.nextState);
        }
    }

    /**
     * Painted for screenMode 3 after fadeToMenu or fadeToScene set fadeStep to 0.
     */
    private void drawFadeOut(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        switch (this.transitionType) {
            case 0:
                fadeOutSquares(g);
                break;
            case 1:
                fadeOutStripes(g);
                break;
            default:
                break;
        }
    }

    /**
     * Only sets constants and the canvas link; all arrays and loaders wait for init.
     */
    public GameScreen(MainCanvas game) {
        this.slotLimit = (byte) 5;
        this.firstRunDone = false;
        this.keyDash = (byte) 45;
        this.keyDot = (byte) 46;
        this.key5 = (byte) 53;
        this.key6 = (byte) 54;
        this.key7 = (byte) 55;
        this.cellSpan = (byte) 16;
        this.fontGap = (byte) 12;
        this.bannerFrames = new byte[]{24, 24, 24, 53, 53, 53, 53, 53, 53, 53, 53};
        this.maxUpgradeIndex = (byte) 4;
        this.caseLimit = (byte) 10;
        this.TIER1_COST = 1000;
        this.TIER2_COST = 3000;
        this.TIER3_COST = 5000;
        this.TIER4_COST = 10000;
        this.rowsCount = (byte) 5;
        this.speedLevel = (byte) 2;
        this.MAX_TIER = (byte) 4;
        this.fadeMax = (byte) 16;
        this.fadeStep = (byte) 0;
        this.transitionRunning = false;
        this.transitionTicks = 0;
        this.nextState = 0;
        this.menuDelay = (byte) 20;
        this.itemBase = (byte) 83;
        this.achievementCount = (byte) 20;
        this.panelW = 170;
        this.panelH = 200;
        // Subtraction binds tighter than the shift, so the panel is centred: a width of 240 gives
        // (240 - 170) >> 1 = 35.
        this.panelX = MainCanvas.screenWidth - 170 >> 1;
        this.panelY = MainCanvas.screenHeight - 200 >> 1;
        this.MAX_STAT = 99;
        this.MAX_DISPLAY = 9999;
        this.MAX_COUNT = 99;
        this.barHeight = (byte) 30;
        this.iconSize = (byte) 20;
        this.bottomBarH = (byte) 30;
        this.SCROLL_STEP = (byte) 20;
        this.game = game;
    }

    public void release() {
        this.game = null;
    }

    /**
     * statBonus[k] is the sum of Format column 7 + k over the five equipped ids, for k 0 to 5.
     */
    private void recalcStats() {
        this.statBonus[0] = Format.getValue(this.unitSlots[0], 7) + Format.getValue(this.unitSlots[1], 7) + Format.getValue(this.unitSlots[2], 7) + Format.getValue(this.unitSlots[3], 7)
                + Format.getValue(this.unitSlots[4], 7);
        this.statBonus[1] = Format.getValue(this.unitSlots[0], 8) + Format.getValue(this.unitSlots[1], 8) + Format.getValue(this.unitSlots[2], 8) + Format.getValue(this.unitSlots[3], 8)
                + Format.getValue(this.unitSlots[4], 8);
        this.statBonus[2] = Format.getValue(this.unitSlots[0], 9) + Format.getValue(this.unitSlots[1], 9) + Format.getValue(this.unitSlots[2], 9) + Format.getValue(this.unitSlots[3], 9)
                + Format.getValue(this.unitSlots[4], 9);
        this.statBonus[3] = Format.getValue(this.unitSlots[0], 10) + Format.getValue(this.unitSlots[1], 10) + Format.getValue(this.unitSlots[2], 10)
                + Format.getValue(this.unitSlots[3], 10) + Format.getValue(this.unitSlots[4], 10);
        this.statBonus[4] = Format.getValue(this.unitSlots[0], 11) + Format.getValue(this.unitSlots[1], 11) + Format.getValue(this.unitSlots[2], 11)
                + Format.getValue(this.unitSlots[3], 11) + Format.getValue(this.unitSlots[4], 11);
        this.statBonus[5] = Format.getValue(this.unitSlots[0], 12) + Format.getValue(this.unitSlots[1], 12) + Format.getValue(this.unitSlots[2], 12)
                + Format.getValue(this.unitSlots[3], 12) + Format.getValue(this.unitSlots[4], 12);
    }

    /**
     * Also restarts the 21-frame display count, so a new strike gets its full time.
     */
    public void setStrike(boolean on, int x, int y) {
        this.strikeOn = on;
        this.strikeX = x;
        this.strikeY = y;
        this.wipeFrame = 0;
    }

    /**
     * Four nested columns 26, 22, 18 and 12 px wide, from the top of the view down to the strike
     * point, shifted by the view offset.
     */
    private void drawStrike(Graphics g) {
        if (this.strikeOn) {
            g.setColor(73, 37, 175);
            g.fillRect(this.strikeX - 13 - MapView.getViewX(), 0, 26, this.strikeY - MapView.getViewY());
            g.setColor(81, 104, 244);
            g.fillRect(this.strikeX - 11 - MapView.getViewX(), 0, 22, this.strikeY - MapView.getViewY());
            g.setColor(174, 254, 255);
            g.fillRect(this.strikeX - 9 - MapView.getViewX(), 0, 18, this.strikeY - MapView.getViewY());
            g.setColor(255, 255, 255);
            g.fillRect(this.strikeX - 6 - MapView.getViewX(), 0, 12, this.strikeY - MapView.getViewY());
            if (++this.wipeFrame > 20) {
                this.wipeFrame = 0;
                setStrike(false, 0, 0);
            }
        }
    }

    /**
     * Adds a goods id's stat columns 7 to 12 to statBase for good and recomputes the maxima; the
     * current gauge values are left as they are.
     */
    public void addBaseStats(int goodsId) {
        this.statBase[0] += Format.getValue(goodsId, 7);
        this.statBase[1] += Format.getValue(goodsId, 8);
        this.statBase[2] += Format.getValue(goodsId, 9);
        this.statBase[3] += Format.getValue(goodsId, 10);
        this.statBase[4] += Format.getValue(goodsId, 11);
        this.statBase[5] += Format.getValue(goodsId, 12);
        recomputeStats(this.playerLevel);
    }

    /**
     * A full-width bar (20 px margins) shown for 21 frames after barVisible is set; it reads
     * barIndex's values.
     */
    private void drawEnemyBar(Graphics g) {
        if (barVisible) {
            g.setColor(192, 192, 192);
            g.fillRect(20, 10, MainCanvas.screenWidth - 40, 5);
            g.setColor(255, 0, 0);
            g.fillRect(20, 10, GameUtil.scaleValue(this.barCurrent[this.barIndex], this.barMax[this.barIndex], MainCanvas.screenWidth - 40), 5);
            g.setColor(255, 255, 255);
            if (++barTimer > 20) {
                barTimer = 0;
                barVisible = false;
            }
        }
    }

    /**
     * Each hit restarts the 21-frame timeout and picks a new jitter, so a combo grows only while
     * hits come less than 21 frames apart.
     */
    public void addCombo() {
        this.comboCount++;
        this.comboTimer = 0;
        this.comboVisible = true;
        this.comboOffsetX = GameUtil.approach(0, 20);
        this.comboOffsetY = GameUtil.approach(0, 20);
        if (this.comboCount == 300) {
            unlockAchievement(9);
        }
    }

    /**
     * Digits use the glyphs at 104 with the given step; image 114 goes 43 px left of the last
     * digit and 18 px up.
     */
    private void drawComboNumber(int x, int y, int num, int step, int imgBase, Graphics g) {
        do {
            g.drawImage(this.uiImages[num % 10 + imgBase], x, y, 0);
            x -= step;
        } while ((num /= 10) != 0);
        x -= 43;
        g.drawImage(this.uiImages[114], x, y - 18, 0);
    }

    private void drawCombo(Graphics g) {
        if (this.comboVisible) {
            drawComboNumber(MainCanvas.screenWidth - 10 - this.comboOffsetX, MainCanvas.screenHeight / 4 + this.comboOffsetY, this.comboCount, 8, 104, g);
            if (++this.comboTimer > 20) {
                this.comboTimer = 0;
                this.comboCount = 0;
                this.comboVisible = false;
            }
        }
    }

    /**
     * Sets the current values of both gauges (fields 0 and 2) to their maxima (12 and 13); call it
     * after recomputeStats when the gauges should start full.
     */
    public void refill() {
        MapLoader.setTileAt(3, 0, 0, MapLoader.getTileAt(3, 0, 12));
        MapLoader.setTileAt(3, 0, 2, MapLoader.getTileAt(3, 0, 13));
    }

    /**
     * Marks the achievement and adds goods id 83 + idx's stat columns to statBase. It does not
     * check whether the achievement was already set; unlockAchievement makes that check before
     * calling.
     */
    private void grantAchievementStats(int idx) {
        int goodsId = 83 + idx;
        this.achievements[idx] = (byte) 1;
        this.statBase[0] += Format.getValue(goodsId, 7);
        this.statBase[1] += Format.getValue(goodsId, 8);
        this.statBase[2] += Format.getValue(goodsId, 9);
        this.statBase[3] += Format.getValue(goodsId, 10);
        this.statBase[4] += Format.getValue(goodsId, 11);
        this.statBase[5] += Format.getValue(goodsId, 12);
    }

    /**
     * Same six-column addition as addBaseStats, but into itemCounts, which save() writes with the
     * flags to record 2.
     */
    public void addItemStats(int goodsId) {
        this.itemCounts[0] += Format.getValue(goodsId, 7);
        this.itemCounts[1] += Format.getValue(goodsId, 8);
        this.itemCounts[2] += Format.getValue(goodsId, 9);
        this.itemCounts[3] += Format.getValue(goodsId, 10);
        this.itemCounts[4] += Format.getValue(goodsId, 11);
        this.itemCounts[5] += Format.getValue(goodsId, 12);
        recomputeStats(this.playerLevel);
    }

    /**
     * Per-level growth from the stored base: +10, +5, +2, +1 and +1 per level above 1, with the
     * last stat flat. E.g. level 10 adds 90 to the first.
     */
    private int hpForLevel(int base, int level) {
        return base + (level - 1) * (10 + 0);
    }

    private int mpForLevel(int base, int level) {
        return base + (level - 1) * (5 + 0);
    }

    private int attackForLevel(int base, int level) {
        return base + (level - 1) * (2 + 0);
    }

    private int defenseForLevel(int base, int level) {
        return base + (level - 1) * (1 + 0);
    }

    private int agilityForLevel(int base, int level) {
        return base + (level - 1) * (1 + 0);
    }

    private int critForLevel(int base, int level) {
        return base + 0;
    }

    /**
     * Each maximum is the level-based value + statBase + statBonus + itemCounts, capped at 9999
     * (99 for the last). E.g. base 100 at level 5 with 20 + 30 + 0 gives 190. The results go into
     * fields 12, 13, 4, 6, 8 and 10.
     */
    void recomputeStats(byte level) {
        int totalHp = hpForLevel(MapLoader.getTileAt(3, 0, 1), this.playerLevel) + this.statBase[0] + this.statBonus[0] + this.itemCounts[0];
        int totalMp = mpForLevel(MapLoader.getTileAt(3, 0, 3), this.playerLevel) + this.statBase[1] + this.statBonus[1] + this.itemCounts[1];
        int totalAtk = attackForLevel(MapLoader.getTileAt(3, 0, 5), this.playerLevel) + this.statBase[2] + this.statBonus[2] + this.itemCounts[2];
        int totalDef = defenseForLevel(MapLoader.getTileAt(3, 0, 7), this.playerLevel) + this.statBase[3] + this.statBonus[3] + this.itemCounts[3];
        int totalAgi = agilityForLevel(MapLoader.getTileAt(3, 0, 9), this.playerLevel) + this.statBase[4] + this.statBonus[4] + this.itemCounts[4];
        int totalCrit = critForLevel(MapLoader.getTileAt(3, 0, 11), this.playerLevel) + this.statBase[5] + this.statBonus[5] + this.itemCounts[5];
        if (totalHp > 9999) {
            totalHp = 9999;
        }
        if (totalMp > 9999) {
            totalMp = 9999;
        }
        if (totalAtk > 9999) {
            totalAtk = 9999;
        }
        if (totalDef > 9999) {
            totalDef = 9999;
        }
        if (totalAgi > 9999) {
            totalAgi = 9999;
        }
        if (totalCrit > 99) {
            totalCrit = 99;
        }
        MapLoader.setTileAt(3, 0, 12, totalHp);
        MapLoader.setTileAt(3, 0, 13, totalMp);
        MapLoader.setTileAt(3, 0, 4, totalAtk);
        MapLoader.setTileAt(3, 0, 6, totalDef);
        MapLoader.setTileAt(3, 0, 8, totalAgi);
        MapLoader.setTileAt(3, 0, 10, totalCrit);
    }

    /**
     * Skips achievements already set. Otherwise it puts the achievement's text (id 103 + idx) into
     * message slot 42 so the toast names it, adds its stats and rebuilds the maxima.
     */
    public void unlockAchievement(int idx) {
        if (this.achievements[idx] == 0) {
            itemNames[42] = Format.getText(103 + idx, 1);
            grantAchievementStats(idx);
            recomputeStats(this.playerLevel);
            showMessage(42);
        }
    }

    /**
     * On seven maps, the hero's position entering a fixed rectangle spawns a set of enemies with
     * full bars. It records their count in roomPhase and sets items 300 and 301 to state 2, once
     * per map load.
     */
    private void spawnAmbush() {
        if (!this.roomDone) {
            int enemyId;
            if (this.currentMap == 3) {
                if (MapLoader.rectOverlaps(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0), 541, 221, 273, 97)) {
                    enemyId = this.game.unitTable.spawn(608, 319, (short) 3, (byte) 20, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(656, 319, (short) 3, (byte) 20, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(704, 319, (short) 3, (byte) 20, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(784, 319, (short) 3, (byte) 20, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    this.roomPhase = (byte) 4;
                    this.roomDone = true;
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 300), 2, 0);
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 301), 2, 0);
                }
            } else if (this.currentMap == 14) {
                if (MapLoader.rectOverlaps(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0), 334, 300, 304, 97)) {
                    enemyId = this.game.unitTable.spawn(352, 399, (short) 3, (byte) 21, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(496, 399, (short) 3, (byte) 21, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(528, 399, (short) 3, (byte) 21, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(560, 399, (short) 3, (byte) 21, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(624, 399, (short) 3, (byte) 21, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(400, 399, (short) 3, (byte) 21, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    this.roomPhase = (byte) 6;
                    this.roomDone = true;
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 300), 2, 0);
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 301), 2, 0);
                }
            } else if (this.currentMap == 22) {
                if (MapLoader.rectOverlaps(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0), 350, 189, 400, 224)) {
                    enemyId = this.game.unitTable.spawn(448, 415, (short) 3, (byte) 22, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(528, 415, (short) 3, (byte) 22, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(592, 415, (short) 3, (byte) 22, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(656, 415, (short) 3, (byte) 22, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    this.roomPhase = (byte) 4;
                    this.roomDone = true;
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 300), 2, 0);
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 301), 2, 0);
                }
            } else if (this.currentMap == 39) {
                if (MapLoader.rectOverlaps(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0), 350, 190, 400, 225)) {
                    enemyId = this.game.unitTable.spawn(544, 415, (short) 4, (byte) 0, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(496, 415, (short) 3, (byte) 23, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(608, 415, (short) 3, (byte) 23, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(432, 415, (short) 3, (byte) 23, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(672, 415, (short) 3, (byte) 23, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    this.roomPhase = (byte) 5;
                    this.roomDone = true;
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 300), 2, 0);
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 301), 2, 0);
                }
            } else if (this.currentMap == 43) {
                if (MapLoader.rectOverlaps(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0), 350, 189, 400, 224)) {
                    enemyId = this.game.unitTable.spawn(544, 415, (short) 4, (byte) 1, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(448, 415, (short) 4, (byte) 1, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(640, 415, (short) 4, (byte) 1, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    this.roomPhase = (byte) 3;
                    this.roomDone = true;
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 300), 2, 0);
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 301), 2, 0);
                }
            } else if (this.currentMap == 44) {
                if (MapLoader.rectOverlaps(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0), 350, 300, 305, 150)) {
                    enemyId = this.game.unitTable.spawn(464, 352, (short) 1, (byte) 8, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(560, 352, (short) 1, (byte) 8, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(320, 352, (short) 1, (byte) 8, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(384, 352, (short) 1, (byte) 8, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(640, 352, (short) 1, (byte) 8, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    enemyId = this.game.unitTable.spawn(704, 352, (short) 1, (byte) 8, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                    MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                    initEnemyBar(enemyId);
                    this.roomPhase = (byte) 6;
                    this.roomDone = true;
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 300), 2, 0);
                    this.game.itemTable.setState(this.game.itemTable.indexOf((short) 301), 2, 0);
                }
            } else if (this.currentMap == 51 && MapLoader.rectOverlaps(this.game.hudLayer.getX(0), this.game.hudLayer.getY(0), 350, 190, 400, 225)) {
                enemyId = this.game.unitTable.spawn(492, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                enemyId = this.game.unitTable.spawn(544, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                enemyId = this.game.unitTable.spawn(496, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                enemyId = this.game.unitTable.spawn(592, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                enemyId = this.game.unitTable.spawn(448, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                enemyId = this.game.unitTable.spawn(640, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                enemyId = this.game.unitTable.spawn(400, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                enemyId = this.game.unitTable.spawn(688, 415, (short) 3, (byte) 24, (byte) 0, GameUtil.approach(0, 2) == 0, "", (byte) 0, (byte) 0, (byte) 0, (short) 91);
                MapLoader.refreshTile(this.game.unitTable, 1, enemyId);
                initEnemyBar(enemyId);
                this.roomPhase = (byte) 8;
                this.roomDone = true;
                this.game.itemTable.setState(this.game.itemTable.indexOf((short) 300), 2, 0);
                this.game.itemTable.setState(this.game.itemTable.indexOf((short) 301), 2, 0);
            }
        }
    }

    /**
     * Copies the unit's field 1 into both bar values. Kinds 5 and 6 are scaled by 10000 (e.g. 50
     * becomes 500000), which leaves the full-bar ratio unchanged.
     */
    public void initEnemyBar(int idx) {
        if (this.game.unitTable.getKind(idx) != 5 && this.game.unitTable.getKind(idx) != 6) {
            this.barCurrent[idx] = MapLoader.getTileAt(1, idx, 1);
            this.barMax[idx] = MapLoader.getTileAt(1, idx, 1);
        } else {
            this.barCurrent[idx] = MapLoader.getTileAt(1, idx, 1) * 10000;
            this.barMax[idx] = MapLoader.getTileAt(1, idx, 1) * 10000;
        }
    }

    /**
     * The kind is kept for gameKey's '#' check, and message 40 is shown.
     */
    public void showPrompt(byte kind) {
        this.promptKind = kind;
        showMessage(40);
    }

    public void showQuestBanner() {
        this.shakeSource = (byte) 0;
        this.pendingDialog = true;
    }

    /**
     * Draws text 19 followed by the first quest's title above the bottom bar (anchor 36 is
     * BOTTOM|LEFT), switching between red and yellow each frame. It ends after 30 frames, or at
     * once when no quest is active.
     */
    private void drawQuestBanner(Graphics g) {
        if (this.pendingDialog) {
            if (Board.getActiveCount() > 0) {
                this.blinkOn = !this.blinkOn;
                if (this.blinkOn) {
                    g.setColor(255, 0, 0);
                } else {
                    g.setColor(255, 255, 0);
                }
                g.drawString(new StringBuffer().append(itemNames[19]).append(Board.getTitle(0)).toString(), 0, BAR_BASE, 36);
                if (++this.shakeSource >= 30) {
                    this.shakeSource = (byte) 0;
                    this.pendingDialog = false;
                }
            } else {
                this.shakeSource = (byte) 0;
                this.pendingDialog = false;
            }
        }
    }

    /**
     * Fills slot effectIndex and advances it; the index goes back to 0 when it reaches 19, so new
     * numbers overwrite earlier slots.
     */
    public void addDamageNumber(int value, int style, int target, int owner, Actor tiles) {
        this.effects[effectIndex][0] = 1;
        this.effects[effectIndex][1] = target;
        this.effects[effectIndex][3] = value;
        this.effects[effectIndex][4] = style;
        this.effects[effectIndex][6] = owner;
        // Style 1 gets an x spread across the actor's width and a fixed lift of 20 to 30 px; other
        // styles get an x jitter of -10 to 5 and no lift.
        if (style == 1) {
            this.effects[effectIndex][2] = GameUtil.approach(-(tiles.getWidth(target) >> 1), tiles.getWidth(target) >> 1);
            this.effects[effectIndex][7] = GameUtil.approach(20, 30);
        } else {
            this.effects[effectIndex][2] = GameUtil.approach(-10, 5);
            this.effects[effectIndex][7] = 0;
        }
        effectIndex++;
        if (effectIndex >= 19) {
            effectIndex = (byte) 0;
        }
    }

    /**
     * Right-aligned at x: e.g. 305 with step 7 from x 100 puts 5 at 100, 0 at 93 and 3 at 86, and
     * 0 still draws one digit.
     */
    private void drawNumber(Graphics g, int x, int y, int num, int step, int imgBase) {
        do {
            g.drawImage(this.uiImages[num % 10 + imgBase], x, y, 0);
            x -= step;
        } while ((num /= 10) != 0);
    }

    /**
     * Style 1 stays at its fixed lift ([7]), while styles 0 and 2 rise by [5], which grows 4 per
     * frame. A slot is freed once [5] passes 20, six frames after it starts. Owner 3 reads
     * positions from hudLayer, and any other owner from unitTable.
     */
    public void drawDamageNumbers(Graphics g) {
        for (int i = 0; i < 20; i++) {
            if (this.effects[i][0] == 1) {
                if (this.effects[i][4] == 1) {
                    if (this.effects[i][6] == 3) {
                        drawNumber(g, this.game.hudLayer.getX(this.effects[i][1]) + this.effects[i][2] - MapView.getViewX(),
                                this.game.hudLayer.getY(this.effects[i][1]) - this.game.hudLayer.getHeight(this.effects[i][1]) - this.effects[i][7] - MapView.getViewY(), this.effects[i][3], 8, 104);
                    } else {
                        drawNumber(g, this.game.unitTable.getX(this.effects[i][1]) + this.effects[i][2] - MapView.getViewX(),
                                this.game.unitTable.getY(this.effects[i][1]) - this.game.unitTable.getHeight(this.effects[i][1]) - this.effects[i][7] - MapView.getViewY(), this.effects[i][3], 8, 104);
                    }
                } else if (this.effects[i][4] == 0) {
                    if (this.effects[i][6] == 3) {
                        drawNumber(g, this.game.hudLayer.getX(this.effects[i][1]) + this.effects[i][2] - MapView.getViewX(),
                                this.game.hudLayer.getY(this.effects[i][1]) - this.game.hudLayer.getHeight(this.effects[i][1]) - this.effects[i][5] - MapView.getViewY(), this.effects[i][3], 8, 51);
                    } else {
                        drawNumber(g, this.game.unitTable.getX(this.effects[i][1]) + this.effects[i][2] - MapView.getViewX(),
                                this.game.unitTable.getY(this.effects[i][1]) - this.game.unitTable.getHeight(this.effects[i][1]) - this.effects[i][5] - MapView.getViewY(), this.effects[i][3], 8, 51);
                    }
                } else if (this.effects[i][4] == 2) {
                    drawNumber(g, this.game.hudLayer.getX(this.effects[i][1]) + this.effects[i][2] - MapView.getViewX(),
                            this.game.hudLayer.getY(this.effects[i][1]) - this.game.hudLayer.getHeight(this.effects[i][1]) - this.effects[i][5] - MapView.getViewY(), this.effects[i][3], 3, 40);
                }
                this.effects[i][5] += 4;
                if (this.effects[i][5] > 20) {
                    this.effects[i][5] = 0;
                    this.effects[i][0] = 0;
                }
            }
        }
    }

    /**
     * Static, so any class can raise a message. A new id replaces the current one and restarts its
     * 20 frames.
     */
    public static void showMessage(int id) {
        messageVisible = true;
        messageId = id;
        messageTimer = (byte) 0;
    }

    /**
     * Draws the current message in a black 30 px strip at the top; it hides after 20 frames.
     */
    private void drawMessage(Graphics g) {
        if (messageVisible) {
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, 30);
            g.setColor(255, 255, 255);
            g.drawString(itemNames[messageId], MainCanvas.screenWidth >> 1, 15 - (MainCanvas.font.getHeight() >> 1), 17);
            if (++messageTimer >= 20) {
                messageTimer = (byte) 0;
                messageVisible = false;
            }
        }
    }
}
