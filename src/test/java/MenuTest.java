/*
 * Drives the main menu through Phone's key-and-frame helpers. It covers cursor wrapping, the rank,
 * options, help and continue entries, and the music switch as heard in play. It also covers help
 * scrolling, the help resource, name entry after a lost game, and the ranking kept in the record
 * store "rank". Each test starts on the menu with the cursor on entry 0, so the key counts below
 * act on known positions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    GameScreen game;
    MenuScreen menu;

    @Before
    public void toMenu() throws Exception {
        game = Phone.menu();
        menu = game.menuScreen;
        menu.cursor = 0;
    }

    @Test
    public void menuWrapsAndConfirmsTheEntryUnderTheCursor() {
        // The six entries are 0-5: UP from 0 wraps to 5, and DOWN from 5 wraps back to 0.
        Phone.key(Phone.UP);
        assertEquals(5, menu.cursor);
        Phone.key(Phone.DOWN);
        assertEquals(0, menu.cursor);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Two DOWNs from 0 leave the cursor on entry 2, which opens the ranking.
        Phone.key(53); // 5 confirms
        assertEquals(MenuScreen.MODE_RANK, menu.state);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.MODE_MENU, menu.state);
        Phone.key(Phone.DOWN);
        // From entry 3, LEFT_SOFT confirms like SELECT and opens the options.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(MenuScreen.MODE_OPTIONS, menu.state);
        // SELECT leaves the options with the cursor still on 3, and one DOWN reaches entry 4, the
        // help.
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(MenuScreen.MODE_HELP_SCROLL, menu.state);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertEquals("continue does nothing without a game", MenuScreen.MODE_MENU, menu.state);
    }

    @Test
    public void optionsSwitchTheMusicOfPlay() throws Exception {
        // RIGHT turns the music off, and SELECT leaves the options, so the new game runs without
        // the Player started.
        menu.setState(MenuScreen.MODE_OPTIONS);
        Phone.key(Phone.RIGHT);
        assertTrue(!Define.musicEnabled);
        Phone.key(Phone.SELECT);
        Phone.newGame();
        assertEquals(PlayScreen.STATE_PLAY, game.playScreen.state);
        assertTrue(game.music.player.getState() != Player.STARTED);
        // LEFT_SOFT during play goes back to the menu through the loading screen.
        Phone.key(Phone.LEFT_SOFT);
        Phone.load();
        menu.setState(MenuScreen.MODE_OPTIONS);
        Phone.key(Phone.LEFT);
        assertTrue(Define.musicEnabled);
        Phone.key(Phone.SELECT);
        // Entry 1 continues the game, and now the music starts with it. RIGHT_SOFT pauses play and
        // stops the music again.
        Phone.choose(1);
        assertEquals(PlayScreen.STATE_PLAY, game.playScreen.state);
        assertEquals(Player.STARTED, game.music.player.getState());
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(game.music.player.getState() != Player.STARTED);
    }

    @Test
    public void helpScrollsWithinTheTextAndReturns() {
        menu.cursor = 4;
        Phone.key(Phone.SELECT);
        assertEquals(MenuScreen.MODE_HELP_SCROLL, menu.state);
        // UP at offset 0 stays at 0, and each DOWN scrolls 5 px, so two of them give 10.
        Phone.key(Phone.UP);
        assertEquals(0, menu.textOffset);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(10, menu.textOffset);
        for (int i = 0; i < 100; i++) {
            Phone.key(Phone.DOWN);
        }
        // 18 lines of 20 px in a band of 220 - 50 px
        assertEquals(18 * 20 - 170, menu.textOffset);
        // From the limit of 190, one UP scrolls back 5 px to 185.
        Phone.key(Phone.UP);
        assertEquals(18 * 20 - 175, menu.textOffset);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.MODE_MENU, menu.state);
    }

    @Test
    public void helpTextIsReadFromItsResource() {
        // The resource is split into its 18 lines, and a resource that does not exist gives null.
        String[] lines = GameScreen.loadTextResource("/help.txt");
        assertEquals(18, lines.length);
        assertEquals("游戏操作说明与道具介绍", lines[0]);
        assertEquals("确定键返回菜单", lines[17]);
        assertNull(GameScreen.loadTextResource("/none.txt"));
    }

    @Test
    public void nameEnteredAfterAGameIsSavedInTheRanking() throws Exception {
        Phone.newGame();
        // With one life and 1 hp, one enemy shot ends the game. The 40 frames let the burst run
        // into the result, and SELECT then leads to name entry.
        Phone.frames(20);
        Define.score = 4000;
        Define.lives = 1;
        Define.player.hp = 1;
        PlayTest.shootPlayer();
        Phone.frames(40);
        Phone.key(Phone.SELECT);
        Phone.load();
        assertEquals(MenuScreen.MODE_NAME_INPUT, menu.state);
        // From cell 0, SELECT, RIGHT, SELECT, RIGHT, SELECT enter A, B and C, and RIGHT_SOFT
        // stores the name and shows the ranking.
        Phone.key(Phone.SELECT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MenuScreen.MODE_RANK, menu.state);
        assertEquals("ABC", game.rankNames[4]);
        // A new GameScreen reads the ranking back from storage. The score set here falls below
        // 5000 and lands in slot 4, and the sixth slot comes back empty.
        GameScreen next = new GameScreen(Phone.midlet);
        assertArrayEquals(new String[] {"AAA", "AAA", "AAA", "AAA", "ABC", null}, next.rankNames);
        assertArrayEquals(new int[] {30000, 20000, 10000, 5000, Define.score, 0}, next.rankScores);
    }

    @Test
    public void nameEntryGridWrapsAndEdits() {
        menu.setState(MenuScreen.MODE_NAME_INPUT);
        // LEFT from cell 0 wraps to 27, the last of 28 cells. UP from cell 3 gives 24, so columns
        // wrap over four rows of seven.
        Phone.key(Phone.LEFT);
        assertEquals(27, game.selectedCell);
        Phone.key(Phone.RIGHT);
        assertEquals(0, game.selectedCell);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        assertEquals(24, game.selectedCell);
        Phone.key(Phone.DOWN);
        assertEquals(3, game.selectedCell);
        Phone.key(Phone.SELECT); // D
        // Cell 26 and then cell 27 leave the buffer at just D, and three Z presses fill its three
        // characters, with charIndex held at 2.
        game.selectedCell = 26;
        Phone.key(Phone.SELECT); // _
        game.selectedCell = 27;
        Phone.key(Phone.SELECT); // back
        game.selectedCell = 25;
        Phone.key(Phone.SELECT); // Z
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals("DZZ", new String(game.charBuffer));
        assertEquals(2, game.charIndex);
    }

    @Test
    public void rankingIsSortedSavedAndReadBackOrDefaults() throws Exception {
        // With no stored ranking, a new GameScreen falls back to the six default scores.
        try {
            RecordStore.deleteRecordStore("rank");
        } catch (Exception e) {
            // none saved yet
        }
        GameScreen fresh = new GameScreen(Phone.midlet);
        assertArrayEquals(new int[] {30000, 20000, 10000, 5000, 2000, 1000}, fresh.rankScores);

        fresh.rankNames = new String[] {"E", "B", "F", "A", "C", "D"};
        fresh.rankScores = new int[] {5, 20, 5, 90, 40, 7};
        // saveRankings sorts by score, high to low, and moves each name with its score. E and F
        // tie at 5, so slot 4 is compared with the array rather than a fixed name.
        fresh.saveRankings();
        assertArrayEquals(new int[] {90, 40, 20, 7, 5, 5}, fresh.rankScores);
        assertEquals("A", fresh.rankNames[0]);
        assertEquals("D", fresh.rankNames[3]);
        // Reading back keeps only five entries, and the sixth returns as score 0 with a null name.
        GameScreen next = new GameScreen(Phone.midlet);
        assertArrayEquals(new int[] {90, 40, 20, 7, 5, 0}, next.rankScores);
        assertArrayEquals(new String[] {"A", "C", "B", "D", fresh.rankNames[4], null}, next.rankNames);
    }
}
