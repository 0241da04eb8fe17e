import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Splash, music question, title, main menu and their sub-screens; paint() and handleKey() dispatch
 * on the same state byte, so each state constant needs a case in both.
 */
public class MenuScreen {

    Image[] menuImages;
    /** Cleared whenever the splash timer advances. */
    Image splashImage;
    Image musicOnImage;
    Image musicOffImage;
    Image mainBackground;

    /** Number of splash periods that have elapsed. */
    private byte splashTimer;
    private final boolean locked = false;

    /** Main menu cursor index in {@link #menuOrder} (not raw menu id). */
    public byte selectedIndex;
    /**
     * Menu ids in display order, built in initialize(); painting the main menu and moving its
     * cursor both need it set.
     */
    private byte[] menuOrder;

    /** Title pulse phase; direction flips false↔true in updatePulse(). */
    private boolean pulseDown;

    public int pulseOffset;                  // vertical offset of the bobbing title logo
    private byte state;
    private int frameCount;
    /* ---------- screen identifiers ---------- */
    private final byte stateSplash = 0;
    private final byte stateMusic = 1;
    private final byte stateTitle = 2;
    private final byte stateMainMenu = 3;
    private final byte stateSubScreenA = 4;
    private final byte stateSubScreenB = 5;
    private final byte stateGameOn = 6;
    private final byte stateAddGame = 7;
    private final byte stateBlank = 8;
    private final byte stateNotSaved = 9;
    private final byte stateRestart = 10;
    private final byte stateExitConfirm = 11;
    private final byte stateUnused = 12;          // reserved/unused state
    private final byte stateEmpty = 13;           // empty placeholder
    private final byte stateCopyright = 14;       // copyright pane
    private MainCanvas game;
    private CMidlet midlet;
    /** True until the first instance has been created. */
    private static boolean firstInstance = true;

    /** Wire owning canvas, load menu art, build the main menu order. */
    public void initialize(MainCanvas game, CMidlet midlet) {
        this.game = game;
        this.midlet = midlet;
        menuImages = new Image[10];

        // Indices 3 to 9 are the menu ids used in menuOrder and handleMainKey; changing this order
        // changes which image each entry shows.
        menuImages[0] = GameUtil.loadImage("img/menu");         // menu background
        menuImages[1] = GameUtil.loadImage("img/main");         // title logo
        menuImages[2] = GameUtil.loadImage("img/j");            // arrow / cursor sprite
        menuImages[3] = GameUtil.loadImage("img/0");            // menu entry 0
        menuImages[4] = GameUtil.loadImage("img/1");            // menu entry 1
        menuImages[5] = GameUtil.loadImage("img/more");         // more-games button
        menuImages[6] = GameUtil.loadImage("img/3");            // menu entry 3
        menuImages[7] = GameUtil.loadImage("img/4");            // menu entry 4
        menuImages[8] = GameUtil.loadImage("img/5");            // menu entry 5
        menuImages[9] = GameUtil.loadImage("img/6");            // menu entry 6

        mainBackground = GameUtil.loadImage("img/main2");

        // The more-games entry (5) is only offered when the flag is set
        if (this.game.moreGamesEnabled) {
            // 7 entries
            menuOrder = new byte[]{3, 4, 5, 6, 7, 8, 9};
        } else {
            // 6 entries
            menuOrder = new byte[]{3, 4, 6, 7, 8, 9};
        }
    }  // end initialize

    /** Drop owner and asset references. */
    public void release() {
        // After release the title and main menu states cannot paint until initialize() runs again,
        // since both read menuImages.
        game = null;
        midlet = null;
        menuImages = null;
        menuOrder = null;
        mainBackground = null;
    }  // end release

    /** Timed splash: fill with the game's splash colour, show game.splashImage, then advance state. */
    private void drawSplash(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // Splash duration: 45 frames per period
        if (++frameCount > 45) {
            // paint() also increments frameCount after every call, so on splash frames the counter
            // rises by two per frame: 1, 3, ..., 47. The test above first passes on the 24th
            // paint, so the image is drawn on paints 1 to 23 and the 24th switches to the music
            // question.
            splashImage = null;
            frameCount = 0;
            splashTimer++;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        if (splashTimer == 0) {
            // The three-int setColor takes red, green and blue from these fields; each must be 0
            // to 255 or MIDP throws IllegalArgumentException.
            g.setColor(game.splashRed, game.splashGreen, game.splashBlue);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            // This draws game.splashImage, not the splashImage field cleared above; it must be
            // non-null while splashTimer is 0.
            g.drawImage(game.splashImage,
                    (MainCanvas.screenWidth - game.splashImage.getWidth()) / 2,
                    (MainCanvas.screenHeight - game.splashImage.getHeight()) / 2, 0);
        } else {
            // splash done: ask about music
            state = stateMusic;
        }
    }  // end drawSplash

    /** Oscillate pulseOffset between -3 and 0 for subtle UI breathing. */
    public void updatePulse() {
        // Starting from 0 and moving up: -1, -2, -3 (flip), -2, -1, 0 (flip), so one cycle takes
        // six calls and the offset stays within -3..0.
        if (pulseDown) {
            if (++pulseOffset >= 0) {
                pulseDown = false;
            }
        } else {
            if (--pulseOffset <= -3) {
                pulseDown = true;
            }
        }
    }  // end updatePulse

    /** Music on/off question screen with soft key labels. */
    private void drawMusicOption(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // Loaded lazily on paint because handleKey drops them after each answer.
        if (musicOnImage == null) {
            musicOnImage = GameUtil.loadImage("img/music0");
        }
        if (musicOffImage == null) {
            musicOffImage = GameUtil.loadImage("img/music1");
        }
        g.drawImage(musicOnImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(musicOffImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xffffff);
        MainCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
    }  // end drawMusicOption

    /** Title screen: menuImages[0] backdrop with the bobbing logo. */
    private void drawTitle(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.drawImage(menuImages[0], 0, 0, 0);

        // With pulseOffset in -3..0 the logo's bottom edge sits 20 to 23 px above the screen
        // bottom.
        g.drawImage(menuImages[1], MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 20 + pulseOffset,
                Graphics.BOTTOM | Graphics.HCENTER);

        // Advanced once per title paint, so the bob speed follows the paint rate.
        updatePulse();
    }  // end drawTitle

    /** Main menu: entry from menuImages[menuOrder[selectedIndex]]; menuImages[2] as L/R cursors only. */
    private void drawMainMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.drawImage(menuImages[0], 0, 0, 0);
        // menuOrder holds menuImages indices that double as menu ids, so the selected entry's
        // image is menuImages[id]; selectedIndex must stay below menuOrder.length.
        g.drawImage(menuImages[menuOrder[selectedIndex]], MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
        // The left arrow is right-anchored 40 px left of centre; the mirrored arrow below is
        // top-left anchored 40 px right of centre, giving equal gaps either side of the entry.
        g.drawImage(menuImages[2], (MainCanvas.screenWidth / 2) - 40, MainCanvas.screenHeight - 40, Graphics.TOP | Graphics.RIGHT);
        drawSprite(menuImages[2], g, Sprite.TRANS_MIRROR, (MainCanvas.screenWidth / 2) + 40, MainCanvas.screenHeight - 40);
    }  // end drawMainMenu

    /** Draws the full image with the given transform, anchored top-left. */
    public static void drawSprite(Image image, Graphics g, int transform, int x, int y) {
        // Anchor 0 is treated as TOP | LEFT, so (x, y) is the top-left corner of the transformed
        // image.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
    }  // end drawSprite

    /** "Add Game" urges visiting dataStrings[1]; dual labels. */
    private void drawAddGame(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.setColor(0xffffff);
        g.drawString("Thêm Trò chơi", MainCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        // An 80 px wide, 2 px rule centred under the heading.
        g.fillRect((MainCanvas.screenWidth >> 1) - 40, 40, 80, 2);
        g.drawString("Vui lòng truy cập:" + MainCanvas.dataStrings[1], MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);

        MainCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
    }  // end drawAddGame

    /** State 4: settings screen drawn by the game stage. */
    private void drawSubScreenA(Graphics g) {
        game.gameStage.drawSoundMenu(g);
    }  // end drawSubScreenA

    /** State 5: paged help screen drawn by the game stage. */
    private void drawSubScreenB(Graphics g) {
        game.gameStage.drawHelp(g);
    }  // end drawSubScreenB

    /** Paged info text via textRenderer with a page indicator. */
    private void drawGameOn(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("Game On", MainCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);

        // Scrolling info text area
        if (game.textRenderer.isEmpty()) {
            // Text is loaded only when the shared renderer asks for it, so each entry into a text
            // screen calls textRenderer.clear() first, or the previous screen's pages would
            // remain. Width leaves 8 px each side, matching x = 8 in draw(); height runs from the
            // text top at 10 + font height to 30 px above the bottom.
            game.textRenderer.setText(game.infoText, MainCanvas.screenWidth - 16, MainCanvas.screenHeight - 30 - MainCanvas.font.getHeight() - 10, false, 0, 0xffffff);
        }

        game.textRenderer.paint(g, 8, 10 + MainCanvas.font.getHeight());

        // Show page indicator if multiple pages exist
        if (game.textRenderer.getPageCount() > 1) {
            g.drawString(game.textRenderer.getPage() + " / " + game.textRenderer.getPageCount(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
        }

        MainCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
    }  // end drawGameOn

    private void drawBlank(Graphics g) {
    }  // end drawBlank

    private void drawRestartWarning(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.setColor(0xffffff);
        // Bottom and top anchors at the vertical centre put the two lines directly above and below
        // the midline.
        g.drawString("Trò chơi sẽ bắt đầu lại", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("Có nên tiếp tục lưu trữ bảo hiểm", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);

        MainCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
    }  // end drawRestartWarning

    private void drawEmpty(Graphics g) {
    }  // end drawEmpty

    public void drawExitWarning(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.setColor(0xffffff);
        g.drawString("Cho dù trong trò chơi vẫn thoát", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);

        MainCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
    }  // end drawExitWarning

    private void drawNotSaved(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.setColor(0xffffff);
        g.drawString("Không lưu trữ", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);

        MainCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
    }  // end drawNotSaved

    /** Left/right moves the cursor; select opens the screen of the current menu entry. */
    private void handleMainKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM4:
            // 2, 5 and 8 equal Canvas.LEFT, RIGHT and FIRE, so game action values work alongside
            // the number keys.
            case 2:
                // Wraps from the first entry to the last, and at 273 from the last back to the
                // first.
                if (--selectedIndex < 0) {
                    selectedIndex = (byte) (menuOrder.length - 1);
                }
                break;

            case Canvas.KEY_NUM6:
            case 5:
                if (++selectedIndex >= menuOrder.length) {
                    selectedIndex = 0;
                }
                break;

            case Canvas.KEY_NUM5:
            case 8:
            case -6:
                // Switches on the menu id, not the cursor index, so each entry keeps its action in
                // either menu order.
                switch (menuOrder[selectedIndex]) {
                    case 0: {
                        state = stateAddGame;
                    }
                    break;
                    case 3: {
                        state = stateRestart;
                        game.textRenderer.clear();
                    }
                    break;
                    case 4: {
                        // Resume only if save slot 1 holds data.
                        byte[] saveSlot1State = ByteUtil.readRecord((byte) 1, 1);

                        // The cast makes 0xff the signed byte -1; comparing a byte with the int
                        // 255 would never match. A first byte of 0xff marks slot 1 as holding no
                        // save.
                        if (saveSlot1State[0] == (byte) 0xff) {
                            state = stateNotSaved;
                        } else {
                            game.gameStage.firstRunDone = true;
                            game.textRenderer.clear();
                            // Leaves the menu with continueSaved true; restart at 424 makes the
                            // same call with it false.
                            MainCanvas.setState((byte) 3);
                            saveSlot1State = null;
                        }
                    }
                    break;
                    case 5: {
                        state = stateAddGame;
                    }
                    break;
                    case 6: {
                        state = stateSubScreenA;
                    }
                    break;
                    case 7: {
                        state = stateSubScreenB;
                        game.textRenderer.clear();
                    }
                    break;
                    case 8: {
                        state = stateGameOn;
                        game.textRenderer.clear();
                    }
                    break;
                    case 9: {
                        state = stateExitConfirm;
                    }
                    break;
                }
                break;
        }
    }  // end handleMainKey

    /** Routes a key press to the handling of the current state. */
    public void handleKey(int keyCode) {
        switch (state) {
            case stateSplash:

                break;

            case stateMusic:
                if (keyCode == -6) {
                    // Music ON
                    MainCanvas.musicEnabled = true;
                    // Both question images are dropped once an answer is given; drawMusicOption
                    // reloads them if the state returns here, as handleSecondaryKey does.
                    musicOnImage = null;
                    musicOffImage = null;
                    state = stateTitle;
                } else if (keyCode == -7) {
                    // Music OFF
                    MainCanvas.musicEnabled = false;
                    musicOnImage = null;
                    musicOffImage = null;
                    state = stateTitle;
                }
                break;

            case stateTitle:
                // Any key leaves the title screen.
                state = stateMainMenu;
                // selectedIndex == 1 when save exists
                byte[] record = ByteUtil.readRecord((byte) 1, 1);

                // Index 1 holds menu id 4 (continue) in both menu orders, so with a save the
                // cursor starts on continue; keep id 4 second if menuOrder changes. The cursor
                // reads the record, while the order depends on game.moreGamesEnabled.
                if (record[0] == (byte) 0xff) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = 1;
                }
                record = null;
                break;

            case stateMainMenu: {
                handleMainKey(keyCode);
                break;
            }

            case stateSubScreenA:
                if (keyCode == -7) {
                    state = stateMainMenu;
                } else if (keyCode == -6) {
                    // Here -6 toggles music while -7 returns to the menu, keeping the confirm and
                    // back roles these codes have on other screens.
                    MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
                }
                break;

            case stateSubScreenB:
                if (keyCode == -7) {
                    state = stateMainMenu;
                } else if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                    game.textRenderer.previousPage();
                } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6) {
                    game.textRenderer.nextPage();
                }
                break;

            case stateGameOn:
                if (keyCode == -7) {
                    state = stateMainMenu;
                } else if (keyCode == Canvas.KEY_NUM2 || keyCode == 1) {
                    game.textRenderer.previousPage();
                } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6) {
                    game.textRenderer.nextPage();
                }
                break;

            case stateAddGame:
                if (keyCode == -7) {
                    state = stateMainMenu;
                } else if (keyCode == -6) {
                    // The more-games request is made before the MIDlet quits.
                    midlet.showMoreGames(game.moreGamesUrl);
                    midlet.quit();
                }
                break;

            case stateBlank:

                break;

            case stateNotSaved:
                if (keyCode == -7) {
                    state = stateMainMenu;
                }
                break;

            case stateRestart:
                if (keyCode == -6) {
                    game.gameStage.firstRunDone = false;
                    game.textRenderer.clear();
                    MainCanvas.setState((byte) 3);
                } else if (keyCode == -7) {
                    state = stateMainMenu;
                    game.textRenderer.clear();
                }
                break;

            case stateExitConfirm:
                if (keyCode == -6) {
                    midlet.quit();
                } else if (keyCode == -7) {
                    state = stateMainMenu;
                }
                break;

            case stateCopyright:
                handleSecondaryKey(keyCode);
                break;

            default:
                break;
        }
    }  // end handleKey

    public void onKeyReleased(int keyCode) {
    }  // end onKeyReleased

    /** Only the first instance shows the splash; later ones open on the main menu. */
    public MenuScreen() {
        state = stateSplash;
        frameCount = 0;

        // firstInstance is static, so only the first MenuScreen created in the VM run shows the
        // splash; later ones open on the main menu and need initialize() before they paint.
        if (firstInstance) {
            state = 0;
            firstInstance = false;
        } else {
            state = stateMainMenu;
        }

    }  // end MenuScreen

    /** Draws the current state and counts the frame. */
    public void paint(Graphics g) {
        switch (state) {
            case stateSplash:
                drawSplash(g);
                break;

            case stateMusic:
                drawMusicOption(g);
                break;

            case stateTitle:
                drawTitle(g);
                break;

            case stateMainMenu:
                drawMainMenu(g);
                break;

            case stateSubScreenA:
                drawSubScreenA(g);
                break;

            case stateSubScreenB:
                drawSubScreenB(g);
                break;

            case stateGameOn:
                drawGameOn(g);
                break;

            case stateAddGame:
                drawAddGame(g);
                break;

            case stateBlank:
                drawBlank(g);
                break;

            case stateNotSaved:
                drawNotSaved(g);
                break;

            case stateRestart:
                drawRestartWarning(g);
                break;

            case stateExitConfirm:
                drawExitWarning(g);
                break;

            case stateEmpty:
                drawEmpty(g);
                break;

            case stateCopyright:
                drawCopyright(g);
                break;
            default:
                break;
        }
        // This increment is on top of the one in drawSplash, which is what sets the splash timing;
        // every other state counts only here.
        frameCount++;
    }  // end paint

    /** Paged disclaimer; text area height is a multiple of 25px. */
    public void drawCopyright(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.setColor(0xffffff);
        g.drawString("Tuyên bố bản quyền", MainCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);

        String disclaimer = "Game bạn đang chơi được vh bởi Diễn đàn gameforum.example...Đây chỉ là 1 game Vh demo...Chúng tôi không chịu trách nhiệm về các lỗi trong game. Vui lòng truy cập vào http://gameforum.example để biết thêm nhiều game nữa.";

        // Scrolling text area
        if (game.textRenderer.isEmpty()) {
            // Height is floored to a multiple of 25, e.g. a 320 px screen gives (320 - 50) / 25 *
            // 25 = 250. Width leaves 10 px each side, matching x = 10 below.
            game.textRenderer.setText(disclaimer, MainCanvas.screenWidth - 20, ((MainCanvas.screenHeight - 50)) / 25 * 25, false, 0, 0xffffff);
        }

        game.textRenderer.paint(g, 10, 30);

        // Page indicator
        if (game.textRenderer.getPageCount() > 1) {
            g.drawString(game.textRenderer.getPage() + " / " + game.textRenderer.getPageCount(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
        }

        MainCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
    }  // end drawCopyright

    public void handleSecondaryKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
            case 1:
                game.textRenderer.previousPage();
                break;
            case Canvas.KEY_NUM8:
            case 6:
                game.textRenderer.nextPage();
                break;
            case -6:
            case 8:
            case Canvas.KEY_NUM5:
                // Confirming the disclaimer leads to the music question; reset() lets the next
                // text screen load its own text.
                state = stateMusic;
                game.textRenderer.clear();
                break;
            case -7:
                midlet.quit();
                break;
        }
    }  // end handleSecondaryKey

}  // end MenuScreen
