/*
 * Runs numbered script commands and answers numbered script queries for a script shown through a
 * Display, which gets this object as its listener. A script is loaded and an entry started through
 * the Display. runCommand then runs one command against the MainCanvas held in game, reading the
 * command's arguments from the Display by position. queryValue answers queries the same way, but
 * with its own cursor. Commands that span several calls (text, prompts, timed waits, camera moves,
 * waiting for a unit to vanish) return false until they finish, and busy and waitTicks carry their
 * progress from one call to the next.
 */
import lib.game.quest.Board;
import lib.game.item.data.Format;
import engine.core.ui.Display;
import engine.core.ui.DisplayListener;
import game.world.Actor;
import javax.microedition.lcdui.Graphics;

public class CommandRunner implements DisplayListener {
    public Display display;
    int counter = 0;
    boolean finished = false;
    MainCanvas game;
    /**
     * Layer and index that held the camera focus before the current mode-1 move in moveCamera; the
     * move length is measured from that unit.
     */
    int prevFocusLayer;
    int prevFocusIndex;
    /**
     * Tick limit for the current mode-1 move: the larger axis distance divided by 8.
     */
    int moveSteps;
    // Argument cursor used while answering a query
    int queryArgIndex = 0;
    // Argument cursor used while running a command
    int commandArgIndex = 0;
    /**
     * Static, so every CommandRunner shares it. True while a script runs: starting one and
     * command 23 set it; the constructor, reset, resetArgs and command 0 clear it.
     */
    static boolean scriptRunning = false;
    /**
     * Static, so every runner shares it; waitText sets it when it shows text and keeps waiting
     * until it reads false.
     */
    static boolean textWaiting = false;
    /**
     * Tick counter for tickWait, shared by command 4 and camera moves; it returns to zero only
     * when a wait ends or resetArgs runs.
     */
    int waitTicks = 0;
    /**
     * Last command passed to runCommand, set to -1 when a command finishes so that the next call
     * logs again, even for the same number.
     */
    int currentCommand = 0;
    /**
     * True while a multi-call command is partway through; waitText, waitPrompt and moveCamera all
     * use it to mark that their first-call setup has run.
     */
    private boolean busy;

    public void reset() {
        this.display.clear();
        scriptRunning = false;
        // Commands and queries reach the game through this field, so it must be set again before
        // any of them runs.
        this.game = null;
    }
    
    /**
     * The script is loaded first, so the entry is looked up in it.
     */
    public void startScript(String script, String entry) {
        this.loadScript(script);
        this.startEntry(entry);
    }
    
    /**
     * On an exception the stack trace is printed and nothing is rethrown, so the caller cannot
     * tell whether the script was loaded.
     */
    public void loadScript(String script) {
        try {
            this.display.loadScript(script);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void showMessage(String t) {
        this.display.showText(t);
    }
    
    public void showTitle(String t) {
        this.display.setTitle(t);
    }
    
    /**
     * Always returns true, whatever the Display does with the key.
     */
    public boolean startEntry(String key) {
        this.display.startEntry(key);
        return true;
    }
    
    /**
     * Query arguments come from getInt and getText through queryArgIndex, which is kept apart from
     * the command cursor so that answering a query does not shift a command's arguments.
     */
    private int getArgInt() {
        return this.display.getInt(this.queryArgIndex++);
    }
    
    private String getArgString() {
        return this.display.getText(this.queryArgIndex++);
    }
    
    /**
     * Unlisted query numbers return 0. The cursor is reset first, so every query reads its first
     * argument from position 0.
     */
    public int queryValue(int query) {
        byte result = 0;
        this.queryArgIndex = 0;
        switch (query) {
            case 12: {
                // Answers 1 when skipFlag is set and 0 otherwise.
                result = this.game.gameStage.skipFlag ? (byte)1 : 0;
                break;
            }
            case 20: {
                // The index argument is read even when the cheat switch forces the answer to 1.
                int index = this.getArgInt();
                if (GameScreen.CHEAT_ENABLED) {
                    result = 1;
                    break;
                }
                result = this.game.gameStage.flags[index];
                break;
            }
            case 24: {
                // Score brackets for levels 64, 70 and 76
                if (this.game.gameStage.currentMap == 64) {
                    if (GameScreen.scoreValue >= 501 && GameScreen.scoreValue <= 1000) {
                        return 1;
                    }
                    if (GameScreen.scoreValue >= 1001 && GameScreen.scoreValue <= 2500) {
                        return 2;
                    }
                    if (GameScreen.scoreValue >= 2501 && GameScreen.scoreValue <= 4000) {
                        return 3;
                    }
                    if (GameScreen.scoreValue >= 4001) {
                        return 4;
                    }
                    // Scores of 500 or less fall through to result 0; for example, a score of 3000
                    // on map 64 returns 3.
                    break;
                } else if (this.game.gameStage.currentMap == 70) {
                    if (GameScreen.scoreValue >= 501 && GameScreen.scoreValue <= 1000) {
                        return 1;
                    }
                    if (GameScreen.scoreValue >= 1001 && GameScreen.scoreValue <= 2500) {
                        return 2;
                    }
                    if (GameScreen.scoreValue >= 2501 && GameScreen.scoreValue <= 4000) {
                        return 3;
                    }
                    if (GameScreen.scoreValue >= 4001) {
                        return 4;
                    }
                    break;
                } else if (this.game.gameStage.currentMap == 76) {
                    if (GameScreen.scoreValue >= 501 && GameScreen.scoreValue <= 1000) {
                        return 1;
                    }
                    if (GameScreen.scoreValue >= 1001 && GameScreen.scoreValue <= 2500) {
                        return 2;
                    }
                    if (GameScreen.scoreValue >= 2501 && GameScreen.scoreValue <= 4000) {
                        return 3;
                    }
                    // Only map 76 splits the top bracket: a score of 5000 gives 4, and 6001 or
                    // more gives 5.
                    if (GameScreen.scoreValue >= 4001 && GameScreen.scoreValue <= 6000) {
                        return 4;
                    }
                    if (GameScreen.scoreValue >= 6001) {
                        return 5;
                    }
                    break;
                }
                break;
            }
        }
        return result;
    }
    
    /**
     * Command arguments come from getValue and getString, and each read moves commandArgIndex on,
     * so a command must read its arguments in script order, including the ones it ignores.
     */
    private int readInt() {
        return this.display.getValue(this.commandArgIndex++);
    }
    
    private String readString() {
        return this.display.getString(this.commandArgIndex++);
    }
    
    /**
     * Shows the text on the first call and returns false until textWaiting is false; then it
     * clears the text and busy and returns true.
     */
    private boolean waitText(String text) {
        if (!this.busy) {
            this.busy = true;
            textWaiting = true;
            this.game.textRenderer.clear();
            // In dialog mode the text is laid out from the screen size and the font height, and
            // skipFlag is cleared; otherwise a fixed 44 is passed and a status-bar unit of type 20
            // is spawned.
            if (this.game.gameStage.showDialog) {
                this.game.gameStage.skipFlag = false;
                this.game.textRenderer.setText(text, MainCanvas.screenWidth - 40, MainCanvas.screenHeight - 30 - MainCanvas.font.getHeight() - 10, false, 0, 16777215);
            }
            else {
                this.game.textRenderer.setText(text, MainCanvas.screenWidth - 16, 44, false, 0, 16777215);
                this.game.statusBar.spawn(0, 0, (short)20, (byte)0, (byte)0, false, "", (byte)100, (byte)0, (byte)23, (short)0);
            }
        }
        if (!textWaiting) {
            this.busy = false;
            this.game.textRenderer.clear();
            return true;
        }
        return false;
    }
    
    /**
     * Counts one call per tick and returns true, resetting the counter, on the first call that
     * goes past limit; with limit 3 the calls return false, false, false, true. A limit of 0 or
     * less finishes on the first call.
     */
    private boolean tickWait(int limit) {
        if (++this.waitTicks > limit) {
            this.waitTicks = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Reads mode, layer and unit id on every call. Mode 0 centres the camera on the unit and makes
     * it the focus at once. Mode 1 switches focus, then waits a number of ticks that grows with
     * distance. Mode 2 centres on the layer and unit values taken as pixel coordinates. Any other
     * mode only consumes two more arguments.
     */
    private boolean moveCamera() {
        final int mode = this.readInt();
        final int layer = this.readInt();
        final int unitId = this.readInt();
        if (mode == 0) {
            GameScreen.focusLayer = layer;
            if (layer == 3) {
                // Pixel positions are divided by tileSize to get the tile to centre on.
                this.game.cameraTarget.centerOn(this.game.hudLayer.getX(this.game.hudLayer.indexOf((short)unitId)) / MainCanvas.tileSize, this.game.hudLayer.getY(this.game.hudLayer.indexOf((short)unitId)) / MainCanvas.tileSize, MainCanvas.tileSize);
                GameScreen.focusIndex = this.game.hudLayer.indexOf((short)unitId);
            }
            else if (layer == 1) {
                this.game.cameraTarget.centerOn(this.game.unitTable.getX(this.game.unitTable.indexOf((short)unitId)) / MainCanvas.tileSize, this.game.unitTable.getY(this.game.unitTable.indexOf((short)unitId)) / MainCanvas.tileSize, MainCanvas.tileSize);
                GameScreen.focusIndex = this.game.unitTable.indexOf((short)unitId);
            }
            else if (layer == 0) {
                this.game.cameraTarget.centerOn(this.game.itemTable.getX(this.game.itemTable.indexOf((short)unitId)) / MainCanvas.tileSize, this.game.itemTable.getY(this.game.itemTable.indexOf((short)unitId)) / MainCanvas.tileSize, MainCanvas.tileSize);
                GameScreen.focusIndex = this.game.itemTable.indexOf((short)unitId);
            }
            return true;
        }
        if (mode == 1) {
            // These two arguments are read and dropped so the cursor stays in step with the
            // script.
            this.readInt();
            this.readInt();
            // busy holds this setup to the first call of the move, and waitText and waitPrompt
            // share the same flag.
            if (!this.busy) {
                // The old focus must be saved before focusLayer and focusIndex are overwritten,
                // because the source position is taken from it.
                this.prevFocusLayer = GameScreen.focusLayer;
                this.prevFocusIndex = GameScreen.focusIndex;
                Actor target = null;
                GameScreen.focusLayer = layer;
                if (layer == 3) {
                    GameScreen.focusIndex = this.game.hudLayer.indexOf((short)unitId);
                    target = this.game.hudLayer;
                }
                else if (layer == 1) {
                    GameScreen.focusIndex = this.game.unitTable.indexOf((short)unitId);
                    target = this.game.unitTable;
                }
                else if (layer == 0) {
                    GameScreen.focusIndex = this.game.itemTable.indexOf((short)unitId);
                    target = this.game.itemTable;
                }
                else if (layer == 4) {
                    GameScreen.focusIndex = this.game.statusBar.indexOf((short)unitId);
                    target = this.game.statusBar;
                }
                Actor source = null;
                if (this.prevFocusLayer == 3) {
                    source = this.game.hudLayer;
                }
                else if (this.prevFocusLayer == 1) {
                    source = this.game.unitTable;
                }
                else if (this.prevFocusLayer == 0) {
                    source = this.game.itemTable;
                }
                else if (this.prevFocusLayer == 4) {
                    source = this.game.statusBar;
                }
                final int dx = Math.abs(target.getX(GameScreen.focusIndex) - source.getX(this.prevFocusIndex));
                final int dy = Math.abs(target.getY(GameScreen.focusIndex) - source.getY(this.prevFocusIndex));
                // Example: dx 40 and dy 100 give 100 / 8 = 12, so tickWait returns true on the
                // 13th call.
                this.moveSteps = ((dx >= dy) ? dx : dy) / 8;
                this.busy = true;
            }
            if (this.tickWait(this.moveSteps)) {
                this.busy = false;
                return true;
            }
            return false;
        }
        else if (mode == 2) {
            this.game.cameraTarget.centerOn(layer / MainCanvas.tileSize, unitId / MainCanvas.tileSize, MainCanvas.tileSize);
            return true;
        }
        else {
            this.readInt();
            this.readInt();
        }
        return true;
    }
    
    /**
     * Reads the prompt id only on the first call, shows the prompt, and returns false until
     * promptWaiting is false; later calls leave the argument cursor alone.
     */
    private boolean waitPrompt() {
        if (!this.busy) {
            this.busy = true;
            this.game.gameStage.promptWaiting = true;
            this.game.gameStage.showPrompt((byte)this.readInt());
        }
        if (!this.game.gameStage.promptWaiting) {
            this.busy = false;
            return true;
        }
        return false;
    }
    
    /**
     * Used as the wait condition of command 18: true once MapLoader.getTileValue(3, 0, 0) returns
     * 0.
     */
    private boolean isSlotEmpty() {
        if (MapLoader.getTileValue(3, 0, 0) == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Wait condition for command 22: true once the slot that indexOf finds for the unit id reports
     * empty; any other layer number keeps it false.
     */
    private boolean isUnitRemoved() {
        final int layer = this.readInt();
        final int unitId = this.readInt();
        if (layer == 3) {
            if (this.game.hudLayer.isEmpty(this.game.hudLayer.indexOf((short)unitId))) {
                return true;
            }
        }
        else if (layer == 1) {
            if (this.game.unitTable.isEmpty(this.game.unitTable.indexOf((short)unitId))) {
                return true;
            }
        }
        else if (layer == 0) {
            if (this.game.itemTable.isEmpty(this.game.itemTable.indexOf((short)unitId))) {
                return true;
            }
        }
        else if (layer == 4 && this.game.statusBar.isEmpty(this.game.statusBar.indexOf((short)unitId))) {
            return true;
        }
        return false;
    }
    
    /**
     * Runs one numbered command and returns whether it finished; false means the same command must
     * be called again. The argument cursor restarts at 0 on each call, so the same arguments are
     * read again each time. Unlisted numbers do nothing and return true.
     */
    public boolean runCommand(final int command) {
        // Logs only when the number changes, so a command that takes several calls is logged once.
        if (this.currentCommand != command) {
            this.currentCommand = (byte)command;
            System.out.println("发布命令 runCmd：" + this.currentCommand);
        }
        boolean done = true;
        this.commandArgIndex = 0;
        // The body runs once: the break after the switch leaves the loop.
        while (true) {
            switch (command) {
                case 11: {
                    this.game.gameStage.showDialog = (this.readInt() != 0);
                    break;
                }
                case 0: {
                    this.display.clearPage();
                    scriptRunning = false;
                    break;
                }
                case 1: {
                    final int slot = this.readInt();
                    // The slot's state is set, its quest is loaded from /mission.dat and then
                    // accepted, and only after that is the banner shown.
                    Board.setState(slot, (byte)1);
                    Board.loadQuest("/mission.dat", slot);
                    Board.accept(slot);
                    this.game.gameStage.showQuestBanner();
                    break;
                }
                case 2: {
                    done = this.waitText(this.readString());
                    break;
                }
                case 3: {
                    final int layer = this.readInt();
                    final int unitId = this.readInt();
                    final int value = this.readInt();
                    final int option = this.readInt();
                    // The fifth argument picks the path. With 0, a tile mode is applied on layers
                    // 3 and 1; with any other value, value and flip are set on layers 0 and 4.
                    // Other pairings change nothing but still consume all five arguments.
                    if (this.readInt() == 0) {
                        if (layer == 3) {
                            MapLoader.applyTileMode(this.game.hudLayer, layer, this.game.hudLayer.indexOf((short)unitId), (byte)value, (byte)option);
                        }
                        else if (layer == 1) {
                            MapLoader.applyTileMode(this.game.unitTable, layer, this.game.unitTable.indexOf((short)unitId), (byte)value, (byte)option);
                        }
                        break;
                    }
                    if (layer == 0) {
                        this.game.itemTable.setValue(this.game.itemTable.indexOf((short)unitId), value, 0);
                        this.game.itemTable.setFlip(this.game.itemTable.indexOf((short)unitId), option != 0);
                        break;
                    }
                    if (layer == 4) {
                        this.game.statusBar.setValue(this.game.statusBar.indexOf((short)unitId), value, 0);
                        this.game.statusBar.setFlip(this.game.statusBar.indexOf((short)unitId), option != 0);
                        break;
                    }
                    break;
                }
                case 4: {
                    done = this.tickWait(this.readInt());
                    break;
                }
                case 5: {
                    final int layer = this.readInt();
                    final int x = this.readInt();
                    final int y = this.readInt();
                    final int type = this.readInt();
                    final int frame = this.readInt();
                    final int facing = this.readInt();
                    final int team = this.readInt();
                    // The name string is read only to move the cursor on; spawned units get an
                    // empty name.
                    this.readString();
                    final int health = this.readInt();
                    final int attack = this.readInt();
                    final int tileMode = this.readInt();
                    final int extra = this.readInt();
                    int spawnType = type;
                    // Type 202 is spawned as type 20.
                    if (type == 202) {
                        spawnType = 20;
                    }
                    if (layer == 1) {
                        // On layer 1 the spawn flag is team != 3, while layers 0 and 4 use team !=
                        // 0. The new unit's index is then used to refresh its tile, set up its
                        // enemy bar and apply tileMode with team as the option. Layer 3 only
                        // consumes the arguments.
                        final int spawn = this.game.unitTable.spawn(x, y, (short)spawnType, (byte)frame, (byte)facing, team != 3, "", (byte)health, (byte)attack, (byte)tileMode, (short)extra);
                        MapLoader.refreshTile(this.game.unitTable, layer, spawn);
                        this.game.gameStage.initEnemyBar(spawn);
                        MapLoader.applyTileMode(this.game.unitTable, layer, spawn, (byte)tileMode, (byte)team);
                        break;
                    }
                    if (layer == 0) {
                        this.game.itemTable.spawn(x, y, (short)spawnType, (byte)frame, (byte)facing, team != 0, "", (byte)health, (byte)attack, (byte)tileMode, (short)extra);
                        break;
                    }
                    if (layer == 4) {
                        this.game.statusBar.spawn(x, y, (short)spawnType, (byte)frame, (byte)facing, team != 0, "", (byte)health, (byte)attack, (byte)tileMode, (short)extra);
                        break;
                    }
                    break;
                }
                case 6: {
                    final int layer = this.readInt();
                    final int unitId = this.readInt();
                    // Layer 3 has no branch here, so for it the arguments are only consumed.
                    if (layer == 1) {
                        this.game.unitTable.removeUnit(this.game.unitTable.indexOf((short)unitId), true);
                        break;
                    }
                    if (layer == 0) {
                        this.game.itemTable.removeUnit(this.game.itemTable.indexOf((short)unitId), true);
                        break;
                    }
                    if (layer == 4) {
                        this.game.statusBar.removeUnit(this.game.statusBar.indexOf((short)unitId), true);
                        break;
                    }
                    break;
                }
                case 7: {
                    final int layer = this.readInt();
                    final int unitId = this.readInt();
                    final int cellX = this.readInt();
                    final int cellY = this.readInt();
                    if (layer == 3) {
                        this.game.hudLayer.setPosition(this.game.hudLayer.indexOf((short)unitId), cellX, cellY);
                        break;
                    }
                    if (layer == 1) {
                        this.game.unitTable.setPosition(this.game.unitTable.indexOf((short)unitId), cellX, cellY);
                        break;
                    }
                    if (layer == 0) {
                        this.game.itemTable.setPosition(this.game.itemTable.indexOf((short)unitId), cellX, cellY);
                        break;
                    }
                    if (layer == 4) {
                        this.game.statusBar.setPosition(this.game.statusBar.indexOf((short)unitId), cellX, cellY);
                        break;
                    }
                    break;
                }
                case 8: {
                    done = this.moveCamera();
                    break;
                }
                case 9: {
                    done = this.waitPrompt();
                    break;
                }
                case 10: {
                    this.game.gameStage.flashing = (this.readInt() != 0);
                    break;
                }
                case 13: {
                    // Both arguments are read and dropped.
                    this.readInt();
                    this.readInt();
                    break;
                }
                case 14: {
                    this.display.clearPage();
                    this.game.gameStage.screenMode = (byte)this.readInt();
                    break;
                }
                case 15: {
                    this.game.gameStage.tutorialActive = (this.readInt() != 0);
                    break;
                }
                case 16: {
                    // Java evaluates the array index before the right-hand side, so the first
                    // argument is the index and the second is the value.
                    this.game.gameStage.upgradeLevels[this.readInt()] = this.readInt();
                    break;
                }
                case 17: {
                    final int itemType = this.readInt();
                    final int amount = this.readInt();
                    if (itemType == 0) {
                        // Counts are capped at 99: with 95 held and 10 given, 95 + 10 is not below
                        // 99, so 99 - 95 = 4 is added.
                        if (this.game.gameStage.playerWallet.getCount(0) + amount < 99) {
                            this.game.gameStage.playerWallet.add(itemType, amount);
                        }
                        else {
                            this.game.gameStage.playerWallet.add(itemType, 99 - this.game.gameStage.playerWallet.getCount(0));
                        }
                        GameScreen.itemNames[42] = GameScreen.itemNames[12] + Format.getText(itemType, 1) + "X" + amount;
                        GameScreen.showMessage(42);
                        break;
                    }
                    if (itemType == 1) {
                        if (this.game.gameStage.playerWallet.getCount(1) + amount < 99) {
                            this.game.gameStage.playerWallet.add(itemType, amount);
                        }
                        else {
                            this.game.gameStage.playerWallet.add(itemType, 99 - this.game.gameStage.playerWallet.getCount(1));
                        }
                        GameScreen.itemNames[42] = GameScreen.itemNames[12] + Format.getText(itemType, 1) + "X" + amount;
                        GameScreen.showMessage(42);
                        break;
                    }
                    // For other item types the name is shown and stats are added: in arena mode,
                    // item stats are added and saved; otherwise base stats are added without
                    // saving.
                    GameScreen.itemNames[42] = Format.getText(itemType, 2);
                    GameScreen.showMessage(42);
                    if (this.game.hudLayer.arenaMode) {
                        this.game.gameStage.addItemStats(itemType);
                        this.game.gameStage.save();
                        break;
                    }
                    this.game.gameStage.addBaseStats(itemType);
                    break;
                }
                case 18: {
                    done = this.isSlotEmpty();
                    break;
                }
                case 19: {
                    // Arguments are evaluated left to right: the flag first, then two ints.
                    this.game.gameStage.setStrike(this.readInt() != 0, this.readInt(), this.readInt());
                    break;
                }
                case 21: {
                    this.game.gameStage.nextAction = (byte)this.readInt();
                    break;
                }
                case 22: {
                    done = this.isUnitRemoved();
                    break;
                }
                case 23: {
                    // If the value reads 1, default 0 is applied; otherwise default 18 is applied.
                    // Then BattleUnit.holding is cleared and the script is marked as running.
                    if (MapLoader.getTileValue(3, 0, 0) == 1) {
                        MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte)0);
                    }
                    else {
                        MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte)18);
                    }
                    BattleUnit.holding = false;
                    scriptRunning = true;
                    break;
                }
            }
            break;
        }
        // Only a finished command resets currentCommand, so an unfinished one is not logged again
        // on its next call.
        if (done) {
            this.currentCommand = -1;
        }
        return done;
    }
    
    /**
     * Drawing is left to the Display; the Graphics argument is not used.
     */
    public void paint(final Graphics graphics) {
        this.display.render();
    }
    
    public void onTick(final int ticks) {
    }
    
    /**
     * Clears both cursors, the wait counter and the static script flag, and sets currentCommand to
     * 0 so that the next non-zero command is logged.
     */
    public void resetArgs() {
        this.queryArgIndex = 0;
        this.currentCommand = 0;
        this.commandArgIndex = 0;
        scriptRunning = false;
        this.waitTicks = 0;
    }
    
    /**
     * Creates its own hidden Display with this object as listener. It also clears the static
     * scriptRunning and textWaiting, which affects every runner, not only the new one.
     */
    public CommandRunner(final MainCanvas game) {
        this.display = new Display(this, false, 3, 5, 5);
        this.game = game;
        this.display.setVisible(false);
        scriptRunning = false;
        this.busy = false;
        textWaiting = false;
    }
}
