import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The MIDlet and screen manager: runs the screen flow below, loads each screen's resource groups,
// builds the menus 0-24 and 65536-65544 from MENUS through GameController's builder callbacks and
// leaves everything a screen does to GameController.
public class FishingGame extends GameMidlet implements DCHook
{
    /**
     * update counts fade up to this while leaving and down from it while entering; render turns it
     * into 0-100 percent.
     */
    private static final int FADE = 150;    // ms of each half of a transition

    // Resource groups per screen (bit g = GameController group g): 0 fonts, 2 tournament and match,
    // 3 DataStore, 4 splash and skin, 8 intro/angler/cup choice, 9 album, 11 scrolling texts
    private static final int BASE = 1 | 1 << 3, SKIN = 1 | 1 << 4, MATCH_G = BASE | 1 << 2, CHOICE = BASE | 1 << 8,
        ALBUM = BASE | 1 << 9, TEXTS = BASE | 1 << 11;
    /**
     * Load steps per resource group, indexed by group bit. Groups load one step per update, lowest
     * bit first.
     */
    private static final int[] STEPS = { 1, 0, 28, 2, 9, 0, 0, 0, 23, 28, 0, 1 };
    /**
     * Pairs of screen and group mask; if a screen is listed twice the last pair wins. Screen 7
     * needs no group, so everything loaded is dropped on the way to it.
     */
    private static final int[] GROUPS = { 7, 0, 1, SKIN, 25, SKIN, 26, SKIN, 9, MATCH_G, 33, MATCH_G, 41, MATCH_G,
        46, MATCH_G, 47, MATCH_G, 48, MATCH_G, 49, MATCH_G, 20, CHOICE, 43, CHOICE, 44, CHOICE, 45, CHOICE,
        22, ALBUM, 42, ALBUM, 50, TEXTS, 51, TEXTS };    // every other screen: BASE

    // Soft-key commands: id, label string, type (0/1 left, 2 right)
    private static final int[] COMMANDS = { 0, 23, 0, 1, 23, 0, 5, 24, 2, 9, 25, 2, 13, 26, 2, 14, 27, 1, 15, 28, 0,
        23, 29, 0, 32, 30, 0 };

    // Routes: rows {condition (-1 = always), action (-1 = none), target}. A target <= -10 is row -10-target;
    // a row whose condition is false passes on to the next row.
    private static final int START = -10, GAME = -12, RESUME = -14, NEW_CUP = -15, ABANDON = -16, NEW = -17,
        LEVEL = -19, MATCH = -21, FREE = -22, RESET = -23, STANDINGS = -24, ROUND = -25, LEAVE = -27, FINAL = -29,
        ENDING = -30;
    /**
     * Each chain must end in a row with condition -1, because a false condition moves on to the
     * next row. Example: STANDINGS is row 14; if 64 is false, row 15 starts ROUND.
     */
    private static final int[] ROUTES = {
        52, -1, 7, -1, -1, 1,     // START: first-run language, then the sound question
        62, -1, 41, -1, -1, 33,   // GAME: back into the match of the current mode
        -1, 10, GAME,             // RESUME
        66, -1, 17,               // NEW_CUP: ask before dropping a running tournament
        -1, 24, NEW,              // ABANDON
        72, -1, 43, -1, -1, 44,   // NEW: intro once, then the angler
        61, -1, 20, -1, 21, 46,   // LEVEL: locked cup message, or seed the tournament and show the fixtures
        -1, 19, 33,               // MATCH
        -1, 19, 41,               // FREE
        -1, 28, 3,                // RESET
        64, -1, 47,               // STANDINGS: equipment upgrade when earned, then ROUND
        63, -1, 49, -1, -1, 46,   // ROUND: the final result or the next round's fixtures
        63, -1, 49, -1, -1, 0,    // LEAVE: out of the standings to the main menu
        68, -1, 50,               // FINAL: next cup unlocked, then ENDING
        65, -1, -32, -1, -1, 0,   // ENDING: the ending once, after the last cup
        75, -1, 51, -1, -1, 0 };

    // Code screens: screen, code returned by GameController.update, target
    private static final int[] CODES = { 25, -2, 26, 26, -2, 0, 27, -3, 0, 28, -3, 0, 29, -3, 0, 34, -3, 0,
        30, -2, 0, 31, -2, 0, 32, -2, 0, 32, -3, 0, 35, -2, 0, 36, -2, 0, 33, 8, 9, 33, 9, 48,
        41, 8, 9, 41, 17, 9, 41, 16, FREE, 41, 18, 18, 42, -2, 22, 42, -3, 0, 43, -2, 44, 44, -2, 45, 44, -3, 19,
        45, -2, LEVEL, 45, 20, 44, 46, -2, MATCH, 47, -2, ROUND, 48, -2, STANDINGS, 48, 6, LEAVE,
        49, -2, FINAL, 49, -3, FINAL, 50, -2, ENDING, 51, -2, 0 };

    // Menus: id, layout (0 list, 1 text), title, ok command, back command, back target, ok target (text
    // layout, and items without a target of their own), item count, then per item:
    // index, type (0 choice, 1 text, 4 volume slider), text, action, target (-1 = stay)
    private static final int[][] MENUS = {
        { 0, 0, -1, 0, -1, -1, -1, 15,    // main menu (items 5, 6, 9, 13 are hidden by GameController)
            0, 0, -1, -1, 32,         // full version (label and visibility from the DataStore)
            1, 0, 32, 2, 29,          // more games, while not yet visited
            2, 0, 33, 3, 19,          // tournament
            3, 0, 34, 4, 21,          // free fishing
            4, 0, 35, -1, 42,         // fish album
            7, 0, 36, -1, 24,         // statistics
            8, 0, 32, -1, 29,         // more games, once visited
            10, 0, 37, -1, 3,         // options
            11, 0, 65536, -1, 28,     // config 23 link
            12, 0, 38, -1, 4,         // help
            14, 0, 39, -1, 2 },       // exit
        { 1, 0, -1, 0, -1, -1, 25, 4, 0, 1, 40, -1, -1, 2, 0, 41, 32, 25, 3, 0, 42, 33, 25 },    // sound? yes / no
        { 2, 1, -1, 0, 5, 0, 40, 1, 0, 1, 43, -1, -1 },    // quit? (OK exits)
        { 3, 0, 37, 0, 5, 0, 0, 6, 1, 4, 44, 27, -1, 4, 0, 45, -1, 8, 5, 0, 46, -1, 15 },    // options: volume, language, reset
        { 4, 0, 38, 0, 5, 0, 0, 3, 0, 0, 58, -1, 16, 1, 0, 34, -1, 14, 2, 0, 59, -1, 11 },    // help: how to play, free fishing, about
        { 7, 0, -1, 0, -1, -1, 1, 0 },    // first-run language (items from GameController)
        { 8, 0, 45, 0, 5, 3, 3, 0 },    // language (items from GameController)
        { 9, 0, 25, 0, 5, RESUME, RESUME, 8, 0, 0, 49, 10, GAME, 2, 4, 44, 26, -1, 5, 0, 51, 7, GAME, 7, 0, 52, 15, 0 },    // pause
        { 11, 1, 59, -1, 5, 4, 4, 1, 0, 1, 65544, -1, -1 },    // about
        { 14, 1, 34, -1, 5, 4, 4, 1, 0, 1, 65547, -1, -1 },    // free fishing help
        { 15, 1, -1, 0, 5, 3, RESET, 1, 0, 1, 48, -1, -1 },    // delete all progress? (OK resets)
        { 16, 1, 58, -1, 5, 4, 4, 1, 0, 1, 65543, -1, -1 },    // how to play
        { 17, 1, -1, 0, 5, 19, ABANDON, 1, 0, 1, 65545, -1, -1 },    // drop the running tournament? (OK starts anew)
        { 18, 0, 34, 0, 5, 0, 0, 2, 0, 0, 53, -1, FREE, 1, 0, 54, -1, 0 },    // free fishing over: again, main menu
        { 19, 0, 33, 0, 5, 0, 0, 3, 0, 0, 56, -1, 46, 1, 0, 55, -1, NEW_CUP, 2, 0, 57, -1, 65544 },    // tournament: continue, new, equipment
        { 20, 1, -1, 0, -1, 45, 45, 1, 0, 1, -1, -1, -1 },    // cup locked (text from enterScreen)
        { 21, 1, 34, 32, 5, 0, FREE, 1, 0, 1, 196634, -1, -1 },    // free fishing rules, Start plays
        { 22, 1, -1, -1, 5, 42, 42, 0 },    // album page popup (from enterScreen)
        { 24, 1, -1, -1, 5, 0, 0, 0 },    // statistics (from enterScreen)
        { 65544, 0, 57, -1, 5, 19, 19, 3, 0, 1, 131109, -1, -1, 1, 1, 131111, -1, -1, 2, 1, 131113, -1, -1 } };    // equipment

    /**
     * Null on code screens (25 to 65535); only menu screens get one from show.
     */
    private GameController controller;
    private ListMenu menu;
    private int screen = -1;
    /**
     * Screen being switched to, or -1 when no switch runs; while set, input is ignored and the
     * screen does not update.
     */
    private int next = -1;
    /**
     * Screen requested by command 5, taken at the next update outside a switch.
     */
    private int queued = -1;
    private int fade;
    private int loaded;
    private int todo;
    private int step;
    private int done;
    /**
     * Progress counters; total is -1 until planLoading runs for the pending switch.
     */
    private int total;

    public void handleCommand(int command)
    {
        // Command 2 starts the game: fonts, menu arrows, commands, then the controller. If an
        // asset fails to load, controller stays null and every other entry point does nothing.
        if (command == 2)
        {
            try
            {
                BitmapFont header = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0, -1);
                BitmapFont item = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
                BitmapFont main = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
                ListMenu.defaultTitleFont = header;
                ListMenu.defaultItemFont = item;
                ListMenu.defaultTextFont = main;
                ListMenu.upArrowTemplate = new Animator(Assets.loadFrames(new int[] { 589842, 589842, 589842 }), true);
                ListMenu.downArrowTemplate = new Animator(Assets.loadFrames(new int[] { 589843, 589843, 589843 }), true);
                ListMenu.upArrowSpace = ListMenu.upArrowTemplate.getSpanY();
                ListMenu.downArrowSpace = ListMenu.downArrowTemplate.getSpanY();
                registerCommands();
                controller = new GameController(this, header, item, main);
                go(START);
            }
            catch (IOException e)
            {
            }
        }
        else if (controller != null)
        {
            if (command == 0)
            {
                controller.pause();
            }
            else if (command == 1)
            {
                controller.resume();
            }
            else if (command == 5)
            {
                // Deferred to update, so no switch starts in the middle of a command.
                queued = 30;
            }

            if (command <= 1 || command == 3)
            {
                // The controller receives command 3 as 2, and the save follows.
                controller.handleCommand(screen, command == 3 ? 2 : command);
            }

            if (command == 3)
            {
                controller.saveGame();
            }
        }
    }

    public void setLanguage(int languageIndex)
    {
        GameCanvas.setLanguageIndex(languageIndex);
        registerCommands();

        if (menu != null)
        {
            int focus = menu.focusIndex;
            // Rebuilds the current menu with the new language texts, then restores the focus;
            // enterScreen sees the screen entered from itself.
            show(screen);

            if (focus >= 0)
            {
                menu.setFocus(focus);
            }

            menu.activate();
        }
    }

    public void update(int delta)
    {
        if (controller == null)
        {
            return;
        }

        if (next >= 0)
        {
            // Leaving: fade out, then load step by step, then enter
            GameMidlet.suppressTimerTick();

            // Nothing loads until the fade-out has run FADE ms; go sets fade to FADE up front to
            // skip it.
            if ((fade += delta) < FADE)
            {
                return;
            }

            // Planned once per switch, after the old screen has faded out.
            if (total < 0)
            {
                planLoading();
            }

            if (done < total)
            {
                if (todo != 0)
                {
                    int group = 0;
                    while ((todo >> group & 1) == 0)
                    {
                        group++;
                    }

                    controller.loadResources(group, step);

                    if (++step == STEPS[group])
                    {
                        todo &= ~(1 << group);
                        loaded |= 1 << group;
                        step = 0;
                    }
                }

                done++;
                return;
            }

            // markShown sees the old screen before screen changes; show then gets the old screen
            // as from.
            int from = screen;
            controller.markShown(from);
            screen = next;
            next = -1;
            show(from);

            if (menu != null)
            {
                menu.activate();
            }

            controller.skipUpdate();
            // FADE starts a fade-in; 0 enters without one.
            fade = GameController.skipsTransition(from, screen) ? 0 : FADE;
            return;
        }

        // The fade-in counts down to 0 while the new screen runs.
        fade = Math.max(0, fade - delta);

        // A queued screen takes the place of this update.
        if (queued >= 0)
        {
            go(queued);
            queued = -1;
            return;
        }

        int code = controller.update(screen, delta);

        if (menu == null)
        {
            // Codes -1 and 0 never switch. The loop does not stop at a match, but go drops
            // requests once next is set, so the first accepted row wins.
            for (int i = 0; i < CODES.length && code != -1 && code != 0; i += 3)
            {
                if (CODES[i] == screen && CODES[i + 1] == code)
                {
                    go(CODES[i + 2]);
                }
            }

            return;
        }

        int[] event = menu.update(delta);

        if (event != null)
        {
            int[] spec = spec(screen);
            // event[1] is the command: the back command leads to the back target, anything else to
            // the OK target.
            int target = event[1] == spec[4] ? spec[5] : spec[6];

            // An item was chosen: the focused item's own target wins, and a target of -1 stays
            // because go ignores it.
            if (event[0] == 1)
            {
                target = spec[6];

                for (int i = 8; i < spec.length; i += 5)
                {
                    if (spec[i] == menu.focusIndex)
                    {
                        target = spec[i + 4];
                    }
                }

                // The action runs before go, so route conditions see its effects.
                controller.handleAction(screen, event[1]);
            }

            go(target);
        }
    }

    public void render(Graphics graphics)
    {
        if (controller == null)
        {
            return;
        }

        // While screen is below 0 or the old screen has fully faded out, only the loading bar
        // shows. Example: done 3 of total 12 gives 25.
        if (screen < 0 || next >= 0 && fade >= FADE)
        {
            controller.paintLoading(graphics, total > 0 ? done * 100 / total : 0);
            return;
        }

        if (menu == null)
        {
            controller.paint(screen, graphics);
        }
        else if (GameController.hasBackground(screen))
        {
            controller.paintMenu(0, graphics, menu);
        }
        else
        {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            menu.paint(graphics);
        }

        if (next >= 0)
        {
            // Fade-out: percent rises from 0 to 100 as fade reaches FADE.
            controller.paintTransition(0, 1, next, fade * 100 / FADE, graphics);
        }
        else if (fade > 0 && total > 0)
        {
            // total > 0 means this switch loaded something; it keeps that value after loading.
            controller.paintFade(1, 1, 100 - fade * 100 / FADE, graphics);
        }
        else if (fade > 0)
        {
            controller.paintTransition(1, 1, screen, 100 - fade * 100 / FADE, graphics);
        }
    }

    public void onKeyPressed(int keyCode, int type)
    {
        // Input is ignored during a switch and before the first screen.
        if (controller != null && screen >= 0 && next < 0)
        {
            if (menu != null)
            {
                menu.handleKey(keyCode, type);
            }

            controller.keyPressed(screen, keyCode, type);
        }
    }

    public void onPointer(int x, int y, int type)
    {
        if (controller != null && screen >= 0 && next < 0)
        {
            if (menu != null)
            {
                menu.handlePointer(x, y, type);
            }

            controller.pointerEvent(screen, x, y, type);
        }
    }

    // Follows routes to a screen and starts the switch to it
    private void go(int target)
    {
        // Targets of -10 and below are route rows, and row r starts at ROUTES[3r]. Example: GAME
        // (-12) reads ROUTES[6]; if 62 is false, -13 reads ROUTES[9].
        while (target <= -10)
        {
            int row = (-10 - target) * 3;

            if (ROUTES[row] == -1 || controller.checkCondition(ROUTES[row]))
            {
                if (ROUTES[row + 1] != -1)
                {
                    // Route actions run here even if the switch below is refused.
                    controller.handleAction(screen, ROUTES[row + 1]);
                }

                target = ROUTES[row + 2];
            }
            else
            {
                target--;
            }
        }

        // One switch at a time: a request while next is set is dropped, as is a negative or
        // disabled target.
        if (target >= 0 && next < 0 && GameController.isMenuEnabled(target))
        {
            next = target;
            total = -1;

            // fade = FADE skips the fade-out, for the first screen and wherever skipsTransition
            // holds.
            if (screen < 0 || GameController.skipsTransition(screen, target))
            {
                fade = FADE;
            }
        }
    }

    // Unloads the groups the next screen doesn't need and lists the ones it needs
    private void planLoading()
    {
        // Screens not listed in GROUPS need BASE.
        int need = BASE;

        for (int i = 0; i < GROUPS.length; i += 2)
        {
            if (GROUPS[i] == next)
            {
                need = GROUPS[i + 1];
            }
        }

        int drop = loaded & ~need;

        // A match entered from outside the game and its pause menu is loaded afresh (mode, opponent, level)
        if ((next == 33 || next == 41) && screen != 9 && screen != 33 && screen != 41)
        {
            drop |= loaded & 1 << 2;
        }

        for (int group = 0; group < STEPS.length; group++)
        {
            if ((drop >> group & 1) != 0)
            {
                controller.unloadResources(group);
            }
        }

        loaded &= ~drop;
        todo = need & ~loaded;
        // Example: entering screen 9 with only BASE loaded adds group 2 (28 steps) to
        // getLoadSteps(9).
        total = GameController.getLoadSteps(next);

        for (int group = 0; group < STEPS.length; group++)
        {
            if ((todo >> group & 1) != 0)
            {
                total += STEPS[group];
            }
        }

        done = 0;
        step = 0;
    }

    // Builds the menu of the current screen, if it is one, and enters the screen
    private void show(int from)
    {
        menu = null;

        // Screens below 25 and from 65536 up are menus built from MENUS; the rest are code screens
        // with menu null.
        if (screen < 25 || screen >= 65536)
        {
            int[] spec = spec(screen);
            menu = GameMidlet.createMenu();
            controller.initMenuItems(screen, menu, spec[1], spec[7], 3);
            // prepareMenu runs in three phases: 0 before the title, 1 before the items, 2 after
            // them. Keep that order.
            controller.prepareMenu(screen, menu, 0);
            controller.setMenuTitle(menu, controller.getText(screen, spec[2], -1), (Animator)null, 1);
            controller.prepareMenu(screen, menu, 1);

            for (int i = 8; i < spec.length; i += 5)
            {
                String text = controller.getText(screen, spec[i + 2], spec[i]);

                if (spec[i + 1] == 4)
                {
                    // Volume sliders run from 0 to 5.
                    controller.addSliderItem(screen, menu, spec[i], text, null, null, 0, 5, spec[i + 3]);
                }
                else
                {
                    controller.addMenuItem(screen, menu, spec[i], spec[i + 1], text, null, null, spec[i + 3]);
                }
            }

            controller.prepareMenu(screen, menu, 2);
            controller.setActionKey(menu, spec[3], 0);
            controller.setActionKey(menu, spec[4], 1);
            GameController.applyMenuStyle(menu, GameController.getMenuStyle(screen));
            controller.layoutMenu(menu);
        }

        GameCanvas.clearSelection();
        controller.enterScreen(from, screen, menu);
    }

    private static int[] spec(int id)
    {
        for (int i = 0; i < MENUS.length; i++)
        {
            if (MENUS[i][0] == id)
            {
                return MENUS[i];
            }
        }

        // Unlisted ids get an empty list with back command 5 and both targets 0.
        return new int[] { id, 0, -1, 0, 5, 0, 0, 0 };
    }

    private static void registerCommands()
    {
        for (int i = 0; i < COMMANDS.length; i += 3)
        {
            GameCanvas.registerCommand(COMMANDS[i], COMMANDS[i + 1], COMMANDS[i + 2]);
        }
    }
}
