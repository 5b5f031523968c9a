/*
 * Runs a fixed-size game area inside a full-screen MIDP canvas and drives the game loop for the
 * active Screen. run() calls the screen's update, asks for a paint, and queues itself again with
 * callSerially. paint() measures the elapsed time and renders the screen. A scene change takes two
 * paints: the first draws a loading message and the second swaps screens. Key events become a
 * bitmask that both the screen and a 500 ms repeat timer read. The canvas also owns the save
 * record, the frame data reader, MIDI tracks and word wrapping.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores itself in the static instance field, and the layout and data reader are
 * static fields, so callers reach them through the class.
 */
public final class GameCanvas extends Canvas implements Runnable{
	// 画面
	private Screen screen;

	private GameMIDlet midlet;

	/**
	 * Holds the OR of getGameAction bits for every held key; release clears that key's bits, and a
	 * scene switch resets it to 0.
	 */
	public int keyState; // キー入力状態
	/**
	 * Set to the whole keyState on each press, and cleared after each rendered frame while
	 * keyRepeat is false, so a press is normally seen by one updateAndRender call.
	 */
	public int pressedKeys=0; // 前回のキー入力状態
	public boolean keyRepeat;	// キーが押せる状態か
	/**
	 * Counts milliseconds that keys have been held before keyRepeat turns on.
	 */
	private short repeatTimer=0; // パタパタ防止用タイマ

	// 終了指示
	public boolean exit;

	// 乱数発生器
	public Random random=new Random(System.currentTimeMillis());

	
	// データ格納用
	private RecordStore recordStore;			//レコードストア
	/**
	 * When the store is first created, this is replaced by the ID that addRecord returns.
	 */
	private int recordId=1;				//データ管理ID（基本１のみ）
	private byte[] recordData;		// セーブデータ


	// 一時停止
	private boolean paused = false;



	/**
	 * リソース管理
	 */
	// 時間管理
	private long lastTime;
	public boolean fullRedraw; // セットされると次のpaintで全再描画


	/**
	 * シーン遷移関係
	 */
	// シーン遷移待ち合わせ
	private boolean scenePending=false; 		// 遷移待機中か
	/**
	 * Scene ID and start value stored by requestScene and handed to createScene at the switch.
	 */
	private int pendingSceneId=0;
	private int pendingSceneStart=0;


	/**
	 * Set by the first paint after a request so the loading message gets shown; the next paint
	 * performs the switch.
	 */
	private boolean sceneLoading=false; // ステージロード実行中

 
	// サイズ情報
	public static int screenWidth; // 画面横幅
	public static int screenHeight; // 画面高さ

	/**
	 * These are computed in initSize to centre the fixed 128x160 game area on the real screen.
	 */
	public static int frameLeft; // フレーム左上X
	public static int frameTop; // フレーム左上Y
	public static int gameWidth; // フレーム幅
	public static int gameHeight; // フレーム高さ

	/**
	 * Replaced by each loadDataStream call; updateDataStream changes the existing reader in place.
	 */
	public static FrameAssembler dataReader;	//データ自身

	public static GameCanvas instance=null;

	// サウンド変数用
	public boolean soundOn=true; // サウンド有効フラグ
	/**
	 * One MIDI byte array per track, indexed by the ID passed to playTrack.
	 */
	private byte[][] soundData;	// サウンドデータ
	/**
	 * -1 means no player is prepared.
	 */
	private int currentTrack=-1;			// サウンド現在のID
	private Player player;			// プレイヤー構造体

	/**
	 * コンストラクタ
	 * @param m MIDlet構造体
	 */
	public GameCanvas(GameMIDlet m) {
		// MIDletをコピー
		midlet = m;
		// Set before the store and resources load, so those steps can already reach the canvas
		// statically.
		instance=this;

		// フルスクリーンモードに
		setFullScreenMode(true);

		// 保存状況のロード
		openStore();

		// サイズの取得
		initSize();
		
		//リソースロード
		loadResources();
		
		// 最初のシーンを読み込んで表示
		requestScene(0,0);
		// スレッドをスタートして実行は任せる
		new Thread(this).start();

		// 強制再描画
		requestRedraw();
	}


	/**
	 * シーン遷移予約
	 * @param sceneID シーンID
	 * @param start 開始位置
	 * @return 常に0
	 */
	public final int requestScene(int sceneID,int start){

		// Only records the request; paint performs the switch later, so screen code can call this
		// during its own update.
		pendingSceneId=sceneID;
		pendingSceneStart=start;
		scenePending=true;
		return 0;
	}
	/**
	 * The old screen is deactivated, exited and dropped before the new one is built, so both
	 * screens are never held at once.
	 */
	private final void switchScene() {
		// シーンの切り替え
		// キー入力をリセット
		keyState=0;
		// 画面非可視状態を通知(古い画面)
		if(screen!=null) {
			screen.setActive(false);
			screen.exit();
			screen=null;
			// GCを実行
			System.gc();
		}
		// 新しい画面を生成と表示
		screen=createScene(pendingSceneId,pendingSceneStart);
		screen.enter();
		scenePending=false;
		// 画面可視状態を通知（新しい画面）
		screen.setActive(true);
		sceneLoading=false;
	}
	/**
	 * Builds a MenuScreen for ID 0 and a BattleScreen for ID 1, passing start to the constructor;
	 * any other ID returns null.
	 */
	private final Screen createScene(int sceneID,int start){
		Screen newS=null;
		switch (sceneID) {
		case 0:
			newS=new MenuScreen(start);
			break;
		case 1:
			newS=new BattleScreen(start);
			break;
		default:
			break;
		}
		return newS;

	}


	/**
	 * オーバーライド関数
	 * @param keyCode キーコード
	 */
	public final int getGameAction(int keyCode) {

		// Number keys map to fixed bit patterns, and some include a direction bit. KEY_NUM2 gives
		// 0x4002, its own bit 0x2 plus the UP bit 0x4000, so it also acts as up. KEY_NUM5 gives
		// 0x10010, the same value as FIRE.
		int gameAction=0;
		// 通常のキーを判定
		if(keyCode==KEY_NUM0) {

			gameAction = 0x200;// 512
		} else if(keyCode==KEY_NUM1) {
			gameAction = 0x001;// 1
		} else if(keyCode==KEY_NUM2) {
			gameAction = 0x4002;// 16386
		} else if(keyCode==KEY_NUM3) {
			gameAction = 0x004;// 4
		} else if(keyCode==KEY_NUM4) {

			gameAction = 0x1008;// 4104
		} else if(keyCode==KEY_NUM5) {
			gameAction = 0x10010;// 65552
		} else if(keyCode==KEY_NUM6) {
			gameAction = 0x2020;// 8224
		} else if(keyCode==KEY_NUM7) {
			gameAction = 0x040;// 64
		} else if(keyCode==KEY_NUM8) {
			gameAction = 0x8080;// 32896
		} else if(keyCode==KEY_NUM9) {
			gameAction = 0x100;// 256
		} else if(keyCode==KEY_STAR) {
			gameAction = 0x30400;
		} else if(keyCode==KEY_POUND) {
			gameAction = 0x40800;
		} else if(keyCode==0) {
			gameAction = 0x30010;
		} else if(keyCode==0) {
			gameAction = 0x40800;
		}

        // ゲームアクションキーを判定
        try {
            // Canvas.getGameAction throws IllegalArgumentException for an invalid key code; the
            // catch keeps the number-key bits already chosen.
            switch (super.getGameAction(keyCode)) {
            case Canvas.UP    : gameAction |= 0x4000;break;
            case Canvas.DOWN  : gameAction |= 0x8000;break;
            case Canvas.LEFT  : gameAction |= 0x1000;break;
            case Canvas.RIGHT : gameAction |= 0x2000;break;
            case Canvas.FIRE  : gameAction |= 0x10010;break;
            default: 
			}
        } catch(Exception e) {
        }
        return gameAction;
	}
	
	/**
	 * スレッド運用関数
	 */
	public final void run(){

		// Runs one frame each call: the thread started by the constructor runs the first, and
		// callSerially queues the rest on the display's event thread. update always gets a fixed
		// 10 ms step.
		if(!exit){
			if(screen!=null){

				screen.update(10);
				screen.sleep(0);
			}

			// While the canvas is hidden, updates and re-queuing go on but nothing is painted.
			if(!paused){
				repaint();
				serviceRepaints();
			}
			// 再実行
			Display.getDisplay(midlet).callSerially(this);

		} else {
			// 終了要求が来ている場合はMIDletの破棄を要求する
			midlet.destroyApp(true);
		}
	}

	/**
	 * 描画
	 */
	protected final void paint(Graphics g){
		/**
		 * 時間計測
		 * ms単位
		 */
		long dt;
		// dt is the time from the end of the previous paint to now: 100 ms on the first paint, at
		// least 1 ms after that. For example, lastTime 1000 and ct 1016 give dt 16.
		long ct=System.currentTimeMillis();	//現在取得
		if(lastTime==0){							//未設定なら100
			dt=100;
		} else {

			dt=ct-lastTime;					//　時間差の計算

			if(dt==0){
				dt=1;
			}
		}
		// 小さいフォントを設定
		g.setFont(smallFont);
		// 再描画依頼なら背景を一度黒塗り
		if (fullRedraw) {
			// 黒塗り
			g.setColor(0);
			// Drawn before translate, so it covers the whole physical screen, not just the game
			// frame.
			g.fillRect(0, 0, screenWidth , screenHeight); // 黒塗り

			// 一度限りのフラグなので解除
			fullRedraw = false;
		}
		// フレーム位置を設定し、描画エリアを変更
		g.translate(frameLeft, frameTop);
		// From here, coordinates are relative to the game frame and drawing is clipped to 128x160.
		g.setClip(0, 0, gameWidth, gameHeight);
		// Game関連の描画
		if (!scenePending){

			// Exceptions from the screen are swallowed, so a failing frame does not stop later
			// paints.
			try {
				// 一定間隔でキーが押されたことにするタイマ処理をコール
				advanceRepeatTimer(dt);
				screen.updateAndRender(dt,g);
				// キーパッドが操作可能になった状態でなければ前回のキー入力は無効
				if (!keyRepeat) {
					pressedKeys = 0;// 前回の状態を消去
				}
			} catch (Exception e) {
			}
		} else {
			// The first pending paint only shows the loading message; the following paint does the
			// slow switch with that message already on screen.
			if (sceneLoading) {
				// ステージのロードを実行中であれば新しい画面へ遷移
				switchScene();
			} else {
				// ステージロードに時間がかかるため、一度画面を表示させてからロード
				sceneLoading = true;

				// ローディング画面の表示
				showLoading(g);
			}
		}

		// 描画エリアを戻す
		g.translate(-frameLeft, -frameTop);
		                         
		//時間保持
		lastTime=System.currentTimeMillis();
	}

	/**
	 * ロード中の画面表示
	 * paint中に呼ばれるので時間がかかってもOK
	 */
	private final void showLoading(Graphics g) {
		// 一応画面をクリア
		g.setColor(0);
		// The fill uses frame coordinates because paint has already translated the graphics.
		g.fillRect(0, 0, gameWidth, gameHeight);
		
		// 文字表示
		g.setColor(0xffffff);
		// Centred at (64, 80) in the 128x160 frame.
		g.drawString("Now loading", gameWidth >> 1, gameHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
	}

	/**
	 * 押下
	 */
	protected final void keyPressed(int keyCode){
		final int gameAction = getGameAction(keyCode);
		keyState |= gameAction;
		pressedKeys=keyState;
	}

	/**
	 * 解放
	 */
	protected final void keyReleased(int keyCode){
		final int gameAction = getGameAction(keyCode);
		// Clears every bit of this key's action. Actions share direction bits, so releasing 2 also
		// clears UP (0x4000) even if another key giving UP is held.
		keyState &= ~gameAction;
		// 解除すると押せる状態を無効へ
		keyRepeat=false;
		// Any release restarts the repeat delay for all keys.
		repeatTimer=0;

	}

	/**
	 * タイマー保持関数
	 * @param step_ms 経過時間(ms)
	 */
	protected final void advanceRepeatTimer(long step_ms) {
		// キーが押せる状態ならタイマはカウントしない
		if(keyState!=0){
			// Counts only while some key is held and repeat is not yet active. At 16 ms frames,
			// 500 ms takes about 32 frames. keyRepeat then stays true until a key is released.
			if (!keyRepeat) {
				repeatTimer += step_ms;
				if (repeatTimer >= 500) {
					repeatTimer = 0;
					// 時間が経過したので押した事にする
					keyRepeat = true;
				}
			}
		}
	}

	/**
	 * MIDletシステム変更時
	 */
	protected final void showNotify(){
		// paused only stops run from repainting.
		paused = false;
	}
	protected final void hideNotify(){
		paused = true;
	}

	/**
	 * データロード
	 * 要はパッケージ開く
	 */
	protected final static void loadDataStream(DataInputStream i)
	throws IOException {
		// 新しいパッケージを展開

		dataReader=new FrameAssembler(i);
	}
	/**
	 * データ更新
	 * 上書きのみでロード
	 */
	public final static void updateDataStream(DataInputStream i) {
		// Does nothing until loadDataStream has created the reader; IOException is ignored.
		if (dataReader != null) {
			try {
				// 新しいフレーム構造で上書きを行う
				dataReader.load(i );
			} catch (IOException e) {
			}
		}
	}

	/**
	 * データ取得
	 */
	public final static FrameAssembler getDataReader() {
		return dataReader;
	}
	
	
	/**
	 * 文字列を展開してロード
	 * @param id シリーズID
	 * @return 文字列の配列
	 * @throws IOException
	 */
	public final String[] loadStrings(int id) throws IOException{
		// Reads a short series count. For each series it reads a short count followed by that many
		// short text IDs. It then reads a short total and that many UTF strings. Only the text IDs
		// of series id are kept.
		final DataInputStream lang=new DataInputStream(getClass().getResourceAsStream("/v.l"));
		String texts[]=null;

		int seriesNum=lang.readShort();
		int[] textIds=null;
		for(int i=0;i<seriesNum;i++){
			int textNum=lang.readShort();
			if(i==id){
				textIds=new int[textNum];
				texts=new String[textNum];
			}
			for(int j=0;j<textNum;j++){
				final int textId=lang.readShort();
				if(i==id){
					textIds[j]=textId;
				}
			}
		}

		final int max=lang.readShort();
		// Strings are matched in file order and s1 moves only on a match, so IDs must be
		// ascending. For IDs {3,7}, string 3 goes to texts[0] and string 7 to texts[1], and
		// reading stops there.
		for(int i=0,s1=0,s2=texts.length;i<max&&s1<s2;i++){
			final String str=lang.readUTF();
			if(i==textIds[s1]){
				texts[s1]=str;
				s1++;
			}
		}
		lang.close();
		return texts;
	}


	/**
	 * The flag is consumed and cleared by the next paint.
	 */
	public final void requestRedraw() {
		if (fullRedraw == false) {
			fullRedraw = true;
		}
	}

	/*
	 * 画面サイズ計算
	 */
	private final void initSize() {
		screenWidth=getWidth();
		screenHeight=getHeight();

		gameWidth=128;
		gameHeight=160;
		// For example, a 176x208 screen gives frameLeft 24 and frameTop 24; a smaller screen gives
		// negative offsets.
		frameLeft = (screenWidth - gameWidth) >> 1;
		frameTop = (screenHeight - gameHeight) >> 1;
	}

	/**
	 * システムリソースのロード
	 */
	private void loadResources() {
		// ファイル読み込み処理
		DataInputStream i = null;
		DataInputStream i2 = null;
		i = new DataInputStream(this.getClass().getResourceAsStream(
		"/cs.i"));
		i2 = new DataInputStream(this.getClass().getResourceAsStream("/cs.s"));

		// Frame data loads before sounds, so an error there skips loadSounds and leaves soundData
		// unset; errors are not reported to the caller.
		try {

			loadDataStream(i);
			loadSounds(i2);

		} catch (IOException err) {
			return;
		} catch (OutOfMemoryError e) {
			return;
		} finally {
			try {
				i.close();
				i2.close();
			} catch (IOException err) {
			}
			// 上手くいってもいなくても再度ＧＣ呼び出し
			System.gc();
		}
	}
	/**
	 * フォントの設定
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
	Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * 複数行チェックwithワードラップ
	 */
	public final Vector wrapText(Font font, String src, int width) {
		// 文字列を分割して格納する
		Vector vec = new Vector();
		// Asks findLineBreak for a break index, cuts the line off, and repeats on the rest; -1
		// means the rest becomes the last line.
		StringBuffer srcBuf = new StringBuffer(src);
		while (srcBuf.length() > 0) {
			// フォントとwidthを渡して、幅内に収まる改行位置を取得
			int len = findLineBreak(font, srcBuf.toString(), width);
			if (len == -1) {
				vec.addElement(srcBuf.toString());
				break;
			}
			// その長さのデータを切り取る
			StringBuffer buf = new StringBuffer();

			// A newline break is left out of the line, while a space or last-fitting character at
			// len is kept at its end.
			if (srcBuf.charAt(len) == '\n') {

				char[] cArray = new char[len];
				srcBuf.getChars(0, len, cArray, 0);
				buf.append(cArray);
			} else {
				char[] cArray = new char[len + 1];
				srcBuf.getChars(0, len + 1, cArray, 0);
				buf.append(cArray);

			}
			// Deleting len+1 characters also drops the break character itself.
			srcBuf = srcBuf.delete(0, len + 1);

			// 一行ごとに追加
			vec.addElement(buf.toString());
		}
		return vec;
	}

	/**
	 * フォントを使って、指定幅内に収まる改行位置を計算
	 *
	 * @param font
	 *            フォント
	 * @param src
	 *            文字列
	 * @param width
	 *            幅
	 * @return 幅内に収まる改行位置（無い場合は-1）
	 */
	private int findLineBreak(Font font, String src, int width) {
		// Returns the index of the character that ends the line: a space or newline whose
		// preceding text fits width, or the last fitting index when no space is left. Spaces are
		// scanned forward, keeping the last one that fits.
		int lastBreakPos = -1;
		int pos = 0;
		int size = 0;
		while (lastBreakPos != src.length() - 1) {

			int spPos = src.indexOf(" ", lastBreakPos + 1);
			int lfPos = src.indexOf("\n", lastBreakPos + 1);

			// A newline before the next space, or with no space left, is used at once if the text
			// before it fits.
			if (((lfPos < spPos) && (lfPos >= 0)) || ((lfPos >= 0) && (spPos < 0))) {
				size = font.substringWidth(src, 0, lfPos);
				if (size <= width) {
					lastBreakPos = lfPos;
					break;
				}
			}
			// No spaces remain, so a prefix is grown one character at a time. If the whole rest
			// fits, pos-1 is its last index: "abc" gives pos 3 and returns 2. Otherwise the
			// earlier break is returned.
			if (spPos == -1) {

				pos = 0;
				do {
					pos++;
					size = font.substringWidth(src, 0, pos);
				} while (size < width && pos < src.length());
				if ((lastBreakPos != -1 && size > width) || (pos < src.length()))
					return lastBreakPos;
				else
					return pos - 1;
			}
			// 範囲内に収まっているか
			size = font.substringWidth(src, 0, spPos);
			// The text up to this space fits, so the space is remembered and the search goes on
			// past it.
			if (size <= width) {
				// 一旦スペースの位置を保存して再開
				lastBreakPos = spPos;
			} else {
				// 区切り位置が未決定の場合のみ、スペースまでの区間を後ろから詰めてサーチ
				int rspPos = 0;
				// Only when no break has been found yet: the first word is too wide, so the prefix
				// is shortened from the space until it is narrower than width, and the line breaks
				// inside the word.
				for (int i = 0; lastBreakPos == -1 && i < spPos; i++) {

					rspPos = spPos - i;
					size = font.substringWidth(src, 0, rspPos);
					if (size < width) {
						// 幅内に収まったらそこで終了
						return rspPos - 1;
					}
				}
				return lastBreakPos;
			}
		}

		return lastBreakPos;
	}

	/**
	 * 終了処理
	 */
	public final void shutdown() {

		closeStore();

	}

	/**
	 * DB操作
	 */

	/**
	 * データが無ければ生成し、あれば今のデータを読み込む
	 */
	public final void openStore() {
		// Opens or creates the store "save_cs". A new store gets one 16-byte record of four zero
		// ints; an existing one is read into recordData.
		try {
			// 無ければ新規作成
			recordStore = RecordStore.openRecordStore("save_cs", true);
			if (recordStore == null) {
				return;
			}
			// レコードがなければデータ生成
			if (recordStore.getNumRecords() == 0) {
				// 初期データを作り出す
				recordData = createEmptySave();
				// １レコード目に登録
				recordId = recordStore.addRecord(recordData, 0, recordData.length);

			} else {
				//　データを読み込む
				loadRecord();
			}
		} catch (RecordStoreException err) {
			return;
		}
	}

	public final void closeStore() {
		try {
			if (recordStore == null) {
				return;
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException err) {
			return;
		}
	}

	public final void saveRecord(byte[] data) {
		try {
			// Overwrites the single record; errors are ignored.
			recordStore.setRecord(recordId, data, 0, data.length);
		} catch (RecordStoreException err) {
			return;
		}
	}

	public final byte[] loadRecord() {
		try {
			// On failure, the previously cached recordData is returned.
			recordData = recordStore.getRecord(recordId);
		} catch (RecordStoreException err) {
		}
		return recordData;
	}

	public final byte[] createEmptySave() {
		byte[] buf = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DataOutputStream out = new DataOutputStream(baos);
		try {
			// int値4つを0で初期化
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			buf = baos.toByteArray();
			baos.flush();
			baos.close();
			out.close();
		} catch (IOException err) {
		}
		return buf;
	}


	/*
	 * サウンド部
	 */

	/**
	 * サウンドデータをストリームから読み取り
	 * @param i 入力ストリーム
	 * @throws IOException
	 */
	public final void loadSounds(DataInputStream i)throws IOException{

		// Format: a signed byte track count, then every track size as an int, then the payloads
		// back to back. Two tracks of 100 and 200 bytes make 9 header bytes followed by 300 data
		// bytes.
		int songNum = i.readByte();
		byte[][] sA = new byte[songNum][];
		for (int j = 0; j < songNum; j++) {
			int size = i.readInt();
			byte[] songBuf = new byte[size];
			sA[j] = songBuf;
		}
		for (int j = 0; j < songNum; j++) {
			i.readFully(sA[j]);
		}
		soundData = sA;
	}

	/**
	 * プレイヤーセット＆スタンバイ
	 * @param id サウンドID
	 */
	public final void playTrack(int id){
		// エラートラップ

		if(currentTrack!=id){
			// Only a different id rebuilds the player. realize and prefetch prepare it so that
			// startPlayback starts quickly. On failure, currentTrack stays -1 from releasePlayer.
			try {
		
				releasePlayer();

				player = null;
				// 新たに作成
				player = Manager.createPlayer(new ByteArrayInputStream(
						soundData[id]),"audio/midi");
				player.realize();
				player.prefetch();
				// IDをセット
				currentTrack = id;
				return;
			} catch (Exception err) {

			}
		}
	}

	/**
	 * プレイヤーリリース
	 */
	public final void releasePlayer() {
		// Stops before deallocating and closing, then clears the player and currentTrack.
		stopPlayer();
		if (player != null) {
			try {
				// メモリを開放
				player.deallocate();
				// プレイヤーを閉じる
				player.close();
			} catch (Exception err) {
				// エラーが出た場合は何もしない
			}
			player = null;
		}
		currentTrack = -1;

		// ガベージコレクションを実行
		System.gc();
	}

	/**
	 * プレイヤー停止
	 */
	public final void stopPlayer() {
		// プレイヤーが設定されているか
		if (player != null) {
			try {
				// 閉じられていない場合
				if (player.getState() != Player.CLOSED) {
					player.stop();
				}
			} catch (Exception err) {

			}
		}
	}
	/**
	 * 再生
	 * @param loop ループ再生するか
	 */
	public final void startPlayback(boolean loop) {
		// サウンドが無効の場合は何もしない
		if (soundOn == false) {
			return;
		}
		// 演奏を停止
		stopPlayer();
		// Restarts the prepared track from stopPlayer's state; a loop count of -1 repeats without
		// end. Any exception, including having no player, is ignored.
		try {
			if (loop == true) {
				// ループ可能に設定
				player.setLoopCount(-1);
			} else {
				// ループ回数を1回に設定
				player.setLoopCount(1);
			}
			// 演奏を開始
			player.start();
		} catch (Exception er) {

		}
	}

	/**
	 * 終了
	 */
	public final void quitGame(){
		fullRedraw=false;
		// Ends the MIDlet directly; unlike exit, this does not go through destroyApp.
		midlet.notifyDestroyed();
	}

	/**
	 * サウンドモード切り替え
	 */
	public final void toggleSound(){
		// Only affects later startPlayback calls; a track that is already playing keeps playing.
		soundOn = !soundOn;

	}

	public static final void drawText(Graphics g2,String txt,int x,int y,int anchor,boolean ui){
		g2.drawString(txt,x,y,anchor);
	}


}
