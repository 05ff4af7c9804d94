/*
 * Keeps the static state and drawing code for an in-level heads-up display: label strings,
 * animated meters, two sliding message slots, per-player scores with a rank order, a countdown or
 * hit counter, and in mode 1 a bonus gauge that adds time. loadLabels must run after
 * LevelScene.playerCount is set and before reset, setFonts or any draw call, because it allocates
 * the slot arrays and creates the meters they use. Each frame the caller runs update, which
 * returns 1 when the level ends, and then drawHud. addScore feeds scores, ranks and the bonus
 * gauge. release drops the meters and releases every Animator made through createMeter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameHud {
    private static BitmapFont font;
    public static BitmapFont bigFont;
    private static boolean[] slotActive;
    private static String[] slotText;
    private static int[] slotTimer;
    public static int[] scores;
    private static int[] bestScores;
    /**
     * Player indices into scores, ordered by sortRanks so rank[0] holds the highest scorer.
     */
    private static int[] rank;
    public static int level;
    public static int pendingBonus;
    public static int timeLeft;
    public static Animator scoreBar;
    private static Animator timeBar;
    private static Animator panel;
    private static Animator comboBar;
    private static Animator sparkle;
    public static Animator primaryMeter;
    private static Animator secondaryMeter;
    private static Animator meterOne;
    private static Animator meterTwo;
    public static String[] labels;
    private static Animator progressBar;
    private static boolean warningShown;
    private static int hitCount;
    public static boolean pendingHit;
    private static Animator bonusGauge;
    private static int panelX;
    private static int panelY;
    private static int bonusTimer;
    private static int lastGain;
    private static int consecutiveHits;
    private static int bonusReady;
    public static boolean leftMeterVisible;
    public static boolean rightMeterVisible;
    private static int[] slotState;
    /**
     * Milliseconds left on a rank-change delay; sortRanks sets it to 600 on any swap and update
     * counts it down to 0.
     */
    private static int cooldown = 0;
    public static int bonusProgress;
    private static String bonusText;
    public static int bonusTarget;
    private static boolean animating;
    private static int startX;
    private static int startY;
    private static int currentX;
    private static int currentY;
    private static int endX;
    private static int endY;
    private static int duration;
    private static int elapsed;
    private static Scroller shaker;
    private static Vector allMeters;
    private static int idleTicks = 0;
    private static int startOffset;
    private static Scroller scroller = new Scroller();

    static {
        new Scroller();
    }
    
    public static void loadLabels() {
        // Every index 0 to 21 is assigned below, so drawing code can read any entry without a null
        // check.
        labels = new String[22];
        labels[0] = GameCanvas.readString(2);
        labels[1] = GameCanvas.readString(3);
        labels[2] = GameCanvas.readString(4);
        labels[3] = GameCanvas.readString(5);
        labels[9] = GameCanvas.readString(10);
        labels[13] = GameCanvas.readString(196615);
        labels[14] = GameCanvas.readString(196616);
        labels[15] = GameCanvas.readString(196617);
        labels[16] = GameCanvas.readString(196618);
        labels[20] = GameCanvas.readString(18);
        labels[21] = GameCanvas.readString(19);
        // Message slot arrays are sized by player count, but drawSlot and showMessage use indices
        // 0 and 1 directly. Mode 0 draws slot 1, so it needs at least two players.
        slotActive = new boolean[LevelScene.playerCount];
        slotText = new String[LevelScene.playerCount];
        slotTimer = new int[LevelScene.playerCount];
        slotState = new int[LevelScene.playerCount];
        labels[4] = "TID Deleted";
        labels[5] = "TID Deleted";
        labels[6] = "TID Deleted";
        labels[7] = GameCanvas.readString(8);
        labels[8] = GameCanvas.readString(9);
        labels[10] = GameCanvas.readString(6);
        labels[11] = GameCanvas.readString(11);
        labels[12] = GameCanvas.readString(12);
        labels[17] = GameCanvas.readString(13);
        labels[18] = GameCanvas.readString(14);
        labels[19] = GameCanvas.readString(31);
        GameCanvas.readString(31);
        // These three survive repeated loadLabels calls and are rebuilt only after release has set
        // scoreBar to null. The meters below are made again on every call, and each one is added
        // to allMeters.
        if (scoreBar == null) {
            scoreBar = createMeter(524323, true);
            timeBar = createMeter(524325, true);
            panel = createMeter(524324, true);
        }
        sparkle = createMeter(655390, true);
        comboBar = createMeter(524332, true);
        createMeter(524329, true);
        createMeter(524328, true);
        meterOne = createMeter(524326, true);
        meterTwo = createMeter(524327, true);
        assignMeters();
        progressBar = createMeter(524337, true);
        if (GameScreen.mode == 1) {
            // The bonus gauge exists only in mode 1, and every later use of bonusGauge sits behind
            // the same mode check.
            bonusGauge = createMeter(720898, true);
        }
    }
    
    public static void assignMeters() {
        primaryMeter = meterOne;
        secondaryMeter = meterTwo;
    }
    
    /**
     * Requires loadLabels first, since it drives meters and slot arrays that loadLabels creates.
     */
    public static void reset() {
        consecutiveHits = 0;
        bonusReady = 0;
        timeBar.setFrame(0, 1, true);
        scoreBar.setFrame(0, -1, true);
        comboBar.setFrame(0, 1, true);
        primaryMeter.setFrame(0, -1, true);
        secondaryMeter.setFrame(0, -1, true);
        progressBar.setFrame(0, -1, true);
        hitCount = 0;
        pendingHit = false;
        if (scores == null) {
            scores = new int[4];
            bestScores = new int[4];
            rank = new int[4];
        }
        cooldown = 0;
        scores[0] = 0;
        bestScores[0] = 0;
        scores[1] = 0;
        bestScores[1] = 0;
        scores[2] = 0;
        bestScores[2] = 0;
        scores[3] = 0;
        bestScores[3] = 0;
        // Starts rank as {3,2,1,0}. With all scores at zero, sortRanks finds no strictly greater
        // neighbour, so the order and a zero cooldown are kept.
        for (int i = 0; i < 4; i++) {
            rank[i] = 4 - i - 1;
        }
        sortRanks(); // sort rank array
        for (int i = 0; i < LevelScene.playerCount; i++) {
            slotActive[i] = false;
        }
        timeLeft = 0;
        scoreBar.reset(0);
        warningShown = false;
        if (GameScreen.mode == 1) {
            bonusProgress = 0;
            bonusTarget = 0;
            // The 30 put into this text matches the 30 * 1000 ms that update adds to timeLeft when
            // the gauge fills.
            bonusText = GameCanvas.substituteArgs(GameCanvas.readString(17), new String[] { "30" });
            bonusGauge.advanceOnce(0);
            animating = false;
            shaker = new Scroller();
        }
        // Clear screen particles
        Particles.clear();
    }
    
    /**
     * Advances all HUD timers by delta milliseconds. Returns 1 when the level should end (time has
     * run out, or the hit target has been reached) and -1 otherwise. When frozen is true the
     * countdown does not run, but slots, meters and the gauge still advance.
     */
    public static int update(int delta, boolean frozen) {
        int action = -1;
        for (int idx = 0; idx < LevelScene.playerCount; idx++) {
            if (slotActive[idx]) {
                slotTimer[idx] += delta;
                // 2100 ms equals drawSlot's 300 ms slide-in, hold until 1800 and 300 ms slide-out,
                // so a slot is switched off just as its card leaves the screen.
                if (slotTimer[idx] > 2100) {
                    slotActive[idx] = false;
                }
            }
        }
        // bonusTimer is set to 1000 by addScore and read by formatScore to roll the displayed
        // score up to its true value.
        if (bonusTimer > 0) {
            bonusTimer -= delta;
        }
        // Level types 0 and 1 count hits instead of time. All other types run a countdown whose
        // limit, in ms, is levelData[level][1].
        if (!frozen && Constants.levelData[level][0] != 0 && Constants.levelData[level][0] != 1) {
            // In mode 1 the clock pauses while player 0 shows a popup or is in state 7.
            if (GameScreen.mode != 1 || (!LevelScene.players[0].popupVisible && LevelScene.players[0].state != 7)) {
                timeLeft -= delta;
            }
            if (timeLeft < 0) {
                timeLeft = 0;
            } else if (timeLeft < 15000) {
                if (!warningShown) {
                    showMessage(labels[7], 0);
                    warningShown = true;
                }
                scoreBar.advance(delta);
            }
            timeBar.advance(delta);
        }
        if (primaryMeter != null) {
            primaryMeter.advance(delta);
        }
        if ((cooldown -= delta) < 0) {
            cooldown = 0;
        }
        if (secondaryMeter != null) {
            secondaryMeter.advance(delta);
        }
        if (GameScreen.mode == 1) {
            if (animating) {
                try {
                    Thread.sleep(100L);
                } catch (final Exception ex) {
                }
                // Elapsed is clamped to duration before interpolating, so the last frame lands
                // exactly on the end point. For example, with startX 20, endX 120 and elapsed 750
                // of 1500, currentX is 70.
                if ((elapsed += delta) > duration) {
                    elapsed = duration;
                    animating = false;
                }
                currentX = startX + (endX - startX) * elapsed / duration;
                currentY = startY + (endY - startY) * elapsed / duration;
            }
            int gaugeTime;
            // Gauge time 0 to 2000 is the fill level. At 2000 or more it plays on past full to the
            // end of its animation, then resets to empty and clears bonusTarget and bonusProgress.
            if ((gaugeTime = bonusGauge.getTime()) >= 2000) {
                if (gaugeTime + delta >= bonusGauge.getDuration()) {
                    bonusTarget = 0;
                    bonusGauge.advanceOnce(bonusTarget);
                    bonusProgress = 0;
                }
                else {
                    bonusGauge.advanceOnce(gaugeTime + delta);
                }
            }
            else if (bonusTarget > gaugeTime) {
                int nextTime;
                if (bonusTarget - gaugeTime < delta) {
                    nextTime = gaugeTime + (bonusTarget - gaugeTime);
                }
                else {
                    nextTime = gaugeTime + delta;
                }
                // Reaching full adds 30 s per bonusReady, which addScore only ever sets to 1,
                // capped at the level limit. It then starts the bonus text flying from the gauge
                // to the panel centre.
                if (nextTime >= 2000) {
                    timeLeft += bonusReady * 30 * 1000;
                    bonusReady = 0;
                    if (timeLeft > Constants.levelData[level][1]) {
                        timeLeft = Constants.levelData[level][1];
                    }
                    animating = true;
                    CellItem frame = bonusGauge.getFrame(1);
                    startX = frame.x;
                    startY = GameCanvas.getScreenHeight() - bonusGauge.getFrame(1).y;
                    currentX = startX;
                    currentY = startY;
                    endX = (GameCanvas.getScreenWidth() + panel.getOffsetX()) / 2;
                    endY = panel.getOffsetY() / 2;
                    elapsed = 0;
                    duration = 1500;
                    // The shake amount is half the horizontal travel, and the shake runs for the
                    // same 1500 ms as the flight.
                    shaker.start((endX - startX) * 50 / 100, duration, true, 3);
                    Particles.clear();
                    frame = bonusGauge.getFrame(1);
                    final int burstX = frame.x;
                    // The burst point is found from the gauge frames because drawHud draws the
                    // gauge anchored to the bottom of the screen at height minus frame 0's y.
                    int burstY = GameCanvas.getScreenHeight() - bonusGauge.getFrame(0).y + frame.y + (frame.height >> 1);
                    int particle;
                    for (particle = 0; particle < 24; ++particle) {
                        Particles.spawn(sparkle, burstX, burstY, Geometry.random(2000) - 1000, -3000 - Geometry.random(500), 0, 10 + Geometry.random(10));
                    }
                }
                bonusGauge.advanceOnce(nextTime);
            }
        }
        if (Constants.levelData[level][0] != 0 && Constants.levelData[level][0] != 1) {
            if (timeLeft == 0) {
                action = 1;
            }
        }
        else if (pendingHit) {
            pendingHit = false;
            ++hitCount;
            --timeLeft;
            if (hitCount > Constants.levelData[level][1] - 1) {
                action = 1;
                --hitCount;
            }
        }
        Particles.update(delta);
        return action;
    }
    
    /**
     * Lays out the top of the screen. Mode 0 places the two players' card icons at opposite
     * corners, 3/5 of an icon span in. Mode 1 instead puts labels[20] and labels[21] at the top
     * left and right. Score text, the timer panel, message slots, the bonus text and particles
     * follow.
     */
    public static void drawHud(Graphics graphics, int width, int height) {
        int iconTop;
        int iconLeft;
        int labelX;
        int labelY;
        if (GameScreen.mode == 0) {
            iconTop = GameScreen.icons[GameController.cardOrder[GameController.playOrder[0]]].getSpanY() * 3 / 5;
            iconLeft = GameScreen.icons[GameController.cardOrder[GameController.playOrder[0]]].getSpanX() * 3 / 5;
            int rowY = iconTop;
            int colX = iconLeft;
            GameScreen.icons[GameController.cardOrder[GameController.playOrder[0]]].draw(graphics, colX, rowY);
            labelX = colX - GameScreen.icons[GameController.cardOrder[GameController.playOrder[0]]].getSpanX() / 2;
            labelY = rowY + GameScreen.icons[GameController.cardOrder[GameController.playOrder[0]]].getSpanY() / 2;
        }
        else {
            iconTop = bigFont.getHeight() >> 2;
            iconLeft = bigFont.getHeight() / 2;
            int rowY = iconTop;
            labelX = iconLeft;
            bigFont.drawString(graphics, labels[20], labelX, rowY, Graphics.TOP | Graphics.LEFT);
            bigFont.drawString(graphics, labels[21], width - labelX, rowY, Graphics.TOP | Graphics.RIGHT);
            labelY = rowY + bigFont.getHeight();
        }
        // Scores are shown only in level type 3. In mode 1 the right side shows the free-play
        // best, without the roll-up.
        switch (Constants.levelData[level][0]) {
            case 3:
                bigFont.drawString(graphics, formatScore(scores[0], true), labelX, labelY, Graphics.TOP | Graphics.LEFT);
                if (GameScreen.mode == 1) {
                    bigFont.drawString(graphics, formatScore(GameController.freePlayBest, false), width - labelX, labelY, Graphics.TOP | Graphics.RIGHT);
                }
                break;
        }
        final int screenWidth = GameCanvas.getScreenWidth();
        final int screenHeight = GameCanvas.getScreenHeight();
        // The panel sits at 48% of the screen width plus the panel's x offset. panelY comes from
        // the entry scroll in advance.
        panelX = (screenWidth + panel.getOffsetX()) * 48 / 100;
        if (Constants.levelData[level][0] != 0 && Constants.levelData[level][0] != 1) {
            panel.draw(graphics, panelX, panelY);
            final int spanX = timeBar.getSpanX();
            // The clip width is proportional to the time left and anchored to the bar's right
            // edge, so the bar shrinks from the left. For example, spanX 100, limit 60000 and
            // timeLeft 30000 give a width of 51. The +1 keeps the clip at least one pixel wide
            // when time reaches 0.
            final int clipW = timeLeft * spanX / Constants.levelData[level][1] + 1;
            graphics.setClip(panelX - timeBar.getOffsetX() + spanX - clipW, 0, clipW, screenHeight);
            if (GameScreen.phase <= 3) {
                // The bar's animation frame also follows elapsed time, as a fraction of its own
                // duration.
                timeBar.advanceOnce((Constants.levelData[level][1] - timeLeft) * timeBar.getDuration() / Constants.levelData[level][1]);
                timeBar.draw(graphics, panelX, panelY);
            }
            // The full-screen clip is restored before anything else is drawn.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            scoreBar.draw(graphics, panelX, panelY);
            bigFont.getHeight();
        }
        else {
            final int textX = panelX;
            final int textY = panelY + (bigFont.getHeight() >> 1);
            // Hit-count levels show the next hit number over the target, right-aligned at the
            // panel position.
            bigFont.drawString(graphics, new StringBuffer().append(hitCount + 1).append("/").append(Constants.levelData[level][1]).toString(), textX, textY, Graphics.TOP | Graphics.RIGHT);
            bigFont.getHeight();
        }
        if (GameScreen.mode == 0) {
            final int rightEdge = width;
            final int leftInset = iconLeft;
            final int iconY = iconTop;
            GameScreen.icons[GameController.cardOrder[GameController.playOrder[1]]].draw(graphics, rightEdge - leftInset, iconY);
            labelY = iconY + GameScreen.icons[GameController.cardOrder[GameController.playOrder[1]]].getSpanY() / 2;
            final int rightLabelX = rightEdge - leftInset + GameScreen.icons[GameController.cardOrder[GameController.playOrder[1]]].getSpanX() / 2;
            switch (Constants.levelData[level][0]) {
                case 3: {
                    bigFont.drawString(graphics, new StringBuffer().append(GameController.formatScore(scores[1])).append(" ").append(labels[9]).toString(), rightLabelX, labelY, Graphics.TOP | Graphics.RIGHT);
                    break;
                }
            }
        }
        // Message cards start one and a half big-font heights below the score row. Slot 1 is
        // anchored at the right edge and slot 0 at x 0.
        final int slotY = labelY + bigFont.getHeight() * 3 / 2;
        if (GameScreen.mode == 0) {
            drawSlot(graphics, width, slotY, 1);
        }
        else if (GameScreen.mode == 1) {
            bonusGauge.draw(graphics, 0, height - bonusGauge.getFrame(0).y);
            if (animating) {
                bigFont.drawString(graphics, bonusText, currentX + shaker.getValue(), currentY + shaker.getValue(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawSlot(graphics, 0, slotY, 0);
        int cameraX = LevelScene.cameraX;
        if (Rope.distanceText != null) {
            // The rope text's world x is moved into screen space by subtracting the camera x and
            // scaling up.
            bigFont.drawString(graphics, Rope.distanceText, GameController.scaleUp(Rope.distanceTextX - cameraX), Rope.distanceTextY, Graphics.TOP | Graphics.HCENTER);
        }
        Particles.draw(graphics, 0, 0);
    }
    
    /**
     * While bonusTimer runs down from 1000, it subtracts the matching part of the last gain, so
     * the shown total climbs to the real one over one second. For example, lastGain 500 with
     * bonusTimer 400 shows the score minus 200.
     */
    private static String formatScore(int score, boolean subtractBonus) {
        if (subtractBonus && bonusTimer > 0) {
            score -= lastGain * bonusTimer / 1000;
        }
        return new StringBuffer().append(GameController.formatScore(score)).append(" ").append(labels[9]).toString();
    }
    
    /**
     * Also clears both message slots, so loadLabels must have allocated them first.
     */
    public static void setFonts(BitmapFont big, BitmapFont normal) {
        bigFont = big;
        font = normal;
        for (int i = 0; i < LevelScene.playerCount; i++) {
            slotActive[i] = false;
            slotTimer[i] = 0;
        }
    }
    
    /**
     * Pads the text with a space on the side facing the screen centre. It restarts the slot's 2100
     * ms cycle and sets state -1, the only state drawSlot renders.
     */
    public static void showMessage(String text, int slot) {
        if (slot == 0) {
            slotText[slot] = new StringBuffer().append(" ").append(text).toString();
        }
        else {
            slotText[slot] = new StringBuffer().append(text).append(" ").toString();
        }
        slotTimer[slot] = 0;
        slotActive[slot] = true;
        slotState[slot] = -1;
    }
    
    /**
     * Draws one sliding message card. The card is as wide as the widest line after wrapping to the
     * screen width, plus two frame cells. Its height is one frame cell plus one font height per
     * line.
     */
    private static void drawSlot(Graphics graphics, int x, int y, int idx) {
        if (idx == 0) {
            if (slotActive[0]) {
                switch (slotState[0]) {
                    case -1: {
                        if (slotText[idx] != null) {
                            int cellWidth = GameController.focusedPanelFrame[4].getSpanX();
                            int slotHeight = GameController.focusedPanelFrame[4].getSpanY();
                            int padding = cellWidth << 1;
                            int screenWidth = GameCanvas.getScreenWidth();
                            BitmapFont textFont = font;
                            int cardWidth = 0;
                            int offset = 0;
                            String[] lines = ListMenu.wrapText(slotText[idx], textFont, screenWidth);
                            for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                                final int lineWidth = textFont.stringWidth(lines[lineIdx]) + padding;
                                if (cardWidth < lineWidth) {
                                    cardWidth = lineWidth;
                                }
                            }
                            final int boxHeight = slotHeight + textFont.getHeight() * lines.length;
                            final int slideDistance = cardWidth - cellWidth;
                            // slide in for 300 ms, hold until 1800 ms, then slide out
                            if (slotTimer[0] < 300) {
                                // Slot 0 slides in from the left and ends with its left frame cell
                                // just off screen, at x = -cellWidth. For example, with cardWidth
                                // 120 and cellWidth 10, the offset is 55 at 150 ms, 110 during the
                                // hold, and back to 0 at 2100 ms.
                                offset = slotTimer[0] * slideDistance / 300;
                            }
                            else if (slotTimer[0] < 1800) {
                                offset = slideDistance;
                            }
                            else {
                                offset = slideDistance - (slotTimer[0] - 1800) * slideDistance / 300;
                            }
                            x = 0 - cardWidth + offset;
                            y = y + boxHeight / 2 - textFont.getHeight();
                            Geometry.drawPanel(graphics, GameController.focusedPanelFrame, x, y, cardWidth, boxHeight);
                            y += slotHeight >> 1;
                            for (int lineIdx = 0; lineIdx < lines.length; ++lineIdx) {
                                textFont.drawString(graphics, lines[lineIdx], x + (cardWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
                                y += textFont.getHeight();
                            }
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else if (slotActive[1]) {
            switch (slotState[1]) {
                case -1: {
                    if (slotText[idx] != null) {
                        int cellWidth = GameController.panelFrame[4].getSpanX();
                        int slotHeight = GameController.panelFrame[4].getSpanY();
                        int padding = cellWidth << 1;
                        int screenWidth = GameCanvas.getScreenWidth();
                        BitmapFont textFont = font;
                        int cardWidth = 0;
                        int offset = 0;
                        String[] lines = ListMenu.wrapText(slotText[idx], textFont, screenWidth);
                        for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                            final int lineWidth = textFont.stringWidth(lines[lineIdx]) + padding;
                            if (cardWidth < lineWidth) {
                                cardWidth = lineWidth;
                            }
                        }
                        final int boxHeight = slotHeight + textFont.getHeight() * lines.length;
                        // Slot 1 uses a negative slide distance, so it moves in from the given
                        // right edge x and stops with its right frame cell off screen. It uses
                        // panelFrame rather than focusedPanelFrame.
                        final int slideDistance = -cardWidth + cellWidth;
                        if (slotTimer[1] < 300) {
                            offset = slotTimer[1] * slideDistance / 300;
                        }
                        else if (slotTimer[1] < 1800) {
                            offset = slideDistance;
                        }
                        else {
                            offset = slideDistance - (slotTimer[1] - 1800) * slideDistance / 300;
                        }
                        x += offset;
                        y = y + boxHeight / 2 - textFont.getHeight();
                        Geometry.drawPanel(graphics, GameController.panelFrame, x, y, cardWidth, boxHeight);
                        y += slotHeight >> 1;
                        for (int lineIdx = 0; lineIdx < lines.length; ++lineIdx) {
                            textFont.drawString(graphics, lines[lineIdx], x + (cardWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
                            y += textFont.getHeight();
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * The left meter is offered only on level 0 or in mode 1, and only until hintsDone is set.
     */
    public static void setMeterReady() {
        if ((level == 0 || GameScreen.mode == 1) && !GameController.hintsDone) {
            leftMeterVisible = true;
        }
    }
    
    public static void hideLeftMeter() {
        leftMeterVisible = false;
    }
    
    public static void showRightMeter() {
        if ((level == 0 || GameScreen.mode == 1) && !GameController.hintsDone) {
            rightMeterVisible = true;
        }
    }
    
    public static void hideRightMeter() {
        rightMeterVisible = false;
    }
    
    /**
     * Both meters and their labels[19] caption share the same anchor point.
     */
    public static void drawMeters(Graphics graphics, int x, int y) {
        if (leftMeterVisible) {
            primaryMeter.draw(graphics, x, y);
            bigFont.drawString(graphics, labels[19], x, y, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (rightMeterVisible) {
            secondaryMeter.draw(graphics, x, y);
            bigFont.drawString(graphics, labels[19], x, y, Graphics.BASELINE | Graphics.HCENTER);
        }
    }
    
    /**
     * Drawn only in phase 3. It maps current/total onto the bar's animation time, so total must
     * not be 0.
     */
    public static void drawProgress(Graphics graphics, int x, int y, int current, int total) {
        if (GameScreen.phase == 3) {
            progressBar.advanceOnce(current * progressBar.getDuration() / total);
            progressBar.draw(graphics, x, y);
        }
    }
    
    /**
     * Bubble-sorts rank by score, highest first, using only strictly greater comparisons so ties
     * keep their order. It recurses until a pass makes no swap. For example, scores {0,50,0,0}
     * with rank {3,2,1,0} become {3,1,2,0}, then {1,3,2,0}, then stable. Any swap sets cooldown to
     * 600.
     */
    private static void sortRanks() {
        int swapped = 0;
        for (int i = 1; i < 4; i++) {
            if (scores[rank[i]] > scores[rank[i - 1]]) {
                int tmp = rank[i];
                rank[i] = rank[i - 1];
                rank[i - 1] = tmp;
                swapped = 1;
            }
        }
        if (swapped != 0) {
            cooldown = 600;
            sortRanks();
        }
    }
    
    /**
     * For player 0 in mode 0, it updates the lifetime best gain, the total and the count in Stats,
     * and then always restarts the one-second score roll-up. In mode 1, the third call for player
     * 0 since reset sets hintsDone, which stops the hint meters.
     */
    public static void addScore(int idx, int points) {
        if (idx == 0) {
            if (GameScreen.mode == 0) {
                if (points > Stats.bestScore) {
                    Stats.bestScore = points;
                }
                Stats.totalScore += points;
                ++Stats.scoreCount;
            }
            bonusTimer = 1000;
            if (GameScreen.mode == 1 && ++consecutiveHits >= 3) {
                GameController.hintsDone = true;
            }
        }
        // Points go into scores only in level type 3. Ranks and the bonus gauge are still updated
        // for other types.
        switch (Constants.levelData[level][0]) {
            case 3: {
                if (points > bestScores[idx]) {
                    bestScores[idx] = points;
                }
                scores[idx] += points;
                lastGain = points;
                break;
            }
        }
        sortRanks();
        if (GameScreen.mode == 1) {
            // The gauge target is proportional to progress on a 0 to 2000 scale. For example, 2500
            // points give a target of 500. At 10000 progress is capped, the target is full and
            // bonusReady arms the time bonus in update.
            if ((bonusProgress += points) >= 10000) {
                bonusReady = 1;
                bonusProgress = 10000;
                bonusTarget = 2000;
            }
            else {
                bonusTarget = bonusProgress * 2000 / 10000;
            }
            // Above 65000 points, the last level object moves from state 7 to state 11.
            if (scores[0] > 65000 && LevelScene.objects[LevelScene.objects.length - 1].state == 7) {
                LevelScene.objects[LevelScene.objects.length - 1].setState(11);
            }
            if (scores[0] > GameController.freePlayBest) {
                GameController.freePlayBest = scores[0];
            }
        }
    }
    
    /**
     * Must run after addScore, because it finds the previous total as scores[idx] minus points.
     * Only player 0 in level type 3 gets a message.
     */
    public static void checkMilestones(int idx, int points) {
        switch (Constants.levelData[level][0]) {
            case 3: {
                if (idx == 0) {
                    // Thresholds are checked from largest to smallest, so only the biggest one
                    // crossed by this gain is announced. For example, a total going from 9900 to
                    // 10100 crosses 10010 and shows labels[10] with "10".
                    if (scores[idx] - points < 1000010 && scores[idx] >= 1000010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "1000" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 500010 && scores[idx] >= 500010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "500" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 250010 && scores[idx] >= 250010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "250" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 100010 && scores[idx] >= 100010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "100" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 50010 && scores[idx] >= 50010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "50" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 25010 && scores[idx] >= 25010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "25" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 20010 && scores[idx] >= 20010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "20" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 15010 && scores[idx] >= 15010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "15" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 10010 && scores[idx] >= 10010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "10" }), idx);
                        return;
                    }
                    if (scores[idx] - points < 5010 && scores[idx] >= 5010) {
                        showMessage(GameCanvas.substituteArgs(labels[10], new String[] { "5" }), idx);
                        return;
                    }
                    // When no threshold was crossed, a tier message is chosen by the current
                    // total.
                    if (scores[idx] >= 15010) {
                        showMessage(labels[3], idx);
                        return;
                    }
                    if (scores[idx] >= 10010) {
                        showMessage(labels[2], idx);
                        return;
                    }
                    if (scores[idx] >= 5010) {
                        showMessage(labels[1], idx);
                        return;
                    }
                    showMessage(labels[0], idx);
                }
                break;
            }
        }
    }
    
    /**
     * Releases every Animator registered by createMeter, including those kept in no field. It then
     * drops the list, so the next loadLabels recreates all the meters.
     */
    public static void release() {
        slotActive = null;
        slotTimer = null;
        scoreBar = null;
        timeBar = null;
        panel = null;
        comboBar = null;
        primaryMeter = null;
        secondaryMeter = null;
        progressBar = null;
        bonusGauge = null;
        sparkle = null;
        if (allMeters != null) {
            for (int i = 0; i < allMeters.size(); i++) {
                ((Animator)allMeters.elementAt(i)).release();
            }
            allMeters = null;
        }
        Particles.clear();
    }
    
    /**
     * Loads a single animation by id into a new Animator and records it in allMeters for release.
     */
    private static Animator createMeter(int animationId, boolean loop) {
        int[] ids = new int[1];
        ids[0] = animationId;
        Animation[] anims = Assets.loadFrames(ids);

        Animator meter = new Animator(anims, true);
        if (allMeters == null) {
            allMeters = new Vector();
        }
        allMeters.addElement(meter);
        return meter;
    }
    
    /**
     * Places the panel above the top edge, by its height plus its y offset, and starts the 3000 ms
     * entry scroll.
     */
    public static void resetScroll() {
        idleTicks = 0;
        startOffset = -(scoreBar.getSpanY() + scoreBar.getOffsetY());
        scroller.start(startOffset, 3000, false, 2);
        panelY = startOffset;
    }
    
    /**
     * During the entry scroll, the countdown fills in step with idleTicks. For example, a 60000 ms
     * limit with 1500 idle ticks gives 30000. In mode 1 the fill pauses while the bonus text flies
     * or a popup is visible. Once the scroller finishes, the timer is set to full.
     */
    public static void advance(int delta) {
        if (GameScreen.mode != 1 || (!animating && !LevelScene.players[0].popupVisible)) {
            idleTicks += delta;
        }
        if (idleTicks > 3000) {
            idleTicks = 3000;
        }
        if (scroller.isFinished()) {
            resetTimer();
        }
        else {
            timeLeft = Constants.levelData[level][1] * idleTicks / 3000;
            panelY = scroller.getValue();
        }
    }
    
    /**
     * Sets full level time and puts the panel at its resting y of 0.
     */
    public static void resetTimer() {
        timeLeft = Constants.levelData[level][1];
        panelY = 0;
    }
}
