/*
 * Runs nine small question games, each as a per-frame state machine: every run*Screen call
 * switches on cGame.state and moves cGame.step on by one, so loading, setup and animation are
 * spread over many frames. All nine follow the same phases: state 0 loads and prepares a five-slot
 * result board behind a progress bar, state 1 shows the intro and tips (runIntro, handleTips),
 * states 2 and 3 free the intro image, state 4 prepares the next question, state 5 takes input
 * while tickTimer counts down, states 6 to 8 run showFeedback, state 9 runs handleFinish and
 * states 10 and 11 compare two players in drawResult. In this file state changes only through
 * setState, which always restarts step at 0. Almost all data lives in static cGame fields. Text
 * tables come from packed resource files that loadResource indexes and readResourceEntry then
 * reads.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Has no constructor of its own, and targetIndex is the only state kept on the instance. Every
 * other value it reads or writes is a static field of cGame, so targetIndex carries over between
 * frames only when the same instance is called each frame.
 */
class cTest
{
    // Index of the next expected item in the current round
    byte targetIndex;

    /**
     * Handles state 1 for every screen. Step 1 sets the redraw flags and plays the game group's
     * tune. Step 2 loads the intro image and, with two or more players, holds the screen until a
     * key is pressed. From step 3 on, the default branch hands the keys to handleTips. The drawing
     * block at the end shows either the player prompt or the tips page.
     */
    final void runIntro(Graphics g) throws Exception
    {
        // Capping step at 10 keeps it from growing without bound while a screen waits, and every
        // frame past step 2 keeps landing in default.
        if (cGame.step < 10) { cGame.step++; }
        switch(cGame.step)
        {
        case 1:
            cGame.needsRedraw = true;
            cGame.redrawMenuButton = true;
            cGame.clearKeys();
            // Integer division groups game ids 29–31, 32–34 and 35–37 into 0, 1 and 2, so each
            // block of three games gets its own tune. Java truncates toward zero, so ids 27 and 28
            // also land in group 0, while ids below 27 or above 37 reach default and play nothing.
            switch ((cGame.gameId-29)/3)
            {
            case 0: cGame.playMusic(3); break;
            case 1: cGame.playMusic(4); break;
            case 2: cGame.playMusic(5); break;
            default: break;
            }
            break;
        case 2:
            cGame.loadImage(26);
            if (cGame.chosenPlayers != null)
            {
                if (cGame.chosenPlayers.length > 1)
                {
                    // Resetting step to 1 means the increment at the top brings it back to 2 on
                    // the next frame, so the screen stays here until the player confirms.
                    cGame.step = 1;
                    switch(cGame.pollKey())
                    {
                        case -6: case Canvas.FIRE: case Canvas.KEY_NUM5:
                            cGame.playMusic(2);
                            // Only the first player (playerIndex 0) goes on to the tips pages:
                            // step becomes 2, and the next frame's increment reaches default. Any
                            // later player goes straight to state 2.
                            if (cGame.playerIndex == 0)
                            { cGame.step = 2; cGame.needsRedraw = true; cGame.redrawMenuButton = true; break; }
                            setState((byte)2);
                            return;
                        default:
                            break;
                    }
                    break;
                }
                cGame.needsRedraw = true; cGame.redrawMenuButton = true;
                break;
            }
            cGame.needsRedraw = true; cGame.redrawMenuButton = true;
            break;
        default:
            // handleTips returns false only when the player confirms. That ends the intro and
            // sends the screen to state 2.
            if (!handleTips(g,(byte)1)) { setState((byte)2); return; }
            break;
        }
        if (cGame.needsRedraw)
        {
            cGame.needsRedraw = false;
            if (cGame.chosenPlayers == null) { handleTips(g,(byte)2); return; }
            // The player-name prompt is drawn only while the multi-player wait loop holds step at
            // 1. Every other path draws the tips page with handleTips mode 2.
            if (cGame.chosenPlayers.length > 1 && cGame.step == 1)
            {
                cGame.drawImageOrFill(g,2,null,null,-1);
                cGame.drawMenuItem(true,g,cGame.getText(1,23,-1,-1),(byte)4,-1,11,0,-2,132,24,0,0,2,(byte)-1,(byte)-1,null,null,-1);
                cGame.drawMode = 0;
                short textBottom = cGame.drawWrappedText(true,g,cGame.getText(1,24,-1,-1),2,24+cGame.getLineHeight(cGame.mapFontCode((byte)7)),128,(byte)7,(byte)0,null,null,(byte)1);
                cGame.drawMode = -1;
                // The name banner sits at y 77 unless the wrapped prompt ends lower. For example,
                // a prompt ending at 90 moves the banner down to 90.
                short y = 77;
                if (77 < textBottom) { y = textBottom; }
                cGame.drawMenuItem(true,g,cGame.playerNames[cGame.chosenPlayers[cGame.playerIndex]],(byte)4,1,12,1,65280,100,21,0,y,0,(byte)-1,(byte)-1,null,null,-1);
                return;
            }
            handleTips(g,(byte)2);
        }
    }

    /**
     * Three modes share the tips data: 0 loads images and parses both tip lists, 1 reads keys and
     * 2 draws the page. The method returns false only from mode 1 when the player confirms, after
     * both arrays are freed. Every other path returns true.
     */
    public final boolean handleTips(Graphics g, byte mode) throws Exception
    {
        switch(mode)
        {
        case 0:
        {
            cGame.loadImage(29); cGame.loadImage(30); cGame.loadImage(31);
            // Tip text is a single-digit count followed by entries, each ending in '&'. For
            // example, "2ab&cd&" gives {"ab","cd"}. Only one character is read as the count, so a
            // list can hold at most 9 entries.
            String tipData = cGame.getText(2,cGame.currentScreen,1,-1);
            cGame.tipsShort = new String[Integer.parseInt(tipData.substring(0,1))];
            String rest = tipData.substring(1,tipData.length());
            int index = 0;
            // Parsing stops quietly on any exception, such as more entries than the count allows,
            // or text after the last '&', where indexOf returns -1 and substring throws. Entries
            // stored before that are kept, and the remaining slots stay null.
            try
            {
                while (!rest.equals(""))
                {
                    cGame.tipsShort[index] = new String(rest.substring(0,rest.indexOf("&")));
                    rest = rest.substring(rest.indexOf("&")+1,rest.length());
                    index++;
                }
            }
            catch(Exception x) { }
            // The long tips use the same count-and-'&' format, read from text slot 2 of the screen
            // instead of slot 1.
            String longData = cGame.getText(2,cGame.currentScreen,2,-1);
            cGame.tipsLong = new String[Integer.parseInt(longData.substring(0,1))];
            String longRest = longData.substring(1,longData.length());
            int longIndex = 0;
            try
            {
                while (!longRest.equals(""))
                {
                    cGame.tipsLong[longIndex] = new String(longRest.substring(0,longRest.indexOf("&")));
                    longRest = longRest.substring(longRest.indexOf("&")+1,longRest.length());
                    longIndex++;
                }
            }
            catch(Exception x) { }
            break;
        }
        case 1:
            // UP and DOWN switch between the short list (tipMode 0) and the long list (tipMode 1).
            // Mode 2 reads tipMode to choose both the array and the frame of image 26.
            switch(cGame.pollKey())
            {
                case -6: case Canvas.FIRE: case Canvas.KEY_NUM5:
                    cGame.playMusic(2);
                    // With both arrays nulled, mode 2 cannot draw again until mode 0 has parsed
                    // the tips once more.
                    cGame.tipsShort = null;
                    cGame.tipsLong = null;
                    return false;
                case Canvas.UP: case Canvas.KEY_NUM2:
                    cGame.playMusic(1);
                    cGame.tipMode = 0;
                    cGame.needsRedraw = true; cGame.redrawMenuButton = true;
                    break;
                case Canvas.DOWN: case Canvas.KEY_NUM8:
                    cGame.playMusic(1);
                    cGame.tipMode = 1;
                    cGame.needsRedraw = true; cGame.redrawMenuButton = true;
                    break;
                default:
                    break;
            }
            break;
        case 2:
        {
            cGame.drawImageOrFill(g,2,null,null,-1);
            cGame.drawMenuItem(true,g,cGame.getText(2,cGame.currentScreen,0,-1),(byte)8,1,11,3+(cGame.gameId-29)/3,-2,132,24,0,0,0,(byte)-1,(byte)-1,null,null,-1);
            // Each label is measured so its value can start just to the right of it: the name and
            // time values start 3 px past their labels, the level value 2 px.
            short nameWidth = (short)cGame.textWidth(cGame.getText(1,26,-1,-1)+":",(byte)10);
            short levelWidth = (short)cGame.textWidth(cGame.getText(1,27,-1,-1)+":",(byte)10);
            short timeWidth = (short)cGame.textWidth(cGame.getText(1,28,-1,-1)+":",(byte)10);
            cGame.textWidth(cGame.getText(1,29,-1,-1)+":",(byte)10);
            cGame.drawStyledText(g,cGame.getText(1,26,-1,-1)+":",1,30,(byte)10,0,null,null,-1);
            cGame.drawStyledText(g,cGame.getText(2,cGame.currentScreen,0,-1),3+nameWidth,30,(byte)10,0,null,null,-1);
            int y = 30+(cGame.getLineHeight(cGame.mapFontCode((byte)10))+3);
            cGame.drawStyledText(g,cGame.getText(1,27,-1,-1)+":",1,y,(byte)10,0,null,null,-1);
            // The level line shows the last entry of the short list. Further down, cGame.counter
            // picks which tip is drawn, so counter must stay inside both arrays.
            cGame.drawStyledText(g,cGame.tipsShort[cGame.tipsShort.length-1],2+levelWidth,y,(byte)10,0,null,null,-1);
            y += (cGame.getLineHeight(cGame.mapFontCode((byte)10))+3);
            // Whole seconds are formatted as m:ss. Remainders 1 to 9 get a leading 0, and a
            // remainder of 0 gets a trailing 0. So 65 s gives "1:05", 120 s gives "2:00" and 75 s
            // gives "1:15".
            int seconds = cGame.timeLeft/1000;
            cGame.drawStyledText(g,cGame.getText(1,28,-1,-1)+":",1,y,(byte)10,0,null,null,-1);
            cGame.drawStyledText(g,seconds/60+":"+((seconds%60<10&&seconds%60!=0)?"0":"")+seconds%60+((seconds%60==0)?"0":""),3+timeWidth,y,(byte)10,0,null,null,-1);
            y += (cGame.getLineHeight(cGame.mapFontCode((byte)10))+3);
            cGame.drawStyledText(g,cGame.getText(1,29,-1,-1)+":",1,y,(byte)10,0,null,null,-1);
            if (cGame.tipMode == 0)
            {
                // The tip starts two line heights below the label line, which leaves one empty
                // line between them.
                int tipY = y+2*cGame.getLineHeight(cGame.mapFontCode((byte)10));
                cGame.drawWrappedText(true,g,cGame.tipsShort[cGame.counter],3,tipY,128,(byte)10,(byte)1,null,null,(byte)1);
            }
            else
            {
                cGame.drawMode = 0;
                int tipY = y+2*cGame.getLineHeight(cGame.mapFontCode((byte)10));
                cGame.drawWrappedText(true,g,cGame.tipsLong[cGame.counter],3,tipY,128,(byte)7,(byte)1,null,null,(byte)1);
                cGame.drawMode = -1;
            }
            // Image 26 is drawn near the bottom right, with frame 0 or 1 following tipMode. Its y
            // is 163 minus the height of image 19, or minus fontHeight when image 19 is not
            // loaded.
            cGame.drawImage(g,26,122,163-(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight()),cGame.tipMode==0?0:1,null,null,-1);
            break;
        }
        default:
            break;
        }
        return true;
    }

    /**
     * Draws the score box at the top left. The text y centres font 8 in the 21 px strip that
     * starts at y 1: a line height of 11 gives 1+(21-11)/2 = 6.
     */
    public final void drawScore(Graphics g) throws Exception
    {
        cGame.drawImage(g,29,0,1,0,null,null,-1);
        short y = (short)(1+(21-cGame.getLineHeight(cGame.mapFontCode((byte)8)))/2);
        cGame.drawStyledText(g,""+cGame.score,2,y,(byte)8,-1,null,null,-1);
    }

    /**
     * Uses the same 21 px strip as drawScore, but at x 98 with frame 1 of image 29. The time is
     * passed at x 131 and formatted like the tips page, so 9 s left shows as "0:09" and 130 s as
     * "2:10".
     */
    public final void drawTimer(Graphics g) throws Exception
    {
        cGame.drawImage(g,29,98,1,1,null,null,-1);
        short y = (short)(1+(21-cGame.getLineHeight(cGame.mapFontCode((byte)8)))/2);
        int seconds = cGame.timeLeft/1000;
        int rest = seconds%60;
        cGame.drawStyledText(g,seconds/60+":"+((rest<10&&rest!=0)?"0":"")+rest+((rest==0)?"0":""),131,y,(byte)8,2,null,null,-1);
    }

    /**
     * Draws the title bar and the row of answer marks. It also records boardBottom, which tells
     * showFeedback where to slide its banner.
     */
    public final void drawBoard(Graphics g) throws Exception
    {
        cGame.textWidth(cGame.getText(2,cGame.currentScreen,0,-1),cGame.mapFontCode((byte)8));
        int titleWidth = cGame.textWidth(cGame.getText(2,cGame.currentScreen,0,-1),(byte)8);
        // Titles narrower than 64 px go straight into the bar. Wider titles get an empty bar first
        // and are then wrapped in font 5 to 62 px, starting at x 35.
        if (titleWidth < 64)
        {
            cGame.drawMenuItem(true,g,cGame.getText(2,cGame.currentScreen,0,-1),(byte)8,1,11,3+(cGame.gameId-29)/3,-2,132,24,0,0,0,(byte)-1,(byte)-1,null,null,-1);
        }
        else
        {
            cGame.drawMenuItem(true,g,"",(byte)8,1,11,3+(cGame.gameId-29)/3,-2,132,24,0,0,0,(byte)-1,(byte)-1,null,null,-1);
            cGame.getLineHeight((byte)5);
            cGame.keepBitmapFonts = true;
            // The first pass, with draw false, only measures the wrapped height. The second pass
            // uses that height to centre the text in the 24 px bar: a height of 16 gives y =
            // 2+(24-16)/2 = 6.
            short textHeight = cGame.drawWrappedText(false,null,cGame.getText(2,cGame.currentScreen,0,-1),35,2,62,(byte)5,(byte)1,null,null,(byte)1);
            cGame.drawWrappedText(true,g,cGame.getText(2,cGame.currentScreen,0,-1),35,2+(24-textHeight)/2,62,(byte)5,(byte)1,null,null,(byte)1);
            cGame.keepBitmapFonts = false;
        }
        // Up to 7 marks fit as 16 px icons (7*16 = 112 < 116). Eight or more fall back to text.
        // Icons are centred, so with 5 questions the first one starts at (132-80)/2 = 26.
        if (cGame.questionCount*16 < 116)
        {
            int x = (132-cGame.questionCount*16)/2;
            cGame.drawMenuItem(false,g,"",(byte)4,1,11,0,0,132,18,0,24,0,(byte)-1,(byte)-1,null,null,-1);
            for (int i = 0; i < cGame.questionCount; i++)
            {
                // A result slot holds -1 for unanswered, 0 for wrong and 1 for right. Adding 1
                // maps these to frames 0, 1 and 2 of image 20.
                cGame.drawImage(g,20,x,25,cGame.results[i]+1,null,null,-1);
                x += 16;
            }
            cGame.drawImage(g,30,0,25,-1,null,null,-1);
            // boardBottom records where the board ends, and showFeedback slides its banner from
            // there: 43 for icons, 49 for text.
            cGame.boardBottom = 43;
            return;
        }
        // The text fallback shows '-' for unanswered, 'X' for wrong and 'O' for right. Any other
        // value adds nothing, so the string can be shorter than questionCount.
        String marks = "";
        for (int i = 0; i < cGame.questionCount; i++)
        {
            switch(cGame.results[i])
            {
                case -1: marks = marks + "-"; break;
                case 0: marks = marks + "X"; break;
                case 1: marks = marks + "O"; break;
                default: break;
            }
        }
        cGame.textWidth(marks,cGame.mapFontCode((byte)10));
        cGame.drawMenuItem(false,g,marks,(byte)10,1,11,0,16777215,132,24,0,24,0,(byte)-1,(byte)-1,null,null,-1);
        cGame.boardBottom = 49;
    }

    /**
     * Counts the round clock down by one frame's time. At zero, every unanswered slot is marked
     * wrong and costs 50 points, except the slot at the last index, and the screen moves to state
     * 7. showFeedback then charges its own 50 and, with no slot left at -1, goes on to the finish.
     * For example, a score of 120 with slots 2, 3 and 4 open drops to 20 here, then to 0 after
     * feedback.
     */
    final void tickTimer(Graphics g)
    {
        cGame.timeLeft -= cGame.frameTime;
        if (cGame.timeLeft <= 0)
        {
            for (int i = 0; i < cGame.questionCount; i++)
            {
                if (cGame.results[i] == -1)
                {
                    cGame.results[i] = 0;
                    if (i != cGame.questionCount-1) { cGame.score -= 50; }
                    if (cGame.score < 0) { cGame.score = 0; }
                }
            }
            // Clamping to 0 stops the timer from ever showing a negative time.
            cGame.timeLeft = 0;
            setState((byte)7);
        }
    }

    /**
     * Redraws the HUD parts that are due. The board and score are drawn only when redrawHud is
     * set. The timer is drawn when redrawHud is set, or when timeLeft has dropped more than 1000
     * ms since lastTimerDraw. Because redrawHud is cleared at the end, callers set it again
     * whenever the board or score changes.
     */
    final void drawPending(Graphics g) throws Exception
    {
        if (cGame.redrawHud) { drawBoard(g); }
        if (cGame.redrawHud) { drawScore(g); }
        // The time just drawn is stored, so the next timer draw waits for another drop of over
        // 1000 ms. Adding 1000 to lastTimerDraw elsewhere pushes the gap past the threshold at
        // once.
        if (cGame.lastTimerDraw-cGame.timeLeft > 1000 || cGame.redrawHud) { cGame.lastTimerDraw = cGame.timeLeft; drawTimer(g); }
        cGame.redrawHud = false;
    }

    /**
     * Shows the right/wrong banner. Step 1 scores the answer: +100 and a right mark in state 6,
     * otherwise -50 (floored at 0) and a wrong mark. adjustScore and markBoard switch the score
     * and the mark. Steps 2–5 slide the banner in, then the method waits.
     */
    final void showFeedback(Graphics g, short delay, boolean adjustScore, boolean markBoard) throws Exception
    {
        // Capping at 6 parks the method in its wait phase. Step 1 also sets needsRedraw, so the
        // banner is drawn on every step from 1 to 5.
        if (cGame.step < 6) { cGame.step++; }
        switch(cGame.step)
        {
        case 1:
            cGame.needsRedraw = true;
            cGame.redrawHud = true;
            // elapsed restarts on step 1 and keeps counting through the slide. The wait tested
            // after step 6 therefore includes the slide frames.
            cGame.elapsed = 0;
            if (cGame.state == 6)
            {
                if (adjustScore) { cGame.score += 100; }
                if (markBoard) { cGame.results[cGame.questionIndex] = 1; }
            }
            else
            {
                if (adjustScore) { cGame.score -= 50; }
                if (cGame.score < 0) { cGame.score = 0; }
                if (markBoard) { cGame.results[cGame.questionIndex] = 0; }
            }
            if (cGame.state == 6) { cGame.playMusic(6); break; }
            cGame.playMusic(7);
            break;
        default:
        {
            if (cGame.step < 6) { cGame.elapsed += cGame.frameTime; cGame.needsRedraw = true; break; }
            // If any slot is still -1, questions remain, and after delay ms the screen returns to
            // state 4 for the next one. Once every slot is marked, a longer 1500 ms pause leads to
            // state 9.
            boolean finished = true;
            for (int y = 0; y < cGame.questionCount; y++) { if (cGame.results[y] == -1) { finished = false; break; } }
            cGame.elapsed += cGame.frameTime;
            if (finished)
            {
                if (cGame.elapsed > 1500) { setState((byte)9); return; }
            }
            else if (cGame.elapsed > delay) { setState((byte)4); }
            return;
        }
        }
        // The HUD is redrawn first, so the new mark and score set on step 1 show before the banner
        // is drawn over the area below the board.
        drawPending(g);
        if (cGame.needsRedraw)
        {
            cGame.needsRedraw = false;
            // The banner is clipped to a 30 px band just below the board. slide is step*31/5,
            // giving 6, 12, 18, 24 and 31 for steps 1 to 5. With boardBottom 43, the banner top
            // moves from 18 to 43, and step 5 takes one more pixel off, ending at 42.
            short clipTop = (short)(cGame.boardBottom+1);
            short clipBottom = (short)(cGame.boardBottom+31);
            short slide = (short)(cGame.step*31/5);
            int animY = cGame.boardBottom-(31-slide);
            if (cGame.step == 5) { animY--; }
            // mapFontCode and getLineHeight are applied in the reverse order to the rest of the file
            // here; the resulting vertical offset depends on that.
            int textY = animY+(31-cGame.mapFontCode(cGame.getLineHeight((byte)8)))/2+2;
            // State 6 (right) uses frame 1 of image 31 and text 8. States 7 and 8 use frame 0 and
            // text 9.
            if (cGame.state == 6)
            {
                cGame.drawImage(g,31,40,animY,1,new Point2D(40,clipTop),new Point2D(91,clipBottom),-1);
                cGame.drawStyledText(g,cGame.getText(1,8,-1,-1),66,textY,(byte)8,1,new Point2D(40,clipTop),new Point2D(91,clipBottom),-1);
                return;
            }
            cGame.drawImage(g,31,40,animY,0,new Point2D(40,clipTop),new Point2D(91,clipBottom),-1);
            cGame.drawStyledText(g,cGame.getText(1,9,-1,-1),66,textY,(byte)8,1,new Point2D(40,clipTop),new Point2D(91,clipBottom),-1);
        }
    }

    /**
     * Runs state 9. Step 1 asks for the summary to be drawn, step 2 plays the closing tune and
     * step 3 saves the score in playMode 1. From step 4 on, the method waits for confirm and then
     * decides which screen comes next.
     */
    final void handleFinish(Graphics g) throws Exception
    {
        if (cGame.step < 10) { cGame.step++; }
        // needsRedraw is cleared on every frame, so the summary is drawn only on step 1, or when
        // setState below sets the flag again.
        cGame.needsRedraw = false;
        outer:
        switch(cGame.step)
        {
        case 1:
            cGame.needsRedraw = true;
            break;
        case 2:
            // score/5 > 30 holds from 155 points up (155/5 = 31), while 154 gives 30 and the other
            // tune. saveScore uses the same threshold for best levels.
            if (cGame.score/5 > 30) { cGame.playMusic(8); }
            else { cGame.playMusic(9); }
            cGame.finishSound();
            break;
        case 3:
            if (cGame.playMode == 1)
            {
                saveScore();
            }
            cGame.clearKeys(); cGame.redrawMenuButton = true;
            break;
        default:
            switch(cGame.pollKey())
            {
                case -6: case Canvas.FIRE: case Canvas.KEY_NUM5:
                    cGame.playMusic(2);
                    // setState(0) comes first, so whichever screen runs next starts at its loading
                    // state.
                    setState((byte)0);
                    switch(cGame.playMode)
                    {
                        case 1:
                            // With one player, each confirm moves on to the next game id. Past 37,
                            // gameId becomes -1 and screen 27 is pushed instead.
                            if (cGame.chosenPlayers.length == 1)
                            {
                                cGame.gameId++;
                                if (cGame.gameId > 37)
                                {
                                    cGame.gameId = -1; cGame.pushScreen((byte)27);
                                    return;
                                }
                                cGame.pushScreen(cGame.gameId);
                                return;
                            }
                            // With two players, the same game is pushed again for playerIndex 1.
                            // After both players have played, playerIndex wraps to 0, the game id
                            // advances and state 10 shows the comparison. This is why drawResult
                            // reads gameId-1.
                            cGame.playerIndex++;
                            if (cGame.playerIndex > 1)
                            {
                                cGame.playerIndex = 0;
                                cGame.gameId++;
                                if (cGame.gameId > 37)
                                {
                                    cGame.gameId = -1; cGame.pushScreen((byte)27);
                                    return;
                                }
                                setState((byte)10);
                                return;
                            }
                            cGame.pushScreen(cGame.gameId);
                            return;
                        case 2:
                            cGame.pushScreen((byte)0);
                            return;
                        default:
                            // Any other play mode leaves both switches. setState above has already
                            // set needsRedraw, so the summary is drawn again below.
                            break outer;
                    }
                default:
                    break;
            }
            break;
        }
        if (cGame.needsRedraw) { cGame.needsRedraw = false; drawSummary(g); }
    }

    /**
     * Shows the two-player comparison for the game just finished. On confirm it resets to state 0
     * and pushes gameId, which handleFinish has already advanced to the next game.
     */
    final void drawResult(Graphics g) throws Exception
    {
        if (cGame.step < 10) { cGame.step++; }
        switch(cGame.step)
        {
        case 1:
            cGame.needsRedraw = true;
            cGame.redrawMenuButton = true;
            break;
        default:
            switch(cGame.pollKey())
            {
                case -6: case Canvas.FIRE: case Canvas.KEY_NUM5:
                    cGame.playMusic(2);
                    setState((byte)0);
                    cGame.pushScreen(cGame.gameId);
                    break;
                default:
                    break;
            }
            break;
        }
        if (cGame.needsRedraw)
        {
            cGame.needsRedraw = false;
            cGame.drawImageOrFill(g,2,null,null,-1);
            // handleFinish advanced gameId before entering state 10, so gameId-1 names the game
            // just played. For example, after game 32 gameId is 33, and both the colour group and
            // the score column use 33-1-29 = 3.
            cGame.drawMenuItem(true,g,cGame.getText(2,cGame.currentScreen,0,-1),(byte)4,-1,11,3+(cGame.gameId-1-29)/3,-2,132,24,0,0,2,(byte)-1,(byte)-1,null,null,-1);
            byte first = cGame.chosenPlayers[0];
            byte second = cGame.chosenPlayers[1];
            // roundsPlayed picks the level row in scoreTable, capped at 4. Values of 5 or more use
            // row 4, and smaller values are used as they are.
            short firstLevel = cGame.roundsPlayed[first];
            if (cGame.roundsPlayed[first] >= 5) { firstLevel = 4; }
            short secondLevel = cGame.roundsPlayed[second];
            if (cGame.roundsPlayed[second] >= 5) { secondLevel = 4; }
            short firstScore = cGame.scoreTable[first][firstLevel][cGame.gameId-1-29];
            short secondScore = cGame.scoreTable[second][secondLevel][cGame.gameId-1-29];
            cGame.drawMode = 0;
            short textBottom = cGame.drawWrappedText(true,g,cGame.getText(1,25,0,-1),2,24+cGame.getLineHeight(cGame.mapFontCode((byte)7)),128,(byte)7,(byte)0,null,null,(byte)1);
            cGame.drawMode = -1;
            int y = 66;
            // The two name rows start at y 66, unless the wrapped text ends lower. In that case
            // they start one line below its end.
            if (66 < textBottom) { y = textBottom+cGame.getLineHeight(cGame.mapFontCode((byte)7)); }
            // A name is drawn with 65280 when its score is at least the other player's, and with
            // -2 otherwise. On a tie, both names get 65280.
            cGame.drawMenuItem(true,g,cGame.playerNames[first],(byte)4,-1,12,0,firstScore>=secondScore?65280:-2,100,21,0,y,5,(byte)-1,(byte)-1,null,null,-1);
            byte lineHeight = cGame.getLineHeight(cGame.mapFontCode((byte)7));
            int scoreWidth = cGame.textWidth(""+firstScore,cGame.mapFontCode((byte)7));
            // Each score is right-aligned to end 4 px left of x 116 and centred in the 21 px row.
            // A 20 px wide score with a line height of 11 starts at x 92, 5 px below the row top.
            cGame.drawStyledText(g,""+firstScore,116-scoreWidth-4,y+(21-lineHeight)/2,(byte)7,-1,null,null,-1);
            y += 23;
            cGame.drawMenuItem(true,g,cGame.playerNames[second],(byte)4,-1,12,0,secondScore>=firstScore?65280:-2,100,21,0,y,5,(byte)-1,(byte)-1,null,null,-1);
            byte lineHeight2 = cGame.getLineHeight(cGame.mapFontCode((byte)7));
            int scoreWidth2 = cGame.textWidth(""+secondScore,cGame.mapFontCode((byte)7));
            cGame.drawStyledText(g,""+secondScore,116-scoreWidth2-4,y+(21-lineHeight2)/2,(byte)7,-1,null,null,-1);
        }
    }

    /**
     * Stores the finished player's score. Any exception from the record calls is caught and
     * dropped. In that case the writes after the failing one are not made and score keeps its
     * value.
     */
    final void saveScore()
    {
        try
        {
            cGame.initRecords();
            byte level;
            // The best level is raised only for scores of 155 or more. The level is difficulty*9 +
            // game offset + 1, so difficulty 1 on game 33 gives 9+4+1 = 14. It replaces the stored
            // value only if it is higher. The && means level is assigned only when the score test
            // passes.
            if (cGame.score/5 > 30 && (level = (byte)(cGame.difficulty*9+(cGame.gameId-29)+1)) > cGame.bestLevels[cGame.gameId-29])
            {
                cGame.bestLevels[cGame.gameId-29] = level;
            }
            // The same player id and score are passed to record slots 0 to 4 in turn.
            cGame.saveRecord(0,cGame.chosenPlayers[cGame.playerIndex],cGame.score);
            cGame.saveRecord(1,cGame.chosenPlayers[cGame.playerIndex],cGame.score);
            cGame.saveRecord(2,cGame.chosenPlayers[cGame.playerIndex],cGame.score);
            cGame.saveRecord(3,cGame.chosenPlayers[cGame.playerIndex],cGame.score);
            cGame.saveRecord(4,cGame.chosenPlayers[cGame.playerIndex],cGame.score);
            // score is reset only after all five writes have returned without an exception.
            cGame.score = 0;
        }
        catch(Exception x) { }
    }

    /**
     * Draws the end-of-round summary: the title, the player's name in playMode 1, the time used,
     * the score and a rating label, each on its own 21 px row.
     */
    final void drawSummary(Graphics g)
    {
        cGame.drawImageOrFill(g,2,null,null,-1);
        cGame.drawMenuItem(true,g,cGame.getText(1,10,-1,-1),(byte)4,1,11,3+(cGame.gameId-29)/3,-2,132,24,0,0,0,(byte)-1,(byte)-1,null,null,-1);
        int y = 24;
        if (cGame.playMode == 1)
        {
            cGame.drawMenuItem(true,g,cGame.playerNames[cGame.chosenPlayers[cGame.playerIndex]],(byte)4,1,12,3,-2,100,21,0,24,0,(byte)-1,(byte)-1,null,null,-1);
            y += 21;
        }
        int total = 0;
        // Each budget is k*(4-difficulty) seconds, with k = 15, 20, 15, 45, 20, 30, 50, 15, 50 for
        // screens 29 to 37. Screen 29 at difficulty 1 gives (1*15+30)*1000 = 45000 ms. Screens
        // outside 29–37 leave total at 0.
        switch(cGame.currentScreen)
        {
            case 29: total = ((2-cGame.difficulty)*15+30)*1000; break;
            case 30: total = ((2-cGame.difficulty)*20+40)*1000; break;
            case 31: total = ((2-cGame.difficulty)*15+30)*1000; break;
            case 32: total = ((2-cGame.difficulty)*45+90)*1000; break;
            case 33: total = ((2-cGame.difficulty)*20+40)*1000; break;
            case 34: total = ((2-cGame.difficulty)*30+60)*1000; break;
            case 35: total = ((2-cGame.difficulty)*50+100)*1000; break;
            case 36: total = ((2-cGame.difficulty)*15+30)*1000; break;
            case 37: total = ((2-cGame.difficulty)*50+100)*1000; break;
            default: break;
        }
        // Used time is the budget minus the time left. For example, 45000 - 12345 = 32655 ms gives
        // 32 s, shown as "0:32". With total 0, abs turns the result into the remaining seconds.
        int usedSeconds = Math.abs((total-cGame.timeLeft)/1000);
        byte seconds = (byte)(usedSeconds%60);
        cGame.drawMenuItem(true,g,cGame.getText(1,11,-1,-1)+" "+usedSeconds/60+":"+((seconds < 10 && seconds != 0)?"0":"")+seconds+(seconds==0?"0":""),(byte)7,1,12,4,-2,100,21,0,y,0,(byte)-1,(byte)-1,null,null,-1);
        y += 21;
        cGame.drawMenuItem(true,g,cGame.getText(1,12,-1,-1)+" "+cGame.score,(byte)7,1,12,4,-2,100,21,0,y,0,(byte)-1,(byte)-1,null,null,-1);
        y += 21;
        // The rating is looked up from the average score per result slot. For example, 300 points
        // over 5 slots gives 60.
        cGame.drawMenuItem(true,g,cGame.getText(1,13,-1,-1)+" "+cGame.getRangeLabel(cGame.score/cGame.results.length,(byte)30,(byte)20),(byte)7,1,12,4,-2,100,21,0,y,0,(byte)-1,(byte)-1,null,null,-1);
    }

    /**
     * prevState lets state 4 tell a retry after a wrong answer apart from a fresh question.
     * Resetting step to 0 means the first increment in the new state gives 1. needsRedraw forces
     * the next draw block to run.
     */
    final void setState(byte newState)
    {
        cGame.needsRedraw = true;
        cGame.prevState = cGame.state;
        cGame.state = newState;
        cGame.step = 0;
    }

    /**
     * Picture quiz. Each question calls loadFrame for one of 12 indices and shows image 21. The
     * player picks, from four options in a 2×2 grid, the option whose value equals the question
     * index.
     */
    public final void runScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                // Loading is spread over frames. Steps 1 to 3 each do one part and draw the
                // progress bar. The first step past 3 finishes setup and moves to state 1.
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        if (cGame.playMode == 1) { cGame.onRoundStart(cGame.chosenPlayers[cGame.playerIndex]); }
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(32);
                        cGame.loadImage(37);
                        cGame.loadFrameOffsets(); cGame.needsRedraw = true; break;
                    case 3:
                    {
                        cGame.questionCount = 5;
                        // Every result slot starts at -1, meaning unanswered. drawBoard, tickTimer
                        // and the finish check in showFeedback all rely on that value.
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        // Five distinct indices are drawn from 0–11 without replacement, because
                        // each pick is removed from the pool.
                        Vector pool = new Vector(); for (int i = 0; i < 12; i++) { pool.addElement(new Integer(i)); }
                        cGame.questions = new short[cGame.questionCount];
                        for (int i = 0; i < cGame.questionCount; i++) { int pick = cGame.random(pool.size()); cGame.questions[i] = (byte)((Integer)pool.elementAt(pick)).intValue(); pool.removeElementAt(pick); }
                        cGame.options = new byte[4];
                        // questionIndex starts at -1 because state 4 increments it before its
                        // first use.
                        cGame.questionIndex = -1; cGame.selection = 0;
                        handleTips(g,(byte)0);
                        // Default areas are created only when none exist yet. In these points x
                        // holds the top edge and y the height, as the drawing code below adds them
                        // together.
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(44,66); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(109,55); }
                        cGame.needsRedraw = true; break;
                    }
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 15*(4-difficulty) seconds: 60000 ms at difficulty 0
                        // and 30000 ms at difficulty 2.
                        cGame.timeLeft = ((2-cGame.difficulty)*15+30)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                // The progress bar is drawn only on the loading steps. The final step returns
                // without drawing because state 1 takes over from the next frame.
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3:
                            cGame.drawProgressBar(g,3,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    // Frees image 26, which runIntro loaded, before the first question is
                    // prepared.
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        // State 4 prepares a question over three frames: it advances the index,
                        // loads the picture, then builds the options and enters play.
                        cGame.questionIndex++;
                        break;
                    case 2:
                        cGame.loadFrame(cGame.questions[cGame.questionIndex]);
                        break;
                    case 3:
                    {
                        // All four slots are cleared to -1, and the answer goes into the slot
                        // random(3) picks. The loop fills the rest, skipping the answer's slot. A
                        // candidate is kept only if it differs from the answer and from every
                        // earlier slot. Later slots still hold -1 or the answer, so the four
                        // values end up distinct.
                        for (int i = 0; i < 4; i++) { cGame.options[i] = -1; }
                        cGame.options[cGame.random(3)] = (byte)cGame.questions[cGame.questionIndex];
                        int filled = 0;
                        do
                        {
                            if (cGame.options[filled] == -1)
                            {
                                int candidate;
                                if ((candidate = cGame.random(12)) != cGame.questions[cGame.questionIndex])
                                {
                                    boolean used = false;
                                    for (int j = 0; j < filled; j++) { if (cGame.options[j] == candidate) { used = true; break; } }
                                    if (!used) { cGame.options[filled] = (byte)candidate; filled++; }
                                }
                            }
                            else { filled++; }
                        } while (filled < 4);
                        cGame.clearKeys();
                        setState((byte)5);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        // On the first play frame every panel is flagged for redraw. lastTimerDraw
                        // moves up by 1000, so drawPending's gap test passes too.
                        cGame.redrawPlay = true;
                        cGame.redrawText = true;
                        cGame.redrawHud = true;
                        cGame.redrawRightButton = true;
                        cGame.lastTimerDraw += 1000;
                        cGame.selection = 0;
                        cGame.drawImageOrFill(g,2,null,null,-1);
                        break;
                    default:
                        break;
                }
                // Options sit in a 2×2 grid: indices 0 and 1 in the left column, 2 and 3 in the
                // right, with odd indices on the lower row. UP and DOWN move by 1, LEFT and RIGHT
                // by 2, all clamped to 0–3. From 1, RIGHT gives 3 and DOWN gives 2.
                switch(cGame.pollKey())
                {
                    case -6:
                        cGame.playMusic(2);
                        cGame.pushScreen((byte)8);
                        return;
                    case Canvas.UP: case Canvas.KEY_NUM2:
                        cGame.selection--;
                        if (cGame.selection < 0) { cGame.selection = 0; }
                        else { cGame.redrawText = true; cGame.redrawRightButton = true; }
                        cGame.needsRedraw = true;
                        break;
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        cGame.selection -= 2;
                        if (cGame.selection < 0) { cGame.selection = 0; }
                        cGame.redrawText = true; cGame.needsRedraw = true; cGame.redrawRightButton = true;
                        break;
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        cGame.selection += 2;
                        if (cGame.selection >= cGame.options.length) { cGame.selection = (byte)(cGame.options.length-1); }
                        cGame.redrawText = true; cGame.needsRedraw = true; cGame.redrawRightButton = true;
                        break;
                    case Canvas.DOWN: case Canvas.KEY_NUM8:
                        cGame.selection++;
                        if (cGame.selection >= cGame.options.length) { cGame.selection = (byte)(cGame.options.length-1); break; }
                        cGame.redrawText = true; cGame.redrawRightButton = true;
                        break;
                    case Canvas.FIRE: case Canvas.KEY_NUM5:
                        // The answer is right when the chosen option value equals the current
                        // question index. Returning here skips the timer tick and the drawing for
                        // this frame.
                        if (cGame.questions[cGame.questionIndex] == cGame.options[cGame.selection]) { setState((byte)6); return; }
                        setState((byte)7);
                        return;
                    default:
                        break;
                }
                // tickTimer may switch to state 7 here, but the rest of this frame still draws the
                // panels.
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    // y starts 5 px below the panel top. The panel is filled, a 2 px strip is
                    // redrawn along its top edge, and then image 37 and frame 5 of image 3 are
                    // placed at its left.
                    int y = cGame.textArea.x+5;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,14151679);
                    cGame.fillArea(g,cGame.textArea.x,2,0,132,false,2527167);
                    short top = cGame.textArea.x;
                    cGame.drawImage(g,37,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,5,null,null,-1);
                    short textBottom;
                    // The options start below the wrapped question text, but never less than 25 px
                    // below the starting y.
                    if ((textBottom = cGame.drawWrappedText(true,g,cGame.getText(2,cGame.currentScreen,3,-1),46,y,81,(byte)10,(byte)0,null,null,(byte)1)) > y+25) { y = textBottom; }
                    else { y += 25; }
                    for (int i = 0; i < cGame.options.length; i++)
                    {
                        int x = i < 2 ? 0 : 66;
                        int rowY = y+(i%2 != 0 ? 12 : 0);
                        // Option labels are text entries 4+12*difficulty+value, so each difficulty
                        // has its own 12 labels. The selected option passes 11 and the others pass
                        // -1.
                        cGame.drawMenuItem(false,g,cGame.getText(2,cGame.currentScreen,4+12*cGame.difficulty+cGame.options[i],-1),(byte)10,-1,13,-1,-1,85,12,x,rowY,17,(byte)(cGame.selection==i?11:-1),(byte)-1,null,null,-1);
                    }
                }
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    if (cGame.playArea == null)
                    {
                        // Reached only when no play area exists yet. Its height,
                        // 176-(textArea.y+48), makes it end at 176 minus the text panel's height.
                        int height = 176-(cGame.textArea.y+48);
                        cGame.playArea = new Point2D(48,height);
                    }
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    // Image 21 is centred horizontally in the 132 px width and vertically in the
                    // play area's height.
                    int x = (132-cGame.images[21].getWidth())/2;
                    int yOffset = (cGame.playArea.y-cGame.images[21].getHeight())/2;
                    cGame.drawImage(g,21,x,cGame.playArea.x+yOffset,-1,null,null,-1);
                    // barY places the footer images 23 px above the bottom edge of the play area.
                    int barY = cGame.playArea.x+cGame.playArea.y-23;
                    cGame.drawImage(g,37,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,8,null,null,-1);
                    return;
                }
                break;
            case 6: case 7: case 8:
                showFeedback(g,(short)500,true,true); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Maps 0 to 19 onto text entries 4 to 23 of the current screen (entry = number+4). Any other
     * number gives an empty string.
     */
    public final String getUnitWord(short number)
    { switch(number) {
    case 0: return cGame.getText(2,cGame.currentScreen,4,-1);
    case 1: return cGame.getText(2,cGame.currentScreen,5,-1);
    case 2: return cGame.getText(2,cGame.currentScreen,6,-1);
    case 3: return cGame.getText(2,cGame.currentScreen,7,-1);
    case 4: return cGame.getText(2,cGame.currentScreen,8,-1);
    case 5: return cGame.getText(2,cGame.currentScreen,9,-1);
    case 6: return cGame.getText(2,cGame.currentScreen,10,-1);
    case 7: return cGame.getText(2,cGame.currentScreen,11,-1);
    case 8: return cGame.getText(2,cGame.currentScreen,12,-1);
    case 9: return cGame.getText(2,cGame.currentScreen,13,-1);
    case 10: return cGame.getText(2,cGame.currentScreen,14,-1);
    case 11: return cGame.getText(2,cGame.currentScreen,15,-1);
    case 12: return cGame.getText(2,cGame.currentScreen,16,-1);
    case 13: return cGame.getText(2,cGame.currentScreen,17,-1);
    case 14: return cGame.getText(2,cGame.currentScreen,18,-1);
    case 15: return cGame.getText(2,cGame.currentScreen,19,-1);
    case 16: return cGame.getText(2,cGame.currentScreen,20,-1);
    case 17: return cGame.getText(2,cGame.currentScreen,21,-1);
    case 18: return cGame.getText(2,cGame.currentScreen,22,-1);
    case 19: return cGame.getText(2,cGame.currentScreen,23,-1);
    default: return ""; } }

    /**
     * Maps tens digits 2 to 9 onto text entries 24 to 31 (entry = digit+22). Other values give an
     * empty string, because 10 to 19 come from getUnitWord.
     */
    public final String getTensWord(short number)
    { switch(number) {
    case 2: return cGame.getText(2,cGame.currentScreen,24,-1);
    case 3: return cGame.getText(2,cGame.currentScreen,25,-1);
    case 4: return cGame.getText(2,cGame.currentScreen,26,-1);
    case 5: return cGame.getText(2,cGame.currentScreen,27,-1);
    case 6: return cGame.getText(2,cGame.currentScreen,28,-1);
    case 7: return cGame.getText(2,cGame.currentScreen,29,-1);
    case 8: return cGame.getText(2,cGame.currentScreen,30,-1);
    case 9: return cGame.getText(2,cGame.currentScreen,31,-1);
    default: return ""; } }

    /**
     * Spells a number in words for 0 to 19999 using the screen's entries: thousands with entry 33,
     * hundreds with entry 32 (plus entry 34 when anything follows), then tens and units. 2045
     * gives unit(2)+" "+e33+" "+tens(4)+"-"+unit(5). 115 gives unit(1)+" "+e32+" "+e34+"
     * "+unit(15).
     */
    public final String toWords(short number)
    {
        String value = "";
        int digit = 0;
        if (( digit = number/1000) > 0) { value = value + getUnitWord((short)digit) + " " + cGame.getText(2,cGame.currentScreen,33,-1) + " "; }
        if (( digit = (number%1000)/100) > 0)
        {
            value = value + getUnitWord((short)digit) + " " + cGame.getText(2,cGame.currentScreen,32,-1);
            if (number%100>0) { value = value + " "+cGame.getText(2,cGame.currentScreen,34,-1)+" "; }
        }
        if (( digit = (number%100)/10) > 0)
        {
            // A tens digit of 1 means 10 to 19, which have their own words. The last two digits go
            // to getUnitWord as a whole, and the units step is skipped.
            if (digit <= 1) { return value+getUnitWord((short)(number%100)); }
            value = value + getTensWord((short)digit);
            if (number%10>0) { value = value+"-"; }
        }
        // Non-zero units are appended. Among non-negative numbers, only 0 reaches the else branch
        // with an empty value, and it gets getUnitWord(0).
        if (( digit = number%10) > 0) { value = value + getUnitWord((short)digit); }
        else if (value.equals("")) { value = getUnitWord((short)digit); }
        return value;
    }

    /**
     * Number dictation. Each of five random numbers is spelled in words by toWords and placed in
     * objects[0]. The player types the digits on the keypad, and the answer is judged once enough
     * digits are typed.
     */
    public final void runInputScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(32);
                        cGame.loadImage(37);
                        cGame.needsRedraw = true; break;
                    case 3:
                    {
                        cGame.needsRedraw = true;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        cGame.questions = new short[cGame.questionCount];
                        cGame.questionIndex = -1;
                        // Numbers come from random(999) at difficulty 0 and from random(9999)
                        // above that, which stays within what toWords can spell.
                        for (int i = 0; i < cGame.questionCount; i++) { if (cGame.difficulty == 0) { cGame.questions[i] = (short)cGame.random(999); } else { cGame.questions[i] = (short)cGame.random(9999); } }
                        // words[0] will hold the answer as digits and text the digits typed so
                        // far. objects[0] is the single text object reused for every question.
                        cGame.text = new String(""); cGame.words = new String[1]; cGame.words[0] = new String("");
                        cGame.objects = new cObject[1]; cGame.objects[0] = new cObject(); cGame.objects[0].init((byte)-1,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(44,66); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(109,55); }
                        handleTips(g,(byte)0);
                        break;
                    }
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 20*(4-difficulty) seconds: 80, 60 or 40 s.
                        cGame.timeLeft = ((2-cGame.difficulty)*20+40)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3:
                            cGame.drawProgressBar(g,3,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.questionIndex++;
                        break;
                    case 2:
                    {
                        if (cGame.textArea == null)
                        {
                            // These fallbacks apply only when no areas exist. The panel is 36 px
                            // plus the height of image 19 (or fontHeight) plus 5, and it sits
                            // flush with the bottom of the 176 px screen.
                            int height = 36+(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight())+5;
                            cGame.textArea = new Point2D(176-height,height);
                        }
                        if (cGame.playArea == null)
                        {
                            int height = 176-(cGame.textArea.y+48);
                            cGame.playArea = new Point2D(48,height);
                        }
                        short top = cGame.playArea.x;
                        short height = cGame.playArea.y;
                        // Spells the current number. For example, 307 becomes unit(3)+" "+e32+"
                        // "+e34+" "+unit(7), and the text is bounded by the play area's top and
                        // bottom.
                        String spelled = toWords(cGame.questions[cGame.questionIndex]);
                        cGame.drawMode = 0;
                        cGame.objects[0].initRandomText(spelled,cGame.mapFontCode((byte)9),(byte)-1,-1,0,top,132,top+height);
                        cGame.drawMode = -1;
                        break;
                    }
                    case 3:
                        // The answer is compared as a string, so its length sets how many digits
                        // are typed before judging. 45 needs two keys and 307 needs three.
                        cGame.words[0] = ""+cGame.questions[cGame.questionIndex];
                        cGame.text = "";
                        cGame.selection = 0;
                        cGame.clearKeys();
                        setState((byte)5);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.redrawPlay = true;
                        cGame.redrawText = true;
                        cGame.redrawHud = true;
                        cGame.redrawRightButton = true;
                        cGame.lastTimerDraw += 1000;
                        cGame.drawImageOrFill(g,2,null,null,-1);
                        break;
                    // Keys are read only from step 2 on, because step 1 is spent clearing the
                    // screen and flagging the panels.
                    default:
                    {
                        cGame.redrawPlay = true;
                        int key;
                        switch(key = cGame.pollKey())
                        {
                            // -7 removes the last typed digit. Nothing happens when the entry is
                            // already empty.
                            case -7:
                                if (cGame.text.length() > 0)
                                {
                                    cGame.text = cGame.text.substring(0,cGame.text.length()-1);
                                    cGame.redrawText = true;
                                    cGame.redrawRightButton = true;
                                    if (cGame.text.length() > 0) { cGame.redrawBackButton = true; }
                                }
                                break;
                            case -6:
                                cGame.playMusic(2);
                                cGame.pushScreen((byte)8);
                                return;
                            case Canvas.KEY_NUM0: case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4:
                            case Canvas.KEY_NUM5: case Canvas.KEY_NUM6: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                                // Canvas.KEY_NUM0 is 48, so key-48 is the digit pressed. Judging
                                // happens as soon as the typed length reaches the answer's length.
                                // With answer "307", the keys 3, 0, 8 give "308" and state 7. The
                                // frame then carries on to the timer and drawing.
                                cGame.text = cGame.text+(key-48);
                                if (cGame.text.length() == cGame.words[0].length())
                                {
                                    if (cGame.text.equals(cGame.words[0])) { setState((byte)6); }
                                    else { setState((byte)7); }
                                }
                                cGame.redrawText = true;
                                cGame.redrawRightButton = true;
                                cGame.redrawBackButton = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    // redrawPlay is set on every frame from step 2, so objects[0] is updated and
                    // drawn on each call.
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    cGame.objects[0].update();
                    cGame.objects[0].draw(g);
                    int barY = cGame.playArea.x+cGame.playArea.y-23;
                    cGame.drawImage(g,37,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,9,null,null,-1);
                }
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    int y = cGame.textArea.x+5;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,14151679);
                    cGame.fillArea(g,cGame.textArea.x,2,0,132,false,2527167);
                    short top = cGame.textArea.x;
                    cGame.drawImage(g,37,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,5,null,null,-1);
                    short textBottom = cGame.drawWrappedText(true,g,cGame.getText(2,cGame.currentScreen,3,-1),46,y,81,(byte)10,(byte)0,null,null,(byte)1);
                    // Centres the typed digits between the prompt's bottom and the panel's bottom.
                    // With top 109, height 55, prompt bottom 130 and line height 12, this gives
                    // 130+(55-21-12)/2 = 141.
                    int answerY = textBottom+(cGame.textArea.y-(textBottom-cGame.textArea.x)-cGame.getLineHeight(cGame.mapFontCode((byte)9)))/2;
                    // "----" is shown until the first digit is typed.
                    cGame.drawStyledText(g,cGame.text.equals("")?"----":cGame.text,66,answerY,(byte)9,1,null,null,-1);
                    return;
                }
                break;
            case 6: case 7: case 8:
                showFeedback(g,(short)500,true,true); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the index header of a packed resource: a 4-byte count, then one 4-byte end offset per
     * entry, each measured from the start of the data after the header. readResourceEntry relies
     * on entryCount and entryOffsets from this call, so each screen that reads a file indexes it
     * here at setup step 2 first.
     */
    final void loadResource(String resource) throws Exception
    {
        // resource.getClass() is String's class. The leading '/' makes the path absolute, so the
        // lookup starts at the root of the application's resources.
        InputStream in = resource.getClass().getResourceAsStream(resource);
        cGame.entryCount = (byte)cGame.readInt(in);
        cGame.entryOffsets = new short[cGame.entryCount];
        byte[] bytes = new byte[4*cGame.entryCount];
        in.read(bytes);
        int pos = 0;
        for (int ix = 0; ix < cGame.entryCount; ix++)
        {
            // Offsets are narrowed to short, so entries must end within 32767 bytes of the data
            // start.
            cGame.entryOffsets[ix] = (short)cGame.bytesToInt(bytes[pos],bytes[pos+1],bytes[pos+2],bytes[pos+3]);
            pos += 4;
        }
        in.close();
    }

    /**
     * Returns one entry as an upper-case string. Entry 0 runs from the data start to offsets[0],
     * and entry i from offsets[i-1] to offsets[i]. With 3 entries and offsets 10, 25, 40, the
     * header is 4+3*4 = 16 bytes, so entry 1 is read by skipping 26 bytes and taking 15.
     */
    final String readResourceEntry(String resource, int index) throws Exception
    {
        InputStream in = resource.getClass().getResourceAsStream(resource);
        byte buff[];
        if (index == 0)
        {
            buff = new byte[cGame.entryOffsets[index]];
            in.skip((cGame.entryCount*4)+4);
        }
        else
        {
            buff = new byte[cGame.entryOffsets[index]-cGame.entryOffsets[index-1]];
            in.skip((cGame.entryCount*4)+4+cGame.entryOffsets[index-1]);
        }
        in.read(buff);
        in.close();
        // The bytes are decoded with the platform's default encoding before upper-casing.
        return new String(buff).toUpperCase();
    }

    /**
     * Colour choice. Each question shows a word from c.bin over a coloured play area, and four
     * options each carry a colour swatch. The right option is the one whose value equals the digit
     * stored in front of the word.
     */
    public final void runChaseScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(32);
                        cGame.loadImage(37);
                        loadResource("/res/c.bin");
                        cGame.needsRedraw = true; break;
                    case 3:
                    {
                        cGame.needsRedraw = true;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        // The whole table for this difficulty is read once. Each question cuts its
                        // own entry out of it in state 4.
                        cGame.text = readResourceEntry("/res/c.bin",cGame.difficulty);
                        Vector pool = new Vector();
                        for (int i = 0; i < 12; i++) { pool.addElement(new Integer(i)); }
                        cGame.questions = new short[cGame.questionCount];
                        for (int i = 0; i < cGame.questionCount; i++) { int pick = cGame.random(pool.size()); cGame.questions[i] = (byte)((Integer)pool.elementAt(pick)).intValue(); pool.removeElementAt(pick); }
                        cGame.options = new byte[4];
                        // words[0] holds the answer digit, words[1] the word shown and words[2]
                        // the index of the option whose colour fills the play area.
                        cGame.words = new String[3];
                        cGame.words[0] = new String("");
                        cGame.words[1] = new String("");
                        cGame.words[2] = new String("");
                        cGame.questionIndex = -1; cGame.selection = 0;
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(44,66); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(109,55); }
                        handleTips(g,(byte)0);
                        break;
                    }
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 15*(4-difficulty) seconds.
                        cGame.timeLeft = ((2-cGame.difficulty)*15+30)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3:
                            cGame.drawProgressBar(g,3,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.questionIndex++;
                        break;
                    case 2:
                    {
                        // Entry for question n lies between "n{" and "}n+1"
                        String entry = cGame.text.substring(cGame.text.indexOf(cGame.questions[cGame.questionIndex]+"{"),cGame.text.indexOf("}"+(cGame.questions[cGame.questionIndex]+1)));
                        // The answer is the first character after '{', so answer values must be
                        // single digits. The rest of the entry is the word shown.
                        String body = entry.substring(entry.indexOf("{")+1,entry.length());
                        cGame.words[0] = body.substring(0,1);
                        cGame.words[1] = body.substring(1,body.length());
                        break;
                    }
                    case 3:
                    {
                        for (int i = 0; i < 4; i++) { cGame.options[i] = -1; }
                        // This is the same fill as runScreen, but candidates come from random(7),
                        // which matches the seven colour cases in the drawing switches below.
                        cGame.options[cGame.random(3)] = (byte)Integer.parseInt(cGame.words[0]);
                        int filled = 0;
                        do
                        {
                            if (cGame.options[filled] == -1)
                            {
                                int candidate;
                                if ((candidate = cGame.random(7)) != (byte)Integer.parseInt(cGame.words[0]))
                                {
                                    boolean used = false;
                                    for (int j = 0; j < filled; j++) { if (cGame.options[j] == candidate) { used = true; break; } }
                                    if (!used) { cGame.options[filled] = (byte)candidate; filled++; }
                                }
                            }
                            else { filled++; }
                        } while (filled < 4);
                        int shown;
                        // Picks a slot from random(3) whose option is not the answer. Its colour
                        // fills the play area, so the background never has the right option's
                        // colour.
                        do
                        {
                            shown = cGame.random(3);
                            cGame.words[2] = ""+shown;
                        } while (cGame.options[shown] == (byte)Integer.parseInt(cGame.words[0]));
                        cGame.clearKeys();
                        setState((byte)5);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.redrawPlay = true;
                        cGame.redrawText = true;
                        cGame.redrawHud = true;
                        cGame.redrawRightButton = true;
                        cGame.selection = 0;
                        cGame.lastTimerDraw += 1000;
                        cGame.drawImageOrFill(g,2,null,null,-1);
                        break;
                    default:
                        break;
                }
                // Same 2×2 navigation as runScreen: UP and DOWN move by 1, LEFT and RIGHT by 2,
                // clamped to 0–3.
                switch(cGame.pollKey())
                {
                    case -6:
                        cGame.playMusic(2);
                        cGame.pushScreen((byte)8);
                        return;
                    case Canvas.UP: case Canvas.KEY_NUM2:
                        cGame.selection--;
                        if (cGame.selection < 0) { cGame.selection = 0; }
                        else { cGame.redrawText = true; }
                        cGame.redrawRightButton = true;
                        cGame.needsRedraw = true;
                        break;
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        cGame.selection -= 2;
                        if (cGame.selection < 0) { cGame.selection = 0; }
                        cGame.redrawText = true; cGame.redrawRightButton = true; cGame.needsRedraw = true;
                        break;
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        cGame.selection += 2;
                        if (cGame.selection >= cGame.options.length) { cGame.selection = (byte)(cGame.options.length-1); }
                        cGame.redrawText = true; cGame.redrawRightButton = true; cGame.needsRedraw = true;
                        break;
                    case Canvas.DOWN: case Canvas.KEY_NUM8:
                        cGame.selection++;
                        if (cGame.selection >= cGame.options.length) { cGame.selection = (byte)(cGame.options.length-1); }
                        else { cGame.redrawText = true; }
                        cGame.redrawRightButton = true;
                        break;
                    case Canvas.FIRE: case Canvas.KEY_NUM5:
                        // The option value is judged, not the slot: the chosen option must equal
                        // the answer digit.
                        if (cGame.options[cGame.selection] == (byte)Integer.parseInt(cGame.words[0])) { setState((byte)6); return; }
                        setState((byte)7);
                        return;
                    default:
                        break;
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    int y = cGame.textArea.x+5;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,14151679);
                    cGame.fillArea(g,cGame.textArea.x,2,0,132,false,2527167);
                    short top = cGame.textArea.x;
                    cGame.drawImage(g,37,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,5,null,null,-1);
                    short textBottom;
                    if ((textBottom = cGame.drawWrappedText(true,g,cGame.getText(2,cGame.currentScreen,3,-1),46,y,81,(byte)10,(byte)0,null,null,(byte)1)) > y+25) { y = textBottom; }
                    else { y += 25; }
                    for (int i = 0; i < cGame.options.length; i++)
                    {
                        int x = i < 2 ? 0 : 66;
                        int rowY = y+(i%2 != 0 ? 12 : 0);
                        // Each option's value sets the swatch colour drawn to the left of its
                        // label, and its label is text entry 4+value.
                        switch(cGame.options[i])
                        {
                            case 0: g.setColor(255); break;
                            case 1: g.setColor(16711680); break;
                            case 2: g.setColor(65280); break;
                            case 3: g.setColor(16776960); break;
                            case 4: g.setColor(16777215); break;
                            case 5: g.setColor(0); break;
                            case 6: g.setColor(9699329); break;
                            default: break;
                        }
                        // The swatch is drawn directly on g, so the clip and coordinates add
                        // offsetX and offsetY by hand.
                        g.setClip(cGame.offsetX,cGame.offsetY,132,176);
                        g.fillRect(cGame.offsetX+x-4+12+5+1,cGame.offsetY+rowY+3,6,6);
                        cGame.drawMenuItem(false,g,"-"+cGame.getText(2,cGame.currentScreen,4+cGame.options[i],-1),(byte)10,-1,13,-1,-1,85,12,x-4,rowY,23,(byte)(cGame.selection==i?11:-1),(byte)-1,null,null,-1);
                    }
                }
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    if (cGame.playArea == null)
                    {
                        int height = 176-(cGame.textArea.y+48);
                        cGame.playArea = new Point2D(48,height);
                    }
                    int color = 0;
                    // The play area takes the colour of the option chosen in state 4. The word is
                    // then drawn centred on it, at x 66 and half the area's height minus half a
                    // line.
                    switch(cGame.options[Integer.parseInt(cGame.words[2])])
                    {
                        case 0: color = 255; break;
                        case 1: color = 16711680; break;
                        case 2: color = 65280; break;
                        case 3: color = 16776960; break;
                        case 4: color = 12303291; break;
                        case 5: color = 0; break;
                        case 6: color = 9699329; break;
                        default: break;
                    }
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,color);
                    cGame.drawStyledText(g,cGame.words[1],66,cGame.playArea.x+(cGame.playArea.y/2-cGame.getLineHeight(cGame.mapFontCode((byte)8))/2*1),(byte)8,1,null,null,-1);
                    int barY = cGame.playArea.x+cGame.playArea.y-23;
                    cGame.drawImage(g,37,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,3,null,null,-1);
                    return;
                }
                break;
            case 6: case 7: case 8:
                showFeedback(g,(short)500,true,true); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Loads sentence question for the current difficulty from gr1.bin (entry
     * difficulty*10+question) and splits it into words. It builds one text object per word at a
     * shuffled start offset, then replaces each word with dashes of the same length, so the
     * sentence starts hidden.
     */
    public final void loadSentence(int question) throws Exception
    {
        try
        {
            // Frees the previous sentence's words, text and objects. Any exception during this
            // cleanup is swallowed and loading goes on.
            if (cGame.words != null) { cGame.words = null; }
            cGame.text = null;
            if (cGame.objects != null)
            {
                for (int i = 0; i < cGame.objects.length; i++) { cGame.objects[i].release(); }
                cGame.objects = null;
            }
            System.gc();
        }
        catch(Exception x) { }
        int wordCount = 0;
        cGame.text = readResourceEntry("/res/gr1.bin",cGame.difficulty*10+question);
        char chars[] = cGame.text.toCharArray();
        // The word count is the number of spaces plus one, so two spaces in a row produce an empty
        // word in its own slot.
        for (int i = 0; i < chars.length; i++) { if (chars[i] == ' ') { wordCount++; } }
        wordCount++;
        String rest = new String(cGame.text);
        cGame.words = new String[wordCount];
        try
        {
            int wordIndex = 0;
            while (!rest.equals(""))
            {
                if (rest.indexOf(" ") != -1)
                {
                    cGame.words[wordIndex] = new String(rest.substring(0,rest.indexOf(" ")));
                    rest = rest.substring(rest.indexOf(" ")+1,rest.length());
                    wordIndex++;
                    continue;
                }
                cGame.words[wordIndex] = new String(rest);
                rest = "";
            }
        }
        catch(Exception x) { }
        // Measures the full sentence at 122 px to size the text panel. A 20 px height becomes 26,
        // and with a 14 px image 19 the panel is 24+26+14+3 = 67 px tall, placed at 176-67 = 109.
        // These computed sizes apply only when no area exists; otherwise the fixed values 111/55
        // and 44/68 are used.
        int textHeight = cGame.drawWrappedText(false,null,cGame.text,0,0,122,(byte)10,(byte)1,null,null,(byte)1);
        textHeight += 6;
        int areaHeight = 24+textHeight+(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight())+3;
        int areaTop = 176-areaHeight;
        if (cGame.textArea == null) { cGame.textArea = new Point2D(areaTop,areaHeight); }
        else { cGame.textArea.set(111,55); }
        int playHeight = 176-(cGame.textArea.y+48);
        if (cGame.playArea == null) { cGame.playArea = new Point2D(48,playHeight); }
        else { cGame.playArea.set(44,68); }
        short top = cGame.playArea.x;
        short height = cGame.playArea.y;
        // Start offsets are spread across 111 px. Four words give spacing 27 and offsets 10, 37,
        // 64 and 91, dealt out in random order so no two words share one.
        int spacing = 111/wordCount;
        Vector available = new Vector();
        for (int r = 0; r < wordCount; r++) { available.addElement(new Integer(r*spacing)); }
        cGame.objects = new cObject[wordCount];
        cGame.drawMode = 0;
        for (int ix = 0; ix < wordCount; ix++)
        {
            cGame.objects[ix] = new cObject();
            cGame.objects[ix].init((byte)-1,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
            int pick = cGame.random(available.size());
            int offset = 10+((Integer)available.elementAt(pick)).intValue();
            available.removeElementAt(pick);
            cGame.objects[ix].initSlideText(cGame.words[ix],cGame.mapFontCode((byte)9),(byte)-1,-1,1,top,131,top+height-2,offset);
        }
        cGame.drawMode = -1;
        // From here on the panel shows dashes for each word. runPickScreen puts the real word back
        // from the object's text once it is picked.
        for (int ix = 0; ix < wordCount; ix++)
        {
            int len = cGame.words[ix].length();
            cGame.words[ix] = "";
            for (int iy = 0; iy < len; iy++) { cGame.words[ix] = cGame.words[ix]+"-"; }
        }
        System.gc();
    }

    /**
     * Selects the first active object whose 38×57 box, centred on the object's centre, strictly
     * contains the cursor. runPickScreen draws objects from last to first, so object 0 is painted
     * on top, and scanning from index 0 tests the topmost object first.
     */
    public final void hitTestPointer()
    {
        for (int i = 0; i < cGame.objects.length; i++)
        {
            if (cGame.objects[i].active == 1)
            {
                // The box centre is the position plus half the size (>>1 halves it). A position of
                // 40 with width 30 gives centre 55 and left edge 36.
                int left = cGame.objects[i].position.x+(cGame.objects[i].size.x>>1)-19;
                int top = cGame.objects[i].position.y+(cGame.objects[i].size.y>>1)-28;
                if (left < cGame.cursor.x && top < cGame.cursor.y && left+38 > cGame.cursor.x && top+57 > cGame.cursor.y)
                {
                    cGame.playMusic(10);
                    cGame.selection = (byte)i;
                    cGame.objects[i].switchMode((byte)2);
                    return;
                }
            }
        }
    }

    /**
     * Word order. A sentence's words become separate text objects, and the player must pick them
     * in sentence order with a pointer moved by held keys. targetIndex counts how many words have
     * been placed so far.
     */
    public final void runPickScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(33);
                        cGame.loadImage(38);
                        loadResource("/res/gr1.bin");
                        cGame.needsRedraw = true; break;
                    case 3:
                    {
                        cGame.needsRedraw = true;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        // There are ten sentence ids per difficulty, and five distinct ones are
                        // drawn.
                        Vector pool = new Vector(); for (int i = 0; i < 10; i++) { pool.addElement(new Integer(i)); }
                        cGame.questions = new short[cGame.questionCount];
                        cGame.questionIndex = -1;
                        for (int i = 0; i < cGame.questionCount; i++) { int pick = cGame.random(pool.size()); cGame.questions[i] = (byte)((Integer)pool.elementAt(pick)).intValue(); pool.removeElementAt(pick); }
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(44,68); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(111,55); }
                        handleTips(g,(byte)0);
                        break;
                    }
                    case 4:
                        // Loads images 22 and 23. The size of image 23 later sets cursorSize.
                        cGame.loadImage(22); cGame.loadImage(23);
                        break;
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 45*(4-difficulty) seconds: 180, 135 or 90 s.
                        cGame.timeLeft = ((2-cGame.difficulty)*45+90)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3: case 4:
                            cGame.drawProgressBar(g,4,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        // questionIndex advances on every pass through state 4, even after a wrong
                        // pick. Each judged pick, whether a wrong word or a finished sentence,
                        // uses up one of the five result slots.
                        cGame.questionIndex++;
                        break;
                    case 2:
                        // After a wrong word (prevState 7) the sentence is kept, and only the
                        // picked object is put back into play.
                        if (cGame.prevState == 7)
                        {
                            // Wrong pick: send the word back up into play
                            cGame.objects[cGame.selection].offsetY.set(-(cGame.random(50)+10),-1);
                            cGame.objects[cGame.selection].active = 1;
                            cGame.objects[cGame.selection].switchMode((byte)0);
                            cGame.objects[cGame.selection].frameDelay = 0;
                            cGame.selection = -1;
                            break;
                        }
                        // Otherwise a new sentence is loaded, targetIndex restarts at word 0 and
                        // the cursor is centred in the play area.
                        loadSentence(cGame.questions[cGame.questionIndex]);
                        cGame.selection = -1;
                        this.targetIndex = 0;
                        if (cGame.cursor == null) { cGame.cursor = new Point2D(66,cGame.playArea.x+cGame.playArea.y/2); }
                        else { cGame.cursor.set(66,cGame.playArea.x+cGame.playArea.y/2); }
                        if (cGame.cursorSize == null)
                        {
                            // cursorSize holds half the width and height of the cursor image. The
                            // movement code uses it to keep the whole image inside the play area.
                            cGame.cursorSize = new Point2D(cGame.images[23].getWidth()/2,cGame.images[23].getHeight()/2);
                            break;
                        }
                        cGame.cursorSize.set(cGame.images[23].getWidth()/2,cGame.images[23].getHeight()/2);
                        break;
                    case 3:
                        setState((byte)5);
                        cGame.needsRedraw = true;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    cGame.redrawPlay = true;
                    cGame.redrawText = true;
                    cGame.redrawHud = true;
                    cGame.redrawRightButton = true;
                    cGame.lastTimerDraw += 1000;
                    cGame.drawImageOrFill(g,2,null,null,-1);
                }
                cGame.redrawPlay = true;
                // Movement reads heldKey directly, not pollKey, so a held key keeps moving the
                // cursor every frame.
                switch(cGame.heldKey)
                {
                    case -6:
                        cGame.playMusic(2);
                        cGame.pushScreen((byte)8);
                        return;
                    case Canvas.UP: case Canvas.KEY_NUM2:
                        // Movement is ignored while a pick is pending (selection not -1). Each
                        // frame the key is held moves the cursor 5 px, clamped so the image stays
                        // inside the play area.
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.y -= 5;
                            if (cGame.playArea.x+cGame.cursorSize.y > cGame.cursor.y) { cGame.cursor.y = (short)(cGame.playArea.x+cGame.cursorSize.y); }
                        }
                        break;
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.x -= 5;
                            if (cGame.cursorSize.x > cGame.cursor.x) { cGame.cursor.x = cGame.cursorSize.x; }
                        }
                        break;
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.x += 5;
                            if (132-cGame.cursorSize.x < cGame.cursor.x) { cGame.cursor.x = (short)(132-cGame.cursorSize.x); }
                        }
                        break;
                    case Canvas.DOWN: case Canvas.KEY_NUM8:
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.y += 5;
                            if (cGame.playArea.x+cGame.playArea.y-cGame.cursorSize.y < cGame.cursor.y) { cGame.cursor.y = (short)(cGame.playArea.x+cGame.playArea.y-cGame.cursorSize.y); }
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        // Only KEY_NUM5 picks on this screen, and only when no pick is pending.
                        if (cGame.selection == -1) { hitTestPointer(); }
                        break;
                    default:
                        break;
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    // Objects are drawn from the last to the first; see hitTestPointer.
                    for (int i = cGame.objects.length-1; i >= 0; i--)
                    {
                        cGame.objects[i].update();
                        cGame.objects[i].draw(g);
                    }
                    cGame.drawImage(g,23,cGame.cursor.x-cGame.cursorSize.x,cGame.cursor.y-cGame.cursorSize.y,-1,null,null,-1);
                    // Mode 5 marks that the picked word has finished its pick animation; only
                    // then is it judged.
                    if (cGame.selection != -1 && cGame.objects[cGame.selection].mode == 5)
                    {
                        // Judging is by index: only objects[targetIndex] is right. If a word
                        // appears twice in a sentence, picking its later copy first counts as
                        // wrong.
                        if (cGame.selection != this.targetIndex)
                        {
                            cGame.animCounter = 0;
                            setState((byte)7);
                        }
                        else
                        {
                            // On a right pick, the dashes for that word are replaced by its text
                            // and targetIndex moves on. After the last word, state 6 closes the
                            // sentence.
                            cGame.words[cGame.selection] = cGame.objects[cGame.selection].text;
                            cGame.redrawText = true;
                            cGame.redrawRightButton = true;
                            this.targetIndex++;
                            cGame.selection = -1;
                            if (this.targetIndex == cGame.objects.length)
                            {
                                cGame.animCounter = 0;
                                setState((byte)6);
                            }
                        }
                    }
                    int barY = cGame.playArea.x+cGame.playArea.y-23;
                    cGame.drawImage(g,38,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,4,null,null,-1);
                }
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    int y = cGame.textArea.x+5;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,16705279);
                    cGame.fillArea(g,cGame.textArea.x,2,0,132,false,10493631);
                    short top = cGame.textArea.x;
                    cGame.drawImage(g,38,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,5,null,null,-1);
                    short textBottom;
                    if ((textBottom = cGame.drawWrappedText(true,g,cGame.getText(2,cGame.currentScreen,3,-1),46,y,81,(byte)10,(byte)0,null,null,(byte)1)) > y+25) { y = textBottom; }
                    else { y += 25; }
                    // The sentence panel joins the words with single spaces, showing dashes for
                    // words not yet picked.
                    String sentence = "";
                    for (int i = 0; i < cGame.words.length; i++)
                    {
                        sentence = sentence+cGame.words[i];
                        if (i < cGame.words.length-1) { sentence = sentence+" "; }
                    }
                    cGame.drawWrappedText(true,g,sentence,3,y,127,(byte)10,(byte)1,null,null,(byte)1);
                    return;
                }
                break;
            case 6: case 7: case 8:
                showFeedback(g,(short)500,true,true); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Loads one word list per question from gr2.bin (entry difficulty*10+questions[i]), split on
     * spaces like loadSentence. setupRound later draws the hidden word and its distractors from
     * these lists.
     */
    public final void loadWordLists(byte count) throws Exception
    {
        cGame.wordLists = new String[count][];
        for (int i = 0; i < count; i++)
        {
            int wordCount = 0;
            cGame.text = readResourceEntry("/res/gr2.bin",cGame.difficulty*10+cGame.questions[i]);
            char chars[] = cGame.text.toCharArray();
            // Here too the slot count is spaces plus one, so a double space leaves an empty word.
            for (int j = 0; j < chars.length; j++) { if (chars[j] == ' ') { wordCount++; } }
            wordCount++;
            cGame.wordLists[i] = new String[wordCount];
            String rest = new String(cGame.text);
            int wordIndex = 0;
            try
            {
                while (!rest.equals(""))
                {
                    if (rest.indexOf(" ") != -1)
                    {
                        cGame.wordLists[i][wordIndex] = new String(rest.substring(0,rest.indexOf(" ")));
                        rest = rest.substring(rest.indexOf(" ")+1,rest.length());
                        wordIndex++;
                        continue;
                    }
                    cGame.wordLists[i][wordIndex] = new String(rest);
                    rest = "";
                    // text is only a parse buffer here and is dropped after each list's last word.
                    cGame.text = null;
                }
            }
            catch(Exception x) { }
            System.gc();
        }
    }

    /**
     * Grabs the first active object whose centre lies within half its width (at least 7)
     * horizontally and under 12 px vertically of the cursor. A 30 px word gives a horizontal reach
     * of 15, a 10 px word a reach of 7.
     */
    public final void hitTestDrag()
    {
        for (int i = 0; i < cGame.objects.length; i++)
        {
            if (cGame.objects[i].active == 1)
            {
                int x = cGame.objects[i].position.x+(cGame.objects[i].size.x>>1);
                int y = cGame.objects[i].position.y+(cGame.objects[i].size.y>>1);
                int rad;
                // The minimum of 7 keeps short words, whose half width is under 7, easy to grab.
                if ((rad = cGame.objects[i].size.x>>1) < 7) { rad = 7; }
                if (Math.abs(x-cGame.cursor.x) < rad && Math.abs(y-cGame.cursor.y) < 12)
                {
                    cGame.selection = (byte)i;
                    cGame.objects[i].switchMode((byte)3);
                    return;
                }
            }
        }
    }

    /**
     * Builds one fill-in round from word list index. A random word becomes the blank: text holds
     * the word and words shows dashes in its place. Objects are made from the right word plus
     * distractors drawn from the other lists.
     */
    public final void setupRound(int index)
    {
        try { if (cGame.words != null) { cGame.words = null; } }
        catch(Exception x) { }
        cGame.words = new String[cGame.wordLists[index].length];
        for (int i = 0; i < cGame.wordLists[index].length; i++)
        { cGame.words[i] = new String(cGame.wordLists[index][i]); }
        // targetIndex marks where the blank sits in the sentence.
        this.targetIndex = (byte)cGame.random(cGame.words.length);
        cGame.text = new String(cGame.words[this.targetIndex]);
        cGame.words[this.targetIndex] = "";
        for (int iy = 0; iy < cGame.text.length(); iy++)
        {
            cGame.words[this.targetIndex] = cGame.words[this.targetIndex]+"-";
        }
        String sentence = "";
        for (int i = 0; i < cGame.words.length; i++)
        {
            sentence = sentence+cGame.words[i];
            if (i < cGame.words.length-1) { sentence = sentence+" "; }
        }
        int textHeight = cGame.drawWrappedText(false,null,sentence,0,0,122,(byte)10,(byte)1,null,null,(byte)1);
        textHeight += 6;
        int areaHeight = 24+textHeight+(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight())+3;
        int areaTop = 176-areaHeight;
        if (cGame.textArea == null) { cGame.textArea = new Point2D(areaTop,areaHeight); }
        else { cGame.textArea.set(111,55); }
        int playHeight = 176-(cGame.textArea.y+48);
        if (cGame.playArea == null) { cGame.playArea = new Point2D(48,playHeight); }
        else { cGame.playArea.set(44,68); }
        short top = cGame.playArea.x;
        short height = cGame.playArea.y;
        // otherWords sums the lengths of every list except this round's, and it sets the object
        // count below.
        int otherWords = 0;
        for (int i = 0; i < cGame.wordLists.length; i++)
        { if (i != index) { otherWords += cGame.wordLists[i].length; } }
        cGame.drawMode = 0;
        // Distractor count comes from the total word count of the other lists. With 40 other words
        // this gives 10, 13 and 20 objects at difficulty 0, 1 and 2. Object 0 is always the
        // correct word.
        int count = otherWords/(4-cGame.difficulty);
        cGame.objects = new cObject[count];
        cGame.objects[0] = new cObject();
        cGame.objects[0].init((byte)-1,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
        cGame.objects[0].initPopText(cGame.text,cGame.mapFontCode((byte)9),(byte)-1,-1,1,top,131,top+height-2);
        for (int i = 1; i < count; i++)
        {
            int list;
            // Needs at least one other list, and at least one word in it that differs from the
            // target, or these loops never end. Distractors are drawn with replacement, so the
            // same word can appear more than once.
            while ((list = cGame.random(cGame.wordLists.length)) == index) { }
            String word;
            while ((word = cGame.wordLists[list][cGame.random(cGame.wordLists[list].length)]).equals(cGame.text)) { }
            cGame.objects[i] = new cObject();
            cGame.objects[i].init((byte)-1,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
            cGame.objects[i].initPopText(word,cGame.mapFontCode((byte)9),(byte)-1,-1,1,top,131,top+height-2);
        }
        cGame.drawMode = -1;
    }

    /**
     * Fill the gap. Each round hides one word of a sentence, and the player grabs the matching
     * word from the play area with KEY_NUM5. A held word carries the cursor with it until its mode
     * reaches 5, and then it is judged.
     */
    public final void runSelectScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(33);
                        cGame.loadImage(38);
                        loadResource("/res/gr2.bin");
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(44,68); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(111,55); }
                        cGame.needsRedraw = true; break;
                    case 3:
                    {
                        cGame.needsRedraw = true;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        Vector pool = new Vector(); for (int i = 0; i < 10; i++) { pool.addElement(new Integer(i)); }
                        cGame.questions = new short[cGame.questionCount];
                        for (int i = 0; i < cGame.questionCount; i++) { int pick = cGame.random(pool.size()); cGame.questions[i] = (byte)((Integer)pool.elementAt(pick)).intValue(); pool.removeElementAt(pick); }
                        // All five word lists are read here, before the tips are parsed.
                        loadWordLists(cGame.questionCount);
                        handleTips(g,(byte)0);
                        System.gc();
                        break;
                    }
                    case 4:
                        cGame.loadImage(24);
                        break;
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        // On this screen questionIndex and selection are reset on the final
                        // loading step rather than in step 3.
                        cGame.questionIndex = -1; cGame.selection = -1;
                        cGame.score = 0;
                        // The time budget is 20*(4-difficulty) seconds.
                        cGame.timeLeft = ((2-cGame.difficulty)*20+40)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3: case 4:
                            cGame.drawProgressBar(g,4,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.questionIndex++;
                        break;
                    case 2:
                        // After a wrong word (prevState 7) the round goes on: the cursor returns
                        // to the centre and the same blank stays. The index has still advanced in
                        // step 1, so the next fresh round reads wordLists at the advanced index.
                        if (cGame.prevState == 7)
                        {
                            cGame.cursor.set(66,cGame.playArea.x+cGame.playArea.y/2);
                            cGame.selection = -1;
                            break;
                        }
                        setupRound(cGame.questionIndex);
                        if (cGame.cursor == null)
                        {
                            cGame.cursor = new Point2D(66,cGame.playArea.x+cGame.playArea.y/2);
                            break;
                        }
                        cGame.cursor.set(66,cGame.playArea.x+cGame.playArea.y/2);
                        break;
                    case 3:
                        setState((byte)5);
                        cGame.needsRedraw = true;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    cGame.redrawPlay = true;
                    cGame.redrawText = true;
                    cGame.redrawHud = true;
                    cGame.redrawRightButton = true;
                    cGame.lastTimerDraw += 1000;
                    cGame.drawImageOrFill(g,2,null,null,-1);
                }
                cGame.redrawPlay = true;
                switch(cGame.heldKey)
                {
                    case -6:
                        cGame.playMusic(2);
                        cGame.pushScreen((byte)8);
                        return;
                    case Canvas.UP: case Canvas.KEY_NUM2:
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.y -= 5;
                            // The limits of 7 px horizontally and 12 px vertically match the
                            // offsets at which the cursor image is drawn, so it stays inside the
                            // play area.
                            if (cGame.playArea.x+12 > cGame.cursor.y) { cGame.cursor.y = (short)(cGame.playArea.x+12); }
                        }
                        break;
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.x -= 5;
                            if (7 > cGame.cursor.x) { cGame.cursor.x = 7; }
                        }
                        break;
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.x += 5;
                            if (125 < cGame.cursor.x) { cGame.cursor.x = 125; }
                        }
                        break;
                    case Canvas.DOWN: case Canvas.KEY_NUM8:
                        if (cGame.selection == -1)
                        {
                            cGame.cursor.y += 5;
                            if (cGame.playArea.x+cGame.playArea.y-12 < cGame.cursor.y) { cGame.cursor.y = (short)(cGame.playArea.x+cGame.playArea.y-12); }
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        if (cGame.selection == -1) { hitTestDrag(); }
                        break;
                    default:
                        break;
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    for (int i = cGame.objects.length-1; i >= 0; i--)
                    {
                        cGame.objects[i].update();
                        cGame.objects[i].draw(g);
                    }
                    if (cGame.selection != -1)
                    {
                        // While an object is held, the cursor follows the object's centre instead
                        // of the keys.
                        cGame.cursor.x = (short)(cGame.objects[cGame.selection].position.x+(cGame.objects[cGame.selection].size.x>>1));
                        cGame.cursor.y = (short)(cGame.objects[cGame.selection].position.y+(cGame.objects[cGame.selection].size.y>>1));
                    }
                    // Cursor frame 0 is used while the cursor is free, frame 1 while it holds an
                    // object.
                    cGame.drawImage(g,24,cGame.cursor.x-7,cGame.cursor.y-12,cGame.selection==-1?0:1,null,null,-1);
                    if (cGame.selection != -1 && cGame.objects[cGame.selection].mode == 5)
                    {
                        // Judging is by text, not index, so any object with the target word counts
                        // as right. setupRound keeps distractors from matching that word.
                        if (!cGame.text.equals(cGame.objects[cGame.selection].text))
                        {
                            setState((byte)7);
                        }
                        else
                        {
                            cGame.words[this.targetIndex] = cGame.objects[cGame.selection].text;
                            cGame.redrawText = true;
                            cGame.redrawRightButton = true;
                            cGame.selection = -1;
                            setState((byte)6);
                        }
                    }
                    int barY = cGame.playArea.x+cGame.playArea.y-23;
                    cGame.drawImage(g,38,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,10,null,null,-1);
                }
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    int y = cGame.textArea.x+5;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,16705279);
                    cGame.fillArea(g,cGame.textArea.x,2,0,132,false,10493631);
                    short top = cGame.textArea.x;
                    cGame.drawImage(g,38,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,5,null,null,-1);
                    short textBottom;
                    if ((textBottom = cGame.drawWrappedText(true,g,cGame.getText(2,cGame.currentScreen,3,-1),46,y,81,(byte)10,(byte)0,null,null,(byte)1)) > y+25) { y = textBottom; }
                    else { y += 25; }
                    String sentence = "";
                    for (int i = 0; i < cGame.words.length; i++)
                    {
                        sentence = sentence+cGame.words[i];
                        if (i < cGame.words.length-1) { sentence = sentence+" "; }
                    }
                    cGame.drawWrappedText(true,g,sentence,3,y,127,(byte)10,(byte)1,null,null,(byte)1);
                    return;
                }
                break;
            case 6: case 7: case 8:
                showFeedback(g,(short)500,true,true); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Packs a row index and a column index into one id, as row*5+column. With rows and columns
     * both 0..4 this gives 0..24; for example row 3, column 2 gives 17.
     */
    public final byte combineIndex(byte row, byte column) { return (byte)(row*5+column); }

    /**
     * Builds the board from gr3.bin as a 5×5 id grid: each row is a group, and an id is
     * row*5+column. One random row, selection, is the answer row and gives all five ids, which are
     * stored in questions. Each other row gives three random ids. That makes 17 text objects, each
     * with its phrase, an answer flag and a distinct x slot.
     */
    public final void buildLayout()
    {
        Vector columns = new Vector();
        Vector elements = new Vector();
        // If reading fails, text keeps whatever value it had before.
        try { cGame.text = readResourceEntry("/res/gr3.bin",cGame.difficulty); }
        catch(Exception x) { }
        // selection stays set after this method returns. runReadScreen uses it to choose the
        // prompt text.
        cGame.selection = (byte)cGame.random(5);
        cGame.questions = new short[5];
        for (int i = 0; i < 5; i++)
        {
            columns.removeAllElements();
            for (int ix = 0; ix < 5; ix++) { columns.addElement(new Integer(ix)); }
            for (int ix = 0; ix < 5; ix++)
            {
                // columns is refilled with 0..4 for each row, so a column can be drawn only once
                // per row.
                byte pick = (byte)cGame.random(columns.size());
                byte id = combineIndex((byte)i,(byte)((Integer)columns.elementAt(pick)).intValue());
                if (i == cGame.selection) { cGame.questions[ix] = id; }
                if (i != cGame.selection)
                {
                    // A column is removed from columns only when it is used, so a distractor row
                    // keeps drawing until it has three items.
                    if (ix < 3) { elements.addElement(new Integer(id)); columns.removeElementAt(pick); }
                }
                else { elements.addElement(new Integer(id)); columns.removeElementAt(pick); }
            }
        }
        if (cGame.textArea == null) { cGame.textArea = new Point2D(48,24); }
        else { cGame.textArea.set(44,29); }
        int playTop = cGame.textArea.x+cGame.textArea.y;
        int playHeight = 176-(playTop+(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight()))-3;
        if (cGame.playArea == null) { cGame.playArea = new Point2D(playTop,playHeight); }
        else { cGame.playArea.set(72,90); }
        short top = cGame.playArea.x;
        short height = cGame.playArea.y;
        // 17 objects give slices of 129/17 = 7 px, so the x starts 1, 8, …, 113 are handed out in
        // random order.
        int slice = 129/elements.size();
        Vector available = new Vector();
        for (int r = 0; r < elements.size(); r++) { available.addElement(new Integer(r*slice)); }
        int count = elements.size();
        cGame.objects = new cObject[count];
        int index = 0;
        cGame.drawMode = 0;
        do
        {
            byte pick = (byte)cGame.random(elements.size());
            byte value = (byte)((Integer)elements.elementAt(pick)).intValue();
            elements.removeElementAt(pick);
            boolean isAnswer = false;
            for (int i = 0; i < cGame.questions.length; i++) { if (cGame.questions[i] == value) { isAnswer = true; break; } }
            int slot = cGame.random(available.size());
            int x = 1+((Integer)available.elementAt(slot)).intValue();
            available.removeElementAt(slot);
            // The phrase for id n lies between "n{" and "}n+1", so the table needs a marker after
            // the highest id used as well.
            String entry = cGame.text.substring(cGame.text.indexOf(value+"{"),cGame.text.indexOf("}"+(value+1)));
            String phrase = entry.substring(entry.indexOf("{")+1,entry.length());
            cGame.objects[index] = new cObject();
            cGame.objects[index].init((byte)index,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
            // Each object is given the index of the object created before it, and object 0 gets
            // the last index, so these indices form a ring.
            cGame.objects[index].initDropText((byte)(index==0?count-1:index-1),phrase,(byte)10,(byte)-1,-1,1,top+1,131,top+height-1,isAnswer,x);
            index++;
        } while (elements.size() > 0);
        cGame.drawMode = -1;
        cGame.text = null;
        System.gc();
    }

    /**
     * Catch game. Objects from buildLayout are launched one at a time, and the player moves a
     * catcher image left and right near the bottom of the play area. Catching an object with
     * frameIndex 1 is right, catching any other is wrong, and both end the catch at once through
     * setState.
     */
    public final void runReadScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(34);
                        cGame.loadImage(38);
                        loadResource("/res/gr3.bin");
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(72,90); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(44,29); }
                        cGame.needsRedraw = true; break;
                    case 3:
                        cGame.needsRedraw = true;
                        cGame.questionIndex = -1;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        buildLayout();
                        this.targetIndex = 0;
                        // On this screen questionIndex starts at 0 and moves on only after a right
                        // catch.
                        cGame.questionIndex = 0; cGame.counter = 0;
                        cGame.cursor = new Point2D(66,cGame.playArea.x+cGame.playArea.y-10-2);
                        // cursorSize holds two tuning values here, not a size: x is the catcher's
                        // step per frame (5) and y is the frame count that must pass between
                        // launches (30).
                        cGame.cursorSize = new Point2D(5,30);
                        handleTips(g,(byte)0);
                        break;
                    case 4:
                        cGame.loadImage(25);
                        break;
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 30*(4-difficulty) seconds: 120, 90 or 60 s.
                        cGame.timeLeft = ((2-cGame.difficulty)*30+60)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3: case 4:
                            cGame.drawProgressBar(g,4,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        if (cGame.prevState == 6)
                        {
                            // Correct catch: speed up the falling words and shorten the spawn interval
                            FloatInt boost = new FloatInt(7,-1);
                            cGame.questionIndex++;
                            for (int i = 0; i < cGame.objects.length; i++)
                            {
                                if (cGame.objects[i].active == 1) { cGame.objects[i].offsetY.add(boost); }
                            }
                            // After three right catches the step is 8 px and the threshold is 24
                            // frames.
                            cGame.cursorSize.x++;
                            cGame.cursorSize.y -= 2;
                            break;
                        }
                        // A miss or wrong catch costs 5 seconds and 50 points, but no wrong mark,
                        // because states 7 and 8 call showFeedback with markBoard false.
                        // The first entry from the intro (states 2 and 3) costs nothing.
                        if (cGame.prevState == 7 || cGame.prevState == 8)
                        {
                            cGame.timeLeft -= 5000;
                        }
                        break;
                    case 2:
                        setState((byte)5);
                        cGame.needsRedraw = true;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    cGame.redrawText = true;
                    cGame.redrawHud = true;
                    cGame.redrawRightButton = true;
                    cGame.lastTimerDraw += 1000;
                    cGame.drawImageOrFill(g,2,null,null,-1);
                }
                cGame.redrawPlay = true;
                // The catcher moves by cursorSize.x for each frame a key is held and is kept
                // between x 15 and 117. With no up or down keys it stays on its starting line.
                switch(cGame.heldKey)
                {
                    case -6:
                        cGame.playMusic(2);
                        cGame.pushScreen((byte)8);
                        return;
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        cGame.cursor.x -= cGame.cursorSize.x;
                        if (15 >= cGame.cursor.x) { cGame.cursor.x = 15; }
                        break;
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        cGame.cursor.x += cGame.cursorSize.x;
                        if (117 <= cGame.cursor.x) { cGame.cursor.x = 117; }
                        break;
                    default:
                        break;
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    cGame.fillArea(g,cGame.playArea.x+1,cGame.playArea.y-1,0,132,false,16777215);
                    // Once counter passes cursorSize.y, the next active object after targetIndex
                    // is launched (mode 1), wrapping around the array. The search needs at least
                    // one active object to end.
                    if (cGame.counter > cGame.cursorSize.y)
                    {
                        cGame.counter = 0;
                        this.targetIndex++;
                        if (this.targetIndex > cGame.objects.length-1) { this.targetIndex = 0; }
                        while (cGame.objects[this.targetIndex].active != 1)
                        {
                            this.targetIndex++;
                            if (this.targetIndex > cGame.objects.length-1) { this.targetIndex = 0; }
                        }
                        cGame.objects[this.targetIndex].switchMode((byte)1);
                    }
                    cGame.counter++;
                    for (int i = 0; i < cGame.objects.length; i++)
                    {
                        cObject object;
                        if ((object = cGame.objects[i]).active == 1)
                        {
                            object.update();
                            object.draw(g);
                            // Contact test: the object's y is above the catcher line and within 10
                            // px of it, and its left edge, centre or right edge is less than 15 px
                            // from the catcher's x.
                            if (object.position.y < cGame.cursor.y && Math.abs(object.position.y-cGame.cursor.y) <= 10)
                            {
                                int left = Math.abs(object.position.x-cGame.cursor.x);
                                int middle = Math.abs(object.position.x+(object.size.x>>1)-cGame.cursor.x);
                                int right = Math.abs(object.position.x+object.size.x-cGame.cursor.x);
                                if (left < 15 || middle < 15 || right < 15)
                                {
                                    object.switchMode((byte)5);
                                    object.active = 0;
                                    // A caught object is made inactive, so it is never launched or
                                    // tested again.
                                    if (object.frameIndex == 1) { setState((byte)6); }
                                    else { setState((byte)7); }
                                }
                            }
                        }
                    }
                    cGame.drawImage(g,25,cGame.cursor.x-15,cGame.cursor.y-5,0,null,null,-1);
                    short top = cGame.playArea.x;
                    cGame.drawImage(g,38,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,2,null,null,-1);
                }
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,16705279);
                    cGame.fillArea(g,cGame.textArea.x+cGame.textArea.y-2,2,0,132,false,10493631);
                    int barY = cGame.textArea.x+cGame.textArea.y-23;
                    cGame.drawImage(g,38,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,5,null,null,-1);
                    // The prompt is text entry 3+selection, using the answer row chosen in
                    // buildLayout.
                    String prompt = cGame.getText(2,cGame.currentScreen,3+cGame.selection,-1);
                    // Font 9 is used if the prompt is at most 83 px wide, otherwise font 10.
                    // Either way the prompt is centred in 92 px starting at x 40, so a 60 px
                    // prompt starts at x 56.
                    if (0 <= 83-cGame.textWidth(prompt,cGame.mapFontCode((byte)9)))
                    {
                        cGame.drawStyledText(g,prompt,40+(92-cGame.textWidth(prompt,cGame.mapFontCode((byte)9)))/2,cGame.textArea.x+(cGame.textArea.y/2-cGame.getLineHeight(cGame.mapFontCode((byte)9))/2),(byte)9,-1,null,null,-1);
                        return;
                    }
                    cGame.drawStyledText(g,prompt,40+(92-cGame.textWidth(prompt,cGame.mapFontCode((byte)10)))/2,cGame.textArea.x+(cGame.textArea.y/2-cGame.getLineHeight(cGame.mapFontCode((byte)10))/2),(byte)10,-1,null,null,-1);
                    return;
                }
                break;
            case 6:
                showFeedback(g,(short)500,true,true); return;
            case 7: case 8:
                showFeedback(g,(short)500,true,false); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Loads one two-choice item from rd1.bin (entry difficulty*5+index). Phrases are separated by
     * '&': phrase 0 is the passage, and one random later phrase is the question, in the form
     * "statement;answer". The panel and play area are sized from the statement, and objects[0] is
     * set up to show the passage.
     */
    public final void loadText(String resource, int index) throws Exception
    {
        try { if (cGame.words != null) { cGame.words = null; } }
        catch(Exception x) { }
        Vector phrases = new Vector();
        cGame.text = new String("");
        char chars[] = readResourceEntry("/res/rd1.bin",cGame.difficulty*5+index).toCharArray();
        for (int ix = 0; ix < chars.length; ix++)
        {
            // Text after the last '&' is never added, so every phrase, the last one included, must
            // end with '&'.
            if (chars[ix] == '&') { phrases.addElement(new String(cGame.text)); cGame.text = ""; }
            else { cGame.text = cGame.text+chars[ix]; }
        }
        // Needs at least two phrases, because random(size-1)+1 always skips phrase 0.
        String question = (String)phrases.elementAt(1+cGame.random(phrases.size()-1));
        cGame.text = new String(question.substring(0,question.indexOf(";")));
        this.targetIndex = (byte)Integer.parseInt(question.substring(question.indexOf(";")+1,question.length()));
        byte font = cGame.mapFontCode((byte)10);
        // cursor.x is borrowed to hold the statement's wrapped height at full width plus 12. That
        // value sizes the panel when no area exists.
        cGame.cursor.x = cGame.drawWrappedText(false,null,cGame.text,0,0,132,(byte)10,(byte)1,null,null,(byte)3);
        cGame.cursor.x += 12;
        byte overflow;
        byte grow;
        // Measures the question at 84px width. If it is taller than 23px, the text panel grows by
        // the overflow plus 4 and the play area shrinks by the same amount. For example, a height
        // of 30 gives grow = 11.
        if ((overflow = (byte)(23-(byte)cGame.drawWrappedText(false,null,cGame.text,0,0,84,(byte)10,(byte)0,null,null,(byte)3))) < 0)
        { grow = (byte)(Math.abs(overflow)+4); }
        else { grow = 0; }
        int areaHeight = 12+cGame.cursor.x+(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight())+6;
        int areaTop = 176-areaHeight;
        // When the areas already exist, grow pushes the play area down and shortens it by the same
        // amount. A grow of 11 gives a text area of (44, 47) and a play area of (90, 73).
        if (cGame.textArea == null) { cGame.textArea = new Point2D(areaTop,areaHeight); }
        else { cGame.textArea.set(44,36+grow); }
        int playHeight = 176-(cGame.textArea.y+48);
        if (cGame.playArea == null) { cGame.playArea = new Point2D(48,playHeight); }
        else { cGame.playArea.set(79+grow,84-grow); }
        short top = cGame.playArea.x;
        short height = cGame.playArea.y;
        if (cGame.objects != null) { cGame.objects[0].release(); } else { cGame.objects = new cObject[1]; cGame.objects[0] = new cObject(); }
        cGame.drawMode = 0;
        cGame.objects[0].init((byte)-1,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
        // The last argument rises by 2 for each difficulty level: 5, 7 or 9.
        cGame.objects[0].initFlyText((String)phrases.elementAt(0),font,(byte)3,126,1,top+2-0,131,top+height-2,3,5+2*cGame.difficulty);
        cGame.drawMode = -1;
        phrases.removeAllElements();
        System.gc();
    }

    /**
     * Two-choice reading. objects[0] shows the passage and the panel shows a statement. The player
     * picks option 0 or 1, labelled by text entries 3 and 4, and is right when the chosen value
     * equals the number parsed from the statement.
     */
    public final void runCardScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(35);
                        cGame.loadImage(39);
                        loadResource("/res/rd1.bin");
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(79,84); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(44,36); }
                        cGame.needsRedraw = true; break;
                    case 3:
                    {
                        cGame.needsRedraw = true;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        Vector pool = new Vector(); for (int i = 0; i < 5; i++) { pool.addElement(new Integer(i)); }
                        cGame.questions = new short[cGame.questionCount];
                        for (int i = 0; i < cGame.questionCount; i++) { int pick = cGame.random(pool.size()); cGame.questions[i] = (byte)((Integer)pool.elementAt(pick)).intValue(); pool.removeElementAt(pick); }
                        // cursor is created here only to hold a value: loadText writes the
                        // statement height into cursor.x.
                        cGame.cursor = new Point2D(-1,-1);
                        cGame.options = new byte[2];
                        cGame.options[0] = 0;
                        cGame.options[1] = 1;
                        cGame.questionIndex = -1; cGame.selection = 0;
                        handleTips(g,(byte)0);
                        break;
                    }
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 50*(4-difficulty) seconds: 200, 150 or 100 s.
                        cGame.timeLeft = ((2-cGame.difficulty)*50+100)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3:
                            cGame.drawProgressBar(g,3,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.questionIndex++;
                        break;
                    case 2:
                        loadText("/res/rd1/"+""+cGame.difficulty+"/"+cGame.questions[cGame.questionIndex]+".txt",cGame.questions[cGame.questionIndex]);
                        break;
                    case 3:
                        cGame.clearKeys();
                        setState((byte)5);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.redrawText = true;
                        cGame.redrawHud = true;
                        cGame.redrawRightButton = true;
                        cGame.lastTimerDraw += 1000;
                        cGame.drawImageOrFill(g,2,null,null,-1);
                        break;
                    default:
                        break;
                }
                cGame.redrawPlay = true;
                switch(cGame.pollKey())
                {
                    case -6:
                        cGame.playMusic(2);
                        cGame.pushScreen((byte)8);
                        return;
                    // With only two options, every move clamps to 0 or 1: UP and LEFT lead to 0,
                    // DOWN and RIGHT to 1.
                    case Canvas.UP: case Canvas.KEY_NUM2:
                        cGame.selection--;
                        if (cGame.selection < 0) { cGame.selection = 0; }
                        else { cGame.redrawText = true; }
                        cGame.needsRedraw = true;
                        break;
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        cGame.selection -= 2;
                        if (cGame.selection < 0) { cGame.selection = 0; }
                        cGame.redrawText = true; cGame.needsRedraw = true;
                        break;
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        cGame.selection += 2;
                        if (cGame.selection >= cGame.options.length) { cGame.selection = (byte)(cGame.options.length-1); }
                        cGame.redrawText = true; cGame.needsRedraw = true;
                        break;
                    case Canvas.DOWN: case Canvas.KEY_NUM8:
                        cGame.selection++;
                        if (cGame.selection >= cGame.options.length) { cGame.selection = (byte)(cGame.options.length-1); break; }
                        cGame.redrawText = true;
                        break;
                    case Canvas.FIRE: case Canvas.KEY_NUM5:
                        // targetIndex holds the number after ';' in the statement, so the option
                        // values 0 and 1 are compared with it directly.
                        if (cGame.options[cGame.selection] == this.targetIndex) { setState((byte)6); return; }
                        setState((byte)7);
                        return;
                    default:
                        break;
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    cGame.objects[0].update();
                    cGame.objects[0].draw(g);
                }
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    cGame.redrawRightButton = true;
                    // grow is how much loadText enlarged the panel beyond its base height of 36.
                    int grow = cGame.textArea.y-36;
                    if (cGame.textArea.y-36 == 0)
                    {
                        cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,16705279);
                        cGame.fillArea(g,cGame.playArea.x-2,2,0,132,false,13195799);
                    }
                    else
                    {
                        cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y+grow,0,132,false,16708325);
                        cGame.fillArea(g,cGame.playArea.x-2,2,0,132,false,13195799);
                    }
                    short top = cGame.textArea.x;
                    int barY = cGame.textArea.x+cGame.textArea.y-23-1-2;
                    cGame.drawImage(g,39,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,5,null,null,-1);
                    cGame.drawMode = 0;
                    short textHeight = cGame.drawWrappedText(false,null,cGame.text,46,0,84,(byte)10,(byte)0,null,null,(byte)3);
                    // The statement is measured first. In a grown panel it starts grow px above
                    // the 23 px band. Otherwise it is centred in the band, so 12 px of text gets
                    // an offset of (23-12)/2 = 5.
                    cGame.drawWrappedText(true,g,cGame.text,46,cGame.textArea.x+cGame.textArea.y-23+(grow > 0 ? -grow : (23-textHeight)/2),84,(byte)10,(byte)0,null,null,(byte)3);
                    cGame.drawMode = -1;
                    for (int i = 0; i < cGame.options.length; i++)
                    {
                        // The two option buttons sit at x 10 and x 66, along the top of the text
                        // panel.
                        int x = i == 0 ? 10 : 66;
                        cGame.drawMenuItem(true,g,cGame.getText(2,cGame.currentScreen,3+cGame.options[i],-1),(byte)10,-1,13,-1,-1,85,12,x,top,17,(byte)(cGame.selection==i?11:-1),(byte)-1,null,null,-1);
                    }
                }
                break;
            case 6: case 7: case 8:
                showFeedback(g,(short)500,true,true); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Parses one passage from rd2.bin (entry difficulty*10+index). The part before '}' becomes
     * text, the prompt shown during play. After it, tokens end at ' ' or '&'. Each token's first
     * character is a group digit, or '#' for no group, and the rest is the word. The words are
     * laid out in lines under 130 px wide as text objects starting below the play area.
     */
    public final void loadWordCards(String resource, int index) throws Exception
    {
        try
        {
            if (cGame.objects != null)
            {
                for (int i = 0; i < cGame.objects.length; i++) { cGame.objects[i].release(); cGame.objects[i] = null; }
                cGame.objects = null;
            }
            System.gc();
        }
        catch(Exception x) { }
        String sentence = "";
        cGame.text = new String("");
        Vector phrases = new Vector();
        String target = null;
        boolean started = false;
        char chars[] = readResourceEntry("/res/rd2.bin",cGame.difficulty*10+index).toCharArray();
        for (int ix = 0; ix < chars.length; ix++)
        {
            char c;
            switch(c = chars[ix])
            {
                case ' ': case '&':
                    if (started)
                    {
                        // The marker character is left out of the sentence used for measuring, but
                        // the full token is kept for the layout below.
                        sentence = sentence+cGame.text.substring(1,cGame.text.length());
                        if (c == ' ') { sentence = sentence+" "; }
                        phrases.addElement(new String(cGame.text));
                        cGame.text = "";
                        break;
                    }
                    // Before '}', spaces are kept in the prompt and '&' is dropped.
                    if (c == ' ') { cGame.text = cGame.text+c; }
                    break;
                // '}' closes the prompt. Everything read after it is a word token.
                case '}':
                    target = new String(cGame.text);
                    cGame.text = "";
                    started = true;
                    break;
                default:
                    cGame.text = cGame.text+c;
                    break;
            }
        }
        int areaHeight = 24+(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight())+3;
        int areaTop = 176-areaHeight;
        if (cGame.textArea == null) { cGame.textArea = new Point2D(areaTop,areaHeight); }
        else { cGame.textArea.set(44,29); }
        int playHeight = 176-(cGame.textArea.y+48);
        if (cGame.playArea == null) { cGame.playArea = new Point2D(48,playHeight); }
        else { cGame.playArea.set(72,90); }
        short top = cGame.playArea.x;
        short height = cGame.playArea.y;
        byte font = cGame.mapFontCode((byte)10);
        byte lineHeight = cGame.getLineHeight(font);
        short sentenceHeight = cGame.drawWrappedText(false,null,sentence,0,0,130,font,(byte)-1,null,null,(byte)3);
        System.gc();
        int lineOffset = 0;
        int objectIndex = 0;
        cGame.drawMode = 0;
        cGame.objects = new cObject[phrases.size()];
        while (phrases.size() > 0)
        {
            int pos = 0;
            // Fills one line while width remains. Widths 50, 50 and 40 put words at x 1 and 51;
            // then 140 passes 130, so the third word starts the next line at x 1, lineHeight+6
            // lower. A word 130 px or wider, with its space, would never fit, so every word must
            // be narrower.
            while (pos < 130 && phrases.size() > 0)
            {
                String word = (String)phrases.elementAt(0);
                // group stays -1 for a '#' token. A digit puts the word in that group.
                int group = -1;
                if (!word.substring(0,1).equals("#"))
                { group = Integer.parseInt(word.substring(0,1)); }
                String shown = new String(word.substring(1,word.length()));
                int width = cGame.textWidth(shown+" ",font);
                if ((pos += width) < 130)
                {
                    cGame.objects[objectIndex] = new cObject();
                    cGame.objects[objectIndex].init((byte)-1,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
                    // Line n of the words starts n*(lineHeight+6) px below the bottom of the play
                    // area. The measured height of the whole sentence is passed to every object.
                    cGame.objects[objectIndex].initMoveText(shown,font,(byte)-1,-1,1,top+2,131,top+height-2,1+(pos-width),top+height+lineOffset,4+2*cGame.difficulty,sentenceHeight,group);
                    objectIndex++;
                    phrases.removeElementAt(0);
                }
            }
            lineOffset += lineHeight+6;
        }
        cGame.drawMode = -1;
        cGame.text = new String(target);
        System.gc();
    }

    /**
     * Word hunt. One passage from loadWordCards serves the whole session, and the player points at
     * words and presses KEY_NUM5. Hitting an object whose finished value is 0 or more marks every
     * object with that same value and counts as right. Hitting any other object under the cursor
     * counts as wrong.
     */
    public final void runTypeScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(36);
                        cGame.loadImage(39);
                        loadResource("/res/rd2.bin");
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(72,90); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(44,29); }
                        cGame.needsRedraw = true; break;
                    case 3:
                        cGame.needsRedraw = true;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        // selection picks one of 10 passages. questionIndex starts at 0 and moves
                        // on only after a right hit.
                        cGame.questionIndex = 0; cGame.selection = (byte)cGame.random(10);
                        loadWordCards("/res/rd2/"+""+cGame.difficulty+"/"+cGame.selection+".txt",cGame.selection);
                        handleTips(g,(byte)0);
                        break;
                    case 4:
                        cGame.loadImage(23);
                        cGame.cursor = new Point2D(66,cGame.playArea.x+cGame.playArea.y/2);
                        // cursorSize is half the pointer image, plus 1 px vertically, and it keeps
                        // the image inside the play area.
                        cGame.cursorSize = new Point2D(cGame.images[23].getWidth()/2,cGame.images[23].getHeight()/2+1);
                        break;
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 15*(4-difficulty) seconds.
                        cGame.timeLeft = ((2-cGame.difficulty)*15+30)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3: case 4:
                            cGame.drawProgressBar(g,4,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        // Only a right hit moves the index on and shifts every object's offsetY by
                        // the same FloatInt.
                        if (cGame.prevState == 6)
                        {
                            cGame.questionIndex++;
                            FloatInt boost = new FloatInt(3,-1);
                            for (int i = 0; i < cGame.objects.length; i++) { cGame.objects[i].offsetY.shift(boost); }
                        }
                        // A wrong hit (prevState 7) costs 5 seconds of the clock, in addition to
                        // the 50 points showFeedback takes.
                        if (cGame.prevState == 7) { cGame.timeLeft -= 5000; }
                        break;
                    case 2:
                        setState((byte)5);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.redrawText = true;
                        cGame.redrawHud = true;
                        cGame.lastTimerDraw += 1000;
                        cGame.drawImageOrFill(g,2,null,null,-1);
                        break;
                    default:
                        break;
                }
                cGame.redrawPlay = true;
                switch(cGame.heldKey)
                {
                    case -6:
                        cGame.playMusic(2);
                        cGame.pushScreen((byte)8);
                        return;
                    case Canvas.UP: case Canvas.KEY_NUM2:
                        cGame.cursor.y -= 5;
                        if (cGame.playArea.x+cGame.cursorSize.y > cGame.cursor.y) { cGame.cursor.y = (short)(cGame.playArea.x+cGame.cursorSize.y); }
                        break;
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        cGame.cursor.x -= 5;
                        if (cGame.cursorSize.x > cGame.cursor.x) { cGame.cursor.x = cGame.cursorSize.x; }
                        break;
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        cGame.cursor.x += 5;
                        if (132-cGame.cursorSize.x < cGame.cursor.x) { cGame.cursor.x = (short)(132-cGame.cursorSize.x); }
                        break;
                    case Canvas.DOWN: case Canvas.KEY_NUM8:
                        cGame.cursor.y += 5;
                        if (cGame.playArea.x+cGame.playArea.y-cGame.cursorSize.y < cGame.cursor.y) { cGame.cursor.y = (short)(cGame.playArea.x+cGame.playArea.y-cGame.cursorSize.y); }
                        break;
                    case Canvas.KEY_NUM5:
                        // Only objects under the cursor whose color still equals 16777215 respond.
                        // Every such object is checked, not just the first one.
                        for (int i = 0; i < cGame.objects.length; i++)
                        {
                            if (cGame.objects[i].containsPoint(cGame.cursor) && cGame.objects[i].color == 16777215)
                            {
                                if (cGame.objects[i].finished >= 0)
                                {
                                    // Mark every word of the hit group as found
                                    cGame.objects[i].paintImage(8847202);
                                    byte group = cGame.objects[i].finished;
                                    cGame.objects[i].finished = -1;
                                    for (int j = 0; j < cGame.objects.length; j++)
                                    {
                                        if (group == cGame.objects[j].finished)
                                        {
                                            cGame.objects[j].finished = -1;
                                            cGame.objects[j].paintImage(8847202);
                                        }
                                    }
                                    setState((byte)6);
                                }
                                else
                                {
                                    cGame.objects[i].paintImage(13325076);
                                    setState((byte)7);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    for (int i = 0; i < cGame.objects.length; i++)
                    {
                        cGame.objects[i].update();
                        cGame.objects[i].draw(g);
                    }
                    cGame.drawImage(g,23,cGame.cursor.x-cGame.cursorSize.x,cGame.cursor.y-cGame.cursorSize.y,-1,null,null,-1);
                    short top = cGame.playArea.x;
                    cGame.drawImage(g,39,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,6,null,null,-1);
                }
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    cGame.redrawRightButton = true;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,16705279);
                    cGame.fillArea(g,cGame.playArea.x-2,2,0,132,false,13195799);
                    int barY = cGame.textArea.x+cGame.textArea.y-23-1;
                    cGame.drawImage(g,39,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,5,null,null,-1);
                    // A prompt narrower than 82 px in font 9 is centred in 90 px from x 40. Longer
                    // prompts wrap in font 10 at x 48.
                    if (0 < 82-cGame.textWidth(cGame.text,cGame.mapFontCode((byte)9)))
                    {
                        cGame.drawStyledText(g,cGame.text,40+(90-cGame.textWidth(cGame.text,cGame.mapFontCode((byte)9)))/2,cGame.textArea.x+(cGame.textArea.y/2-cGame.getLineHeight(cGame.mapFontCode((byte)9))/2),(byte)9,-1,null,null,-1);
                        return;
                    }
                    cGame.drawWrappedText(true,g,cGame.text,48,cGame.textArea.x+cGame.textArea.y-23,82,(byte)10,(byte)0,null,null,(byte)1);
                    return;
                }
                break;
            case 6:
                showFeedback(g,(short)500,true,true); return;
            case 7: case 8:
                showFeedback(g,(short)500,true,false); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one counting question from rd3.bin (entry difficulty*5+index). Part 0 is the passage
     * and part 1 lists pairs that can be swapped. A random number of pairs is swapped into the
     * passage, and words[0] gets the number of pairs left unchanged, which is the expected digit.
     */
    public final void loadSubstitutionText(String resource, int index) throws Exception
    {
        cGame.text = new String("");
        Vector parts = new Vector();
        char chars[] = readResourceEntry("/res/rd3.bin",cGame.difficulty*5+index).toCharArray();
        for (int ix = 0; ix < chars.length; ix++)
        {
            if (chars[ix] == '&') { parts.addElement(new String(cGame.text)); cGame.text = ""; }
            else { cGame.text = cGame.text+chars[ix]; }
        }
        int areaHeight = 36+(cGame.images[19]==null?cGame.fontHeight:cGame.images[19].getHeight())+5;
        int areaTop = 176-areaHeight;
        if (cGame.textArea == null) { cGame.textArea = new Point2D(areaTop,areaHeight); }
        else { cGame.textArea.set(44,29); }
        int playHeight = 176-(cGame.textArea.y+48);
        if (cGame.playArea == null) { cGame.playArea = new Point2D(48,playHeight); }
        else { cGame.playArea.set(72,90); }
        short top = cGame.playArea.x;
        short height = cGame.playArea.y;
        if (cGame.objects != null) { cGame.objects[0].release(); } else { cGame.objects = new cObject[1]; cGame.objects[0] = new cObject(); }
        String passage = (String)parts.elementAt(0);
        String spec = (String)parts.elementAt(1);
        if (cGame.words == null) { cGame.words = new String[1]; }
        // The first spec character is the pair count, so a spec holds at most 9 pairs and the
        // answer is always a single digit.
        cGame.words[0] = new String(spec.substring(0,1));
        // Spec lists "original,replacement;" pairs after the pair count
        byte pairCount = (byte)Integer.parseInt(cGame.words[0]);
        String[][] pairs = new String[pairCount][2];
        String rest = spec.substring(1,spec.length());
        for (int i = 0; i < pairCount; i++)
        {
            pairs[i][0] = new String(rest.substring(0,rest.indexOf(",")));
            pairs[i][1] = new String(rest.substring(rest.indexOf(",")+1,rest.indexOf(";")));
            // rest is advanced after every pair except the last, so the final pair needs its ';'
            // but nothing after it.
            if (i < pairCount-1) { rest = rest.substring(rest.indexOf(";")+1,rest.length()); }
        }
        // For example, 4 pairs with random(4) giving 1 change makes the answer "3".
        byte changes = (byte)cGame.random(pairCount);
        cGame.words[0] = new String(""+(pairCount-changes));
        Vector pool = new Vector();
        for (int i = 0; i < pairCount; i++) { pool.addElement(new Integer(i)); }
        for (int i = 0; i < changes; i++)
        {
            int pick = cGame.random(pool.size());
            byte pair = (byte)((Integer)pool.elementAt(pick)).intValue();
            pool.removeElementAt(pick);
            // Each change replaces the first occurrence of the original in the passage as it
            // stands after earlier changes. The original must be present, or indexOf returns -1
            // and substring throws.
            String before = passage.substring(0,passage.indexOf(pairs[pair][0]));
            String after = passage.substring(passage.indexOf(pairs[pair][0])+pairs[pair][0].length(),passage.length());
            passage = before+pairs[pair][1]+after;
        }
        cGame.drawMode = 0;
        cGame.objects[0].init((byte)-1,(byte)0,-1,-1,-1,(byte)-1,(byte)-1,(byte)-1);
        cGame.objects[0].initFlyText(passage,cGame.mapFontCode((byte)10),(byte)3,126,1,top+2,131,top+height-2,3,5+2*cGame.difficulty);
        cGame.drawMode = -1;
        parts.removeAllElements();
        System.gc();
    }

    /**
     * Counting game. objects[0] shows the altered passage, and a single digit key gives the
     * answer, which is judged at once against words[0].
     */
    public final void runDigitScreen(Graphics g) throws Exception
    {
        switch(cGame.state)
        {
            case 0:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.loadImage(42); cGame.needsRedraw = true; break;
                    case 2:
                        cGame.counter = 0;
                        cGame.releaseMenuImages(false);
                        cGame.loadImage(36);
                        cGame.loadImage(39);
                        loadResource("/res/rd3.bin");
                        if (cGame.playArea==null) { cGame.playArea = new Point2D(72,90); }
                        if (cGame.textArea==null) { cGame.textArea = new Point2D(44,29); }
                        cGame.needsRedraw = true; break;
                    case 3:
                    {
                        cGame.needsRedraw = true;
                        cGame.questionCount = 5;
                        cGame.results = new byte[cGame.questionCount]; for (int i = 0; i < cGame.questionCount; i++) { cGame.results[i] = -1; }
                        Vector pool = new Vector(); for (int i = 0; i < 5; i++) { pool.addElement(new Integer(i)); }
                        cGame.questions = new short[cGame.questionCount];
                        for (int i = 0; i < cGame.questionCount; i++) { int pick = cGame.random(pool.size()); cGame.questions[i] = (byte)((Integer)pool.elementAt(pick)).intValue(); pool.removeElementAt(pick); }
                        cGame.questionIndex = -1; cGame.selection = 0;
                        handleTips(g,(byte)0);
                        break;
                    }
                    default:
                        cGame.releaseImage(42); System.gc(); cGame.loadImage(20);
                        cGame.score = 0;
                        // The time budget is 50*(4-difficulty) seconds.
                        cGame.timeLeft = ((2-cGame.difficulty)*50+100)*1000;
                        cGame.lastTimerDraw = cGame.timeLeft+1000;
                        setState((byte)1);
                        break;
                }
                if (cGame.needsRedraw)
                {
                    cGame.needsRedraw = false;
                    switch(cGame.step)
                    {
                        case 1: case 2: case 3:
                            cGame.drawProgressBar(g,3,0,true,cGame.getText(1,0,-1,-1)); return;
                        default:
                            return;
                    }
                }
                break;
            case 1:
                runIntro(g); return;
            case 2: case 3:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    case 2: cGame.releaseImage(26); System.gc(); setState((byte)4); break;
                    default: break;
                }
                return;
            case 4:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.questionIndex++;
                        break;
                    case 2:
                        loadSubstitutionText("/res/rd3/"+""+cGame.difficulty+"/"+cGame.questions[cGame.questionIndex]+".txt",cGame.questions[cGame.questionIndex]);
                        // loadSubstitutionText used text as its parse buffer, so it is cleared
                        // here to leave the answer box empty.
                        cGame.text = "";
                        break;
                    case 3:
                        cGame.clearKeys();
                        setState((byte)5);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (cGame.step < 10) { cGame.step++; }
                switch(cGame.step)
                {
                    case 1:
                        cGame.redrawPlay = true;
                        cGame.redrawText = true;
                        cGame.redrawHud = true;
                        cGame.lastTimerDraw += 1000;
                        cGame.drawImageOrFill(g,2,null,null,-1);
                        break;
                    default:
                    {
                        cGame.redrawPlay = true;
                        int key;
                        switch(key = cGame.pollKey())
                        {
                            case -6:
                                cGame.playMusic(2);
                                cGame.pushScreen((byte)8);
                                return;
                            case Canvas.KEY_NUM0: case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4:
                            case Canvas.KEY_NUM5: case Canvas.KEY_NUM6: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                                // One key is the whole answer: "3" against words[0] "3" goes to
                                // state 6, and any other digit to state 7.
                                cGame.text = ""+(key-48);
                                if (cGame.text.equals(cGame.words[0])) { setState((byte)6); }
                                else { setState((byte)7); }
                                cGame.redrawText = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
                tickTimer(g);
                drawPending(g);
                if (cGame.redrawPlay)
                {
                    cGame.redrawPlay = false;
                    cGame.fillArea(g,cGame.playArea.x,cGame.playArea.y-1,0,132,false,16777215);
                    cGame.objects[0].update();
                    cGame.objects[0].draw(g);
                    short top = cGame.playArea.x;
                    cGame.drawImage(g,39,2,top,1,null,null,-1);
                    cGame.drawImage(g,3,19,top-1,6,null,null,-1);
                }
                if (cGame.redrawText)
                {
                    cGame.redrawText = false;
                    cGame.redrawRightButton = true;
                    cGame.fillArea(g,cGame.textArea.x,cGame.textArea.y,0,132,false,16705279);
                    cGame.fillArea(g,cGame.playArea.x-2,2,0,132,false,13195799);
                    int barY = cGame.textArea.x+cGame.textArea.y-23-1;
                    cGame.drawImage(g,39,2,barY,0,null,null,-1);
                    cGame.drawImage(g,3,19,barY-1-1,9,null,null,-1);
                    // The prompt is measured at 68 px wide and then centred in the 23 px band
                    // above the panel's bottom.
                    short promptHeight = cGame.drawWrappedText(false,null,cGame.getText(2,cGame.currentScreen,3,-1),46,0,68,(byte)10,(byte)0,null,null,(byte)1);
                    cGame.drawWrappedText(true,g,cGame.getText(2,cGame.currentScreen,3,-1),46,cGame.textArea.x+cGame.textArea.y-23+(23-promptHeight)/2,68,(byte)10,(byte)0,null,null,(byte)1);
                    // Answer box with the typed digit
                    g.setClip(cGame.offsetX,cGame.offsetY,132,176);
                    // The answer box is a 15×17 block at x 114 in that band. A 12 px underline
                    // sits 14 px below the band top, and the typed digit is drawn just above it.
                    g.setColor(0);
                    g.fillRect(cGame.offsetX+114,cGame.offsetY+cGame.textArea.x+cGame.textArea.y-23,15,17);
                    g.setColor(16777215);
                    int lineY = cGame.textArea.x+cGame.textArea.y-23+14;
                    g.drawRect(cGame.offsetX+115,cGame.offsetY+lineY,12,1);
                    cGame.drawStyledText(g,cGame.text,117,lineY-1-cGame.getLineHeight(cGame.mapFontCode((byte)8)),(byte)8,-1,null,null,-1);
                    return;
                }
                break;
            case 6: case 7: case 8:
                showFeedback(g,(short)500,true,true); return;
            case 9:
                handleFinish(g);
                return;
            case 10: case 11:
                drawResult(g);
                break;
            default:
                break;
        }
    }
}
