/*
 * Runs a J2ME canvas game loop that keeps a key bit mask, hands drawing to whichever BaseScreen is
 * current, and stores high scores in a record store. The constructor builds the menu and play
 * screens, loads rankings or falls back to six defaults, and opens the music. run repaints once
 * per frame, then waits for the rest of frameDelay, and stops when stopThread clears gameThread.
 * loadRankings and saveRankings both go through readWriteRecord on the "rank" store, and
 * saveRankings sorts first. Text resources are read through openResourceStream, which skips the
 * first char of the resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas implements Runnable {

	public static final byte TILE_SIZE = 20;
	public static final byte SLOT_COUNT = 3;

	// キーのビット番号(keyPressed参照)
	public static final byte KEY_MENU = 17;			// 左ソフトキー
	public static final byte KEY_PAUSE = 18;		// 右ソフトキー
	/**
	 * These are bit numbers in keyState: 14 is 0x4000 (select), 5 is 0x20 (key 5), and 17 is
	 * 0x20000 (left soft); in KEYS_BACK, 18 is 0x40000 and 19 is 0x80000.
	 */
	public static final byte[] KEYS_CONFIRM = {14, 5, 17};	// 決定キー、5、左ソフトキー
	public static final byte[] KEYS_BACK = {18, 19};		// 右ソフトキー、-11

	/**
	 * run waits for frameDelay minus the time the frame took, so this is the target frame length.
	 */
	public int frameDelay = 100;		// タイマ割り込みの間隔(msec)

	Font fontLarge;
	byte mode;
	byte selectedCell;		// 名前入力で選択中のマス
	BaseScreen currentScreen;
	GameMIDlet midlet = null;						// MIDletポインタ

	// スレッド関係
	private volatile Thread gameThread;				// ゲームスレッドの参照を保持するオブジェクト(volatile変数)
	SoundPlayer music;


	// 以下、画面関係
	// ゲーム中の共通画像
	public boolean gameStarted;	// ゲームを開始した場合、true
	public Image bombIcon;
	public Image hpFrame;



	protected String[] rankNames = null;
	protected int[] rankScores = null;
	MenuScreen menuScreen = null;
	PlayScreen playScreen = null;

	// 共通用テンポラリ
	Font fontSmall;
	char[] charBuffer;
	byte charIndex;		// 名前入力の位置
	int scrollX;		// 背景のスクロール位置
	long frameTime;

	/**
	 * コンストラクタ
	 * @param midlet MIDlet
	 */
	public GameScreen(GameMIDlet midlet) {
		// shotSprites gets 15 outer slots whose inner arrays are null; the entries of every other
		// array start as null.
		this.playerSprites = new Sprite[3];
		this.superPlayerSprites = new Sprite[3];
		this.enemySprites = new Sprite[16];
		this.shotSprites = new Sprite[15][];
		this.itemSprites = new Sprite[5];

		this.midlet = midlet;

		// 以下、画面関係の設定
		this.menuScreen = new MenuScreen(this);
		this.playScreen = new PlayScreen(this);
		this.currentScreen = this.menuScreen;		// 最初はmenuScreenに設定

		this.fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		this.fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// ランキング読み込み
		if (this.loadRankings() == false) {
			rankNames = new String[] {"AAA", "AAA", "AAA", "AAA", "AAA", "AAA"};
			rankScores = new int[] {30000, 20000, 10000, 5000, 2000, 1000};
		}

		// 音楽の準備
		music = new SoundPlayer("/sound.mid");
	}

	/**
	 * スレッドを開始
	 */
	public synchronized void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * スレッドを停止
	 */
	public synchronized void stopThread() {
		gameThread = null;
	}

	/**
	 * デバイスが背面に行ったときに呼ばれる(CanvasのhideNotfy()のオーバーライド)
	 */
	protected void hideNotify() {
		this.currentScreen.onHide();
	}

	/**
	 * キーの押下状態
	 */
	int keyState = 0;

	/**
	 * This is a copy of keyState taken after each press and never cleared on release, so it still
	 * holds keys that have been let go.
	 */
	int lastKeyState = 0;

	/**
	 * キーが押されたときの処理
	 * @param keyCode キーコード
	 */
	protected void keyPressed(int keyCode) {

		// Keys 2, 4, 6 and 8 also set the up, left, right and down bits so they work as
		// directions; pressing 2, for example, sets 0x4 | 0x800.
		switch (keyCode) {
		case -11:
			keyState |= 0x80000;
			break;
		case -7:		// 右ソフトキー
			keyState |= 0x40000;
			break;
		case -6:		// 左ソフトキー
			keyState |= 0x20000;
			break;
		case -5:		// 決定キー
			keyState |= 0x4000;
			break;
		case -4:		// 右
			keyState |= 0x1000;
			break;
		case -3:		// 左
			keyState |= 0x400;
			break;
		case -2:		// 下
			keyState |= 0x2000;
			break;
		case -1:		// 上
			keyState |= 0x800;
			break;
		case KEY_POUND:
			keyState |= 0x10000;
			break;
		case KEY_STAR:
			keyState |= 0x8000;
			break;
		case KEY_NUM0:
			keyState |= 0x1;
			break;
		case KEY_NUM1:
			keyState |= 0x2;
			break;
		case KEY_NUM2:
			keyState |= 0x4;
			keyState |= 0x800;
			break;
		case KEY_NUM3:
			keyState |= 0x8;
			break;
		case KEY_NUM4:
			keyState |= 0x10;
			keyState |= 0x400;
			break;
		case KEY_NUM5:
			keyState |= 0x20;
			break;
		case KEY_NUM6:
			keyState |= 0x40;
			keyState |= 0x1000;
			break;
		case KEY_NUM7:
			keyState |= 0x80;
			break;
		case KEY_NUM8:
			keyState |= 0x100;
			keyState |= 0x2000;
			break;
		case KEY_NUM9:
			keyState |= 0x200;
			break;
		default:
		}

		this.lastKeyState = keyState;
	}

	/**
	 * キーが離されたときの処理
	 * @param keyCode キーコード
	 */
	protected void keyReleased(int keyCode) {

		// Releasing 2, 4, 6 or 8 also clears the matching arrow bit, even if that arrow key is
		// still held.
		switch (keyCode) {
		case -11:
			keyState &= ~0x80000;
			break;
		case -7:		// 右ソフトキー
			keyState &= ~0x40000;
			break;
		case -6:		// 左ソフトキー
			keyState &= ~0x20000;
			break;
		case -5:		// 決定キー
			keyState &= ~0x4000;
			break;
		case -4:		// 右
			keyState &= ~0x1000;
			break;
		case -3:		// 左
			keyState &= ~0x400;
			break;
		case -2:		// 下
			keyState &= ~0x2000;
			break;
		case -1:		// 上
			keyState &= ~0x800;
			break;
		case KEY_POUND:
			keyState &= ~0x10000;
			break;
		case KEY_STAR:
			keyState &= ~0x8000;
			break;
		case KEY_NUM0:
			keyState &= ~0x1;
			break;
		case KEY_NUM1:
			keyState &= ~0x2;
			break;
		case KEY_NUM2:
			keyState &= ~0x4;
			keyState &= ~0x800;
			break;
		case KEY_NUM3:
			keyState &= ~0x8;
			break;
		case KEY_NUM4:
			keyState &= ~0x10;
			keyState &= ~0x400;
			break;
		case KEY_NUM5:
			keyState &= ~0x20;
			break;
		case KEY_NUM6:
			keyState &= ~0x40;
			keyState &= ~0x1000;
			break;
		case KEY_NUM7:
			keyState &= ~0x80;
			break;
		case KEY_NUM8:
			keyState &= ~0x100;
			keyState &= ~0x2000;
			break;
		case KEY_NUM9:
			keyState &= ~0x200;
			break;
		default:
		}
	}

	/**
	 * RMS(Record Management System)からランキング(ハイスコア)を読み込む
	 * @return boolean true: 読み込み成功、false:失敗
	 */
	protected boolean loadRankings() {

		byte[] bytes = GameScreen.readWriteRecord(true, null, "rank");	// RMSからデータを取得
		if (bytes != null) {
			this.rankNames = new String[6];
			this.rankScores = new int[6];
			try {

				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				// Reads five name/score pairs, the same count saveRankings writes, so the sixth
				// slot keeps a null name and a score of 0.
				for (int i = 0; i < this.rankNames.length -1; i++) {
					this.rankNames[i] = dis.readUTF();		// String型データはwriteUTF, readUTFで処理するらしい
					this.rankScores[i] = dis.readInt();
				}
				bais.close();
				dis.close();

			} catch (Exception exception) {
				// NGでも何もしない
			}
			// Returns true whenever a record exists, even if parsing threw partway and left the
			// arrays partly filled.
			return true;
		}
		return false;
	}

	/**
	 * テキストリソースを読み込む
	 * @param name ファイル名
	 */
	public static String[] loadTextResource(String name) {

		/*
		 * テキストリソースの読込内容
		 * 先頭の1文字はopenResourceStream()で読み飛ばし済み
		 * 続く2文字はテキストの行数文字列、その後の2文字は読み飛ばす
		 * 以降は、\r (0x000d:キャリッジリターン)の区切りで文字列に格納。「#」で終了。
		 */
		DataInputStream dis = GameScreen.openResourceStream(name);
		char c;
		String[] loadTexts = null;
		try {
			// Each readChar takes two bytes, so the text is UTF-16; the digits '1' and '2' give 12
			// lines.
			int counts = (dis.readChar() - '0') * 10 + (dis.readChar() - '0');	// 「xx\r」の最初の「xx」の部分の数値を取り出す
			int count = 0;
			loadTexts = new String[counts];
			c = dis.readChar();		// 改行コードを読み飛ばし
			c = dis.readChar();		// 改行コードを読み飛ばし

			// Each line ends at '\r', and the char after it is skipped; a '#' returns at once and
			// leaves any later entries null.
			while(count < counts) {
				loadTexts[count] = "";
				loop: while(true) {
					c = dis.readChar();
					switch (c) {
						case '\r':		// 改行
							break loop;
						case '#':		// 終了記号
							return loadTexts;
						default:		// その他
							loadTexts[count] = loadTexts[count] + c;	// ここで1文字ずつ追加
							break;
					}
				}
				count++;
				c = dis.readChar();		// 改行コードも読み飛ばし
			}
		} catch (Exception e) {
			// The caller then gets a partly filled array, or null if the failure came before the
			// array was allocated.
			GameData.log("text:" + name + " is load failed.");
		} finally {
			try {
				dis.close();		// ストリームを閉じる
			} catch (Exception exception) {
			}
		}
		return loadTexts;
	}

	/**
	 * リソースファイルを開く
	 * @param name String ファイル名
	 * @return DataInputStream レコードの内容を読み込むためのストリーム
	 */
	public static DataInputStream openResourceStream(String name) {

		// Object's class belongs to the platform, which on Java 9+ no longer finds the MIDlet's
		// resources, so they are looked up through this class.
		InputStream is = GameScreen.class.getResourceAsStream(name);

		DataInputStream distream = new DataInputStream(is);
		try {
			// The stream is returned past its first char, and any failure is ignored here, so it
			// shows up at the caller's first read.
			distream.readChar();		// 最初の1文字を読み飛ばす
		} catch(Exception ex) {
		}
		return distream;
	}

	/**
	 * 新しいゲームの開始準備
	 */
	public void startGame() {
		GameData.stage = 0;
		// The last stage is the last index among stageCount stages.
		GameData.lastStage = (byte) (GameData.stageCount - 1);
		GameData.score = 0;
		GameData.lives = 3;
		GameData.bombsLeft = 3;
		GameData.weapon = 0;
		GameData.pendingWeapon = 0;
		GameData.firePower = 0;

		this.gameStarted = true;					// ゲームを開始した場合、true


		GameData.player = new Actor(-20, 80);
		GameData.startState = GameData.initState;

	}

	/**
	 * 画面の描画処理の呼び出し
	 * @param g Graphicsオブジェクト。Canvas等で一緒に使う必要がある
	 */
	protected void paint(Graphics g) {

		// 現在のスクリーンを処理
		this.currentScreen.draw(g);

	}

	/**
	 * スレッドのメイン処理
	 */
	public void run() {

		Thread thisThread = Thread.currentThread();
		// A thread that startThread replaces also leaves this loop on its next check.
		while (thisThread == gameThread) {
			try {
				// frameCounter cycles from 0 to 119.
				if (++GameData.frameCounter == 120) {
					GameData.frameCounter = 0;
				}
				// 処理開始時刻を保持
				frameTime = System.currentTimeMillis();

				// 画面描画
				if (isShown()) {
					// serviceRepaints makes paint finish before the time is measured, so frameTime
					// includes drawing.
					repaint();							// paint()を呼び出している
					serviceRepaints();					// 画面即時描画

				}

				/*
				 * 処理時間を差し引いたタイマ割り込み
				 * frameDelayミリ秒から、かかった時間を引いた分だけ、タイマ割込の時間とする
				 */
				frameTime = System.currentTimeMillis() - frameTime;	// 処理時間を取得
				// For example, with frameDelay 100 and a frame that took 30 ms, the thread waits
				// 70 ms; wait needs this object's monitor, so it sits inside synchronized.
				if (frameTime < frameDelay) {
					synchronized (this) {
						this.wait(frameDelay - frameTime);
					}

				} else {
					Thread.yield();		// 処理時間がフレーム間隔を超えた場合

				}
			} catch (Exception exception) {
				// 例外捕捉
			}
		}
	}

	/**
	 * データの読み書き
	 * @param read true:読込、false:書込
	 * @param input 読込時はnull(指定する意味なし)、書込時はbyte型配列のデータ
	 * @param filename ファイル名
	 * @return 読込時はbyte型配列を返す、書込時はnullを返す
	 */
	public static final byte[] readWriteRecord(boolean read, byte[] input,
			String filename) {
		byte[] result = null;
		// A write with null data returns before touching the store.
		if (input == null && read == false) {
			return null;
		}

		if (read == false) {			// 書込
			// 書込前に一度削除する
			try {
				// After the delete, a write normally finds zero records and adds record 1; the
				// setRecord branch handles a store that could not be deleted.
				RecordStore.deleteRecordStore(filename);
			} catch (Exception exception) {
			}
		}

		RecordStore recordStore = null;
		try {
			// レコードストアのオープン
			recordStore = RecordStore.openRecordStore(filename, true);

			if (recordStore.getNumRecords() == 0) {
				// レコードが無ければ新規作成(書込時のみ)
				if (read == false) {
					recordStore.addRecord(input, 0, input.length);		// ここでレコード追加
				}
			} else if (read == true) {			// レコードが存在し、読込の場合
				// Only record id 1 is ever read or written.
				result = recordStore.getRecord(1);
			} else {						// レコードが存在し、書込の場合は1つ目のレコードに上書き
				recordStore.setRecord(1, input, 0, input.length);
			}
		} catch (Exception exception) {
		} finally {
			// The store is closed whether or not the read or write succeeded.
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception exception) {
				}
			}
		}
		// Any record store exception also gives null, so a failed read looks the same as a missing
		// record.
		return result;			// 読込時はレコードの内容、それ以外はnullが戻る
	}

	/**
	 * ランキングを並べ替えてRMSへ保存する
	 */
	   protected void saveRankings() {

	      // 順番整理
	      this.sortRankings(0, this.rankNames.length - 1);

	      try {
	         ByteArrayOutputStream baos = new ByteArrayOutputStream();
	         DataOutputStream dos = new DataOutputStream(baos);
	         for (int i = 0; i < this.rankNames.length -1; i++) {
	            dos.writeUTF(this.rankNames[i]);		// String型データはwriteUTF, readUTFで処理するらしい
	            dos.writeInt(this.rankScores[i]);
	         }
	         // DataOutputStream writes straight into baos, so toByteArray already has every byte
	         // before dos is closed.
	         GameScreen.readWriteRecord(false, baos.toByteArray(), "rank");		// ランキングの書込

	         dos.close();
	         baos.close();

	      } catch (Exception exception) {
	      }
	   }

	/**
	 * 画面遷移のセット
	 * @param screen BaseScreen
	 * @param phase byte
	 */
	public void setScreen(BaseScreen screen, byte phase) {

		// previousScreen keeps the screen being left, and the new screen gets its phase only after
		// the swap.
		this.previousScreen = this.currentScreen;
		this.currentScreen = screen;
		this.currentScreen.setPhase(phase);

	}

	BaseScreen previousScreen = null;

	/**
	 * ステージ背景の読み込み(/map<ステージ>0.png)
	 * @return Image[] 背景
	 */
	public Image[] loadBackgrounds() {
		// At stage 2, for example, this loads "/map20.png".
		return new Image[] {GameData.loadImage("/map" + GameData.stage + "0.png")};
	}

	/**
	 * 背景を左へ2ドットずつスクロールして描画。画像を2枚並べて画面を埋める
	 * @param g Graphics
	 * @param backgrounds 背景
	 */
	public void drawBackground(Graphics g, Image[] backgrounds) {
		// Two copies are drawn side by side; with width 240 and scrollX 250, x is -10 and the
		// second copy starts at 230, so the 240-pixel width is covered.
		scrollX += 2;
		for (int i = 0; i < backgrounds.length; i++) {
			int w = backgrounds[i].getWidth();
			int x = -(scrollX % w);
			g.drawImage(backgrounds[i], x, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(backgrounds[i], x + w, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * ランキング順のソート
	 * @param min ソート指定最小
	 * @param max ソート指定最大
	 */
	protected void sortRankings(int min, int max) {

		// This is a quicksort into descending score order, with the first element as the pivot;
		// names are swapped with their scores so each pair stays together.
		int sta = min;
		int end = max;
		int score = rankScores[sta];

		while (sta < end) {
			// Both scans stop at the pivot value at the latest, which keeps sta and end inside
			// min..max.
			while (rankScores[sta] > score) {
				++sta;
			}
			while (rankScores[end] < score) {
				--end;
			}

			if (sta <= end) {
				int num = this.rankScores[sta];
				this.rankScores[sta] = this.rankScores[end];
				this.rankScores[end] = num;

				String str = this.rankNames[sta];
				this.rankNames[sta] = this.rankNames[end];
				this.rankNames[end] = str;

				++sta;
				--end;
			}
		}
		// Once sta and end have crossed, the left part min..end and the right part sta..max are
		// sorted on their own.
		if (end > min) {
			sortRankings(min, end);
		}
		if (sta < max) {
			sortRankings(sta, max);
		}
	}

	public Sprite bombSprite;
	public Sprite[][] shotSprites;
	public Sprite burstSprite;
	public Sprite[] enemySprites;
	public Sprite hurtSprite;
	public Sprite[] itemSprites;
	public Sprite[] playerSprites;
	public Sprite[] superPlayerSprites;

}
