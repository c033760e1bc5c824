import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Define — 全局定义 / Shared statics.
 *
 * Screen size, loading progress, menu and play state, the object pools and the wave tables of the
 * five stages. GameData names the same class. Positions are in 1/128 px (x >> 7 gives pixels).
 */
public class Define {
    // 屏幕尺寸，由全屏画布写入 / screen size, set by BaseCanvas
    public static int screenWidth;
    public static int screenHeight;
    public static int maxX; // screenWidth << 7
    public static int maxY; // screenHeight << 7

    // 加载流程 / loading flow
    public static byte loadStage;
    public static int loadTarget;
    public static int loadProgress;

    // 菜单 / menu
    public static byte logoIndex;
    public static int idleFrames;
    public static int frameCounter; // 0..119
    public static boolean musicEnabled = true; // 音乐开关 / music on

    private static final String[] texts = {"请输入名字", "音乐", "开", "关"};

    // 关卡 / stages
    public static final byte stageCount = 5;
    public static final byte initState = 0;
    public static byte stage;
    public static byte lastStage;
    public static byte startState;
    public static int[][][] waves;

    // 玩家 / player
    public static final int MAX_HP = 20;
    public static final int MAX_POWER = 4;
    public static Actor player;
    public static int score;
    public static byte lives;
    public static byte bombsLeft;
    public static byte weapon; // 0 飞机 1 机器人 3 飞机变机器人 2 机器人变飞机
    public static byte pendingWeapon; // 变形帧
    public static byte firePower;
    public static byte moveDir; // 0 水平 1 上 2 下
    public static int moveSpeed = 384;
    public static int hpAnim;
    public static int shotTimer;
    public static int altShotTimer;
    public static int shotInterval = 3;
    public static int altShotInterval = 8;
    public static int spawnTimer;
    public static int bombFlash;
    public static boolean pendingClear;

    // 对象池 / pools: enemies, the player's shots, enemy shots and items
    public static Actor[] enemies = new Actor[12];
    public static Actor[] shots = new Actor[20];
    public static Actor[] enemyShots = new Actor[20];
    public static Actor[] items = new Actor[6];
    public static byte enemyCount;
    public static byte shotCount;
    public static byte enemyShotCount;
    public static byte itemCount;

    public static Sprite[] fireSprites = new Sprite[2];

    private static final Random random = new Random();

    /**
     * One table a stage. A wave's row 0 holds its start delay; each later row is {type, count,
     * param[, hold]}: param % 8 is the row of the screen and param / 8 the path (0 straight, 1
     * wave, 2 follows the player). Each stage ends with its boss, type 11 + stage.
     */
    private static final int[][][][] stageWaves = {
        {
            {{20}, {0, 5, 2}},
            {{20}, {0, 4, 5}, {1, 3, 1, 2}},
            {{20}, {1, 4, 11}, {0, 4, 14}},
            {{20}, {2, 3, 19}, {0, 4, 3, 3}},
            {{30}, {11, 1, 3}},
        },
        {
            {{20}, {1, 5, 1}, {2, 3, 6, 2}},
            {{20}, {3, 4, 12}, {1, 4, 3}},
            {{20}, {2, 4, 21}, {4, 2, 4, 4}},
            {{20}, {3, 3, 9}, {4, 3, 14}},
            {{30}, {12, 1, 3}},
        },
        {
            {{20}, {3, 5, 2}, {5, 2, 5, 3}},
            {{20}, {4, 4, 10}, {6, 2, 4}},
            {{20}, {5, 4, 19}, {3, 4, 13}},
            {{20}, {6, 3, 1}, {4, 3, 22, 2}},
            {{30}, {13, 1, 3}},
        },
        {
            {{20}, {5, 4, 3}, {7, 2, 6, 2}},
            {{20}, {6, 4, 9}, {8, 2, 4}},
            {{20}, {7, 3, 20}, {5, 4, 14}},
            {{20}, {8, 3, 2}, {6, 3, 21, 3}},
            {{30}, {14, 1, 3}},
        },
        {
            {{20}, {7, 4, 2}, {9, 2, 5, 2}},
            {{20}, {8, 3, 11}, {10, 2, 4}},
            {{20}, {9, 3, 19}, {7, 4, 13}},
            {{20}, {10, 3, 1}, {8, 3, 22, 3}},
            {{30}, {15, 1, 3}},
        },
    };

    public static int[][][] loadWaves(int stage) {
        return stageWaves[stage];
    }

    /**
     * Frames between two spawns of one wave row: larger types and curving paths need more room.
     */
    public static byte spawnInterval(int param, int type) {
        return (byte) (8 + type + 4 * (param / 8));
    }

    /**
     * Puts an enemy in a free slot just past the right edge. A boss has far more hp.
     */
    public static void spawnEnemy(int type, int param) {
        boolean boss = type > 10;
        int size = boss ? 24 : 8 + type / 2;
        Actor e = new Actor(Actor.ENEMY, type, maxX + (size << 7),
                (20 + param % 8 * (screenHeight - 40) / 7) << 7, boss ? -128 : -(256 + 64 * (type % 4)), 0);
        e.param = param;
        e.size = size;
        e.hp = boss ? 60 + 20 * stage : 1 + type;
        if (place(enemies, e)) {
            ++enemyCount;
        }
    }

    /**
     * State 5 makes the enemy take bomb damage on its next update; state 6 starts its burst.
     */
    public static void setEnemyState(Actor enemy, byte state) {
        enemy.state = state;
        enemy.frame = 0;
    }

    /**
     * Puts the actor in the first free slot; false when the pool is full.
     */
    public static boolean place(Actor[] pool, Actor actor) {
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i] == null) {
                pool[i] = actor;
                return true;
            }
        }
        return false;
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static String getText(int index) {
        return texts[index];
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            log("image:" + path + " is load failed.");
            return null;
        }
    }

    /**
     * Draws the text in color over a one-pixel outline.
     */
    public static void drawOutlinedText(String text, int x, int y, Graphics g, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
