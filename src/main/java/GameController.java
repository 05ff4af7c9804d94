/*
 * Coordinates a menu-driven game whose screens are named by integer ids: the caller passes a
 * screen id into update, paint, keyPressed, pointerEvent and handleCommand, and each call is
 * either handled here or forwarded to a screen class such as GameScreen, LinksScreen, PuzzleBoard
 * or MainMenu. It also runs a tournament kept in static arrays. Slot 0 is the player, cardOrder
 * maps slots to characters, a fixed table pairs the slots each round, the other matches are scored
 * at random and rankOrder sorts the slots. Progress is written to the "gamedata" record by
 * saveGame and read back in the same field order by the constructor, while language and volume go
 * to a four-byte "settings" record. enterScreen sets currentMenu, music and round data before a
 * screen is used, and loadResources and unloadResources build and drop the art in numbered steps
 * per group.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static so that the screen classes can read level, round, upgrade and tournament
 * fields directly; an instance holds the session flags, fonts, popup and data store handle.
 */
public final class GameController
{
  /**
   * Highest level index the player may pick. Conditions 61 and 68 compare against it, and the
   * cheat raises it to LEVEL_COUNT - 1.
   */
  public static int unlockedLevel = 0;
  /**
   * Indexes difficultySizes, difficultyRounds, pairings and levelTitleIds, so it must stay within
   * 0..LEVEL_COUNT-1.
   */
  public static int currentLevel = 0;
  /**
   * Zero-based round within the current level, used to index pairings[currentLevel]. Screens 48
   * and 65540 raise it by one only while saveGame runs, so the stored round is the next one to
   * play.
   */
  public static int currentRound = 0;
  /**
   * Menu focus index chosen on screen 65536. Action 21 places it in roster slot 0.
   */
  public static int playerCharacter;
  public static int opponentCharacter;
  /**
   * Roster slot the player meets this round, always playOrder[1], because every pairing row starts
   * with slot 0.
   */
  public static int opponentSlot;
  public static int freePlayBest;
  /**
   * Persisted in gamedata. freePlayBest is only cleared here, by resetGame.
   */
  public static int freePlayRecord;
  /**
   * One flag per level, set by condition 68 when the player finishes first on the unlocked level.
   * It is saved as exactly three booleans, so its length must match LEVEL_COUNT.
   */
  public static boolean[] levelsCompleted = new boolean[3];
  /**
   * Focus index from screen 65537. Condition 61 copies it into currentLevel only when that level
   * is unlocked.
   */
  public static int difficulty;
  /**
   * Set through markShown and persisted. Conditions 72 and 73 test it.
   */
  private boolean introShown;
  private boolean endingShown;
  public static boolean hintsDone;
  /**
   * True only right after condition 68 completes a level for the first time. Conditions 65 and 75
   * read it.
   */
  private boolean newlyCompleted;
  /**
   * Scratch reference reused by paintBackground for each decoration's anchor frame.
   */
  private static CellItem anchorPoint;
  /**
   * Pixel width of "i" in the main font, measured once in the constructor.
   */
  public static int narrowCharWidth;
  /**
   * pairings[level][round] lists slots two at a time, and each adjacent pair meets. There are 3, 9
   * and 15 rounds of 4, 10 and 16 slots, matching difficultyRounds and difficultySizes. Every row
   * begins with slot 0, so the player's match is always the first pair.
   */
  private static int[][][] pairings;
  public static int[] levelTitleIds;
  public static int[] levelNameIds;
  /**
   * Sixteen entries indexed by character number 0..15, the range Geometry.random(16) draws from in
   * action 21. characterImageIds is parallel to it.
   */
  public static final int[] characterNameIds;
  public static int[] characterImageIds;
  /**
   * Four looping animators created at group 4 step 7. update advances them each frame once they
   * exist.
   */
  public static Animator[] focusCorners;
  /**
   * Nine animators each, loaded at group 4 steps 4, 5 and 6. panelCornerHeight comes from the
   * first piece of panelFrame.
   */
  public static Animator[] panelFrame;
  public static Animator[] focusedPanelFrame;
  public static Animator[] disabledPanelFrame;
  /**
   * Span of panelFrame[0]. Screen 22 subtracts it from the popup's maximum height.
   */
  public static int panelCornerHeight;
  private static Animator backgroundAnimator;
  /**
   * Six animators drawn at points taken from backgroundAnimator's frames, scaled to the screen by
   * paintBackground.
   */
  private static Animator[] backgroundDecorations;
  /**
   * Counts upgrades bought on screen 65539. Condition 64 compares it with caps of 3, 12 and 15.
   */
  public static int upgradePoints;
  private DCHook hook;
  private GameScreen gameScreen;
  private Animator splashAnimator;
  private Image backgroundImage;
  private Animator logoAnimator;
  /**
   * Milliseconds left on screen 26. update subtracts each frame delta and returns -2 once the
   * value drops below zero, which is just over five seconds.
   */
  private int splashTimeLeft = 5000;
  /**
   * Set by a select key or pointer press on screens 25 and 26. Screen 25 clears it when it leaves,
   * but screen 26 returns -2 while it is set.
   */
  private boolean skipRequested;
  /**
   * Menu handed to the latest enterScreen. handleAction and the language preview read its
   * focusIndex and itemSelections.
   */
  private ListMenu currentMenu;
  /**
   * Last toScreen passed to enterScreen. pause decides from it what to stop or restart.
   */
  public static int currentScreenId;
  private boolean resumePending;
  /**
   * Music id now playing, where -1 means none. enterScreen starts music only when the wanted id
   * differs, so resume and toggleMusic set it to -1 to force a restart.
   */
  public static int currentMusicId;
  /**
   * True when the links screen closed after opening a URL. enterScreen then leaves the music
   * untouched on transitions into or out of screen 29.
   */
  private boolean linkOpened;
  /**
   * Stored as settings byte 3. It decides whether main menu item 1 or item 8 is shown.
   */
  private boolean extraOptionSet;
  private int previousScreenId;
  /**
   * -1 means no language chosen yet, which makes condition 52 true. It is stored as settings byte
   * 0, and a signed byte carries -1 back unchanged.
   */
  private int languageIndex = -1;
  private static final int[] cheatSequence;
  private boolean cheatActive;
  /**
   * Ring buffer holding the last cheatSequence.length mapped keys. cheatKeyCount counts all keys
   * and, modulo the length, gives the next write position.
   */
  private int[] cheatBuffer;
  private int cheatKeyCount;
  private ListMenu cheatMessage;
  /**
   * Milliseconds the cheat message stays visible. update counts it down and releases the message
   * at zero.
   */
  private int cheatMessageTime;
  /**
   * These record whether config values 23 and 5 exist. getText and isItemVisible branch on them.
   */
  private boolean hasConfigText;
  private boolean hasConfigOption;
  /**
   * True when the data store reports state 4. It switches main and store menu labels and
   * highlighting.
   */
  private boolean dataStoreReady = false;
  private DataStore dataStore;
  /**
   * True only on match screens 33 and 41. While it is false, update calls suppressTimerTick every
   * frame.
   */
  private boolean gameActive;
  /**
   * Data store option 2. It gates condition 53 and the store start at group 3 step 1.
   */
  private boolean featureEnabled;
  private boolean skipNextUpdate;
  private BitmapFont smallFont;
  /**
   * Falls back to mainFont if building the bitmap font throws. It is used for the blinking
   * main-menu items.
   */
  private BitmapFont highlightFont;
  private BitmapFont mainFont;
  /**
   * Set once at group 0 step 0. layoutMenu and paintBackground use a different layout and fill
   * before it is set.
   */
  public static boolean fontsLoaded;
  /**
   * Tile buffer allocated on the first fillOverlay call and kept. Its size is fixed from the
   * screen size at that moment.
   */
  private int[] overlayPixels;
  private int overlayWidth;
  private int overlayHeight;
  public static boolean backgroundLoaded;
  /**
   * Set when group 4 is unloaded. paintLoading then draws the animated bar, which needs
   * loadingAnimators from group 4 step 8.
   */
  private boolean splashUnloaded;
  private static Animator[] loadingAnimators;
  /**
   * Only screen 22 creates this popup, and every enterScreen clears it. While it exists it gets
   * keys and pointer events before the screen does and is painted over the menu.
   */
  private ListMenu popupMenu;
  private Animator popupImage;
  public static final int LEVEL_COUNT;
  public static final int[] difficultySizes;
  /**
   * One fewer round than slots at each level, and also the row count of pairings per level.
   */
  public static final int[] difficultyRounds;
  /**
   * Tournament arrays indexed by roster slot, except rankOrder, which lists slots best first, and
   * playOrder, which lists this round's pairs. They stay empty until action 21 or readTournament
   * fills them.
   */
  public static int[] cardOrder;
  public static int[] wins;
  public static int[] scores;
  public static int[] rankOrder;
  public static int[] playOrder;

  static
  {
    LEVEL_COUNT = 3;
    difficultySizes = new int[] { 4, 10, 16 };
    difficultyRounds = new int[] { 3, 9, 15 };
    // Player slots paired up in each round, per level
    pairings = new int[][][] { { { 0, 1, 2, 3 }, { 0, 2, 1, 3 }, { 0, 3, 1, 2 } },
        { { 0, 1, 2, 3, 4, 7, 5, 8, 6, 9 }, { 0, 2, 1, 3, 4, 8, 6, 7, 5, 9 }, { 0, 3, 1, 4, 2, 5, 7, 9, 6, 8 },
        { 0, 4, 1, 5, 2, 6, 3, 7, 8, 9 }, { 0, 5, 1, 6, 2, 7, 3, 8, 4, 9 }, { 0, 6, 1, 7, 2, 8, 3, 9, 4, 5 },
        { 0, 7, 1, 8, 2, 9, 3, 4, 5, 6 }, { 0, 8, 1, 9, 2, 4, 3, 6, 5, 7 }, { 0, 9, 1, 2, 3, 5, 4, 6, 7, 8 } },
        { { 0, 1, 2, 14, 3, 13, 4, 12, 5, 11, 6, 10, 7, 9, 8, 15 },
        { 0, 2, 1, 15, 3, 14, 4, 13, 5, 12, 7, 10, 8, 9, 6, 11 },
        { 0, 3, 1, 2, 4, 14, 5, 13, 6, 12, 7, 11, 8, 10, 9, 15 },
        { 0, 4, 1, 3, 2, 15, 5, 14, 6, 13, 7, 12, 8, 11, 9, 10 },
        { 0, 5, 1, 4, 2, 3, 6, 14, 7, 13, 8, 12, 9, 11, 10, 15 },
        { 0, 6, 1, 5, 2, 4, 3, 15, 7, 14, 8, 13, 9, 12, 10, 11 },
        { 0, 7, 1, 6, 2, 5, 3, 4, 8, 14, 9, 13, 10, 12, 11, 15 },
        { 0, 8, 1, 7, 2, 6, 3, 5, 4, 15, 9, 14, 10, 13, 11, 12 },
        { 0, 9, 1, 8, 2, 7, 3, 6, 4, 5, 10, 14, 11, 13, 12, 15 },
        { 0, 10, 1, 9, 2, 8, 3, 7, 4, 6, 5, 15, 11, 14, 12, 13 },
        { 0, 11, 1, 10, 2, 9, 3, 8, 4, 7, 5, 6, 12, 14, 13, 15 },
        { 0, 12, 1, 11, 2, 10, 3, 9, 4, 8, 5, 7, 6, 15, 13, 14 },
        { 0, 13, 1, 12, 2, 11, 3, 10, 4, 9, 5, 8, 6, 7, 14, 15 },
        { 0, 14, 1, 13, 2, 12, 3, 11, 4, 10, 5, 9, 6, 8, 7, 15 },
        { 0, 15, 1, 14, 2, 13, 3, 12, 4, 11, 5, 10, 6, 9, 7, 8 } } };
    levelTitleIds = new int[] { 131092, 131093, 131094 };
    levelNameIds = new int[] { 131083, 131084, 131085 };
    characterNameIds = new int[] { 196652, 196659, 196662, 196663, 196655, 196653, 196660, 196664, 196658, 196657, 196665, 196661,
        196651, 196656, 196654, 196666 };
    characterImageIds = new int[] { 524345, 524352, 524355, 524356, 524354, 524351, 524344, 524358, 524346, 524347, 524357, 524348,
        524349, 524359, 524350, 524353 };
    // -1 marks that no music is playing yet.
    currentMusicId = -1;
    // Key codes of the cheat sequence
    cheatSequence = new int[] { 50, 54, 55, 56, 51, 55, 54, 54, 48 };
    fontsLoaded = false;
    backgroundLoaded = false;
    // With empty arrays, writeTournament stores a size of 0 and getPlayerRank returns -1 before
    // any tournament has been set up.
    cardOrder = new int[0];
    wins = new int[0];
    scores = new int[0];
    rankOrder = new int[0];
    playOrder = new int[0];
  }

  /**
   * Builds the match screen, reads config and data store flags, then restores saved progress and
   * settings. Stats.reset runs before the record is read, so a missing record leaves defaults in
   * place.
   */
  public GameController(DCHook hook, BitmapFont headerFont, BitmapFont itemFont, BitmapFont mainFont)
  {
    this.hook = hook;
    this.gameScreen = new GameScreen(this, headerFont, itemFont, mainFont);
    this.mainFont = mainFont;
    this.hasConfigOption = (GameCanvas.getConfigValue(5) != null);
    this.hasConfigText = (GameCanvas.getConfigValue(23) != null);
    this.dataStore = GameCanvas.getDataStore();
    this.dataStoreReady = (this.dataStore.getState() == 4);
    this.featureEnabled = this.dataStore.checkOption(2);
    // If the small bitmap font cannot be built, smallFont stays null, and prepareMenu later passes
    // that null to menus 6 and 7.
    try
    {
      this.smallFont = new BitmapFont(GameCanvas.getFont(32, Font.STYLE_PLAIN), 0, -1);
    }
    catch (IOException e)
    {
    }
    narrowCharWidth = mainFont.stringWidth("i");
    Stats.reset();
    GameMidlet.suppressPauseCheck();
    byte[] gameData;
    // The read order here must match saveGame field for field, tournament data and puzzle state
    // included, or every later value is misread.
    if ((gameData = GameCanvas.readRecord("gamedata")) != null)
    {
      try
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(gameData));
        this.introShown = in.readBoolean();
        this.endingShown = in.readBoolean();
        hintsDone = in.readBoolean();
        Stats.draws = in.readInt();
        Stats.matchesLost = in.readInt();
        Stats.matchesWon = in.readInt();
        Stats.totalScore = in.readInt();
        Stats.scoreCount = in.readInt();
        Stats.bestScore = in.readInt();
        Stats.playTimeSeconds = in.readInt();
        Stats.bestRankEasy = in.readInt();
        Stats.bestRankNormal = in.readInt();
        Stats.bestRankHard = in.readInt();
        freePlayRecord = in.readInt();
        levelsCompleted[0] = in.readBoolean();
        levelsCompleted[1] = in.readBoolean();
        levelsCompleted[2] = in.readBoolean();
        GameScreen.rodLevel = in.readInt();
        GameScreen.lureLevel = in.readInt();
        GameScreen.lineLevel = in.readInt();
        upgradePoints = in.readInt();
        readTournament(in);
        PuzzleBoard.loadState(in);
      }
      catch (Exception e)
      {
        // Any read failure, such as a truncated record, wipes progress, and resetGame also
        // overwrites the stored record.
        resetGame();
      }
    }
    currentMusicId = -1;
    GameMidlet.suppressPauseCheck();
    // Config value 7 picks the language first, and a single-entry language table gives index 0.
    // Otherwise languageIndex stays -1 until a saved settings record overrides it below.
    if (GameCanvas.getConfigValue(7) != null)
      this.languageIndex = GameCanvas.getLanguageIndex();
    else if (GameCanvas.getLanguageTable().length == 1)
      this.languageIndex = 0;
    byte[] settings;
    if ((settings = GameCanvas.readRecord("settings")) != null)
    {
      // Settings bytes are 0 language, 1 volume and 3 extra option. Byte 2 is neither read here
      // nor set by saveSettings.
      this.languageIndex = settings[0];
      this.hook.setLanguage(this.languageIndex);
      GameCanvas.setVolume(settings[1]);
      this.extraOptionSet = (settings[3] == 1);
    }
  }

  public final void resume()
  {
    // The next update handles the return from pause, and clearing currentMusicId makes the next
    // enterScreen restart the music.
    this.resumePending = true;
    currentMusicId = -1;
  }

  public final void pause()
  {
    GameMidlet.suppressPauseCheck();
    // Screens 26, 27, 28 and 34 need nothing here. Screen 29 stops the links screen and the data
    // store screens call dataStore.start again; GameScreen.pause runs in every case.
    if ((currentScreenId != 26) && (currentScreenId != 27) && (currentScreenId != 34) && (currentScreenId != 28))
    {
      if (currentScreenId == 29)
        LinksScreen.stop();
      else if ((currentScreenId == 32) || (currentScreenId == 30) || (currentScreenId == 35) || (currentScreenId == 36) || (currentScreenId == 31))
        this.dataStore.start();
    }
    GameScreen.pause();
  }

  /**
   * Runs one frame for the given screen and returns -1 when nothing changes. Otherwise it returns
   * a code for the caller: a fixed value such as -2, -3, 8 or 9, or whatever the delegated screen
   * class returns.
   */
  public final int update(int screen, int delta)
  {
    if (!this.gameActive)
      GameMidlet.suppressTimerTick();
    // One frame is swallowed after skipUpdate, returning 0 instead of the usual -1.
    if (this.skipNextUpdate)
    {
      this.skipNextUpdate = false;
      return 0;
    }
    if (this.resumePending)
    {
      this.resumePending = false;
      // Resuming into a match still at phase 3 or earlier flags the match as interrupted and
      // returns 8 at once.
      if (((screen == 33) || (screen == 41)) && (GameScreen.phase <= 3))
      {
        Stats.interrupted = true;
        return 8;
      }
      // Later phases instead flag GameScreen to restart its results or match music.
      if (((GameScreen.mode == 0) && (GameScreen.phase == 5)) || (GameScreen.phase == 7))
        GameScreen.resultsMusicPending = true;
      GameScreen.musicRestartPending = true;
    }
    // ScreenTimer.time is reset by enterScreen, so it measures time spent on the current screen.
    ScreenTimer.time += delta;
    if (this.popupMenu != null)
      this.popupMenu.update(delta);
    switch (screen)
    {
    case 25:
      // The splash animates until it finishes or a skip is requested. The flag is cleared on the
      // way out so the same press does not also skip screen 26.
      if ((!this.skipRequested) && (!this.splashAnimator.isFinished()))
      {
        this.splashAnimator.advance(delta);
        break;
      }
      this.skipRequested = false;
      return -2;
    case 26:
      if (this.skipRequested)
        return -2;
      this.splashTimeLeft -= delta;
      if (this.splashTimeLeft < 0)
        return -2;
      break;
    case 27:
    case 28:
    case 29:
    case 34:
    {
      GameMidlet.suppressTimerTick();
      int result = 0;
      // Links screens: pageIndex 0 or above selects a page, -1 the failure page and -2 the no-link
      // page. shownIndex records what is active. result ends as 1 when a URL opened, 2 when the
      // screen closes and 0 to stay.
      LinksScreen.time += delta;
      int linkResult;
      if (LinksScreen.links.length == 0)
      {
        // With no links configured the screen closes immediately.
        linkResult = 2;
      }
      else
      {
        ListMenu page = null;
        if (LinksScreen.pageIndex >= 0)
          page = LinksScreen.pages[LinksScreen.pageIndex];
        else if (LinksScreen.pageIndex == -1)
          page = LinksScreen.failedMenu;
        else if (LinksScreen.pageIndex == -2)
          page = LinksScreen.noLinkMenu;
        // When paging has changed pageIndex, the target menu differs from currentMenu, so the else
        // branch activates it for one frame before it can take selections.
        if ((LinksScreen.currentMenu != null) && (LinksScreen.currentMenu == page))
        {
          int[] selection;
          if ((selection = LinksScreen.currentMenu.update(delta)) != null)
          {
            // On the no-link page a selection returns to the page it came from. On the failure
            // page a selection closes the screen.
            if (LinksScreen.shownIndex < 0)
            {
              if (LinksScreen.shownIndex == -2)
                LinksScreen.pageIndex = LinksScreen.savedIndex;
              else
                result = 2;
            }
            else if (selection[1] == LinksScreen.linkActionId)
            {
              // The entry "nolink" opens the no-link page and remembers the current page in
              // savedIndex. Any other entry goes to openUrl, and a failed open shows the failure
              // page.
              if ((LinksScreen.selectedLink = LinksScreen.links[LinksScreen.shownIndex]).equals("nolink"))
              {
                LinksScreen.savedIndex = LinksScreen.shownIndex;
                LinksScreen.pageIndex = -2;
              }
              else if (GameMidlet.openUrl(LinksScreen.selectedLink))
              {
                result = 1;
              }
              else
              {
                LinksScreen.pageIndex = -1;
              }
            }
            else
            {
              result = 2;
            }
          }
        }
        else
        {
          LinksScreen.shownIndex = LinksScreen.pageIndex;
          LinksScreen.currentMenu = page;
          page.activate();
        }
        if (result != 0)
        {
          // Indices return to page 0 and all menus and arrows are dropped, so LinksScreen.enter
          // must build them again on the next visit.
          LinksScreen.shownIndex = 0;
          LinksScreen.pageIndex = 0;
          GameCanvas.freeResources();
          LinksScreen.currentMenu = null;
          LinksScreen.pages = null;
          LinksScreen.failedMenu = null;
          LinksScreen.noLinkMenu = null;
          LinksScreen.leftArrow = null;
          LinksScreen.rightArrow = null;
        }
        linkResult = result;
      }
      if (linkResult != 0)
      {
        // linkOpened lets enterScreen keep the music running across this transition.
        this.linkOpened = (linkResult == 1);
        return -3;
      }
      break;
    }
    case 30:
    case 31:
    case 32:
    case 35:
    case 36:
    {
      int state;
      // A non-zero store state means the store flow finished, and state 4 also marks the store
      // ready. Screen 32 returns -3 and the other store screens return -2.
      if ((state = this.dataStore.update(delta)) != 0)
      {
        this.dataStoreReady = (state == 4);
        if (screen == 32)
          return -3;
        return -2;
      }
      break;
    }
    case 33:
    {
      int state;
      // Match state 1 returns 8. State 2 means the player's match is over: in mode 0 the rest of
      // the round is played out and ranked first, then both modes return 9.
      if ((state = this.gameScreen.update(delta)) == 1)
        return 8;
      if (state == 2)
      {
        if (GameScreen.mode == 0)
        {
          // Play out the other matches of the round
          for (int i = 2; i < playOrder.length; i += 2)
          {
            int first = playOrder[i];
            int second = playOrder[i + 1];
            int firstScore = OpponentStats.baseScores[currentLevel] + Geometry.random(OpponentStats.scoreSpread[currentLevel] << 1) - OpponentStats.scoreSpread[currentLevel];
            int secondScore = OpponentStats.baseScores[currentLevel] + Geometry.random(OpponentStats.scoreSpread[currentLevel] << 1) - OpponentStats.scoreSpread[currentLevel];
            scores[first] += firstScore;
            scores[second] += secondScore;
            if (firstScore > secondScore)
              wins[first]++;
            else if (firstScore < secondScore)
              wins[second]++;
          }
          // Ranking restarts from slot order each round, so fully tied slots keep ascending slot
          // order.
          for (int i = 0; i < rankOrder.length; i++)
            rankOrder[i] = i;
          // Rank by wins, then by score
          boolean swapped;
          // The first bubble pass sorts by wins, descending. The second swaps only neighbours with
          // equal wins, so scores break ties without undoing the win order: wins {2,2} with scores
          // {100,150} swap, while wins {3,2} never do.
          do
          {
            swapped = false;
            for (int i = 0; i < rankOrder.length - 1; i++)
            {
              int current = rankOrder[i];
              int next = rankOrder[i + 1];
              if (wins[current] < wins[next])
              {
                int swap = rankOrder[i];
                rankOrder[i] = rankOrder[i + 1];
                rankOrder[i + 1] = swap;
                swapped = true;
              }
            }
          }
          while (swapped);
          do
          {
            swapped = false;
            for (int i = 0; i < rankOrder.length - 1; i++)
            {
              int current = rankOrder[i];
              int next = rankOrder[i + 1];
              if ((wins[current] == wins[next]) && (scores[current] < scores[next]))
              {
                int swap = rankOrder[i];
                rankOrder[i] = rankOrder[i + 1];
                rankOrder[i + 1] = swap;
                swapped = true;
              }
            }
          }
          while (swapped);
        }
        return 9;
      }
      break;
    }
    case 37:
    case 38:
    case 39:
    case 44:
      return StoryScreen.update(delta);
    case 41:
    {
      int state;
      // Match state 1 maps to 17, while states 16 and 18 are passed through unchanged.
      if ((state = this.gameScreen.update(delta)) == 1)
        return 17;
      if (state == 16)
        return 16;
      if (state == 18)
        return 18;
      break;
    }
    case 42:
      return PuzzleBoard.update(delta);
    case 43:
      return IntroScreen.update(delta);
    case 45:
      return MainMenu.update(delta);
    case 46:
      return RecordsScreen.update(delta);
    case 47:
      return TrainingScreen.update(delta);
    case 48:
      return PageListScreen.update(delta);
    case 49:
      return InfoScreen.update(delta);
    case 50:
    case 51:
      return ScrollingTextScreen.update(delta);
    default:
      break;
    }
    if (this.cheatMessageTime > 0)
    {
      this.cheatMessageTime -= delta;
      if (this.cheatMessageTime <= 0)
      {
        if (this.cheatMessage != null)
        {
          this.cheatMessage.release();
          this.cheatMessage = null;
        }
      }
    }
    // Focus corners advance on every screen that falls through to here, whichever menu is showing
    // them.
    if (focusCorners != null)
    {
      focusCorners[0].advance(delta);
      focusCorners[1].advance(delta);
      focusCorners[2].advance(delta);
      focusCorners[3].advance(delta);
    }
    return -1;
  }

  /**
   * Draws one frame for the given screen, either filling and drawing the screen directly or
   * delegating to the owning screen class.
   */
  public final void paint(int screen, Graphics graphics)
  {
    switch (screen)
    {
    case 25:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      this.splashAnimator.draw(graphics, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
      return;
    case 26:
    {
      graphics.setColor(9215204);
      graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      // Geometry.distribute spaces the background image and logo heights over the screen. The
      // image is then pushed down by an eighth of its height and the logo up by an eighth of its
      // span; an 80-pixel image moves 10 pixels.
      int[] heights = new int[] { this.backgroundImage.getHeight(), this.logoAnimator.getSpanY() };
      int[] positions = Geometry.distribute(heights, GameCanvas.getScreenHeight());
      this.logoAnimator.draw(graphics, GameCanvas.getScreenWidth() >> 1, positions[1] + this.logoAnimator.getOffsetY() - (heights[1] >> 3));
      graphics.drawImage(this.backgroundImage, GameCanvas.getScreenWidth() >> 1, positions[0] + (heights[0] >> 3), Graphics.TOP | Graphics.HCENTER);
      return;
    }
    case 27:
    case 28:
    case 29:
    case 34:
    {
      ListMenu.fillGradient(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 2725350, 71489, 1);
      if (LinksScreen.shownIndex < 0)
      {
        if (LinksScreen.shownIndex == -1)
          LinksScreen.failedMenu.paint(graphics, 0, 0);
        if (LinksScreen.shownIndex == -2)
          LinksScreen.noLinkMenu.paint(graphics, 0, 0);
        return;
      }
      if (LinksScreen.currentMenu != null)
      {
        int offsetX = 0;
        // With more than one page the menu shifts right by the arrow width plus 5 pixels to make
        // room for the paging arrows.
        if (LinksScreen.pageCount > 1)
          offsetX = LinksScreen.rightArrow.getWidth() + 5;
        LinksScreen.currentMenu.paint(graphics, offsetX, 0);
        if ((LinksScreen.shownIndex > -1) && (LinksScreen.pageCount > 1))
        {
          // The arrows bob outward one pixel per 120 ms over five steps. At time 480 the shift is
          // 4, placing the left arrow at x 1 and the right arrow 4 pixels past its margin.
          int arrowShift = LinksScreen.time / 120 % 5;
          graphics.drawImage(LinksScreen.leftArrow, 5 - arrowShift, GameCanvas.getScreenHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
          graphics.drawImage(LinksScreen.rightArrow, GameCanvas.getScreenWidth() - 5 + arrowShift, GameCanvas.getScreenHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
        }
      }
      return;
    }
    case 30:
    case 31:
    case 32:
    case 35:
    case 36:
      ListMenu.fillGradient(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 2725350, 71489, 1);
      // The store menu is painted only while the store is active and has built a menu.
      if ((this.dataStore.active) && (this.dataStore.menu != null))
        this.dataStore.menu.paint(graphics, 0, 0);
      return;
    case 33:
      this.gameScreen.render(graphics);
      return;
    case 37:
    case 38:
    case 39:
    // Story screens 37 to 39 and screen 40 paint only a black fill here.
    case 40:
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      return;
    case 41:
      this.gameScreen.render(graphics);
      return;
    case 42:
      PuzzleBoard.paint(graphics);
      return;
    case 43:
      IntroScreen.paint(graphics);
      return;
    case 44:
      StoryScreen.paint(graphics);
      return;
    case 45:
      MainMenu.paint(graphics);
      return;
    case 46:
      RecordsScreen.paint(graphics);
      return;
    case 47:
      TrainingScreen.paint(graphics);
      return;
    case 48:
      PageListScreen.paint(graphics);
      return;
    case 49:
      InfoScreen.paint(graphics);
      break;
    case 50:
    case 51:
      ScrollingTextScreen.paint(graphics);
      return;
    default:
      break;
    }
  }

  /**
   * Prepares the target screen: it clears the screen timer and popup, fills or lays out the menu
   * for toScreen, saves settings after the option screens, switches music and records the new
   * screen and menu.
   */
  public final void enterScreen(int fromScreen, int toScreen, ListMenu menu)
  {
    ScreenTimer.time = 0;
    this.popupMenu = null;
    this.popupImage = null;
    switch (toScreen)
    {
    case 0:
      this.gameActive = false;
      if (fromScreen == 29)
        menu.setFocus(8);
      break;
    // Screen 3 has no break, so after setting the focus it also clears gameActive like screen 9.
    case 3:
      if (fromScreen == 15)
        menu.setFocus(5);
    case 9:
      this.gameActive = false;
      break;
    case 20:
      // The difficulty label comes from a three-entry table, so difficulty must be 0, 1 or 2.
      menu.setItem(0, 1, GameCanvas.readString((new int[] { -1, 131088, 131089 })[difficulty]), (Image[])null, 0);
      layoutDialog(menu);
      break;
    case 22:
    {
      String title;
      String description;
      Animator image;
      // A filled puzzle cell shows its own title, text and number icon. An empty cell shows
      // placeholder text, and cell 27 substitutes formatScore(65000), which is "65.00".
      if (PuzzleBoard.filled[PuzzleBoard.lastCell])
      {
        title = GameCanvas.readString(PuzzleBoard.entryTitleIds[PuzzleBoard.lastCell]);
        description = GameCanvas.readString(PuzzleBoard.entryTextIds[PuzzleBoard.lastCell]);
        image = PuzzleBoard.cellNumberIcons[PuzzleBoard.lastCell];
      }
      else
      {
        title = GameCanvas.readString(327684);
        description = GameCanvas.readString(327685);
        if (PuzzleBoard.lastCell == 27)
          description = GameCanvas.substituteArgs(GameCanvas.readString(327686), new String[] { formatScore(65000) });
        image = PuzzleBoard.emptyCellIcon;
      }
      this.popupImage = image;
      if (title != null)
        menu.setTitle(title, null, 0);
      this.popupMenu = new ListMenu();
      this.popupMenu.init(1, 3, 3);
      this.popupMenu.applyStyle(2);
      int item = 0;
      if (title != null)
        this.popupMenu.setTitle(title, null, 3);
      if (this.popupImage != null)
        this.popupMenu.setItem(item++, 1, null, this.popupImage, 0);
      if (description != null)
        this.popupMenu.setItem(item, 1, description, (Image[])null, 0);
      // The popup may be at most 90 percent of the screen wide and the screen height minus
      // panelCornerHeight tall, but is widened to at least three quarters of the width and half
      // the height. On 240x320 that means width 180..216 and height at least 160.
      int maxWidth = 216 * GameCanvas.getScreenWidth() / 240;
      int maxHeight = GameCanvas.getScreenHeight() - panelCornerHeight;
      int width = this.popupMenu.measureWidth(maxWidth);
      int fittedHeight = this.popupMenu.measureHeight(width, maxHeight);
      int height = Math.min(fittedHeight, maxHeight);
      if (width < GameCanvas.getScreenWidth() - (GameCanvas.getScreenWidth() >> 2))
        width = GameCanvas.getScreenWidth() - (GameCanvas.getScreenWidth() >> 2);
      if (height < GameCanvas.getScreenHeight() - (GameCanvas.getScreenHeight() >> 1))
        height = GameCanvas.getScreenHeight() - (GameCanvas.getScreenHeight() >> 1);
      // Shift binds looser than minus, so this centres the popup with (screen - size) / 2.
      this.popupMenu.setBounds(GameCanvas.getScreenWidth() - width >> 1, GameCanvas.getScreenHeight() - height >> 1, width, height);
      break;
    }
    case 24:
    {
      String seconds;
      // Play time shows as h:mm:ss; 3725 seconds becomes 1:02:05.
      if ((seconds = "" + Stats.playTimeSeconds % 60).length() == 1)
        seconds = "0" + seconds;
      String minutes;
      if ((minutes = "" + Stats.playTimeSeconds / 60 % 60).length() == 1)
        minutes = "0" + minutes;
      String playTime = Stats.playTimeSeconds / 3600 + ":" + minutes + ":" + seconds;
      // A best rank of 100 is shown as a dash.
      String[] lines = { GameCanvas.readString(196640) + " " + Stats.draws,
          GameCanvas.readString(196642) + " " + Stats.matchesWon,
          GameCanvas.readString(196641) + " " + Stats.matchesLost,
          GameCanvas.readString(196643) + " " + formatScore(Stats.totalScore) + " " + GameCanvas.readString(10),
          GameCanvas.readString(196644) + " " + Stats.scoreCount,
          GameCanvas.readString(196649) + " " + formatScore(Stats.bestScore) + " " + GameCanvas.readString(10),
          GameCanvas.readString(196645) + " " + playTime,
          GameCanvas.readString(196646) + " " + (Stats.bestRankEasy == 100 ? "-" : "" + Stats.bestRankEasy),
          GameCanvas.readString(196647) + " " + (Stats.bestRankNormal == 100 ? "-" : "" + Stats.bestRankNormal),
          GameCanvas.readString(196648) + " " + (Stats.bestRankHard == 100 ? "-" : "" + Stats.bestRankHard) };
      menu.init(1, lines.length, 3);
      menu.setTitle(GameCanvas.readString(131081), null, 1);
      for (int i = 0; i < lines.length; i++)
        menu.setItem(i, 1, lines[i], (Image[])null, 0);
      int margin = GameCanvas.getScreenWidth() / 8;
      menu.setBounds(margin, margin, GameCanvas.getScreenWidth() - (margin << 1), GameCanvas.getScreenHeight() - (margin << 1));
      menu.actionKeys[1] = 5;
      break;
    }
    case 27:
    case 28:
    case 29:
    case 34:
      LinksScreen.enter();
      break;
    case 33:
    case 41:
      this.gameActive = true;
      this.gameScreen.start();
      break;
    case 40:
      // Screen 40 sets the midlet's finished flag.
      GameMidlet.getInstance().finished = true;
      break;
    case 42:
      // The puzzle resets fully except when returning from the popup screen 22.
      PuzzleBoard.reset(fromScreen != 22);
      break;
    case 43:
      IntroScreen.enter();
      break;
    case 44:
      StoryScreen.enter(true);
      break;
    case 45:
      MainMenu.initMenu();
      break;
    case 46:
      // setupRound loads this round's pairs and opponent before the records screen reads them.
      setupRound();
      RecordsScreen.enter();
      break;
    case 47:
      TrainingScreen.enter();
      break;
    case 48:
      // The round counter is raised only for the duration of saveGame, so a restored game
      // continues at the next round while this screen still shows the current one.
      currentRound++;
      saveGame();
      currentRound--;
      PageListScreen.initMenu();
      break;
    case 49:
      // The finished tournament's final rank is recorded in Stats.
      Stats.recordResult(currentLevel, getPlayerRank());
      InfoScreen.initMenu();
      break;
    case 50:
    case 51:
      ScrollingTextScreen.reset();
      break;
    case 65538:
    {
      setupRound();
      // The menu holds a round line, a spacer and one line per pair; 10 slots give 7 items.
      menu.init(1, 2 + (playOrder.length >> 1), 3);
      menu.setTitle(GameCanvas.readString(levelTitleIds[currentLevel]), null, 1);
      String roundText;
      // The last round gets its own label, and other rounds show "n/total": round index 1 at level
      // 0 shows "2/3".
      if (currentRound + 1 == difficultyRounds[currentLevel])
        roundText = GameCanvas.readString(131096);
      else
        roundText = GameCanvas.substituteArgs(GameCanvas.readString(131095), new String[] { (currentRound + 1) + "/" + difficultyRounds[currentLevel] });
      int item = 0;
      menu.setItem(item++, 1, roundText, (Image[])null, 0);
      menu.setItem(item++, 1, " ", (Image[])null, 0);
      int match = 0;
      for (int i = 0; i < playOrder.length; i += 2)
      {
        // Slots map through cardOrder to a character, and from there to a name string.
        String line = ++match + ". " + GameCanvas.readString(characterNameIds[cardOrder[playOrder[i]]]) + " " + GameCanvas.readString(131097) + " " + GameCanvas.readString(characterNameIds[cardOrder[playOrder[i + 1]]]);
        menu.setItem(item++, 1, line, (Image[])null, 0);
      }
      int margin = GameCanvas.getScreenWidth() / 8;
      menu.setBounds(margin, margin, GameCanvas.getScreenWidth() - (margin << 1), GameCanvas.getScreenHeight() - (margin << 1));
      menu.actionKeys[0] = 32;
      break;
    }
    case 65539:
    {
      // Each upgrade line shows its current level out of the fixed cap of 5 that handleAction
      // enforces.
      menu.itemLabels[0] = GameCanvas.readString(131109) + ": " + GameScreen.lureLevel + "/" + 5;
      menu.itemLabels[1] = GameCanvas.readString(131111) + ": " + GameScreen.lineLevel + "/" + 5;
      menu.itemLabels[2] = GameCanvas.readString(131113) + ": " + GameScreen.rodLevel + "/" + 5;
      int margin = GameCanvas.getScreenWidth() / 32;
      menu.setBounds(margin, margin, GameCanvas.getScreenWidth() - (margin << 1), GameCanvas.getScreenHeight() - (margin << 1));
      break;
    }
    case 65540:
    {
      currentRound++;
      saveGame();
      currentRound--;
      // Standings use four items per slot (name, wins, score, separator) plus two header items, so
      // 4 slots give 18 items.
      menu.init(1, 2 + (rankOrder.length << 2), 3);
      menu.setTitle(GameCanvas.readString(196610), null, 1);
      String roundText;
      if (currentRound + 1 == difficultyRounds[currentLevel])
        roundText = GameCanvas.readString(131096);
      else
        roundText = GameCanvas.substituteArgs(GameCanvas.readString(131095), new String[] { (currentRound + 1) + "/" + difficultyRounds[currentLevel] });
      int item = 0;
      menu.setItem(item++, 1, roundText, (Image[])null, 0);
      menu.setItem(item++, 1, " ", (Image[])null, 0);
      for (int i = 0; i < rankOrder.length; i++)
      {
        String nameLine = (i + 1) + " - " + GameCanvas.readString(characterNameIds[cardOrder[rankOrder[i]]]) + ",";
        menu.setItem(item++, 1, nameLine, (Image[])null, 0);
        String winsLine = " " + GameCanvas.readString(196632) + " " + wins[rankOrder[i]] + ",";
        menu.setItem(item++, 1, winsLine, (Image[])null, 0);
        String scoreLine = " " + GameCanvas.readString(196633) + " " + formatScore(scores[rankOrder[i]]) + " " + GameCanvas.readString(10);
        menu.setItem(item++, 1, scoreLine, (Image[])null, 0);
        menu.setItem(item++, 1, "----", (Image[])null, 0);
      }
      menu.actionKeys[0] = 32;
      int margin = GameCanvas.getScreenWidth() / 32;
      menu.setBounds(margin, margin, GameCanvas.getScreenWidth() - (margin << 1), GameCanvas.getScreenHeight() - (margin << 1));
      menu.actionKeys[0] = 15;
      menu.actionKeys[1] = 13;
      break;
    }
    case 65541:
    {
      // Records the finished tournament's rank, then builds a six-item result summary.
      Stats.recordResult(currentLevel, getPlayerRank());
      menu.init(1, 6, 3);
      menu.setTitle(GameCanvas.readString(levelTitleIds[currentLevel]), null, 1);
      int[] placeIds = { 196615, 196616, 196617, 196618, 196619, 196620, 196621, 196622, 196623, 196624, 196625,
          196626, 196627, 196628, 196629, 196630 };
      // placeIds has 16 entries, one for each rank possible with the largest roster.
      String placeText = GameCanvas.substituteArgs(GameCanvas.readString(196611), new String[] { GameCanvas.readString(placeIds[getPlayerRank()]) });
      int[] commentIds = { 5, 196612, 196613, 196614 };
      // Geometry.scale maps the player's rank against the roster size onto the four-entry comment
      // table.
      String comment = GameCanvas.readString(commentIds[Geometry.scale(getPlayerRank(), difficultySizes[currentLevel], 4)]);
      menu.setItem(0, 1, placeText, (Image[])null, 0);
      menu.setItem(1, 1, " ", (Image[])null, 0);
      menu.setItem(2, 1, comment, (Image[])null, 0);
      menu.setItem(3, 1, " ", (Image[])null, 0);
      // Slot 0 is the player, so wins[0] and scores[0] are the player's totals.
      menu.setItem(4, 1, GameCanvas.readString(131105) + " " + wins[0], (Image[])null, 0);
      menu.setItem(5, 1, GameCanvas.readString(131104) + " " + formatScore(scores[0]) + " " + GameCanvas.readString(10), (Image[])null, 0);
      int margin = GameCanvas.getScreenWidth() / 32;
      menu.setBounds(margin, margin, GameCanvas.getScreenWidth() - (margin << 1), GameCanvas.getScreenHeight() - (margin << 1));
      menu.actionKeys[0] = 15;
      break;
    }
    case 65543:
    {
      // Names the level just left and the one now open, so unlockedLevel must already have been
      // raised to at least 1 by condition 68.
      String previousName = GameCanvas.readString(levelNameIds[unlockedLevel - 1]);
      String currentName = GameCanvas.readString(levelNameIds[unlockedLevel]);
      menu.setItem(0, 1, GameCanvas.substituteArgs(GameCanvas.readString(196631), new String[] { previousName, currentName }), (Image[])null, 0);
      layoutDialog(menu);
      break;
    }
    case 65544:
    {
      menu.itemLabels[0] = GameCanvas.readString(131109) + ": " + GameScreen.lureLevel + "/" + 5;
      menu.itemLabels[1] = GameCanvas.readString(131111) + ": " + GameScreen.lineLevel + "/" + 5;
      menu.itemLabels[2] = GameCanvas.readString(131113) + ": " + GameScreen.rodLevel + "/" + 5;
      int margin = GameCanvas.getScreenWidth() / 32;
      menu.setBounds(margin, margin, GameCanvas.getScreenWidth() - (margin << 1), GameCanvas.getScreenHeight() - (margin << 1));
      break;
    }
    default:
      break;
    }
    if ((fromScreen == 3) || (fromScreen == 9))
      saveSettings();
    this.previousScreenId = fromScreen;
    // After a URL was opened, transitions into or out of screen 29 keep the current music as it
    // is.
    if ((!this.linkOpened) || (fromScreen != 29))
    {
      if ((!this.linkOpened) || ((toScreen != 29) && (this.previousScreenId != 29)))
      {
        int musicId = -1;
        switch (toScreen)
        {
        case 0:
        case 1:
        case 2:
        case 4:
        case 14:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 22:
        case 24:
        case 26:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 65536:
        case 65537:
        case 65538:
        case 65539:
        case 65540:
        case 65541:
        case 65544:
          // Menu-type screens share one music id, and match screens ask GameScreen for theirs. Any
          // other screen stops playback.
          musicId = 196608;
          break;
        case 21:
        case 33:
        case 41:
          musicId = GameScreen.defaultSoundId();
          break;
        default:
          break;
        }
        if (musicId == -1)
          GameCanvas.stopCurrentPlayer();
        else if (musicId != currentMusicId)
          GameCanvas.startMusic(musicId, -1);
        currentMusicId = musicId;
      }
    }
    this.currentMenu = menu;
    currentScreenId = toScreen;
  }

  /**
   * Routes a key event to the popup first, then to the current screen. type 0 is a key press and
   * type 3 a soft command; select means key 5 pressed or a command whose type is 0.
   */
  public final void keyPressed(int screen, int keyCode, int type)
  {
    if (this.popupMenu != null)
      this.popupMenu.handleKey(keyCode, type);
    int key = GameCanvas.mapGameKey(keyCode);
    boolean selectPressed = ((type == 0) && (key == Canvas.KEY_NUM5)) || ((type == 3) && (GameCanvas.getCommandType(keyCode) == 0));
    switch (screen)
    {
    case 0:
      // The cheat is read only on the main menu and only when config value 16 exists. When it
      // applies, the method returns after counting the key, so main menu keys go no further here.
      if ((type == 0) && (GameCanvas.getConfigValue(16) != null))
      {
        if (this.cheatBuffer == null)
          this.cheatBuffer = new int[cheatSequence.length];
        // The new key is written at count mod n, and comparison starts one slot later, which reads
        // the buffer oldest first. With n = 9, the ninth key (count 8) is written at index 8 and
        // indices 0..8 are compared; the tenth is written at index 0 and the check starts at index
        // 1.
        this.cheatBuffer[this.cheatKeyCount % cheatSequence.length] = key;
        boolean mismatch = false;
        for (int i = 0; (i < cheatSequence.length) && (!mismatch); i++)
        {
          if (this.cheatBuffer[(this.cheatKeyCount + i + 1) % cheatSequence.length] != cheatSequence[i])
            mismatch = true;
        }
        if (!mismatch)
        {
          // A match enables the game screen's cheat, fills the puzzle and unlocks every level.
          // saveGame then refuses to write for the rest of the session, and a message at three
          // quarters of the screen size shows for 2000 ms.
          this.cheatActive = true;
          this.gameScreen.enableCheat();
          PuzzleBoard.markAllFilled();
          unlockedLevel = LEVEL_COUNT - 1;
          int width = GameCanvas.getScreenWidth() - (GameCanvas.getScreenWidth() >> 2);
          int height = GameCanvas.getScreenHeight() - (GameCanvas.getScreenHeight() >> 2);
          int x = GameCanvas.getScreenWidth() - width >> 1;
          int y = GameCanvas.getScreenHeight() - height >> 1;
          this.cheatMessageTime = 2000;
          this.cheatMessage = new ListMenu();
          this.cheatMessage.init(1, 1, 3);
          this.cheatMessage.setItem(0, 1, GameCanvas.readString(50), (Image[])null, -1);
          this.cheatMessage.actionKeys[0] = 1;
          this.cheatMessage.applyStyle(4);
          this.cheatMessage.setBounds(x, y, width, height);
        }
        this.cheatKeyCount++;
        return;
      }
      break;
    case 6:
      return;
    case 7:
      // On the language list, up and down keys relabel the UI with the focused language's label
      // set as a preview.
      if ((type == 0) && ((key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM8)))
      {
        int selected = this.currentMenu.focusIndex;
        GameCanvas.setLabels(GameCanvas.getLanguageTable()[selected][1]);
        return;
      }
      break;
    case 25:
    case 26:
      if (selectPressed)
      {
        this.skipRequested = true;
        return;
      }
      break;
    case 27:
    case 28:
    case 29:
    case 34:
      if (LinksScreen.currentMenu != null)
      {
        if (LinksScreen.pages != null)
        {
          int pageKey = 0;
          if (type == 0)
            pageKey = GameCanvas.mapGameKey(keyCode);
          // Left and right keys flip pages with wraparound, but only while a real page is shown,
          // not the failure or no-link page. The key still reaches the menu afterwards.
          if (LinksScreen.shownIndex >= 0)
          {
            if (pageKey == Canvas.KEY_NUM4)
            {
              if (--LinksScreen.pageIndex < 0)
                LinksScreen.pageIndex = LinksScreen.pages.length - 1;
            }
            else if ((pageKey == Canvas.KEY_NUM6) && (++LinksScreen.pageIndex > LinksScreen.pages.length - 1))
            {
              LinksScreen.pageIndex = 0;
            }
          }
        }
        LinksScreen.currentMenu.handleKey(keyCode, type);
      }
      return;
    case 30:
    case 31:
    case 32:
    case 35:
    case 36:
      // Store menus take input only while the store is active and not busy.
      if ((this.dataStore.active) && (!this.dataStore.busy))
      {
        if (this.dataStore.menu != null)
          this.dataStore.menu.handleKey(keyCode, type);
        return;
      }
      return;
    case 33:
    case 37:
    case 38:
    case 39:
    case 41:
      this.gameScreen.handleKey(keyCode, type);
      return;
    case 42:
      PuzzleBoard.handleKey(keyCode, type);
      return;
    case 43:
      IntroScreen.keyPressed(keyCode, type);
      return;
    case 44:
      StoryScreen.keyPressed(keyCode, type);
      return;
    case 45:
      MainMenu.onKey(keyCode, type);
      return;
    case 46:
      RecordsScreen.keyPressed(keyCode, type);
      return;
    case 47:
      TrainingScreen.keyPressed(keyCode, type);
      return;
    case 48:
      PageListScreen.onKey(keyCode, type);
      return;
    case 49:
      InfoScreen.onKey(keyCode, type);
      break;
    case 50:
    case 51:
      ScrollingTextScreen.handleKey(keyCode, type);
      return;
    default:
      break;
    }
  }

  /**
   * Routes pointer events the same way as keyPressed. type 0 is treated as a press for skipping,
   * paging and previewing.
   */
  public final void pointerEvent(int screen, int x, int y, int type)
  {
    if (this.popupMenu != null)
      this.popupMenu.handlePointer(x, y, type);
    switch (screen)
    {
    case 7:
      if (type == 0)
      {
        int selected = this.currentMenu.focusIndex;
        GameCanvas.setLabels(GameCanvas.getLanguageTable()[selected][1]);
        return;
      }
      break;
    case 25:
    case 26:
      if (type == 0)
      {
        this.skipRequested = true;
        return;
      }
      break;
    case 27:
    case 28:
    case 29:
    case 34:
      if (LinksScreen.currentMenu != null)
      {
        // Paging taps count only within a band the height of the arrow, centred on the middle of
        // the screen. On a 320-pixel screen with a 20-pixel arrow that is y from 151 to 170. Taps
        // inside the arrow width plus 5 pixels of either edge flip pages with wraparound.
        if ((type == 0) && (LinksScreen.shownIndex != -1) && (LinksScreen.links.length > 1)
            && (y <= GameCanvas.getScreenHeight() / 2 + LinksScreen.leftArrow.getHeight() / 2)
            && (y > GameCanvas.getScreenHeight() / 2 - LinksScreen.leftArrow.getHeight() / 2))
        {
          if (x <= LinksScreen.leftArrow.getWidth() + 5)
          {
            if (--LinksScreen.pageIndex < 0)
              LinksScreen.pageIndex = LinksScreen.pages.length - 1;
            return;
          }
          if (x >= GameCanvas.getScreenWidth() - LinksScreen.rightArrow.getWidth() - 5)
          {
            if (++LinksScreen.pageIndex > LinksScreen.pages.length - 1)
              LinksScreen.pageIndex = 0;
            return;
          }
        }
        LinksScreen.currentMenu.handlePointer(x, y, type);
      }
      return;
    case 30:
    case 31:
    case 32:
    case 35:
    case 36:
      if ((this.dataStore.active) && (!this.dataStore.busy))
      {
        if (this.dataStore.menu != null)
          this.dataStore.menu.handlePointer(x, y, type);
        return;
      }
      return;
    case 33:
    case 41:
      this.gameScreen.handlePointer(x, y, type);
      return;
    case 37:
    case 38:
    case 39:
      return;
    case 42:
      PuzzleBoard.handlePointer(x, y, type);
      return;
    case 43:
      return;
    case 44:
      StoryScreen.pointerEvent(x, y, type);
      return;
    case 45:
      MainMenu.onPointer(x, y, type);
      return;
    case 46:
      RecordsScreen.pointerEvent(x, y, type);
      return;
    case 47:
      TrainingScreen.pointerEvent(x, y, type);
      return;
    case 48:
      PageListScreen.onPointer(x, y, type);
      break;
    case 50:
    case 51:
      return;
    default:
      break;
    }
  }

  /**
   * Answers numbered flow conditions asked by the menu logic. Most are plain tests, but 61, 63 and
   * 68 change level and round state, so calling them twice is not the same as calling them once.
   */
  public final boolean checkCondition(int condition)
  {
    switch (condition)
    {
    case 52:
      if (this.languageIndex == -1)
        return true;
      return false;
    case 53:
      return this.featureEnabled;
    case 54:
      return true;
    case 55:
      return false;
    case 56:
      return this.dataStore.checkOption(3);
    case 57:
      return this.dataStore.checkOption(5);
    case 58:
      return false;
    case 59:
      return false;
    case 60:
      return true;
    case 61:
      // If the chosen difficulty is unlocked it becomes currentLevel and the answer is false; true
      // means it is still locked.
      if (difficulty <= unlockedLevel)
      {
        currentLevel = difficulty;
        return false;
      }
      return true;
    case 62:
      if (GameScreen.mode == 1)
        return true;
      return false;
    case 63:
      // Advances the round and returns true only when the level's rounds are used up, wrapping to
      // 0. At level 0, round 2 becomes 3, which is not below 3, so it resets and returns true.
      if (++currentRound < difficultyRounds[currentLevel])
        return false;
      currentRound = 0;
      return true;
    case 64:
      // True after a win while upgrade points are below the cap for the level: 3 in general, 12 at
      // level 1 once unlocked, 15 beyond. At level 1 with 5 points this is true.
      if ((GameScreen.playerWon) && ((upgradePoints < 3) || ((unlockedLevel >= 1) && (currentLevel == 1) && (upgradePoints < 12)) || ((unlockedLevel > 1) && (currentLevel > 1) && (upgradePoints < 15))))
        return true;
      return false;
    case 65:
      if ((this.newlyCompleted) && (levelsCompleted[LEVEL_COUNT - 1]))
        return true;
      return false;
    case 66:
      if (currentRound > 0)
        return true;
      return false;
    case 68:
      this.newlyCompleted = false;
      // Only first place on the highest unlocked level completes it. The result is true only when
      // a further level was unlocked; finishing the last level marks it complete but returns
      // false.
      if ((unlockedLevel == currentLevel) && (getPlayerRank() == 0))
      {
        this.newlyCompleted = (!levelsCompleted[unlockedLevel]);
        levelsCompleted[unlockedLevel] = true;
        if (unlockedLevel < LEVEL_COUNT - 1)
        {
          currentLevel = ++unlockedLevel;
          return true;
        }
      }
      return false;
    case 72:
      if (!this.introShown)
        return true;
      return false;
    case 73:
      if (!this.introShown)
        return true;
      return false;
    case 75:
      if ((!this.endingShown) && (this.newlyCompleted))
        return true;
      return false;
    default:
      return false;
    }
  }

  /**
   * Full-screen styles 4 and 5 get a white fill and other menus the decorated background. The
   * popup and the cheat message are drawn above the menu, the message only on layer 0.
   */
  public final void paintMenu(int layer, Graphics graphics, ListMenu menu)
  {
    if (isFullScreenMenu(menu))
    {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }
    else
    {
      paintBackground(graphics, true);
    }
    menu.paint(graphics);
    if (this.popupMenu != null)
      this.popupMenu.paint(graphics);
    if ((layer == 0) && (this.cheatMessage != null))
      this.cheatMessage.paint(graphics);
  }

  /**
   * Applies the menu action first, then screen-specific selections from currentMenu's focus. An
   * action on screen 65539 therefore passes through both switches.
   */
  public final void handleAction(int screen, int action)
  {
    switch (action)
    {
    case 2:
      this.extraOptionSet = true;
      break;
    case 3:
      GameScreen.mode = 0;
      break;
    case 4:
      GameScreen.mode = 1;
      break;
    case 5:
      currentRound--;
      break;
    case 7:
    case 19:
      this.gameScreen.requestRestart();
      break;
    case 10:
      this.gameScreen.resume();
      break;
    case 11:
    case 12:
    case 26:
    case 27:
    {
      // Action 27 reads slider 1 and the others read slider 2, matching where prepareMenu stores
      // the volume for menus 3 and 9. The new volume is saved right away, then music id 262144
      // starts.
      int selectionIndex = action == 27 ? 1 : 2;
      int volume = this.currentMenu.itemSelections[selectionIndex];
      GameCanvas.setVolume(volume);
      saveSettings();
      GameCanvas.startMusic(262144, 1);
      break;
    }
    case 13:
    case 14:
    case 28:
    case 29:
    case 31:
      resetGame();
      break;
    case 15:
      if (GameScreen.mode == 0)
        Stats.playTimeSeconds += Stats.playTimeMillis / 1000;
      break;
    case 21:
    {
      currentRound = 0;
      int size;
      // A new tournament starts with all five arrays sized for the current level and filled with
      // slot order.
      cardOrder = new int[size = difficultySizes[currentLevel]];
      wins = new int[size];
      scores = new int[size];
      rankOrder = new int[size];
      playOrder = new int[size];
      for (int i = 0; i < cardOrder.length; i++)
      {
        cardOrder[i] = i;
        rankOrder[i] = i;
        playOrder[i] = i;
      }
      // Both branches leave playerCharacter in slot 0. The swap moves a value into some other
      // slot, but the fill loop below overwrites every slot from 1 upward anyway.
      if (playerCharacter < 4)
      {
        int swap = cardOrder[playerCharacter];
        cardOrder[playerCharacter] = cardOrder[0];
        cardOrder[0] = swap;
      }
      else
      {
        cardOrder[0] = playerCharacter;
      }
      // Fill the other slots with distinct random characters
      for (int i = 1; i < cardOrder.length; i++)
      {
        // A candidate already used in an earlier slot is rejected and the same index retried, so
        // the slots hold distinct characters. With 16 slots every character is used.
        int candidate = Geometry.random(16);
        boolean unique = true;
        for (int j = 0; j < i; j++)
        {
          if (cardOrder[j] == candidate)
          {
            unique = false;
            break;
          }
        }
        if (unique)
          cardOrder[i] = candidate;
        else
          i--;
      }
      // playOrder is still the identity here, so the first opponent is slot 1 until setupRound
      // loads the real pairing.
      opponentSlot = playOrder[1];
      opponentCharacter = cardOrder[opponentSlot];
      break;
    }
    case 23:
      currentRound++;
      break;
    case 24:
      currentRound = 0;
      break;
    case 30:
      this.languageIndex = this.currentMenu.focusIndex;
      // Action 30 applies and saves a language only when it differs from the current one, while
      // action 34 always applies and saves.
      if (this.languageIndex != GameCanvas.getLanguageIndex())
      {
        this.hook.setLanguage(this.languageIndex);
        saveSettings();
      }
      break;
    case 32:
      setSoundEnabled(true);
      break;
    case 33:
      setSoundEnabled(false);
      break;
    case 34:
      this.languageIndex = this.currentMenu.focusIndex;
      this.hook.setLanguage(this.languageIndex);
      saveSettings();
      break;
    default:
      break;
    }
    switch (screen)
    {
    case 65536:
      playerCharacter = this.currentMenu.focusIndex;
      return;
    case 65537:
      difficulty = this.currentMenu.focusIndex;
      return;
    case 65539:
      switch (this.currentMenu.focusIndex)
      {
      case 0:
        // Each upgrade stops at level 5, and upgradePoints grows only when a level was actually
        // added.
        if (GameScreen.lureLevel < 5)
        {
          GameScreen.lureLevel++;
          upgradePoints++;
          return;
        }
        return;
      case 1:
        if (GameScreen.lineLevel < 5)
        {
          GameScreen.lineLevel++;
          upgradePoints++;
          return;
        }
        return;
      case 2:
        if (GameScreen.rodLevel < 5)
        {
          GameScreen.rodLevel++;
          upgradePoints++;
        }
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Returns the label for a menu item, possibly swapping the text id or filling in arguments, and
   * turns an empty string into null.
   */
  public final String getText(int menuId, int textId, int item)
  {
    if (menuId == 2)
    {
      // Menu 2 item 0 switches to text 47 once the store is ready. Main menu item 0 takes its
      // label straight from the data store.
      if ((item == 0) && (this.dataStoreReady))
        textId = 47;
    }
    else if ((menuId == 0) && (item == 0))
    {
      if (item == 0)
        return this.dataStore.getMenuLabel();
    }
    else if ((textId != -2) || (((menuId != 3) || (item != 3)) && ((menuId != 9) || (item != 3))))
    {
      if (textId == 65536)
      {
        // Text 65536 gets config value 23 substituted only when that value exists; otherwise it
        // falls through to the plain string.
        if (this.hasConfigText)
          return GameCanvas.substituteArgs(GameCanvas.readString(textId), new String[] { GameCanvas.getConfigValue(23) });
      }
      else if (menuId == 14)
      {
        if (textId == 65547)
          return GameCanvas.substituteArgs(GameCanvas.readString(textId), new String[] { "65" });
      }
      else if ((menuId == 21) && (textId == 196634))
      {
        return GameCanvas.substituteArgs(GameCanvas.readString(textId), new String[] { "65" });
      }
    }
    String text;
    if (((text = GameCanvas.readString(textId)) != null) && (text.length() == 0))
      return null;
    return text;
  }

  /**
   * Stage 1 gives menus 6 and 7 the small font. Stage 2 loads the current volume into the slider
   * that handleAction later reads back: index 1 for menu 3 and index 2 for menu 9. Stage 0 does
   * nothing.
   */
  public final void prepareMenu(int menuId, ListMenu menu, int stage)
  {
    if (stage != 0)
    {
      if (stage == 1)
      {
        switch (menuId)
        {
        case 6:
          menu.setFonts(null, this.smallFont, this.smallFont);
          break;
        case 7:
          menu.setFonts(null, this.smallFont, this.smallFont);
          return;
        default:
          break;
        }
        return;
      }
      if (stage == 2)
      {
        int volume = GameCanvas.getVolume();
        switch (menuId)
        {
        case 3:
          menu.itemSelections[1] = volume;
          break;
        case 9:
          menu.itemSelections[2] = volume;
          return;
        default:
          break;
        }
      }
    }
  }

  public static boolean isMenuEnabled(int menuId)
  {
    // The language menu is hidden when only one language exists.
    if ((menuId == 8) && (GameCanvas.getLanguageTable().length == 1))
      return false;
    return true;
  }

  public static boolean skipsTransition(int fromScreen, int toScreen)
  {
    // Transitions into or out of screens 1 or 7 return true; all others return false.
    if ((toScreen != 1) && (fromScreen != 1))
    {
      if ((fromScreen != 7) && (toScreen != 7))
        return false;
      return true;
    }
    return true;
  }

  public static int getMenuStyle(int menuId)
  {
    switch (menuId)
    {
    case 0:
      return 1;
    case 2:
      return 28;
    case 3:
      return 6;
    case 4:
      return 20;
    case 8:
      return 23;
    case 9:
      return 28;
    case 11:
      return 1;
    default:
      return 0;
    }
  }

  /**
   * Loads resources for a group one step at a time, so the caller can spread the work over frames.
   * Within a group, step ranges map to different screen classes in turn.
   */
  public final void loadResources(int group, int step)
  {
    GameMidlet.suppressPauseCheck();
    switch (group)
    {
    case 0:
      // The highlight font is built once, at the first step 0 of group 0, and fontsLoaded switches
      // layout and background painting.
      if ((!fontsLoaded) && (step == 0))
      {
        this.highlightFont = this.mainFont;
        Font font = GameCanvas.getFont(32, Font.STYLE_BOLD);
        try
        {
          this.highlightFont = new BitmapFont(font, 0, 16711680);
        }
        catch (IOException e)
        {
        }
        fontsLoaded = true;
      }
      if (step == 0)
      {
        saveGame();
        return;
      }
      break;
    case 2:
      // Group 2 steps map to: 0-4 training, 5-7 page list, 8-10 info, 11-13 records, and 14 onward
      // to GameScreen stages, so step 15 loads stage 1.
      if (step < 5)
      {
        TrainingScreen.loadStep(step);
        return;
      }
      step -= 5;
      if (step < 3)
      {
        PageListScreen.loadButtons(step);
        return;
      }
      step -= 3;
      if (step < 3)
      {
        InfoScreen.loadButtons(step);
        return;
      }
      step -= 3;
      if (step < 3)
      {
        RecordsScreen.loadStep(step);
        return;
      }
      step -= 3;
      this.gameScreen.loadStage(step);
      return;
    case 3:
      if ((step == 1) && (this.featureEnabled))
        this.dataStore.start();
      break;
    case 4:
      if (step == 0)
      {
        this.splashAnimator = new Animator(Assets.loadFrames(524289), false);
        return;
      }
      if (step == 1)
      {
        if (this.backgroundImage == null)
          this.backgroundImage = GameCanvas.loadImage(131072);
        this.logoAnimator = new Animator(Assets.loadFrames(1048627, false), false);
        return;
      }
      if (step == 2)
      {
        // Step 3 of group 4 loads nothing. Step 4 must run before a screen 22 popup is laid out,
        // since it sets panelCornerHeight.
        backgroundLoaded = true;
        backgroundAnimator = new Animator(Assets.loadFrames(524338), false);
        int[] ids = { 524343, 524342, 589841, 524340, 524341, 524339 };
        backgroundDecorations = new Animator[ids.length];
        for (int i = 0; i < ids.length; i++)
          backgroundDecorations[i] = new Animator(Assets.loadFrames(ids[i]), false);
        break;
      }
      if (step == 4)
      {
        int[] ids = { 589833, 524397, 524386, 524382, 589834, 524398, 524392, 589830, 524381 };
        panelFrame = new Animator[ids.length];
        for (int i = 0; i < ids.length; i++)
          panelFrame[i] = new Animator(Assets.loadFrames(ids[i]), false);
        panelCornerHeight = panelFrame[0].getSpanY();
        return;
      }
      if (step == 5)
      {
        int[] ids = { 589829, 524395, 524387, 524394, 589827, 524400, 524389, 524390, 524388 };
        focusedPanelFrame = new Animator[ids.length];
        for (int i = 0; i < ids.length; i++)
          focusedPanelFrame[i] = new Animator(Assets.loadFrames(ids[i]), false);
        break;
      }
      if (step == 6)
      {
        int[] ids = { 589836, 524393, 524403, 589831, 589826, 524384, 524385, 524391, 589825 };
        disabledPanelFrame = new Animator[ids.length];
        for (int i = 0; i < ids.length; i++)
          disabledPanelFrame[i] = new Animator(Assets.loadFrames(ids[i]), false);
        break;
      }
      if (step == 7)
      {
        focusCorners = new Animator[4];
        focusCorners[0] = new Animator(Assets.loadFrames(589839), true);
        focusCorners[1] = new Animator(Assets.loadFrames(589838), true);
        focusCorners[2] = new Animator(Assets.loadFrames(589837), true);
        focusCorners[3] = new Animator(Assets.loadFrames(589840), true);
        return;
      }
      if (step == 8)
      {
        loadingAnimators = new Animator[2];
        loadingAnimators[0] = new Animator(Assets.loadFrames(851998), true);
        loadingAnimators[1] = new Animator(Assets.loadFrames(851997), true);
        return;
      }
      break;
    case 8:
    {
      // Group 8 steps map to: 0-3 intro, 4-19 story, 20 onward main menu buttons, with a save at
      // step 20.
      if (step < 4)
      {
        IntroScreen.loadStep(step);
        return;
      }
      step -= 4;
      if (step < 16)
      {
        StoryScreen.loadStep(step);
        return;
      }
      int menuStep = step - 16;
      MainMenu.loadButtons(menuStep);
      if (menuStep == 0)
      {
        saveGame();
        return;
      }
      break;
    }
    case 9:
      PuzzleBoard.loadStage(step);
      return;
    case 11:
      ScrollingTextScreen.loadStage(step);
      // Group 11 saves at step 0 after loading that step's images.
      if (step == 0)
        saveGame();
      break;
    default:
      break;
    }
  }

  /**
   * Releases what a loadResources group built. Group 4 also sets splashUnloaded, which switches
   * paintLoading to the animated bar.
   */
  public final void unloadResources(int group)
  {
    switch (group)
    {
    case 0:
      return;
    case 2:
      TrainingScreen.unload();
      PageListScreen.release();
      InfoScreen.release();
      this.gameScreen.releaseResources();
      RecordsScreen.unload();
      return;
    case 4:
      this.splashAnimator.release();
      this.splashAnimator = null;
      this.backgroundImage = null;
      if (this.logoAnimator != null)
      {
        this.logoAnimator.release();
        this.logoAnimator = null;
      }
      this.splashUnloaded = true;
      return;
    case 8:
      IntroScreen.unload();
      StoryScreen.unload();
      MainMenu.release();
      return;
    case 9:
      PuzzleBoard.releaseImages();
      return;
    case 11:
      ScrollingTextScreen.releaseImages();
      break;
    default:
      break;
    }
  }

  /**
   * Screens 27, 28, 29, 32 and 39 report 100 load steps, match screens report GameLoader's count
   * and all others 0.
   */
  public static int getLoadSteps(int screen)
  {
    switch (screen)
    {
    case 27:
    case 28:
    case 29:
    case 32:
    case 39:
      return 100;
    case 33:
    case 41:
      return GameLoader.getStepCount();
    default:
      return 0;
    }
  }

  public static void toggleMusic(boolean stop)
  {
    // Stopping also clears currentMusicId, so the next enterScreen will start music again.
    // Otherwise the midlet's resume handles it.
    if (stop)
    {
      GameCanvas.stopCurrentPlayer();
      currentMusicId = -1;
      return;
    }
    GameMidlet.getInstance().resume();
  }

  public final void handleCommand(int screen, int command)
  {
    GameMidlet.suppressPauseCheck();
    switch (screen)
    {
    // On screens 27 and 32, command 1 queries store option 4 and restarts the store.
    case 27:
    case 32:
      if (command == 1)
      {
        this.dataStore.checkOption(4);
        this.dataStore.start();
        return;
      }
      break;
    case 28:
    case 29:
      if (command == 1)
      {
        LinksScreen.stop();
        return;
      }
      if (command == 2)
      {
        saveSettings();
        return;
      }
      break;
    case 33:
    case 39:
    case 41:
      // Match commands go to GameScreen, and command 0 also saves progress.
      GameScreen.instance.onCommand(command);
      if (command == 0)
        saveGame();
      break;
    default:
      break;
    }
  }

  /**
   * Records that the intro (43) or ending (51 or 65542) was shown; the flags are stored by the
   * next saveGame.
   */
  public final void markShown(int id)
  {
    switch (id)
    {
    case 43:
      this.introShown = true;
      return;
    case 51:
    case 65542:
      this.endingShown = true;
      break;
    default:
      break;
    }
  }

  private static void setSoundEnabled(boolean enabled)
  {
    // Enabling sound keeps the current volume unless it is 0, which becomes 3. Disabling sets the
    // volume to 0.
    int volume = GameCanvas.getVolume();
    if (enabled)
    {
      if (volume == 0)
        volume = 3;
    }
    else
    {
      volume = 0;
    }
    GameCanvas.setVolume(volume);
  }

  private void saveSettings()
  {
    GameMidlet.suppressPauseCheck();
    // Byte 2 is left at 0; the constructor reads bytes 0, 1 and 3.
    byte[] settings = new byte[4];
    settings[0] = (byte)this.languageIndex;
    settings[1] = (byte)GameCanvas.getVolume();
    settings[3] = this.extraOptionSet ? (byte)1 : (byte)0;
    GameCanvas.saveRecord("settings", settings, 1);
  }

  /**
   * Clears all stored progress and upgrades and erases the gamedata record by saving null. The
   * tournament arrays keep their contents.
   */
  private void resetGame()
  {
    Stats.reset();
    this.introShown = false;
    this.endingShown = false;
    hintsDone = false;
    freePlayBest = 0;
    freePlayRecord = 0;
    levelsCompleted = new boolean[LEVEL_COUNT];
    GameScreen.rodLevel = 0;
    GameScreen.lureLevel = 0;
    GameScreen.lineLevel = 0;
    upgradePoints = 0;
    currentLevel = 0;
    unlockedLevel = 0;
    currentRound = 0;
    playerCharacter = 0;
    opponentCharacter = 0;
    opponentSlot = 0;
    PuzzleBoard.clearFilled();
    GameCanvas.saveRecord("gamedata", null, 1);
  }

  public final void saveGame()
  {
    // Nothing is written while the data store reports state 4 or after the cheat, so a cheated
    // session never reaches the record.
    if (GameCanvas.getDataStore().getState() == 4)
      return;
    if (this.cheatActive)
      return;
    GameMidlet.suppressPauseCheck();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      // This order is the record format and must stay in step with the constructor's reads.
      out.writeBoolean(this.introShown);
      out.writeBoolean(this.endingShown);
      out.writeBoolean(hintsDone);
      out.writeInt(Stats.draws);
      out.writeInt(Stats.matchesLost);
      out.writeInt(Stats.matchesWon);
      out.writeInt(Stats.totalScore);
      out.writeInt(Stats.scoreCount);
      out.writeInt(Stats.bestScore);
      out.writeInt(Stats.playTimeSeconds);
      out.writeInt(Stats.bestRankEasy);
      out.writeInt(Stats.bestRankNormal);
      out.writeInt(Stats.bestRankHard);
      out.writeInt(freePlayRecord);
      out.writeBoolean(levelsCompleted[0]);
      out.writeBoolean(levelsCompleted[1]);
      out.writeBoolean(levelsCompleted[2]);
      out.writeInt(GameScreen.rodLevel);
      out.writeInt(GameScreen.lureLevel);
      out.writeInt(GameScreen.lineLevel);
      out.writeInt(upgradePoints);
      writeTournament(out);
      PuzzleBoard.saveState(out);
      out.close();
      GameCanvas.saveRecord("gamedata", bytes.toByteArray(), 0);
      return;
    }
    catch (IOException e)
    {
      return;
    }
  }

  public final void skipUpdate()
  {
    // The next update returns 0 without doing any work.
    this.skipNextUpdate = true;
  }

  private static boolean isFullScreenMenu(ListMenu menu)
  {
    if ((menu.styleId != 4) && (menu.styleId != 5))
      return false;
    return true;
  }

  /**
   * Decides whether addMenuItem, addOptionItem and addSliderItem add a given item. Unlisted menus
   * and items default to visible. Items 1 and 8 of menu 0 are mutually exclusive through
   * extraOptionSet, and menu 19 item 0 appears only after the first round.
   */
  private boolean isItemVisible(int menuId, int item)
  {
    switch (menuId)
    {
    case 0:
      if (item == 9)
        return false;
      if (item == 1)
      {
        if ((this.hasConfigOption) && (!this.extraOptionSet))
          return true;
        return false;
      }
      if (item == 8)
      {
        if ((this.hasConfigOption) && (this.extraOptionSet))
          return true;
        return false;
      }
      if (item == 5)
        return false;
      if (item == 0)
      {
        if (this.dataStore.getMenuLabel() != null)
          return true;
        return false;
      }
      if (item == 13)
        return false;
      if (item == 6)
        return false;
      if (item == 11)
        return this.hasConfigText;
      if (item == 4)
        return true;
      if (item == 2)
        return true;
      if (item == 3)
        return true;
      break;
    case 1:
      if (item == 2)
        return true;
      if (item == 3)
        return true;
      break;
    case 3:
      if (item == 0)
        return false;
      if (item == 1)
        return true;
      if (item == 2)
        return false;
      if (item == 4)
      {
        if (GameCanvas.getLanguageTable().length > 1)
          return true;
        return false;
      }
      if (item == 3)
        return false;
      break;
    case 9:
      if (item == 1)
        return false;
      if (item == 2)
        return true;
      if (item == 4)
        return false;
      if (item == 3)
        return false;
      break;
    case 19:
      if (item == 0)
      {
        if (currentRound > 0)
          return true;
        return false;
      }
      if (item == 2)
        return true;
      break;
    default:
      break;
    }
    return true;
  }

  public final void initMenuItems(int menuId, ListMenu menu, int layoutMode, int count, int align)
  {
    // Menus 7 and 8 ignore count and list one item per language. Menu 7's items use action 34,
    // which always applies, and menu 8's use action 30, which applies only on change.
    if ((menuId != 7) && (menuId != 8))
    {
      menu.init(layoutMode, count, align);
    }
    else
    {
      String[][] languages = GameCanvas.getLanguageTable();
      menu.init(layoutMode, languages.length, align);
      int actionId = menuId == 7 ? 34 : 30;
      for (int i = 0; i < languages.length; i++)
        menu.setItem(i, 0, languages[i][0], (Image[])null, actionId);
    }
  }

  public final void setMenuTitle(ListMenu menu, String title, Animator image, int align)
  {
    // With an animator, the title text is dropped, the animator becomes the title widget and
    // hasTitle is forced true.
    menu.setTitle(image == null ? title : null, null, align);
    menu.hasTitle = (menu.hasTitle) || (image != null);
    menu.titleWidget = image;
  }

  public static void setMenuTitle(ListMenu menu, String title, Image image, int align)
  {
    menu.setTitle(image == null ? title : null, image, align);
  }

  public final void setActionKey(ListMenu menu, int key, int index)
  {
    menu.actionKeys[index] = key;
  }

  public final void addMenuItem(int menuId, ListMenu menu, int item, int type, String text, Animator image, Image[] images, int actionId)
  {
    // Hidden items are skipped. On the upgrade menu an item already at level 5 gets state 1 before
    // it is set.
    if (isItemVisible(menuId, item))
    {
      if (menuId == 65539)
      {
        switch (item)
        {
        case 0:
          if (GameScreen.lureLevel >= 5)
            menu.itemStates[item] = 1;
          break;
        case 1:
          if (GameScreen.lineLevel >= 5)
            menu.itemStates[item] = 1;
          break;
        case 2:
          if (GameScreen.rodLevel >= 5)
            menu.itemStates[item] = 1;
          break;
        default:
          break;
        }
      }
      if (image != null)
        menu.setItem(item, type, text, image, actionId);
      else
        menu.setItem(item, type, text, images, actionId);
      if (menuId == 0)
      {
        boolean highlight = false;
        // On the main menu, item 1 blinks in the highlight font when item 1 is hidden or the store
        // is not ready, and item 0 blinks once the store is ready. The per-item arrays are created
        // lazily, sized to itemCount.
        if (item == 1)
        {
          if ((!isItemVisible(0, 1)) || (!this.dataStoreReady))
            highlight = true;
        }
        else if ((item == 0) && (this.dataStoreReady))
        {
          highlight = true;
        }
        if (highlight)
        {
          int[] frameDurations = { 300, 300, 300, 300, 1000, 300 };
          if (menu.itemBlinkPattern == null)
            menu.itemBlinkPattern = new int[menu.itemCount][];
          menu.itemBlinkPattern[item] = frameDurations;
          if (menu.itemFonts == null)
            menu.itemFonts = new BitmapFont[menu.itemCount];
          menu.itemFonts[item] = this.highlightFont;
        }
      }
    }
  }

  public final void addOptionItem(int menuId, ListMenu menu, int item, String text, Animator image, Image[] images, String[] options, Animator optionImage, Image[] optionImages, int actionId)
  {
    if (isItemVisible(menuId, item))
    {
      // With animators the images are left null. The option count is raised to the animator's set
      // count, and the animators are stored beside the item.
      if ((image != null) || (optionImage != null))
      {
        menu.setOptionItem(item, text, null, options, null, actionId);
        menu.itemOptionCounts[item] = Math.max(menu.itemOptionCounts[item], optionImage != null ? optionImage.getSetCount() : 0);
        menu.itemWidgets[item] = image;
        menu.itemOptionWidgets[item] = optionImage;
        return;
      }
      menu.setOptionItem(item, text, images, options, optionImages, actionId);
    }
  }

  public final void addSliderItem(int menuId, ListMenu menu, int item, String text, Animator image, Image[] images, int value, int maxValue, int actionId)
  {
    if (isItemVisible(menuId, item))
    {
      if (image != null)
      {
        menu.setSliderItem(item, text, null, value, maxValue, actionId);
        menu.itemWidgets[item] = image;
        return;
      }
      menu.setSliderItem(item, text, images, value, maxValue, actionId);
    }
  }

  public static void applyMenuStyle(ListMenu menu, int style)
  {
    menu.applyStyle(style);
  }

  /**
   * Before fonts load, only full-screen menus are measured and centred, and any other menu covers
   * the whole screen from 0,0. After that, text layouts are fitted and centred, and other menus
   * still fill the screen.
   */
  public final void layoutMenu(ListMenu menu)
  {
    int width = GameCanvas.getScreenWidth();
    int height = GameCanvas.getScreenHeight();
    int x = 0;
    int y = 0;
    if (fontsLoaded)
    {
      if (menu.isTextLayout())
      {
        // 12 * width / width is 12 for any non-zero screen size, so margins are 12 pixels and
        // vertical room is 24. On 240x320 the limits are 216 by 296.
        int marginX = 12 * GameCanvas.getScreenWidth() / GameCanvas.getScreenWidth();
        int marginY = 12 * GameCanvas.getScreenHeight() / GameCanvas.getScreenHeight();
        int maxWidth = GameCanvas.getScreenWidth() - (marginX << 1);
        int verticalSpace = Math.max(0, marginY) + marginY;
        height = GameCanvas.getScreenHeight() - verticalSpace;
        int maxHeight = height;
        int preferred = menu.measureWidth(maxWidth);
        int fitted = menu.measureHeight(preferred, maxHeight);
        width = preferred;
        if (height > fitted)
          height = fitted;
        x = GameCanvas.getScreenWidth() - width >> 1;
        y = GameCanvas.getScreenHeight() - height >> 1;
      }
    }
    else if (isFullScreenMenu(menu))
    {
      int screenWidth = GameCanvas.getScreenWidth();
      int screenHeight = GameCanvas.getScreenHeight();
      width = menu.measureWidth(screenWidth);
      height = menu.measureHeight(width, screenHeight);
      x = screenWidth - width >> 1;
      y = screenHeight - height >> 1;
    }
    menu.setBounds(x, y, width, height);
  }

  /**
   * Same fitting as layoutMenu's text branch, but the measured height is used without capping
   * against the maximum.
   */
  private static void layoutDialog(ListMenu menu)
  {
    int marginX = 12 * GameCanvas.getScreenWidth() / GameCanvas.getScreenWidth();
    int marginY = 12 * GameCanvas.getScreenHeight() / GameCanvas.getScreenHeight();
    int maxWidth = GameCanvas.getScreenWidth() - (marginX << 1);
    int verticalSpace = Math.max(0, marginY) + marginY;
    int maxHeight = GameCanvas.getScreenHeight() - verticalSpace;
    int width = menu.measureWidth(maxWidth);
    int height = menu.measureHeight(width, maxHeight);
    menu.setBounds(GameCanvas.getScreenWidth() - width >> 1, GameCanvas.getScreenHeight() - height >> 1, width, height);
  }

  public static boolean hasBackground(int screen)
  {
    switch (screen)
    {
    case 6:
    case 7:
    case 25:
    case 26:
      return false;
    default:
      return true;
    }
  }

  public final void paintLoading(Graphics graphics, int percent)
  {
    // Once the splash is gone, the bar animator is clipped to a width scaled from percent, so it
    // reveals left to right; the previous clip is restored afterwards.
    if (this.splashUnloaded)
    {
      ListMenu.fillGradient(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 2725350, 71489, 1);
      loadingAnimators[0].draw(graphics, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int barWidth = loadingAnimators[1].getSpanX();
      // Reveal the bar in proportion to the progress
      graphics.setClip(GameCanvas.getScreenWidth() - barWidth >> 1, 0, Geometry.scale(percent, 100, barWidth), GameCanvas.getScreenHeight());
      loadingAnimators[1].draw(graphics, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return;
    }
    int width = GameCanvas.getScreenWidth();
    int height = GameCanvas.getScreenHeight();
    graphics.setColor(602992895);
    graphics.fillRect(0, 0, width, height);
    // The plain bar is half the screen wide and at least 5 pixels tall. On 240x320 it is 120 by 5,
    // and 50 percent fills (120 - 4) * 50 / 100 = 58 pixels inside a 2-pixel inset.
    int barWidth = width >> 1;
    int barHeight = Math.max(height >> 6, 5);
    int barX = width - barWidth >> 1;
    int barY = height - barHeight >> 1;
    int filled = (barWidth - 4) * percent / 100;
    graphics.setColor(0);
    graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
    graphics.setColor(13395456);
    graphics.fillRect(barX + 2, barY + 2, filled, barHeight - 4);
  }

  /**
   * Covers the screen with a translucent colour by tiling one small RGB image. Tiles are a quarter
   * of the screen plus the remainder: a width of 250 gives 62 + 250 % 62 = 64, and four tiles
   * cover 256.
   */
  public final void fillOverlay(int color, int alpha, int maxAlpha, Graphics graphics)
  {
    int width = GameCanvas.getScreenWidth();
    int height = GameCanvas.getScreenHeight();
    if (this.overlayPixels == null)
    {
      this.overlayWidth = width >> 2;
      this.overlayWidth += width % this.overlayWidth;
      this.overlayHeight = height >> 2;
      this.overlayHeight += height % this.overlayHeight;
      this.overlayPixels = new int[this.overlayWidth * this.overlayHeight];
    }
    // Alpha scales into the top byte, so 50 of 100 gives 127. The low 24 bits keep the colour.
    int argb = color & 0xffffff | alpha * 255 / maxAlpha << 24;
    int index = this.overlayPixels.length;
    while (--index >= 0)
      this.overlayPixels[index] = argb;
    graphics.setClip(0, 0, width, height);
    // The pixel buffer is reused, but the image is created again on every call.
    Image overlay = Image.createRGBImage(this.overlayPixels, this.overlayWidth, this.overlayHeight, true);
    for (int y = 0; y < height; y += this.overlayHeight)
      for (int x = 0; x < width; x += this.overlayWidth)
        graphics.drawImage(overlay, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void paintTransition(int flags, int direction, int screen, int progress, Graphics graphics)
  {
    // Flag bit 0 counts alpha down from 100 instead of up, and bit 1 chooses a colour by
    // direction. Screen 40 always uses black.
    boolean reverse = (flags & 1) != 0;
    boolean fade = (flags & 2) != 0;
    int color = 16777215;
    if (fade)
    {
      if (direction == -1)
        color = 16777215;
      else
        color = 602992895;
    }
    if (screen == 40)
      color = 0;
    if (reverse)
    {
      fillOverlay(color, 100 - progress, 100, graphics);
      return;
    }
    fillOverlay(color, progress, 100, graphics);
  }

  public final void paintFade(int flags, int direction, int progress, Graphics graphics)
  {
    // Bit 0 fades out with the same colour used for forward fades; otherwise direction -1 uses the
    // other colour.
    if ((flags & 1) != 0)
    {
      fillOverlay(602992895, 100 - progress, 100, graphics);
      return;
    }
    if (direction == -1)
    {
      fillOverlay(16777215, progress, 100, graphics);
      return;
    }
    fillOverlay(602992895, progress, 100, graphics);
  }

  private static void setupRound()
  {
    // Needs cardOrder filled by action 21 or a load, and currentRound below
    // difficultyRounds[currentLevel].
    playOrder = pairings[currentLevel][currentRound];
    opponentSlot = playOrder[1];
    opponentCharacter = cardOrder[opponentSlot];
  }

  public static int getPlayerRank()
  {
    // Rank is the position of slot 0 in rankOrder, 0-based. With an empty rankOrder it returns -1.
    for (int i = 0; i < rankOrder.length; i++)
    {
      if (rankOrder[i] == 0)
        return i;
    }
    return rankOrder.length - 1;
  }

  private static void writeTournament(DataOutputStream out) throws IOException
  {
    out.writeInt(currentLevel);
    out.writeInt(unlockedLevel);
    out.writeInt(currentRound);
    out.writeInt(playerCharacter);
    out.writeInt(opponentCharacter);
    out.writeInt(opponentSlot);
    // One length is written, and readTournament reuses it for all five arrays, so they must always
    // share a size.
    out.writeInt(cardOrder.length);
    for (int i = 0; i < cardOrder.length; i++)
      out.writeInt(cardOrder[i]);
    for (int i = 0; i < wins.length; i++)
      out.writeInt(wins[i]);
    for (int i = 0; i < scores.length; i++)
      out.writeInt(scores[i]);
    for (int i = 0; i < rankOrder.length; i++)
      out.writeInt(rankOrder[i]);
    for (int i = 0; i < playOrder.length; i++)
      out.writeInt(playOrder[i]);
  }

  private static void readTournament(DataInputStream in) throws IOException
  {
    currentLevel = in.readInt();
    unlockedLevel = in.readInt();
    currentRound = in.readInt();
    playerCharacter = in.readInt();
    opponentCharacter = in.readInt();
    opponentSlot = in.readInt();
    int size;
    cardOrder = new int[size = in.readInt()];
    for (int i = 0; i < cardOrder.length; i++)
      cardOrder[i] = in.readInt();
    wins = new int[size];
    for (int i = 0; i < wins.length; i++)
      wins[i] = in.readInt();
    scores = new int[size];
    for (int i = 0; i < scores.length; i++)
      scores[i] = in.readInt();
    rankOrder = new int[size];
    for (int i = 0; i < rankOrder.length; i++)
      rankOrder[i] = in.readInt();
    playOrder = new int[size];
    for (int i = 0; i < playOrder.length; i++)
      playOrder[i] = in.readInt();
  }

  public static String formatScore(int value)
  {
    // Divides by 1000 for the whole part and keeps two digits of (value / 10) % 100, so 123456
    // becomes "123.45" and the last digit is dropped.
    String whole = "" + value / 10 / 100;
    String fraction;
    if ((fraction = "" + value / 10 % 100).length() == 1)
      fraction = "0" + fraction;
    return whole + "." + fraction;
  }

  public static void paintBackground(Graphics graphics)
  {
    paintBackground(graphics, true);
  }

  public static void paintBackground(Graphics graphics, boolean withDecorations)
  {
    if ((fontsLoaded) && (backgroundAnimator != null))
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
      backgroundAnimator.draw(graphics, 0, 0);
      if (withDecorations)
      {
        // Frame i of the background supplies decoration i's anchor in background coordinates,
        // scaled to screen size. The background needs at least as many frames as there are
        // decorations.
        int backgroundWidth = backgroundAnimator.getSpanX();
        int backgroundHeight = backgroundAnimator.getSpanY();
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        for (int i = 0; i < backgroundDecorations.length; i++)
        {
          anchorPoint = backgroundAnimator.getFrame(i);
          backgroundDecorations[i].draw(graphics, Geometry.scale(anchorPoint.x, backgroundWidth, screenWidth), Geometry.scale(anchorPoint.y, backgroundHeight, screenHeight));
        }
      }
    }
    else
    {
      // Without a background animator, the gradient is used after fonts load and plain white
      // before.
      if (fontsLoaded)
      {
        ListMenu.fillGradient(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 2725350, 71489, 1);
        return;
      }
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }
  }

  // World units to screen pixels: the match world is laid out 240 high, as the landscape screen it was made for
  public static int scaleUp(int value)
  {
    // On a 320-pixel-high screen, 100 world units become 133 pixels.
    return value * GameCanvas.getScreenHeight() / 240;
  }

  public static int toDisplayUnits(int value)
  {
    // Integer conversion by 1.4 and its inverse. Round trips can lose precision: 1 becomes 1,
    // which converts back to 0.
    return value * 140 / 100;
  }

  public static int fromDisplayUnits(int value)
  {
    return value * 100 / 140;
  }
}
