/*
 * Drives the game loop by re-queuing run on the display's serial queue after each pass until
 * finished is set. Each pass keeps a rolling average over the last eight frame intervals, treats a
 * gap longer than three seconds as an interruption by sending pause and resume commands, advances
 * the time limit held in the DataStore, and calls update with the averaged interval. Subclasses
 * implement the abstract hooks, and the static instance lets other classes reach the running
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

abstract public class GameMidlet extends MIDlet implements Runnable    // 主游戏线程
{
    private long lastFrameTime;        //上一帧时间
    private int frameSampleIndex;
    private int[] frameTimes;        //帧间隔
    private int totalFrameTime;
    private boolean initialized;
    protected boolean finished;        //完成
    private boolean destroyRequested;    //请求结束
    /**
     * Set by the constructor; setScreen and openUrl depend on it.
     */
    private static GameMidlet instance;
    private static boolean skipPauseCheck;    //终止暂停检查
    /**
     * Skips the DataStore timer for one pass and is cleared right after.
     */
    private static boolean skipTimerTick;

    protected GameMidlet()
    {
        instance = this;
        GameCanvas.setMidlet(this);
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    /**
     * One frame per call; the finally block queues the next call even when this pass throws, so
     * the loop goes on until finished.
     */
    public void run()
    {
        try
        {
            if (!this.initialized)    //第一次启动
            {
                // Runs once: sample buffer, configuration, then command 2 before the first frame.
                this.frameTimes = new int[8];
                resetTiming();
                GameCanvas.loadConfiguration();
                handleCommand(2);
                this.initialized = true;
            }

            if (!this.finished)
            {
                long now;

                int delta = (int)((now = System.currentTimeMillis()) - this.lastFrameTime);    //上一帧到现在的时间间隔
                this.lastFrameTime = now;
                this.totalFrameTime -= Math.min(this.frameTimes[this.frameSampleIndex], 500);    //总帧时间减去最旧的帧时间，最大500
                this.totalFrameTime += Math.min(delta, 500);         //加上当前帧时间
                this.frameTimes[this.frameSampleIndex] = delta;      //存入帧时间数组
                this.frameSampleIndex = this.frameSampleIndex + 1 & 7;    //frameSampleIndex+1，若等于8取0
                // Example: eight 40 ms samples total 320; a 900 ms frame replaces one 40 with a
                // capped 500, giving 780 and an average of 97.
                int averageFrameTime = this.totalFrameTime >> 3;    //平均帧时间

                // previousFrameTime reads the sample just stored, i.e. this frame's uncapped
                // interval, so a 900 ms frame does not trip the check but a 3500 ms one does.
                if (!skipPauseCheck && this.previousFrameTime() > 3000)        // 若上一帧间隔大于三秒
                {
                    GameCanvas.stopMusic();
                    GameCanvas.stopAllSound();
                    this.handleCommand(0);
                    GameCanvas.setInputMode(0);
                    this.handleCommand(1);
                    GameCanvas.setInputMode(1);
                }

                skipPauseCheck = false;

                // The limit is checked against the raw, uncapped interval.
                if (!skipTimerTick)            //未跳过计时
                {
                    DataStore dataStore = GameCanvas.getDataStore();
                    delta = previousFrameTime();

                    if (dataStore.active && dataStore.limit != 0)    //计时进行中且限时不为零
                    {
                        dataStore.elapsed += delta;            //累加帧时间
                        if (dataStore.elapsed > dataStore.limit)        //超过限时
                        {
                            dataStore.completed = 1;
                            dataStore.active = false;
                            GameMidlet.getInstance().handleCommand(5); //结束信号
                        }
                    }
                }

                skipTimerTick = false;
                GameCanvas.flushKeyQueues();    //刷新

                // While suspended, timing and input flushing still run but update is skipped.
                if (!this.suspended)
                {
                    this.update(averageFrameTime);
                }

                GameCanvas.setInputMode(2);    //输入模式 2
                GameCanvas.refreshCommands();
            }

            Thread.sleep(10);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if (!this.finished)
            {
                //将此 Runnable 排队到事件队列中，在下次重绘后执行。
                Display.getDisplay(this).callSerially(this);
            }
        }

        // Shutdown once the loop has stopped, unless destroyApp was called unconditionally and
        // already sent command 3.
        if (this.finished && !this.destroyRequested)
        {
            GameCanvas.stopAllSound();
            GameCanvas.stopCurrentPlayer();
            handleCommand(3);
            this.notifyDestroyed();
        }
    }

    /**
     * An unconditional destroy sends command 3 at once; otherwise the next pass of the loop
     * performs shutdown and calls notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional)
    {
        GameCanvas.stopAllSound();
        GameCanvas.stopCurrentPlayer();
        this.destroyRequested = unconditional;
        this.finished = true;

        if (unconditional)
        {
            handleCommand(3);
        }
    }

    protected void pauseApp()
    {
        GameCanvas.stopMusic();
        GameCanvas.stopAllSound();
        this.handleCommand(0);
        GameCanvas.setInputMode(0);
    }

    /**
     * Only the first call schedules the loop; later calls do nothing here.
     */
    protected void startApp()
    {
        if (!this.started)
        {
            GameCanvas.resumeGame();
            Display.getDisplay(this).callSerially(this);
            this.started = true;
        }
    }

    public abstract void render(Graphics graphics);

    public abstract void update(int delta);

    public abstract void onKeyPressed(int keyCode, int type);

    public abstract void onPointer(int x, int y, int type);

    public abstract void handleCommand(int command);

    public static ListMenu createMenu()
    {
        return new ListMenu();
    }

    /**
     * Seeds all eight samples with 40 ms, so the average starts at 320 >> 3 = 40.
     */
    protected final void resetTiming()
    {
        this.lastFrameTime = System.currentTimeMillis();
        this.frameSampleIndex = 0;

        int index = 0;
        while (index < 8)
        {
            this.frameTimes[index] = 40;
            ++index;
        }

        this.totalFrameTime = 320;
    }

    /**
     * The slot before frameSampleIndex, wrapping to 7, which holds the most recently stored
     * interval.
     */
    private int previousFrameTime()
    {
        int index;
        if ((index = this.frameSampleIndex - 1) < 0)
        {
            index = 7;
        }

        return this.frameTimes[index];
    }

    public void paintOverlay(Graphics graphics)
    {
    }

    private boolean started;
    private boolean suspended;

    public static void setScreen(Displayable displayable)
    {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    /**
     * Sets skipPauseCheck first so the gap around the platform request is not taken for an
     * interruption; when the platform asks the MIDlet to exit, destroyApp(false) lets the loop
     * shut down. Returns false only if the request throws.
     */
    public static boolean openUrl(String url)
    {
        boolean success = true;

        try
        {
            skipPauseCheck = true;

            if (instance.platformRequest(url))
            {
                instance.destroyApp(false);
            }
        }
        catch (Exception exception)
        {
            success = false;
        }
        return success;
    }

    // Resumes the current screen (command 1), which makes the controller restart its music
    public final void resume()
    {
        this.handleCommand(1);
    }

    public static void suppressPauseCheck()
    {
        skipPauseCheck = true;
    }

    public static void suppressTimerTick()
    {
        skipTimerTick = true;
    }

    /**
     * Stops music and sound on every call, also when clearing the flag.
     */
    public final void setSuspended(boolean suspended)
    {
        this.suspended = suspended;
        GameCanvas.stopMusic();
        GameCanvas.stopAllSound();
    }
}
