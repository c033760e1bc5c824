import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's Headless once per JVM, stops its game thread
 * and runs frames by hand, each as GameScreen.run draws one.
 */
class Phone {
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameMIDlet midlet;
    static GameScreen game;
    static Graphics g;

    /** Starts the MIDlet and leaves the logos running. */
    static GameScreen start() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            game = midlet.screen;
            game.stopThread();
            Thread.sleep(300);
            g = Image.createImage(Define.screenWidth, Define.screenHeight).getGraphics();
        }
        return game;
    }

    /**
     * Goes to the main menu: on the first call from the start through the logos and the cover.
     */
    static GameScreen menu() throws InterruptedException {
        if (midlet != null) {
            game.setScreen(game.menuScreen, MenuScreen.MODE_MENU);
            load();
            return game;
        }
        start();
        while (game.currentScreen.state == MenuScreen.MODE_LOGO) {
            key(SELECT);
        }
        load();
        leave(SELECT);
        return game;
    }

    static void frame() {
        if (++Define.frameCounter == 120) {
            Define.frameCounter = 0;
        }
        game.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until the loading screen has handed over to its phase. */
    static void load() throws InterruptedException {
        while (game.currentScreen.state == -1) {
            frame();
            Thread.sleep(5);
        }
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /** A key pressed and released, then one frame. */
    static void key(int keyCode) {
        press(keyCode);
        frame();
    }

    /** A key that switches screens: pressed, one frame, then the loading screen run through. */
    static void leave(int keyCode) throws InterruptedException {
        key(keyCode);
        load();
    }

    /** Picks menu entry n (0-5) from the main menu and confirms it. */
    static void choose(int n) throws InterruptedException {
        game.menuScreen.cursor = (byte) n;
        leave(SELECT);
    }

    /** A new game from the menu, run to the end of the stage intro. */
    static void newGame() throws InterruptedException {
        choose(0);
        frames(10);
    }

    /**
     * One frame of play with the player steered up or down toward the nearest enemy, so that the
     * automatic fire meets it.
     */
    static void fly() {
        Actor target = null;
        for (int i = 0; i < Define.enemies.length; i++) {
            Actor e = Define.enemies[i];
            if (e != null && e.state == 1 && e.x < Define.maxX && (target == null || e.x < target.x)) {
                target = e;
            }
        }
        game.keyReleased(UP);
        game.keyReleased(DOWN);
        if (target != null && target.y < Define.player.y - 256) {
            game.keyPressed(UP);
        } else if (target != null && target.y > Define.player.y + 256) {
            game.keyPressed(DOWN);
        }
        frame();
    }

    /** Plays the current stage with lives to spare until the stage is left, at most n frames. */
    static void playStage(int n) {
        byte stage = Define.stage;
        for (int i = 0; i < n && Define.stage == stage; i++) {
            Define.lives = 9;
            fly();
        }
    }
}
