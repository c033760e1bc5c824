/*
 * Drives the front-end screens: logo slides, cover, main menu, options, ranking table, help
 * scroller and a three-letter name entry, all dispatched from one drawState switch. Each state
 * method both reads input and draws, so a state change can cut a frame short. Cover and menu
 * assets come through the base loading flow chosen by phase. Moves between screens or phases go
 * through setScreen, while moves among the loaded menu states use setState. The name-entry buffer,
 * selected cell and ranking arrays live in game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends BaseScreen {
    public final int frameDelay = 6;
    public static final byte MODE_COVER = 3; // 状态：封面
    public static final byte MODE_HELP_SCROLL = 6; // 状态：帮助滚动
    public static final byte MODE_NAME_INPUT = 7; // 状态：名字输入
    public static final byte MODE_LOGO = 1; // 状态：Logo
    public static final byte MODE_MENU = 2; // 状态：菜单
    public static final byte MODE_OPTIONS = 5; // 状态：选项
    public static final byte MODE_RANK = 4; // 状态：排行榜
    /**
     * Drawn twice per frame by drawScrollingBackground to form a wrapping scroll.
     */
    Image background = null; // 菜单背景图
    private Image wordImage = null; // 标题图
    private Image selectImage = null; // 选择指示图
    private Image optionImage = null; // 选项背景图
    private Image rankImage = null; // 排行榜标题图
    private Image coverImage = null; // 封面图
    Image[] logoImages = null; // Logo 图数组

    /**
     * Index 0–5 into the six entries handled by handleMenuAction; each step moves the selector
     * image 21 pixels down.
     */
    protected byte cursor = 0; // 菜单光标位置
    private String[] helpLines = null; // 帮助文本行数组
    /**
     * Pixel offset of the help text, kept between 0 and maxOffset by drawHelp and reset to 0 on
     * entering the help state.
     */
    int textOffset = 0; // 帮助文本偏移量
    /**
     * Grows 2 pixels per frame and wraps to 0 at screen width.
     */
    int scrollX = 0; // 滚动背景的 X 偏移

    public MenuScreen(GameScreen game) {
        super(game);

        // The screen starts directly in MODE_LOGO without setPhase, so the logo images are loaded
        // here rather than in loadResources.
        this.logoImages = new Image[3]; // 加载Logo图数组
        for (int i = 0; i < this.logoImages.length; i++) {
            this.logoImages[i] = GameData.loadImage("/logo_" + i + ".png");
        }
        this.state = MODE_LOGO;
        GameData.logoIndex = 0;
        GameData.idleFrames = 0;
    }

    public void onHide() {
    }

    public boolean loadResources() {
        // The result becomes the base class's loaded flag. A load with phase MODE_COVER returns
        // false, so the next load with phase MODE_MENU still runs this method. That load returns
        // true, so later loads skip it.
        boolean skipLaterLoads = false;
        switch (phase) {
            case MODE_MENU:
            case MODE_NAME_INPUT: //加载主菜单界面和输入名字界面的资源
                background = GameData.loadImage("/map10.png"); // 加载背景图
                wordImage = GameData.loadImage("/word.png"); // 加载标题文字图
                selectImage = GameData.loadImage("/select.png"); // 选择指示图
                optionImage = GameData.loadImage("/option.png"); // 选项背景图
                rankImage = GameData.loadImage("/rank.png"); // 排行榜标题图
                helpLines = GameScreen.loadTextResource("/help.txt"); // 加载帮助文本
                skipLaterLoads = true;
                break;

            case MODE_COVER: // 加载精灵和主页封面图片
                // The gameplay sprite tables are filled during the cover load.
                loadSprites();
                coverImage = GameData.loadImage("/cover.png");
                break;

            default:
                break;
        }

        return skipLaterLoads;
    }

    /**
     * Returns true only after a name is confirmed, telling drawNameInput to stop, since charBuffer
     * is then null. The 28 grid cells are: 0–25 letters, 26 underscore, 27 back.
     */
    protected boolean updateNameInput() {
        boolean finished = false;
        if (game.lastKeyState == 0) {
            return false;
        }

        // Key 17, 14 or 5 applies the selected cell to the current slot. charIndex stops at 2, so
        // further letters overwrite the last slot.
        if (consumeKey((byte) 17) || consumeKey((byte) 14) || consumeKey((byte) 5)) {
            switch (game.selectedCell) {
                case 26: // 写入下划线并前进
                    game.charBuffer[game.charIndex] = '_';
                    if (game.charIndex < 2) {
                        game.charIndex++;
                    }
                    break;
                case 27: // 后退一位
                    if (game.charIndex > 0) {
                        game.charIndex--;
                    }
                    break;
                default: // set current char at charIndex and advance
                    // Cell n writes character 65 + n, so cell 2 writes 'C'.
                    game.charBuffer[game.charIndex] = (char) (65 + game.selectedCell);
                    if (game.charIndex < 2) {
                        game.charIndex++;
                    }
                    break;
            }
        } else if (consumeKey((byte) 18)) {
            // 确认名字，写入排行榜最后一位
            setState(MODE_RANK);
            // The entry goes into the last ranking slot before saveRankings runs over the full
            // arrays.
            game.rankNames[game.rankNames.length - 1] = String.valueOf(game.charBuffer);
            game.rankScores[game.rankScores.length - 1] = GameData.score;
            game.saveRankings();
            // The buffer is released after saving; finished tells the caller not to draw it.
            game.charBuffer = null;
            finished = true;
        } else if (consumeKey((byte) 10)) {
            // Stepping back from cell 0 wraps to 27.
            game.selectedCell--; // 选择上一个字符
            if (game.selectedCell < 0) {
                game.selectedCell = 27; // 循环到末尾
            }
        } else if (consumeKey((byte) 12)) {
            game.selectedCell++; // 选择下一个字符
            if (game.selectedCell >= 28) {
                game.selectedCell = 0; // 循环到开头
            }
        } else if (consumeKey((byte) 11)) {
            // A step of 7 keeps the column in the 7-wide, 4-row grid. For example, cell 3 moved up
            // gives -4, plus 28 is 24: the bottom row of the same column.
            game.selectedCell -= 7; // 上移一行
            if (game.selectedCell < 0) {
                game.selectedCell += 28; // 循环到末尾
            }
        } else if (consumeKey((byte) 13)) {
            // For example, cell 24 moved down gives 31, minus 28 is 3.
            game.selectedCell += 7; // 下移一行
            if (game.selectedCell >= 28) {
                game.selectedCell -= 28; // 循环到开头
            }
        }

        // All keys are cleared after each handled frame, including ones not consumed above, so one
        // press acts only once.
        resetKeys();
        return finished;
    }


    /**
     * Any pending key, or 20 idle frames, advances to the next logo. After the third logo the
     * images are dropped and control passes to the cover through setScreen, returning before
     * drawing.
     */
    protected final void drawLogo(Graphics g) {
        if (this.game.lastKeyState != 0 || ++GameData.idleFrames >= 20) {
            this.resetKeys();
            GameData.idleFrames = 0;
            if (++GameData.logoIndex >= 3) {
                this.logoImages = null;
                // The logo images are released and a collection requested before the cover is
                // loaded.
                System.gc();
                this.game.setScreen(this, MODE_COVER);
                GameData.logoIndex = 0;
                return;
            }
        }

        // A null logo slot is skipped, leaving that frame undrawn.
        if (this.logoImages[GameData.logoIndex] != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(this.logoImages[GameData.logoIndex], GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Input is read after the background but before the title, so a frame whose action leaves the
     * menu shows only the background.
     */
    protected final void drawMenu(Graphics g) {
        drawScrollingBackground(g, true);
        if (updateMenuInput()) {
            return;
        }

        g.drawImage(wordImage, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        // For example, screen height 320 with cursor 2: 160 - 65 + 42 = 137.
        g.drawImage(selectImage, GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 65 + cursor * 21, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The same image is drawn once with its left edge and once with its right edge at scrollX. The
     * two copies meet there and cover the screen when the image is at least screen-wide. With
     * advance false it draws without scrolling.
     */
    protected void drawScrollingBackground(Graphics g, boolean advance) {
        g.drawImage(this.background, this.scrollX, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(this.background, this.scrollX, 0, Graphics.TOP | Graphics.RIGHT);
        if (advance) {
            scrollX += 2;
            if (scrollX >= GameData.screenWidth) {
                scrollX = 0;
            }
        }
    }

    /**
     * Returns true once a confirmed action has left the menu. Cursor 1 returns false because its
     * action changes screen only when a game has started, so the menu keeps drawing.
     */
    private boolean updateMenuInput() {
        if (this.game.lastKeyState == 0) {
            return false;
        }

        boolean done = false;
        if (consumeAnyKey(GameScreen.KEYS_CONFIRM)) {
            handleMenuAction();
            if (this.cursor != 1) {
                done = true;
            }
        } else if (consumeKey((byte) 11)) {
            --this.cursor;
            // The cursor wraps between 0 and 5 across the six entries.
            if (this.cursor < 0) {
                this.cursor = 5;
            }
        } else if (consumeKey((byte) 13)) {
            ++this.cursor;
            if (this.cursor == 6) {
                this.cursor = 0;
            }
        }
        resetKeys();

        return done;
    }

    /**
     * Cursor entries: 0 new game, 1 resume, 2 ranking, 3 options, 4 help, 5 exit.
     */
    private void handleMenuAction() {
        switch (this.cursor) {
            case 0:
                // startGame runs before the switch to the stage intro.
                this.game.startGame();
                // Marking the play screen dirty makes the loading flow call its onPause when it
                // is later left.
                this.game.playScreen.dirty = true;
                this.game.setScreen(this.game.playScreen, PlayScreen.STATE_STAGE_INTRO);
                break;

            case 1:
                if (this.game.gameStarted) {
                    this.game.setScreen(this.game.playScreen, PlayScreen.STATE_PLAY);
                }
                break;

            case 2:
                this.setState(MODE_RANK);
                break;

            case 3:
                setState(MODE_OPTIONS);
                break;

            case 4:
                setState(MODE_HELP_SCROLL);
                break;

            case 5:
                // The game thread is stopped before the MIDlet exits.
                this.game.stopThread();
                this.game.midlet.exitApp();
                break;

            default:
        }
    }

    /**
     * Key 17, 18 or 14 returns to the menu, where setState clears the keys. Otherwise key 10 turns
     * music on and key 12 turns it off, and this path clears keys itself. The chosen option is
     * drawn white and the other grey.
     */
    protected final void drawOptions(Graphics g) {
        drawScrollingBackground(g, true);

        if (consumeKey((byte) 17) || consumeKey((byte) 18) || consumeKey((byte) 14)) {
            this.setState(MODE_MENU);
        } else {
            if (consumeKey((byte) 10)) {
                GameData.musicEnabled = true;
            } else if (consumeKey((byte) 12)) {
                GameData.musicEnabled = false;
            }
            resetKeys();
            int cx = GameData.screenWidth >> 1;
            int cy = GameData.screenHeight >> 1;
            g.drawImage(this.optionImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFF00);
            // Text ids 1–3 from GameData.getText give the title and the two choices; the choices
            // sit 30 pixels left and right of centre.
            g.drawString(GameData.getText(1), cx, cy - 30, Graphics.TOP | Graphics.HCENTER);
            // 当前选中项白色，另一项灰色
            g.setColor((GameData.musicEnabled ? 0xFFFFFF : 0x888888));
            g.drawString(GameData.getText(2), cx - 30, cy + 10, Graphics.TOP | Graphics.HCENTER);
            g.setColor(!GameData.musicEnabled ? 0xFFFFFF : 0x888888);
            g.drawString(GameData.getText(3), cx + 30, cy + 10, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Key 18, 17 or 14 returns to the menu before anything is drawn.
     */
    protected void drawRank(Graphics g) {
        drawScrollingBackground(g, true);
        if (consumeKey((byte) 18) || consumeKey((byte) 17) || consumeKey((byte) 14)) {
            setState(MODE_MENU);
            return;
        }
        g.drawImage(this.rankImage, 20, 10, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);

        final int rowHeight = 25;
        final int startY = 65;

        final int numX = 28; // 名次列 X
        final int nameX = 57; // 姓名列 X
        final int scoreRight = GameData.screenWidth - 20; // 分数列右边缘

        // Five rows 25 pixels apart from y 65, so the fifth row sits at 165. rankNames and
        // rankScores need at least five entries. The name starts at x 57 and the score is
        // right-aligned 20 pixels from the edge.
        for (int i = 0; i < 5; i++) {
            // 名次
            String idx = (i + 1) + "";
            g.drawString(idx, numX, startY + i * rowHeight, Graphics.TOP | Graphics.LEFT);

            // 姓名
            g.drawString(this.game.rankNames[i], nameX, startY + i * rowHeight, Graphics.TOP | Graphics.LEFT);

            // 分数右对齐
            String sc = this.game.rankScores[i] + "";
            g.drawString(sc, scoreRight, startY + i * rowHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Stops once updateNameInput has confirmed the name, since charBuffer is then null.
     */
    private void drawNameInput(Graphics g) {
        this.drawScrollingBackground(g, true);
        if (this.updateNameInput()) {
            return;
        }

        // show title
        g.setColor(0xBFF3); // title color
        g.drawString(GameData.getText(0), 15, 15, Graphics.TOP | Graphics.LEFT);

        // 当前 3 个字符，从 x=110 起，y=15；光标位置闪烁
        for (int i = 0; i < 3; i++) {
            // The slot at charIndex is skipped on odd frames so it blinks. The slots sit at x 110,
            // 125 and 140.
            if (i != this.game.charIndex || GameData.frameCounter % 2 == 0) {
                g.drawChar(this.game.charBuffer[i], 110 + i * 15, 15, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 字符网格：28 格，每行 7 个，横距 22、行距 30
        g.setColor(0xFF9D11); // 默认颜色
        // Cell i sits at column i % 7 and row i / 7, at x 15 + 22 × column and y 50 + 30 × row.
        // For example, cell 26 is column 5, row 3, at (125, 140).
        for (int i = 0; i < 28; i++) {
            if (i == game.selectedCell) {
                g.setColor(0xFFFFFF); // 选中字符颜色
            }
            switch (i) {
                case 26:
                    g.drawChar('_', 15 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.TOP | Graphics.LEFT);
                    break;
                case 27:
                    // The back label starts 6 pixels left of its letter column, at x 141, because
                    // it is wider than one character.
                    g.drawString("后退", 9 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.drawChar((char) ('A' + i), 15 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.TOP | Graphics.LEFT);
            }

            // Restores the default colour so only the selected cell is white.
            if (i == game.selectedCell) {
                g.setColor(0xFF9D11); // 默认颜色
            }
        }

        // draw prompt help text
        g.setColor(0xFFFF00);
        g.drawString("选择", 12, GameData.screenHeight - 8, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("确定", GameData.screenWidth - 12, GameData.screenHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Keys 13 and 11 scroll by 5 pixels. Confirm or back keys return to the menu, but this frame
     * still draws the text.
     */
    private void drawHelp(Graphics g) {
        int topY = 20; // 文本区顶部
        int reservedHeight = 50; // 屏幕高度中不用于文本的部分
        int lineHeight = 20;
        // The largest offset puts the last line at the bottom of the text band. For example, 30
        // lines on a 320-pixel screen give 600 - 270 = 330.
        int maxOffset = helpLines.length * lineHeight - (GameData.screenHeight - reservedHeight);
        if (consumeKey((byte) 13)) {
            textOffset += 5;
            if (textOffset > maxOffset) {
                textOffset = maxOffset;
            }
        } else if (consumeKey((byte) 11)) {
            textOffset -= 5;
            if (textOffset < 0) {
                textOffset = 0;
            }
        } else if (consumeAnyKey(GameScreen.KEYS_CONFIRM) || consumeAnyKey(GameScreen.KEYS_BACK)) {
            setState(MODE_MENU);
        }

        this.drawScrollingBackground(g, true);
        // The clip limits text to a band from y 20 of height screenHeight - 50; draw restores the
        // full clip next frame.
        g.setClip(0, topY, GameData.screenWidth, GameData.screenHeight - reservedHeight);
        // Every line uses the left edge that centres the first line.
        int leftX = (GameData.screenWidth - this.game.fontSmall.stringWidth(helpLines[0])) >> 1;
        // Only lines touching the band are drawn. For example, offset 45 on a 320-pixel screen
        // gives start 2 and end 2 + 13 + 1 = 16, clamped to the last line.
        int startIndex = textOffset / lineHeight;
        int endIndex = textOffset / lineHeight + (GameData.screenHeight - reservedHeight) / lineHeight + 1;
        if (endIndex >= helpLines.length) {
            endIndex = helpLines.length - 1;
        }
        g.setColor(0xFF0000);
        for (int i = startIndex; i <= endIndex; i++) {
            int yPos = topY + i * lineHeight - textOffset;
            GameData.drawOutlinedText(helpLines[i], leftX, yPos, g, 0xFF0000, 0xFFFF00, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The prompt blinks on even frames. Any pending key switches to the menu through setScreen and
     * drops the cover image.
     */
    private void drawCover(Graphics g) {
        // 画封面
        g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (GameData.frameCounter % 2 == 0) {
            g.setColor(0xFFFFFF);
            g.drawString("按任意键继续", (GameData.screenWidth >> 1), GameData.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
        }
        if (game.lastKeyState != 0) {
            game.setScreen(this, MODE_MENU);
            coverImage = null;
        }
    }

    // 离开时释放菜单资源
    public void onExit() {
        // Only the menu images and the help text are dropped; logos, cover and sprite tables are
        // not touched here.
        background = null;
        wordImage = null;
        selectImage = null;
        optionImage = null;
        rankImage = null;
        helpLines = null;
    }

    /**
     * Switches among the already-loaded menu states without a loading screen. Pending keys are
     * dropped so the press that caused the switch does not act again. Help starts at the top, and
     * name input starts as three underscores with cell 0 selected.
     */
    public void setState(byte state) {
        this.state = state;
        resetKeys();
        switch (state) {
            case MODE_HELP_SCROLL:
                // 重置帮助界面内部状态
                textOffset = 0;
                break;
            case MODE_NAME_INPUT:
                game.charBuffer = new char[]{'_', '_', '_'}; // 三个字符的输入框
                game.charIndex = 0; // 当前输入字符位置
                game.selectedCell = 0; // 0~25 对应 'A'~'Z'
                break;
        }
    }

    /**
     * Unlisted states, such as the base loading sentinel, draw nothing here; draw sends the
     * loading state to drawLoading first.
     */
    public void drawState(Graphics g) {
        switch (state) {
            case MODE_COVER:
                drawCover(g);
                break;
            case MODE_NAME_INPUT:
                drawNameInput(g);
                break;
            case MODE_LOGO:
                drawLogo(g);
                break;
            case MODE_MENU:
                drawMenu(g);
                break;
            case MODE_OPTIONS:
                drawOptions(g);
                break;
            case MODE_RANK:
                drawRank(g);
                break;
            case MODE_HELP_SCROLL:
                drawHelp(g);
                break;
            default:
                break;
        }
    }
}
