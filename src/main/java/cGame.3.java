import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so only one instance is expected, and instance receives the music events.
 * Drawing uses a 132 by 176 area placed at offsetX, offsetY.
 */
public class cGame extends Canvas implements Runnable, PlayerListener {

    private static final byte SCREEN_ID_MOBILE = 0;

    private static final byte SCREEN_NONE = -1;

    static Englishtrainer midlet;

    static cGame instance;

    /**
     * -1 means no screen is shown.
     */
    static byte currentScreen = -1;

    // History of previously shown screens, most recent first
    static byte[] data;

    static Random random = null;

    static boolean ready;

    static int pausedValue;

    static int[] indices;

    static int index;

    static Image[] images;

    static boolean enabled = true;

    static Player player;

    static byte currentMusic = -1;

    static boolean needsRedraw = true;

    static byte level = 0;

    static byte selectedRow = 0;

    static short screenWidth = -1;

    static short screenHeight = -1;

    static short offsetX;

    static short offsetY;

    static short charTimer;

    static byte recordCount = 0;

    static short[][][] cellValues;

    /**
     * Button positions stay -1 until each button is first drawn.
     */
    static short choiceA = -1;

    static short choiceB = -1;

    static short choiceC = -1;

    static short choiceD = -1;

    static short backY = -1;

    static short backX = -1;

    static short rightButtonY = -1;

    static short rightButtonX = -1;

    // 0 = idle, 1 = a track is playing
    static byte playing = 0;

    /**
     * progressStep and lastQuestion at -1 mean the bar is not started.
     */
    static short progressValue = 0;

    static short progressStep = -1;

    static short lastQuestion = -1;

    static Vector history = null;

    // Draws an image clipped to the visible area and the optional clip box;
    // mode 3 uses absolute coordinates and skips the clamping.
    static final void drawClippedImage(Graphics g, int imageId, int x, int y,
            int frameId, int width, int srcX, Point2D clipMin, Point2D clipMax,
            int mode) {
        int height = 176;
        Point2D drawMin = null;
        Point2D drawMax = null;
        if (mode != 3) {
            x += cGame.offsetX;
            y += cGame.offsetY;
        }
        if (clipMin != null) {
            drawMin = new Point2D(clipMin.x + cGame.offsetX, clipMin.y
                    + cGame.offsetY);
        }
        if (clipMax != null) {
            drawMax = new Point2D(clipMax.x + cGame.offsetX, clipMax.y
                    + cGame.offsetY);
        }
        short w = (short) width;
        // These are row heights per image; any other image uses the full 176.
        switch (imageId) {
        case 4:
            height = 10;
            break;
        case 5:
            height = 6;
            break;
        case 6:
            height = 6;
            break;
        case 7:
            height = 11;
            break;
        case 8:
            height = 10;
            break;
        case 9:
            height = 9;
            break;
        case 10:
            height = 6;
            break;
        default:
            break;
        }
        short clipX = (short) x;
        short clipW = w;
        short clipY = (short) y;
        short clipH = (short) height;
        // The clip is clamped first to the 132 by 176 area at offsetX, offsetY, then to the clip
        // box. The box is given in the same unshifted coordinates as x and y.
        if (mode != 3) {
            if (x < cGame.offsetX) {
                clipX = cGame.offsetX;
                clipW = (short) (w - (cGame.offsetX - x));
            }
            if (y < cGame.offsetY) {
                clipY = cGame.offsetY;
                clipH = (short) (height - (cGame.offsetY - y));
            }
            if (clipX + clipW > 132 + cGame.offsetX) {
                clipW = (short) (132 + cGame.offsetX - clipX);
            }
            if (clipY + clipH > 176 + cGame.offsetY) {
                clipH = (short) (176 + cGame.offsetY - clipY);
            }
            if (clipMin != null) {
                if (clipX < drawMin.x) {
                    clipX = drawMin.x;
                    clipW = (short) (width - (drawMin.x - x));
                }
                if (clipY < drawMin.y) {
                    clipY = drawMin.y;
                    clipH = (short) (height - (drawMin.y - y));
                }
            }
            if (clipMax != null) {
                if (clipX + clipW > drawMax.x) {
                    clipW = (short) (drawMax.x - clipX);
                }
                if (clipY + clipH > drawMax.y) {
                    clipH = (short) (drawMax.y - clipY);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // The image is shifted left by srcX, so the clip window shows columns srcX to srcX + width
        // - 1. For example, srcX 20 and width 10 show columns 20 to 29 at x.
        g.drawImage(images[imageId], x - srcX, y, 0);
    }

    static final void drawImageOrFill(Graphics g, int imageId,
            Point2D clipMin, Point2D clipMax, int borderColorId) {
        if (images != null && images[imageId] != null) {
            drawSprite(g, imageId, 0, 0, 0, clipMin, clipMax, borderColorId);
            return;
        }
        if (clipMin != null && clipMax != null) {
            // With no image, clipMax is the width and height of the white fill, not a corner.
            g.setClip(clipMin.x + cGame.offsetX, clipMin.y + cGame.offsetY,
                    clipMax.x, clipMax.y);
            g.setColor(0xffffff);
            g.fillRect(clipMin.x + cGame.offsetX, clipMin.y + cGame.offsetY,
                    clipMax.x, clipMax.y);
            return;
        }
        g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
    }

    /**
     * Parameters come as y, h, x, w. The rectangle is relative to the drawing area and clipped to
     * it.
     */
    static final void fillRectWithBorder(Graphics g, int y, int h, int x,
            int w, boolean drawBorder, int colorCode) {
        g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
        g.setColor(colorCode);
        g.fillRect(x + cGame.offsetX, y + cGame.offsetY, w, h);
        if (drawBorder) {
            // drawRect covers h + 1 rows, so h is reduced to keep the outline's bottom row on the
            // filled area.
            h--;
            g.setColor(0xffffff);
            g.drawRect(x + cGame.offsetX, y + cGame.offsetY, w, h);
        }
    }

    static final void drawMenuButton(Graphics g) {
        try {
            // The position is worked out once from the image size and then kept; -1 in both fields
            // means not yet done. A missing image throws before anything is stored, so the button
            // is not drawn and placement is retried on the next call.
            if (cGame.choiceA == -1 && cGame.choiceB == -1) {
                // choiceA holds the y and choiceB the x: bottom-left, one pixel in.
                cGame.choiceA = (short) (176 - images[19]
                        .getHeight());
                cGame.choiceB = (short) (1);
            }
            drawSprite(g, 19, cGame.choiceB, cGame.choiceA, -1,
                    null, null, -1);
        } catch (Exception ex) {
        }
    }

    static final void drawOkButton(Graphics g) {
        try {
            // Same one-time placement; choiceC holds the y and choiceD the x.
            if (cGame.choiceC == -1 && cGame.choiceD == -1) {
                cGame.choiceC = (short) (176 - images[17]
                        .getHeight());
                cGame.choiceD = (short) (1);
            }
            drawSprite(g, 17, cGame.choiceD, cGame.choiceC, -1,
                    null, null, -1);
        } catch (Exception ex) {
        }
    }

    static final void drawBackButton(Graphics g) {
        try {
            if (cGame.backY == -1 && cGame.backX == -1) {
                // Placed at the bottom-right corner, flush with the 132 by 176 area.
                cGame.backY = (short) (176 - images[18]
                        .getHeight());
                cGame.backX = (short) (132 - images[18].getWidth());
            }
            drawSprite(g, 18, cGame.backX, cGame.backY, -1, null,
                    null, -1);
        } catch (Exception ex) {
        }
    }

    static final void drawRightButton(Graphics g) {
        try {
            // Same one-time bottom-right placement as the back button.
            if (cGame.rightButtonY == -1 && cGame.rightButtonX == -1) {
                cGame.rightButtonY = (short) (176 - images[43]
                        .getHeight());
                cGame.rightButtonX = (short) (132 - images[43].getWidth());
            }
            drawSprite(g, 43, cGame.rightButtonX, cGame.rightButtonY, -1,
                    null, null, -1);
        } catch (Exception ex) {
        }
    }

    public final void hideNotify() {
        try {
            // Only screens 29 to 37 react to losing visibility.
            if (cGame.currentScreen < 29
                    || cGame.currentScreen > 37) {
                return;
            }
            cGame.clearKeys();
            pausedValue = -6;
            // The value is queued into indices, which needs at least four slots. When index is
            // already 3 the value is dropped.
            if (cGame.index < 3) {
                cGame.index++;
                cGame.indices[cGame.index] = pausedValue;
            }
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        // Exceptions are swallowed so a failing draw does not reach the platform's paint call.
        try {
            drawScreen(g, enabled);
        } catch (Exception ex) {
        }
    }

    static final void loadMusic(int musicIndex) throws Exception {
        String filename = "/res/";
        // Track n is read from "/res/s<n>.mid", so 2 gives "/res/s2.mid". The leading slash
        // resolves from the jar root.
        filename = (new StringBuffer()).append(filename).append("s")
                .append(musicIndex).append(".mid").toString();
        player = Manager.createPlayer("m".getClass().getResourceAsStream(
                filename), "audio/midi");
        // The track plays once. prefetch acquires resources now so start does not wait for them.
        player.setLoopCount(1);
        player.prefetch();
        // instance must be set before this call, since it receives the stop and end events.
        player.addPlayerListener(instance);
    }

    static final void stopMusic(int i) throws Exception {
        if (player != null) {
            player.stop();
            player.close();
            player = null;
            // This hints that the closed player's memory can be reclaimed before another player is
            // created.
            System.gc();
        }
    }

    static final void playMusic(int musicIndex) {
        try {
            // Nothing plays before ready is set. While playing is 1 nothing new starts, except
            // track 2, which always interrupts.
            if (ready && (playing == 0 || musicIndex == 2)) {
                if (currentMusic != musicIndex) {
                    stopMusic(-1);
                    loadMusic(musicIndex);
                } else {
                    player.stop();
                }
                player.start();
                // Any exception skips these lines, so currentMusic and playing change only after
                // start returns.
                currentMusic = (byte) musicIndex;
                playing = 1;
            }
        } catch (Exception ex) {
        }
    }

    public final void playerUpdate(Player player, String eventType,
            Object eventData) {
        if (eventType == PlayerListener.STOPPED
                || eventType == PlayerListener.END_OF_MEDIA) {
            // Clearing playing lets the next playMusic call start a track.
            playing = 0;
        }
    }

    static final void pushScreen(byte screenId) {
        needsRedraw = true;
        // The ten-entry history shifts down by one and the oldest entry is dropped; data must hold
        // ten entries.
        for (int i = 8; i >= 0; i--) {
            data[i + 1] = data[i];
        }
        data[0] = currentScreen;
        currentScreen = screenId;
        // -1 and the mobile screen have no label resource. A failed read keeps the previous
        // labels.
        if (cGame.currentScreen != SCREEN_NONE
                && cGame.currentScreen != SCREEN_ID_MOBILE) {
            try {
                splitLabels(readResourceString(cGame.currentScreen));
            } catch (Exception e) {
            }
        }
        clearKeys();
        resetProgress();
        cGame.level = 0;
        cGame.selectedRow = 0;
        cGame.charTimer = 0;
    }

    static final void popScreen() {
        needsRedraw = true;
        cGame.currentScreen = data[0];
        // The history shifts up and the last slot is refilled with -1, so after ten pops in a row
        // every slot is -1.
        for (int i = 0; i < 10; i++) {
            if (i != 9) {
                data[i] = data[i + 1];
            } else {
                data[i] = -1;
            }
        }
        if (cGame.currentScreen != SCREEN_NONE
                && cGame.currentScreen != SCREEN_ID_MOBILE) {
            try {
                splitLabels(readResourceString(cGame.currentScreen));
            } catch (Exception e) {
            }
        }

        // Unlike pushScreen, key state and progress are not reset here.
        cGame.level = 0;
        cGame.selectedRow = 0;
        cGame.charTimer = 0;
    }

    static final void resetProgress() {
        progressValue = 0;
        // Both at -1 makes the next drawProgressBar start the bar again from empty.
        progressStep = -1;
        lastQuestion = -1;
    }

    static final void drawProgressBar(Graphics g, int questionCount,
            int questionIndex, boolean newQuestion, String text) {
        try {
            // Nothing is drawn until the screen size is known.
            if (cGame.screenWidth == -1 || cGame.screenHeight == -1) {
                return;
            }

            g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);

            // This starts a new bar, and questionCount must be positive. The step is 112 /
            // questionCount in whole pixels: 10 questions give 11, so the tenth call fills 110 of
            // 112.
            if (lastQuestion == -1 && progressStep == -1
                    || lastQuestion < 0) {
                progressValue = 0;
                lastQuestion = 112;
                progressStep = (short) (112 / questionCount);
            }

            if (newQuestion) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);

                if (images != null && images[2] != null) {
                    drawImageOrFill(g, 2, null, null, -1);
                }

            }

            byte fontId = mapFontCode((byte) 4);
            byte f_h = getLineHeight(fontId);
            // The label sits four lines above the bottom and the bar two lines below the label:
            // line height 12 puts them at 128 and 152.
            int y = 176 - f_h * 4;

            if (cGame.currentScreen == SCREEN_ID_MOBILE && cGame.level == 1) {
                g.setColor(0x00);
                // Anchor 20 is TOP | LEFT, and 46 is the centre, 66, less 20.
                g.drawString(text, cGame.offsetX + 66 - 20, cGame.offsetY + y,
                        20);
            } else if (images[42] != null) {
                // The image is centred on 66, half of the 132-pixel width.
                drawSprite(g, 42, 66
                        - (images[42].getWidth() >> 1), y, -1,
                        null, null, -1);
            } else {
                drawStyledText(g, text, 66, y, (byte) 4, 1, null, null, -1);
            }

            y += f_h * 2;

            g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
            g.setColor(0xff0000);
            g.drawRect(10 + cGame.offsetX, y + cGame.offsetY, 112, f_h);
            // The bar grows by one step on every call, so call it once per question rather than
            // once per repaint.
            progressValue += progressStep;
            // The fill starts 2 pixels inside the outline at 10 and 3 pixels down, and is 5 pixels
            // shorter than it.
            g.fillRect(12 + cGame.offsetX, y + 3 + cGame.offsetY,
                    progressValue - 3, f_h - 5);

        } catch (Exception ex) {
        }
    }

    static final int drawMenuItem(boolean drawEnable, Graphics g,
            String text, byte fontId, int alignment, int bgImgId,
            int bgFrameId, int colorId, int w, int h,
            int x, int y, int itemSelectionType, byte l, byte r,
            Point2D clipMin, Point2D clipMax, int borderColorId) {
        int x2 = x;
        Point2D drawMin = null;
        Point2D drawMax = null;

        g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);

        // The background is drawn only when both colorId and bgFrameId are set. With the image
        // loaded and drawEnable true the sprite is used, and the text is then placed from what
        // drawSprite returns.
        if (colorId != -1 && bgFrameId != -1) {
            if (bgImgId >= 0 && images[bgImgId] != null && drawEnable) {
                x2 = drawSprite(g, bgImgId, x, y, bgFrameId, clipMin, clipMax,
                        borderColorId);
            } else {

                // Colour -2 takes the fill from this table by image and frame. A pair that is not
                // listed yields -1, so no box is drawn, though the text still is.
                if (colorId == -2) {
                    switch (bgImgId) {
                    case 11:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0xE30000;
                            break;
                        case 1:
                            colorId = 0x00b20f;
                            break;
                        case 2:
                            colorId = 0xFF7CF3;
                            break;
                        case 3:
                            colorId = 0x54C2FF;
                            break;
                        case 4:
                            colorId = 0xCF66C7;
                            break;
                        case 5:
                            colorId = 0xFFA15D;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 12:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0xFF3333;
                            break;
                        case 1:
                            colorId = 0xFF3333;
                            break;
                        case 2:
                            colorId = 0xFF3333;
                            break;
                        case 3:
                            colorId = 0xAFF2FF;
                            break;
                        case 4:
                            colorId = 0xF2FDFF;
                            break;
                        case 5:
                            colorId = 0x5CC8FF;
                            break;
                        case 6:
                            colorId = 0xD685FF;
                            break;
                        case 7:
                            colorId = 0xFFB15F;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 13:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0xDEF5FF;
                            break;
                        case 1:
                            colorId = 0xF4DEFF;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 14:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0x777777;
                            // These backgrounds force a left marker of 11. Without image 3 that
                            // draws as ">"; with it, it draws as frame 11 of image 3.
                            l = 0xb;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 15:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0x777777;
                            l = 0xb;
                            break;
                        case 1:
                            colorId = 0x777777;
                            l = 0xb;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    case 16:
                        switch (bgFrameId) {
                        case 0:
                            colorId = 0x777777;
                            break;
                        default:
                            colorId = -1;
                        }
                        break;
                    default:
                        colorId = -1;
                    }
                }

                if (colorId != -1) {
                    // Centre these boxes horizontally when no x was given
                    switch (bgImgId) {
                    case 12:
                        if (x == 0) {
                            // 66 is half the 132-pixel width, so w 100 gives x 16. x2 moves with
                            // it so the text follows the box.
                            x2 = x += 66 - (w >> 1);
                        }
                        break;
                    case 13:
                        if (x == 0) {
                            x2 = x += 66 - (w >> 1);
                        }
                        break;
                    }

                    if (clipMin != null) {
                        drawMin = new Point2D(clipMin.x + cGame.offsetX,
                                clipMin.y + cGame.offsetY);
                    }
                    if (clipMax != null) {
                        // Here clipMax is the far corner, and the clip size is measured from
                        // clipMin, so a non-null clipMax needs a non-null clipMin.
                        drawMax = new Point2D(clipMax.x - clipMin.x, clipMax.y
                                - clipMin.y);
                    }

                    if (drawMin != null && drawMax != null) {
                        g.setClip(drawMin.x, drawMin.y, drawMax.x, drawMax.y);
                    }
                    g.setColor(colorId);
                    g.fillRect(cGame.offsetX + x, cGame.offsetY + y, w, h);
                    g.setColor(0x00);
                    // The outline is one pixel narrower than the fill so its right edge stays on
                    // it.
                    g.drawRect(cGame.offsetX + x, cGame.offsetY + y, w - 1, h);

                    if (borderColorId != -1 && drawMin != null
                            && drawMax != null) {
                        // The full area clip is restored first so the border around the clip box
                        // is not cut by the box itself.
                        g.setClip(cGame.offsetX, cGame.offsetY, 132, 176);
                        g.setColor(borderColorId);
                        g.drawRect(drawMin.x, drawMin.y, drawMax.x, drawMax.y);
                    }

                }

            }

        }

        fontId = mapFontCode(fontId);
        byte lineHeight = getLineHeight(fontId);

        // The offset is half the spare height, rounded up when the difference is odd and positive:
        // h 20 and line height 13 give 4. A negative odd difference truncates toward zero: h 10
        // and line height 13 give -1.
        int y2 = ((h - lineHeight) / 2);
        if ((h - lineHeight) % 2 == 1) {
            y2 += 1;
        }

        // text must not be null. An empty string draws no label, but the arrows are still drawn.
        if (text.length() > 0) {
            // itemSelectionType shifts the text right. Alignment 1 centres it between x2 +
            // itemSelectionType and x2 + w. Alignment 2 anchors it at x2 + itemSelectionType + w.
            // Anything else starts it at x2 + itemSelectionType.
            switch (alignment) {
            case 1:
                drawStyledText(g, text, x2 + (itemSelectionType + w) / 2, y
                        + y2, fontId, alignment, clipMin, clipMax, -1);
                break;
            case 2:
                drawStyledText(g, text, x2 + itemSelectionType + w, y + y2,
                        fontId, alignment, clipMin, clipMax, -1);
                break;
            default:
                drawStyledText(g, text, x2 + itemSelectionType, y + y2,
                        fontId, alignment, clipMin, clipMax, -1);
                break;
            }
        }

        if (l != -1 || r != -1) {
            if (images[3] == null) {
                if (l != -1) {
                    if (l == 11) {
                        drawStyledText(g, ">", x2 + 4, y + y2, fontId, -1,
                                clipMin, clipMax, -1);
                    } else {
                        drawStyledText(g, "<", x2 + 4, y + y2, fontId, -1,
                                clipMin, clipMax, -1);
                    }
                }

                if (r != -1) {
                    drawStyledText(g, ">", x2 + w - 10, y + y2, fontId, -1,
                            clipMin, clipMax, -1);
                }
            } else {
                // The arrow top is half of h rounded up, minus 13: h 30 gives 2.
                int yArrow = (short) (h / 2);
                if (h % 2 == 1) {
                    yArrow += 1;
                }
                yArrow = (short) (((short) yArrow) - 12);
                yArrow = (short) (((short) yArrow) - 1);
                if (l != -1) {
                    drawSprite(g, 3, x2, y + yArrow, l,
                            clipMin, clipMax, -1);
                }
                if (r != -1) {
                    drawSprite(g, 3, x2 + w - 25, y + yArrow,
                            r, clipMin, clipMax, -1);
                }
            }
        }

        return y2;
    }

    static final void reloadImages() {
        // loadImageSet only releases images and drops cellValues, so cellValues must be rebuilt
        // before buildRankedEntries runs again.
        loadImageSet(true);
        releaseImage(3);
        releaseImage(11);
        releaseImage(12);
        releaseImage(13);
        releaseImage(14);
        releaseImage(15);
        releaseImage(16);
        releaseImage(4);
        releaseImage(5);
        releaseImage(6);
        releaseImage(7);
        releaseImage(8);
        releaseImage(9);
        releaseImage(10);
    }

    static final void loadImageSet(boolean isMobile) {
        releaseImage(0);
        releaseImage(1);
        releaseImage(27);
        releaseImage(28);
        if (isMobile) {
            releaseImage(2);
        } else {
            releaseImage(2);
        }
        releaseImage(11);
        releaseImage(12);
        releaseImage(13);
        releaseImage(14);
        releaseImage(15);
        releaseImage(16);
        if (cellValues != null) {
            cellValues = null;
        }
        System.gc();
    }

    // Collects the non-zero cells, sorted by value (then by row, descending),
    // into history as {record, column, column / 3, value, row}
    static final void buildRankedEntries(int checkValue, int levelIndex, byte isKeyRanking, byte displayMax) {
        int check1 = 0, k = 0;
        // cellValues must hold recordCount records of 5 by 9 cells; loadImageSet sets it to null.
        history = new Vector();
        Vector theKeys = new Vector();
        Vector fileRecord;
        // Entries here are {record, row, column, value}. Mode 0 takes all 45 cells of each record.
        // Mode 1 takes the three columns of group levelIndex, so levelIndex 1 gives columns 3 to
        // 5. Mode 2 takes only column levelIndex. Any other mode leaves history empty.
        switch (checkValue) {
        case 0:
            for (int r = 0; r < recordCount; r++) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 9; j++) {
                        fileRecord = new Vector();
                        fileRecord.addElement(new Integer(r));
                        fileRecord.addElement(new Integer(i));
                        fileRecord.addElement(new Integer(j));
                        fileRecord.addElement(new Integer(cellValues[r][i][j]));
                        theKeys.addElement(fileRecord);
                    }
                }
            }
            break;
        case 1:
            for (int r = 0; r < recordCount; r++) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 9; j++) {
                        switch (levelIndex) {
                        case 0:
                            if (j >= 0 && j < 3) {
                                fileRecord = new Vector();
                                fileRecord.addElement(new Integer(r));
                                fileRecord.addElement(new Integer(i));
                                fileRecord.addElement(new Integer(j));
                                fileRecord.addElement(new Integer(cellValues[r][i][j]));
                                theKeys.addElement(fileRecord);
                            }
                            break;
                        case 1:
                            if (j >= 3 && j < 6) {
                                fileRecord = new Vector();
                                fileRecord.addElement(new Integer(r));
                                fileRecord.addElement(new Integer(i));
                                fileRecord.addElement(new Integer(j));
                                fileRecord.addElement(new Integer(cellValues[r][i][j]));
                                theKeys.addElement(fileRecord);
                            }
                            break;
                        case 2:
                            if (j >= 6 && j < 9) {
                                fileRecord = new Vector();
                                fileRecord.addElement(new Integer(r));
                                fileRecord.addElement(new Integer(i));
                                fileRecord.addElement(new Integer(j));
                                fileRecord.addElement(new Integer(cellValues[r][i][j]));
                                theKeys.addElement(fileRecord);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            break;
        case 2:
            for (int r = 0; r < recordCount; r++) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 9; j++) {
                        if (j == levelIndex) {
                            fileRecord = new Vector();
                            fileRecord.addElement(new Integer(r));
                            fileRecord.addElement(new Integer(i));
                            fileRecord.addElement(new Integer(j));
                            fileRecord.addElement(new Integer(cellValues[r][i][j]));
                            theKeys.addElement(fileRecord);
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
        int largest_k;
        int greater_check = 0, largest = -1;
        Vector element, rank1;
        // Selection sort: each pass picks the largest value left. On a tie it takes the larger
        // row, and on a full tie the earliest entry, meaning the lower record and then the lower
        // column. The pick is always removed, so theKeys shrinks by one per pass.
        while (theKeys.size() > 0) {
            largest_k = 0;
            element = (Vector) theKeys.elementAt(0);
            greater_check = ((Integer) element.elementAt(0)).intValue();
            largest = ((Integer) element.elementAt(1)).intValue();
            k = ((Integer) element.elementAt(2)).intValue();
            check1 = ((Integer) element.elementAt(3)).intValue();
            for (int j = 1; j < theKeys.size(); j++) {
                rank1 = (Vector) theKeys.elementAt(j);
                int greater2_k = ((Integer) rank1.elementAt(3)).intValue();
                if (check1 < greater2_k) {
                    largest_k = j;
                    greater_check = ((Integer) rank1.elementAt(0)).intValue();
                    largest = ((Integer) rank1.elementAt(1)).intValue();
                    k = ((Integer) rank1.elementAt(2)).intValue();
                    check1 = ((Integer) rank1.elementAt(3)).intValue();
                } else if (check1 == greater2_k && largest < ((Integer) rank1.elementAt(1)).intValue()) {
                    largest_k = j;
                    greater_check = ((Integer) rank1.elementAt(0)).intValue();
                    largest = ((Integer) rank1.elementAt(1)).intValue();
                    k = ((Integer) rank1.elementAt(2)).intValue();
                    check1 = ((Integer) rank1.elementAt(3)).intValue();
                }
            }
            // Cells worth zero or less are removed without being kept. Picks come in descending
            // order, so once one is skipped every later pick would be skipped too.
            if (check1 > 0) {
                rank1 = new Vector();
                rank1.addElement(new Integer(greater_check));
                rank1.addElement(new Integer(k));
                // This is the column's group, matching the groups of mode 1: column 7 gives 2.
                rank1.addElement(new Integer(k / 3));
                rank1.addElement(new Integer(check1));
                rank1.addElement(new Integer(largest));
                history.addElement(rank1);
            }
            theKeys.removeElementAt(largest_k);
            // The loop stops once displayMax entries are kept. With displayMax 0 or less it stops
            // after the first pass.
            if (history.size() >= displayMax) {
                break;
            }
        }
    }

}
