/*
 * Runs the in-game screen of a side-scrolling shooter: a small state machine (play, pause, stage
 * intro, stage end, result) that drawState dispatches on every frame. In play, drawPlaying reads
 * keys, advances the shared actor pools held in Define (player shots, enemy shots, enemies,
 * items), steps the player, then draws everything back to front. Enemies arrive in waves loaded
 * per stage, with spawnWave bookkeeping kept in spawnSlots, and the stage ends when the last wave
 * is cleared and the player flies off the right edge. Positions are fixed point with 7 fraction
 * bits, so every draw shifts x and y right by 7 to get pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayScreen extends BaseScreen {
    byte spawnedCount;
    byte waveIndex;
    Sprite burstSprite;
    Sprite hurtSprite;
    Sprite bombSprite;
    Image hpFrame;
    Image bombIcon;
    public static final byte STATE_PLAY = 1;
    public static final byte STATE_PAUSE = 2;
    public static final byte STATE_STAGE_INTRO = 3;
    public static final byte STATE_STAGE_END = 4;
    public static final byte STATE_RESULT = 5;
    final int layoutWidth;
    final int layoutGap;
    /**
     * Sets spawn bookkeeping to an idle state; startStage sizes spawnSlots and starts the first
     * wave before any play frame runs.
     */
    public PlayScreen(GameScreen app) {
        super(app);
        this.waveIndex = 0;
        this.spawning = true;
        this.spawnSlots = null;
        this.spawnedCount = 0;
        this.totalSpawn = 0;
        this.groupSize = 0;
        this.exitDelay = 30;
        this.corners = new int[4][2];
        this.overImage = null;
        this.backgrounds = null;
        this.layoutWidth = 33;
        this.layoutGap = 5;
    }

    /**
     * Draws one burst sprite at each offset around a screen point, shifting the frame by the
     * offset's index so the bursts are out of step; with animFrame 7, offset 2 shows frame (7 + 2)
     * % 5 = 4.
     */
    private void drawSpriteGroup(final Graphics g, final int[][] offsets, final int animFrame,
                                  final int screenX, final int screenY) {
        for (int i = 0; i < offsets.length; ++i) {
            this.burstSprite.drawFrame((animFrame + i) % 5, g,
                    screenX + offsets[i][0], screenY + offsets[i][1]);
        }
    }

    public void drawShots(final Graphics g) {
        // The clip is reset to the whole screen before the shots are drawn.
        g.setClip(0, 0, Define.screenWidth, Define.screenHeight);
        // Each pool loop counts non-null slots and stops once the count reaches the pool's live
        // total, skipping the empty tail; with a total of 0 it stops after the first slot.
        byte activeCount = 0;
        for (int i = 0; i < Define.shots.length; ++i) {
            if (Define.shots[i] != null) {
                Define.shots[i].draw(g, this.game.shotSprites[Define.shots[i].type]);
                ++activeCount;
            }
            if (activeCount >= Define.shotCount) {
                break;
            }
        }
        activeCount = 0;
        for (int i = 0; i < Define.enemyShots.length; ++i) {
            if (Define.enemyShots[i] != null) {
                Define.enemyShots[i].draw(g, this.game.shotSprites[Define.enemyShots[i].type]);
                ++activeCount;
            }
            if (activeCount >= Define.enemyShotCount) {
                break;
            }
        }
    }

    /**
     * Plays the death animation for one actor and advances it one frame per call, so the animation
     * only moves forward while this is being drawn; when it ends, the actor's state is set to 0,
     * which the update loops treat as removal.
     */
    public void drawDying(final Graphics g, final Actor actor) {
        switch (actor.type) {
            // Types 11 to 15 are the stage enemies loaded by loadEnemySprites; they keep their
            // body drawn under four offset bursts for 50 frames.
            case 11:
            case 12: {
                actor.draw(g, this.game.enemySprites[actor.type]);
                this.drawSpriteGroup(g, new int[][]{{-12, 12}, {-15, -9}, {13, 11}, {14, -10}}, actor.frame,
                        actor.x >> 7, actor.y >> 7);
                ++actor.frame;
                if (actor.frame == 50) {
                    actor.state = 0;
                    break;
                }
                break;
            }

            case 13:
            case 14:
            case 15: {
                actor.draw(g, this.game.enemySprites[actor.type]);
                this.drawSpriteGroup(g, new int[][]{{-12, 12}, {-15, -9}, {13, 11}, {14, -10}}, actor.frame,
                        actor.x >> 7, actor.y >> 7);
                ++actor.frame;
                if (actor.frame == 50) {
                    actor.state = 0;
                    break;
                }
                break;
            }
            default: {
                // Other actors show a single burst whose frame is the actor's own frame counter,
                // ending after the sprite's last frame.
                this.burstSprite.drawFrame(actor.frame, g, actor.x >> 7, actor.y >> 7);
                ++actor.frame;
                if (actor.frame == this.burstSprite.frameCount) {
                    actor.state = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Enemies in state 6 get the death animation; others are drawn normally, with the hurt overlay
     * on top while blinkTimer is positive.
     */
    public void drawEnemies(final Graphics g) {
        byte drawnCount = 0;
        for (int i = 0; i < Define.enemies.length; ++i) {
            if (Define.enemies[i] != null) {
                if (Define.enemies[i].state == 6) {
                    this.drawDying(g, Define.enemies[i]);
                } else {
                    Define.enemies[i].draw(g, this.game.enemySprites[Define.enemies[i].type]);
                    if (Define.enemies[i].blinkTimer > 0) {
                        this.drawHurtEffect(g, Define.enemies[i]);
                    }
                }
                ++drawnCount;
            }
            if (drawnCount >= Define.enemyCount) {
                break;
            }
        }
    }

    Image overImage;
    Image[] backgrounds;
    boolean spawning;
    byte countdown;
    int[][] corners;
    short delay = 0;
    byte totalSpawn;
    /**
     * Shows the outcome after the last life is lost: rank message at once, and after countdown
     * frames a prompt; any key then leaves for the menu.
     */
    private void drawResult(final Graphics g) {
        this.game.drawBackground(g, this.backgrounds);

        g.drawImage(this.overImage, Define.screenWidth >> 1, 60, Graphics.HCENTER | Graphics.TOP);
        // rankScores[4] is the lowest kept score, so beating it sends the menu into name entry
        // instead of the plain menu.
        if (Define.score > game.rankScores[4]) {
            g.setColor(65280);
            g.drawString("您的成绩进入了排行榜", Define.screenWidth >> 1, 150, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.setColor(16776960);
            g.drawString("您的成绩未能进入排行榜", Define.screenWidth >> 1, 150, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.countdown > 0) {
            --this.countdown;
        } else {
            g.setColor(16711680);
            g.drawString("按任意键继续", Define.screenWidth >> 1, 170, Graphics.TOP | Graphics.HCENTER);
            if (this.game.lastKeyState != 0) {
                this.game.gameStarted = false;
                Define.stage = 0;
                this.game.setScreen(this.game.menuScreen, Define.score > this.game.rankScores[4] ? MenuScreen.MODE_NAME_INPUT : MenuScreen.MODE_MENU);
                this.game.menuScreen.cursor = 0;
                // countdown is reset so the next time this state is shown the prompt is again held
                // back for 10 frames.
                this.countdown = 10;
            }
        }
    }
    byte exitDelay;
    /**
     * Input is handled first so a menu or pause key leaves before anything moves; updates all run
     * before drawing so each frame shows the positions just computed.
     */
    private void drawPlaying(final Graphics g) {
        if (this.handleKeys()) {
            return;
        }
        this.updateShots();
        this.updateEnemies();
        // A true result means the screen state has just changed (result screen or next stage), so
        // this frame's drawing is skipped.
        if (this.updatePlayer()) {
            return;
        }
        this.updateItems();
        this.game.drawBackground(g, this.backgrounds);
        this.drawItems(g);
        this.drawEnemies(g);
        this.drawPlayer(g);
        this.drawShots(g);
        this.drawHud(g);
    }

    /**
     * Draws the hurt overlay and counts blinkTimer down, so the frame index rises as the timer
     * falls: a timer of 3 shows frame 0 and a timer of 1 shows frame 2, and the caller stops
     * calling it once the timer reaches 0.
     */
    public void drawHurtEffect(final Graphics g, final Actor actor) {
        switch (actor.type) {
            default: {
                this.hurtSprite.drawFrame(3 - actor.blinkTimer, g, actor.x >> 7, actor.y >> 7);
                --actor.blinkTimer;
            }
        }
    }

    public void drawItems(final Graphics g) {
        byte activeCount = 0;
        for (int j = 0; j < Define.items.length; ++j) {
            if (Define.items[j] != null) {
                Define.items[j].draw(g, this.game.itemSprites[Define.items[j].type]);
                ++activeCount;
            }
            if (activeCount >= Define.itemCount) {
                break;
            }
        }
    }

    /**
     * Shows the chapter number (stage + 1) for 10 frames, the countdown set by setState, then
     * builds the stage and switches to play.
     */
    private void drawStageIntro(final Graphics g) {
        this.game.drawBackground(g, this.backgrounds);
        g.setFont(this.game.fontLarge);
        Define.drawOutlinedText("第" + (Define.stage + 1) + "章", Define.screenWidth >> 1, Define.screenHeight >> 1, g, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
        if (--this.countdown <= 0) {
            this.startStage();
            this.setState(STATE_PLAY);
            this.countdown = 10;
        }
    }

    /**
     * Menu key leaves for the menu with cursor on 1, pause key resumes; all keys are cleared
     * afterwards so a held key cannot act again next frame.
     */
    private void drawPause(final Graphics g) {
        if (this.consumeKey(GameScreen.KEY_MENU)) {
            this.game.setScreen(this.game.menuScreen, MenuScreen.MODE_MENU);
            this.game.menuScreen.cursor = 1;
        } else if (this.consumeKey(GameScreen.KEY_PAUSE)) {
            this.setState(STATE_PLAY);
        }
        this.resetKeys();
        g.setColor(12303291);
        g.fillRect(0, Define.screenHeight - 22, Define.screenWidth, 22);
        g.setColor(16777215);
        g.fillRect(0, Define.screenHeight - 23, Define.screenWidth, 1);
        g.setColor(0);
        g.drawString("退出", 0, Define.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("继续", Define.screenWidth, Define.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        g.fillRect((Define.screenWidth >> 1) - 40, 60, 80, 25);
        g.setColor(16777215);
        // The paused label appears only on even frameCounter values, so it blinks every other
        // frame.
        if (Define.frameCounter % 2 == 0) {
            g.drawString("暂停中", Define.screenWidth >> 1, 66, Graphics.TOP | Graphics.HCENTER);
        }
    }
    /**
     * During a bomb, five bursts are drawn at the four random corners and the screen centre,
     * cycling frames as bombFlash counts down.
     */
    public void drawPlayer(final Graphics g) {
        if (Define.bombFlash > 0) {
            for (int i = 0; i < this.corners.length; ++i) {
                this.bombSprite.drawFrame(Define.bombFlash % 5, g, this.corners[i][0], this.corners[i][1]);
            }
            this.bombSprite.drawFrame(Define.bombFlash % 5, g, Define.screenWidth >> 1, Define.screenHeight >> 1);
        }
        if (Define.player.state == 0) {
            return;
        }
        // While blinkTimer runs, the player alternates each frame between the normal and super
        // sprite sets; weapons above 1 all use sprite set 2.
        if (Define.player.blinkTimer == 0) {
            if (Define.player.state == 6) {
                this.drawDying(g, Define.player);
            } else {
                Define.player.draw(g, this.game.playerSprites[Define.weapon > 1 ? 2 : Define.weapon]);
            }
        } else if (Define.player.blinkTimer % 2 == 0) {
            Define.player.draw(g, this.game.playerSprites[Define.weapon > 1 ? 2 : Define.weapon]);
        } else {
            Define.player.draw(g, this.game.superPlayerSprites[Define.weapon > 1 ? 2 : Define.weapon]);
        }
    }

    /**
     * The health bar is 3 pixels per hp point from x 26; with hp 10 it is 30 pixels wide.
     */
    public void drawHud(final Graphics g) {
        final int hpWidth = Define.player.hp * 3;
        g.setClip(0, 0, Define.screenWidth, Define.screenHeight);
        g.setColor(65280);
        g.fillRect(26, 2, hpWidth, 6);
        g.setColor(16711680);
        // The score is drawn twice, red then yellow one pixel to the left, giving the yellow text
        // a red edge.
        g.drawString(Define.score + "", Define.screenWidth - 10, 4, Graphics.TOP | Graphics.RIGHT);
        g.setColor(16776960);
        g.drawString(Define.score + "", Define.screenWidth - 11, 4, Graphics.TOP | Graphics.RIGHT);
        // hpAnim trails the real bar: the lost part is shown in red and shrinks one pixel per
        // frame until it matches hpWidth.
        if (Define.hpAnim > hpWidth) {
            g.setColor(16711680);
            g.fillRect(26 + hpWidth, 2, Define.hpAnim - hpWidth, 6);
            Define.hpAnim--;
        }
        // Bomb icons are 23 pixels apart; the loop breaks after index 6, so at most seven are
        // shown however many bombs are left.
        for (int i = 0; i < Define.bombsLeft; ++i) {
            g.drawImage(this.bombIcon, 5 + i * 23, Define.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            if (i >= 6) {
                break;
            }
        }
        g.drawImage(this.hpFrame, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(65280);
        // The counter shows lives minus one, never below 0, so the life in play is not counted.
        g.drawString((Define.lives > 0 ? Define.lives - 1 : 0) + "", 11, 5, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * The full end picture is painted only on the first frame, while countdown is still 10; later
     * frames paint nothing over it.
     */
    private void drawStageEnd(final Graphics g) {
        if (this.countdown == 10) {
            g.setColor(0);
            g.fillRect(0, 0, Define.screenWidth, Define.screenHeight);
            g.drawImage(this.overImage, Define.screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
            if (Define.score > this.game.rankScores[4]) {
                g.setColor(65280);
                g.drawString("您的成绩进入了排行榜", Define.screenWidth >> 1, 160, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.setColor(16776960);
                g.drawString("您的成绩未能进入排行榜", Define.screenWidth >> 1, 160, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The countdown stops at 0. The prompt below is drawn only on the frame where it reaches
        // 1, and a key is accepted from the next frame on.
        if (this.countdown > 0) {
            --this.countdown;
        }
        if (this.countdown == 0 && this.game.lastKeyState != 0) {
            this.game.gameStarted = false;
            Define.stage = 0;
            this.game.setScreen(this.game.menuScreen, Define.score > this.game.rankScores[4] ? MenuScreen.MODE_NAME_INPUT : MenuScreen.MODE_MENU);
            this.game.menuScreen.cursor = 0;
            this.countdown = 10;
        } else if (this.countdown == 1) {
            g.setColor(16711680);
            g.drawString("按任意键继续", Define.screenWidth >> 1, 180, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Chooses four burst points for the bomb effect, one per screen quadrant; the bounds passed to
     * Define.randomRange keep each point 40 pixels off the centre lines and 30 to 50 pixels in
     * from the edges.
     */
    private void placeCorners() {
        final int cx = Define.screenWidth >> 1;
        final int cy = Define.screenHeight >> 1;
        this.corners[0][0] = Define.randomRange(30, cx - 40);
        this.corners[0][1] = Define.randomRange(50, cy - 40);
        this.corners[1][0] = Define.randomRange(cx + 40, Define.screenWidth - 30);
        this.corners[1][1] = Define.randomRange(50, cy - 40);
        this.corners[2][0] = Define.randomRange(30, cx - 40);
        this.corners[2][1] = Define.randomRange(cy + 40, Define.screenHeight - 40);
        this.corners[3][0] = Define.randomRange(cx + 40, Define.screenWidth - 30);
        this.corners[3][1] = Define.randomRange(cy + 40, Define.screenHeight - 40);
    }

    /**
     * Only the stage's own enemy type (11 to 15) is kept in memory: all five slots are cleared,
     * then the one matching Define.stage is loaded; a stage above 4 loads none.
     */
    private void loadEnemySprites() {
        this.game.enemySprites[11] = null;
        this.game.enemySprites[12] = null;
        this.game.enemySprites[13] = null;
        this.game.enemySprites[14] = null;
        this.game.enemySprites[15] = null;
        switch (Define.stage) {
            case 0: {
                this.game.enemySprites[11] = new Sprite("/enemy11.png", 2, 24, 31);
                break;
            }
            case 1: {
                this.game.enemySprites[12] = new Sprite("/enemy12.png", 2, 30, 28);
                break;
            }
            case 2: {
                this.game.enemySprites[13] = new Sprite("/enemy13.png", 2, 23, 27);
                break;
            }
            case 3: {
                this.game.enemySprites[14] = new Sprite("/enemy14.png", 2, 38, 30);
                break;
            }
            case 4: {
                this.game.enemySprites[15] = new Sprite("/enemy15.png", 2, 31, 38);
                break;
            }
        }
    }

    byte[][] spawnSlots;
    byte groupSize;
    /**
     * Resets the player and every actor pool for a new stage, loads its waves and starts wave 0.
     */
    private void startStage() {
        Define.player.blinkTimer = 40;
        Define.moveDir = 0;
        // -2560 >> 7 is -20 pixels, so the player starts just off the left edge at y 80 pixels and
        // state 5 flies it in automatically.
        Define.player.x = -2560;
        Define.player.y = 10240;
        Define.pendingClear = false;
        Define.itemCount = 0;
        Define.enemyCount = 0;
        Define.enemyShotCount = 0;
        Define.shotCount = 0;
        this.waveIndex = 0;
        // A non-zero exitDelay makes state 5 act as the entry flight; it is counted down only
        // after the last wave, when state 5 turns into the exit flight.
        this.exitDelay = 15;
        Define.player.state = 5;
        Define.bombFlash = 0;
        for (int i = 0; i < Define.enemies.length; ++i) {
            Define.enemies[i] = null;
        }
        for (int i = 0; i < Define.enemyShots.length; ++i) {
            Define.enemyShots[i] = null;
        }
        for (int i = 0; i < Define.shots.length; ++i) {
            Define.shots[i] = null;
        }
        for (int i = 0; i < Define.items.length; ++i) {
            Define.items[i] = null;
        }
        Define.waves = Define.loadWaves(Define.stage);
        // spawnSlots is sized by the largest wave so initWave can index any wave's rows without
        // reallocating; row 0 of each wave holds the start delay, so spawnSlots[0] is never used.
        byte maxGroup = 0;
        for (int j = 0; j < Define.waves.length; ++j) {
            if (Define.waves[j].length > maxGroup) {
                maxGroup = (byte) Define.waves[j].length;
            }
        }
        this.spawnSlots = new byte[maxGroup][3];
        Define.log("关卡: " + Define.stage + "  最大的队伍ID:" + maxGroup);
        this.initWave(this.waveIndex);
    }
    /**
     * Prepares the spawn counters for one wave: totalSpawn sums each row's count at index 1, and
     * delay comes from row 0.
     */
    private void initWave(final byte waveId) {
        this.spawning = true;
        this.spawnedCount = 0;
        this.groupSize = (byte)  Define.waves[waveId].length;
        this.totalSpawn = 0;
        for (int i = 1; i < groupSize; ++i) {
            this.totalSpawn += Define.waves[waveId][i][1];
        }
        this.delay = (short) Define.waves[waveId][0][0];
        for (int i = 1; i < groupSize; ++i) {
            // An optional fourth value delays that row's first spawn by ten times its value in
            // frames, e.g. 2 gives 20 frames; the result is cast to byte, so it holds for values
            // up to 12.
            if (Define.waves[waveId][i].length == 4) {
                this.spawnSlots[i][0] = (byte) (Define.waves[waveId][i][3] * 10);
            } else {
                this.spawnSlots[i][0] = 0;
            }
            // Each slot holds the frames until the next spawn, the reload interval from
            // Define.spawnInterval, and how many of the row have spawned so far.
            this.spawnSlots[i][1] = Define.spawnInterval(Define.waves[waveId][i][2], Define.waves[waveId][i][0]);
            this.spawnSlots[i][2] = 0;
        }
    }

    public boolean loadResources() {
        this.burstSprite = new Sprite("/burst.png", 5, 20, 20);
        this.hurtSprite = new Sprite("/hurt.png", 4, 12, 12);
        this.bombSprite = new Sprite("/bomb.png", 5, 32, 32);
        this.hpFrame = Define.loadImage("/hpframe.png");
        this.bombIcon = Define.loadImage("/havebomb.png");
        return true;
    }

    /**
     * Returns false and does nothing in the pause, stage end and result phases; in the others it
     * reloads the stage's assets and marks the screen dirty.
     */
    public boolean hasPendingWork() {
        if (this.phase != STATE_STAGE_INTRO && this.phase != STATE_PLAY) {
            return false;
        }
        // Enemy sprites and backgrounds are reloaded only in phases 1 and 3. They belong to the
        // stage, so leaving this screen must release them and load them anew on the next entry.
        this.loadEnemySprites();
        this.backgrounds = this.game.loadBackgrounds();
        this.dirty = true;
        return true;
    }

    /**
     * Returns true only when a menu or pause key switched the screen; the bomb and weapon keys act
     * but still let the frame carry on.
     */
    public boolean handleKeys() {
        if (this.game.lastKeyState == 0) {
            return false;
        }
        boolean consumed = false;
        if (this.consumeKeyFully(GameScreen.KEY_MENU)) {
            this.game.setScreen(this.game.menuScreen, MenuScreen.MODE_MENU);
            this.game.menuScreen.cursor = 1;
            this.game.music.stop();
            consumed = true;
        } else if (this.consumeKeyFully(GameScreen.KEY_PAUSE)) {
            this.setState(STATE_PAUSE);
            consumed = true;
        } else if (Define.player.state == 4) {
            // A bomb needs no flash already running and a bomb in stock; bombFlash 10 then drives
            // tickBombs for ten frames.
            if (this.consumeKeyFully((byte) 9) && Define.bombFlash == 0 && Define.bombsLeft > 0) {
                Define.bombFlash = 10;
                this.placeCorners();
                --Define.bombsLeft;
            }

            if (this.consumeKeyFully((byte) 5)) {
                // Weapon 0 switches to 3 and weapon 1 to 2; other weapons are left as they are,
                // though the sprite is still refreshed.
                switch (Define.weapon) {
                    case 0: {
                        Define.pendingWeapon = 3;
                        Define.weapon = 3;
                        break;
                    }
                    case 1: {
                        Define.weapon = 2;
                        Define.pendingWeapon = 0;
                        break;
                    }
                }

                Define.player.updateSprite();
            }
        }
        return consumed;
    }

    public void onHide() {
        // Hiding the canvas during play drops into pause with the music off.
        if (this.state == STATE_PLAY) {
            this.setState(STATE_PAUSE);
            this.game.music.stop();
        }
    }

    /**
     * Releases the assets that loadResources loaded.
     */
    public void onExit() {
        this.burstSprite = null;
        this.hurtSprite = null;
        this.bombSprite = null;
        this.hpFrame = null;
        this.bombIcon = null;
    }

    /**
     * Drops the stage-specific backgrounds and enemy sprites; hasPendingWork loads them again when
     * the screen is back in intro or play.
     */
    public void onPause() {
        this.backgrounds = null;
        this.game.enemySprites[11] = null;
        this.game.enemySprites[12] = null;
        this.game.enemySprites[13] = null;
        this.game.enemySprites[14] = null;
        this.game.enemySprites[15] = null;
    }

    /**
     * Unlike setState, this goes through the game's screen switch with dirty set, so the stage
     * assets are reloaded on the way in.
     */
    public void requestState(final byte state) {
        this.dirty = true;
        this.game.setScreen(this, state);
    }

    /**
     * Switches state directly, clears held keys and plays looped music only in play, stopping it
     * in every other state.
     */
    public void setState(final byte state) {
        this.state = state;
        this.resetKeys();
        if (state == STATE_PLAY) {
            if (Define.musicEnabled) {
                this.game.music.play(true);
            }
        } else {
            this.game.music.stop();
        }
        switch (state) {
            // Intro and stage end each load the picture that drawResult and drawStageEnd show;
            // STATE_RESULT only resets the countdown and keeps the last loaded overImage.
            case STATE_STAGE_INTRO: {
                this.countdown = 10;
                this.overImage = Define.loadImage("/gameover.png");
                break;
            }
            case STATE_STAGE_END: {
                this.countdown = 10;
                this.overImage = Define.loadImage("/win.png");
                break;
            }
            case STATE_RESULT: {
                this.countdown = 10;
                break;
            }
        }
    }

    public void drawState(final Graphics g) {
        switch (this.state) {
            case STATE_PLAY: {
                this.drawPlaying(g);
                break;
            }
            case STATE_PAUSE: {
                this.drawPause(g);
                break;
            }
            case STATE_STAGE_INTRO: {
                this.drawStageIntro(g);
                break;
            }
            case STATE_STAGE_END: {
                this.drawStageEnd(g);
                break;
            }
            case STATE_RESULT: {
                this.drawResult(g);
                break;
            }
        }
    }

    /**
     * Runs every frame while bombFlash is positive in state 4. Each enemy in state 1 is switched
     * to state 5 and every Define.enemyShots entry is removed, so the effect holds for the whole flash.
     */
    public void tickBombs() {
        // The flash counter drops first; with bombFlash 10 this runs ten frames, the last one when
        // it goes from 1 to 0.
        --Define.bombFlash;
        byte count = 0;
        for (int i = 0; i < Define.enemies.length; ++i) {
            if (Define.enemies[i] != null) {
                if (Define.enemies[i].state == 1) {
                    Define.setEnemyState(Define.enemies[i], (byte) 5);
                }
                ++count;
            }
            if (count >= Define.enemyCount) {
                break;
            }
        }
        count = 0;
        for (int j = 0; j < Define.enemyShots.length; ++j) {
            if (Define.enemyShots[j] != null) {
                Define.enemyShots[j] = null;
                ++count;
            }
            if (count >= Define.enemyShotCount) {
                break;
            }
        }
        // Every slot up to the live total was cleared above, so the counter is zeroed outright.
        Define.enemyShotCount = 0;
    }

    /**
     * Updates both shot pools, removing any shot whose state became 0 and decreasing the live
     * total at once, so the early stop compares against the reduced count.
     */
    public void updateShots() {
        byte activeCount = 0;
        for (int i = 0; i < Define.shots.length; ++i) {
            if (Define.shots[i] != null) {
                Define.shots[i].update();
                if (Define.shots[i].state == 0) {
                    Define.shots[i] = null;
                    --Define.shotCount;
                } else {
                    ++activeCount;
                }
            }
            if (activeCount >= Define.shotCount) {
                break;
            }
        }
        activeCount = 0;
        for (int i = 0; i < Define.enemyShots.length; ++i) {
            if (Define.enemyShots[i] != null) {
                Define.enemyShots[i].update();
                if (Define.enemyShots[i].state == 0) {
                    Define.enemyShots[i] = null;
                    --Define.enemyShotCount;
                } else {
                    ++activeCount;
                }
            }
            if (activeCount >= Define.enemyShotCount) {
                break;
            }
        }
    }

    /**
     * Updates enemies, then runs the spawn timers, then the end-of-stage countdown, in that order
     * within each frame.
     */
    public void updateEnemies() {
        byte activeCount = 0;
        for (int i = 0; i < Define.enemies.length; ++i) {
            if (Define.enemies[i] != null) {
                Define.enemies[i].update();
                if (Define.enemies[i].state == 0) {
                    Define.enemies[i] = null;
                    --Define.enemyCount;
                    // A wave advances only when the last live enemy is removed after all its
                    // spawns were issued; if everything is killed while spawning is still true,
                    // the wave waits for its remaining spawns.
                    if ( Define.enemyCount == 0 ) {
                        if (!this.spawning) {
                            ++this.waveIndex;
                            // Past the last wave no wave is started; waveIndex equals
                            // waves.length, which starts the exit countdown below, and spawning
                            // stays false, so waves is not indexed out of range.
                            if (this.waveIndex < Define.waves.length) {
                                this.initWave(this.waveIndex);
                            }
                        }
                    }
                } else {
                    ++activeCount;
                }
            }
            if (activeCount >= Define.enemyCount) {
                break;
            }
        }

        if (this.spawning) {
            // After the wave's start delay, each row with a zero timer spawns one enemy and
            // reloads its timer from the interval until it reaches its count; rows still waiting
            // count down one frame.
            if (this.delay == 0) {
                for (int i = 1; i < this.groupSize; ++i) {
                    if (this.spawnSlots[i][0] == 0) {
                        if (this.spawnSlots[i][2] < Define.waves[this.waveIndex][i][1]) {
                            this.spawnSlots[i][0] = this.spawnSlots[i][1];
                            ++this.spawnSlots[i][2];
                            ++this.spawnedCount;
                            Define.spawnEnemy(Define.waves[this.waveIndex][i][0], Define.waves[this.waveIndex][i][2]);
                        }
                    } else {
                        --this.spawnSlots[i][0];
                    }
                }
                // Spawning ends once every row has issued its count, which lets the enemy loop
                // advance the wave when the last enemy goes.
                if (spawnedCount >= totalSpawn) {
                    this.spawning = false;
                }
            } else {
                --this.delay;
            }
        }
        // After the final wave, exitDelay frames pass and then a controllable player is switched
        // to state 5 for the exit flight.
        if (waveIndex == Define.waves.length) {
            if (this.exitDelay == 0) {
                if (Define.player.state == 4) {
                    Define.player.state = 5;
                }
            } else {
                --this.exitDelay;
            }
        }
    }

    /**
     * Updates items, removing any whose state became 0 and decreasing itemCount, with the same
     * early stop as the other pools.
     */
    public void updateItems() {
        byte activeCount = 0;
        for (int j = 0; j < Define.items.length; ++j) {

            if (Define.items[j] != null) {
                Define.items[j].update();
                if (Define.items[j].state == 0) {
                    Define.items[j] = null;
                    --Define.itemCount;
                } else {
                    ++activeCount;
                }
            }
            if (activeCount >= Define.itemCount) {
                break;
            }
        }
    }

    /**
     * Counts down the fire and blink timers, then runs the player's state; returns true when the
     * screen state changed so drawPlaying skips drawing.
     */
    public boolean updatePlayer() {
        boolean ended = false;
        if (Define.shotTimer > 0) {
            --Define.shotTimer;
        }
        if (Define.altShotTimer > 0) {
            --Define.altShotTimer;
        }
        if (Define.player.blinkTimer > 0) {
            --Define.player.blinkTimer;
        }
        switch (Define.player.state) {
            // State 0 waits out spawnTimer, then uses up a life: with none left the result screen
            // is shown, otherwise a fresh player is created.
            case 0: {
                --Define.spawnTimer;
                if (Define.spawnTimer == 0) {
                    --Define.lives;
                    if (Define.lives == 0) {
                        this.setState(STATE_RESULT);
                        ended = true;
                    } else {
                        Define.player = null;
                        Define.player = new Actor(-20, 80);
                    }
                    break;
                }
                break;
            }
            case 4: {
                Define.moveDir = 0;

                if (this.consumeKey((byte) 11)) {
                    // Movement limits are in fixed point: 4480 keeps y at least 35 pixels from the
                    // top and 3200 keeps it 25 pixels off maxY; 1280 is a 10 pixel margin for x.
                    if (Define.player.y > 4480) {
                        // Weapon 1 adds player.speed to vertical movement and weapon 0 adds it to
                        // horizontal movement.
                        Define.player.y -= Define.moveSpeed + ((Define.weapon == 1) ? Define.player.speed : 0);
                    }
                    Define.moveDir = 1;
                } else if (this.consumeKey((byte) 13)) {
                    if (Define.player.y < Define.maxY - 3200) {
                        Define.player.y += Define.moveSpeed + ((Define.weapon == 1) ? Define.player.speed : 0);
                    }
                    Define.moveDir = 2;
                }
                if (this.consumeKey((byte) 10)) {
                    if (Define.player.x > 1280) {
                        Define.player.x -= Define.moveSpeed + ((Define.weapon == 0) ? Define.player.speed : 0);
                    }
                } else if (this.consumeKey((byte) 12) && Define.player.x < Define.maxX - 1280) {
                    Define.player.x += Define.moveSpeed + ((Define.weapon == 0) ? Define.player.speed : 0);
                }
                // Weapons 0 and 1 fire automatically whenever each gun's timer has run out;
                // weapons 2 and 3 do not fire here.
                if (Define.weapon < 2) {
                    //开起了主炮
                    if (Define.shotTimer <= 0) {
                        Define.player.shoot(0);
                        Define.shotTimer = Define.shotInterval;
                    }
                    //开起了副炮!
                    if (Define.altShotTimer <= 0) {
                        Define.player.shoot(1);
                        Define.altShotTimer = Define.altShotInterval;
                    }
                }
                // Bomb clearing happens only in state 4; in state 5 the flash just counts down
                // without touching enemies.
                if (Define.bombFlash > 0) {
                    this.tickBombs();
                    break;
                }
                break;
            }
            case 5: {
                if (Define.bombFlash > 0) {
                    --Define.bombFlash;
                }
                if (Define.pendingClear) {
                    Define.pendingClear = false;
                }
                // 640 is 5 pixels per frame, the speed of both the entry and the exit flight.
                Define.player.x += 640;
                // exitDelay decides the direction of state 5: while it is non-zero this is the
                // entry flight, ending at 60 pixels (7680) with control given back; once it is 0
                // the player flies out past maxX plus 20 pixels and the next stage or the end
                // screen is requested.
                if (exitDelay == 0) {
                    if (Define.player.x > Define.maxX + 2560) {
                        ++Define.stage;
                        if (Define.stage < Define.stageCount) {
                            this.requestState(STATE_STAGE_INTRO);
                        } else {
                            this.requestState(STATE_STAGE_END);
                        }
                        ended = true;
                    }
                } else if (Define.player.x > 7680) {
                    Define.player.state = 4;
                }
                break;
            }
        }
        return ended;
    }
}
