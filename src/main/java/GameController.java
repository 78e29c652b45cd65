import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameController {
	final static boolean DEBUG = false;
	final static byte STATE_IDLE = 0;
	final static byte ACTION_ATTACK = 2;
	String[] labels;
	int counterValue;
	int savedStage;
	int reachedStage;
	int lastStage;
	int totalRounds;
	int stage;
	int cursorX2;
	int restartCount;
	final static byte MODE_IDLE = 1;
	final static byte MODE_TALK = 2;
	int difficulty;
	boolean cancelFlag;
	boolean bonusClaimed;
	int level;
	short[] flags = new short[100];
	int hintStep;
	int roundCount;
	int roundLimit;
	boolean acting;
	boolean finished;
	byte animStep;
	byte animState;
	int recordStage;
	boolean hasFocus;
	final static byte MODE_ITEM = 3;
	byte authMode;
	int holdFrames;
	int submitMode;
	int savedCursor;
	byte phase;
	byte cursorCol;
	byte cursorRow;
	byte cursorCol2;
	byte brightness;
	short pointedId;
	short currentAnim;
	short bannerY;
	int moveTimer;
	int moveMaxTimer;
	byte moveParam;
	byte animTimer;
	short currentAction;
	short bufferedMove;
	byte actionTimer;
	boolean editorActive;
	short targetId;
	byte[] barValues = new byte[6];
	int hpCurrent;
	int selected;
	int itemCount;
	int matchRound;
	int nextAction;
	int equippedSlot;
	int leftTarget;
	int actionTarget;
	int lastCommand;
	int lastCursorArg;
	byte[] ammo = new byte[5];
	int currentScreen;
	boolean cursorMoved;
	boolean hasFocus2;
	int effectX;
	int effectY;
	boolean dragging;
	int frame;
	byte cursorStartCol;
	byte cursorStartRow;
	byte moveDirection;
	byte currentHint;
	byte hintPage;
	byte queuedHint;
	byte[] nameBuffer = new byte[12];
	byte nameLength;
	byte lastKey;
	byte keyRepeat;
	long lastKeyTime;
	byte[] charTable;
	byte[] charOffsets;
	byte[] nameChars = new byte[30];
	int recordLength;
	String infoText;
	String dataText;
	MainCanvas game;
	Battle board;
	Connection bytecode;
	private byte[] data;
	private short[] offsetTable;
	private byte[] cellData;
	private byte[][] cellCounts;
	private byte[][] statData;

	private void handleKeyGroupA(byte group) {
		switch (data[offsetTable[83] + group]) {
		case -18:
			try {
				((MIDlet) game.midlet).platformRequest("http://wap.studio.example/?p=mtog&l=ru");
			} catch (Exception error) {
			}
			break;
		case -17:
			// find the record slot of the selected visible entry
			int slot = 0;
			int shown = 0;
			for (slot = 0; slot < 100; slot++) {
				if (flags[slot] >= 0) {
					if (actionTarget == shown)
						break;
					shown++;
				}
			}

			try {
				RecordStore.deleteRecordStore("aow21" + (slot < 10 ? "0" : "") + slot);
			} catch (Exception error) {
			}

			flags[slot] = -1;
			if (lastStage == slot + 6 + 1)
				lastStage = -1;
			refreshView();
			currentScreen = 6;
			changeState(57, true);
			break;
        case -15:
            try {
                ((MIDlet)this.game.midlet).platformRequest(this.infoText);
            } catch (Exception error) {
            }

            this.currentScreen = -1;
            this.changeState(this.lastCommand, true);
            break;
        case -14:
            if (this.lastCommand < 0) {
                this.currentAction = (short)this.lastCursorArg;
                this.game.gameState = 1;
                this.phase = 4;
            } else {
                this.changeState(this.lastCommand, false);
                this.selected = this.lastCursorArg;
            }
            break;
		case -13:
			try {
				if (dataText == "" || dataText == null)
					dataText = "http://studio.example/wap/?p=score&game=0&mid=" + counterValue + "&rating=" + (level == 0 ? 0 : (int) flags[stage - 6 - 1]) + "&page=0&count=25&center=1";
				((MIDlet) game.midlet).platformRequest(dataText);
			} catch (Exception error) {
			}
			changeState(leftTarget, false);
			selected = actionTarget;
			break;
		case -12:
			if (leftTarget < 0) {
				currentAction = (short) actionTarget;
				game.gameState = 1;
				phase = 4;
			} else {
				changeState(leftTarget, false);
				selected = actionTarget;
			}
			break;
		case -11:
			return;
		case -10:
			if (holdFrames == 4) {
				if (requestAuth(authMode, 4) == 0)
					changeState(62, true);
				else
					changeState(36, true);
				break;
			} else if (holdFrames == 2) {
				if (requestAuth(authMode, 2) == 0)
					changeState(38, true);
				else
					changeState(36, true);
				break;
			}
			if (requestAuth(3, difficulty) == 0) {
				if (!hasFocus) {
					computeCheck();
					refreshView();
				}
				changeState(37, true);
			} else {
				changeState(35, true);
			}
			break;
		case -9:
			setMode(game.phase, (game.phase + 1) % 3);
			refreshView();
			break;
		case -8:
			hintStep ^= 1;
			if (hintStep == 0)
				game.stopMusic();
			else
				game.loopMusic();
			break;
		}
	}

	private void handleKeyGroupB(byte group) {
		switch (data[offsetTable[83] + group]) {
		case -7:
			currentHint = -1;
			dragging = true;
			if (game.needRedraw) {
				targetId = 271;
				actionTimer = ((byte) (0));
				break;
			}
			game.gameState = 1;
			phase = 4;
			if (bufferedMove >= 0) {
				currentAction = bufferedMove;
				bufferedMove = -1;
				pointedId = (short) leftTarget;
				selected = actionTarget;
			}
			break;
		case -2:
			if (level == 0) {
				if (reachedStage > savedStage) {
					stage = reachedStage;
					if (stage > data[offsetTable[132] + difficulty]) {
						currentScreen = 65;
						leftTarget = 65;
						actionTarget = 0;
						lastCommand = 9;
						lastCursorArg = 0;
						holdFrames = difficulty;
						authMode = 3;
						changeState(29, true);
						return;
					}
					frame = 0;
					changeState(9, true);
					return;
				}
				stage = savedStage;
				acting = false;
				resetLevel();

				finishAction();
			} else if (lastStage >= 0) {
				stage = lastStage;
				acting = false;
				resetLevel();

				finishAction();
			}
			game.gameState = 1;
			phase = 4;
			break;
		}
	}

	private void handleKeyGroupC(byte group) {
		switch (data[offsetTable[83] + group]) {
		case -3:
			prepareSave();
			if (level == 0)
				savedStage = stage;
			else
				lastStage = stage;
			refreshView();
			changeState(nextAction, true);
			break;
		case -6:
			if (level == 0) {
				if (stage == 0) {
					cursorX2 = 0;
					restartCount = 0;
					reachedStage = 0;
					totalRounds = Math.max(reachedStage, totalRounds);
					savedStage = -1;
					game.slotValues[game.fileFlag][10] = 0;
					refreshView();
					refreshScore();
				} else {
					applyPending();
					if (cursorX2 > 0) {
						restartCount++;
						cursorX2 = 0;
						refreshScore();
					}
				}
			} else {
				cursorX2 = 0;
				restartCount = 0;
				lastStage = -1;
				refreshScore();
			}
			animStep = -1;
			acting = true;
			resetLevel();
			game.gameState = 1;
			phase = 4;
			break;
		case -5:
			game.quitApp();
			return;
		case -4:
			try {
				if (currentScreen == 65) {
					if ((labels = game.appInfo.readLabels()) != null) {
						changeState(62, true);
						break;
					}
					((MIDlet) game.midlet).platformRequest(game.appInfo.getLinkUrl());
				} else if (currentScreen == 3 && Features.isEnabled())
					((MIDlet) game.midlet).platformRequest(game.appInfo.extraUrl);
			} catch (Exception error1) {
			}
			return;
		}
	}

	private void handleCurrentItem() {
		if (currentScreen == 28) {
			finished = false;
			refreshView();
		}
		if (currentScreen == 14 && !hasFocus2) {
			nextAction = 1;
			equippedSlot = 5;
		}
		if (data[offsetTable[85] + currentScreen] == -20) {
			bytecode.start();
			changeState(61, false);
			selected = 0;
		} else if (data[offsetTable[85] + currentScreen] == -12) {
			if (leftTarget < 0) {
				currentAction = (short) actionTarget;
				game.gameState = 1;
				phase = 4;
			} else {
				changeState(leftTarget, false);
				selected = actionTarget;
			}
		} else if (data[offsetTable[85] + currentScreen] >= -2 && nextAction >= 0) {
			changeState(nextAction, false);
		} else if (data[offsetTable[85] + currentScreen] == -2) {
			if (queuedHint >= 0) {
				currentHint = queuedHint;
				queuedHint = -1;
				currentScreen = -1;
				changeState(17, true);
				dragging = true;
				return;
			}
			if (currentScreen == 18 && board.stateB >= 50) {
				changeState(25 + board.scriptFlagY - 1, true);
			} else {
				if (currentScreen == 2 && frame >= 85)
					selected = actionTarget;
				if (game.needRedraw && (currentScreen != 2 || frame < 85)) {
					targetId = 271;
					actionTimer = ((byte) (0));
				} else {
					game.gameState = 1;
					phase = 4;
					if (bufferedMove >= 0) {
						currentAction = bufferedMove;
						bufferedMove = -1;
						pointedId = (short) leftTarget;
						selected = actionTarget;
					}
				}
				currentHint = -1;
				hintPage = 0;
				dragging = true;
			}
		} else if (data[offsetTable[85] + currentScreen] >= 0) {
			changeState(data[offsetTable[85] + currentScreen], false);
		}
	}

	private void buildScoreRecord() {
		if (level == 0) {
			nameChars[0] = nameChars[1] = 0;
			nameChars[2] = (byte) (game.slotValues[game.fileFlag][10] >> 24);
			nameChars[3] = (byte) (game.slotValues[game.fileFlag][10] >> 16);
			nameChars[4] = (byte) (game.slotValues[game.fileFlag][10] >> 8);
			nameChars[5] = (byte) game.slotValues[game.fileFlag][10];
		} else {
			nameChars[0] = 0;
			nameChars[1] = (byte) flags[recordStage - 6 - 1];
			nameChars[2] = (byte) (game.slotValues[game.fileFlag][9] >> 24);
			nameChars[3] = (byte) (game.slotValues[game.fileFlag][9] >> 16);
			nameChars[4] = (byte) (game.slotValues[game.fileFlag][9] >> 8);
			nameChars[5] = (byte) game.slotValues[game.fileFlag][9];
		}
		nameChars[6] = nameLength;
		for (int i = 0; i < nameLength; i++)
			nameChars[7 + i] = nameBuffer[i];
		nameChars[7 + nameLength] = (byte) restartCount;
		recordLength = 8 + nameLength;
		// trailing XOR checksum over the record bytes
		nameChars[recordLength] = 0;
		for (int i = 0; i < recordLength; i++)
			nameChars[recordLength] ^= nameChars[i];
		recordLength++;
		recordLength = encodeRecord(nameChars, 0, recordLength);
	}

	private void handleTextInput() {
		switch (game.lastKey) {
		case 11:
			game.lastKey = -1;
			lastKeyTime = 0;
			if (lastKey >= 0) {
				lastKey = -1;
				nameLength--;
			} else if (nameLength > 0) {
				nameLength--;
			}
			break;
		case 10:
			if (nameLength < 6) {
				changeState(43, true);
				nextAction = 46;
			} else {
				refreshView();
				buildScoreRecord();
				if (submitMode == 0) {
					dataText = "";
					changeState(53, true);
				} else {
					holdFrames = 3;
					authMode = 0;
					if (requestAuth(authMode, 3) == 0)
						changeState(40, true);
					else
						changeState(41, true);
				}
			}
			game.lastKey = -1;
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// multi-tap entry: a new key appends a character, the same key cycles it
			if (lastKey != game.lastKey - 0) {
				if (nameLength < 12) {
					lastKey = (byte) (game.lastKey - 0);
					keyRepeat = 0;
					nameBuffer[nameLength++] = charTable[charOffsets[lastKey]];
					if ((nameLength <= 1 || (nameBuffer[nameLength - 2] & 0xff) < 192) && (nameBuffer[nameLength - 1] & 0xff) >= 224)
						nameBuffer[nameLength - 1] -= 32;
				}
			} else {
				keyRepeat = (byte) ((keyRepeat + 1) % (charOffsets[lastKey + 1] - charOffsets[lastKey]));
				nameBuffer[nameLength - 1] = charTable[charOffsets[lastKey] + keyRepeat];
				if ((nameLength <= 1 || (nameBuffer[nameLength - 2] & 0xff) < 192) && (nameBuffer[nameLength - 1] & 0xff) >= 224)
					nameBuffer[nameLength - 1] -= 32;
			}
			lastKeyTime = System.currentTimeMillis();
			game.lastKey = -1;
			break;
		}
	}

	private void handleNavigation() {
		switch (game.lastKey) {
		case 4:
			cursorMoved = true;
			selected = (selected + itemCount - 1) % itemCount;
			game.lastKey = -1;
			break;
		case 6:
			cursorMoved = true;
			selected = (selected + itemCount + 1) % itemCount;
			game.lastKey = -1;
			break;
		case 5:
		case 10:
			authMode = 3;
			holdFrames = 4;
			savedCursor = selected;
			lastCommand = 62;
			leftTarget = 62;
			actionTarget = lastCursorArg = selected;
			changeState(34, true);
			game.lastKey = -1;
			break;
		case 11:
			changeState(65, false);
			game.lastKey = -1;
			break;
		}
	}

	private void updateMap() {
		if (cursorStartCol == -1 && !game.keyUp) {
			handleMapSelection();
			return;
		}
		if (cursorStartCol != -1) {
			markRegion(cursorStartCol, cursorStartRow, cursorCol, cursorRow);
			cursorStartCol = -1;
			game.keyMode = 0;
		} else if (pointedId > game.fileFlag * 50 && pointedId <= (game.fileFlag + 1) * 50) {
			markRegion(cursorCol2, brightness, cursorCol2, brightness);
			if (cursorCol2 - cursorCol == -1)
				scrollLeft();
			else if (cursorCol2 - cursorCol == 1)
				scrollRight();
			if (brightness - cursorRow == -1)
				scrollUp();
			else if (brightness - cursorRow == 1)
				scrollDown();
		} else if ((-pointedId > game.fileFlag * 50 && -pointedId <= (game.fileFlag + 1) * 50) && (cellData[6060 + -pointedId] & 1) == 0
				&& (data[offsetTable[94] + cellData[5656 + -pointedId]] >= 0 || cellData[5656 + -pointedId] == 4 || cellData[5656 + -pointedId] == 12))
			handleTileMove();
		else if (cellCounts[0][50] > 0)
			updateSelectedUnits();
		if (game.keyMode == 4) {
			markRegion(board.originX, board.originY, board.originX + 8 - 1, board.originY + board.mapExtent - 1);
			game.keyMode = 0;
		}
		game.lastKey = -1;
	}

	private void handleMapSelection() {
		if (game.keyStep == 4) {
			if (cellCounts[0][50] > 0) {
				currentAction = 145;
				selected = matchRound = 0;
				moveDirection = 1;
				for (int i = 0; i < cellCounts[0][50]; i++) {
					if (data[offsetTable[58] + cellData[2323 + cellCounts[0][i]]] > matchRound)
						matchRound = data[offsetTable[58] + cellData[2323 + cellCounts[0][i]]];
					if (data[offsetTable[52] + cellData[2323 + cellCounts[0][i]]] >= 0 && data[offsetTable[52] + cellData[2323 + cellCounts[0][i]]] > cellData[2323 + cellCounts[0][i]])
						moveDirection = 0;
				}
				itemCount = matchRound + 2;
				effectX = Battle.clamp((cursorCol - board.originX) * 30, 0, 240 - 27 * (matchRound + 2));
				effectY = Battle.clamp((cursorRow - board.originY + 1) * 20, 0, 299);
			} else {
				cursorStartCol = cursorCol;
				cursorStartRow = cursorRow;
				countSelected();
			}
			game.lastKey = -1;
		}
	}

	private void handleTileMove() {
		cursorStartCol = -1;
		if (game.needRedraw) {
			targetId = 270;
			actionTimer = ((byte) (0));
		}
		if (cellData[5656 + -pointedId] != 4 && cellData[5656 + -pointedId] != 12) {
			currentAction = (short) (136 - (cellData[5656 + -pointedId] & 7) / 2);
			hpCurrent = data[offsetTable[94] + cellData[5656 + -pointedId]];
			itemCount = data[offsetTable[96 + hpCurrent * 2] + barValues[hpCurrent] + 1] - data[offsetTable[96 + hpCurrent * 2] + barValues[hpCurrent]];
			if (currentAction == 135) {
				if (!bonusClaimed && game.slotValues[game.fileFlag][0] >= data[offsetTable[130] + difficulty] && difficulty < 2) {
					editorActive = true;
					currentScreen = -1;
					currentAction = 139;
					bufferedMove = ((short) (135));
					frame = 30;
					actionTarget = -1;
					lastCursorArg = -1;
					cancelFlag = true;
					dragging = true;
					bonusClaimed = true;
				}
				int i = 0;
				for (int j = 0; j < itemCount; j++)
					if (cellData[6767 + -pointedId] >= 0 && board.shotTarget[cellData[6767 + -pointedId] + i] == j && board.hintTable[cellData[6767 + -pointedId] + i] == -pointedId) {
						ammo[j] = board.shotPower[cellData[6767 + -pointedId] + i];
						i++;
					} else
						ammo[j] = 0;

			}
			if (currentAction != 139)
				selected = Math.max(cellData[6868 + -pointedId], 0);
		} else {
			currentAction = 137;
			selected = cellData[6868 + -pointedId];
			if (selected < 0)
				selected = cellData[6565 + -pointedId];
			dragging = true;
		}
	}

	private void updateSelectedUnits() {
		// 1: other side's unit, 2: other side's building, 3: other side's object range, 0: none
		int i = pointedId > (game.fileFlag ^ 1) * 50 && pointedId <= ((game.fileFlag ^ 1) + 1) * 50 ? 1
				: -pointedId > (game.fileFlag ^ 1) * 50 && -pointedId <= ((game.fileFlag ^ 1) + 1) * 50 ? 2 : (pointedId >= 1001 + (game.fileFlag ^ 1) * 100 && pointedId < 1001 + ((game.fileFlag ^ 1) + 1) * 100) ? 3 : 0;
		for (int k = 0, j = 0; k < cellCounts[0][50]; k++)
			if ((cellData[2929 + cellCounts[0][k]] & 0x60) == 0) {
				cellData[1717 + cellCounts[0][k]] = (byte) (i == 2 ? statData[3][cellData[2323 + cellCounts[0][k]]] > 1 ? cellData[5252 + -pointedId]
						: Battle.clamp(cellData[0 + cellCounts[0][k]], cellData[6363 + -pointedId], cellData[6363 + -pointedId] + game.tileData[18][cellData[5656 + -pointedId]] - 1)
								: cursorCol2);
				cellData[1818 + cellCounts[0][k]] = (byte) (i == 2 ? statData[3][cellData[2323 + cellCounts[0][k]]] > 1 ? cellData[5353 + -pointedId]
						: Battle.clamp(cellData[101 + cellCounts[0][k]], cellData[6464 + -pointedId], cellData[6464 + -pointedId] + game.tileData[19][cellData[5656 + -pointedId]] - 1)
								: brightness);
				cellData[1111 + cellCounts[0][k]] = cellData[4545 + cellCounts[0][k]] = 0;
				short s;
				if (game.saveVersion < 2)
					s = i <= 0
							|| statData[3][cellData[2323 + cellCounts[0][k]]] <= 0
							|| ((game.colorCache[1][cursorCol2 >> 5][brightness] >> (cursorCol2 & 0x1f) & 1) == 0 && ((game.colorCache[0][cursorCol2 >> 5][brightness] >> (cursorCol2 & 0x1f) & 1) == 0 || i < 2)) ? (byte) 0
									: i <= 2 ? pointedId : (byte) 126;
				else if (game.saveVersion == 2)
					s = i <= 0 || statData[3][cellData[2323 + cellCounts[0][k]]] <= 0 || ((game.scoreRows[cursorCol2 >> 5][brightness] >> (cursorCol2 & 0x1f) & 1) == 0) ? (byte) 0 : i <= 2 ? pointedId : (byte) 126;
				else
					s = i <= 0 || statData[3][cellData[2323 + cellCounts[0][k]]] <= 0 ? (byte) 0 : i <= 2 ? pointedId : (byte) 126;
				cellData[1919 + cellCounts[0][k]] = (byte) s;
				cellData[3131 + cellCounts[0][k]] = i == 3 ? 0 : (i == 1 ? cellData[3030 + pointedId] : cellData[5858 + -pointedId]);
				cellData[707 + cellCounts[0][k]] = cellData[404 + cellCounts[0][k]];
				cellData[1515 + cellCounts[0][k]] = 1;
				setPendingSpell((short) (i <= 0 ? 246 : 248));
			}
		game.keyMode = 0;
	}

	private void handleActionMode() {
		switch (selected) {
		case 0:
			clearLayer(0);
			cursorStartCol = cursorCol;
			cursorStartRow = cursorRow;
			countSelected();
			break;
		case 1:
			// queue the cursor cell as a waypoint, up to five per unit
			for (int m = 0; m < cellCounts[0][50]; m++)
				if ((cellData[2929 + cellCounts[0][m]] & 6) == 0) {
					byte b;
					if ((b = cellData[4545 + cellCounts[0][m]]) < 5) {
						if (b == 0)
							cellData[4646 + cellCounts[0][m]] = -1;
						cellData[3535 + b * 101 * 2 + cellCounts[0][m]] = cursorCol;
						cellData[3636 + b * 101 * 2 + cellCounts[0][m]] = cursorRow;
						cellData[4545 + cellCounts[0][m]]++;
					}
				}
			setPendingSpell((short) 246);
			break;
		case 2:
			for (int j = 0; j < cellCounts[0][50]; j++)
				if ((cellData[2929 + cellCounts[0][j]] & 0x60) == 0
						&& data[offsetTable[52] + cellData[2323 + cellCounts[0][j]]] >= 0
						&& ((moveDirection == 0 && data[offsetTable[52] + cellData[2323 + cellCounts[0][j]]] > cellData[2323 + cellCounts[0][j]])
								|| (moveDirection == 1 && data[offsetTable[52] + cellData[2323 + cellCounts[0][j]]] < cellData[2323 + cellCounts[0][j]])))
					cellData[2929 + cellCounts[0][j]] |= 0x20;
			break;
		case 3:
			for(int g = 0; g < cellCounts[0][50]; g++) {
				if((cellData[2929 + cellCounts[0][g]] & 0x60) == 0 && data[offsetTable[58] + cellData[2323 + cellCounts[0][g]]] >= 2) {
					cellData[1717 + cellCounts[0][g]] = cursorCol;
					cellData[1818 + cellCounts[0][g]] = cursorRow;
					cellData[1919 + cellCounts[0][g]] = 127;
					cellData[1111 + cellCounts[0][g]] = cellData[4545 + cellCounts[0][g]] = 0;
					cellData[707 + cellCounts[0][g]] = cellData[404 + cellCounts[0][g]];
					cellData[1515 + cellCounts[0][g]] = 1;
					setPendingSpell((short) 248);
				}
			}
            break;
		}
		game.lastKey = -1;
	}

	final int findFreeSlot(int start, int dir) {
		for (int i = start + dir; i >= (game.fileFlag == 0 ? 0 : 24)
				&& i < (game.fileFlag == 0 ? 24 : 48); i += dir)
			if ((board.lockedSlots & 1L << i) == 0)
				return i;
		return -1;
	}
}
