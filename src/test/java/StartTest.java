/*
 * Walks the startup from Phone.start on a 176 by 220 screen. The first logo leaves by time and the
 * next two on SELECT. Loading then fills to 100 and shows the cover, which waits for a key. A
 * second load ends in the menu with the player sprite images loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLogosLoadingCoverThenMenu() throws Exception {
        GameScreen game = Phone.start();
        MenuScreen menu = game.menuScreen;
        assertEquals(176, Define.screenWidth);
        assertEquals(220, Define.screenHeight);
        assertEquals(MenuScreen.MODE_LOGO, menu.state);
        // The first logo leaves after 20 frames (the game thread ran a few before it was stopped),
        // the other two on a key.
        Phone.frames(19 - Define.idleFrames);
        assertEquals(0, Define.logoIndex);
        Phone.frame();
        assertEquals(1, Define.logoIndex);
        Phone.key(Phone.SELECT);
        assertEquals(2, Define.logoIndex);
        Phone.key(Phone.SELECT);
        // State -1 holds between the last logo and loading.
        assertEquals(-1, menu.state);
        Phone.load();
        assertEquals(100, Define.loadProgress);
        assertEquals(MenuScreen.MODE_COVER, menu.state);
        Phone.frames(5);
        assertEquals(MenuScreen.MODE_COVER, menu.state);
        Phone.key(Phone.RIGHT);
        Phone.load();
        assertEquals(MenuScreen.MODE_MENU, menu.state);
        assertTrue(game.playerSprites[0].image != null);
    }
}
