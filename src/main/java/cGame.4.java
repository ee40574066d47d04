import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class cGame extends Canvas implements Runnable, PlayerListener
{
	static Englishtrainer midlet;
	static cGame instance;

	static byte currentScreen = -1;

	static byte[] data;

	static Random random = null;

	static int tickCount;

	static int[] indices;

	static int index;

	static Image[] images;

	static Player player;

	//drawing flags
	static boolean needsRedraw = true;
	static boolean dirtyMenu = false;
	static boolean dirtyHud = false;
	static boolean paused = false;

	// 1 = screen entered, 2 = returned from a sub-dialog, other values = normal key handling
	static byte screenEvent = 0;

	static byte selectedRow = 0;

	// -2 while the top-level rows are navigated, otherwise the selected item inside the open row
	static byte selectedSubRow = 0;

	static short screenTimer;

	static byte gameMode = -1;

	static byte selectedLevel = -1;

	static byte playerSlot = -1;

	/**
	 * Length above 1 means two players are chosen in turn, with playerSlot as the slot being
	 * filled.
	 */
	static byte[] selectedPlayers;

	//records table
	static byte playerCount = 0;

	/**
	 * Nine entries, one per level, indexed by level number minus 29.
	 */
	static byte[] levelProgress;

	static String[] playerNames;

	static short[] playerScores;

	static long[] playerTimes;

	static byte[] playerFlags;

	/**
	 * Indexed as [player][table 0..4][cell 0..8], shifted together with the other player arrays on
	 * delete.
	 */
	static short[][][] playerResults;

	//the drawing mode of menu items
	static int drawMode = -1;

	static String enteredName;

	static int deleteIndex = 0;

	/**
	 * Handles input and drawing for the three-by-three level menu. The screenEvent values are 1
	 * for entry and 2 for return from a sub-dialog; any other value reads a key.
	 */
	static final void updateLevelMenu(Graphics graphics, boolean draw) {
		switch (screenEvent) {
			case 1:
				selectedSubRow = -2;
				selectedRow = 0;
				needsRedraw = true;
				dirtyMenu = true;
				dirtyHud = true;
				break;
			case 2:
				resumeScreen();
				break;
			default:
				switch (readKey()) {
					case -7:
						playSound(2);
						// Cancel first closes an open row and leaves the screen only when no row
						// is open.
						if (selectedSubRow != -2) {
							selectedSubRow = -2;
							needsRedraw = true;
							dirtyMenu = true;
							dirtyHud = true;
							break;
						}
						goBack();
						return;
					case -6:
					case 8:
					case 53:
						playSound(2);
						// Screen 20 picks a whole row directly, while screens 12 and 21 open the
						// row's three levels.
						if (selectedSubRow == -2) {
							switch (currentScreen) {
								case 12:
									selectedSubRow = 0;
									needsRedraw = true;
									dirtyMenu = true;
									dirtyHud = true;
									break;
								case 20:
									selectedLevel = selectedRow;
									setScreen((byte) 22);
									return;
								case 21:
									selectedSubRow = 0;
									needsRedraw = true;
									dirtyMenu = true;
									dirtyHud = true;
									break;
								default:
									break;
							}
							break;
						}
						// levels are numbered from 29, three per row
						switch (selectedRow) {
							case 0:
								switch (selectedSubRow) {
									case 0:
										selectedLevel = 29;
										break;
									case 1:
										selectedLevel = 30;
										break;
									case 2:
										selectedLevel = 31;
										break;
									default:
										break;
								}
								break;
							case 1:
								switch (selectedSubRow) {
									case 0:
										selectedLevel = 32;
										break;
									case 1:
										selectedLevel = 33;
										break;
									case 2:
										selectedLevel = 34;
										break;
									default:
										break;
								}
								break;
							case 2:
								switch (selectedSubRow) {
									case 0:
										selectedLevel = 35;
										break;
									case 1:
										selectedLevel = 36;
										break;
									case 2:
										selectedLevel = 37;
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						switch (currentScreen) {
							case 12:
								// A level with no progress is ignored, and the menu stays open.
								if (levelProgress[selectedLevel - 29] > 0) {
									setScreen((byte) 14);
									selectedSubRow = 0;
									return;
								}
								break;
							case 21:
								// On screen 21 the level is stored zero-based (0..8), while screen
								// 12 keeps it 29-based and screen 20 stores the bare row (0..2).
								selectedLevel -= 29;
								setScreen((byte) 22);
								return;
							default:
								break;
						}
						break;
					case 1:
					case 2:
					case 50:
					case 52:
						playSound(1);
						if (selectedSubRow == -2) {
							// The top-level rows and the three items wrap around, unlike the
							// player list, which clamps.
							selectedRow--;
							if (selectedRow < 0) {
								selectedRow = 2;
							}
						} else {
							selectedSubRow--;
							if (selectedSubRow < 0) {
								selectedSubRow = 2;
							}
						}
						needsRedraw = true;
						dirtyMenu = true;
						dirtyHud = true;
						break;
					case 5:
					case 6:
					case 54:
					case 56:
						playSound(1);
						if (selectedSubRow == -2) {
							selectedRow++;
							if (selectedRow > 2) {
								selectedRow = 0;
							}
						} else {
							selectedSubRow++;
							if (selectedSubRow > 2) {
								selectedSubRow = 0;
							}
						}
						needsRedraw = true;
						dirtyMenu = true;
						dirtyHud = true;
						break;
					default:
						break;
				}
				break;
		}
		if (draw && needsRedraw) {
			needsRedraw = false;
			drawBackground(graphics, 2, null, null, -1);
			drawItem(true, graphics, getText(2, currentScreen, 0, -1), (byte) 4, 0, 11, currentScreen == 12 ? 1 : 0, -2, 132, 24, 0, 0, 2, (byte) -1,
					(byte) -1, null, null, -1);
			// selectedSubRow is -2 or 0..2 here, never -1, so the 48 is always added and y starts
			// at 88 - 111 / 2 = 33.
			int y = 88 - (63 + (selectedSubRow != -1 ? 48 : 0)) / 2;
			if (y < 26) {
				y = 26 + fontHeight(fontFor((byte) 7));
			}
			for (int row = 0; row < 3; row++) {
				if (selectedSubRow == -2) {
					if (selectedRow == row && selectedSubRow == -2) {
						drawItem(true, graphics, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, y + 0 + 1, 0, (byte) -1, (byte) -1,
								null, null, -1);
					}
					drawItem(true, graphics, getText(2, currentScreen, 2 + row, -1), (byte) 4, 0, 12, row == 0 ? 5 : row == 1 ? 6 : 7, -2, 100, 21,
							0, y, 10, (byte) -1, (byte) -1, null, null, -1);
					y += 23;
				} else if (selectedRow == row) {
					drawItem(true, graphics, getText(2, currentScreen, 2 + row, -1), (byte) 4, 0, 12, row == 0 ? 5 : row == 1 ? 6 : 7, -2, 100, 21,
							0, y, 10, (byte) -1, (byte) -1, null, null, -1);
					y += 23;
					for (int item = 0; item < 3; item++) {
						String label;
						// levelProgress is indexed from 0 for level 29; levels without progress
						// show a placeholder text in font 7.
						if (levelProgress[selectedRow * 3 + item] > 0) {
							label = getText(2, currentScreen, 5 + row * 3 + item, -1);
						} else {
							label = getText(1, 30, -1, -1);
						}
						drawMode = 0;
						drawItem(true, graphics, label, levelProgress[selectedRow * 3 + item] > 0 ? (byte) 6 : (byte) 7, 1, 16, selectedSubRow == item ? 0 : -1, -2, 132,
								16, 0, y, 0, (byte) -1, (byte) -1, null, null, -1);
						drawMode = -1;
						y += 16;
					}
				}
			}
		}
	}

	/**
	 * Handles the player list: picking one or two players, adding a name and deleting with
	 * confirmation. It returns true when the screen was changed or left.
	 */
	static final boolean updatePlayerMenu(Graphics graphics, boolean draw) throws Exception {
		input: switch (screenEvent) {
			case 1:
				switch (selectedSubRow) {
					case -6:
					case -4:
					case -3:
						break;
					default:
						needsRedraw = true;
						break;
				}
				break;
			case 2:
				switch (selectedSubRow) {
					case -4:
						// a new player name was entered
						if (enteredName != null && !enteredName.equals("")) {
							playerCount++;
							playerNames[playerCount - 1] = new String(enteredName);
							playerScores[playerCount - 1] = -1;
							playerTimes[playerCount - 1] = -1L;
						}
						// All five tables are rebuilt even when no name was entered.
						rebuildTable(0, playerCount - 1, -1);
						rebuildTable(1, playerCount - 1, -1);
						rebuildTable(2, playerCount - 1, -1);
						rebuildTable(3, playerCount - 1, -1);
						rebuildTable(4, playerCount - 1, -1);
						if (selectedPlayers.length > 1) {
							playerSlot = 0;
						}
						break;
					case -3:
						{
							// deletion confirmed: shift the following players down
							int start = deleteIndex;
							// Both shifts run before playerCount is decremented, because they are
							// bounded by the old count.
							for (int idx = start; idx < playerCount; idx++) {
								if (idx + 1 < playerCount) {
									playerNames[idx] = playerNames[idx + 1];
									playerScores[idx] = playerScores[idx + 1];
									playerTimes[idx] = playerTimes[idx + 1];
									playerFlags[idx] = playerFlags[idx + 1];
								} else {
									playerNames[idx] = null;
								}
							}
							for (int idx = start; idx < playerCount; idx++) {
								if (idx + 1 < playerCount) {
									for (int table = 0; table < 5; table++) {
										for (int cell = 0; cell < 9; cell++) {
											playerResults[idx][table][cell] = playerResults[idx + 1][table][cell];
										}
									}
								}
							}
							playerCount--;
							rebuildTable(0, -1, -1);
							rebuildTable(1, -1, -1);
							rebuildTable(2, -1, -1);
							rebuildTable(3, -1, -1);
							rebuildTable(4, -1, -1);
							deleteIndex = 0;
							if (selectedPlayers.length > 1) {
								playerSlot = 0;
							}
							break;
						}
					default:
						break;
				}
				// -5 marks the list reopened for the second player, and that return does not save
				// the records.
				if (selectedSubRow != -5) {
					saveRecords();
				}
				selectedSubRow = -2;
				selectedRow = 0;
				// In two-player mode the second player skips the first player's row. The result is
				// capped at playerCount, the add-player row.
				if (selectedPlayers.length > 1 && playerSlot == 1 && selectedPlayers[0] == selectedRow) {
					selectedRow++;
					if (selectedRow > playerCount) {
						selectedRow = playerCount;
					}
				}
				needsRedraw = true;
				dirtyMenu = true;
				dirtyHud = true;
				break;
			default:
				switch (readKey()) {
					case -7:
						playSound(2);
						if (selectedSubRow != -2) {
							selectedSubRow = -2;
							needsRedraw = true;
							dirtyMenu = true;
							dirtyHud = true;
							break;
						}
						goBack();
						return true;
					case -6:
					case 8:
					case 53:
						playSound(2);
						if (selectedSubRow == -2) {
							// Rows below playerCount are players; the row equal to playerCount
							// opens screen 26 to add one.
							if (selectedRow < playerCount) {
								selectedSubRow = 0;
								needsRedraw = true;
								dirtyMenu = true;
								dirtyHud = true;
								break;
							}
							setScreen((byte) 26);
							return true;
						}
						switch (selectedSubRow) {
							case 0:
								selectedPlayers[playerSlot] = selectedRow;
								if (selectedPlayers.length > 1 && playerSlot == 0) {
									playerSlot++;
									setScreen((byte) 11);
									// This value suppresses the save when the screen is next
									// returned to.
									selectedSubRow = -5;
									return true;
								}
								// Every branch here returns or leaves the outer switch, so case 0
								// never falls into case 1.
								switch (currentScreen) {
									case 11:
										if (selectedPlayers.length == 1) {
											setScreen((byte) 13);
										} else {
											// Both chosen players get their flag reset before the
											// game screen opens.
											playerFlags[selectedPlayers[0]] = 0;
											playerFlags[selectedPlayers[1]] = 0;
											playerSlot = 0;
											setScreen((byte) 14);
										}
										selectedSubRow = 0;
										return true;
									case 23:
										setScreen((byte) 24);
										return true;
									default:
										break input;
								}
							case 1:
								// ask for confirmation before deleting the player
								deleteIndex = selectedRow;
								screenEvent = 0;
								selectedRow = 0;
								screenTimer = 0;
								selectedSubRow = -3;
								needsRedraw = true;
								dirtyMenu = true;
								dirtyHud = true;
								break;
							default:
								break;
						}
						break;
					case 1:
					case 2:
					case 50:
					case 52:
						playSound(1);
						if (selectedSubRow == -2) {
							selectedRow--;
							if (selectedRow < 0) {
								selectedRow = 0;
							}
							// the second player may not pick the first player's entry
							if (selectedPlayers.length > 1 && playerSlot == 1 && selectedPlayers[0] == selectedRow) {
								if (selectedRow == 0) {
									selectedRow = playerCount;
								} else {
									selectedRow--;
									if (selectedRow < 0) {
										selectedRow = 0;
									}
								}
							}
						} else {
							selectedSubRow--;
							if (selectedSubRow < 0) {
								selectedSubRow = 0;
							}
						}
						needsRedraw = true;
						dirtyMenu = true;
						dirtyHud = true;
						break;
					case 5:
					case 6:
					case 54:
					case 56:
						playSound(1);
						if (selectedSubRow == -2) {
							selectedRow++;
							if (selectedRow > playerCount) {
								selectedRow = playerCount;
							}
							// Screen 23 has no add-player row, so the cursor stops at the last
							// player.
							if (currentScreen == 23 && selectedRow > playerCount - 1) {
								selectedRow = (byte) (playerCount - 1);
							}
							if (selectedPlayers.length > 1 && playerSlot == 1 && selectedPlayers[0] == selectedRow) {
								selectedRow++;
								if (selectedRow > playerCount) {
									selectedRow = playerCount;
								}
								if (currentScreen == 23 && selectedRow > playerCount - 1) {
									selectedRow = (byte) (playerCount - 1);
								}
							}
						} else {
							selectedSubRow++;
							if (selectedSubRow > 1) {
								selectedSubRow = 1;
							}
						}
						needsRedraw = true;
						dirtyMenu = true;
						dirtyHud = true;
						break;
					default:
						break;
				}
				break;
		}
		if (draw && needsRedraw) {
			needsRedraw = false;
			switch (screenEvent) {
				case 1:
					drawMessage(graphics, 2, 0, true, getText(1, 0, -1, -1));
					break;
				default:
					{
						// The confirmation draws only a bar at y 152 over the current frame, with
						// no background, and clears the dirty flags.
						if (selectedSubRow == -3) {
							drawItem(true, graphics, getText(2, currentScreen, 4, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 152, 2, (byte) -1,
									(byte) -1, null, null, -1);
							dirtyMenu = false;
							dirtyHud = false;
							break;
						}
						drawBackground(graphics, 2, null, null, -1);
						String slotSuffix = "";
						int titleFont = 4;
						if (selectedPlayers.length > 1) {
							slotSuffix = new StringBuffer().append(getText(2, currentScreen, 5, -1)).append(" ").append(playerSlot + 1).toString();
							titleFont = 7;
						}
						String title = "";
						switch (currentScreen) {
							case 11:
								title = getText(1, gameMode == 1 ? 19 : 20, -1, -1);
								break;
							case 23:
								title = getText(2, currentScreen, 5, -1);
								break;
							default:
								break;
						}
						drawItem(true, graphics, new StringBuffer().append(title).append(slotSuffix).toString(), (byte) titleFont, -1, 11,
								currentScreen == 11 ? 2 : 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);
						int y = 37;
						// scroll so that the selected row stays among the three visible ones
						int first = 0;
						// For selectedRow 3 and above the first visible row is selectedRow - 2.
						// For example, selectedRow 5 gives |3 - 5| + 1 = 3, so rows 3..5 are
						// shown.
						if (3 - selectedRow <= 0) {
							first = Math.abs(3 - selectedRow) + 1;
						}
						int row = first;
						while (true) {
							if (row >= 3 + first) {
								break;
							}
							// On screens other than 23, the row after the players is the
							// add-player entry and ends the list.
							if (row >= playerCount && currentScreen != 23) {
								if (row == playerCount) {
									if (selectedRow == row) {
										drawItem(true, graphics, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, y + 0 + 1, 0,
												(byte) -1, (byte) -1, null, null, -1);
									}
									drawItem(true, graphics, getText(2, currentScreen, 1, -1), (byte) 4, 1, 12, 3, -2, 100, 21, 0, y, 0,
											(byte) -1, (byte) -1, null, null, -1);
								}
								break;
							}
							if (row < playerCount) {
								if (selectedRow == row && selectedSubRow < 0) {
									drawItem(true, graphics, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, y + 0 + 1, 0, (byte) -1,
											(byte) -1, null, null, -1);
								}
								drawItem(true, graphics, playerNames[row], (byte) 4, 0, 12, 1, -2, 100, 21, 0, y, 10, (byte) -1,
										(byte) -1, null, null, -1);
								y += 21;
								if (selectedSubRow >= 0 && selectedRow == row) {
									drawMode = 0;
									for (int item = 0; item < 2; item++) {
										drawItem(true, graphics, getText(2, currentScreen, 2 + item, -1), (byte) 6, 1, 16, selectedSubRow == item ? 0 : -1, -2,
												132, 16, 0, y, 0, (byte) -1, (byte) -1, null, null, -1);
										y += 16;
									}
									drawMode = -1;
								}
								y += 2;
							}
							row++;
						}
						break;
					}
			}
		}
		return false;
	}

	/**
	 * Reports whether a stage may be played for the current mode and level progress.
	 */
	public static final boolean isStageUnlocked(int stage) {
		if (gameMode == 2) {
			// This branch reads selectedLevel as 29-based. A stage unlocks once that level's
			// progress exceeds 9 per stage, so stage 1 needs at least 10 and stage 2 at least 19.
			if (levelProgress[selectedLevel - 29] <= 9 * stage) {
				return false;
			}
		} else {
			byte total = 0;
			for (int level = 0; level < 9; level++) {
				total += levelProgress[level];
			}
			// Outside mode 2 the sum over all nine levels decides. Stage 1 needs 36, stage 2 needs
			// 117, and any stage above 2 is always unlocked.
			switch (stage) {
				case 0:
					return true;
				case 1:
					if (total < 36) {
						return false;
					}
					break;
				case 2:
					if (total < 117) {
						return false;
					}
					break;
				default:
					break;
			}
		}
		return true;
	}
}
