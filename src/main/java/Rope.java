/*
 * Models a fishing rod as four vertices (root, pivot, mid, tip) in the shared
 * LevelScene.physicsWorld, braced by six links, with a line of node vertices hanging from the tip.
 * Call order matters: loadSprites builds the animators, layout creates the vertices and links, and
 * only then may placeAt, setAngle, draw or saveVertices run. setAngle positions the rod from its
 * clamped angle and picks the bend frame. setLineLength grows or shrinks the line one node per
 * call by toggling physics points and links. clampLineToBottom adjusts line-node drag in and out
 * of water.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Rope {
    public int variant;
    public Animator headSprite;
    public Animator baseSprite;
    Animator midSprite;
    Animator tipSprite;
    public int pose;
    public int posX;
    public int posY;
    public int angle;
    public int rootVertex;
    private int pivotVertex;
    public int midVertex;
    public int tipVertex;
    public int relX;
    public int relY;
    public int hookedFish;
    /**
     * layout fills only slots 0, 4 and 6, with the root-pivot, pivot-mid and mid-tip link indices.
     */
    private int[] rodLinks = new int[7];
    public Scroller bob = new Scroller();
    public boolean nibbled;
    public int lureType;
    public int lineType;
    public int rodType;
    Animator pointerSprite;
    Animator labelSprite;
    Animator markerSprite;
    private Animator flagSprite;
    /**
     * Snapshot of the four rod vertices taken by saveVertices. These arrays are allocated in
     * layout, so both saveVertices and restoreVertices need layout first.
     */
    private int[] savedX;
    private int[] savedY;
    public int segmentLength;
    public int activeCount;
    public int stepCount;
    public int lineLength;
    /**
     * Line node vertices and their links. setLineLength sets linkEnd of nodeIndices[i] to
     * nodeVertices[i] when it adds a node, and activates or deactivates entries only at position
     * stepCount - 1.
     */
    public int[] nodeVertices = new int[30];
    public int[] nodeIndices = new int[30];
    public int state;
    public boolean actionHeld;
    int charge;
    int chargeDirection;
    int tension;
    public boolean lineBroken;
    public boolean boostEnabled;
    public boolean finished;
    public boolean lureWasUnderWater;
    public boolean lureUnderWater;
    static String distanceText;
    static int distanceTextX;
    static int distanceTextY;
    static int distanceTextStartY;
    static int distanceTextEndY;
    int distanceTextTime;
    int aiTimer;
    int aiInterval;
    int aiMode;
    int popupX;
    int popupY;
    int popupFish;
    Scroller popupRise;
    public boolean popupVisible;
    /**
     * Static list shared by every Rope. createSprite appends each sprite it builds, and nothing
     * here removes them.
     */
    static Vector spriteRegistry;

    public Rope(int i) {
        variant = i;
    }

    /**
     * Must run before layout, which sets frames on headSprite and baseSprite and, for variant 0,
     * on markerSprite. Only variant 0 gets flag and marker sprites, which is why draw checks
     * flagSprite for null.
     */
    public final void loadSprites() {
        if (variant == 0) {
            headSprite = createSingleSprite(524374, false);
            baseSprite = createSingleSprite(524369, false);
            midSprite = createSprite(new int[] { 524371, 524371, 524373, 589844, 524370 }, false);
            tipSprite = createSprite(new int[] { 589854, 589854, 524368, 589857, 589855 }, false);
            flagSprite = createSingleSprite(1048596, false);
            markerSprite = createSprite(new int[] { 655386, 655387, 1048625, 655388, 1048626, 655389 }, true);
            labelSprite = createSingleSprite(1048588, false);
        } else {
            headSprite = createSingleSprite(589849, false);
            baseSprite = createSingleSprite(589850, false);
            midSprite = createSprite(new int[] { 589851, 589851, 589847, 589845, 589846 }, false);
            tipSprite = createSprite(new int[] { 589853, 589853, 589852, 589856, 589858 }, false);
            labelSprite = createSingleSprite(1048595, false);
        }
        pointerSprite = createSingleSprite(655390, true);
    }

    /**
     * The root starts 20 above the anchor and the pivot sits at it. placeAt then moves the root
     * onto the anchor, and setAngle puts the pivot 40 out along the angle. The mid and tip are
     * placed after that, along the same angle at half and a third of 50, so the rest lengths below
     * are measured from that final shape.
     */
    public final void layout(int anchorX, int anchorY, int lure, int line, int rod) {
        headSprite.setFrame(0, -1, true);
        baseSprite.setFrame(0, -1, true);
        lureType = lure;
        if (variant == 0) {
            markerSprite.setFrame(lureType, -1, true);
        }
        lineType = line;
        rodType = rod;
        bob.start(4, 500, true, 3);
        rootVertex = LevelScene.physicsWorld.addVertex(FixedMath.toFixed(anchorX), FixedMath.toFixed(anchorY - 20), 0);
        pivotVertex = LevelScene.physicsWorld.addVertex(FixedMath.toFixed(anchorX), FixedMath.toFixed(anchorY), 0);
        angle = 220;
        placeAt(anchorX, anchorY);
        {
            int midX = LevelScene.physicsWorld.posX[pivotVertex] + FixedMath.toFixed(Trig.cos(angle) * 50 / 2 >> 10);
            int midY = LevelScene.physicsWorld.posY[pivotVertex] + FixedMath.toFixed(Trig.sin(angle) * 50 / 2 >> 10);
            midVertex = LevelScene.physicsWorld.addVertex(midX, midY, 262144);
        }
        {
            int tipX = LevelScene.physicsWorld.posX[midVertex] + FixedMath.toFixed(Trig.cos(angle) * 50 / 3 >> 10);
            int tipY = LevelScene.physicsWorld.posY[midVertex] + FixedMath.toFixed(Trig.sin(angle) * 50 / 3 >> 10);
            tipVertex = LevelScene.physicsWorld.addVertex(tipX, tipY, 262144);
        }
        // Each link's rest length is its current distance, so the three chain links and the three
        // braces (root-mid, root-tip, pivot-tip) keep this triangulated shape.
        int rootToPivot = PhysicsWorld.length(LevelScene.physicsWorld.posX[pivotVertex] - LevelScene.physicsWorld.posX[rootVertex], LevelScene.physicsWorld.posY[pivotVertex] - LevelScene.physicsWorld.posY[rootVertex]);
        int pivotToMid = PhysicsWorld.length(LevelScene.physicsWorld.posX[midVertex] - LevelScene.physicsWorld.posX[pivotVertex], LevelScene.physicsWorld.posY[midVertex] - LevelScene.physicsWorld.posY[pivotVertex]);
        int midToTip = PhysicsWorld.length(LevelScene.physicsWorld.posX[tipVertex] - LevelScene.physicsWorld.posX[midVertex], LevelScene.physicsWorld.posY[tipVertex] - LevelScene.physicsWorld.posY[midVertex]);
        int rootToMid = PhysicsWorld.length(LevelScene.physicsWorld.posX[midVertex] - LevelScene.physicsWorld.posX[rootVertex], LevelScene.physicsWorld.posY[midVertex] - LevelScene.physicsWorld.posY[rootVertex]);
        int rootToTip = PhysicsWorld.length(LevelScene.physicsWorld.posX[tipVertex] - LevelScene.physicsWorld.posX[rootVertex], LevelScene.physicsWorld.posY[tipVertex] - LevelScene.physicsWorld.posY[rootVertex]);
        int pivotToTip = PhysicsWorld.length(LevelScene.physicsWorld.posX[tipVertex] - LevelScene.physicsWorld.posX[pivotVertex], LevelScene.physicsWorld.posY[tipVertex] - LevelScene.physicsWorld.posY[pivotVertex]);
        rodLinks[0] = LevelScene.physicsWorld.addLink(rootVertex, pivotVertex, rootToPivot, 262144);
        rodLinks[4] = LevelScene.physicsWorld.addLink(pivotVertex, midVertex, pivotToMid, 262144);
        rodLinks[6] = LevelScene.physicsWorld.addLink(midVertex, tipVertex, midToTip, 262144);
        // The three brace links are not recorded in rodLinks.
        LevelScene.physicsWorld.addLink(rootVertex, midVertex, rootToMid, 262144);
        LevelScene.physicsWorld.addLink(rootVertex, tipVertex, rootToTip, 262144);
        LevelScene.physicsWorld.addLink(pivotVertex, tipVertex, pivotToTip, 262144);
        int[] indices = new int[] { rootVertex, pivotVertex, midVertex, tipVertex };
        savedX = new int[indices.length];
        savedY = new int[indices.length];
    }

    /**
     * Moves only the root vertex directly. setAngle then re-derives the pivot from the new root
     * and, in state 1, also the mid, tip and first line node.
     */
    public final void placeAt(int x, int y) {
        posX = x;
        posY = y;
        LevelScene.physicsWorld.setPosition(rootVertex, FixedMath.toFixed(posX), FixedMath.toFixed(posY));
        setAngle(angle);
    }

    /**
     * relX and relY are updated even when GameScreen.walkersShown makes the call return without
     * drawing. The foreground pass draws the tip and base sprites. The background pass draws head,
     * mid, the optional flag, the rod segments, the joints and the charge pointer.
     */
    public final void draw(Graphics g, int camX, int camY, boolean foreground) {
        relX = posX - camX;
        relY = posY + bob.getValue() - camY;
        int dx = GameController.scaleUp(posX - camX);
        int dy = GameController.scaleUp(posY + bob.getValue() - camY);
        int[] indices = new int[] { rootVertex, pivotVertex, midVertex, tipVertex };
        if (GameScreen.walkersShown) {
            return;
        }
        if (foreground) {
            tipSprite.draw(g, dx, dy);
            baseSprite.draw(g, dx, dy);
        } else {
            headSprite.draw(g, dx, dy);
            midSprite.draw(g, dx, dy);
            if (state == 1 && flagSprite != null) {
                flagSprite.draw(g, dx, dy - 25);
            }
            // Lighter shade of the rod colour for the rod highlight
            int rodColor = Constants.rodSpecs[rodType][1];
            // Each channel becomes 20% of the rod channel plus a fixed lift; for example, red 100
            // gives (2000 + 17920) / 100 = 199. Blue adds 75 * 256 instead of 70 * 256, so it
            // comes out slightly brighter.
            int r = ((rodColor >> 16) & 255) * 20 + 70 * 256;
            r = r / 100;
            r <<= 16;
            int gr = ((rodColor >> 8) & 255) * 20 + 70 * 256;
            gr = gr / 100;
            gr <<= 8;
            int b = (rodColor & 255) * 20 + 75 * 256;
            b = b / 100;
            int highlightColor = r + gr + b;
            // Each of the three segments is drawn twice: first in the highlight one unit to the
            // right before scaling, then in the rod colour on the true line.
            for (int segment = 0; segment < indices.length - 1; segment++) {
                g.setColor(highlightColor);
                int ax1 = GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posX[indices[segment]]) - camX + 1);
                int ay1 = GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posY[indices[segment]]) - camY);
                int ax2 = GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posX[indices[segment + 1]]) - camX + 1);
                int ay2 = GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posY[indices[segment + 1]]) - camY);
                g.drawLine(ax1, ay1, ax2, ay2);
                g.setColor(rodColor);
                ax1--;
                ax2--;
                g.drawLine(ax1, ay1, ax2, ay2);
            }
            g.setColor(1907265);
            // Joint dots are 2x2 at the root, pivot and mid, then 1x1 at the tip.
            for (int segment = 0; segment < indices.length - 1; segment++) {
                g.fillRect(GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posX[indices[segment]]) - camX), GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posY[indices[segment]]) - camY), 2, 2);
            }
            g.fillRect(GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posX[indices[indices.length - 1]]) - camX), GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posY[indices[indices.length - 1]]) - camY), 1, 1);
            if (state == 1) {
                // reached ends as the highest i whose threshold i * 1000 / 4 (0, 250, 500, 750)
                // the charge exceeds. For example, charge 600 gives 2, the mid vertex. Nothing is
                // drawn when reached is 0 or for variant 1.
                int reached = 0;
                for (int i = 0; i < indices.length; i++) {
                    if (charge > i * 1000 / indices.length) {
                        reached = i;
                    }
                }
                if (reached > 0 && variant == 0) {
                    pointerSprite.draw(g, GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posX[indices[reached]]) - camX), GameController.scaleUp(FixedMath.toInt(LevelScene.physicsWorld.posY[indices[reached]]) - camY));
                }
            }
        }
    }

    /**
     * Copies X and Y of all four rod vertices, then overwrites only the X of the pivot, mid and
     * tip with fixed values. Y and the root stay as they were until restoreVertices writes the
     * whole snapshot back.
     */
    public final void saveVertices() {
        int[] indices = new int[] { rootVertex, pivotVertex, midVertex, tipVertex };
        for (int i = 0; i < indices.length; i++) {
            savedX[i] = LevelScene.physicsWorld.posX[indices[i]];
            savedY[i] = LevelScene.physicsWorld.posY[indices[i]];
        }
        LevelScene.physicsWorld.posX[indices[1]] = 9175040;
        LevelScene.physicsWorld.posX[indices[2]] = 3932160;
        LevelScene.physicsWorld.posX[indices[3]] = 0;
    }

    public final void restoreVertices() {
        int[] indices = new int[] { rootVertex, pivotVertex, midVertex, tipVertex };
        for (int i = 0; i < indices.length; i++) {
            LevelScene.physicsWorld.posX[indices[i]] = savedX[i];
            LevelScene.physicsWorld.posY[indices[i]] = savedY[i];
        }
    }

    /**
     * Sets the starting frame of the mid and tip animators to the pose; setAngle later resets them
     * to a bend frame.
     */
    public final void setPose(int newPose) {
        pose = newPose;
        midSprite.setFrame(newPose, 1, true);
        tipSprite.setFrame(newPose, 1, true);
    }

    /**
     * Clamps the angle to 182..220 before any positioning, so the pivot always lands 40 out from
     * the root along an in-range angle.
     */
    public final void setAngle(int newAngle) {
        if (newAngle < 182) {
            angle = 182;
        } else if (newAngle > 220) {
            angle = 220;
        } else {
            angle = newAngle;
        }
        int ropePixels = 40;
        int startX = LevelScene.physicsWorld.posX[rootVertex] + FixedMath.toFixed((Trig.cos(angle) * ropePixels) >> 10);
        int startY = LevelScene.physicsWorld.posY[rootVertex] + FixedMath.toFixed((Trig.sin(angle) * ropePixels) >> 10);
        LevelScene.physicsWorld.setPosition(pivotVertex, startX, startY);
        // While state is 1, the mid and tip follow the pivot, bent progressively by +5 and +10 on
        // the angle. The first line node is then snapped onto the tip.
        if (state == 1) {
            int endX = LevelScene.physicsWorld.posX[pivotVertex] + FixedMath.toFixed(((Trig.cos(angle + 5) * 50) / 2) >> 10);
            int endY = LevelScene.physicsWorld.posY[pivotVertex] + FixedMath.toFixed(((Trig.sin(angle + 5) * 50) / 2) >> 10);
            LevelScene.physicsWorld.setPosition(midVertex, endX, endY);
            endX = LevelScene.physicsWorld.posX[midVertex] + FixedMath.toFixed(((Trig.cos(angle + 10) * 50) / 3) >> 10);
            endY = LevelScene.physicsWorld.posY[midVertex] + FixedMath.toFixed(((Trig.sin(angle + 10) * 50) / 3) >> 10);
            LevelScene.physicsWorld.setPosition(tipVertex, endX, endY);
            LevelScene.physicsWorld.setPosition(nodeVertices[0], LevelScene.physicsWorld.posX[tipVertex], LevelScene.physicsWorld.posY[tipVertex]);
        }
        if (angle > 220) {
            angle = 220;
        } else if (angle < 182) {
            angle = 182;
        }
        // Maps 182..220 onto frames from last to first. With 5 frames, angle 201 gives 19 * 4 / 38
        // = 2, which reverses to 5 - 1 - 2 = 2; angle 182 gives frame 4 and 220 gives frame 0.
        int frame = ((angle - 182) * (midSprite.getFrameCount() - 1)) / 38;
        frame = midSprite.getFrameCount() - 1 - frame;
        midSprite.reset(frame);
        tipSprite.reset(frame);
    }

    /**
     * Handles only the first activeCount line nodes. Each is either clamped to a bottom limit or
     * given drag according to whether it is below LevelScene.map.waterLine.
     */
    public final void clampLineToBottom(int ceilingScreen) {
        int viewportHeight = 240;
        if (GameCanvas.getScreenHeight() > GameCanvas.getScreenWidth()) {
            viewportHeight = 320;
        }
        // The limit is measured below stageBaseY + camera.y: a 240 viewport gives 240 * 95 / 100 +
        // 10 = 238, and a 320 viewport in portrait gives 314.
        int margin = viewportHeight * 95 / 100 + 10;
        for (int pass = 0; pass < 1; pass++) {
            int bottomY = FixedMath.toFixed((LevelScene.stageBaseY + LevelScene.camera.y) + margin);
            for (int idx = 0; idx < activeCount; idx++) {
                // A node past the limit is pinned there, and its previous position is set to
                // match, so the stored previous position no longer differs from the current one.
                if (LevelScene.physicsWorld.posY[nodeVertices[idx]] > bottomY) {
                    LevelScene.physicsWorld.posY[nodeVertices[idx]] = bottomY;
                    LevelScene.physicsWorld.prevY[nodeVertices[idx]] = LevelScene.physicsWorld.posY[nodeVertices[idx]];
                    LevelScene.physicsWorld.prevX[nodeVertices[idx]] = LevelScene.physicsWorld.posX[nodeVertices[idx]];
                } else if (FixedMath.toInt(LevelScene.physicsWorld.posY[nodeVertices[idx]]) > LevelScene.map.waterLine) {
                    if (idx == 0) {
                        LevelScene.physicsWorld.setDrag(nodeVertices[idx], 157286, 157286);
                    } else {
                        LevelScene.physicsWorld.setDrag(nodeVertices[idx], 157286, 262142);
                    }
                } else {
                    LevelScene.physicsWorld.setDrag(nodeVertices[idx], 20971, 20971);
                }
            }
        }
    }

    /**
     * Keeps lineLength and the line's physics in step. The length is capped at the rod's maximum
     * from Constants.rodSpecs in fixed point, and a negative length becomes 262. Each call changes
     * the node count by at most one, so large jumps take several calls.
     */
    public final void setLineLength(int newLength) {
        if (newLength > FixedMath.toFixed(Constants.rodSpecs[rodType][0])) {
            newLength = FixedMath.toFixed(Constants.rodSpecs[rodType][0]);
        }
        if (newLength < 0) {
            newLength = 262;
        }
        // For variant 0 with boostEnabled set, each segment is 2.5 times segmentLength.
        int segment = segmentLength;
        if (variant == 0 && boostEnabled) {
            segment = segment * 25 / 10;
            lineLength = Math.max(lineLength, newLength);
        }
        lineLength = newLength;
        // startOfSegment is the span of the current stepCount nodes at full segments; endOfSegment
        // is the span of one fewer.
        int startOfSegment = stepCount * segment;
        int endOfSegment = startOfSegment - segment;
        if (newLength < startOfSegment) {
            // Shrinking to or past the previous boundary removes the last node and reattaches the
            // previous link to the tip, carrying the remainder. For example, with segment 100,
            // stepCount 3 and newLength 180, endOfSegment is 200, the link becomes 180 - 200 + 100
            // = 80 and stepCount drops to 2. The first node is never removed.
            if (newLength <= endOfSegment && stepCount > 1) {
                LevelScene.physicsWorld.pointActive[nodeVertices[stepCount - 1]] = false;
                LevelScene.physicsWorld.linkActive[nodeIndices[stepCount - 1]] = false;
                LevelScene.physicsWorld.linkStart[nodeIndices[stepCount - 2]] = tipVertex;
                LevelScene.physicsWorld.linkLength[nodeIndices[stepCount - 2]] = newLength - endOfSegment + segment;
                stepCount--;
                activeCount--;
            } else {
                // Otherwise only the last link shortens; with the numbers above, 250 gives 250 -
                // 200 = 50.
                LevelScene.physicsWorld.linkLength[nodeIndices[stepCount - 1]] = newLength - endOfSegment;
            }
        } else if (newLength > startOfSegment) {
            // Growing fills the current last link to a full segment and activates one new node at
            // the tip, linked from the tip with length 262. The former last link, now at stepCount
            // - 2, is rerouted to start at the new node.
            LevelScene.physicsWorld.linkLength[nodeIndices[stepCount - 1]] = segment;
            stepCount++;
            activeCount++;
            LevelScene.physicsWorld.pointActive[nodeVertices[stepCount - 1]] = true;
            LevelScene.physicsWorld.linkActive[nodeIndices[stepCount - 1]] = true;
            LevelScene.physicsWorld.setPosition(nodeVertices[stepCount - 1], LevelScene.physicsWorld.posX[tipVertex], LevelScene.physicsWorld.posY[tipVertex]);
            LevelScene.physicsWorld.linkStart[nodeIndices[stepCount - 1]] = tipVertex;
            LevelScene.physicsWorld.linkEnd[nodeIndices[stepCount - 1]] = nodeVertices[stepCount - 1];
            LevelScene.physicsWorld.linkStart[nodeIndices[stepCount - 2]] = nodeVertices[stepCount - 1];
            LevelScene.physicsWorld.linkLength[nodeIndices[stepCount - 1]] = 262;
        } else {
            // On an exact match, the last link is set to newLength - endOfSegment, which is one
            // full segment.
            LevelScene.physicsWorld.linkLength[nodeIndices[stepCount - 1]] = newLength - endOfSegment;
        }
    }

    /**
     * hookedFish -1 marks no fish; the HUD meters are hidden only for variant 0.
     */
    public final void reset() {
        lureWasUnderWater = false;
        lureUnderWater = false;
        charge = 0;
        hookedFish = -1;
        lineBroken = false;
        tension = 0;
        if (variant == 0) {
            GameHud.hideLeftMeter();
            GameHud.hideRightMeter();
        }
    }

    /**
     * Resets aiTimer and chooses aiInterval from aiMode and GameController.currentLevel. Mode 2,
     * any other mode and any level outside 0..2 keep the previous interval. In mode 3 a held
     * action gives intervals that shrink with level (6000 down to 2000), while a released one
     * gives intervals that grow (4500 up to 8500).
     */
    final void setAiMode(int mode) {
        aiTimer = 0;
        aiMode = mode;
        switch(aiMode) {
            case 0:
                switch(GameController.currentLevel) {
                    case 0:
                        aiInterval = 1000 * 2;
                        break;
                    case 1:
                        aiInterval = 1000;
                        break;
                    case 2:
                        aiInterval = 500;
                        break;
                }
                break;
            case 1:
                switch(GameController.currentLevel) {
                    case 0:
                        aiInterval = 600;
                        break;
                    case 1:
                        aiInterval = 700;
                        break;
                    case 2:
                        aiInterval = 900;
                        break;
                }
                break;
            case 3:
                if (actionHeld) {
                    switch(GameController.currentLevel) {
                        case 0:
                            aiInterval = 6000;
                            break;
                        case 1:
                            aiInterval = 4000;
                            break;
                        case 2:
                            aiInterval = 2000;
                            break;
                    }
                } else {
                    switch(GameController.currentLevel) {
                        case 0:
                            aiInterval = 4500;
                            break;
                        case 1:
                            aiInterval = 6500;
                            break;
                        case 2:
                            aiInterval = 8500;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Loads the animations for the given ids through Assets.loadFrames and wraps them in one
     * Animator. The static registry is created lazily on first use, and every sprite is appended
     * to it.
     */
    private static Animator createSprite(int[] animationIds, boolean looping) {
        Animation[] animations = Assets.loadFrames(animationIds);
        Animator sprite = new Animator(animations, looping);
        if (spriteRegistry == null) {
            spriteRegistry = new Vector();
        }
        spriteRegistry.addElement(sprite);
        return sprite;
    }

    private static Animator createSingleSprite(int animationId, boolean looping) {
        return createSprite(new int[] { animationId }, looping);
    }
}
