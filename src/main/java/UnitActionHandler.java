/*
 * Actor table whose entries are driven once per turn by their kind: the shared effect kind follows
 * or lands, kinds 5 and 6 attack through the unit table, and kind 20 collects pickups and places
 * markers. handlePickup checks whether the HUD layer's entry 0 touches a unit. On contact it
 * grants items, stats, gold or quest progress by type, shows a message through
 * GameScreen.itemNames[42], and then either removes the unit or unlocks its slot and sets its
 * value to 12. executeOrder ends units by kind and type. State is shared through game.gameStage,
 * the GameScreen, Board and BattleUnit statics and MapLoader.
 */
import game.world.Actor;
import game.world.MapView;
import lib.game.quest.Board;
import lib.game.item.data.Format;

public class UnitActionHandler extends Actor {

    /**
     * Gives access to the HUD layer, unit and item tables, stage state and script player.
     */
    private MainCanvas game;

    public UnitActionHandler(boolean allowEntry, MainCanvas g) {
        super(allowEntry);
        game = g;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    /**
     * Units with zero width or height are skipped. The test is body box against body box with the
     * HUD layer's entry 0.
     */
    private void handlePickup(int layerId, int actorIndex) {
        int state, type;

        if (getWidth(actorIndex) != 0 && getHeight(actorIndex) != 0) {
			
			if(MapLoader.sameTileState(game.hudLayer, 0, true, this, actorIndex, true)) {

				type = getType(actorIndex);

				// Types 0 and 6 go to the last branch, which is capped by getCount(0).
				if (type != 0 && type != 6) {

					// Adds only while getCount(1) is below 99. Type 1 is removed, and type 7
					// unlocks its slot and stays with value 12.
					if (type == 1 || type == 7) {
						if (game.gameStage.playerWallet.getCount(1) < 99) {
							game.gameStage.playerWallet.add(getValue(actorIndex),1);
							GameScreen.itemNames[42] = Format.getText(getValue(actorIndex),1);
							GameScreen.showMessage(42);
							if (type == 1) {
								removeUnit(actorIndex, true);
							} else {
								game.gameStage.unlockFlags[getSlot(actorIndex)] = 1;	/* unlock slot */
								setValue(actorIndex, 12, 0);
							}
						} else {
							GameScreen.showMessage(16);
						}
					} else if (type == 2 || type == 3 || type == 8 || type == 9) {
						GameScreen.itemNames[42] = Format.getText(getValue(actorIndex),2);
						GameScreen.showMessage(42);
						game.gameStage.addBaseStats(getValue(actorIndex));
						if (type == 2 || type == 3) {
							removeUnit(actorIndex, true);
						} else {
							game.gameStage.unlockFlags[getSlot(actorIndex)] = 1;
							setValue(actorIndex, 12, 0);
						}
					} else if (type == 4) {
						if (game.gameStage.playerWallet.getGold() < 99999999) {
							// flags[3] == 1 triples the amount. The total is clamped to 99999999:
							// gold 99999990 plus 5 tripled gives 100000005, which becomes
							// 99999999.
							state = ((game.gameStage.flags[3] == 1) ? 3 : 1);	/* triple bonus */
							/* add money */
							state = game.gameStage.playerWallet.getGold() + (getValue(actorIndex) * state);
							if (state > 99999999) state = 99999999;
							// The message shows the full tripled amount, even when clamping added
							// less.
							GameScreen.itemNames[42] = GameScreen.itemNames[12] + (getValue(actorIndex) * ((game.gameStage.flags[3] == 1) ? 3 : 1)) + GameScreen.itemNames[13];
							GameScreen.showMessage(42);
							game.gameStage.playerWallet.setGold(state);
							if (type == 4) {
								removeUnit(actorIndex, true);
							} else {
								game.gameStage.unlockFlags[getSlot(actorIndex)] = 1;
								setValue(actorIndex, 12, 0);
							}
							// Earnings stop counting once the total reaches 100000. Achievements
							// 15, 16 and 17 unlock at 1000, 10000 and 100000. From 99990, a gain
							// of 30 reaches 100020 and unlocks 17.
							if (game.gameStage.totalGoldEarned < 100000) {
								game.gameStage.totalGoldEarned += getValue(actorIndex) * ((game.gameStage.flags[3] == 1) ? 3 : 1);
								if (game.gameStage.totalGoldEarned >= 1000) 
									game.gameStage.unlockAchievement(15);
								if (game.gameStage.totalGoldEarned >= 10000) 
									game.gameStage.unlockAchievement(16);
								if (game.gameStage.totalGoldEarned >= 100000)
									game.gameStage.unlockAchievement(17);				
							}
						} else {
							GameScreen.showMessage(14);
						}
					} else if (type == 10) {
						if (game.gameStage.playerWallet.getGold() < 99999999) {
							state = ((game.gameStage.flags[3] == 1) ? 3 : 1);	/* triple bonus */
							/* add money */
							state = game.gameStage.playerWallet.getGold() + (getValue(actorIndex) * state);
							if (state > 99999999) { 
								state = 99999999;
							}
							GameScreen.itemNames[42] = GameScreen.itemNames[12] + getValue(actorIndex) * ((game.gameStage.flags[3] == 1) ? 3 : 1) + GameScreen.itemNames[13];
							GameScreen.showMessage(42);
							game.gameStage.playerWallet.setGold(state);
							if (type == 4) {
								removeUnit(actorIndex, true);
							} else {
								game.gameStage.unlockFlags[getSlot(actorIndex)] = 1;
								setValue(actorIndex, 12, 0);
							}
							if (game.gameStage.totalGoldEarned < 100000) {
								game.gameStage.totalGoldEarned += getValue(actorIndex) * ((game.gameStage.flags[3] == 1) ? 3 : 1);				
								if (game.gameStage.totalGoldEarned >= 1000) 
									game.gameStage.unlockAchievement(15);
								if (game.gameStage.totalGoldEarned >= 10000) 
									game.gameStage.unlockAchievement(16);
								if (game.gameStage.totalGoldEarned >= 100000)
									game.gameStage.unlockAchievement(17);				
							}
						} else {
							GameScreen.showMessage(14);
						}
					} else if (type == 11) {
						if (Board.getActiveCount() > 0) {
							if (Board.getType(0) == 1) {
								Board.submit(getValue(actorIndex));
								if (Board.getState(Board.getLevel(0)) == 3) {
									// Reads the stored slot of layer 3, cell 0, and switches it to
									// slot 0 when it is 1, otherwise to slot 18.
									if (MapLoader.getTileValue(3, 0, 0) == 1) {
										MapLoader.applyTileDefault(game.hudLayer, 3, 0, (byte)0);
									} else {
										MapLoader.applyTileDefault(game.hudLayer, 3, 0, (byte)18);
									}
									BattleUnit.holding = false;
									GameScreen.showMessage(41);
									// scriptRunning is set before the script starts, and the board
									// entry is completed afterwards.
									CommandRunner.scriptRunning = true;
									game.scriptPlayer.startScript(Board.getScriptName(0), Board.getScriptKey(0));
									Board.complete(0);
								} else {
									// Shows "progress/goal" for each entry of the first board item
									// whose id equals the unit's value.
									for (int i = 0; i < Board.getEntryCount(0); i++) {
										if (Board.getEntryId(0, i) == getValue(actorIndex)) {
											GameScreen.itemNames[42] = Board.getEntryProgress(0, i) + "/" + Board.getEntryGoal(0, i);
											GameScreen.showMessage(42);
										}
									}
								}
							}
						}
						game.gameStage.unlockFlags[getSlot(actorIndex)] = 1;
						setValue(actorIndex, 12, 0);
					}

				} else {
					// Adds while getCount(0) is below 99. Type 0 is removed, and type 6 unlocks
					// its slot.
					if (game.gameStage.playerWallet.getCount(0) < 99) {
						game.gameStage.playerWallet.add(getValue(actorIndex),1);
						GameScreen.itemNames[42] = Format.getText(getValue(actorIndex),1);
						GameScreen.showMessage(42);
						if (type == 0) {
							removeUnit(actorIndex, true);
						} else {
							game.gameStage.unlockFlags[getSlot(actorIndex)] = 1;	/* unlock slot */
							setValue(actorIndex, 12, 0);
						}
					} else {
						GameScreen.showMessage(15);
					}
				}
			}
        }
    }

    /**
     * Kind 20 runs handlePickup before placeMarker on the same index. endTurn runs for every unit.
     */
    public void takeTurn(int i) {
        if (getKind(i) == GameScreen.effectKind) {
            handleMove(4, i);
        } else if (getKind(i) == 5) {
            handleAttack(4, i);
        } else if (getKind(i) == 6) {
            handleHold(4, i);
        } else if (getKind(i) == 20) {
            handlePickup(4, i);
            placeMarker(4, i);
        }

        // Runs after the kind's handler, whatever the kind.
        refreshState(i);
    }

    /**
     * Effect units of types 0, 1, 4, 5 and 6 are removed, and type 2 takes value 3. Kind 5 type 8
     * and kind 6 type 7 are removed. Kind 20 type 21 is removed when its value is 0, otherwise set
     * to value 21. Other combinations are left as they are.
     */
    public void executeOrder(int i) {
        if (getKind(i) == GameScreen.effectKind) {
            if (getType(i) == 0 || getType(i) == 1 ||
                getType(i) == 5 || getType(i) == 6) {
                removeUnit(i, true);
            } else if (getType(i) == 2) {
                setValue(i, 3, 0);
            } else if (getType(i) == 4) {
                removeUnit(i, true);
            }
        } else if (getKind(i) == 5) {
            if (getType(i) == 8) {
                removeUnit(i, true);
            }
        } else if (getKind(i) == 6) {
            if (getType(i) == 7) {
                removeUnit(i, true);
            }
        } else if (getKind(i) == 20) {
            if (getType(i) == 21) {
                if (getValue(i) == 0) {
                    removeUnit(i, true);
                } else {
                    setValue(i, 21, 0);
                }
            }
        }
    }

    /**
     * Types 0 and 1 follow the HUD layer's entry 0. Type 3 checks only at or below that entry's y:
     * on a map cell of 1 it takes value 4 and stops, and past the map's pixel height it is
     * removed.
     */
    private void handleMove(int groupId, int i) {
        if (getType(i) == 0 || getType(i) == 1) {
            setPosition(i, game.hudLayer.getX(0),
                      game.hudLayer.getY(0));
        } else if (getType(i) == 3) {
            if (getY(i) >= game.hudLayer.getY(0)) {
                if (MapView.getCell(getX(i), getY(i)) == 1) {
                    setValue(i, 4, 0);
                    setDirection(i, (byte) 0, (byte) 0);
                }
                if (getY(i) >= MapView.getPixelHeight()) {
                    removeUnit(i, true);
                }
            }
        } else if (getType(i) == 5 || getType(i) == 6) {
            // Slot 4 turns the target id into an index of this table with indexOf. Slots 1 and 0
            // use the target id directly as the index into the unit and item tables.
            if (getSlot(i) == 4) {
                int j = indexOf((short) getTargetId(i));
                setPosition(i, getX(j), getY(j));
            } else if (getSlot(i) == 3) {
                setPosition(i, game.hudLayer.getX(0),
                          game.hudLayer.getY(0));
            } else if (getSlot(i) == 1) {
		setPosition(i, game.unitTable.getX(getTargetId(i)),
		          game.unitTable.getY(getTargetId(i)));
            } else if (getSlot(i) == 0) {
                setPosition(i, game.itemTable.getX(getTargetId(i)),
                          game.itemTable.getY(getTargetId(i)));
            }
        }
    }

    /**
     * Types 6 and 7 land like type 3 in handleMove, but against the target unit's y, and take
     * value 8. performAttack runs for every type.
     */
    private void handleAttack(int groupId, int i) {
        if (getType(i) == 6 || getType(i) == 7) {
            if (getY(i) >= game.unitTable.getY(getTargetId(i))) {
                if (MapView.getCell(getX(i), getY(i)) == 1) {
                    setValue(i, 8, 0);
                    setDirection(i, (byte) 0, (byte) 0);
                }
                if (getY(i) >= MapView.getPixelHeight()) {
                    removeUnit(i, true);
                }
            }
        }
        game.unitTable.performAttack(groupId, i, this);
    }

    /**
     * Type 6 is removed once x leaves the range 0 to the map's pixel width. Type 7 is not moved
     * here.
     */
    private void handleHold(int groupId, int i) {
        if (getType(i) == 7) {
            ;
        } else if (getType(i) == 6) {
            if (getX(i) < 0 || getX(i) > MapView.getPixelWidth()) {
                removeUnit(i, true);
            }
        }
        game.unitTable.performAttack(groupId, i, this);
    }
	
    /**
     * Only the listed marker types are handled. Slot 100 pins the marker 10 pixels left of the
     * view's right edge and 48 up from its bottom, and removes it when no text is waiting.
     */
    private void placeMarker(int groupId, int i) {
        int j;
        byte slotId;
        if (getType(i) == 21 ||
            getType(i) == 14 ||
            getType(i) == 23 ||
            getType(i) == 15 ||
            getType(i) == 26 ||
            getType(i) == 27) {
            if (getSlot(i) == 100) {
                if (!CommandRunner.textWaiting) {
                    removeUnit(i, true);
                }
                setPosition(i, MapView.getViewX() + MainCanvas.screenWidth - 10,
                          MapView.getViewY() + MainCanvas.screenHeight - 48);
            } else {
                slotId = getSlot(i);
                // Places the marker above its target's top, the target's y minus its height, in
                // the HUD layer for slot 3 or the item table for slot 0.
                if (slotId == 3) {
                    j = game.hudLayer.indexOf((short) getTargetId(i));
                    setPosition(i, game.hudLayer.getX(j), game.hudLayer.getY(j) - game.hudLayer.getHeight(j));
                } else if (slotId == 0) {
                    j = game.itemTable.indexOf((short) getTargetId(i));
                    setPosition(i, game.itemTable.getX(j), game.itemTable.getY(j) - game.itemTable.getHeight(j));
                }
                if (getType(i) == 14) {
                    // When the board no longer has the target, the item's stored value is reset to
                    // 0 and the marker removed.
                    if (Board.findEntry(0, 0, getTargetId(i)) == -1) {
                        game.itemTable.setStoredValue(game.itemTable.indexOf((short)getTargetId(i)), (byte)0);
                        removeUnit(i, true);
                    }
                } else if (getType(i) == 23) {
                    // Removed when no battle target is selected, unless its value is 102.
                    if (BattleUnit.targetIndex == -1 && getValue(i) != 102) { 
                        removeUnit(i, true);                         
                    }
                }
            }
        }
    }

}
