/*
 * Runs one fishing stage: it builds the anglers (Rope) and the fish actors (CharacterActor) from
 * one row of Constants.levelData, joins each angler's line into a shared PhysicsWorld of vertices
 * and links, then advances and paints everything each frame. Loading is split across runStage
 * steps 0 to 6, which end in loadLevel(0), and initLevel then places rods, fish and line nodes.
 * updateFrame runs each angler's state machine (-1 through 7) and feeds a per-player snapshot to
 * every fish through updateObjects, and paintLevel draws with camera offsets it recomputes. Most
 * state is static and shared with GameHud, GameScreen and the actors, and releaseResources drops
 * it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class LevelScene
{
  /**
   * Set by setupCamera, always 59; the horizontal origin of the rods and the map.
   */
  public static int stageBaseX;
  /**
   * Copied from Camera.originY in setupCamera, so it depends on screen orientation.
   */
  public static int stageBaseY;
  /**
   * Recomputed at the start of paintLevel as stageBaseX plus camera.x, and may then be swapped for
   * another value for the rest of that paint.
   */
  public static int cameraX;
  /**
   * Set only in paintLevel, so updateFrame's distance text uses the value from the last painted
   * frame.
   */
  private static int cameraY;
  public static Camera camera;
  public static StageMap map;
  public static PhysicsWorld physicsWorld;
  /**
   * Index 0 always exists; index 1 is created only when GameScreen.mode is 0.
   */
  public static Rope[] players;
  /**
   * Copied from updateFrame's argument each frame and tested again when the return value is
   * chosen.
   */
  private static boolean paused;
  /**
   * Computed once in initLevel and reused by updateCamera, so the camera does not follow the lure
   * after that.
   */
  private static int targetX;
  private static int targetY;
  /**
   * 1 in mode 1, 2 in every other mode; sizes the per-player arrays and bounds every player loop.
   */
  public static int playerCount;
  private SnowEffect bubbles;
  /**
   * Set by setupCamera from screen orientation: 120 in portrait, 160 in landscape, 120 when
   * square.
   */
  public static int maxX;
  public static int maxY;
  /**
   * Sum of the per-slot counts in levelData columns 25 to 44 (slots holding -1 skipped), plus one
   * extra actor in mode 1; only the first objectCount entries of objects are updated and drawn.
   */
  private int objectCount;
  /**
   * Slots are filled contiguously in slot order, so all actors of one slot type sit next to each
   * other, and the mode-1 extra actor is last.
   */
  public static CharacterActor[] objects;
  public static Random random;
  /**
   * The fish zone is a rectangle 364 wide and 210 tall, placed in initLevel from the first rod and
   * the water line; spawn areas are percentages of it.
   */
  private static int fishZoneLeft;
  private static int fishZoneRight;
  public static int fishZoneTop;
  public static int fishZoneBottom;
  /**
   * The arrays from here to rodTipY hold one entry per player, are sized in loadLevel(0), and are
   * refilled by updateObjects before every actor update.
   */
  private int[] lureX;
  private int[] lureY;
  private boolean[] actionHeld;
  private boolean[] lineFree;
  private boolean[] lineBroken;
  private boolean[] lureUnderWater;
  private int[] rodTipX;
  private int[] rodTipY;

  /**
   * pendingBonus starts at -1, so isLevelComplete reports 1 until loadLevel records a level; the
   * generator is seeded from the clock, so spawns differ between runs.
   */
  public LevelScene()
  {
    GameHud.pendingBonus = -1;
    random = new Random();
    random.setSeed(System.currentTimeMillis());
  }

  /**
   * Called once per step with step rising from 0 to 6; later steps use the ropes from step 0, the
   * camera and world from steps 3 and 4, and playerCount from step 0, so the order matters.
   * Unknown steps do nothing.
   */
  public final void runStage(int step)
  {
    if (step == 0)
    {
      if (GameScreen.mode == 1)
        playerCount = 1;
      else
        playerCount = 2;
      // In mode 1 the array has one slot; otherwise two, though the second rope is only created in
      // mode 0.
      players = new Rope[playerCount];
      players[0] = new Rope(0);
      if (GameScreen.mode == 0)
        players[1] = new Rope(1);
    }
    else if (step == 1)
    {
      players[0].loadSprites();
    }
    else if (step == 2)
    {
      if (GameScreen.mode == 0)
        players[1].loadSprites();
    }
    else if (step == 3)
    {
      camera = new Camera();
    }
    else if (step == 4)
    {
      physicsWorld = new PhysicsWorld();
    }
    else if (step == 5)
    {
      GameHud.loadLabels();
      // Sets stageBaseX, stageBaseY and the max sizes before the level is loaded at step 6.
      setupCamera();
    }
    else if (step == 6)
    {
      computeLevelIndex();
      loadLevel(0);
    }
  }

  /**
   * Recomputes the level index and compares it with the index loadLevel stored: 0 while the loaded
   * level is still current, 1 once the round or difficulty has moved on (or before any load, since
   * pendingBonus starts at -1).
   */
  public static int isLevelComplete()
  {
    computeLevelIndex();
    if (GameHud.pendingBonus == GameHud.level)
      return 0;
    return 1;
  }

  /**
   * Only index 0 does anything: it frees the old map and actors, loads a new map, allocates and
   * loads sprites for one actor per counted fish, and sizes the per-player arrays. playerCount
   * must already be set.
   */
  public final void loadLevel(int index)
  {
    if (index == 0)
    {
      if (map != null)
      {
        StageMap.releaseAll();
        map = null;
      }
      CharacterActor.releaseAll();
      objects = null;
      System.gc();
      map = new StageMap();
      map.load();

      computeLevelIndex();
      GameHud.pendingBonus = GameHud.level;
      // Example: counts of 3 and 2 in two slots and -1 elsewhere give 5 actors, or 6 in mode 1.
      objectCount = 0;
      for (int k = 0; k < 20; k++)
        if (Constants.levelData[GameHud.level][k + 25] != -1)
          objectCount += Constants.levelData[GameHud.level][k + 25];
      if (GameScreen.mode == 1)
        objectCount += 1;
      if (objects != null)
      {
        CharacterActor.releaseAll();
        objects = null;
      }
      objects = new CharacterActor[objectCount];
      int k = 0;
      // Types come from columns 5 to 24 and counts from the matching columns 25 to 44; k is the
      // next free index, so slot m fills objects[k] up to objects[k + count - 1].
      for (int m = 0; m < 20; m++)
      {
        int n = Constants.levelData[GameHud.level][m + 5];
        if (n != -1)
        {
          n = k;
          while (n < k + Constants.levelData[GameHud.level][m + 25])
          {
            objects[n] = new CharacterActor();
            int type = Constants.levelData[GameHud.level][m + 5];
            objects[n].loadSprite(type);
            n++;
          }
          k += Constants.levelData[GameHud.level][m + 25];
        }
      }
      // In mode 1 one more actor of type 27 takes the last index, which the extra count above
      // reserved.
      if (GameScreen.mode == 1)
      {
        objects[k] = new CharacterActor();
        objects[k].loadSprite(27);
      }

      // Sized from playerCount, so a player-count change needs loadLevel(0) to run again before
      // updateObjects.
      lureX = new int[playerCount];
      lureY = new int[playerCount];
      actionHeld = new boolean[playerCount];
      lineFree = new boolean[playerCount];
      lineBroken = new boolean[playerCount];
      lureUnderWater = new boolean[playerCount];
      rodTipX = new int[playerCount];
      rodTipY = new int[playerCount];
    }
  }

  /**
   * Maps the current round to a row of Constants.levelData. In mode 0 the rows are laid out by
   * difficulty: with difficultyRounds {3, 4}, currentLevel 2 and currentRound 1, the index is 3 +
   * 4 + 1 = 8. Every other mode uses the last row.
   */
  private static void computeLevelIndex()
  {
    if (GameScreen.mode == 0)
    {
      GameHud.level = 0;
      for (int i = 0; i < GameController.currentLevel; i++)
      {
        GameHud.level += GameController.difficultyRounds[i];
      }
      GameHud.level += GameController.currentRound;
    }
    else
    {
      GameHud.level = Constants.levelData.length - 1;
    }
  }

  /**
   * Prepares a loaded level for play: clears the physics world, reads the trig tables, lays out
   * the rods, places every fish with random stats, builds the 30 line nodes per player and aims
   * the camera. It needs runStage's setup and loadLevel(0) done first, since it writes into
   * existing objects and players.
   */
  public final void initLevel()
  {
    computeLevelIndex();
    if (GameScreen.mode == 1)
      playerCount = 1;
    else
      playerCount = 2;
    PhysicsWorld world = physicsWorld;
    // Exactly the first 100 point and link flags are cleared and both counts are set to 0, so
    // vertices added below reuse indices from the start.
    boolean[] vertexFlags = world.pointActive;
    int k = 0;
    while (k < 100)
    {
      vertexFlags[k] = false;
      k++;
    }
    world.vertexCount = 0;
    boolean[] linkFlags = world.linkActive;
    k = 0;
    while (k < 100)
    {
      linkFlags[k] = false;
      k++;
    }
    world.linkCount = 0;
    // Each table holds 64 big-endian 16-bit values: sines from bytes 0 to 127, cosines from 128 to
    // 255, tangents from 256 to 383. For k = 1 the sine is built from bytes 2 and 3.
    byte[] data = GameCanvas.loadResourceBytes(262146);
    ShortTables.sines = new short[64];
    ShortTables.cosines = new short[64];
    ShortTables.tangents = new short[64];
    k = 0;
    while (k < 64)
    {
      ShortTables.sines[k] = (short)((data[(k << 1)] & 0xFF) << 8 | data[((k << 1) + 1)] & 0xFF);
      ShortTables.cosines[k] = (short)((data[(128 + (k << 1))] & 0xFF) << 8 | data[((k << 1) + 129)] & 0xFF);
      ShortTables.tangents[k] = (short)((data[(256 + (k << 1))] & 0xFF) << 8 | data[((k << 1) + 257)] & 0xFF);
      k++;
    }
    setupCamera();
    // The first rope takes its lure, line and rod levels from GameScreen; the others below use one
    // level for all three.
    players[0].layout(stageBaseX, stageBaseY, GameScreen.lureLevel, GameScreen.lineLevel, GameScreen.rodLevel);
    // Opponent level is currentLevel * 2 + 1, so currentLevel 2 gives 5 for lure, line and rod.
    k = (GameController.currentLevel << 1) + 1;
    int m = 1;
    while (m < playerCount)
    {
      // The second rod sits half a screen right of the base, less 260: a 240-wide screen gives 59
      // + 120 - 260 = -81. refreshPlayers uses the same formula.
      players[m].layout(stageBaseX + m * (GameCanvas.getScreenWidth() / 2) - 260, stageBaseY, k, k, k);
      m++;
    }
    refreshPlayers();
    k = 0;
    int zone;
    // Recounts objectCount with the same rule as loadLevel, so initLevel stays correct even if the
    // count was changed since loading.
    for (m = 0; m < 20; m++)
    {
      if (Constants.levelData[GameHud.level][(m + 25)] == -1)
        continue;
      k += Constants.levelData[GameHud.level][(m + 25)];
    }
    m = 0;
    if (GameScreen.mode == 1)
      m = 1;
    objectCount = k + m;
    // Zone left edge sits one head-sprite span right of the first rod's base; the top is 37 below
    // the water line.
    fishZoneLeft = stageBaseX + players[0].headSprite.getSpanX();
    fishZoneRight = fishZoneLeft + 364;
    fishZoneTop = map.waterLine + 37;
    fishZoneBottom = fishZoneTop + 210;
    m = 0;
    k = 0;
    while (k < 20)
    {
      int type = Constants.levelData[GameHud.level][(k + 5)];
      if (type != -1)
      {
        // Column 45 + k overrides the spawn area; -1 falls back to the type's default in
        // objectTypes[type][4].
        zone = Constants.levelData[GameHud.level][(k + 45)] == -1 ? Constants.objectTypes[type][4] : Constants.levelData[GameHud.level][(k + 45)];
        // spawnAreas rows are percentages of the fish zone as left, top, right, bottom. Example:
        // {10, 20, 60, 80} in a 364 by 210 zone gives x from left + 36, width 182, y from top +
        // 42, height 126.
        int zoneX = Constants.spawnAreas[zone][0] * (fishZoneRight - fishZoneLeft) / 100 + fishZoneLeft;
        int zoneY = Constants.spawnAreas[zone][1] * (fishZoneBottom - fishZoneTop) / 100 + fishZoneTop;
        int zoneWidth = (Constants.spawnAreas[zone][2] - Constants.spawnAreas[zone][0]) * (fishZoneRight - fishZoneLeft) / 100;
        int zoneHeight = (Constants.spawnAreas[zone][3] - Constants.spawnAreas[zone][1]) * (fishZoneBottom - fishZoneTop) / 100;
        for (int index = m; index < m + Constants.levelData[GameHud.level][(k + 25)]; index++)
        {
          // Fish start at the area's horizontal centre; for zone numbers 193 and up, x is moved by
          // a signed remainder, so up to about half the width either way, and such zones need a
          // width of at least 2.
          int x = zoneX + zoneWidth / 2;
          if (zone >= 193)
            x += random.nextInt() % (zoneWidth / 2);
          // y is spread over the area's height, so zoneHeight must be positive.
          int y = zoneY + Math.abs(random.nextInt()) % zoneHeight;
          // Weight is the base minus half the spread plus a value in 0 up to the spread: base 1000
          // and spread 400 give 800 to 1199. Strength uses columns 2 and 3 the same way.
          int weight = Constants.objectTypes[type][0] - Constants.objectTypes[type][1] / 2 + Math.abs(random.nextInt() % Constants.objectTypes[type][1]);
          int strength = Constants.objectTypes[type][2] - Constants.objectTypes[type][3] / 2 + Math.abs(random.nextInt() % Constants.objectTypes[type][3]);
          // The patrol runs from (x - reach, y + tilt) to (x + reach, y - tilt), a sloped segment
          // through the spawn point. Example: range 100 gives reach 6, and tilt is nextInt % 6 /
          // 4, so -1, 0 or 1.
          int range = Constants.objectTypes[type][5] + Math.abs(random.nextInt()) % Constants.objectTypes[type][6];
          int reach = range * 3 / 50;
          int tilt = random.nextInt() % reach / 4;
          int left = x - reach;
          int top = tilt + y;
          int right = x + reach;
          int bottom = y - tilt;
          // The actor's own index is passed in, and the players' hookedFish later refers to actors
          // by this index.
          objects[index].reset(index, weight, strength);
          objects[index].setPosition(x, y);
          objects[index].setPatrol(left, top, right, bottom);
        }
        // Advances past this slot's actors, matching the contiguous layout loadLevel used.
        m += Constants.levelData[GameHud.level][(k + 25)];
      }
      k++;
    }
    // The mode-1 extra actor of type 27 goes in the slot after all counted fish and starts in
    // state 7 rather than the state reset leaves.
    if (GameScreen.mode == 1)
    {
      zone = Constants.objectTypes[27][4];
      int zoneX = Constants.spawnAreas[zone][0] * (fishZoneRight - fishZoneLeft) / 100 + fishZoneLeft;
      int zoneY = Constants.spawnAreas[zone][1] * (fishZoneBottom - fishZoneTop) / 100 + fishZoneTop;
      int zoneWidth = (Constants.spawnAreas[zone][2] - Constants.spawnAreas[zone][0]) * (fishZoneRight - fishZoneLeft) / 100;
      int zoneHeight = (Constants.spawnAreas[zone][3] - Constants.spawnAreas[zone][1]) * (fishZoneBottom - fishZoneTop) / 100;
      int x = zoneX + zoneWidth / 2;
      if (zone >= 193)
        x += random.nextInt() % (zoneWidth / 2);
      int y = zoneY + Math.abs(random.nextInt()) % zoneHeight;
      // draw and discard two values so the random sequence stays in step
      Math.abs(random.nextInt() % Constants.objectTypes[27][1]);
      Math.abs(random.nextInt() % Constants.objectTypes[27][3]);
      // Here range and tilt are drawn before weight and strength, the reverse of the loop above,
      // so the same seed gives this actor different stats than the loop would.
      int range = Constants.objectTypes[27][5] + Math.abs(random.nextInt()) % Constants.objectTypes[27][6];
      int reach = range * 3 / 50;
      int tilt = random.nextInt() % reach / 4;
      int left = x - reach;
      int top = tilt + y;
      int right = x + reach;
      int bottom = y - tilt;
      int weight = Constants.objectTypes[27][0] - Constants.objectTypes[27][1] / 2 + Math.abs(random.nextInt() % Constants.objectTypes[27][1]);
      int strength = Constants.objectTypes[27][2] - Constants.objectTypes[27][3] / 2 + Math.abs(random.nextInt() % Constants.objectTypes[27][3]);
      objects[m].reset(m, weight, strength);
      objects[m].setState(7);
      objects[m].setPosition(x, y);
      objects[m].setPatrol(left, top, right, bottom);
    }
    // A new bubble effect is built for every level start.
    this.bubbles = new SnowEffect();
    GameHud.reset();
    k = 0;
    while (k < playerCount)
    {
      Rope player = players[k];
      player.popupRise = new Scroller();
      player.popupVisible = false;
      player.reset();
      player.setPose(0);
      player.finished = false;
      player.boostEnabled = true;
      player.state = -1;
      // The rod length in objectTypes-style spec column 0 is split into 30 equal segments, one per
      // line node.
      player.segmentLength = FixedMath.toFixed(Constants.rodSpecs[player.rodType][0]) / 30;
      player.lineLength = 0;
      player.activeCount = 0;
      player.stepCount = 0;
      // Node 0 hangs below the rod tip, is active and is linked to the tip; nodes 1 to 29 start
      // inactive at the origin, each linked to the node before with segmentLength. activeCount and
      // stepCount start at 1, and only the first stepCount links are drawn.
      m = 0;
      while (m < 30)
      {
        if (m == 0)
        {
          player.nodeVertices[m] = world.addVertex(world.posX[player.tipVertex], world.posY[player.tipVertex] + 262, 131072);
          world.pointActive[player.nodeVertices[m]] = true;
          player.nodeIndices[m] = world.addLink(player.tipVertex, player.nodeVertices[m], FixedMath.toFixed(1), 262144);
          world.linkActive[player.nodeIndices[m]] = true;
          player.activeCount += 1;
          player.stepCount += 1;
        }
        else
        {
          player.nodeVertices[m] = world.addVertex(0, 0, 13107);
          world.pointActive[player.nodeVertices[m]] = false;
          player.nodeIndices[m] = world.addLink(player.nodeVertices[(m - 1)], player.nodeVertices[m], player.segmentLength, 262144);
          world.linkActive[player.nodeIndices[m]] = false;
        }
        m++;
      }
      k++;
    }
    // Places the camera so the first lure node sits at the horizontal centre and one third down
    // the screen; the target is stored for updateCamera.
    targetX = FixedMath.toInt(world.posX[players[0].nodeVertices[0]]) - stageBaseX - GameCanvas.getScreenWidth() / 2;
    targetY = FixedMath.toInt(world.posY[players[0].nodeVertices[0]]) - stageBaseY - GameCanvas.getScreenHeight() / 3;
    moveCamera(targetX, targetY);
    map.setOrigin(stageBaseX, stageBaseY);
  }

  /**
   * Chooses origin and sizes from screen shape: portrait gives originY -30 and 120 by 128,
   * landscape 16 and 160 by 120, square 16 and 120 by 120. stageBaseY always follows originY.
   */
  private static void setupCamera()
  {
    stageBaseX = 59;
    if (GameCanvas.getScreenWidth() < GameCanvas.getScreenHeight())
    {
      Camera.originY = -30;
      LevelScene.maxX = 120;
      LevelScene.maxY = 128;
    }
    else
    {
      Camera.originY = 16;
      if (GameCanvas.getScreenWidth() > GameCanvas.getScreenHeight())
      {
        LevelScene.maxX = 160;
        LevelScene.maxY = 120;
      }
      else
      {
        LevelScene.maxX = 120;
        LevelScene.maxY = 120;
      }
    }
    stageBaseY = Camera.originY;
  }

  /**
   * Re-applies the target stored by initLevel.
   */
  public static void updateCamera()
  {
    moveCamera(targetX, targetY);
  }

  private static void moveCamera(int x, int y)
  {
    camera.moveTo(x, y);
  }

  /**
   * Moves every rod to its base position with the same offsets as initLevel and aligns the map's
   * vertical origin.
   */
  public static void refreshPlayers()
  {
    players[0].placeAt(stageBaseX, stageBaseY);
    for (int i = 1; i < playerCount; i++)
      players[i].placeAt(stageBaseX + i * (GameCanvas.getScreenWidth() / 2) - 260, stageBaseY);
    map.setOriginY(stageBaseY);
  }

  /**
   * Advances one frame of deltaTime: gravity on the world, each angler's input and state machine,
   * the fish, map, bubbles and HUD. Returns the HUD's result; while paused that becomes -1 unless
   * the result is 1, which also resets every fish's attack.
   */
  public final int updateFrame(int deltaTime, boolean isPaused)
  {
    int n = 0;
    PhysicsWorld world = physicsWorld;
    int gravity = 2569011;
    // Gravity is applied to the first 100 points only when active and with non-zero inverse mass,
    // so vertices given inverse mass 0 stay pinned.
    while (n < 100)
    {
      if (world.pointActive[n])
        if (world.inverseMass[n] != 0)
          world.forceY[n] = FixedMath.mul(gravity, world.inverseMass[n]);
      n++;
    }
    paused = isPaused;
    // While paused no player state advances and finished and actionHeld are cleared each frame,
    // yet fish, map and HUD still update below.
    if (paused)
    {
      n = 0;
      while (n < playerCount)
      {
        players[n].finished = false;
        players[n].actionHeld = false;
        n++;
      }
    }
    else
    {
      if (GameScreen.mode == 0)
      {
        // Play time is counted only in mode 0; the first frame just records the time so the gap
        // before play is not counted.
        if (Stats.firstTick == true)
          Stats.firstTick = false;
        else
          Stats.playTimeMillis += System.currentTimeMillis() - Stats.lastTick;
        Stats.lastTick = System.currentTimeMillis();
      }
      n = 0;
      while (n < playerCount)
      {
        Rope rope = players[n];
        // computer-controlled players press and release on their own
        if (rope.variant != 0)
        {
          // Modes -1, 2, 4 and 5 release the button. Mode 3 holds it while a bite is flagged and
          // otherwise falls through to the default, which flips actionHeld each time aiTimer
          // reaches aiInterval: an interval of 300 means hold about 300 ms, release about 300 ms.
          switch (rope.aiMode)
          {
            case -1:
            case 2:
            case 4:
            case 5:
              rope.actionHeld = false;
              break;
            case 3:
              if (rope.nibbled)
              {
                rope.actionHeld = true;
                break;
              }
            default:
              rope.aiTimer += deltaTime;
              if (rope.aiTimer < rope.aiInterval)
                break;
              rope.aiTimer = 0;
              rope.actionHeld = !rope.actionHeld;
              break;
          }
        }
        rope.pointerSprite.advance(deltaTime);
        if (rope.markerSprite != null)
          rope.markerSprite.advance(deltaTime);
        // Per-angler cast cycle: -1 waits, 0 raises the rod, 1 charges, 2 is the lure in flight, 3
        // is in the water and reeling, 4 lands a fish, 5 breaks the line for one frame, 6 reels in
        // the broken line and 7 waits for an animation. The update after the switch runs in every
        // state.
        switch (rope.state)
        {
          case -1:
            // Leaves -1 only once the button is up and the rope is not finished, so a press held
            // over from the last cast cannot start a new one.
            if ((!rope.actionHeld) && (!rope.finished))
            {
              if (rope.variant == 0)
              {
                GameHud.setMeterReady();
                GameHud.hideRightMeter();
              }
              else
              {
                rope.setAiMode(0);
              }
              rope.state = 0;
            }
            break;
          case 0:
            // Rod angle rises by 2 per frame up to 220, the rest angle that charging and the cast
            // force are measured from.
            if (rope.angle < 220)
              rope.setAngle(rope.angle + 2);
            else
            {
              rope.angle = 220;
              rope.setAngle(rope.angle);
            }
            if (rope.actionHeld == true)
            {
              rope.setAiMode(1);
              // Pinning these three vertices keeps the rod from swinging while charging; state 1
              // restores their inverse mass on release.
              physicsWorld.inverseMass[rope.midVertex] = 0;
              physicsWorld.inverseMass[rope.tipVertex] = 0;
              physicsWorld.inverseMass[rope.nodeVertices[0]] = 0;
              rope.chargeDirection = 1;
              rope.state = 1;
            }
            break;
          case 1:
            if (rope.actionHeld == true)
            {
              // Charge bounces between 100 and 1000, deltaTime per ms in the current direction,
              // and the rod leans back with it: charge 1000 gives angle 220 - 38 = 182, charge 100
              // gives 217.
              rope.charge += deltaTime * rope.chargeDirection;
              if (rope.charge > 1000)
              {
                rope.charge = 1000;
                rope.chargeDirection = -1;
              }
              else if (rope.charge < 100)
              {
                rope.charge = 100;
                rope.chargeDirection = 1;
              }
              else if ((rope.charge > 700) && (GameHud.leftMeterVisible == true) && (rope.variant == 0))
              {
                GameHud.hideLeftMeter();
                GameHud.showRightMeter();
              }
              rope.setAngle(220 - 38 * rope.charge / 1000);
            }
            else
            {
              rope.setAiMode(2);
              // pull measures how far the rod leaned back, 38 at full charge. Forces are linear
              // between rod spec columns 2 and 3 (x) and 4 and 5 (y): with 10 and 48, pull 19
              // gives 10 + 19 * 38 / 38 = 29.
              int pull = 220 - rope.angle;
              int forceX = Constants.rodSpecs[rope.rodType][2] + pull * (Constants.rodSpecs[rope.rodType][3] - Constants.rodSpecs[rope.rodType][2]) / 38;
              int forceY = Constants.rodSpecs[rope.rodType][4] + pull * (Constants.rodSpecs[rope.rodType][5] - Constants.rodSpecs[rope.rodType][4]) / 38;
              physicsWorld.push(rope.nodeVertices[0], FixedMath.toFixed(forceX), FixedMath.toFixed(forceY));
              rope.setPose(1);
              physicsWorld.inverseMass[rope.midVertex] = 262144;
              physicsWorld.inverseMass[rope.tipVertex] = 262144;
              physicsWorld.inverseMass[rope.nodeVertices[0]] = 262144;
              rope.state = 2;

              if (rope.variant == 0)
              {
                GameHud.hideRightMeter();
                GameHud.hideLeftMeter();
              }
              if (rope.variant == 0)
              {
                // pull of 37 or more needs a charge of at least about 974; the human player then
                // gets a second push with 1.33 times the horizontal force and the boost marker,
                // while a weaker cast turns the marker off.
                if (pull >= 37)
                {
                  physicsWorld.push(rope.nodeVertices[0], FixedMath.toFixed(forceX * 133 / 100), FixedMath.toFixed(forceY));
                  rope.boostEnabled = true;
                  GameHud.showMessage(GameCanvas.readString(21), rope.variant);
                }
                else
                {
                  rope.boostEnabled = false;
                }
              }
            }
            break;
          case 2:
            if (rope.angle < 220)
            {
              // The rod springs back to 220 by half of deltaTime per frame while the line tracks
              // the straight distance to the lure.
              rope.setAngle(rope.angle + deltaTime / 2);
            }
            rope.setLineLength(PhysicsWorld.length(physicsWorld.posX[rope.nodeVertices[0]] - physicsWorld.posX[rope.tipVertex],
                    physicsWorld.posY[rope.nodeVertices[0]] - physicsWorld.posY[rope.tipVertex]));
            // Flight continues while the lure is more than 37 above the water line (y grows
            // downwards); once lower it enters the water state.
            if (FixedMath.toInt(physicsWorld.posY[rope.nodeVertices[0]]) <= map.waterLine - 37)
            {
              break;
            }

            rope.setAiMode(3);
            rope.setPose(2);
            rope.state = 3;
            if (rope.variant == 0)
            {
              // Shown distance is a tenth of the horizontal gap: 250 units give 25.
              int distance = FixedMath.toInt(physicsWorld.posX[rope.nodeVertices[0]] - physicsWorld.posX[rope.tipVertex]) * 10 / 100;
              String text = GameCanvas.substituteArgs(GameCanvas.readString(20), new String[] { "" + distance });
              int textX = FixedMath.toInt(physicsWorld.posX[rope.nodeVertices[0]]);
              // The label is set to move from the lure's screen height towards a fourteenth of the
              // screen height; the shared update after the switch moves it.
              int textY = GameController.scaleUp(FixedMath.toInt(physicsWorld.posY[rope.nodeVertices[0]]) - LevelScene.cameraY);
              int endY = GameCanvas.getScreenHeight() / 14;
              Rope.distanceText = text;
              Rope.distanceTextX = textX;
              Rope.distanceTextStartY = textY;
              Rope.distanceTextEndY = endY;
              Rope.distanceTextY = Rope.distanceTextStartY;
              rope.distanceTextTime = 0;
            }
            break;
          case 3:
          {
            // While a fish is hooked and the lure is above the water, the line may be at most 1.2
            // times the straight distance: 100 caps it at 120.
            if ((!rope.lineBroken) && (rope.hookedFish != -1) && (FixedMath.toInt(physicsWorld.posY[rope.nodeVertices[0]]) < map.waterLine))
            {
              int lureDistance = PhysicsWorld.length(physicsWorld.posX[rope.nodeVertices[0]] - physicsWorld.posX[rope.tipVertex],
                      physicsWorld.posY[rope.nodeVertices[0]] - physicsWorld.posY[rope.tipVertex]);
              int limit = lureDistance * 12 / 10;
              if (limit > 0)
                if (rope.lineLength > limit)
                {
                  rope.setLineLength(limit);
                }
            }
            if (rope.actionHeld == true)
            {
              // Underwater reeling speed depends on the hooked fish's weight: over 2600 is
              // slowest, under 600 is in between, and any other weight is fastest; with nothing
              // hooked one fixed rate is used.
              if (FixedMath.toInt(physicsWorld.posY[rope.nodeVertices[0]]) > map.waterLine)
              {
                if (rope.hookedFish == -1)
                {
                  rope.setLineLength(rope.lineLength - 39321 * deltaTime);
                }
                else
                {
                  int reelSpeed;
                  if (objects[rope.hookedFish].weight > 2600)
                  {
                    reelSpeed = 26214;
                  }
                  else
                  {
                    if (objects[rope.hookedFish].weight < 600)
                    {
                      reelSpeed = 39321;
                    }
                    else
                    {
                      reelSpeed = 52428;
                    }
                  }
                  rope.setLineLength(rope.lineLength - reelSpeed * deltaTime);
                  // Strain is strength * deltaTime / 100, so strength 50 over 40 ms adds 20; the
                  // second player's strain is halved when currentLevel is 2.
                  int strain = objects[rope.hookedFish].strength * deltaTime / 100;
                  if (rope.variant == 1)
                  {
                    if (GameController.currentLevel == 2)
                    {
                      strain /= 2;
                    }
                  }
                  rope.tension += strain;
                  // Passing the line type's break limit goes to state 5; passing 60% of it swaps
                  // the left meter for the right one for the human player.
                  if (rope.tension > Constants.breakLimits[rope.lineType])
                  {
                    if (rope.variant == 0)
                    {
                      GameHud.hideLeftMeter();
                      GameHud.hideRightMeter();
                    }
                    rope.state = 5;
                  }
                  else
                  {
                    if (rope.tension > Constants.breakLimits[rope.lineType] * 60 / 100)
                      if ((GameHud.leftMeterVisible == true) && (rope.variant == 0))
                      {
                        GameHud.hideLeftMeter();
                        GameHud.showRightMeter();
                      }
                  }
                }
              }
              else
              {
                // Above the water with nothing hooked the line comes in fast and tension eases by
                // 2 per ms; with a fish, tension grows only while that fish is in state 4 and
                // otherwise eases.
                if (rope.hookedFish == -1)
                {
                  rope.setLineLength(rope.lineLength - 104857 * deltaTime);
                  rope.tension -= deltaTime << 1;
                  if (rope.tension < 0)
                  {
                    rope.tension = 0;
                  }
                }
                else
                {
                  rope.setLineLength(rope.lineLength - deltaTime * 26214);
                  if (objects[rope.hookedFish].state == 4)
                  {
                    rope.tension += objects[rope.hookedFish].strength * deltaTime / 100;
                    if (rope.tension > Constants.breakLimits[rope.lineType])
                    {
                      if (rope.variant == 0)
                      {
                        GameHud.hideLeftMeter();
                        GameHud.hideRightMeter();
                      }
                      rope.state = 5;
                    }
                    else
                    {
                      if (rope.tension > Constants.breakLimits[rope.lineType] * 60 / 100)
                        if ((GameHud.leftMeterVisible == true) && (rope.variant == 0))
                        {
                          GameHud.hideLeftMeter();
                          GameHud.showRightMeter();
                        }
                    }
                  }
                  else
                  {
                    rope.tension -= deltaTime << 1;
                    if (rope.tension < 0)
                      rope.tension = 0;
                  }
                }
              }
            }
            else
            {
              // With the button up, tension eases by 1 per ms; below 30% of the limit the human's
              // meter returns to ready.
              if (rope.tension < Constants.breakLimits[rope.lineType] * 30 / 100)
              {
                if ((GameHud.rightMeterVisible == true) && (rope.variant == 0))
                {
                  GameHud.setMeterReady();
                  GameHud.hideRightMeter();
                }
              }
              rope.tension -= deltaTime;
              if (rope.tension < 0)
              {
                rope.tension = 0;
              }
              int dx = physicsWorld.posX[rope.nodeVertices[0]] - physicsWorld.posX[rope.tipVertex];
              int dy = physicsWorld.posY[rope.nodeVertices[0]] - physicsWorld.posY[rope.tipVertex];
              // Underwater with nothing hooked, the line is set to the straight distance plus
              // slack so it does not drag the lure.
              if (FixedMath.toInt(physicsWorld.posY[rope.nodeVertices[0]]) > map.waterLine)
              {
                if (rope.hookedFish == -1)
                {
                  rope.setLineLength(PhysicsWorld.length(dx, dy) + 786432);
                }
              }
            }
            // A hooked fish is landed once the line is down to half a segment; the fish goes to
            // state 9 and the rope to state 4.
            boolean slack = rope.lineLength <= rope.segmentLength / 2;
            if ((!rope.lineBroken) && (rope.hookedFish != -1) && slack)
            {
              if (rope.variant == 0)
              {
                GameHud.hideLeftMeter();
              }
              rope.state = 4;
              objects[rope.hookedFish].setState(9);
            }
            else
            {
              // At the shortest line the cast ends. A broken line flags a hit for the HUD, and
              // levels whose column 0 is 0 or 1 mark the rope finished, which blocks state -1 from
              // starting another cast.
              if (rope.lineLength <= 262144)
              {
                if (rope.lineBroken)
                {
                  GameHud.pendingHit = true;
                }
                if (rope.variant == 0)
                {
                  GameHud.hideLeftMeter();
                }
                rope.reset();
                if ((Constants.levelData[GameHud.level][0] == 0) || (Constants.levelData[GameHud.level][0] == 1))
                {
                  rope.finished = true;
                }
                rope.state = -1;
              }
            }
            break;
          }
          case 4:
            // Landing keeps reeling in with tension held at 0; at the shortest line the rope is
            // reset and may be finished, while rope.state is left unchanged.
            if (rope.lineLength <= 262144)
            {
              rope.reset();
              if ((Constants.levelData[GameHud.level][0] == 0) || (Constants.levelData[GameHud.level][0] == 1))
              {
                rope.finished = true;
              }
              rope.actionHeld = false;
            }
            if (rope.lineLength > 262144)
            {
              rope.setLineLength(rope.lineLength - deltaTime * 26214);
              rope.tension = 0;
            }
            break;
          case 5:
            // Runs for one frame only. It needs a hooked fish, since the message choice and
            // resumeWalking read objects[hookedFish]; type 27 gets its own message. The fish is
            // then released.
            rope.state = 6;
            rope.actionHeld = false;
            rope.lineBroken = true;
            if (rope.variant == 0)
            {
              if (objects[rope.hookedFish].kind == 27)
              {
                GameHud.showMessage(GameHud.labels[18], rope.variant);
              }
              else
              {
                GameHud.showMessage(GameHud.labels[17], rope.variant);
              }
            }
            objects[rope.hookedFish].resumeWalking();
            rope.hookedFish = -1;
            break;
          case 6:
            if (rope.lineLength > 262144)
            {
              // A broken line is reeled in fast; when it reaches the shortest length the vertices
              // are saved and pose 3 starts.
              rope.setLineLength(rope.lineLength - deltaTime * 104857);
              if (rope.lineLength <= 262144)
              {
                rope.saveVertices();
                rope.setPose(3);
              }
            }
            else
            {
              // The rope waits for the middle sprite's animation to end or for a press, then
              // restores vertices, flags a hit and returns to -1.
              if ((rope.midSprite.isFinished()) || (rope.actionHeld == true))
              {
                rope.restoreVertices();
                rope.setPose(0);
                GameHud.pendingHit = true;
                if (rope.variant == 0)
                {
                  GameHud.hideLeftMeter();
                }
                rope.reset();
                rope.state = -1;
              }
            }
            break;
          case 7:
            if ((rope.midSprite.isFinished()) || (rope.actionHeld == true))
            {
              rope.setPose(0);
              rope.reset();
              rope.state = -1;
            }
            break;
          default:
            break;
        }

        // Recomputed for every state; updateObjects and the splash check below read it.
        rope.lureUnderWater = FixedMath.toInt(physicsWorld.posY[rope.nodeVertices[0]]) > map.waterLine;
        if ((rope.variant == 0) && (Rope.distanceText != null))
        {
          rope.distanceTextTime += deltaTime;
          // Label moves linearly from its start to its end height over 1000 ms: from 200 to 20 it
          // is at 110 after 500 ms, and it is cleared once it passes above the end.
          Rope.distanceTextY = (Rope.distanceTextStartY + (Rope.distanceTextEndY - Rope.distanceTextStartY) * rope.distanceTextTime / 1000);
          if (Rope.distanceTextY < Rope.distanceTextEndY)
          {
            Rope.distanceText = null;
          }
        }
        // splash whenever the lure crosses the water line
        if ((rope.lureUnderWater && !rope.lureWasUnderWater) || (!rope.lureUnderWater && rope.lureWasUnderWater))
        {
          map.addSplash(StageMap.splashDuration, FixedMath.toInt(physicsWorld.posX[rope.nodeVertices[0]]), map.waterLine);
          // Updated only on a crossing, so each crossing makes exactly one splash.
          rope.lureWasUnderWater = rope.lureUnderWater;
        }
        rope.headSprite.advance(deltaTime);
        rope.baseSprite.advance(deltaTime);

        // Middle and tip sprites animate only in poses 3 and 4.
        if ((rope.pose == 4) || (rope.pose == 3))
        {
          rope.midSprite.advance(deltaTime);
          rope.tipSprite.advance(deltaTime);
        }
        // The root vertex is pinned to the rope's position each frame, so moving the rope moves
        // the whole line.
        physicsWorld.setPosition(rope.rootVertex, FixedMath.toFixed(rope.posX), FixedMath.toFixed(rope.posY));
        players[n].clampLineToBottom(1);
        // Cleared after every player update, so a bite flag only affects the AI if it is set again
        // before the next frame.
        players[n].nibbled = false;
        n++;
      }
    }

    // Fish only move while GameScreen.phase is 3 or lower, even when paused.
    if (GameScreen.phase <= 3)
    {
      updateObjects(deltaTime);
    }
    map.update(deltaTime);
    bubbles.update(deltaTime);
    int result = GameHud.update(deltaTime, paused);

    if (result == 1)
    {
      resetObjects();
    }
    else if (paused)
    {
      return -1;
    }
    return result;
  }

  /**
   * Draws in layers: map layer 0, rods' back parts, shared sprites, fish, bubbles, rods' front
   * parts, lines and lures, the first player's hooked fish again on top, map layer 1, tension
   * bars, meters and HUD. cameraX and cameraY are set here and read by updateFrame.
   */
  public final void paintLevel(Graphics g)
  {
    int cullW;
    int cullH;
    cameraX = stageBaseX + camera.x;
    cameraY = stageBaseY + camera.y;
    cullW = GameCanvas.getScreenWidth();
    cullH = GameCanvas.getScreenHeight();
    map.draw(g, stageBaseX, stageBaseY, cameraX, cameraY, 0);
    // Map layer 0 is drawn with the real offset; from here on an offset of exactly -289 is drawn
    // as -49 while phase is 3 or lower.
    if ((cameraX == -289) && (GameScreen.phase <= 3))
    {
      cameraX = -49;
    }
    else
    {
      cameraX = stageBaseX + camera.x;
    }
    players[0].draw(g, cameraX, cameraY, false);

    if (GameScreen.mode == 0)
    {
      players[1].draw(g, cameraX, cameraY, false);
    }
    GameScreen.drawSprites(g);

    for (int j = 0; j < objectCount; j++)
    {
      objects[j].draw(g, cameraX, cameraY, cullW, cullH);
    }
    SnowEffect.render(g, -cameraX, -cameraY);

    players[0].draw(g, cameraX, cameraY, true);
    if (GameScreen.mode == 0)
      players[1].draw(g, cameraX, cameraY, true);
    for (int ri = 0; ri < playerCount; ri++)
    {
      Rope rope = players[ri];
      if (!GameScreen.walkersShown)
      {
        int color;
        if (rope.lineBroken)
        {
          color = 0xFF0000;
        }
        else
        {
          // Red stays full while green and blue fall from 255 to 0 as tension nears the break
          // limit: half the limit gives 0xFF8080.
          color = 0xFF0000 | (255 - 255 * rope.tension / Constants.breakLimits[rope.lineType]) << 8 | 255 - 255 * rope.tension / Constants.breakLimits[rope.lineType];
        }
        g.setColor(color);
        // Only the first stepCount links are drawn, each scaled to screen with scaleUp.
        for (int s = 0; s < rope.stepCount; s++)
        {
          g.drawLine(
                  GameController.scaleUp(FixedMath.toInt(physicsWorld.posX[physicsWorld.linkStart[rope.nodeIndices[s]]]) - cameraX),
                  GameController.scaleUp(FixedMath.toInt(physicsWorld.posY[physicsWorld.linkStart[rope.nodeIndices[s]]]) - cameraY),
                  GameController.scaleUp(FixedMath.toInt(physicsWorld.posX[physicsWorld.linkEnd[rope.nodeIndices[s]]]) - cameraX),
                  GameController.scaleUp(FixedMath.toInt(physicsWorld.posY[physicsWorld.linkEnd[rope.nodeIndices[s]]]) - cameraY));
        }
        g.setColor(Constants.lureColors[rope.lureType]);

        int lureScreenX = GameController.scaleUp(FixedMath.toInt(physicsWorld.posX[rope.nodeVertices[0]]) - cameraX);
        int lureScreenY = GameController.scaleUp(FixedMath.toInt(physicsWorld.posY[rope.nodeVertices[0]]) - cameraY);
        // During a boosted flight of the human player the pointer is drawn twice, the second copy
        // one label width to the left.
        if ((rope.boostEnabled) && (rope.state == 2) && (rope.variant == 0))
        {
          rope.pointerSprite.draw(g, lureScreenX, lureScreenY);
          rope.pointerSprite.draw(g, lureScreenX - rope.labelSprite.getSpanX(), lureScreenY);
        }
        rope.labelSprite.draw(g, lureScreenX, lureScreenY);
        // The marker shows only for the human player's unhooked, unbroken lure below the water
        // line.
        if ((!rope.lineBroken) && (lureScreenY > GameController.scaleUp(map.waterLine - cameraY)) && (rope.markerSprite != null) && (rope.variant == 0) && (rope.hookedFish == -1))
        {
          rope.markerSprite.draw(g, lureScreenX, lureScreenY);
        }
        int originX = GameController.scaleUp(-cameraX);
        int originY = GameController.scaleUp(-cameraY);
        if (rope.popupVisible)
        {
          // The popup rises by the scroller's value; when it finishes, milestones are checked with
          // the fish's weight and the popup hides, so that check happens during painting.
          int textY = GameController.scaleUp(rope.popupY) + originY - rope.popupRise.getValue();
          GameHud.bigFont.drawString(g, "+" + GameController.formatScore(objects[rope.popupFish].weight) + " " + GameHud.labels[9], GameController.scaleUp(rope.popupX) + originX, textY, Graphics.BOTTOM | Graphics.LEFT);
          if (rope.popupRise.isFinished())
          {
            GameHud.checkMilestones(rope.variant, objects[rope.popupFish].weight);
            rope.popupVisible = false;
          }
        }
      }
    }

    // Only the first player's hooked fish is drawn a second time, above the lines.
    if (players[0].hookedFish != -1)
      objects[players[0].hookedFish].draw(g, cameraX, cameraY, cullW, cullH);
    map.draw(g, stageBaseX, stageBaseY, cameraX, cameraY, 1);
    for (int i = 0; i < playerCount; i++)
    {
      // A tension bar shows above 60% of the break limit for a hooked line, midway along the first
      // link. Limit 1000 and tension 800 give 200 out of 400.
      int warnTension = Constants.breakLimits[players[i].lineType] * 60 / 100;
      if (players[i].tension > warnTension)
      {
        if (players[i].hookedFish != -1)
        {
          int barX = FixedMath.toInt(physicsWorld.posX[physicsWorld.linkStart[players[i].nodeIndices[0]]] + physicsWorld.posX[physicsWorld.linkEnd[players[i].nodeIndices[0]]]) / 2 - cameraX;
          int barY = FixedMath.toInt(physicsWorld.posY[physicsWorld.linkStart[players[i].nodeIndices[0]]] + physicsWorld.posY[physicsWorld.linkEnd[players[i].nodeIndices[0]]]) / 2 - cameraY;
          GameHud.drawProgress(g, GameController.scaleUp(barX), GameController.scaleUp(barY), players[i].tension - warnTension, Constants.breakLimits[players[i].lineType] - warnTension);
        }
      }
    }
    // Meters are drawn only in phase 3, below the score bar.
    if (GameScreen.phase == 3)
    {
      GameHud.drawMeters(g, cullW >> 1, (GameHud.scoreBar.getSpanY() << 1) + GameHud.scoreBar.getOffsetY() + GameHud.primaryMeter.getSpanY());
    }
    GameHud.drawHud(g, cullW, cullH);
  }

  /**
   * Scales by 50/3 with integer division: 3 gives 50, 1 gives 16.
   */
  public static int toPixels(int x)
  {
    return x * 50 / 3;
  }

  /**
   * Copies each player's lure, rod tip and line state into the shared arrays, then updates every
   * fish with them. A fish returns the index of the player it hooked, or -1, and a hooking fish's
   * pull is turned into lure movement and line tension.
   */
  private void updateObjects(int deltaTime)
  {
    for (int j = 0; j < playerCount; j++)
    {
      lureX[j] = FixedMath.toInt(physicsWorld.posX[players[j].nodeVertices[0]]);
      lureY[j] = FixedMath.toInt(physicsWorld.posY[players[j].nodeVertices[0]]);
      actionHeld[j] = players[j].actionHeld;
      lineFree[j] = (players[j].hookedFish == -1);
      lineBroken[j] = players[j].lineBroken;
      lureUnderWater[j] = players[j].lureUnderWater;
      rodTipX[j] = FixedMath.toInt(physicsWorld.posX[players[j].tipVertex]);
      rodTipY[j] = FixedMath.toInt(physicsWorld.posY[players[j].tipVertex]);
    }
    for (int j = 0; j < objectCount; j++)
    {
      int hookedBy = objects[j].update(deltaTime, this.lureX, this.lureY, this.actionHeld, this.lineFree, this.lineBroken, this.lureUnderWater, this.rodTipX, this.rodTipY);
      if (hookedBy != -1)
      {
        players[hookedBy].hookedFish = j;
      }
      // Idle fish at even indexes release a bubble on roughly one frame in 34.
      if ((objects[j].state == 0) && (j % 2 == 0) && (random.nextInt() % 34 == 0))
      {
        SnowEffect.spawn(objects[j].posX, objects[j].posY - 2);
      }
      // A fish in state 6 or 10 with a pending offset pulls on the lure of the player at
      // targetIndex. Shifting the previous position changes the velocity the world derives as
      // position minus previous position.
      if (((objects[j].state == 6) || (objects[j].state == 10)) && ((objects[j].offsetX != 0) || (objects[j].offsetY != 0)))
      {
        int angler = objects[j].targetIndex;
        int vx = physicsWorld.posX[players[angler].nodeVertices[0]] - physicsWorld.prevX[players[angler].nodeVertices[0]];
        int vy = physicsWorld.posY[players[angler].nodeVertices[0]] - physicsWorld.prevY[players[angler].nodeVertices[0]];
        if (players[angler].lureUnderWater)
        {
          // Underwater, an extra fixed pull is added unless the lure already moves that fast in
          // that direction; each offset is then clamped to plus or minus 3932160.
          if (vx > -445644)
          {
            objects[j].offsetX -= 445644;
          }
          if (vy < 183500)
          {
            objects[j].offsetY += 183500;
          }
        }
        if (objects[j].offsetX > 3932160)
          objects[j].offsetX = 3932160;
        if (objects[j].offsetX < -3932160)
          objects[j].offsetX = -3932160;
        if (objects[j].offsetY > 3932160)
          objects[j].offsetY = 3932160;
        if (objects[j].offsetY < -3932160)
          objects[j].offsetY = -3932160;

        physicsWorld.prevX[players[angler].nodeVertices[0]] += objects[j].offsetX;
        physicsWorld.prevY[players[angler].nodeVertices[0]] += objects[j].offsetY;

        // Tension rises by about twice each offset component after toInt, so strong pulls strain
        // the line at once.
        players[angler].tension += Math.abs(FixedMath.toInt((objects[j].offsetY / 2) << 2));
        players[angler].tension += Math.abs(FixedMath.toInt((objects[j].offsetX / 2) << 2));
        objects[j].offsetX = 0;
        objects[j].offsetY = 0;
        // Over the limit the rope goes straight to state 5, which breaks the line on its next
        // update.
        if (players[angler].tension > Constants.breakLimits[players[angler].lineType])
        {
          players[angler].state = 5;
        }
      }
    }
  }

  /**
   * Run when the HUD reports 1; every counted fish finishes its attack.
   */
  private void resetObjects()
  {
    for (int i = 0; i < objectCount; i++)
    {
      objects[i].finishAttack();
    }
  }

  /**
   * Drops the stage's statics, releases every sprite in the rope registry and asks for a
   * collection. players and physicsWorld end up null, so runStage has to start again from step 0
   * before another frame can run.
   */
  public final void releaseResources()
  {
    camera = null;
    StageMap.releaseAll();
    map = null;
    CharacterActor.releaseAll();
    objects = null;
    physicsWorld = null;
    Rope.distanceText = null;
    if (Rope.spriteRegistry != null)
    {
      for (int i = 0; i < Rope.spriteRegistry.size(); i++)
      {
        Animator sprite = (Animator) Rope.spriteRegistry.elementAt(i);
        sprite.release();
      }
      Rope.spriteRegistry = null;
    }
    players = null;
    GameHud.release();
    System.gc();
  }
}
