/*
 * Runs a two-thread loading handshake shared by every screen, and supplies key-consumption helpers
 * and the game-wide sprite loader. setPhase puts the screen into the loading sentinel state. Each
 * later draw call then routes to drawLoading, whose first frame pauses a dirty previous screen and
 * starts this object's run method on a new thread. run loads resources, raises GameData.loadTarget
 * to 100 and waits until the draw thread's progress counter reaches it. It then sets loadStage 2,
 * so the next draw switches to phase through the subclass's setState. The loader counters are
 * static GameData fields shared by all screens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * BaseScreen — 界面基类 / Screen base class.
 *
 * Provides shared facilities for all screens: loading flow, input helpers,
 * sprite bootstrapping and default draw/update routing. Subclasses implement
 * per-state handlers such as {@link #drawState(Graphics)} and
 * {@link #loadResources()}.
 *
 * 功能说明 / Features:
 * - 提供通用的加载流程、输入辅助和精灵初始化。
 * - 为各具体界面提供统一接口。
 */

public abstract class BaseScreen implements Runnable {
    /**
     * Sentinel state -1 that makes draw show the loading UI instead of calling drawState, so
     * subclass state constants must differ from it.
     */
    protected final byte loadingState = -1;

    /**
     * Set from hasPendingWork in run. While it stays false, each load calls hasPendingWork again.
     * The next screen's drawLoading resets it when this screen is dirty.
     */
    private boolean assetsLoaded = false; // hasPendingWork 的结果
    /**
     * Target handed to setState once loadStage reaches 2.
     */
    public byte phase = 0; // 加载完成后进入的状态

    /**
     * Set from the return value of loadResources in run; once true, later loads of this screen
     * skip loadResources.
     */
    public boolean loaded = false; //是否已加载资源
    /**
     * Read by the next screen's drawLoading through game.previousScreen. When set, that code calls
     * onPause here, then clears this flag and assetsLoaded.
     */
    public boolean dirty = false; // 切换离开时是否需要调用 onPause
    protected byte state;
    protected final byte initState = 0;
    GameScreen game = null;
    /**
     * Holds the loader only while run executes; run clears it before publishing loadStage 2.
     */
    Thread loaderThread = null;

    public BaseScreen(GameScreen game) {
        this.game = game;
        // 默认：未加载
        this.loaded = false;
    }

    /**
     * Entering loadingState with loadStage 0 makes the next draw start the loader thread, which
     * later leads into phase.
     */
    public void setPhase(byte phase) {
        this.state = loadingState;
        GameData.loadStage = 0;
        this.phase = phase;
        GameData.loadTarget = 0;
        GameData.loadProgress = 0;
    }

    // Draw a simple loading UI while initializing with progress bar
    public void drawLoading(Graphics g) {
        switch (GameData.loadStage) {
            case 0: // 启动加载线程
                // The outgoing screen is paused on the draw thread before the loader thread
                // starts, so its onPause runs before this screen's loadResources.
                if (game.previousScreen.dirty) {
                    game.previousScreen.onPause();
                    game.previousScreen.dirty = false;
                    game.previousScreen.assetsLoaded = false;
                }
                // Starts run on a new thread; loadResources must therefore not rely on running on
                // the paint thread.
                loaderThread = new Thread(this);

                // The frame delay drops to 50 while loading and goes back to 100 in case 2.
                game.frameDelay = 50;
                loaderThread.start(); // 启动异步加载线程
                // Case 0 falls through into case 1, so the very first frame already draws the
                // progress screen.
                GameData.loadStage = 1;
            case 1: // 加载中
                // 缓慢增加进度直至目标值
                GameData.loadProgress += 5;
                // Progress rises 5 per frame but never passes loadTarget, which stays 0 until run
                // has finished loading. After run sets it to 100, the bar needs 20 frames to climb
                // from 0, and run waits for that.
                if (GameData.loadProgress > GameData.loadTarget) {
                    GameData.loadProgress = GameData.loadTarget;
                }
                // The whole screen is cleared to black before the percentage and the label are
                // drawn.
                g.setColor(0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.setColor(14068480);
                g.drawString(GameData.loadProgress + "%", GameData.screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
                g.drawString("加载中", GameData.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2: // 加载完成
                game.frameDelay = 100;
                // Runs the subclass's setState on the draw thread, not on the loader thread.
                setState(phase);
                break;

        }
    }

    public void draw(Graphics g) {
        // The clip is reset to the full screen each frame because drawState code can narrow it, as
        // the help view does.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setFont(game.fontSmall);
        if (state == loadingState) {
            drawLoading(g);
        } else {
            drawState(g);
        }
    }

    /**
     * Returns true for a fresh press in lastKeyState, clearing only that bit so the press fires
     * once. It also returns true for a key still held in keyState, which is left set and keeps
     * matching. Example: key 11 pressed once: the first call clears bit 11 of lastKeyState; later
     * calls return true only while keyState bit 11 stays set.
     */
    public boolean consumeKey(byte key) {
        if (((game.lastKeyState >>> key) & 1) == 1) {
            game.lastKeyState &= ~(1 << key);
            return true;
        }
        if (((game.keyState >>> key) & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Exits at once when no press is pending. Otherwise it scans keys in array order and clears
     * only the first pending one from both masks, so one call consumes at most one key. Keys that
     * are only held do not count.
     */
    public boolean consumeAnyKey(byte[] keys) {
        if (game.lastKeyState == 0) {
            return false;
        }

        for (int i = 0; i < keys.length; ++i) {
            if (((game.lastKeyState >>> keys[i]) & 1) == 1) {
                game.lastKeyState &= ~(1 << keys[i]);
                game.keyState &= ~(1 << keys[i]);
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike consumeKey, this ignores held keys and clears the bit in both masks, so a press fires
     * exactly once.
     */
    public boolean consumeKeyFully(byte key) {
        if (((game.lastKeyState >>> key) & 1) == 1) {
            game.lastKeyState &= ~(1 << key);
            game.keyState &= ~(1 << key);
            return true;
        }
        return false;
    }

    /**
     * Fills the game-wide sprite tables in game and GameData rather than fields of this screen, so
     * any subclass can call it from loadResources.
     */
    public void loadSprites() {
        // 玩家形态：飞机、机器人、变形
        game.playerSprites[0] = new Sprite("/plane.png", 3, 17, 11, true, -16, 0);
        game.playerSprites[1] = new Sprite("/robot.png", 3, 16, 18);
        game.playerSprites[2] = new Sprite("/transform.png", 4, 19, 17);

        // 玩家强化形态
        game.superPlayerSprites[0] = new Sprite("/superplane.png", 3, 17, 11, true, -16, 0);
        game.superPlayerSprites[1] = new Sprite("/superrobot.png", 3, 16, 18);
        game.superPlayerSprites[2] = new Sprite("/supertransform.png", 4, 19, 17);

        // 火焰贴图
        GameData.fireSprites[0] = new Sprite("/fire0.png", 3, 16, 2);
        GameData.fireSprites[1] = new Sprite("/fire1.png", 3, -1, 2);

        // 敌机
        game.enemySprites[0] = new Sprite("/enemy0.png", 1, 9, 7, true, 10, 2);
        game.enemySprites[1] = new Sprite("/enemy1.png", 1, 18, 8, true, 11, 1);
        game.enemySprites[2] = new Sprite("/enemy2.png", 1, 16, 7, true, 13, 2);
        game.enemySprites[3] = new Sprite("/enemy3.png", 1, 11, 9, true, 9, 4);
        game.enemySprites[4] = new Sprite("/enemy4.png", 1, 14, 8, true, 14, 1);
        game.enemySprites[5] = new Sprite("/enemy5.png", 1, 14, 8, true, 10, 4);
        game.enemySprites[6] = new Sprite("/enemy6.png", 1, 20, 13, true, 20, 3);
        game.enemySprites[7] = new Sprite("/enemy7.png", 1, 19, 12, true, 15, 3);
        game.enemySprites[8] = new Sprite("/enemy8.png", 1, 23, 16, true, 14, 0);
        game.enemySprites[9] = new Sprite("/enemy9.png", 1, 28, 19, true, 23, 2);
        game.enemySprites[10] = new Sprite("/enemy10.png", 1, 22, 16, true, 10, 0);

        // 子弹贴图，每种 1~4 帧
        // shotSprites 0-2 火焰弹
        game.shotSprites[0] = new Sprite[2];
        // Each shot slot holds an array of animation frames: slot 8 has 1, slot 12 has 3, slot 13
        // has 4 and the others have 2.
        game.shotSprites[0][0] = new Sprite("/fire00.png", 1, 33, 7);
        game.shotSprites[0][1] = new Sprite("/fire01.png", 1, 33, 7);

        game.shotSprites[1] = new Sprite[2];
        game.shotSprites[1][0] = new Sprite("/fire10.png", 1, 26, 11);
        game.shotSprites[1][1] = new Sprite("/fire11.png", 1, 26, 11);

        game.shotSprites[2] = new Sprite[2];
        game.shotSprites[2][0] = new Sprite("/fire20.png", 1, 29, 16);
        game.shotSprites[2][1] = new Sprite("/fire21.png", 1, 29, 16);

        // shotSprites 3-5 导弹
        game.shotSprites[3] = new Sprite[2];
        game.shotSprites[3][0] = new Sprite("/missile00.png", 1, 31, 3);
        game.shotSprites[3][1] = new Sprite("/missile01.png", 1, 31, 3);

        game.shotSprites[4] = new Sprite[2];
        game.shotSprites[4][0] = new Sprite("/missile10.png", 1, 21, 5);
        game.shotSprites[4][1] = new Sprite("/missile11.png", 1, 21, 5);

        game.shotSprites[5] = new Sprite[2];
        game.shotSprites[5][0] = new Sprite("/missile20.png", 1, 9, 4);
        game.shotSprites[5][1] = new Sprite("/missile21.png", 1, 9, 4);

        // shotSprites 6-10 枪弹
        game.shotSprites[6] = new Sprite[2];
        game.shotSprites[6][0] = new Sprite("/gun10.png", 1, 4, 4);
        game.shotSprites[6][1] = new Sprite("/gun11.png", 1, 4, 4);

        game.shotSprites[7] = new Sprite[2];
        game.shotSprites[7][0] = new Sprite("/gun20.png", 1, 5, 5);
        game.shotSprites[7][1] = new Sprite("/gun21.png", 1, 5, 5);

        game.shotSprites[8] = new Sprite[1];
        game.shotSprites[8][0] = new Sprite("/gun30.png", 1, 4, 4);

        game.shotSprites[9] = new Sprite[2];
        game.shotSprites[9][0] = new Sprite("/gun40.png", 1, 3, 3);
        game.shotSprites[9][1] = new Sprite("/gun41.png", 1, 3, 3);

        game.shotSprites[10] = new Sprite[2];
        game.shotSprites[10][0] = new Sprite("/gun50.png", 1, 5, 5);
        game.shotSprites[10][1] = new Sprite("/gun51.png", 1, 5, 5);

        // shotSprites 11 激光
        game.shotSprites[11] = new Sprite[2];
        game.shotSprites[11][0] = new Sprite("/laser0.png", 1, 11, 2);
        game.shotSprites[11][1] = new Sprite("/laser1.png", 1, 11, 2);

        // shotSprites 12 敌方导弹，shotSprites 13 光弹
        game.shotSprites[12] = new Sprite[3];
        game.shotSprites[12][0] = new Sprite("/enemymissile0.png", 1, 6, 2);
        game.shotSprites[12][1] = new Sprite("/enemymissile1.png", 1, 6, 2);
        game.shotSprites[12][2] = new Sprite("/enemymissile2.png", 1, 6, 2);

        game.shotSprites[13] = new Sprite[4];
        game.shotSprites[13][0] = new Sprite("/light0.png", 1, 6, 6);
        game.shotSprites[13][1] = new Sprite("/light1.png", 1, 6, 6);
        game.shotSprites[13][2] = new Sprite("/light2.png", 1, 6, 6);
        game.shotSprites[13][3] = new Sprite("/light3.png", 1, 6, 6);

        // shotSprites 14 留空
        game.shotSprites[14] = null;

        // 道具：加血、加炸弹、加火力、大分、小分
        game.itemSprites[0] = new Sprite("/addhp.png", 2, 8, 8);
        game.itemSprites[1] = new Sprite("/addbomb.png", 3, 4, 8);
        game.itemSprites[2] = new Sprite("/addfire.png", 2, 7, 7);
        game.itemSprites[3] = new Sprite("/addbigscore.png", 4, 7, 8);
        game.itemSprites[4] = new Sprite("/addsmallscore.png", 4, 4, 4);

        game.burstSprite = new Sprite("/burst.png", 5, 20, 20); // 爆炸特效
        game.hurtSprite = new Sprite("/hurt.png", 4, 12, 12); // 被击中受伤特效
        game.bombSprite = new Sprite("/bomb.png", 5, 32, 32);  // 炸弹特效
        // hpFrame and bombIcon are plain images from GameData.loadImage, not Sprite objects.
        game.hpFrame = GameData.loadImage("/hpframe.png"); // 血条外框
        game.bombIcon = GameData.loadImage("/havebomb.png"); // 持有炸弹图标
    }

    /**
     * The default false keeps assetsLoaded false, so run calls this on every load. A subclass
     * returning true makes it a one-time step until a dirty-screen reset in drawLoading clears
     * assetsLoaded.
     */
    public boolean hasPendingWork() {
        return false;
    }

    /**
     * Does nothing by default. It is called from the next screen's drawLoading only when dirty is
     * set.
     */
    public void onPause() {
    }

    public abstract void drawState(Graphics g);

    public abstract void setState(byte state);

    // 返回 true 表示资源已加载，之后不再重复加载
    public abstract boolean loadResources();

    public abstract void onHide();

    public abstract void onExit();

    /**
     * Clears both pending presses and held keys; being final, it drops input the same way on every
     * screen.
     */
    public final void resetKeys() {
        game.lastKeyState = game.keyState = 0;
    }

    /**
     * Body of the loader thread started by drawLoading.
     */
    public void run() {
        if (!loaded) {
            loaded = loadResources();
        }
        if (!assetsLoaded) {
            assetsLoaded = hasPendingWork();
        }
        // Raising the target lets drawLoading's counter climb. run does not return until the
        // counter reaches 100, so the bar reads 100% before the state switches.
        GameData.loadTarget = 100;
        // wait needs this object's monitor. The 50 ms timeout makes each pass re-check progress
        // even without a notify.
        synchronized (this) {
            try {
                while (GameData.loadProgress < 100) {
                    wait(50);
                }
            } catch (InterruptedException e) {
            }
        }
        // Setting loadStage to 2 is the last step and hands control back to drawLoading on the
        // draw thread.
        loaderThread = null;
        GameData.loadStage = 2;
    }

}
