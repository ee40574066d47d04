import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, and drawScreen drives every screen as one state machine
 * keyed by currentScreen. Drawing uses a 132 x 176 clip placed at offsetX, offsetY, and the layout
 * constants below are measured inside that box.
 */
public class cGame extends Canvas implements Runnable, PlayerListener {

    static Englishtrainer midlet;
    static cGame instance;
    /**
     * Stays -1 until a screen is chosen; no case of drawScreen matches -1, so only the bottom-bar
     * block at the end can run then.
     */
    static byte currentScreen = -1;
    static byte[] data;
    static Random random = null;
    static RecordStore recordStore = null;
    static boolean soundOn;
    static int pausedValue;
    static int[] indices;
    static int index;
    static Image[] images;
    static byte frame = 0;
    static boolean enabled = true;
    static Player player;
    static byte currentMusic = -1;
    static boolean needsRedraw = true;
    static boolean dirtyMenu = false;
    static boolean dirtyHud = false;
    static boolean paused = false;
    static boolean needsRedraw2 = false;
    /**
     * Step counter for the current screen. drawScreen adds one per call and stops at 10, so once
     * level is set low again each numbered case runs once, in order, and default then handles
     * input on every later call.
     */
    static byte level = 0;
    /**
     * Highlighted menu row on most screens. On screen 22 it is the first value column shown (0 to
     * 3), and on screen 24 it picks the chart (0 to 4).
     */
    static byte selectedRow = 0;
    /**
     * Scroll offset into history on screen 22. Screen 26 reuses it as a result flag: -4 after a
     * name is confirmed, -6 after the full-list message is dismissed.
     */
    static byte mode = 0;
    static short screenWidth = -1;
    static short screenHeight = -1;
    static short offsetX;
    static short offsetY;
    static short frameTime;
    static short charTimer;
    /**
     * Used as a fallback bar and row height when images 17 or 19 are not loaded, so it must be set
     * before any screen draws.
     */
    static byte fontHeight = -1;
    static byte difficulty = -1;
    static byte levelIndex = -1;
    static byte listIndex = -1;
    static byte[] levelIds;
    static byte recordCount = 0;
    static String[] names;
    static short[] points;
    /**
     * A value v here encodes two things: category v / 9 and test screen v % 9 + 29 (see screens 13
     * and 14).
     */
    static byte[] cellStates;
    /**
     * Indexed [record][round][cell] with 9 cells per round. Cells 0-2, 3-5 and 6-8 form the three
     * groups that screen 24 charts separately. At most five rounds (index 0 to 4) are read.
     */
    static short[][][] cellValues;
    static byte category = 0;
    static cTest testScreen = null;
    static boolean checked;
    /**
     * Set to 0 only around some drawWrappedText calls and put back to -1 right after, so a return
     * between the two would leave it at 0.
     */
    static int drawMode = -1;
    static int[] imdOffsets;
    /**
     * Set by the key sequence on screen 6. Nothing in this file clears it.
     */
    static boolean cheatActivated = false;
    /**
     * Keys matched so far in the screen 6 sequence, or null when no sequence is in progress. Its
     * size is the position reached.
     */
    static Vector keySequence = null;
    static byte attempts = 0;
    /**
     * Rows for the screen 22 table. Each element is a Vector: element 0 indexes names, and
     * elements 1 to 4 are the four value columns. It is set to null when screen 22 is left.
     */
    static Vector history = null;
    static byte screenType = 0;
    static byte nextScreen = -1;
    static byte menuIndex = 0;
    static byte highlight = -1;
    static byte currentChar = -1;
    static short[] tempShorts;
    static String currentWord;
    static String[] answers;
    static String[][] tempTable;
    static byte[] letterCounts;
    static cObject[] objects;
    static boolean musicEnabled = true;
    static boolean effectsOn = true;
    static Point2D anchorPoint = null;
    static Point2D focusPoint = null;
    static boolean dragging = true;
    static int baseScore = 0;
    static int pendingIndex = 0;
    static String[] hintTexts;
    static String[] feedbackTexts;
    static byte lastStyle;
    static byte[] soundData;
    static Point2D cursorPos;
    static Point2D anchorPos;
    static Point2D[] buttonCenters;
    static short[] lengths;

    // Runs one step of the current screen's logic and, when asked to, draws it.
    public static final void drawScreen(Graphics g, boolean flag) throws Exception {
        // The cap keeps the byte from growing further and keeps each screen in its default (input)
        // branch once setup is done.
        if (level < 10) {
            level++;
        }

        switch (currentScreen) {
            case 0:
                // Startup is spread over levels 1 to 7, one load step per call, so the progress
                // bar drawn below can appear between the steps.
                switch (level) {
                    case 1:
                        resetProgress();
                        needsRedraw = false;
                        break;
                    case 2:
                        needsRedraw = true;
                        difficulty = -1;
                        // The two paths differ by data[0]. Any other value resets the game data
                        // and asks for a collection. -1 loads the saved scores instead.
                        if (data[0] != -1) {
                            screenType = 0;
                            nextScreen = -1;
                            menuIndex = 0;
                            resetGameState();
                            System.gc();
                        } else {
                            loadScores();
                        }
                        initStartup();
                        preloadImage(4);
                        preloadImage(5);
                        preloadImage(6);
                        preloadImage(42);
                        if (data[0] == -1) {
                        }
                        break;
                    case 3:
                        preloadImage(8);
                        preloadImage(9);
                        preloadImage(10);
                        // The resource index is loaded before readResourceString uses it; the
                        // labels for this screen are split right after.
                        if (data[0] == -1) {
                            loadResourceIndex();
                            splitLabels(readResourceString((int) currentScreen));
                        }
                        preloadImage(7);
                        needsRedraw = true;
                        break;
                    case 4:
                        needsRedraw = true;
                        break;
                    case 5:
                        if (data[0] == -1) {
                            preloadImage(0);
                        }
                        preloadImage(3);
                        preloadImage(17);
                        preloadImage(18);
                        preloadImage(19);
                        preloadImage(43);
                        preloadImage(11);
                        preloadImage(12);
                        preloadImage(13);
                        preloadImage(14);
                        preloadImage(15);
                        preloadImage(16);
                        needsRedraw = true;
                        break;
                    case 6:
                        // Only on the -1 path is image 0 kept up for 2 seconds and then released.
                        // The sleep runs on the calling thread, so input and drawing stop for that
                        // time, and an interrupt just ends the wait early.
                        if (data[0] == -1) {
                            try {
                                Thread.sleep(2000L);
                            } catch (Exception e) {
                            }
                            releaseImage(0);
                        }
                        preloadImage(1);
                        needsRedraw = true;
                        break;
                    case 7:
                        // Image 1 gets the same 2-second hold on the -1 path, but it is released
                        // on both paths.
                        if (data[0] == -1) {
                            try {
                                Thread.sleep(2000L);
                            } catch (Exception e) {
                            }
                        }
                        releaseImage(1);
                        preloadImage(2);
                        preloadImage(27);
                        preloadImage(28);
                        // Row 1 is preselected, and row 1 is the answer that turns sound off.
                        selectedRow = 1;
                        // testScreen is created here, so screens 29 to 37 can only work after
                        // startup has reached level 7.
                        testScreen = new cTest();
                        // Any data[0] other than -1 skips the sound question and goes straight to
                        // screen 1. The return skips this call's drawing.
                        if (data[0] == -1) {
                            needsRedraw = true;
                            dirtyMenu = true;
                            dirtyHud = true;
                        } else {
                            pushScreen((byte) 1);
                            return;
                        }
                        break;
                    default:
                        // The key values match the MIDP Canvas constants: UP 1, LEFT 2, RIGHT 5,
                        // DOWN 6, FIRE 8, and KEY_NUM2 to KEY_NUM8 as 50 to 56. Across the menus,
                        // 1, 2, 50 and 52 move up, 5, 6, 54 and 56 move down, and -6, 8 and 53
                        // confirm.
                        switch (pollKey()) {
                            case -6:
                            case 8:
                            case 53:
                                // Row 0 turns sound on and row 1 turns it off. Either choice moves
                                // on to screen 1.
                                if (selectedRow == 0) {
                                    soundOn = true;
                                } else {
                                    soundOn = false;
                                }
                                pushScreen((byte) 1);
                                return;
                            // With only two rows, the up and down keys just pick row 0 or row 1
                            // and never wrap.
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                selectedRow = 0;
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                selectedRow = 1;
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                // needsRedraw is cleared before drawing, so nothing is redrawn until input or a
                // setup step sets it again.
                if (flag && needsRedraw) {
                    needsRedraw = false;
                    switch (level) {
                        case 1:
                            drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            break;
                        case 2:
                            drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            if (data[0] == -1) {
                            }
                            break;
                        case 3:
                            if (data[0] != -1) {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            } else {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            }
                            if (data[0] == -1) {
                            }
                            break;
                        case 4:
                            if (data[0] != -1) {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            } else {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            }
                            if (data[0] == -1) {
                            }
                            break;
                        case 5:
                            // On the -1 path level 5 replaces the progress bar with sprite 0 on a
                            // white fill. Level 6 then shows sprite 1 on black.
                            if (data[0] == -1) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(0xFFFFFF);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                drawSprite(g, 0, 0, 0, 0, null, null, -1);
                            } else {
                                drawProgressBar(g, 8, 0, true, getText(1, 0, -1, -1));
                            }
                            break;
                        case 6:
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprite(g, 1, 0, 0, 0, null, null, -1);
                            break;
                        default:
                            // The default level draws the sound question with its two rows.
                            drawImageOrFill(g, 2, null, null, -1);

                            // The panel is 109 x 149. Its left edge at 132 - 109 = 23 puts its
                            // right edge at the clip's right side.
                            Point2D panel = new Point2D(109, 149);
                            byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                            // panelY is the top of the bottom bar: 176 minus the height of image
                            // 17, or minus the line height + 1 when that image is missing.
                            int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                            int yOffset;
                            // This gives half of the spare height above the bar, rounded up. With
                            // a 20-pixel bar, panelY is 156, the spare height is 7 and yOffset
                            // becomes 156 - (149 + 3) = 4. When the bar leaves less than 149, for
                            // example panelY 140, Java division gives -9 / 2 = -4, yOffset becomes
                            // 140 - 145 = -5, and it is clamped to 0.
                            if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                                yOffset = 0;
                            }

                            drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                            yOffset += 20;

                            // The title starts at x 23 + 109 / 6 = 41.
                            drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                            yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                            // drawLine goes straight to g, so the clip is set to the whole area
                            // first. The rule runs from x 36 (23 + 13) to x 119 (23 + 109 - 13).
                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFFFFFF);
                            g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                            yOffset += getLineHeight((byte) 4);

                            // Passing 0 for the chosen row and -1 otherwise marks the selection.
                            // The return value is added to the row's y to place its label, and
                            // rows are 23 pixels apart.
                            int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                            // The label x is 77, which is 23 + 109 / 2.
                            drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                            yOffset += 23;

                            itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                            drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                            break;
                    }
                }
                break;
            case 1:
                // Entering the main menu clears difficulty, levelIds and listIndex, so a new game
                // starts with none of the earlier choices.
                if (level == 1) {
                    preloadImage(2);
                    preloadImage(3);
                    preloadImage(11);
                    preloadImage(13);
                    screenType = 0;
                    selectedRow = 0;
                    difficulty = -1;
                    levelIds = null;
                    listIndex = -1;
                    needsRedraw = true;
                    dirtyMenu = true;
                    dirtyHud = true;
                    playMusic(0);
                } else {
                    switch (pollKey()) {
                        // -7 opens the exit question on screen 2, the same as row 5.
                        case -7:
                            playMusic(2);
                            pushScreen((byte) 2);
                            return;
                        case -6:
                        case 8:
                        case 53:
                            playMusic(2);
                            // Rows lead to: 0 screen 9, 1 screen 18, 2 toggles sound in place, 3
                            // screen 4, 5 screen 2. Row 4 is never reachable.
                            switch (selectedRow) {
                                case 0:
                                    pushScreen((byte) 9);
                                    return;
                                case 1:
                                    pushScreen((byte) 18);
                                    return;
                                case 2:
                                    soundOn = !soundOn;
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    dirtyHud = true;
                                    break;
                                case 3:
                                    pushScreen((byte) 4);
                                    return;
                                case 4:
                                    pushScreen((byte) 7);
                                    return;
                                case 5:
                                    pushScreen((byte) 2);
                                    return;
                            }
                            break;
                        case 1:
                        case 2:
                        case 50:
                        case 52:
                            playMusic(1);
                            // Row 4 is stepped over in both directions, so the selection cycles 0,
                            // 1, 2, 3, 5. Up from 5 passes 4 and lands on 3, and up from 0 wraps
                            // to 5.
                            --selectedRow;
                            if (selectedRow < 0) {
                                selectedRow = 5;
                            }
                            if (selectedRow == 4) {
                                selectedRow = 3;
                            }
                            needsRedraw = true;
                            dirtyMenu = true;
                            dirtyHud = true;
                            break;
                        case 5:
                        case 6:
                        case 54:
                        case 56:
                            playMusic(1);
                            // Down from 3 passes 4 and lands on 5. Down from 5 goes to 6, which
                            // wraps to 0.
                            ++selectedRow;
                            if (selectedRow > 5) {
                                selectedRow = 0;
                            }
                            if (selectedRow == 4) {
                                selectedRow = 5;
                            }
                            needsRedraw = true;
                            dirtyMenu = true;
                            dirtyHud = true;
                            break;
                    }
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    // Only five rows are drawn. The fifth tests selectedRow == 5 to match the
                    // skipped index 4.
                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    String label = getText(2, currentScreen, 3, -1);
                    // Sprite 28 frame 0 shows sound on and frame 1 shows sound off, placed at x
                    // 102 beside the label.
                    drawSprite(g, 28, 102, yOffset + 2, soundOn ? 0 : 1, null, null, -1);
                    drawStyledText(g, label, 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 3 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 4, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 5 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 5, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                }
                break;
            case 2:
                if (level == 1) {
                    needsRedraw = true;
                    dirtyMenu = true;
                    dirtyHud = true;
                    // This happens only on entry, before the first key is polled on this screen.
                    clearKeys();
                } else {
                    switch (pollKey()) {
                        case -7:
                            playMusic(2);
                            popScreen();
                            return;
                        case -6:
                        case 8:
                        case 53:
                            playMusic(2);
                            // Row 0 goes on to the shutdown screen 3. Row 1 and -7 both return to
                            // the previous screen.
                            if (selectedRow == 0) {
                                pushScreen((byte) 3);
                                return;
                            }
                            popScreen();
                            return;
                        case 1:
                        case 2:
                        case 50:
                        case 52:
                            playMusic(1);
                            selectedRow = 0;
                            needsRedraw = true;
                            dirtyMenu = true;
                            dirtyHud = true;
                            break;
                        case 5:
                        case 6:
                        case 54:
                        case 56:
                            playMusic(1);
                            selectedRow = 1;
                            needsRedraw = true;
                            dirtyMenu = true;
                            dirtyHud = true;
                            break;
                    }
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 2, yOffset + itemY, (byte) 4, 1, null, null, -1);
                }
                break;
            case 3:
                // Shutdown takes two calls. Level 1 only draws the progress bar, and the next call
                // does the teardown, so the bar is drawn before the teardown work starts.
                switch (level) {
                    case 1:
                        resetProgress();
                        needsRedraw = true;
                        if (flag && needsRedraw) {
                            needsRedraw = false;
                            drawProgressBar(g, 3, 0, true, getText(1, 2, -1, -1));
                        }
                        break;
                    default:
                        // prepareExit runs first, then the game data is freed, then screen -1 is
                        // entered.
                        prepareExit();
                        resetGameState();
                        pushScreen((byte) -1);
                        return;
                }
                break;
            case 4:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                // Rows 0 to 2 open screens 5, 6 and 7. Up and down wrap within the
                                // three rows.
                                switch (selectedRow) {
                                    case 0:
                                        pushScreen((byte) 5);
                                        return;
                                    case 1:
                                        pushScreen((byte) 6);
                                        return;
                                    case 2:
                                        pushScreen((byte) 7);
                                        return;
                                }
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 2;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 2) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                }
                break;
            case 5:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 5:
                            case 6:
                            case 8:
                            case 53:
                            case 54:
                            case 56:
                                // Every forward or confirm key turns a page, and the screen is
                                // left once selectedRow reaches labelCount() - 1. With
                                // labelCount() 5, pages 0 to 3 show labels 1 to 4 and the fourth
                                // forward press leaves.
                                ++selectedRow;
                                if (selectedRow >= labelCount() - 1) {
                                    playMusic(2);
                                    popScreen();
                                    return;
                                }
                                playMusic(1);
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                // Going back stops at the first page and never wraps.
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);

                    // With fonts taller than 12 pixels the gap under the rule is only 2 pixels,
                    // and the text uses a fixed x and width so more fits.
                    if (fontHeight > 12) {
                        yOffset += 2;
                    } else {
                        yOffset += getLineHeight((byte) 4);
                    }

                    String text = getText(2, currentScreen, selectedRow + 1, -1);
                    int sep;
                    // Text without "&" is wrapped as one block, 92 pixels wide (109 - 15 - 2) for
                    // small fonts.
                    if ((sep = text.indexOf("&")) == -1) {
                        if (fontHeight > 12) {
                            drawWrappedText(true, g, text, 132 - panel.x + 4, yOffset, 105, (byte) 5, (byte) 0, null, null, (byte) 1);
                        } else {
                            drawWrappedText(true, g, text, 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 2, (byte) 5, (byte) 0, null, null, (byte) 1);
                        }
                    } else {
                        // Text is split into "number%text&" parts
                        while ((sep = text.indexOf("&")) != -1) {
                            // The part before "%" must parse as an int or NumberFormatException
                            // leaves drawScreen. Only the part between "%" and "&" is drawn.
                            Integer.parseInt(text.substring(0, text.indexOf("%")));
                            if (fontHeight > 12) {
                                drawWrappedText(true, g, text.substring(text.indexOf("%") + 1, sep), 132 - panel.x + 1, yOffset, 106, (byte) 5, (byte) 0, null, null, (byte) 1);
                            } else {
                                drawWrappedText(true, g, text.substring(text.indexOf("%") + 1, sep), 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 2, (byte) 5, (byte) 0, null, null, (byte) 1);
                            }
                            // The loop ends when no "&" remains, so any text after the last "&" is
                            // not drawn.
                            text = text.substring(sep + 1, text.length());
                        }
                    }
                }
                break;
            case 6:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        // Image 41 is only shown while the code has not been entered.
                        if (!cheatActivated) {
                            preloadImage(41);
                        }
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    case 2:
                        releaseImage(41);
                        break;
                    default:
                        int key;
                        switch (key = pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 5:
                            case 6:
                            case 8:
                            case 53:
                            case 54:
                            case 56:
                                // Once the code is active the forward keys page through entries,
                                // ending at labelCount() - 4, three pages fewer than screen 5.
                                // With labelCount() 8, pages 0 to 3 are shown and the fourth press
                                // leaves.
                                if (cheatActivated) {
                                    playMusic(1);
                                    ++selectedRow;
                                    if (selectedRow >= labelCount() - 1 - 3) {
                                        playMusic(2);
                                        popScreen();
                                        return;
                                    }
                                    playMusic(1);
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    dirtyHud = true;
                                } else {
                                    // Before activation any of these keys breaks a sequence in
                                    // progress. The confirm keys also leave, and the down keys
                                    // stay.
                                    if (keySequence != null) {
                                        keySequence.removeAllElements();
                                        keySequence = null;
                                    }
                                    switch (key) {
                                        case -6:
                                        case 8:
                                        case 53:
                                            popScreen();
                                            return;
                                    }
                                    break;
                                }
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                if (cheatActivated) {
                                    playMusic(1);
                                    --selectedRow;
                                    if (selectedRow < 0) {
                                        selectedRow = 0;
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    dirtyHud = true;
                                }
                                // The up keys break a sequence whether or not the code is active.
                                if (keySequence != null) {
                                    keySequence.removeAllElements();
                                    keySequence = null;
                                }
                                break;
                            case 48:
                            case 49:
                            case 51:
                            case 55:
                            case 57:
                                // Key sequence 1, 3, 7, 9, 0 sets cheatActivated
                                if (keySequence == null) {
                                    // Only 1 (KEY_NUM1, 49) can start a sequence. A wrong key at
                                    // any later step drops the whole sequence and is not counted
                                    // as a new start. For example 1 3 1 3 7 9 0 fails at the
                                    // second 1, and the keys after it are ignored until a fresh 1.
                                    if (key == 49) {
                                        keySequence = new Vector();
                                        keySequence.addElement(new Integer(key));
                                    }
                                } else {
                                    // The size is the number of keys already matched, so each case
                                    // checks the next expected key.
                                    switch (keySequence.size()) {
                                        case 1:
                                            if (key == 51) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 2:
                                            if (key == 55) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 3:
                                            if (key == 57) {
                                                keySequence.addElement(new Integer(key));
                                                break;
                                            }
                                            keySequence.removeAllElements();
                                            keySequence = null;
                                            break;
                                        case 4:
                                            // A 0 as the fifth key completes the code: sound 11
                                            // plays and the screen is redrawn in its unlocked
                                            // form.
                                            if (key == 48) {
                                                playMusic(11);
                                                cheatActivated = true;
                                                keySequence.removeAllElements();
                                                keySequence = null;
                                                needsRedraw = true;
                                                dirtyMenu = true;
                                                dirtyHud = true;
                                            } else {
                                                keySequence.removeAllElements();
                                                keySequence = null;
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    if (cheatActivated) {
                        Point2D panel = new Point2D(109, 149);
                        byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                        int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                        int yOffset;
                        if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                            yOffset = 0;
                        }

                        drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                        yOffset += 20;

                        String text = getText(2, currentScreen, selectedRow + 1, -1);
                        // The heading is the text up to and including the first ":". Without a
                        // ":", indexOf gives -1, startIndex becomes 0, the heading is empty and
                        // the whole text becomes the body.
                        int startIndex = text.indexOf(":") + 1;
                        drawStyledText(g, text.substring(0, startIndex), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                        yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                        g.setClip(offsetX, offsetY, 132, 176);
                        g.setColor(0xFFFFFF);
                        g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                        yOffset += getLineHeight((byte) 4);

                        // The wrap width is 109 - 15 - 4 = 90.
                        drawWrappedText(true, g, text.substring(text.indexOf(":") + 1, text.length()), 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 4, (byte) 4, (byte) 0, null, null, (byte) 1);
                    } else {
                        Point2D panel = new Point2D(109, 149);
                        byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                        int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                        int yOffset;
                        if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                            yOffset = 0;
                        }

                        // The locked view shows only sprite 41, placed like the panel.
                        drawSprite(g, 41, 132 - panel.x, yOffset, -1, null, null, -1);
                    }
                }
                break;
            case 7:
                switch (level) {
                    case 1:
                        checked = false;
                        checked = true;
                        needsRedraw = true;
                        dirtyMenu = true;
                        break;
                    case 2:
                        checked = false;
                        needsRedraw = true;
                        dirtyMenu = true;
                        // The link is built from labels 3, 4 and 5. A label that reads exactly
                        // "URL" counts as empty, so a link can use one, two or three labels.
                        try {
                            // checked is true while the info page is shown. In that state the
                            // default branch ignores all keys.
                            checked = true;
                            needsRedraw = false;
                            dirtyMenu = false;

                            String part1 = new String(getText(2, currentScreen, 3, -1));
                            String part2 = new String(getText(2, currentScreen, 4, -1));
                            if (part2.equals("URL")) {
                                part2 = "";
                            }
                            String part3 = new String(getText(2, currentScreen, 5, -1));
                            if (part3.equals("URL")) {
                                part3 = "";
                            }
                            String url = part1 + part2 + part3;

                            // By MIDP rules, platformRequest returns true when the MIDlet has to
                            // exit before the request can be served. The game data is then dropped
                            // and currentScreen set to -1.
                            if (((MIDlet) midlet).platformRequest(url)) {
                                currentScreen = -1;
                                resetGameState();
                                needsRedraw = true;
                            }
                        } catch (ConnectionNotFoundException e) {
                            checked = false;
                            needsRedraw = true;
                        } catch (Exception e) {
                            checked = false;
                            needsRedraw = true;
                        }
                        break;
                    default:
                        // Both -7 and -6 or FIRE leave. currentScreen is set to -1 before
                        // popScreen runs.
                        if (!checked) {
                            switch (pollKey()) {
                                case -7:
                                    currentScreen = -1;
                                    needsRedraw = true;
                                    popScreen();
                                    return;
                                case -6:
                                case 8:
                                    currentScreen = -1;
                                    needsRedraw = true;
                                    popScreen();
                                    return;
                            }
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    if (checked) {
                        Point2D panel = new Point2D(109, 149);
                        byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                        int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                        int yOffset;
                        if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                            yOffset = 0;
                        }

                        drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                        yOffset += 20;

                        drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                        yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                        g.setClip(offsetX, offsetY, 132, 176);
                        g.setColor(0xFFFFFF);
                        g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                        yOffset += getLineHeight((byte) 4);

                        drawWrappedText(true, g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 8, yOffset, 109 - panel.x / 7 - 2, (byte) 4, (byte) 0, null, null, (byte) 1);
                    } else {
                        // The lines are centred on x 66 (half of 132) and placed 34 pixels apart
                        // from y 17. A "URL" placeholder label leaves its line blank.
                        drawText(g, getText(2, currentScreen, 2, -1), 66, 17, (byte) -1, 1, null, null, -1);
                        drawText(g, getText(2, currentScreen, 3, -1), 66, 51, (byte) -1, 1, null, null, -1);

                        String text;
                        if (!(text = getText(2, currentScreen, 4, -1)).equals("URL")) {
                            drawText(g, text, 66, 85, (byte) -1, 1, null, null, -1);
                        }
                        if (!(text = getText(2, currentScreen, 5, -1)).equals("URL")) {
                            drawText(g, text, 66, 119, (byte) -1, 1, null, null, -1);
                        }
                    }
                }
                break;
            case 8:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        clearKeys();
                        break;
                    case 2:
                        clearKeys();
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        // Image 27 is only released if it is loaded, so the
                                        // collection request is skipped when there is nothing to
                                        // free.
                                        if (images[27] != null) {
                                            releaseImage(27);
                                            System.gc();
                                        }
                                        popScreen();
                                        // The order matters: currentScreen is read only after
                                        // popScreen has run.
                                        levelIndex = currentScreen;
                                        drawImageOrFill(g, 2, null, null, -1);
                                        musicEnabled = true;
                                        effectsOn = true;
                                        dragging = true;
                                        // This makes the bottom-bar block draw the hint button
                                        // once at the end of this call.
                                        paused = true;
                                        pendingIndex = baseScore + 1000;
                                        clearKeys();
                                        return;
                                    case 1:
                                        pushScreen((byte) 18);
                                        return;
                                    case 2:
                                        soundOn = !soundOn;
                                        needsRedraw = true;
                                        dirtyMenu = true;
                                        break;
                                    case 3:
                                        pushScreen((byte) 5);
                                        return;
                                    case 4:
                                        pushScreen((byte) 0);
                                        return;
                                    case 5:
                                        pushScreen((byte) 2);
                                        return;
                                }
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 5;
                                }
                                // Row 1 exists only when difficulty is 1. Otherwise up from row 2
                                // lands on 0, and down from row 0 lands on 2.
                                if (difficulty != 1 && selectedRow == 1) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 5) {
                                    selectedRow = 0;
                                }
                                if (difficulty != 1 && selectedRow == 1) {
                                    selectedRow = 2;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    // This menu has no title or rule, so the rows start 9 pixels below the panel
                    // top instead of 20.
                    yOffset += 9;

                    if (yOffset < 0) {
                        yOffset = 0;
                    }

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 1, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    if (difficulty == 1) {
                        itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                        drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                        yOffset += 23;
                    }

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    String label = getText(2, currentScreen, 3, -1);
                    // Without image 28 the sound state is added to the label as text: label 3 of
                    // group 1 when on, label 4 when off.
                    if (images[28] != null) {
                        drawSprite(g, 28, 102, yOffset + 2, soundOn ? 0 : 1, null, null, -1);
                    } else {
                        label = label + " " + getText(1, soundOn ? 3 : 4, -1, -1);
                    }
                    drawStyledText(g, label, 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 3 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 4, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 4 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 5, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 5 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 6, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, -1, null, null, -1);
                }
                break;
            case 9:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        difficulty = -1;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                // Row 0 sets difficulty 1 and opens screen 10. Row 1 sets
                                // difficulty 2 and opens screen 12. Later screens pick titles
                                // (label 19 or 20) and the extra row on screen 8 by testing
                                // difficulty == 1.
                                switch (selectedRow) {
                                    case 0:
                                        difficulty = 1;
                                        pushScreen((byte) 10);
                                        return;
                                    case 1:
                                        difficulty = 2;
                                        pushScreen((byte) 12);
                                        return;
                                }
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 1;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 1) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 5, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 5, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 5, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 5, 0, null, null, -1);
                }
                break;
            case 10:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        // The choice sizes levelIds to one or two slots. -1 marks
                                        // a slot not yet filled, and listIndex 0 starts at the
                                        // first. Screen 27 compares both slots when there are two.
                                        levelIds = new byte[1];
                                        levelIds[0] = -1;
                                        listIndex = 0;
                                        break;
                                    case 1:
                                        levelIds = new byte[2];
                                        levelIds[0] = -1;
                                        levelIds[1] = -1;
                                        listIndex = 0;
                                        break;
                                }
                                pushScreen((byte) 11);
                                return;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 1;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 1) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);
                    drawMenuItem(true, g, getText(1, difficulty == 1 ? 19 : 20, -1, -1), (byte) 4, -1, 11, 2, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                    int yOffset = 0;
                    drawMode = 0;
                    int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                    drawMode = -1;

                    // The buttons start at y 64, or lower when the wrapped text runs past that.
                    // For example, text ending at 80 with a 12-pixel line gives 92.
                    yOffset = (yOffset = 64) < textHeight ? textHeight + getLineHeight(mapFontCode((byte) 7)) : yOffset;

                    for (int btnIndex = 0; btnIndex < 2; btnIndex++) {
                        if (selectedRow == btnIndex) {
                            // The highlight is drawn first, 1 pixel lower, so the button is drawn
                            // over it.
                            drawMenuItem(true, g, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, yOffset + 0 + 1, 0, (byte) -1, (byte) -1, null, null, -1);
                        }
                        drawMenuItem(true, g, getText(2, currentScreen, btnIndex == 0 ? 1 : 2, -1), (byte) 5, 0, 12, btnIndex == 0 ? 1 : 2, -2, 100, 21, 0, yOffset, 10, (byte) -1, (byte) -1, null, null, -1);
                        yOffset += 23;
                    }
                }
                break;
            case 11:
                updateRecordScreen(g, flag);
                break;
            case 12:
                updateMenu(g, flag);
                break;
            case 13:
                switch (level) {
                    case 1:
                        // Reached only once slot listIndex holds a real index into cellStates. A
                        // state of 0 allows only row 0, and any other state preselects row 1.
                        if (cellStates[levelIds[listIndex]] == 0) {
                            selectedRow = 0;
                        } else {
                            selectedRow = 1;
                        }
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        // Row 0 clears the saved state and opens screen 14 so a
                                        // group can be picked again.
                                        cellStates[levelIds[listIndex]] = 0;
                                        pushScreen((byte) 14);
                                        return;
                                    case 1:
                                        // Decoding the state: 20 gives category 20 / 9 = 2 and
                                        // screen 20 % 9 + 29 = 31. Screens 29 to 37 are the nine
                                        // testScreen screens.
                                        category = (byte) (cellStates[levelIds[listIndex]] / 9);
                                        levelIndex = (byte) (cellStates[levelIds[listIndex]] % 9 + 29);
                                        pushScreen(levelIndex);
                                        listIndex = 0;
                                        break;
                                }
                                return;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 1;
                                }
                                // With a state of 0 the selection is held on row 0 whatever key
                                // moved it.
                                if (cellStates[levelIds[listIndex]] == 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 1) {
                                    selectedRow = 0;
                                }
                                if (cellStates[levelIds[listIndex]] == 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);
                    drawMenuItem(true, g, getText(1, difficulty == 1 ? 19 : 20, -1, -1), (byte) 4, -1, 11, 2, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                    int yOffset = 0;
                    drawMode = 0;
                    int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                    drawMode = -1;

                    yOffset = (yOffset = 65) < textHeight ? textHeight + getLineHeight(mapFontCode((byte) 7)) : yOffset;

                    for (int btnIndex = 0; btnIndex < 2; btnIndex++) {
                        if (selectedRow == btnIndex) {
                            drawMenuItem(true, g, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, yOffset + 0 + 1, 0, (byte) -1, (byte) -1, null, null, -1);
                        }
                        // Row 1 is not drawn when the state is 0, and its 23-pixel step is skipped
                        // with it.
                        if (btnIndex != 1 || cellStates[levelIds[listIndex]] != 0) {
                            drawMenuItem(true, g, getText(2, currentScreen, btnIndex == 0 ? 1 : 2, -1), (byte) 4, 0, 12, 3, -2, 100, 21, 0, yOffset, 10, (byte) -1, (byte) -1, null, null, -1);
                            yOffset += 23;
                        }
                    }
                }
                break;
            case 14:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                // With difficulty 2 only category changes, and the screen already
                                // in levelIndex is opened.
                                if (difficulty == 2) {
                                    switch (selectedRow) {
                                        case 0:
                                            category = 0;
                                            break;
                                        case 1:
                                            category = 1;
                                            break;
                                        case 2:
                                            category = 2;
                                            break;
                                    }
                                    pushScreen(levelIndex);
                                    return;
                                }
                                // Otherwise the state becomes 0, 9 or 18, which decodes to
                                // category 0, 1 or 2 on screen 29, since each value % 9 is 0.
                                switch (selectedRow) {
                                    case 0:
                                        cellStates[levelIds[listIndex]] = 0;
                                        break;
                                    case 1:
                                        cellStates[levelIds[listIndex]] = 9;
                                        break;
                                    case 2:
                                        cellStates[levelIds[listIndex]] = 18;
                                        break;
                                }
                                category = (byte) (cellStates[levelIds[listIndex]] / 9);
                                levelIndex = (byte) (cellStates[levelIds[listIndex]] % 9 + 29);
                                pushScreen(levelIndex);
                                return;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 2;
                                }
                                // Moving onto a row canUnlockLevel rejects is undone by one step
                                // in the other direction. Going up from 0 wraps to 2, and if 2 is
                                // locked the selection returns to 0.
                                if (!canUnlockLevel(selectedRow)) {
                                    ++selectedRow;
                                    if (selectedRow > 2) {
                                        selectedRow = 0;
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
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 2) {
                                    selectedRow = 0;
                                }
                                if (!canUnlockLevel(selectedRow)) {
                                    --selectedRow;
                                    if (selectedRow < 0) {
                                        selectedRow = 0;
                                    }
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);
                    drawMenuItem(true, g, getText(1, difficulty == 1 ? 19 : 20, -1, -1), (byte) 4, -1, 11, difficulty == 1 ? 2 : 1, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                    int yOffset = 0;
                    drawMode = 0;
                    int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                    drawMode = -1;

                    yOffset = (yOffset = 53) < textHeight ? textHeight + getLineHeight(mapFontCode((byte) 7)) : yOffset;

                    // Only rows that canUnlockLevel accepts are drawn, each 23 pixels below the
                    // last, so locked rows leave no gap.
                    for (int btnIndex = 0; btnIndex < 3; btnIndex++) {
                        if (canUnlockLevel(btnIndex)) {
                            if (selectedRow == btnIndex) {
                                drawMenuItem(true, g, "", (byte) 4, 1, 15, 1, -2, 132, 21, 0, yOffset + 0 + 1, 0, (byte) -1, (byte) -1, null, null, -1);
                            }
                            drawMenuItem(true, g, getText(2, currentScreen, btnIndex == 0 ? 1 : btnIndex == 1 ? 2 : 3, -1), (byte) 4, 0, 12, 3, -2, 100, 21, 0, yOffset, 10, (byte) -1, (byte) -1, null, null, -1);
                            yOffset += 23;
                        }
                    }
                }
                break;
            case 18:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        pushScreen((byte) 19);
                                        return;
                                    case 1:
                                        // Without a difficulty chosen, screen 23 gets a single
                                        // empty slot. Otherwise screen 24 charts the slots already
                                        // set.
                                        if (difficulty == -1) {
                                            pushScreen((byte) 23);
                                            levelIds = new byte[1];
                                            levelIds[0] = -1;
                                            listIndex = 0;
                                        } else {
                                            pushScreen((byte) 24);
                                        }
                                        return;
                                }
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                // With no records only row 0 exists, and the selection is held
                                // there.
                                if (recordCount > 0) {
                                    if (selectedRow < 0) {
                                        selectedRow = 1;
                                    }
                                } else {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playMusic(1);
                                ++selectedRow;
                                if (recordCount > 0) {
                                    if (selectedRow > 1) {
                                        selectedRow = 0;
                                    }
                                } else {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    if (recordCount > 0) {
                        itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                        drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    }
                }
                break;
            case 19:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                                playMusic(2);
                                popScreen();
                                return;
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                switch (selectedRow) {
                                    case 0:
                                        pushScreen((byte) 22);
                                        // levelIndex -1 makes screen 22's level 3 call playSound
                                        // with 0 instead of the data[0] choices.
                                        levelIndex = -1;
                                        return;
                                    case 1:
                                        pushScreen((byte) 20);
                                        return;
                                    case 2:
                                        pushScreen((byte) 21);
                                        return;
                                }
                                break;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 2;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 2) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    Point2D panel = new Point2D(109, 149);
                    byte lineHeight = getLineHeight(mapFontCode((byte) 7));

                    int panelY = 176 - (images[17] != null ? images[17].getHeight() : lineHeight + 1);
                    int yOffset;
                    if ((yOffset = panelY - (panel.y + (panelY - panel.y) / 2)) < 0) {
                        yOffset = 0;
                    }

                    drawSprite(g, 27, 132 - panel.x, yOffset, -1, null, null, -1);
                    yOffset += 20;

                    drawStyledText(g, getText(2, currentScreen, 0, -1), 132 - panel.x + panel.x / 6, yOffset, (byte) 5, -1, null, null, -1);
                    yOffset += getLineHeight(mapFontCode((byte) 5)) + 2;

                    g.setClip(offsetX, offsetY, 132, 176);
                    g.setColor(0xFFFFFF);
                    g.drawLine(offsetX + (132 - panel.x) + panel.x / 8, offsetY + yOffset, offsetX + (132 - panel.x) + panel.x - panel.x / 8, offsetY + yOffset);
                    yOffset += getLineHeight((byte) 4);

                    int itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 0 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 2, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 1 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 3, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                    yOffset += 23;

                    itemY = drawMenuItem(true, g, "", (byte) 4, -1, 14, selectedRow == 2 ? 0 : -1, -2, 132, 23, 0, yOffset, 0, (byte) -1, (byte) -1, null, null, -1);
                    drawStyledText(g, getText(2, currentScreen, 4, -1), 132 - panel.x + panel.x / 6, yOffset + itemY, (byte) 4, 0, null, null, -1);
                }
                break;
            case 20:
                updateMenu(g, flag);
                break;
            case 21:
                updateMenu(g, flag);
                break;
            case 22: {
                // Each table row is rowH + 4 pixels tall and the header band is rowH + 6.
                byte rowH = fontHeight;
                int inset = -1;
                int rowTop = -1;
                int rowHeight = -1;
                // These stay -1 unless level 4 runs or a key arrives in this call. A draw in any
                // other call would see -1.
                short perPage = -1;

                switch (level) {
                    case 1:
                        needsRedraw = true;
                        break;
                    case 2:
                        preloadImage(26);
                        // history and cellValues are built here, and dropped again when the screen
                        // is left.
                        initRecords();
                        needsRedraw = true;
                        break;
                    case 3:
                        // levelIndex -1 plays sound 0. Otherwise data[0] 20 or 21 chooses the
                        // sound, and any other value plays nothing.
                        if (levelIndex == -1) {
                            playSound(0, -1, (byte) 2, (byte) 10);
                        } else {
                            switch (data[0]) {
                                case 20:
                                    playSound(1, levelIndex, (byte) 2, (byte) 10);
                                    break;
                                case 21:
                                    playSound(2, levelIndex, (byte) 2, (byte) 10);
                                    break;
                            }
                        }
                        System.gc();
                        needsRedraw = true;
                        break;
                    case 4:
                        inset = 0;
                        rowTop = 28;
                        rowHeight = 109;
                        // For example, fontHeight 12 gives 109 / 16 - 1 = 5 rows per page, and
                        // fontHeight 26 gives 109 / 30 - 1 = 2.
                        perPage = (short) (109 / (rowH + 4) - 1);
                        selectedRow = 0;
                        mode = 0;
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        int key;
                        // Layout is filled in for any polled value other than -10000.
                        if ((key = pollKey()) != -10000) {
                            inset = 0;
                            rowTop = 28;
                            rowHeight = 109;
                            perPage = (short) (109 / (rowH + 4) - 1);
                        }
                        switch (key) {
                            case -7:
                            case -6:
                                // Leaving drops history and cellValues, so the next visit rebuilds
                                // them at level 2. Screen 24 checks cellValues for null for the
                                // same reason.
                                playMusic(1);
                                history.removeAllElements();
                                history = null;
                                cellValues = (short[][][]) null;
                                releaseImage(26);
                                System.gc();
                                popScreen();
                                return;
                            case 1:
                            case 50:
                                playMusic(1);
                                // Up and down scroll rows (mode). Left and right scroll columns
                                // (selectedRow).
                                --mode;
                                if (mode < 0) {
                                    mode = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 2:
                            case 52:
                                playMusic(1);
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 54:
                                playMusic(1);
                                ++selectedRow;
                                // Four value columns mean the first shown column stops at 3.
                                if (selectedRow + 1 > 4) {
                                    --selectedRow;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 6:
                            case 56:
                                playMusic(1);
                                ++mode;
                                // The scroll is clamped so the last page stays full. With 8 rows
                                // and 5 per page mode stops at 3, and with fewer rows than a page
                                // it stays 0.
                                if (mode >= history.size() - perPage) {
                                    mode = (byte) (history.size() - perPage);
                                }
                                if (history.size() - perPage < 0) {
                                    mode = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    switch (level) {
                        case 1:
                        case 2:
                        case 3:
                            drawProgressBar(g, 4, 0, true, getText(1, 0, -1, -1));
                            break;
                        default:
                            drawImageOrFill(g, 2, null, null, -1);
                            drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                            drawMode = 0;
                            g.setColor(0xFFFFFF);

                            // With inset 0, tableWidth is 132, colW 66 and colX 66. Value columns
                            // start at x 66, 132, 198 and so on, so only the first shown column
                            // falls inside the clip, centred at 99.
                            int tableWidth = 132 - inset * 2;
                            int colW = tableWidth / 2;
                            int colX = tableWidth - 1 * colW + inset;

                            if (mode + perPage > history.size() && mode < history.size()) {
                                history.size();
                            }
                            short bandY = (short) (rowTop + 0);
                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFFFFFF);
                            g.fillRect(offsetX + inset, offsetY + bandY, 132 - inset * 2, rowHeight);

                            short headerBottom = (short) (bandY + (short) (rowH + 6));
                            short stripY = (short) (headerBottom + 4);
                            // Alternating row stripes
                            for (int row = mode * perPage; row < (mode + 1) * perPage; row++) {
                                if (row % 2 == 0) {
                                    g.setColor(0xFFFFFF);
                                } else {
                                    g.setColor(0xFFE5E6);
                                }
                                g.fillRect(offsetX + inset, offsetY + stripY - 1, 132 - inset * 2, rowH + 4 + 1);
                                stripY += rowH + 4;
                            }

                            g.setColor(0xFFFFFF);
                            g.fillRect(offsetX + inset, offsetY + stripY - 1, 132 - inset * 2, 22);
                            short iconsY = (short) (stripY + (20 - (rowH + 2)));
                            short lineY = (short) (iconsY + (rowH + 1));
                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFF0000);
                            g.drawLine(offsetX + inset, offsetY + lineY, offsetX + 132 - inset, offsetY + lineY);

                            // Sprite 26 marks what lies off screen: frame 1 when rows are scrolled
                            // away above, frame 0 when rows remain below, and frames 3 and 2 when
                            // columns are hidden left or right.
                            if (mode > 0) {
                                drawSprite(g, 26, 110, lineY - 20, 1, null, null, -1);
                            }
                            if (perPage < history.size() && mode < (byte) (history.size() - perPage)) {
                                drawSprite(g, 26, 110, lineY - 10, 0, null, null, -1);
                            }
                            if (selectedRow > 0) {
                                drawSprite(g, 26, 100, lineY - 15, 3, null, null, -1);
                            }
                            if (selectedRow + 1 < 4) {
                                drawSprite(g, 26, 120, lineY - 15, 2, null, null, -1);
                            }

                            short textY = (short) (bandY + 6);
                            drawStyledText(g, getText(2, currentScreen, 2, -1), inset + 2, textY, (byte) 6, -1, null, null, -1);

                            // The header labels are 3 to 6 for columns 0 to 3, starting from the
                            // first shown column.
                            for (int v = selectedRow; v < 4; v++) {
                                int column = v - selectedRow;
                                drawStyledText(g, getText(2, currentScreen, 3 + v, -1), colX + column * colW + colW / 2, textY, (byte) 6, 1, null, null, -1);
                            }

                            short rowBottom = (short) (textY + (rowH + 2));
                            g.setClip(offsetX, offsetY, 132, 176);
                            g.setColor(0xFF0000);
                            g.drawLine(offsetX + inset, offsetY + rowBottom, offsetX + 132 - inset, offsetY + rowBottom);
                            short y = (short) (rowBottom + 4);

                            // Rows are numbered from 1 by their position in history, not by the
                            // page.
                            for (int m = mode; m - mode < perPage && m < history.size(); m++) {
                                if (m < history.size()) {
                                    Vector entry = (Vector) history.elementAt(m);
                                    drawStyledText(g, (m + 1) + " " + names[((Integer) entry.elementAt(0)).intValue()], inset + 2, y, (byte) 7, -1, null, null, -1);

                                    for (int v = selectedRow; v < 4; v++) {
                                        int column = v - selectedRow;
                                        String cell;
                                        switch (v) {
                                            case 0:
                                                // Column 0 shows label 12 + value and column 1 shows
                                                // label 9 + value. Labels longer than 6 characters
                                                // are cut to 6 plus ".", so "ABCDEFGH" becomes
                                                // "ABCDEF.".
                                                if ((cell = getText(2, currentScreen, 12 + ((Integer) entry.elementAt(v + 1)).intValue(), -1)).length() > 6) {
                                                    cell = cell.substring(0, 6) + ".";
                                                }
                                                break;
                                            case 1:
                                                if ((cell = getText(2, currentScreen, 9 + ((Integer) entry.elementAt(v + 1)).intValue(), -1)).length() > 6) {
                                                    cell = cell.substring(0, 6) + ".";
                                                }
                                                break;
                                            default:
                                                // Columns 2 and 3 are shown as plain numbers.
                                                cell = "" + ((Integer) entry.elementAt(v + 1)).intValue();
                                                break;
                                        }
                                        drawStyledText(g, cell, colX + column * colW + colW / 2, y, (byte) 7, 1, null, null, -1);
                                    }

                                    y += rowH + 4;
                                }
                            }
                            break;
                    }
                    drawMode = -1;
                }
                break;
            }
            case 23:
                updateRecordScreen(g, flag);
                break;
            case 24: {
                // 6 sets the arrow spacing for the line graph. The pie chart replaces it with the
                // line height.
                byte matrixSize = 6;
                switch (level) {
                    case 1:
                        needsRedraw = true;
                        break;
                    case 2:
                        // cellValues is built only when missing, so data left by an earlier screen
                        // is reused.
                        if (cellValues == null) {
                            initRecords();
                        }
                        needsRedraw = true;
                        break;
                    case 3:
                        preloadImage(10);
                        preloadImage(26);
                        needsRedraw = true;
                        dirtyMenu = true;
                        dirtyHud = true;
                        break;
                    default:
                        switch (pollKey()) {
                            case -7:
                            case -6:
                                playMusic(2);
                                releaseImage(26);
                                System.gc();
                                // When data[0] is 27, level is set to 1 after popScreen. The next
                                // call's increment then runs level 2 of the screen returned to and
                                // skips its level 1.
                                if (data[0] == 27) {
                                    popScreen();
                                    level = 1;
                                    dirtyMenu = true;
                                    return;
                                }
                                popScreen();
                                return;
                            // Up and down only redraw. Left and right pick the chart.
                            case 1:
                            case 6:
                            case 50:
                            case 56:
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 2:
                            case 52:
                                playMusic(1);
                                // selectedRow 0 to 4 picks the chart: 0 all cells, 1 to 3 one
                                // group each, 4 the pie chart. Both directions wrap.
                                --selectedRow;
                                if (selectedRow < 0) {
                                    selectedRow = 4;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                            case 5:
                            case 54:
                                playMusic(1);
                                ++selectedRow;
                                if (selectedRow > 4) {
                                    selectedRow = 0;
                                }
                                needsRedraw = true;
                                dirtyMenu = true;
                                dirtyHud = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    switch (level) {
                        case 1:
                            drawProgressBar(g, 2, 0, true, getText(1, 0, -1, -1));
                            break;
                        default:
                            drawImageOrFill(g, 2, null, null, -1);

                            String title = getText(2, currentScreen, 0, -1);
                            String suffix;
                            // The suffix always starts with ":", so it is longer than 1 whenever
                            // label 2 + selectedRow is not empty. The title is then cut to 4
                            // characters plus ".", so label 0 needs at least 4 characters or
                            // substring throws.
                            if ((suffix = ":" + getText(2, currentScreen, 2 + selectedRow, -1)).length() > 1) {
                                title = title.substring(0, 4) + ".";
                            }

                            drawMenuItem(true, g, title + suffix, (byte) 4, -1, 11, 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                            drawMode = 0;

                            short footerY;
                            if (selectedRow == 4) {
                                // Pie chart of the three score groups
                                short graphBottom = (short) (152 - ((images[17] != null ? images[17].getHeight() : (int) fontHeight) + 6));

                                // Each legend box is one line high, with 3 pixels between boxes.
                                matrixSize = getLineHeight(mapFontCode((byte) 7));
                                short legendY = (short) (24 + matrixSize);
                                for (int i4 = 0; i4 < 3; i4++) {
                                    g.setClip(offsetX, offsetY, 132, 176);
                                    switch (i4) {
                                        case 0:
                                            g.setColor(0xB694E1);
                                            break;
                                        case 1:
                                            g.setColor(0x971E4B);
                                            break;
                                        case 2:
                                            g.setColor(0xF5EFBD);
                                            break;
                                    }
                                    g.fillRect(offsetX + 2, offsetY + legendY, matrixSize, matrixSize);
                                    g.setColor(0);
                                    g.drawRect(offsetX + 2, offsetY + legendY, matrixSize, matrixSize);
                                    drawStyledText(g, getText(2, currentScreen, 3 + i4, -1), matrixSize + 4, legendY, (byte) 7, -1, null, null, -1);
                                    legendY += matrixSize + 3;
                                }

                                // The pie fills the height from below the legend down to the bar,
                                // plus 12.
                                short pieSize = (short) ((short) (graphBottom - legendY) + 12);
                                byte recordIndex = levelIds[listIndex];
                                short totalScore = 0;
                                short startAngle = 0;
                                short rounds;
                                // Rounds shown is points + 1, capped at 5. Points 2 gives 3
                                // rounds, and points 7 gives 5.
                                if ((rounds = (short) (points[recordIndex] + 1)) > 5) {
                                    rounds = 5;
                                }

                                for (int i4 = 0; i4 < 4; i4++) {
                                    short sliceScore = 0;
                                    int sliceColor = -1;

                                    switch (i4) {
                                        case 0:
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    // The sums are shorts and wrap past 32767.
                                                    totalScore += cellValues[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                        case 1:
                                            sliceColor = 0xB694E1;
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    if (cell >= 0 && cell < 3) {
                                                        sliceScore += cellValues[recordIndex][round][cell];
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                            sliceColor = 0x971E4B;
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    if (cell >= 3 && cell < 6) {
                                                        sliceScore += cellValues[recordIndex][round][cell];
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            sliceColor = 0xF5EFBD;
                                            for (int round = 0; round < rounds; round++) {
                                                for (int cell = 0; cell < 9; cell++) {
                                                    if (cell >= 6 && cell < 9) {
                                                        sliceScore += cellValues[recordIndex][round][cell];
                                                    }
                                                }
                                            }
                                            break;
                                    }

                                    // Pass 0 only totals. Each later pass draws one slice and
                                    // moves startAngle past it.
                                    if (i4 > 0) {
                                        // Integer division can leave a gap. Groups of 1, 2 and 4
                                        // out of 7 give 51, 102 and 205 degrees, 358 in all, so 2
                                        // degrees stay undrawn. A total of 0 throws
                                        // ArithmeticException out of drawScreen.
                                        short sweep = (short) (sliceScore * 360 / totalScore);
                                        g.setClip(offsetX, offsetY, 132, 176);
                                        g.setColor(sliceColor);
                                        g.fillArc(offsetX + 66 - pieSize / 2, offsetY + legendY, pieSize, pieSize, startAngle, sweep);
                                        startAngle += sweep;
                                    }
                                }

                                g.setColor(0);
                                // The black ring is drawn 4 pixels outside the pie.
                                g.drawArc(offsetX + 66 - pieSize / 2 - 4, offsetY + legendY - 4, pieSize + 8, pieSize + 8, 0, 360);
                                footerY = (short) (legendY + (pieSize - matrixSize));
                            } else {
                                // Line graph of the scores per round
                                short graphBottom = (short) (152 - ((images[17] != null ? images[17].getHeight() : (int) fontHeight) + 6));

                                short graphHeight;
                                // With image 17 missing and fontHeight 12, graphBottom is 152 - 18
                                // = 134, graphHeight is 100 and rowStep is 11.
                                short rowStep = (short) ((graphHeight = (short) (graphBottom - 24 - 10)) / 9);
                                short gridY = 36;
                                // The left margin fits the widest axis label, "4500", plus 3
                                // pixels.
                                short leftMargin = (short) (measureText("4500", (byte) 10) + 3);
                                int graphWidth = 132 - leftMargin;
                                int labelValue;
                                int labelStep;
                                // The axis runs from 4500 down in steps of 500, or from 1800 in
                                // steps of 200, and reaches 0 on the tenth line.
                                if (selectedRow == 0) {
                                    labelValue = 4500;
                                    labelStep = 500;
                                } else {
                                    labelValue = 1800;
                                    labelStep = 200;
                                }

                                // Starting at 7 forces the first label. After that a label is
                                // drawn only once the accumulated spacing passes 6 pixels: every
                                // line with rowStep 11, every other line with rowStep 4.
                                short labelSpacing = 7;
                                for (int gridLine = 0; gridLine < 10; gridLine++) {
                                    if (labelSpacing > 6) {
                                        drawStyledText(g, "" + labelValue, 1, gridY, (byte) 10, -1, null, null, -1);
                                        labelSpacing = rowStep;
                                    } else {
                                        labelSpacing += rowStep;
                                    }

                                    g.setClip(offsetX, offsetY, 132, 176);
                                    // The last of the ten lines is the x axis. It is black and
                                    // starts 3 pixels further left; the others are blue.
                                    if (gridLine != 9) {
                                        g.setColor(0x0000FF);
                                        g.drawLine(offsetX + leftMargin, offsetY + gridY + 3, offsetX + leftMargin + graphWidth, offsetY + gridY + 3);
                                    } else {
                                        g.setColor(0);
                                        g.drawLine(offsetX + leftMargin - 3, offsetY + gridY + 3, offsetX + leftMargin + graphWidth, offsetY + gridY + 3);
                                    }

                                    // gridY is not advanced after the last line, so it stays on
                                    // the x axis for footerY.
                                    if (gridLine != 9) {
                                        gridY += rowStep;
                                        if ((labelValue -= labelStep) < 0) {
                                            labelValue = 0;
                                        }
                                    }
                                }

                                g.setColor(0);
                                g.setClip(offsetX, offsetY, 132, 176);
                                g.drawLine(offsetX + leftMargin, offsetY + 36, offsetX + leftMargin, offsetY + gridY + 6);

                                byte recordIndex = levelIds[listIndex];
                                footerY = (short) (gridY + 3);
                                short rounds;
                                if ((rounds = (short) (points[recordIndex] + 1)) > 5) {
                                    rounds = 5;
                                }
                                // Columns are evenly spaced. With graphWidth 110 and 5 rounds,
                                // (110 + 4) / 6 = 19, so points sit 19, 38 and so on pixels right
                                // of the margin.
                                short columnWidth = (short) ((graphWidth + 4) / (rounds + 1));
                                short columnX = leftMargin;
                                short prevX = -1;
                                short prevY = -1;
                                for (int round = 0; round < rounds; round++) {
                                    columnX += columnWidth;
                                    drawStyledText(g, "" + (round + 1), columnX, footerY + 3, (byte) 10, 1, null, null, -1);

                                    short roundScore = 0;
                                    int maxScore = 0;
                                    // The full score is plotted against 4500, and each three-cell
                                    // group against 1500.
                                    switch (selectedRow) {
                                        case 0:
                                            maxScore = 4500;
                                            for (int cell = 0; cell < 9; cell++) {
                                                roundScore += cellValues[recordIndex][round][cell];
                                            }
                                            break;
                                        case 1:
                                            maxScore = 1500;
                                            for (int cell = 0; cell < 9; cell++) {
                                                if (cell >= 0 && cell < 3) {
                                                    roundScore += cellValues[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                        case 2:
                                            maxScore = 1500;
                                            for (int cell = 0; cell < 9; cell++) {
                                                if (cell >= 3 && cell < 6) {
                                                    roundScore += cellValues[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                        case 3:
                                            maxScore = 1500;
                                            for (int cell = 0; cell < 9; cell++) {
                                                if (cell >= 6 && cell < 9) {
                                                    roundScore += cellValues[recordIndex][round][cell];
                                                }
                                            }
                                            break;
                                    }

                                    short pointX = (short) (offsetX + columnX);
                                    // The point's height is its share of graphHeight. A score of
                                    // 2250 out of 4500 with graphHeight 100 sits 50 pixels above
                                    // footerY.
                                    short pointY = (short) (offsetY + footerY - graphHeight * roundScore / maxScore);
                                    g.setClip(offsetX, offsetY, 132, 176);
                                    // prevX -1 marks the first round, which has no joining line.
                                    if (prevX != -1 && prevY != -1) {
                                        g.setColor(0x0000FF);
                                        g.drawLine(prevX, prevY, pointX, pointY);
                                    }
                                    g.setColor(0xFF0000);
                                    // Each round gets a red stem from the axis and a 6-pixel dot.
                                    g.drawLine(offsetX + columnX, offsetY + footerY, pointX, pointY);
                                    g.fillArc(pointX - 3, pointY - 3, 6, 6, 0, 360);
                                    prevX = pointX;
                                    prevY = pointY;
                                }
                            }

                            // For the line graph this is 3 * 6 / 2 + 1 = 10 pixels below footerY.
                            // The pie chart uses the line height and takes 10 off.
                            short arrowY = (short) (footerY + (3 * matrixSize / 2 + 1 - (selectedRow == 4 ? 10 : 0)));
                            drawSprite(g, 26, 112, arrowY, 3, null, null, -1);
                            drawSprite(g, 26, 122, arrowY, 2, null, null, -1);
                            break;
                    }
                    drawMode = -1;
                }
                break;
            }
            case 26:
                switch (level) {
                    case 1:
                        selectedRow = 0;
                        currentWord = "";
                        currentChar = -1;
                        // At most four records are kept. With four or more, currentChar -2 shows
                        // label 2, and only -6 leaves, setting mode to -6.
                        if (recordCount + 1 > 4) {
                            currentChar = -2;
                            needsRedraw = true;
                            dirtyMenu = true;
                        } else {
                            needsRedraw = true;
                            dirtyMenu = true;
                            dirtyHud = true;
                        }
                        break;
                    default:
                        if (currentChar == -2) {
                            switch (pollKey()) {
                                case -6:
                                    playMusic(2);
                                    popScreen();
                                    mode = -6;
                                    currentWord = null;
                                    needsRedraw = true;
                                    break;
                            }
                        } else {
                            // Multi-tap input: a letter is taken after 600 ms without a new key
                            charTimer += frameTime;
                            // charTimer grows by frameTime every call. A pending letter is added,
                            // uppercased, once more than 600 ms have passed since the last letter
                            // key. With frameTime 100 that takes 7 calls.
                            if (charTimer > 600 && currentChar != -1) {
                                charTimer = 0;
                                currentWord += (char) currentChar;
                                currentWord = currentWord.toUpperCase();
                                currentChar = -1;
                                baseScore = -10000;
                                needsRedraw = true;
                                dirtyMenu = true;
                                needsRedraw2 = true;
                            }

                            switch (pollKey()) {
                                case -7:
                                    // -7 removes the last committed letter, or leaves when none
                                    // remain. The back button is redrawn while letters remain, and
                                    // the ok button once the word is empty.
                                    if (currentWord.length() > 0) {
                                        currentWord = currentWord.substring(0, currentWord.length() - 1);
                                        needsRedraw = true;
                                        dirtyMenu = true;
                                        if (currentWord.length() > 0) {
                                            needsRedraw2 = true;
                                        } else {
                                            dirtyHud = true;
                                        }
                                    } else {
                                        popScreen();
                                        return;
                                    }
                                    break;
                                // -6 confirms with the committed letters only, so a letter still
                                // cycling is not added. An empty word just leaves.
                                case -6:
                                    playMusic(2);
                                    if (currentWord.length() == 0) {
                                        popScreen();
                                        return;
                                    }
                                    popScreen();
                                    mode = -4;
                                    needsRedraw = true;
                                    break;
                                // Keys 2 to 9 cycle letters as ASCII codes: 2 a-c (97-99), 3 d-f,
                                // 4 g-i, 5 j-l, 6 m-o, 7 p-s, 8 t-v, 9 w-z. With no letter
                                // pending, a key starts at its first letter. Otherwise the pending
                                // code goes up by one and wraps to that key's first letter once
                                // past its last. At 6 letters the keys change nothing but still
                                // redraw.
                                case 50:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 97;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 99) {
                                                currentChar = 97;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                                case 51:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 100;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 102) {
                                                currentChar = 100;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                                case 52:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 103;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 105) {
                                                currentChar = 103;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                                case 53:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 106;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 108) {
                                                currentChar = 106;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                                case 54:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 109;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 111) {
                                                currentChar = 109;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                                case 55:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 112;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 115) {
                                                currentChar = 112;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                                case 56:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 116;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 118) {
                                                currentChar = 116;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                                case 57:
                                    if (currentWord.length() < 6) {
                                        charTimer = 0;
                                        if (currentChar == -1) {
                                            currentChar = 119;
                                        } else {
                                            currentChar++;
                                            if (currentChar > 122) {
                                                currentChar = 119;
                                            }
                                        }
                                    }
                                    needsRedraw = true;
                                    dirtyMenu = true;
                                    needsRedraw2 = true;
                                    break;
                            }
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    // This branch runs when the screen was left during this call. mode -4, set on
                    // a confirmed non-empty name, picks label 21 for the bar at y 152. Otherwise
                    // label 22 is used.
                    if (currentScreen != 26) {
                        if (mode == -4) {
                            drawMenuItem(true, g, getText(1, 21, -1, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 152, 2, (byte) -1, (byte) -1, null, null, -1);
                        } else {
                            drawMenuItem(true, g, getText(1, 22, -1, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 152, 2, (byte) -1, (byte) -1, null, null, -1);
                        }
                    } else {
                        drawImageOrFill(g, 2, null, null, -1);
                        drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, -1, 11, 0, -2, 132, 24, 0, 0, 2, (byte) -1, (byte) -1, null, null, -1);

                        if (currentChar == -2) {
                            drawWrappedText(true, g, getText(2, currentScreen, 2, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                        } else {
                            drawMode = 0;
                            int textHeight = drawWrappedText(true, g, getText(2, currentScreen, 1, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                            drawMode = -1;

                            int buttonY = 76;
                            // The entry box sits at y 76, or at the end of the wrapped text if
                            // that is lower.
                            buttonY = (buttonY = 76) < textHeight ? textHeight : buttonY;

                            String displayWord = currentWord;
                            if (currentChar != -1) {
                                displayWord += (char) currentChar;
                            }

                            // If the uppercased word plus the pending letter is wider than 60
                            // pixels in font 4, the pending letter is dropped and never committed.
                            if (measureText(displayWord = displayWord.toUpperCase(), (byte) 4) > 60) {
                                displayWord = currentWord;
                                currentChar = -1;
                            }

                            drawMenuItem(true, g, displayWord, (byte) 4, 0, 12, 1, -2, 100, 21, 0, buttonY, 10, (byte) -1, (byte) -1, null, null, -1);
                        }
                    }
                }
                break;
            case 27:
                switch (level) {
                    case 1:
                        // pendingIndex is -1 until level 2 computes the result.
                        pendingIndex = -1;
                        selectedRow = 0;
                        // A single slot shows its chart on screen 24 first. Coming back with
                        // data[0] 27 resumes here at level 2, so this redirect is not repeated.
                        if (levelIds.length == 1) {
                            pushScreen((byte) 24);
                            return;
                        }
                        needsRedraw = true;
                        dirtyMenu = true;
                        if (cellValues == null) {
                            initRecords();
                        }
                        break;
                    case 2:
                        if (levelIds.length == 1) {
                            short sum = 0;
                            byte pairLevelIndex = levelIds[0];
                            short roundIndex;
                            // The round index is capped at 4 to stay within the five stored
                            // rounds.
                            if ((roundIndex = points[pairLevelIndex]) >= 5) {
                                roundIndex = 4;
                            }
                            for (int i = 0; i < 9; i++) {
                                sum += cellValues[pairLevelIndex][roundIndex][i];
                            }
                            pendingIndex = sum;
                            attempts = 0;
                            // The score is divided by 45 before the 30 threshold: 1350 gives 30
                            // and sound 8, and 1349 gives 29 and sound 9.
                            if (pendingIndex / 45 >= 30) {
                                playMusic(8);
                            } else {
                                playMusic(9);
                            }
                        }
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                if (levelIds.length == 1) {
                                    // A single slot moves on to the next category. Past category
                                    // 2, or when canUnlockLevel rejects it, the game returns to
                                    // screen 0. Screen 28 is shown only for an unlocked next
                                    // category.
                                    int nextCategory = category + 1;
                                    difficulty = 1;
                                    if (nextCategory > 2) {
                                        pushScreen((byte) 0);
                                        return;
                                    }
                                    if (canUnlockLevel(nextCategory)) {
                                        pushScreen((byte) 28);
                                        attempts = 0;
                                        return;
                                    }
                                    pushScreen((byte) 0);
                                    return;
                                }
                                pushScreen((byte) 0);
                                return;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                needsRedraw = true;
                                dirtyMenu = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                needsRedraw = true;
                                dirtyMenu = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, 1, 11, 0, -2, 132, 24, 0, 0, 0, (byte) -1, (byte) -1, null, null, -1);

                    if (levelIds.length == 1) {
                        drawMenuItem(true, g, names[levelIds[listIndex]], (byte) 4, 1, 12, 3, -2, 100, 21, 0, 34, 0, (byte) -1, (byte) -1, null, null, -1);
                        drawMenuItem(true, g, getText(1, 12, -1, -1) + " " + pendingIndex, (byte) 7, 1, 12, 4, -2, 100, 21, 0, 55, 0, (byte) -1, (byte) -1, null, null, -1);
                        // The band text comes from getRangeLabel with limit 30 and steps of 20 on
                        // the score / 45.
                        drawMenuItem(true, g, getText(1, 13, -1, -1) + " " + getRangeLabel(pendingIndex / 45, (byte) 30, (byte) 20), (byte) 7, 1, 12, 4, -2, 100, 21, 0, 76, 0, (byte) -1, (byte) -1, null, null, -1);
                    } else {
                        byte pairLevelIndex = levelIds[0];
                        byte pairLevelIndex2 = levelIds[1];
                        short pointsIndex1 = points[pairLevelIndex];
                        // The last round is capped the same way as at level 2.
                        if (points[pairLevelIndex] >= 5) {
                            pointsIndex1 = 4;
                        }
                        short pointsIndex2 = points[pairLevelIndex2];
                        if (points[pairLevelIndex2] >= 5) {
                            pointsIndex2 = 4;
                        }
                        int sum1 = 0;
                        for (int i = 0; i < 9; i++) {
                            sum1 += cellValues[pairLevelIndex][pointsIndex1][i];
                        }
                        int sum2 = 0;
                        for (int i = 0; i < 9; i++) {
                            sum2 += cellValues[pairLevelIndex2][pointsIndex2][i];
                        }

                        drawMode = 0;
                        int recordHeaderHeight = drawWrappedText(true, g, getText(1, 25, 0, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);
                        drawMode = -1;

                        int buttonY = 66;
                        buttonY = (buttonY = 66) < recordHeaderHeight ? recordHeaderHeight + getLineHeight(mapFontCode((byte) 7)) : buttonY;

                        // The mark 0xFF00 goes to the higher sum. A tie marks both.
                        int result1 = sum1 >= sum2 ? 0xFF00 : -2;
                        drawMenuItem(true, g, names[pairLevelIndex], (byte) 4, -1, 12, 0, result1, 100, 21, 0, buttonY, 5, (byte) -1, (byte) -1, null, null, -1);

                        byte valueFontHeight = getLineHeight(mapFontCode((byte) 7));
                        int valueWidth = measureText("" + sum1, mapFontCode((byte) 7));
                        // The sum ends 4 pixels left of x 116 and is centred vertically in the
                        // 21-pixel row.
                        drawStyledText(g, "" + sum1, 116 - valueWidth - 4, buttonY + (21 - valueFontHeight) / 2, (byte) 7, -1, null, null, -1);

                        buttonY += 23;

                        int result2 = sum2 >= sum1 ? 0xFF00 : -2;
                        drawMenuItem(true, g, names[pairLevelIndex2], (byte) 4, -1, 12, 0, result2, 100, 21, 0, buttonY, 5, (byte) -1, (byte) -1, null, null, -1);

                        byte valueFontHeight2 = getLineHeight(mapFontCode((byte) 7));
                        int valueWidth2 = measureText("" + sum2, mapFontCode((byte) 7));
                        drawStyledText(g, "" + sum2, 116 - valueWidth2 - 4, buttonY + (21 - valueFontHeight2) / 2, (byte) 7, -1, null, null, -1);
                    }
                }
                break;
            case 28:
                switch (level) {
                    case 1:
                        needsRedraw = true;
                        dirtyMenu = true;
                        playMusic(11);
                        break;
                    default:
                        switch (pollKey()) {
                            case -6:
                            case 8:
                            case 53:
                                playMusic(2);
                                pushScreen((byte) 0);
                                return;
                            case 1:
                            case 2:
                            case 50:
                            case 52:
                                needsRedraw = true;
                                dirtyMenu = true;
                                break;
                            case 5:
                            case 6:
                            case 54:
                            case 56:
                                needsRedraw = true;
                                dirtyMenu = true;
                                break;
                        }
                        break;
                }

                if (flag && needsRedraw) {
                    needsRedraw = false;
                    drawImageOrFill(g, 2, null, null, -1);

                    drawMenuItem(true, g, getText(2, currentScreen, 0, -1), (byte) 4, 1, 11, 0, -2, 132, 24, 0, 0, 0, (byte) -1, (byte) -1, null, null, -1);

                    int headerHeight = drawWrappedText(true, g, getText(2, currentScreen, 1, -1), 2, 24 + getLineHeight(mapFontCode((byte) 7)), 128, (byte) 7, (byte) 0, null, null, (byte) 1);

                    int buttonY = 77;
                    buttonY = (buttonY = 77) < headerHeight ? headerHeight + getLineHeight(mapFontCode((byte) 7)) : buttonY;

                    // The unlocked category's name is label 2 + category.
                    drawMenuItem(true, g, getText(2, currentScreen, 2 + category, -1), (byte) 4, 0, 12, 3, -2, 100, 21, 0, buttonY, 10, (byte) -1, (byte) -1, null, null, -1);
                }
                break;
            case 29:
                // These screens need testScreen, which is created at startup level 7.
                testScreen.updateScreen29(g);
                break;
            case 30:
                testScreen.updateScreen30(g);
                break;
            case 31:
                testScreen.updateScreen31(g);
                break;
            case 32:
                testScreen.updateScreen32(g);
                break;
            case 33:
                testScreen.updateScreen33(g);
                break;
            case 34:
                testScreen.updateScreen34(g);
                break;
            case 35:
                testScreen.updateScreen35(g);
                break;
            case 36:
                testScreen.updateScreen36(g);
                break;
            case 37:
                testScreen.updateScreen37(g);
                break;
        }

        // Bottom bar behind the soft key labels
        if (dirtyMenu || dirtyHud || paused) {
            int barHeight;
            if (!paused) {
                // The bar height comes from image 19 while paused and image 17 otherwise, or from
                // fontHeight when the image is missing. A 20-pixel image puts barY at 156.
                barHeight = images[17] != null ? images[17].getHeight() : (int) fontHeight;
            } else {
                barHeight = images[19] != null ? images[19].getHeight() : (int) fontHeight;
            }

            int barY = 176 - barHeight;
            g.setClip(offsetX, offsetY + barY, 132, barHeight);
            if (images[2] == null) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.fillRect(offsetX, offsetY + barY, 132, barHeight);
            g.setColor(0xFF0000);
            g.drawLine(offsetX, offsetY + barY, offsetX + 132, offsetY + barY);
        }

        // Each flag draws its button once and is then cleared. The buttons are drawn after the bar
        // fill so they sit on top of it.
        if (dirtyMenu) {
            dirtyMenu = false;
            drawMenuButton(g);
        }

        if (dirtyHud) {
            dirtyHud = false;
            drawOkButton(g);
        }

        if (needsRedraw2) {
            needsRedraw2 = false;
            drawBackButton(g);
        }

        // paused is set by screen 8 row 0 and cleared here after one hint button draw.
        if (paused) {
            paused = false;
            drawHintButton(g);
        }
    }

    // Releases the data and images of the current game.
    public static final void resetGameState() {
        // Any exception ends the remaining steps silently. The collection request after the try
        // still runs.
        try {
            nextScreen = -1;
            highlight = -1;
            currentChar = -1;
            if (tempShorts != null) {
                tempShorts = null;
            }
            currentWord = null;
            if (answers != null) {
                answers = null;
            }
            if (tempTable != null) {
                tempTable = (String[][]) null;
            }
            if (letterCounts != null) {
                letterCounts = null;
            }
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    // Each release has its own try, so a null slot or a failing release does not
                    // stop the loop. A slot whose release throws is not nulled, but the whole
                    // array is dropped afterwards.
                    try {
                        objects[i].release();
                        objects[i] = null;
                    } catch (Exception ex) {
                    }
                }
                objects = null;
            }
            musicEnabled = true;
            effectsOn = true;
            anchorPoint = null;
            focusPoint = null;
            dragging = true;
            pendingIndex = 0;
            if (hintTexts != null) {
                hintTexts = null;
            }
            if (feedbackTexts != null) {
                feedbackTexts = null;
            }
            lastStyle = -1;
            if (soundData != null) {
                soundData = null;
            }
            if (cursorPos != null) {
                cursorPos = null;
            }
            if (anchorPos != null) {
                anchorPos = null;
            }
            if (imdOffsets != null) {
                imdOffsets = null;
            }
            if (lengths != null) {
                lengths = null;
            }
            releaseImage(32);
            releaseImage(33);
            releaseImage(34);
            releaseImage(35);
            releaseImage(36);
            releaseImage(37);
            releaseImage(38);
            releaseImage(39);
            releaseImage(29);
            releaseImage(20);
            releaseImage(30);
            releaseImage(31);
            releaseImage(21);
            releaseImage(22);
            releaseImage(23);
            releaseImage(24);
            releaseImage(25);
            if (buttonCenters != null) {
                for (int i = 0; i < buttonCenters.length; i++) {
                    try {
                        buttonCenters[i] = null;
                    } catch (Exception ex) {
                    }
                }
                buttonCenters = null;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Maps value to one of five band labels (group 1, labels 14 to 18). With limit1 30 and
     * interval 20 the bands are below 30, 30-49, 50-69, 70-89, and 90 or more. A negative value
     * gets "". The bounds are cast to byte, so limit1 + 3 * interval must stay at or below 127 or
     * they wrap negative. 30 + 60 = 90 fits.
     */
    static final String getRangeLabel(int value, byte limit1, byte interval) {
        if (value >= 0 && value < limit1) {
            return getText(1, 14, -1, -1);
        }
        if (value >= limit1 && value < limit1 + interval) {
            return getText(1, 15, -1, -1);
        }
        int upperBound1 = (int) (byte) (limit1 + interval);
        if (value >= upperBound1 && value < upperBound1 + interval) {
            return getText(1, 16, -1, -1);
        }
        int upperBound2 = (int) (byte) (upperBound1 + interval);
        if (value >= upperBound2 && value < upperBound2 + interval) {
            return getText(1, 17, -1, -1);
        }
        if (value >= (byte) (upperBound2 + interval)) {
            return getText(1, 18, -1, -1);
        }
        return "";
    }
}
