/*
 * Plays the game frame by frame through Phone's helpers. It covers the stage intro and fly-in, a
 * cleared stage leading to the next one, and the fifth stage leading to the win screen and name
 * entry. It also covers losing lives down to the result screen, and pausing, quitting and
 * continuing. Each test starts at the main menu. Later stages are reached by setting Define.stage
 * and requesting a new intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    GameScreen game;
    PlayScreen play;

    @Before
    public void toMenu() throws Exception {
        game = Phone.menu();
        play = game.playScreen;
    }

    /** An enemy shot on the player, which the next frame's update lands. */
    static void shootPlayer() {
        // Clearing blinkTimer leaves the player open to hits. A still shot placed on the player's
        // own position then lands on the next update, once the player is in state 4.
        Define.player.blinkTimer = 0;
        Actor shot = new Actor(Actor.ENEMY_SHOT, 12, Define.player.x, Define.player.y, 0, 0);
        Define.place(Define.enemyShots, shot);
        ++Define.enemyShotCount;
    }

    @Test
    public void newGameShowsIntroFliesInAndStartsFresh() throws Exception {
        game.menuScreen.cursor = 0;
        Phone.leave(Phone.SELECT);
        assertSame(play, game.currentScreen);
        assertEquals(PlayScreen.STATE_STAGE_INTRO, play.state);
        // After the intro the player is still flying in (state 5). Within 20 more frames it is
        // under control (4), and automatic fire has filled the shot pool.
        Phone.frames(10);
        assertEquals(PlayScreen.STATE_PLAY, play.state);
        assertEquals(5, Define.player.state);
        Phone.frames(20);
        assertEquals(4, Define.player.state);
        assertTrue(Define.shotCount > 0);

        // Into the second stage, then lose every life there.
        Define.stage = 1;
        // A new intro request after setting the stage starts stage 2 through the loading screen.
        play.requestState(PlayScreen.STATE_STAGE_INTRO);
        Phone.load();
        Phone.frames(30);
        // Score, bombs and weapon are set away from their starting values so that the new game's
        // reset can be checked below.
        Define.score = 100;
        Define.bombsLeft = 0;
        Define.weapon = 1;
        Define.lives = 1;
        Define.player.hp = 1;
        shootPlayer();
        Phone.frames(40);
        assertEquals(PlayScreen.STATE_RESULT, play.state);
        Phone.frames(10);
        Phone.leave(Phone.SELECT);

        Phone.newGame();
        assertEquals(PlayScreen.STATE_PLAY, play.state);
        assertEquals(0, Define.stage);
        assertEquals(0, Define.score);
        assertEquals(3, Define.lives);
        assertEquals(3, Define.bombsLeft);
        assertEquals(0, Define.weapon);
        assertEquals(Define.MAX_HP, Define.player.hp);
        assertNotNull("the first stage's boss", game.enemySprites[11]);
    }

    @Test
    public void stagePlayedToItsEndLeadsToTheNext() throws Exception {
        Phone.newGame();
        // playStage keeps lives at 9 and steers toward enemies, and it stops once Define.stage
        // changes. A boss alone is worth 5000 in Actor.damage.
        Phone.playStage(4000);
        assertEquals(1, Define.stage);
        assertTrue("the boss was killed", Define.score >= 5000);
        Phone.load();
        assertEquals(PlayScreen.STATE_STAGE_INTRO, play.state);
        Phone.frames(10);
        assertEquals(PlayScreen.STATE_PLAY, play.state);
        // The running wave table is the very array that loadWaves(1) returns.
        assertSame(Define.loadWaves(1), Define.waves);
        assertNotNull(game.enemySprites[12]);
    }

    @Test
    public void fifthStageEndsInTheWinScreenThenNameEntry() throws Exception {
        Phone.newGame();
        Define.stage = 4;
        play.requestState(PlayScreen.STATE_STAGE_INTRO);
        Phone.load();
        Phone.frames(10);
        Phone.playStage(6000);
        // Clearing stage 4 moves Define.stage to 5, one past the last stage, and this leads to the
        // stage-end screen instead of another intro.
        assertEquals(5, Define.stage);
        Phone.load();
        assertEquals(PlayScreen.STATE_STAGE_END, play.state);
        Phone.frames(10);
        Phone.leave(Phone.SELECT);
        assertEquals(MenuScreen.MODE_NAME_INPUT, game.menuScreen.state);
    }

    @Test
    public void lastLifeLostShowsResultThenMenu() throws Exception {
        Phone.newGame();
        Phone.frames(30);
        // With two lives, the first death costs one life, and the player comes back with full hp.
        // The second death, on the last life, brings up the result.
        Define.lives = 2;
        Define.player.hp = 1;
        shootPlayer();
        Phone.frames(40);
        assertEquals(PlayScreen.STATE_PLAY, play.state);
        assertEquals(1, Define.lives);
        assertEquals(Define.MAX_HP, Define.player.hp);
        Phone.frames(30);
        Define.player.hp = 1;
        shootPlayer();
        Phone.frames(40);
        assertEquals(PlayScreen.STATE_RESULT, play.state);
        Phone.press(Phone.SELECT); // ignored while the result settles
        Phone.frames(5);
        assertEquals(PlayScreen.STATE_RESULT, play.state);
        // After ten frames, SELECT leaves the result for the menu and clears gameStarted, so there
        // is no game left to continue.
        Phone.frames(5);
        Phone.leave(Phone.SELECT);
        assertEquals(MenuScreen.MODE_MENU, game.menuScreen.state);
        assertTrue(!game.gameStarted);
    }

    @Test
    public void pauseQuitAndContinue() throws Exception {
        Phone.newGame();
        Phone.frames(30);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(PlayScreen.STATE_PAUSE, play.state);
        // While paused, the player does not move.
        int x = Define.player.x;
        Phone.frames(5);
        assertEquals(x, Define.player.x);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(PlayScreen.STATE_PLAY, play.state);

        // hideNotify, which MIDP sends when the canvas leaves the display, pauses play as well.
        // LEFT_SOFT then quits to the menu with the cursor on continue.
        game.hideNotify();
        assertEquals(PlayScreen.STATE_PAUSE, play.state);
        Phone.leave(Phone.LEFT_SOFT);
        assertEquals(MenuScreen.MODE_MENU, game.menuScreen.state);
        assertEquals(1, game.menuScreen.cursor);

        Actor player = Define.player;
        Define.score = 700;
        // Continuing resumes the same player object and keeps the score.
        Phone.leave(Phone.SELECT);
        assertEquals(PlayScreen.STATE_PLAY, play.state);
        assertSame(player, Define.player);
        assertEquals(700, Define.score);

        Phone.leave(Phone.LEFT_SOFT);
        assertEquals(MenuScreen.MODE_MENU, game.menuScreen.state);
        assertEquals(1, game.menuScreen.cursor);
    }
}
