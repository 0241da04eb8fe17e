/*
 * A key-driven battle actor that turns inputs into state changes and, each turn, into movement
 * with collision against the map's cell grid. onKeyPress and onKeyRelease map key codes to
 * positive and negative command numbers for applyCommand. applyCommand changes the state read
 * through MapLoader.getTileValue(3, 0, 0), spends wallet items or the value at MapLoader index 2,
 * and sets the static holding and cycling flags. takeTurn reads those flags together with
 * pendingJump, pendingMove and targetIndex, sets this tick's direction, runs walkPath for landing,
 * wall and slope handling, tries an automatic item-1 refill and ends with refreshState.
 * executeOrder maps the current state to its follow-up state. The static fields are shared by
 * every instance.
 */
import lib.game.item.data.Format;
import game.world.Actor;
import game.world.MapView;

public class BattleUnit extends Actor {
private MainCanvas game;
/**
 * Set by command 5 and cleared by command -5, or by takeTurn once the state is outside 2, 3, 11
 * and 12; while it is set, executeOrder steps through cycleSequence instead of returning to state
 * 0.
 */
public static boolean cycling;
/**
 * Position in cycleSequence of the state expected now; command 5 resets it to 0 only when it
 * starts the loop from state 0 or 1.
 */
private byte cycleIndex;
/**
 * Loop order 2, 3, 11, 12, then back to 2; executeOrder advances only when the entry at cycleIndex
 * equals the current state.
 */
private byte[] cycleSequence = new byte[]{2, 3, 11, 12};
private final byte minGap = (byte)4;
private final byte maxLevel = (byte)20;
private final byte maxHealth = (byte)40;
private final byte maxMana = (byte)40;
/**
 * Distance of the paired state-10 effects from each screen edge; command 10 resets it to 0 and
 * takeTurn adds 40 per spawn.
 */
private short offsetX;
/**
 * Set when command 3 or 4 arrives in state 4, 5 or 20; takeTurn consumes it once the state is back
 * to 0, and commands 5, -3 and -4 can clear it earlier.
 */
public static boolean holding;

 /**
  * One-shot requests consumed by takeTurn; moveIndex picks the itemTable entry whose direction is
  * added while pendingMove holds.
  */
 public static boolean pendingJump;
 public static boolean pendingMove;
 public static int moveIndex;
 /**
  * -1 means no target; takeTurn resets it as soon as sameTileState fails for that itemTable entry.
  */
 public static int targetIndex;

 public boolean boosted;
 /**
  * Grows by 30 for each item recovery made while boosted: the automatic one and commands 7 and 8.
  */
 public int bonus;

public BattleUnit(MainCanvas  game) {
super(true);
this.game = game;
setMode(1, (byte) 3);
}

public void onTick() {
    // No tick action needed.
  }

public void onIdle() {
    // No idle action needed.
  }
 /**
  * Clears only the movement and target requests; holding and cycling keep their values.
  */
 public void resetState() {
    targetIndex = -1;
    pendingMove = false;
    pendingJump = false;
    moveIndex = 0;
}

/**
 * Refills the value at index 2 from item 1 when it is at or below 30 percent of the cap at index
 * 13.
 */
private void autoManaPotion() {
 int mana = MapLoader.getTileAt(3, 0, 2);
 // Integer threshold, e.g. a cap of 200 gives 200 * 30 / 100 = 60, so a value of 60 already
 // triggers.
 if (mana <= MapLoader.getTileAt(3, 0, 13) * 30 / 100) {
   if (this.game.gameStage.playerWallet.getCount(1) > 0) {
     // Percentage from the skill level plus one percent of the cap per 50 points of stat 8; e.g. a
     // cap of 200, scaleByLevel returning 25 and stat 8 of 120 give 50 + 2 * 200 / 100 = 54.
     int healAmount = MapLoader.getTileAt(3, 0, 13) * Format.scaleByLevel(GameScreen.skillLevels[1], 8) / 100;
     healAmount += levelFromStat(MapLoader.getTileAt(3, 0, 8)) * MapLoader.getTileAt(3, 0, 13) / 100;
     mana += healAmount;
     this.game.gameStage.addDamageNumber(healAmount, 2, 0, 3, this);
     // The clamp runs after the damage number is shown, so the number can exceed what was actually
     // restored.
     if (mana > MapLoader.getTileAt(3, 0, 13))
       mana = MapLoader.getTileAt(3, 0, 13);
     MapLoader.setTileAt(3, 0, 2, mana);
     this.game.gameStage.playerWallet.remove(1, 1);

     if (boosted) {
       bonus += 30;
     }
   }

   // nextAction 26 is requested whenever the value is below the threshold, whether or not an item
   // was used; in free mode flag 15 must also be 1.
   if (GameScreen.freeMode) {
     if (this.game.gameStage.flags[15] == 1 && this.game.gameStage.flags[10] == 0) {
       this.game.gameStage.nextAction = 26;
     }
   } else if (this.game.gameStage.flags[10] == 0) {
     this.game.gameStage.nextAction = 26;
   }
 }
}

/**
 * Order matters: pending flags are applied to the direction first, then collisions, then the
 * target check, the automatic refill and finally refreshState.
 */
public void takeTurn(int index) {
 // A held command 3 or 4 is released only after the state has returned to 0.
 if (holding && MapLoader.getTileValue(3, 0, 0) == 0) {
   MapLoader.applyTileDefault(this, 3, index, (byte) 1);
   holding = false;
 }

 // Leaving the 2, 3, 11, 12 loop by any path clears cycling, so a later return to state 0 does not
 // resume it.
 if (MapLoader.getTileValue(3, 0, 0) != 2 && MapLoader.getTileValue(3, 0, 0) != 3 && MapLoader.getTileValue(3, 0, 0) != 11 && MapLoader.getTileValue(3, 0, 0) != 12) {
   cycling = false;
 }

 // In state 12 an effect is spawned only while getState(0) equals 20.
 if (MapLoader.getTileValue(3, 0, 0) == 12) {
   if (getState(0) == 20)
     this.game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
 } else if (MapLoader.getTileValue(3, 0, 0) == 10 && getHeight(0) == 1) {
   // Two effects start at both screen edges and move 40 inward per spawn; with a screen width of
   // 240 they appear at 0 and 240, then at 40 and 200, relative to the view.
   this.game.statusBar.spawn(offsetX + MapView.getViewX(), getY(0) - 40, GameScreen.effectKind, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 0);
   this.game.statusBar.spawn(MainCanvas.screenWidth - offsetX + MapView.getViewX(), getY(0) - 40, GameScreen.effectKind, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 0);
   offsetX = (short)(offsetX + 40);
 }

 // Drops the horizontal step and takes the vertical one from slot index, once per request.
 if (pendingJump) {
   setDirection(0, (byte) 0, (byte) getDirY(index));
   pendingJump = false;
 }

 if (pendingMove) {
   // When the unit no longer shares the tile state with entry moveIndex the request ends;
   // otherwise that entry's step is added to the unit's own.
   if (!MapLoader.sameTileState(this, 0, true, this.game.itemTable, moveIndex, true)) {
     pendingMove = false;
   } else {
     setDirection(0, (byte) (getDirX(0) + this.game.itemTable.getDirX(moveIndex)), (byte) (getDirY(0) + this.game.itemTable.getDirY(moveIndex)));
   }

   // The horizontal step is cancelled when the leading edge would enter a type-1 cell at the base
   // row or at the row offset by getBodyY. For a positive step the leading edge is the right one,
   // for a negative step the left one.
   int startX = getDirX(0);
   if (startX > 0) {
     if (MapView.getCell(getX(0) + getBodyX(0) + getWidth(0) + startX, getY(0) + getBodyY(0)) == 1 || MapView.getCell(getX(0) + getBodyX(0) + getWidth(0) + startX, getY(0)) == 1) {
       startX = 0;
     }
   } else if (startX < 0) {
     if (MapView.getCell(getX(0) + getBodyX(0) + startX, getY(0) + getBodyY(0)) == 1 || MapView.getCell(getX(0) + getBodyX(0) + startX, getY(0)) == 1) {
       startX = 0;
     }
   }
   // This wall check also runs on the tick that cleared pendingMove, and then walkPath is skipped
   // for that tick.
   setDirection(0, (byte) startX, (byte) getDirY(0));
 } else {
   // Passing false means a grounded unit over empty or 55 cells starts falling instead of stopping
   // at the ledge.
   walkPath(this, 3, 0, false);
 }

 // Target validity is checked after movement, so the new position decides it.
 if (targetIndex != -1 && !MapLoader.sameTileState(this, 0, true, this.game.itemTable, targetIndex, true)) {
   targetIndex = -1;
 }

 // Runs every turn, after movement and before refreshState.
 autoManaPotion();
 refreshState(index);
}

/**
 * Maps the current state to a follow-up: 4 to 5, 8 to 15, 19 to 20, and 7, 9, 10 and 16 to 0; any
 * other state is left unchanged.
 */
public void executeOrder(int event) {
 int tile = MapLoader.getTileValue(3, 0, 0);
 if (tile == 2 || tile == 3 || tile == 11 || tile == 12) {
   if (cycling) {
     // If the current state does not match the expected entry, nothing changes this call.
     if (this.cycleSequence[this.cycleIndex] == tile) {
       this.cycleIndex++;
       // Wraps after the fourth entry, so from 12 the next applied state is 2.
       if (this.cycleIndex >= 4) {
         this.cycleIndex = 0;
       }

       MapLoader.applyTileDefault(this, 3, 0, this.cycleSequence[this.cycleIndex]);
     }
   } else {
     // Without cycling, every loop state falls back to state 0.
     MapLoader.applyTileDefault(this, 3, 0, (byte) 0);
   }
 } else if (tile == 4) {
   MapLoader.applyTileDefault(this, 3, 0, (byte) 5);
 } else if (tile == 7 || tile == 9 || tile == 10) {
   MapLoader.applyTileDefault(this, 3, 0, (byte) 0);
 } else if (tile == 8) {
   MapLoader.applyTileDefault(this, 3, 0, (byte) 15);
 } else if (tile == 16) {
   MapLoader.applyTileDefault(this, 3, 0, (byte) 0);
 } else if (tile == 19) {
   MapLoader.applyTileDefault(this, 3, 0, (byte) 20);
 }
}

/**
 * Positive commands come from presses and negative ones from releases; commands 2 and 6, and -1,
 * -2 and -6 to -12, change nothing here.
 */
public void applyCommand(int command) {
 // Command 1 enters state 4 from any ground or loop state; from other states it is ignored.
 if (command == 1 && (MapLoader.getTileValue(3, 0, 0) == 1 || MapLoader.getTileValue(3, 0, 0) == 0 || MapLoader.getTileValue(3, 0, 0) == 2 || MapLoader.getTileValue(3, 0, 0) == 3 || MapLoader.getTileValue(3, 0, 0) == 11 || MapLoader.getTileValue(3, 0, 0) == 12)) {
   MapLoader.applyTileDefault(this, 3, 0, (byte) 4);
 }

 // Command 3 from state 0 or a loop state goes through applyTileMode with 2; from 4, 5 or 20 it
 // applies index 2 and marks holding; from state 1 or others it does nothing.
 if (command == 3) {
   if (MapLoader.getTileValue(3, 0, 0) != 0 && MapLoader.getTileValue(3, 0, 0) != 2 && MapLoader.getTileValue(3, 0, 0) != 3 && MapLoader.getTileValue(3, 0, 0) != 11 && MapLoader.getTileValue(3, 0, 0) != 12) {
     if (MapLoader.getTileValue(3, 0, 0) == 4 || MapLoader.getTileValue(3, 0, 0) == 5 || MapLoader.getTileValue(3, 0, 0) == 20) {
       MapLoader.applyTileByIndex(this, (byte) 3, 0, (byte) 2);
       holding = true;
     }
   } else {
     MapLoader.applyTileMode(this, 3, 0, (byte) 1, (byte) 2);
   }
 } else if (command == 4) {
   if (MapLoader.getTileValue(3, 0, 0) != 0 && MapLoader.getTileValue(3, 0, 0) != 2 && MapLoader.getTileValue(3, 0, 0) != 3 && MapLoader.getTileValue(3, 0, 0) != 11 && MapLoader.getTileValue(3, 0, 0) != 12) {
     if (MapLoader.getTileValue(3, 0, 0) == 4 || MapLoader.getTileValue(3, 0, 0) == 5 || MapLoader.getTileValue(3, 0, 0) == 20) {
       MapLoader.applyTileByIndex(this, (byte) 3, 0, (byte) 3);
       holding = true;
     }
   } else {
     MapLoader.applyTileMode(this, 3, 0, (byte) 1, (byte) 3);
   }
 } else if (command == 5) {
   // Command 5 from state 0 or 1 starts the loop at 2; from 4 or 5 it switches to 19 and drops
   // holding.
   if (MapLoader.getTileValue(3, 0, 0) == 1 || MapLoader.getTileValue(3, 0, 0) == 0) {
     MapLoader.applyTileDefault(this, 3, 0, (byte) 2);
     cycling = true;
     cycleIndex = 0;
   } else if (MapLoader.getTileValue(3, 0, 0) == 2 || MapLoader.getTileValue(3, 0, 0) == 3 || MapLoader.getTileValue(3, 0, 0) == 11 || MapLoader.getTileValue(3, 0, 0) == 12) {
     cycling = true;
   } else if (MapLoader.getTileValue(3, 0, 0) == 4 || MapLoader.getTileValue(3, 0, 0) == 5) {
     MapLoader.applyTileDefault(this, 3, 0, (byte) 19);
     holding = false;
   }
 } else {
   int index;
   // Command 7 uses one item 0 to raise the value at index 0 toward the cap at index 12; without
   // items nothing happens.
   if (command == 7) {
     if (this.game.gameStage.playerWallet.getCount(0) > 0) {
       index = MapLoader.getTileAt(3, 0, 0);
       if (index < MapLoader.getTileAt(3, 0, 12)) {
         // Same scheme as the automatic refill, but using skill level 0 and scaleByLevel with 7;
         // e.g. a cap of 300 with a result of 20 and stat 8 of 100 gives 60 + 6 = 66.
         int recovery = MapLoader.getTileAt(3, 0, 12) * Format.scaleByLevel(GameScreen.skillLevels[0], 7) / 100;
         recovery += levelFromStat(MapLoader.getTileAt(3, 0, 8)) * MapLoader.getTileAt(3, 0, 12) / 100;
         index += recovery;
         this.game.gameStage.addDamageNumber(recovery, 2, 0, 3, this);
         if (index > MapLoader.getTileAt(3, 0, 12))
           index = MapLoader.getTileAt(3, 0, 12);
         MapLoader.setTileAt(3, 0, 0, index);
         this.game.gameStage.playerWallet.remove(0, 1);

         if (boosted) {
           bonus += 30;
         }
       } else {
         // Message 26 is shown only when the value is already at the cap; no item is spent then.
         GameScreen.showMessage(26);
       }
     }
   } else if (command == 8) {
     if (this.game.gameStage.playerWallet.getCount(1) > 0) {
       index = MapLoader.getTileAt(3, 0, 2);
       if (index < MapLoader.getTileAt(3, 0, 13)) {
         int recovery = MapLoader.getTileAt(3, 0, 13) * Format.scaleByLevel(GameScreen.skillLevels[1], 8) / 100;
         recovery += levelFromStat(MapLoader.getTileAt(3, 0, 8)) * MapLoader.getTileAt(3, 0, 13) / 100;
         index += recovery;
         this.game.gameStage.addDamageNumber(recovery, 2, 0, 3, this);
         if (index > MapLoader.getTileAt(3, 0, 13))
           index = MapLoader.getTileAt(3, 0, 13);
         MapLoader.setTileAt(3, 0, 2, index);
         this.game.gameStage.playerWallet.remove(1, 1);

         if (boosted) {
           bonus += 30;
         }
       } else {
         GameScreen.showMessage(27);
       }
     }
   } else if (command == 9) {
     // Command 9 needs a ground or loop state and a nonzero upgradeLevels[2]; its price comes from
     // the value at index 2.
     if ((MapLoader.getTileValue(3, 0, 0) == 0 || MapLoader.getTileValue(3, 0, 0) == 2 || MapLoader.getTileValue(3, 0, 0) == 3 || MapLoader.getTileValue(3, 0, 0) == 11 || MapLoader.getTileValue(3, 0, 0) == 12) && this.game.gameStage.upgradeLevels[2] != 0) {
       index = MapLoader.getTileAt(3, 0, 2);
       // Cost is offsetForLevel scaled by a percentage plus a flat part; e.g. index 3 of 10 at
       // player level 3 gives 20, and percentages of 50 and a flat 5 give 20 * 50 / 100 + 5 = 15.
       int cost = offsetForLevel(MapLoader.getTileAt(3, 0, 3), this.game.gameStage.playerLevel)
         * Format.scaleByLevel(this.game.gameStage.upgradeLevels[2] + 168, 9) / 100;
       cost += Format.scaleByLevel(this.game.gameStage.upgradeLevels[2] + 168, 10);
       // When the value at index 2 is below the cost, message 2 is shown and nothing is spent.
       if (index < cost) {
         GameScreen.showMessage(2);
       } else {
         // Gain is itemSlots[level] percent of the cap plus the same entry as a flat amount, plus
         // the stat term.
         int gain = MapLoader.getTileAt(3, 0, 12) * this.game.gameStage.itemSlots[this.game.gameStage.upgradeLevels[2]] / 100;
         gain += this.game.gameStage.itemSlots[this.game.gameStage.upgradeLevels[2]];
         // Stat 8 is divided by 100 before levelFromStat divides by 50, so this term is zero below
         // 5000 and then adds whole multiples of the cap.
         gain += levelFromStat(MapLoader.getTileAt(3, 0, 8) / 100) * MapLoader.getTileAt(3, 0, 12);
         int total = MapLoader.getTileAt(3, 0, 0) + gain;
         this.game.gameStage.addDamageNumber(gain, 2, 0, 3, this);
         if (total > MapLoader.getTileAt(3, 0, 12)) {
           total = MapLoader.getTileAt(3, 0, 12);
         }

         MapLoader.setTileAt(3, 0, 0, total);
         // Cost is taken from the value read before the check; the state is set to 9 only after
         // both writes.
         MapLoader.setTileAt(3, 0, 2, index - cost);
         MapLoader.applyTileDefault(this, 3, 0, (byte) 9);
       }
     }
   } else if (command == 10) {
     // Command 10 mirrors command 9 with upgradeLevels[3], offset 174 and levelPoints, and has no
     // flat gain part.
     if ((MapLoader.getTileValue(3, 0, 0) == 0 || MapLoader.getTileValue(3, 0, 0) == 2 || MapLoader.getTileValue(3, 0, 0) == 3 || MapLoader.getTileValue(3, 0, 0) == 11 || MapLoader.getTileValue(3, 0, 0) == 12) && this.game.gameStage.upgradeLevels[3] != 0) {
       index = MapLoader.getTileAt(3, 0, 2);
       int cost = offsetForLevel(MapLoader.getTileAt(3, 0, 3), this.game.gameStage.playerLevel)
         * Format.scaleByLevel(this.game.gameStage.upgradeLevels[3] + 174, 9) / 100;
       cost += Format.scaleByLevel(this.game.gameStage.upgradeLevels[3] + 174, 10);
       if (index < cost) {
         GameScreen.showMessage(2);
       } else {
         int gain = MapLoader.getTileAt(3, 0, 12) * this.game.gameStage.levelPoints[this.game.gameStage.upgradeLevels[3]] / 100;
         gain += levelFromStat(MapLoader.getTileAt(3, 0, 8) / 100) * MapLoader.getTileAt(3, 0, 12);
         int total = MapLoader.getTileAt(3, 0, 0) + gain;
         this.game.gameStage.addDamageNumber(gain, 2, 0, 3, this);
         if (total > MapLoader.getTileAt(3, 0, 12))
           total = MapLoader.getTileAt(3, 0, 12);
         MapLoader.setTileAt(3, 0, 0, total);
         MapLoader.setTileAt(3, 0, 2, index - cost);
         // Restarts the converging edge effects that takeTurn spawns in state 10.
         offsetX = 0;
         MapLoader.applyTileDefault(this, 3, 0, (byte) 10);
       }
     }
   } else if (command == 11) {
     // Command 11 only pays the cost from index 2 and enters state 7; it restores nothing.
     if ((MapLoader.getTileValue(3, 0, 0) == 0 || MapLoader.getTileValue(3, 0, 0) == 2 || MapLoader.getTileValue(3, 0, 0) == 3 || MapLoader.getTileValue(3, 0, 0) == 11 || MapLoader.getTileValue(3, 0, 0) == 12) && this.game.gameStage.upgradeLevels[0] != 0) {
       int mana = MapLoader.getTileAt(3, 0, 2);
       int cost = offsetForLevel(MapLoader.getTileAt(3, 0, 3), this.game.gameStage.playerLevel)
         * Format.scaleByLevel(this.game.gameStage.upgradeLevels[0] + 156, 9) / 100;
       cost += Format.scaleByLevel(this.game.gameStage.upgradeLevels[0] + 156, 10);
       if (mana < cost) {
         GameScreen.showMessage(2);
       } else {
         MapLoader.setTileAt(3, 0, 2, mana - cost);
         MapLoader.applyTileDefault(this, 3, 0, (byte) 7);
       }
     }
   } else if (command == 12) {
     // Command 12 pays like command 11, with offset 162, and enters state 8, which executeOrder
     // follows with 15.
     if ((MapLoader.getTileValue(3, 0, 0) == 0 || MapLoader.getTileValue(3, 0, 0) == 2 || MapLoader.getTileValue(3, 0, 0) == 3 || MapLoader.getTileValue(3, 0, 0) == 11 || MapLoader.getTileValue(3, 0, 0) == 12) && this.game.gameStage.upgradeLevels[1] != 0) {
       index = MapLoader.getTileAt(3, 0, 2);
       int cost = offsetForLevel(MapLoader.getTileAt(3, 0, 3), this.game.gameStage.playerLevel)
         * Format.scaleByLevel(this.game.gameStage.upgradeLevels[1] + 162, 9) / 100;
       cost += Format.scaleByLevel(this.game.gameStage.upgradeLevels[1] + 162, 10);
       if (index < cost) {
         GameScreen.showMessage(2);
       } else {
         MapLoader.setTileAt(3, 0, 2, index - cost);
         MapLoader.applyTileDefault(this, 3, 0, (byte) 8);
       }
     }
   } else if (command == -3) {
     // Releasing command 3 ends state 1, or ends holding when state 4 or 5 was entered with index
     // value 2.
     if (MapLoader.getTileValue(3, 0, 0) == 1) {
       MapLoader.applyTileDefault(this, 3, 0, (byte) 0);
     } else if ((MapLoader.getTileValue(3, 0, 0) == 4 || MapLoader.getTileValue(3, 0, 0) == 5) && MapLoader.getTileValue(3, 0, 1) == 2) {
       holding = false;
     }
   } else if (command == -4) {
     if (MapLoader.getTileValue(3, 0, 0) == 1) {
       MapLoader.applyTileDefault(this, 3, 0, (byte) 0);
     } else if ((MapLoader.getTileValue(3, 0, 0) == 4 || MapLoader.getTileValue(3, 0, 0) == 5) && MapLoader.getTileValue(3, 0, 1) == 3) {
       holding = false;
     }
   } else if (command == -5) {
     // Releasing command 5 stops the loop; the next executeOrder in a loop state then returns to
     // 0.
     if (MapLoader.getTileValue(3, 0, 0) == 2 || MapLoader.getTileValue(3, 0, 0) == 3 || MapLoader.getTileValue(3, 0, 0) == 11 || MapLoader.getTileValue(3, 0, 0) == 12) {
       cycling = false;
     }
   }

 }
}

/**
 * 48 to 57 are the character codes of the digits 0 to 9, 42 is '*' and 35 is '#'; digit 2 gives
 * command 1, 8 gives 2, 4 gives 3, 6 gives 4, 5 gives 5, 0 gives 6, 1 gives 7, 3 gives 8, 7 gives
 * 9, 9 gives 10, '*' gives 11 and '#' gives 12.
 */
public void onKeyPress(int keyCode) {
 if (keyCode == 50 || keyCode == 1) {
   applyCommand(1);
 } else if (keyCode == 56 || keyCode == 6) {
   applyCommand(2);
 } else if (keyCode == 52 || keyCode == 2) {
   applyCommand(3);
 } else if (keyCode == 54 || keyCode == 5) {
   applyCommand(4);
 } else if (keyCode == 53 || keyCode == 8) {
   applyCommand(5);
 } else if (keyCode == 48) {
   applyCommand(6);
 } else if (keyCode == 49) {
   applyCommand(7);
 } else if (keyCode == 51) {
   applyCommand(8);
 } else if (keyCode == 55) {
   applyCommand(9);
 } else if (keyCode == 57) {
   applyCommand(10);
 } else if (keyCode == 42) {
   applyCommand(11);
 } else if (keyCode == 35) {
   applyCommand(12);
 }

}

/**
 * Uses the same key table as onKeyPress and sends the negated command.
 */
public void onKeyRelease(int keyCode) {
 if (keyCode == 50 || keyCode == 1) {
         applyCommand(-1);
 } else if (keyCode == 56 || keyCode == 6) {
         applyCommand(-2);
 } else if (keyCode == 52 || keyCode == 2) {
         applyCommand(-3);
 } else if (keyCode == 54 || keyCode == 5) {
         applyCommand(-4);
 } else if (keyCode == 53 || keyCode == 8) {
         applyCommand(-5);
 } else if (keyCode == 48) {
         applyCommand(-6);
 } else if (keyCode == 49) {
         applyCommand(-7);
 } else if (keyCode == 51) {
         applyCommand(-8);
 } else if (keyCode == 55) {
         applyCommand(-9);
 } else if (keyCode == 57) {
         applyCommand(-10);
 } else if (keyCode == 42) {
         applyCommand(-11);
 } else if (keyCode == 35) {
         applyCommand(-12);
 }

}

/**
 * Integer division truncates, e.g. 149 gives 2 and 49 gives 0.
 */
public static int levelFromStat(int stat) {
 return stat / 50;
}

/**
 * Adds 5 per level above 1, e.g. base 10 at level 4 gives 25; level 1 returns base.
 */
public static int offsetForLevel(int base, int level) {
 return base + (level - 1) * 5;
}

 // Moves the actor along its direction, resolving floor, wall and slope cells of the map.
 public void walkPath(Actor actor, int group, int slot, boolean stopAtEdges) {
      // The locals keep the position and step from before any setDirection below; later checks mix
      // them with the actor's updated direction.
      int dx = actor.getDirX(slot);
      int dy = actor.getDirY(slot);
      int baseX = actor.getX(slot);
      int baseY = actor.getY(slot);
      int leftX = actor.getX(slot) + actor.getBodyX(slot);
      int rightX = actor.getX(slot) + actor.getBodyX(slot) + actor.getWidth(slot);
      // Grounded states 0, 1, 2 and 14 start falling as state 5 when both bottom corners are over
      // 0 cells or both over 55 cells; mixed cells keep the actor standing.
      if(MapLoader.getTileValue(group, slot, 0) == 2 || MapLoader.getTileValue(group, slot, 0) == 0 || MapLoader.getTileValue(group, slot, 0) == 1 || MapLoader.getTileValue(group, slot, 0) == 14) {
         if(!stopAtEdges) {
            if(MapView.getCell(leftX, baseY + 1) == 0 && MapView.getCell(rightX, baseY + 1) == 0 || MapView.getCell(leftX, baseY + 1) == 55 && MapView.getCell(rightX, baseY + 1) == 55) {
               MapLoader.applyTileDefault(actor, group, slot, (byte)5);
               dx = 0;
               dy = 0;
               actor.setDirection(slot, (byte)dx, (byte)dy);
            }
         }
      } else if(MapLoader.getTileValue(group, slot, 0) == 5 || MapLoader.getTileValue(group, slot, 0) == 15 || MapLoader.getTileValue(group, slot, 0) == 18 || MapLoader.getTileValue(group, slot, 0) == 20) {
         // Airborne states 5, 15, 18 and 20 land when the cell at the step's target is 1 or 3; dx
         // of 0 is handled as rightward.
         if(dx >= 0) {
            if(MapView.getCell(leftX + dx, baseY + dy) != 1 && MapView.getCell(leftX + dx, baseY + dy) != 3) {
               if(MapView.getCell(rightX + dx, baseY + dy) == 1 || MapView.getCell(rightX + dx, baseY + dy) == 3) {
                  // A blocked right edge counts as landing only if the cell a tile above is 0 or
                  // above 6; otherwise it is a wall and only the horizontal step stops.
                  if(MapView.getCell(rightX + dx, baseY + dy - 16) == 0 || MapView.getCell(rightX + dx, baseY + dy - 16) > 6) {
                     if(MapLoader.getTileValue(group, slot, 0) == 15) {
                        MapLoader.applyTileDefault(actor, group, slot, (byte)16);
                        this.game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte)0, (byte)0, actor.isFlipped(0), "", (byte)0, (byte)0, (byte)1, (short)0);
                     } else {
                        MapLoader.applyTileDefault(actor, group, slot, (byte)0);
                     }

                     // Shortens the vertical step so the base ends one pixel above the hit tile;
                     // if toTileIndex(50) gives 3 for baseY 40 and dy 10, dy becomes 48 - 1 - 40 =
                     // 7.
                     dy = MapView.toTileIndex(baseY + dy) * 16 - 1 - baseY;
                     actor.setDirection(slot, (byte)dx, (byte)dy);
                  } else {
                     dx = 0;
                     actor.setDirection(slot, (byte)dx, (byte)dy);
                  }
               }
            } else {
               // A hit on the trailing left edge lands without the above-cell check; landing from
               // 15 goes to 16 and spawns an effect, any other state goes to 0.
               if(MapLoader.getTileValue(group, slot, 0) == 15) {
                  MapLoader.applyTileDefault(actor, group, slot, (byte)16);
                  this.game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte)0, (byte)0, actor.isFlipped(0), "", (byte)0, (byte)0, (byte)1, (short)0);
               } else {
                  MapLoader.applyTileDefault(actor, group, slot, (byte)0);
               }

               dy = MapView.toTileIndex(baseY + dy) * 16 - 1 - baseY;
               actor.setDirection(slot, (byte)dx, (byte)dy);
            }
         } else if(dx < 0) {
            // Mirror of the rightward case, with the left edge leading and the right edge
            // trailing.
            if(MapView.getCell(rightX + dx, baseY + dy) != 1 && MapView.getCell(rightX + dx, baseY + dy) != 3) {
               if(MapView.getCell(leftX + dx, baseY + dy) == 1 || MapView.getCell(leftX + dx, baseY + dy) == 3) {
                  if(MapView.getCell(leftX + dx, baseY + dy - 16) == 0 || MapView.getCell(leftX + dx, baseY + dy - 16) > 6) {
                     if(MapLoader.getTileValue(group, slot, 0) == 15) {
                        MapLoader.applyTileDefault(actor, group, slot, (byte)16);
                        this.game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte)0, (byte)0, actor.isFlipped(0), "", (byte)0, (byte)0, (byte)1, (short)0);
                     } else {
                        MapLoader.applyTileDefault(actor, group, slot, (byte)0);
                     }

                     dy = MapView.toTileIndex(baseY + dy) * 16 - 1 - baseY;
                     actor.setDirection(slot, (byte)dx, (byte)dy);
                  } else {
                     dx = 0;
                     actor.setDirection(slot, (byte)dx, (byte)dy);
                  }
               }
            } else {
               if(MapLoader.getTileValue(group, slot, 0) == 15) {
                  MapLoader.applyTileDefault(actor, group, slot, (byte)16);
                  this.game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte)0, (byte)0, actor.isFlipped(0), "", (byte)0, (byte)0, (byte)1, (short)0);
               } else {
                  MapLoader.applyTileDefault(actor, group, slot, (byte)0);
               }

               dy = MapView.toTileIndex(baseY + dy) * 16 - 1 - baseY;
               actor.setDirection(slot, (byte)dx, (byte)dy);
            }
         }
      }

      // The box spans getBodyX and getWidth across and getBodyY and getHeight down. It is
      // shifted by the step before the cells are tested.
      if(dx != 0 || dy != 0) {
         // dx and dy are the local values, so a horizontal stop made above still leaves dy driving
         // this check.
         int posX = actor.getX(slot);
         int posY = actor.getY(slot);
         int nextLeft = posX + (actor.getBodyX(slot) + dx);
         int nextRight = posX + (actor.getBodyX(slot) + actor.getWidth(slot) + dx);
         int nextTop = posY + (actor.getBodyY(slot) + dy);
         int nextBottom = posY + (actor.getBodyY(slot) + actor.getHeight(slot) + dy);
         // Rising: a ceiling of type 1 above either corner at the old x stops both steps and turns
         // state 4 into 5.
         if(dy < 0) {
            if(MapView.getCell(nextLeft - dx, nextTop) == 1 || MapView.getCell(nextRight - dx, nextTop) == 1) {
               if(MapLoader.getTileValue(group, slot, 0) == 4) {
                  MapLoader.applyTileDefault(actor, group, slot, (byte)5);
               }

               actor.setDirection(slot, (byte)0, (byte)0);
            }

            // Any corner inside a 1 cell after the shift stops the horizontal step; the vertical
            // one stays as currently set, which may already be 0.
            if(MapView.getCell(nextLeft, nextBottom) == 1 || MapView.getCell(nextRight, nextBottom) == 1 || MapView.getCell(nextLeft, nextTop) == 1 || MapView.getCell(nextRight, nextTop) == 1) {
               actor.setDirection(slot, (byte)0, (byte)actor.getDirY(slot));
            }

         } else if(dy > 0) {
            // Falling onto a 2 cell, or a 1 cell under a 2 cell, at the bottom right lands in
            // state 0 and snaps the position.
            if(MapView.getCell(nextRight, nextBottom) == 2 || MapView.getCell(nextRight, nextBottom) == 1 && MapView.getCell(nextRight, nextBottom - 16) == 2) {
               MapLoader.applyTileDefault(actor, group, slot, (byte)0);
               actor.setDirection(slot, (byte)0, (byte)0);
               if(MapView.getCell(nextRight, nextBottom) == 2) {
                  actor.setX(slot, nextRight + actor.getBodyX(slot));
                  // The snap puts y on a diagonal across the tile: nextRight 37 and nextBottom 70
                  // give (4 + 1) * 16 - 1 - 5 = 74.
                  actor.setY(slot, (nextBottom / 16 + 1) * 16 - 1 - (nextRight - nextRight / 16 * 16));
               } else {
                  actor.setX(slot, nextRight / 16 * 16 + actor.getBodyX(slot));
                  actor.setY(slot, MapView.toTileIndex(nextBottom) * 16 - 1);
               }
            } else if(MapView.getCell(nextLeft, nextBottom) != 4 && (MapView.getCell(nextLeft, nextBottom) != 1 || MapView.getCell(nextLeft, nextBottom - 16) != 4)) {
               // A flat landing needs a 1 cell with a 0 cell above under either bottom corner; y
               // snaps to one pixel above that tile.
               if(MapView.getCell(nextLeft, nextBottom) == 1 && MapView.getCell(nextLeft, nextBottom - 16) == 0 || MapView.getCell(nextRight, nextBottom) == 1 && MapView.getCell(nextRight, nextBottom - 16) == 0) {
                  MapLoader.applyTileDefault(actor, group, slot, (byte)0);
                  actor.setY(slot, MapView.toTileIndex(nextBottom) * 16 - 1);
                  actor.setDirection(slot, (byte)0, (byte)0);
               } else if(MapView.getCell(nextLeft, nextBottom) == 1 || MapView.getCell(nextRight, nextBottom) == 1) {
                  // Touching a 1 cell that has something other than 0 above only stops the
                  // horizontal step, so the fall continues.
                  actor.setDirection(slot, (byte)0, (byte)actor.getDirY(slot));
               }
            } else {
               // Falling onto a 4 cell, or a 1 cell under a 4 cell, at the bottom left lands in
               // state 0 and snaps the position.
               MapLoader.applyTileDefault(actor, group, slot, (byte)0);
               actor.setDirection(slot, (byte)0, (byte)0);
               if(MapView.getCell(nextLeft, nextBottom) == 4) {
                  actor.setX(slot, nextLeft - actor.getBodyX(slot));
                  // Mirror of the type-2 diagonal: y grows with nextLeft's offset into its column,
                  // e.g. an offset of 5 adds 5 to the tile's last row.
                  actor.setY(slot, MapView.toTileIndex(nextBottom) * 16 - 1 + (nextLeft - nextLeft / 16 * 16));
               } else {
                  actor.setX(slot, nextLeft / 16 * 16 + 16 - actor.getBodyX(slot));
                  actor.setY(slot, MapView.toTileIndex(nextBottom) * 16 - 1);
               }
            }

         } else {
            // Walking left, 2 and 4 cells under the foot replace the vertical step so the actor
            // follows the slope.
            if(dx < 0) {
               if(MapView.getCell(nextRight, nextBottom - dx) == 2 || MapView.getCell(nextRight - dx, nextBottom - dy) == 2) {
                  if(MapView.getCell(nextRight - dx, nextBottom - dy) == 0 && MapView.getCell(nextRight, nextBottom - dx) == 2) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)((nextRight - dx) / 16 * 16 - nextRight));
                  } else if(MapView.getCell(nextRight - dx, nextBottom - dy) == 2 && MapView.getCell(nextRight, nextBottom - dx) == 1) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(nextRight - dx - (nextRight - dx) / 16 * 16));
                  } else {
                     // Default slope step is -getDirX, so a left step of -3 gets a vertical step
                     // of +3.
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(-actor.getDirX(slot)));
                  }
               } else if(MapView.getCell(nextLeft, nextBottom) == 4 || MapView.getCell(nextLeft - dx, nextBottom - dy) == 4) {
                  if(MapView.getCell(nextLeft - dx, nextBottom - dy) == 0 && MapView.getCell(nextLeft, nextBottom + dx) == 4) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(-((nextLeft - dx) / 16 * 16 - nextLeft)));
                  } else if(MapView.getCell(nextLeft - dx, nextBottom - dy) == 4 && MapView.getCell(nextLeft, nextBottom + dx) == 0) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(-(nextLeft - dx - (nextLeft - dx) / 16 * 16)));
                  } else {
                     // On a 4 slope the vertical step equals getDirX, so a left step of -3 gets
                     // -3.
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)actor.getDirX(slot));
                  }
               } else if(MapView.getCell(nextLeft, nextTop) == 1 || MapView.getCell(nextLeft, nextBottom) == 1) {
                  // A 1 cell at the left edge's top or bottom is a wall and cancels the horizontal
                  // step.
                  actor.setDirection(slot, (byte)0, (byte)actor.getDirY(slot));
               } else if ((MapView.getCell(leftX + dx, baseY + 1)
                       == 0 && MapView.getCell(baseX + dx, baseY + 1 + 16)
                       == 0 || MapView.getCell(leftX + dx, baseY) == 55) && stopAtEdges) {
                  // Only with stopAtEdges: a 0 cell under the next foot position and a tile
                  // deeper, or a 55 cell beside the foot, cancels the horizontal step so the actor
                  // stays on the ledge.
                  actor.setDirection(slot, (byte)0, (byte)dy);
               }
            } else if(dx > 0) {
               // Walking right mirrors the left case, with the right edge meeting 2 cells and the
               // left edge meeting 4 cells.
               if(MapView.getCell(nextRight, nextBottom) == 2 || MapView.getCell(nextRight - dx, nextBottom - dy) == 2) {
                  if(MapView.getCell(nextRight - dx, nextBottom - dy) == 0 && MapView.getCell(nextRight, nextBottom - dx) == 2) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(-(nextRight - nextRight / 16 * 16)));
                  } else if(MapView.getCell(nextRight - dx, nextBottom - dy) == 2 && MapView.getCell(nextRight, nextBottom - dx) == 0) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(-(nextRight / 16 * 16 - (nextRight - dx))));
                  } else {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(-actor.getDirX(slot)));
                  }
               } else if(MapView.getCell(nextLeft, nextBottom + dx) == 4 || MapView.getCell(nextLeft - dx, nextBottom - dy) == 4) {
                  if(MapView.getCell(nextLeft - dx, nextBottom - dy) == 0 && MapView.getCell(nextLeft, nextBottom + dx) == 4) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(nextLeft - nextLeft / 16 * 16));
                  } else if(MapView.getCell(nextLeft - dx, nextBottom - dy) == 4 && MapView.getCell(nextLeft, nextBottom + dx) == 1) {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)(nextLeft / 16 * 16 - (nextLeft - dx)));
                  } else {
                     actor.setDirection(slot, (byte)actor.getDirX(slot), (byte)actor.getDirX(slot));
                  }
               } else if(MapView.getCell(nextRight, nextTop) == 1 || MapView.getCell(nextRight, nextBottom) == 1) {
                  actor.setDirection(slot, (byte)0, (byte)actor.getDirY(slot));
               } else if ((MapView.getCell(baseX + dx, baseY + 1) == 0
                       && MapView.getCell(rightX + dx, baseY + 1 + 16) == 0
                       || MapView.getCell(baseX + dx, baseY) == 55) && stopAtEdges) {
                  // Same ledge stop for rightward steps; it tests baseX and rightX rather than
                  // leftX.
                  actor.setDirection(slot, (byte)0, (byte)dy);
               }
            }

         }
      }
   }
}
