/*
 * Runs a tile-map role-playing game on a com.nttdocomo.ui Canvas. start() launches a thread whose
 * run() loop advances one state step per frame and then calls paint() directly. app_status picks
 * the phase (loading, title, start menu, game, end), and process_status holds the step inside that
 * phase, so the same number means different things in each phase. Loading reads text resources one
 * file per frame into the maps, event table, enemy, item and magic lists and the player formulas,
 * and the start menu can then restore a scratchpad save. In play, walk() scrolls the map chip by
 * chip and touch() or enter() start event scripts; parseFunction turns these into script codes
 * that script() and execFunction run, spreading messages, choices, battles, images, video and
 * flashes over frames through each context's status and stage.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.ImageMap;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.VisualPresenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Implements Runnable so that start() can run this canvas's own loop on a new Thread; each pass of
 * run() calls one step method and then paint().
 */
public class m11RPGid_MainCanvas extends Canvas implements java.lang.Runnable {
    // キー状態保持クラス
    private m11RPGid_KeyStatusHolder _key;
    // アプリ用スレッド
    private Thread thread;

    // アプリ状態定義
    private int app_status;
    /**
     * Values for app_status. run() dispatches on it to one step method per frame and paint()
     * chooses what to draw from it; NONE, DEMO, END and CLOSING have no step method in run().
     */
    private final int APPSTATE_NONE = 0;
    private final int APPSTATE_DEMO= 1;
    private final int APPSTATE_LOADING = 2;
    private final int APPSTATE_TITLE = 3;
    private final int APPSTATE_START = 4;
    private final int APPSTATE_GAME = 5;
    private final int APPSTATE_END = 6;
    private final int APPSTATE_CLOSING = 7;

    // タイトル状態定義
    private final int TITLESTATE_LOADING = 1;
    /**
     * TITLESTATE_LOADING shares the value 1 with LOADINGSTATE_CONFIG, STARTSTATE_INIT and
     * GAMESTATE_WALK, so a process_status value has meaning only together with the current
     * app_status, and each phase change in this class sets both.
     */
    private final int TITLESTATE_SHOW = 2;

    // スタート状態定義
    private final int STARTSTATE_INIT = 1;
    /**
     * Start menu steps: INIT checks the save, MENU waits on startDlg, START and LOAD prepare a new
     * or restored game, and DONE builds the map view and hands process_status over to a GAMESTATE
     * value.
     */
    private final int STARTSTATE_MENU = 2;
    private final int STARTSTATE_START = 3;
    private final int STARTSTATE_LOAD = 4;
    private final int STARTSTATE_DONE = 5;

    // ゲーム状態定義
    private final int GAMESTATE_NONE = 0;
    /**
     * Sub-states of APPSTATE_GAME read by game() and paint(): WALK moves the player, SCRIPT runs
     * scriptContext, and COMMAND runs the field menu in command().
     */
    private final int GAMESTATE_WALK = 1;
    private final int GAMESTATE_SCRIPT = 2;
    private final int GAMESTATE_COMMAND = 3;

    // ゲーム用進行状態
    private int process_status;

    // ゲームデータ読み込み状態定義
    private final int LOADINGSTATE_CONFIG = 1;
    /**
     * load() goes through these one per frame in numeric order, except that the map step jumps
     * straight to LOADINGSTATE_EVENT because loadMap fills the event maps as well as the chip
     * maps.
     */
    private final int LOADINGSTATE_MAPLIST = 2;
    private final int LOADINGSTATE_MAP = 3;
    private final int LOADINGSTATE_EVENTMAP = 4;
    private final int LOADINGSTATE_EVENT = 5;
    private final int LOADINGSTATE_ENEMY = 6;
    private final int LOADINGSTATE_ITEM = 7;
    private final int LOADINGSTATE_MAGIC = 8;
    private final int LOADINGSTATE_PLAYERSTATUS = 9;
    private final int LOADINGSTATE_IMAGE = 10;
    private final int LOADINGSTATE_START = 11;

    // スクリプト状態定義
    private final int SCRIPTSTATE_NONE = 0;
    /**
     * Values of a script context's status: CODELOAD runs the code at pos through execFunction,
     * CODEEXEC gives a code that spans frames one more frame of its stage handling, and CODEEXIT
     * moves pos on to the next code.
     */
    private final int SCRIPTSTATE_CODELOAD = 1;
    private final int SCRIPTSTATE_CODEEXEC = 2;
    private final int SCRIPTSTATE_CODEEXIT = 3;

    // スクリプトコード実行詳細定義
    private final int SCRIPTCODESTAGE_NONE = 0;
    // 画像表示
    private final int SCRIPTCODESTAGE_IMAGE_LOADING = 1;
    /**
     * Stages of the image code: LOADED waits for keys to be released and centers the picture, VIEW
     * shows it until a key is pressed, and EXIT waits for release before freeing it.
     */
    private final int SCRIPTCODESTAGE_IMAGE_LOADED = 2;
    private final int SCRIPTCODESTAGE_IMAGE_VIEW = 3;
    private final int SCRIPTCODESTAGE_IMAGE_EXIT = 4;
    // バトル
    private final int SCRIPTCODESTAGE_BATTLE_START = 5;
    /**
     * In the battle stages, each name ending in _IN waits for getTrigger() to report 0 before
     * acting, so the key press that closed the previous window cannot also answer the next one;
     * the matching stage without _IN then waits on a window or dialog.
     */
    private final int SCRIPTCODESTAGE_BATTLE_COMMAND_IN = 6;
    private final int SCRIPTCODESTAGE_BATTLE_COMMAND = 7;
    private final int SCRIPTCODESTAGE_BATTLE_PLAYERATTACK_IN = 8;
    private final int SCRIPTCODESTAGE_BATTLE_PLAYERATTACK = 9;
    private final int SCRIPTCODESTAGE_BATTLE_ENEMYATTACK_IN = 10;
    private final int SCRIPTCODESTAGE_BATTLE_ENEMYATTACK = 11;
    private final int SCRIPTCODESTAGE_BATTLE_WIN_IN = 12;
    private final int SCRIPTCODESTAGE_BATTLE_WIN = 13;
    private final int SCRIPTCODESTAGE_BATTLE_LOSE_IN = 14;
    private final int SCRIPTCODESTAGE_BATTLE_LOSE = 15;
    private final int SCRIPTCODESTAGE_BATTLE_ESCAPE_IN = 16;
    private final int SCRIPTCODESTAGE_BATTLE_ESCAPE = 17;
    private final int SCRIPTCODESTAGE_BATTLE_EXIT = 18;
    private final int SCRIPTCODESTAGE_BATTLE_ITEMMENU = 19;
    private final int SCRIPTCODESTAGE_BATTLE_ITEMMENU_DONE = 20;
    private final int SCRIPTCODESTAGE_BATTLE_MAGICMENU = 21;
    private final int SCRIPTCODESTAGE_BATTLE_MAGICMENU_DONE = 22;
    private final int SCRIPTCODESTAGE_BATTLE_MAGICMENU_EXIT = 23;
    private final int SCRIPTCODESTAGE_BATTLE_MAGICMENU_QUIT = 24;
    // 画面効果
    private final int SCRIPTCODESTAGE_FLASH_IN = 25;
    /**
     * FLASH_IN computes one half blend of the captured screen with the flash color, FLASH fades
     * that blend over ten frames, and FLASH_OUT restores the frame time and ends the code.
     */
    private final int SCRIPTCODESTAGE_FLASH = 26;
    private final int SCRIPTCODESTAGE_FLASH_OUT = 27;
    // メッセージ
    private final int SCRIPTCODESTAGE_MESSAGE_VIEW = 28;
    /**
     * MESSAGE_VIEW lets scriptMeswin handle keys until it reports done; MESSAGE_EXIT then waits
     * for keys to be released before the script moves on.
     */
    private final int SCRIPTCODESTAGE_MESSAGE_EXIT = 29;
    // ビデオ
    private final int SCRIPTCODESTAGE_VIDEO_VIEW_IN = 30;
    /**
     * VIEW_IN starts playback once keys are released, VIEW plays until Select is pressed, and EXIT
     * stops and frees the clip once keys are released.
     */
    private final int SCRIPTCODESTAGE_VIDEO_VIEW = 31;
    private final int SCRIPTCODESTAGE_VIDEO_EXIT = 32;

    // スクリプト終了状態定義
    private final int SCRIPTRESULT_SCRIPTEXEC = 1;
    /**
     * Results of one script() call: SCRIPTEXEC makes game() call again within the same frame,
     * SCRIPTBREAK ends script work for this frame, and SCRIPTEXIT means the context has run out or
     * the game has ended.
     */
    private final int SCRIPTRESULT_SCRIPTBREAK = 2;
    private final int SCRIPTRESULT_SCRIPTEXIT = 3;

    // コマンド状態定義
    private int command_status;
    /**
     * States of command(), read only while process_status is GAMESTATE_COMMAND; paint() also uses
     * command_status to decide which menu windows to draw.
     */
    private final int COMMANDSTATE_NONE = 0;
    private final int COMMANDSTATE_INIT = 1;
    private final int COMMANDSTATE_COMMANDMENU_IN = 2;
    private final int COMMANDSTATE_COMMANDMENU = 3;
    private final int COMMANDSTATE_ITEMMENU_INIT = 4;
    private final int COMMANDSTATE_ITEMMENU = 5;
    private final int COMMANDSTATE_ITEMSELECT_INIT = 6;
    private final int COMMANDSTATE_ITEMSELECT = 7;
    private final int COMMANDSTATE_ITEM_DONE_IN = 8;
    private final int COMMANDSTATE_ITEM_DONE = 9;
    private final int COMMANDSTATE_MAGICMENU = 10;
    private final int COMMANDSTATE_MAGIC_DONE_IN = 11;
    private final int COMMANDSTATE_MAGIC_DONE = 12;
    private final int COMMANDSTATE_STATUS_INIT = 13;
    private final int COMMANDSTATE_STATUS_VIEW = 14;
    private final int COMMANDSTATE_SAVE_EXEC = 15;
    private final int COMMANDSTATE_SAVE_DONE = 16;

    // ゲームデータ
    m11RPGid_GameData m11RPGid_game = new m11RPGid_GameData();
    // ゲーム状態データ
    m11RPGid_GameStatus m11RPGid_status = new m11RPGid_GameStatus();

    // スクリプト用ウィンドウ
    private m11RPGid_MessageWindow scriptMeswin;
    // スクリプト用選択ダイアログ
    private m11RPGid_SelectDialog scriptSelectDlg;
    // スタートメニューダイアログ
    private m11RPGid_SelectDialog startDlg = new m11RPGid_SelectDialog();
    // コマンドメニューダイアログ
    private m11RPGid_SelectDialog commandDlg = new m11RPGid_SelectDialog();

    // フラッシュ
    private int flash_r;  // 赤色成分
    /**
     * Flash color components, each 0 to 255, taken from the hex argument of the flash code in
     * execFunction.
     */
    private int flash_g;  // 緑色成分
    private int flash_b;  // 青色成分
    /**
     * Both buffers hold mapview_width * mapview_height pixels row by row; the source is captured
     * from the screen when the flash starts, and the work buffer is what paint() copies to the
     * screen while the flash runs.
     */
    private int flash_src_buf[]; // フラッシュ前画面データバッファ
    private int flash_work_buf[]; // フラッシュ後画面データバッファ
    /**
     * Fade frames done so far, counted from 0 up to 10 in the FLASH stage.
     */
    private int flash_count;

    // 画面切り替え時の暗転カウンタ
    private int move_black_count = 0;

    // プレイヤステータス関数
    private String mhp_base_function = null;
    /**
     * These five hold expression text from playerstatus.dat that updateStatus evaluates through
     * getValue with no script context; an entry that was never read stays null and evaluates to 0.
     */
    private String mmp_base_function = null;
    private String at_base_function = null;
    private String def_base_function = null;
    private String mf_base_function = null;

    // バトル関数
    private String battle_player_attack = null;
    /**
     * Attack damage expressions, evaluated afresh on each player or enemy attack with no script
     * context, so getLocalVar inside them yields 0.
     */
    private String battle_enemy_attack = null;

    // ゲームデータ全体に関わるデータ
    private Random rand;
    /**
     * Target length of one run() loop pass in milliseconds; the flash code lowers it to 20 during
     * the fade and sets it back to 30 afterwards.
     */
    private volatile int frame_ms = 30;
    /**
     * Font for the HP, MP and EXP line under the map, set when the game view is first built.
     */
    private Font status_font;
    /**
     * Volume used at start and restored by processEvent when sound is switched back on.
     */
    private int default_volume = 70;

    // BGMプレイヤ
    private m11RPGid_BGMPlayer bgmPlayer;

    // ビデオ再生クラス
    private VisualPresenter videoPlayer;
    /**
     * Clip shown by videoPlayer; it is released with unuse() and dispose() when playback ends or
     * cannot start.
     */
    private MediaImage videoClip;

    // ゲームデータ読み込み用変数
    private String game_id;    // ゲームID
    private String game_ver;   // ゲームバージョン
    private String save_ver;   // セーブデータバージョン
    private int chip_width;    // チップ幅
    private int chip_height;   // チップ高さ
    /**
     * Set in loadConfig so that the map view is centered horizontally on the canvas; draw_y stays
     * 0, putting the view at the top with the status line below it.
     */
    private int draw_x;        // 描画位置Ｘ
    private int draw_y;        // 描画位置Ｙ
    /**
     * Center of the map view, used to place the title and ending pictures.
     */
    private int view_center_x; // 画面中心Ｘ座標
    private int view_center_y; // 画面中心Ｙ座標
    private int view_cols;     // 画面列数
    private int view_rows;     // 画面行数
    /**
     * Half the view size in chips, rounded down; the ImageMap window starts this many chips to the
     * left of and above the player.
     */
    private int view_range_x;  // Ｘ方向可視範囲
    private int view_range_y;  // Ｙ方向可視範囲
    /**
     * Pixels scrolled in the current step, raised by 2 each frame and reset to 0 when the step
     * completes.
     */
    private int scroll_pos;    // スクロール位置（ピクセル）
    /**
     * Map cell used as the center of the ImageMap window; during a left or up step it is one cell
     * behind the player, so the extra row or column lies on the side the map scrolls in from.
     */
    private int v_x;           // 現在の表示基準Ｘ座標
    private int v_y;           // 現在の表示基準Ｙ座標
    private int mapview_width; // マップ画面描画幅
    private int mapview_height;// マップ画面描画高さ
    /**
     * Pixel position of the player sprite, fixed at view column view_cols/2 and row view_rows/2
     * because the map scrolls around the player.
     */
    private int chr_x;         // キャラクタ表示Ｘ座標
    private int chr_y;         // キャラクタ表示Ｙ座標
    /**
     * One more than view_cols or view_rows during a horizontal or vertical step, so the cell that
     * scrolls into view is already drawn.
     */
    private int v_cols;        // 現在の表示列数
    private int v_rows;        // 現在の表示行数
    /**
     * Extra draw offset of the ImageMap: minus one chip while stepping left or up, since the
     * window then starts one cell earlier, and 0 otherwise.
     */
    private int sx;            // 画面描画オフセットＸ
    private int sy;            // 画面描画オフセットＹ
    /**
     * Unit direction of the current step; paint() subtracts dx * scroll_pos and dy * scroll_pos
     * from the map position to slide it.
     */
    private int dx;            // 移動方向判定用Ｘベクトル
    private int dy;            // 移動方向判定用Ｙベクトル

    /**
     * Context that game() runs in GAMESTATE_SCRIPT; item use in battle creates a child context
     * whose caller_context points back to the battle, and game() returns to the caller when the
     * child exits.
     */
    private m11RPGid_ScriptContext scriptContext;

    // スクロール状態
    private int scroll_state;
    // スクロール方向
    private int scroll_dir;
    // イベント配列
    private m11RPGid_EventItem eventList[];
    /**
     * Event whose script was last started from the map or at game start.
     */
    private m11RPGid_EventItem exec_event;

    // チップ画像ファイル名
    private String chip_image_file;
    // キャラクタ画像ファイル名
    private String char_image_file;
    /**
     * Shared by the title screen, the image script code and the ending screen; scriptMImage is the
     * media object it is taken from.
     */
    private Image scriptImage;
    private MediaImage scriptMImage;
    /**
     * Picture of the enemy in the current battle, taken from enemyImageList and cleared when the
     * battle ends.
     */
    private Image enemyImage;
    // チップ画像
    private Image[] chipImageList;
    /**
     * Tile renderer over the current map's chip array, rebuilt when the game view starts and when
     * move() changes map; its window is moved with each step.
     */
    private ImageMap imap;
    // キャラクタ画像
    private Image evchrImage;
    /**
     * Kept in use for the whole game because evchrImage, the sprite sheet for the player and event
     * characters, is taken from it.
     */
    private MediaImage evchrMImage;
    // 敵画像
    private Image[] enemyImageList;
    /**
     * Indexed like m11RPGid_game.enemyList, so a battle with enemy n takes its picture from the
     * same position.
     */
    private MediaImage[] enemyMImageList;
    // アイテム定義リスト
    private m11RPGid_PlayerItem[] playerItemList = new m11RPGid_PlayerItem[8];
    // アイテムダイアログ
    m11RPGid_ItemDialog itemDlg = new m11RPGid_ItemDialog();
    // コマンドメッセージウィンドウ
    m11RPGid_MessageWindow commandMessage = new m11RPGid_MessageWindow();
    // 魔法メニュー
    m11RPGid_SelectDialog magicDlg = new m11RPGid_SelectDialog();

    /**
     * Enemy of the current battle, a new object built from an enemyList entry, to which battle
     * damage is applied; paint() draws the enemy while this is not null.
     */
    private m11RPGid_Enemy event_enemy;

    /**
     * Index into eventList of the event to run when a new game begins, read from start.dat; -1
     * means the game starts by walking.
     */
    private int start_event;

    /**
     * Resource name of the title picture from config.dat; null skips the title screen.
     */
    private String titleImage;
    /**
     * Music name for the title, without the .mid suffix that title() appends.
     */
    private String titleMusic;

    /**
     * Top-left corner of the picture shown by the image script code, computed when its view stage
     * begins.
     */
    int script_image_x;
    int script_image_y;

    /**
     * Creates the random source used by the rand() script function; everything else is prepared by
     * init().
     */
    public m11RPGid_MainCanvas() {
        this.rand = new Random();
    }

    /**
     * Must run before start(): it builds the key holder, the event table and game variables, the
     * script windows and the BGM player that the loading and game steps use.
     */
    public void init() {
        this._key = new m11RPGid_KeyStatusHolder(this);
        // 0xff slots, so events numbered 0 to 254 can be registered, while the map's event codes
        // reach only 0 to 63.
        eventList = new m11RPGid_EventItem[0xff];
        // 100 game variables, matching the 0 to 99 range that getVar and setVar check and the list
        // the save command writes.
        m11RPGid_status.varList = new int[100];

       scriptMeswin = new m11RPGid_MessageWindow();
       scriptSelectDlg = new m11RPGid_SelectDialog();

        bgmPlayer = new m11RPGid_BGMPlayer();
        m11RPGid_status.volume = default_volume;
        // Sets the player to the starting volume before any music plays.
        bgmPlayer.setVolume(m11RPGid_status.volume);
    }

    /**
     * Sets the first loading step before the thread starts, so the first pass of run() loads
     * config.dat.
     */
    public void start() {
        app_status = APPSTATE_LOADING;
        process_status = LOADINGSTATE_CONFIG;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Each pass runs one step of the current phase, draws the frame and sleeps out the rest of
     * frame_ms; the loop breaks when app_status is APPSTATE_CLOSING.
     */
    public void run() {
        long start_time = 0;
        long end_time = 0;
        int wait_time = 0;

        while(true) {
            if(app_status == APPSTATE_CLOSING) {
                break;
            }
            start_time = System.currentTimeMillis();

            switch(app_status) {
            case APPSTATE_NONE:
            case APPSTATE_DEMO:
                break;
            case APPSTATE_LOADING:
                this.load();
                break;
            case APPSTATE_TITLE:
                this.title();
                break;
            case APPSTATE_START:
                this.startMenu();
                break;
            case APPSTATE_GAME:
                this.game();
                break;
            case APPSTATE_END:
                break;
            case APPSTATE_CLOSING:
                break;
            }
            // Draws straight onto the canvas Graphics from this thread, so each frame is drawn
            // right after its state step.
            paint(getGraphics());

            end_time = System.currentTimeMillis() - start_time;
            // For example, with frame_ms 30 and 12 ms of work, the thread sleeps 18 ms. A slower
            // frame, or a negative time from a clock going back, sleeps the 1 ms minimum.
            wait_time = 0;
            // The 5 ms margin gives a cut-off: at frame_ms 30, 24 ms of work still sleeps 6 ms,
            // but 25 ms or more sleeps just the 1 ms minimum.
            if (end_time >= 0 && end_time < frame_ms - 5) {
                wait_time = (int)(frame_ms - end_time);
            }

            if (wait_time < 1) {
                wait_time = 1;
            }

            // An interrupted or failed sleep is ignored and the next frame starts at once.
            try {
                Thread.sleep(wait_time);
            } catch (Exception e) {
            }
        }
    }

    // ロード
    private boolean load() {
        // Each call performs one loading step and moves process_status on, so run() draws a frame
        // between files; the result is always false.
        byte[] binary_data = null;

        switch(process_status) {
        // ゲーム設定
        case LOADINGSTATE_CONFIG:
            binary_data = getResourceData("config.dat");
            // The resource bytes are decoded as UTF-8 text by getStringFromUTF8 before parsing.
            loadConfig(getStringFromUTF8(binary_data));
            process_status = LOADINGSTATE_MAPLIST;
            break;
        // マップ位置リスト
        case LOADINGSTATE_MAPLIST:
            binary_data = getResourceData("maplist.dat");
            loadMapList(getStringFromUTF8(binary_data));
            process_status = LOADINGSTATE_MAP;
            break;
        // マップ
        case LOADINGSTATE_MAP:
            // Reads the chip and event map files named by the map list, so it has to follow
            // LOADINGSTATE_MAPLIST.
            loadMap();
            process_status = LOADINGSTATE_EVENT;
            break;
        // イベント
        case LOADINGSTATE_EVENT:
            binary_data = getResourceData("event.dat");
            loadEvent(getStringFromUTF8(binary_data));
            process_status = LOADINGSTATE_ENEMY;
            break;
        // 敵
        case LOADINGSTATE_ENEMY:
            binary_data = getResourceData("enemy.dat");
            loadEnemy(getStringFromUTF8(binary_data));
            process_status = LOADINGSTATE_ITEM;
            break;
        // アイテム
        case LOADINGSTATE_ITEM:
            binary_data = getResourceData("playeritem.dat");
            loadPlayerItem(getStringFromUTF8(binary_data));
            process_status = LOADINGSTATE_MAGIC;
            break;
        // 魔法
        case LOADINGSTATE_MAGIC:
            binary_data = getResourceData("magiclist.dat");
            loadMagicList(getStringFromUTF8(binary_data));
            process_status = LOADINGSTATE_PLAYERSTATUS;
            break;
        // プレイヤ
        case LOADINGSTATE_PLAYERSTATUS:
            binary_data = getResourceData("playerstatus.dat");
            loadPlayerStatus(getStringFromUTF8(binary_data));
            process_status = LOADINGSTATE_IMAGE;
            break;
        // 画像
        case LOADINGSTATE_IMAGE:
            // Needs the enemy list loaded first, because one picture is read per enemy.
            loadImage();
            process_status = LOADINGSTATE_START;
            break;
        // ゲームスタート
        case LOADINGSTATE_START:
            binary_data = getResourceData("start.dat");
            loadStart(getStringFromUTF8(binary_data));
            // Loading ends here: start.dat places the player and the phase moves to the first
            // title step.
            app_status = APPSTATE_TITLE;
            process_status = TITLESTATE_LOADING;
            break;
        }
        return false;
    }

    // タイトル
    private void title() {
        // Two steps: load the title picture and music, then wait for Select; without a title
        // picture the game goes straight to the start menu.
        switch(process_status) {
        // 画像・音楽データ読み込み処理
        case TITLESTATE_LOADING:
            // Acts once keys are released, so a key still held does not carry into the title
            // screen.
            if(_key.getTrigger() == 0) {
                // タイトル画像読み込み
                byte[] binary_data = null;

                scriptMImage = null;

                if(titleImage != null) {
                    binary_data = getResourceData(titleImage);
                    scriptMImage = MediaManager.getImage(binary_data);
                    try {
                        // A picture that cannot be put into use is dropped, which takes the branch
                        // that skips the title.
                        scriptMImage.use();
                    } catch(Exception e) {
                        scriptMImage = null;
                    }
                }
                if(scriptMImage != null) {
                    scriptImage = scriptMImage.getImage();
                    process_status = TITLESTATE_SHOW;
                    if(titleMusic != null) {
                        // Plays with false as the second argument, where map music passes true.
                        binary_data = getResourceData(titleMusic + ".mid");
                        bgmPlayer.playBGM(binary_data, false);
                    }
                } else {
                    // タイトル画像が無い場合はそのままタイトル画面をスキップ
                    app_status = APPSTATE_START;
                    process_status = STARTSTATE_INIT;
                }
            }
            break;
        // タイトル表示
        case TITLESTATE_SHOW:
            // Select leaves the title. The image and music are released before the start menu.
            if(_key.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_SELECT) {
                // The media object is released with unuse() before dispose(), and both references
                // are cleared so the image and end codes later start from null.
                scriptMImage.unuse();
                scriptMImage.dispose();
                scriptImage.dispose();

                scriptMImage = null;
                scriptImage = null;

                bgmPlayer.stop();

                app_status = APPSTATE_START;
                process_status = STARTSTATE_INIT;
            }
            break;
        }
    }

    // スタートメニュー
    private void startMenu() {
       // Reads the scratchpad save once to decide whether to offer continuing, then either starts
       // a new game or loads the save, and finally sets up the map view for play.
       InputStream save_stream;
        DataInputStream dis;
        String load_data_string = null;

        switch(process_status) {
        // セーブデータチェック（あれば"続きから”を選択可能にする）
        case STARTSTATE_INIT:
            if(_key.getTrigger() == 0) {
                // セーブのロード処理
                int check_code = 0;
                String[] lines = null;

                save_stream = null;
                try {
                    // The save sits at the start of scratchpad 0; if it cannot be opened,
                    // check_code stays 0 and no continue option appears.
                    save_stream = Connector.openInputStream("scratchpad:///0");
                } catch(Exception e) {
                    // エラー処理
                }
                if (save_stream != null) {
                    dis = new DataInputStream(save_stream);
                    try {
                        // The save holds one marker byte, 123 as written by the save command,
                        // followed by a writeUTF string of key=value lines.
                        check_code = dis.read();
                        load_data_string = dis.readUTF();
                    } catch(Exception e) {
                        // エラー処理
                        load_data_string = null;
                        check_code = 0;
                    }
                    // ストリームクローズ
                    try {
                        dis.close();
                    } catch(Exception e) {};
                    try {
                        save_stream.close();
                    } catch(Exception e) {};

                    dis = null;
                    save_stream = null;
                }
                if(load_data_string == null) {
                    check_code = 0;
                }
                // セーブデータチェック＆データロード処理
                if(check_code == 123) {
                    // check_code is rebuilt from the text: a gameID match sets it to 100, a
                    // saveVer match adds 13 and formatVer 1 adds 10, so a save passing each check
                    // once reaches 123 again. Because the gameID test assigns instead of adding, a
                    // gameID line after the others would discard their points; the save command
                    // writes gameID first.
                    check_code = 0;
                    // CR becomes LF, so a CRLF ending turns into an extra empty line, which fails
                    // the two-part test below and is skipped.
                    lines = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(load_data_string, "\r", "\n"), "\n");
                    for(int i = 0; i < lines.length; i++) {
                        String[] items = m11RPGid_StringUtl.split(lines[i], "=");
                        if(items == null || items.length != 2) {
                            continue;
                        }

                        if(items[0].equals("gameID")) {
                            // An empty saved value matches only when config.dat also gave no
                            // gameID; otherwise the two strings must be equal.
                            if(items[1] == null || items[1].length() < 1) {
                                if(game_id == null) {
                                    check_code = 100;
                                }
                            } else if(game_id != null && items[1].equals(game_id)) {
                                check_code = 100;
                            }
                        }
                        if(items[0].equals("saveVer")) {
                            if(items[1] == null || items[1].length() < 1) {
                                if(save_ver == null) {
                                    check_code += 13;
                                }
                            } else if(save_ver != null && items[1].equals(save_ver)) {
                                check_code += 13;
                            }
                        }
                        if(items[0].equals("formatVer")) {
                            // Format version 1 is the one the save command writes.
                            if(items[1] == null || items[1].equals("1")) {
                                check_code += 10;
                            }
                        }
                    }
                }
                // With a valid save the menu offers a new game and continuing, preselecting
                // continue; otherwise the game starts new without asking.
                if(check_code == 123) {
                    startDlg.reset();
                    String[] dlg_items = new String[2];
                    dlg_items[0] = "最初から";
                    dlg_items[1] = "続きから";
                    startDlg.setItems(dlg_items);
                    startDlg.setIndex(1);

                    // Centered within a map-view-sized area measured from the canvas origin.
                    int x = (mapview_width - startDlg.getWidth()) / 2;
                    int y = (mapview_height - startDlg.getHeight()) / 2;
                    startDlg.setPos(x, y);
                    startDlg.show();

                    process_status = STARTSTATE_MENU;
                } else {
                    process_status = STARTSTATE_START;
                }
            }
            break;
        // メニュー処理
        case STARTSTATE_MENU:
            // process() returns true once a choice is made; index 0 is a new game and 1 is
            // continuing.
            if(startDlg.process(_key) == true) {
                switch(startDlg.getIndex()) {
                case 0:
                    process_status = STARTSTATE_START;
                    break;
                case 1:
                    process_status = STARTSTATE_LOAD;
                    break;
                }
            }
            break;
        // ゲームスタート
        case STARTSTATE_START:
            // プレイヤステータス算出
            updateStatus();

            // プレイヤステータス初期化（通常時にはHP/MPを最大でゲーム開始時に回復
            m11RPGid_status.status.hp = m11RPGid_status.status.mhp;
            // Runs after updateStatus, so mhp and mmp already hold the values computed from the
            // formulas.
            m11RPGid_status.status.mp = m11RPGid_status.status.mmp;

            process_status = STARTSTATE_DONE;
            break;
        // ゲームロード
        case STARTSTATE_LOAD:
            // セーブのロード処理
            load_data_string = null;

            save_stream = null;
            try {
                // The save is read again here; its validity was checked in STARTSTATE_INIT.
                save_stream = Connector.openInputStream("scratchpad:///0");
            } catch(Exception e) {
                // エラー処理
            }
            if (save_stream != null) {
                dis = new DataInputStream(save_stream);
                try {
                    // Skips the marker byte before reading the text.
                    dis.read();
                    load_data_string = dis.readUTF();
                } catch(Exception e) {
                    // エラー処理
                    load_data_string = null;
                }
                // ストリームクローズ
                try {
                    dis.close();
                } catch(Exception e) {};
                try {
                    save_stream.close();
                } catch(Exception e) {};

                dis = null;
                save_stream = null;
            }
            // ロード処理
            if(load_data_string == null) {
                // Without readable save text, the game starts new.
                process_status = STARTSTATE_START;
                break;
            }
            String[] lines = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(load_data_string, "\r", "\n"), "\n");
            for(int i = 0; i < lines.length; i++) {
                String[] items = m11RPGid_StringUtl.split(lines[i], "=");
                if(items == null || items.length != 2) {
                    continue;
                }

                if(items[0].equals("status")) {
                    // The status line is handed to the status object's own parser.
                    m11RPGid_status.setStatusData(items[1]);
                }
                if(items[0].equals("item")) {
                    String[] list = m11RPGid_StringUtl.split(items[1], "\t");

                    for(int j = 0; list != null && j < list.length; j++) {
                        String[] item = m11RPGid_StringUtl.split(list[j], ",");

                        // Each tab-separated entry is number,uses,equipped, where equipped 1 means
                        // worn; an entry number outside 0 to 7 is skipped below.
                        int item_no = Integer.parseInt(item[0]);
                        int use_num = Integer.parseInt(item[1]);
                        boolean equip = false;
                        if(Integer.parseInt(item[2]) == 1) {
                            equip = true;
                        }

                        if(item_no >= 0 && item_no < playerItemList.length) {
                            // A new item is built from the loaded template and then given the
                            // saved use count, so its other fields come from playeritem.dat.
                            m11RPGid_PlayerItem new_item = new m11RPGid_PlayerItem(playerItemList[item_no]);

                            new_item.useNum = use_num;
                            m11RPGid_status.itemHolder.addItem(new_item);
                            m11RPGid_status.itemHolder.setEquip(new_item, equip);
                        }
                    }
                }
                if(items[0].equals("vars")) {
                    String[] list = m11RPGid_StringUtl.split(items[1], ",");
                    for(int j = 0; j < list.length; j++){
                        // Values fill varList from index 0 in saved order.
                        m11RPGid_status.varList[j] = Integer.parseInt(list[j]);
                    }
                }
                if(items[0].equals("bgm")) {
                    if(items[1] != null && items[1].length() > 0) {
                        m11RPGid_status.bgm = items[1];
                    }
                }
            }
            // プレイヤステータス算出
            updateStatus();

            // Clears the start.dat event so a continued game starts by walking instead of
            // replaying the opening event.
            start_event = -1;

            process_status = STARTSTATE_DONE;
            break;
        // ゲーム画面表示処理
        case STARTSTATE_DONE:
            // Restores the normal window size and derives the view half-sizes used for every later
            // ImageMap window.
            v_cols = view_cols;
            v_rows = view_rows;
            view_range_x = view_cols / 2;
            view_range_y = view_rows / 2;

            if(start_event >= 0) {
                // Builds scriptContext from the start event so the first game frame runs its
                // script.
                setupEvent(eventList[start_event]);
                exec_event = eventList[start_event];
                // process_status switches to a GAMESTATE value here, before app_status moves to
                // APPSTATE_GAME below, within the same call.
                process_status = GAMESTATE_SCRIPT;
            } else {
                process_status = GAMESTATE_WALK;
            }
            if(m11RPGid_status.volume > 0) {
               // Soft key 1 shows whether sound is on, as processEvent does when sound is toggled.
               setSoftLabel(1, "♪○");
            } else {
               setSoftLabel(1, "♪×");
            }
            app_status = APPSTATE_GAME;
            v_x = m11RPGid_status.x;
            v_y = m11RPGid_status.y;
            // The ImageMap reads the chip array of the current map and draws chip codes 0 to 63
            // from chipImageList.
            imap = new ImageMap(
                chip_width,
                chip_height,
                m11RPGid_game.mapList[m11RPGid_status.map].cols,
                m11RPGid_game.mapList[m11RPGid_status.map].rows,
                m11RPGid_game.mapList[m11RPGid_status.map].chipMap,
                chipImageList);
            // The window's top-left is view_range cells before the player, which puts the player
            // in the middle: with view_cols 9 and the player at x 10, view_range_x is 4 and the
            // window covers columns 6 to 14, the player in column 4 of 0 to 8.
            imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols , v_rows);
            status_font = Font.getFont(1896875008);
            if(m11RPGid_status.bgm != null) {
                byte[] binary_data = getResourceData(m11RPGid_status.bgm + ".mid");
                // Map music passes true as the second argument, unlike the title and ending music.
                bgmPlayer.playBGM(binary_data, true);
            }
            break;
        }
    }

    // ゲーム
    private boolean game() {
        // Runs one frame of walking, scripting or the command menu, and switches back to walking
        // when a top-level script or the menu finishes.
        switch(process_status) {
        // プレイヤ移動・マップ内処理
        case GAMESTATE_WALK:
            return this.walk();
        case GAMESTATE_SCRIPT:
            int script_result;

            // Keeps running codes in the same frame while they finish at once, so a run of setVar
            // or if codes costs no frames; it stops at the first code that needs more frames.
            do {
                script_result = this.script(scriptContext);

                if(script_result == SCRIPTRESULT_SCRIPTEXIT) {
                    // When a child context ends, its caller becomes current; the result is still
                    // SCRIPTEXIT, so the loop stops and the caller resumes on the next frame at
                    // the stage it was left in.
                    if(scriptContext.caller_context == null) {
                        process_status = GAMESTATE_WALK;
                        break;
                    } else {
                        scriptContext = scriptContext.caller_context;
                    }
                }
            } while(script_result == SCRIPTRESULT_SCRIPTEXEC);
            break;
        case GAMESTATE_COMMAND:
            // command() returns true when the menu is closed with its back entry or cancel.
            if(command()) {
                process_status = GAMESTATE_WALK;
            }
            break;
        }
        return false;
    }

    // ゲーム設定
    private boolean loadConfig(String data) {
        // Reads key=value lines from config.dat, then derives the map view geometry from the chip
        // size, the view size and the canvas width.
        String[] rows = null;

        // CRLF and lone CR both become LF before splitting, so any line ending is accepted.
        rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(data, "\r\n", "\n"), "\r", "\n"), "\n");
        for(int i = 0; i < rows.length; i++) {
            String[] keyvalue = m11RPGid_StringUtl.split(rows[i], "=");
            // Lines that do not split into exactly two parts on '=' are ignored.
            if(keyvalue == null || keyvalue.length != 2) {
                continue;
            } else {
                if(keyvalue[0].equals("gameID")) {
                    // An empty gameID, gameVer or saveVer is stored as null, which the save check
                    // treats as matching an empty saved value.
                    if(keyvalue[1] == null || keyvalue[1].length() < 1) {
                        game_id = null;
                    } else {
                        game_id = keyvalue[1];
                    }
                }
                if(keyvalue[0].equals("gameVer")) {
                    if(keyvalue[1] == null || keyvalue[1].length() < 1) {
                        game_ver = null;
                    } else {
                        game_ver = keyvalue[1];
                    }
                }
                if(keyvalue[0].equals("saveVer")) {
                    if(keyvalue[1] == null || keyvalue[1].length() < 1) {
                        save_ver = null;
                    } else {
                        save_ver = keyvalue[1];
                    }
                }
                if(keyvalue[0].equals("chipWidth")) {
                    this.chip_width = Integer.parseInt(keyvalue[1]);
                }
                if(keyvalue[0].equals("chipHeight")) {
                    this.chip_height = Integer.parseInt(keyvalue[1]);
                }
                if(keyvalue[0].equals("chipImage")) {
                    this.chip_image_file = keyvalue[1];
                }
                if(keyvalue[0].equals("charImage")) {
                    this.char_image_file = keyvalue[1];
                }
                if(keyvalue[0].equals("viewCols")) {
                    this.view_cols= Integer.parseInt(keyvalue[1]);
                }
                if(keyvalue[0].equals("viewRows")) {
                    this.view_rows = Integer.parseInt(keyvalue[1]);
                }
                if(keyvalue[0].equals("titleImage")) {
                    this.titleImage = keyvalue[1];
                }
                if(keyvalue[0].equals("titleMusic")) {
                    this.titleMusic = keyvalue[1];
                }
            }
        }
        // For example, 16-pixel chips and a 15 by 11 view on a 240-pixel canvas give a 240 by 176
        // view with draw_x 0 and the player drawn at pixel 112, 80.
        this.mapview_width = this.chip_width * this.view_cols;
        this.mapview_height = this.chip_height * this.view_rows;
        this.draw_x = (getWidth() - this.mapview_width) / 2;
        this.draw_y = 0;
        this.view_center_x = this.draw_x + this.mapview_width / 2;
        this.view_center_y = this.draw_y + this.mapview_height / 2;
        this.chr_x = this.draw_x + this.chip_width * (this.view_cols / 2);
        this.chr_y = this.draw_y + this.chip_height * (this.view_rows / 2);

        return true;
    }

    // マップリスト読み込み
    private boolean loadMapList(String data) {
        // Each valid line is number, columns, rows, chip map file and event map file, separated by
        // tabs; lines with any other field count are skipped.
        String[] rows = null;
        int list_count = 0;

        rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(data, "\r\n", "\n"), "\r", "\n"), "\n");
        for(int i = 0; i < rows.length; i++) {
            String[] items = m11RPGid_StringUtl.split(rows[i], "\t");

            if(items == null || items.length != 5) {
                continue;
            } else {
                m11RPGid_Map map = new m11RPGid_Map();
                // Maps are stored in file order, so the mapList positions that move() and the
                // start position index follow line order rather than this number.
                map.no = Integer.parseInt(items[0]);
                map.cols = Integer.parseInt(items[1]);
                map.rows = Integer.parseInt(items[2]);
                map.chipMap = new byte[map.cols * map.rows];
                // Every event cell starts at -1, meaning no event, until the event map file is
                // read.
                map.eventMap = new byte[map.cols * map.rows];
                for(int j = 0; j < map.eventMap.length; j++) {
                    map.eventMap[j] = -1;
                }
                map.chipMapFile = items[3];
                map.eventMapFile = items[4];
                // list_count counts only valid lines, so skipped lines leave no gaps.
                m11RPGid_game.mapList[list_count++] = map;
            }
        }
        return true;
    }

    // チップマップセット
    // チップマップデータ（'0' - '9', 'a' - 'z', 'A' - 'Z', '-', '=' = 0 - 63）のチップマップ文字列を
    // マップデータ実チップマップにセット
    private boolean setChipMap(m11RPGid_Map map, String data) {
        // Fills the map cells in reading order; characters outside the table, such as line breaks,
        // are skipped without taking a cell. For example 'b' gives 11 and 'C' gives 38.
        if(map == null || data == null) {
            return false;
        } else {
            int map_count = 0;
            char c;

            for(int i = 0; i < data.length(); i++) {
                // Extra characters after the last cell are ignored; if the text is short, the
                // remaining cells stay 0 from their allocation in loadMapList.
                if(map_count >= map.chipMap.length) {
                    break;
                }

                c = data.charAt(i);
                if(c >= '0' && c <= '9') {
                    map.chipMap[map_count++] = (byte)(c - '0');
                }
                if(c >= 'a' && c <= 'z') {
                    map.chipMap[map_count++] = (byte)(c - 'a' + 10);
                }
                if(c >= 'A' && c <= 'Z') {
                    map.chipMap[map_count++] = (byte)(c - 'A' + 36);
                }
                if(c == '-') {
                    map.chipMap[map_count++] = (byte)(62);
                }
                if(c == '=') {
                    map.chipMap[map_count++] = (byte)(63);
                }
            }
        }
        return true;
    }

    // イベントマップセット
    // イベントマップデータ（'?' = イベントなし、'0' - '9', 'a' - 'z', 'A' - 'Z', '-', '=' = 0 - 63）の
    // イベントマップ文字列を実イベントマップセット
    private boolean setEventMap(m11RPGid_Map map, String data) {
        // Uses the same character table as setChipMap plus '?' for an empty cell; cells not
        // covered by the text stay -1 from loadMapList.
        if(map == null || data == null) {
            return false;
        } else {
            int map_count = 0;
            char c;

            for(int i = 0; i < data.length(); i++) {
                if(map_count >= map.eventMap.length) {
                    break;
                }

                c = data.charAt(i);
                if(c == '?') {
                    map.eventMap[map_count++] = (byte)-1;
                }
                if(c >= '0' && c <= '9') {
                    map.eventMap[map_count++] = (byte)(c - '0');
                }
                if(c >= 'a' && c <= 'z') {
                    map.eventMap[map_count++] = (byte)(c - 'a' + 10);
                }
                if(c >= 'A' && c <= 'Z') {
                    map.eventMap[map_count++] = (byte)(c - 'A' + 36);
                }
                if(c == '-') {
                    map.eventMap[map_count++] = (byte)(62);
                }
                if(c == '=') {
                    map.eventMap[map_count++] = (byte)(63);
                }
            }
        }
        return true;
    }

    // マップ読み込み
    private boolean loadMap() {
        // Reads and decodes the chip and event map files of each listed map; a map without a file
        // name keeps its initial cells.
        byte[] data = null;
        String chip_string = null;
        String event_string = null;

        for(int i = 0; i < m11RPGid_game.mapList.length; i++) {
            if(m11RPGid_game.mapList[i] != null && m11RPGid_game.mapList[i].chipMapFile != null) {
                data = getResourceData(m11RPGid_game.mapList[i].chipMapFile);
                chip_string = this.getStringFromUTF8(data);
                setChipMap(m11RPGid_game.mapList[i], chip_string);
            }
            if(m11RPGid_game.mapList[i] != null && m11RPGid_game.mapList[i].eventMapFile != null) {
                data = getResourceData(m11RPGid_game.mapList[i].eventMapFile);
                event_string = this.getStringFromUTF8(data);
                setEventMap(m11RPGid_game.mapList[i], event_string);
            }
        }
        return true;
    }

    // イベント読み込み
    // スクリプトはテキストのまま保持し、イベント実行時に解析する
    private boolean loadEvent(String data) {
        // An event is a header line starting with '<' holding number, condition, type and
        // character, separated by tabs, followed by script lines up to a line starting with '>'.
        // Lines outside these blocks are ignored.
        String[] rows = null;
        m11RPGid_EventItem tmp_event = null;
        int event_no = -1;
        int exec_mode = 0;
        String script_string = null;
        String[] items = null;

        rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(data, "\r\n", "\n"), "\r", "\n"), "\n");
        for(int i = 0; i < rows.length; i++) {
            switch(exec_mode) {
            // 最初の<までは読み飛ばす
            case 0:
                // Empty lines are skipped in both modes, so blank lines are left out of scripts.
                if(rows[i].length() <= 0) {
                    break;
                } else {
                    if(rows[i].indexOf("<") == 0) {
                        // イベント条件読み込み
                        items = m11RPGid_StringUtl.split(rows[i].substring(1), "\t");

                        // イベントアイテム生成
                        tmp_event = new m11RPGid_EventItem();
                        // イベント番号取得
                        event_no = Integer.parseInt(items[0]);
                        // イベント実行条件取得
                        if(items[1].length() > 0) {
                            // A condition is written var:value; touch(), enter() and paint() treat
                            // the event as present only while varList[var] equals value. An empty
                            // condition leaves cond null, which they treat as always present.
                            String cond_items[] = m11RPGid_StringUtl.split(items[1], ":");
                            tmp_event.cond = new int[2];
                            tmp_event.cond[0] = Integer.parseInt(cond_items[0]);
                            tmp_event.cond[1] = Integer.parseInt(cond_items[1]);
                            cond_items = null;
                        } else {
                            tmp_event.cond = null;
                        }
                        // イベントタイプ取得
                        tmp_event.type = Integer.parseInt(items[2]);
                        // イベントキャラクタ番号
                        tmp_event.chr = Integer.parseInt(items[3]);
                        // スクリプトテキスト読み込み開始準備
                        script_string = new String();
                        // Script lines are kept as raw text here; setupEvent parses them when the
                        // event runs.
                        exec_mode = 1;
                    }
                }
                break;    
            // スクリプトテキスト読み込み＆イベント登録
            case 1:
                if(rows[i].length() <= 0) {
                    break;
                } else {
                    // Type 0 events start in touch() when the player bumps into them, type 1 in
                    // enter() when the player arrives on the cell, and a negative character number
                    // is not drawn by paint(). A later block with the same number replaces an
                    // earlier one.
                    if(rows[i].indexOf(">") != 0) {
                        script_string = script_string + rows[i] + "\n";
                    } else {
                        // イベント登録
                        eventList[event_no] = new m11RPGid_EventItem(tmp_event.cond, tmp_event.type, tmp_event.chr, script_string);
                        // 後処理
                        items = null;
                        // Resets the parse state for the next '<' header.
                        event_no = -1;
                        tmp_event = null;
                        exec_mode = 0;
                    }
                }
                break;
            }
        }

        return true;
    }

    // 敵情報読み込み
    private boolean loadEnemy(String data) {
        // Reads enemy blocks shaped like event blocks: a '<' header with number, name, hp, max hp,
        // mp, max mp, attack, defence, magic, experience and picture file, then script lines up to
        // '>'.
        m11RPGid_Enemy tmpEnemy = null;
        int enemy_no = -1;

        String[] rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(data, "\r\n", "\n"), "\r", "\n"), "\n");
        String script_string = new String();
        // Sized by line count, which is at least the number of enemies.
        m11RPGid_Enemy[] enemylist = new m11RPGid_Enemy[rows.length];
        int enemy_list_count = 0;
        int exec_mode = 0;

        for(int row = 0; row < rows.length; row++) {
            switch(exec_mode) {
            // 最初の<までは読み飛ばす
            case 0:
                if(rows[row].length() <= 0) {
                    break;
                }
                if(rows[row].indexOf("<") == 0) {
                    String[] items = m11RPGid_StringUtl.split(rows[row].substring(1), "\t");

                    tmpEnemy = new m11RPGid_Enemy();
                    enemy_no = Integer.parseInt(items[0]);
                    try {
                        enemy_no = Integer.parseInt(items[0]);
                    } catch(Exception e) {
                        enemy_no = -1;
                    }

                    // An out-of-range number leaves exec_mode at 0, so that enemy's script lines
                    // are ignored until the next header.
                    if(enemy_no < 0 || enemy_no > 16) {
                        break;
                    }

                    // Enemies are stored in file order, and a battle indexes enemyList by
                    // position, not by this number.
                    tmpEnemy.no = enemy_no;
                    tmpEnemy.name = items[1];
                    tmpEnemy.hp = Integer.parseInt(items[2]);
                    tmpEnemy.mhp = Integer.parseInt(items[3]);
                    tmpEnemy.mp = Integer.parseInt(items[4]);
                    tmpEnemy.mmp = Integer.parseInt(items[5]);
                    tmpEnemy.at = Integer.parseInt(items[6]);
                    tmpEnemy.def = Integer.parseInt(items[7]);
                    tmpEnemy.mf = Integer.parseInt(items[8]);
                    tmpEnemy.exp = Integer.parseInt(items[9]);
                    // The picture name is trimmed because it is the last field on the line.
                    tmpEnemy.image = trim(items[10]);
                    exec_mode = 1;
                 }
                 break;
            // スクリプトテキスト読み込み＆リスト生成
            case 1:
                if(rows[row].length() <= 0) {
                    break;
                }
                // Unlike event scripts, enemy scripts are compiled by compileScript as soon as the
                // block ends.
                if(rows[row].indexOf(">") != 0) {
                    script_string = script_string + rows[row] + "\n";
                } else {
                    // スクリプトリスト生成
                    tmpEnemy.scriptList = this.compileScript(script_string);
                    // スクリプト生成
                    enemylist[enemy_list_count++] = tmpEnemy;
                    // 後処理
                    script_string = "";
                    // Clears the collected text so the next enemy's script starts empty.
                    exec_mode = 0;
                }
                break;
            }
        }

        // リスト生成
        m11RPGid_game.enemyList = new m11RPGid_Enemy[enemy_list_count];
        // Copies the filled part into an array of exact size.
        for(int i = 0; i < enemy_list_count; i++) {
            m11RPGid_game.enemyList[i] = enemylist[i];
        }

        return true;
    }

    // プレイヤアイテム読み込み
    private boolean loadPlayerItem(String data) {
        // Each line is number, name, type, field effect, field message, battle effect, battle
        // message, equip effect and use count, separated by tabs; the number picks a slot in
        // playerItemList.
        int item_no = -1;

        String[] rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(data, "\r\n", "\n"), "\r", "\n"), "\n");

        for(int row = 0; row < rows.length; row++) {
            if(rows[row] == null || rows[row].length() <= 0) {
                continue;
            }
            String items[] = m11RPGid_StringUtl.split(rows[row], "\t");

            try {
                item_no = Integer.parseInt(items[0]);
            } catch(Exception e) {
                item_no = -1;
            }
            // Numbers outside 0 to 7, or not numeric, are skipped.
            if(item_no < 0 || item_no >= playerItemList.length) {
                continue;
            }

            m11RPGid_PlayerItem playerItem = new m11RPGid_PlayerItem();
            playerItem.no = item_no;
            playerItem.name = items[1];
            // If type is not numeric, the use count is not read either, and both keep whatever the
            // new item already holds.
            try {
                playerItem.type = Integer.parseInt(items[2]);
                playerItem.useNum = Integer.parseInt(items[8]);
            } catch(Exception e) {
            }
            // Empty fields become null, which the item use and equip code test for.
            if(items[3] == null || items[3].length() < 1) {
                playerItem.field_effect = null;
            } else {
                playerItem.field_effect = items[3];
            }
            if(items[4] == null || items[4].length() < 1) {
                playerItem.field_message = null;
            } else {
                playerItem.field_message = items[4];
            }
            if(items[5] == null || items[5].length() < 1) {
                playerItem.battle_effect = null;
            } else {
                playerItem.battle_effect = items[5];
            }
            if(items[6] == null || items[6].length() < 1) {
                playerItem.battle_message = null;
            } else {
                playerItem.battle_message = items[6];
            }
            if(items[7] == null || items[7].length() < 1) {
                playerItem.equip_effect = null;
            } else {
                playerItem.equip_effect = items[7];
            }
            // A later line with the same number replaces the earlier template.
            playerItemList[item_no] = playerItem;
        }

        return true;
    }

    // 魔法リスト読み込み
    private boolean loadMagicList(String data) {
        // Each line is number, name, MP cost, effect type and amount on the player's side, effect
        // type and amount on the enemy's side, and the condition for offering the spell, separated
        // by tabs.
        String[] rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(data, "\r\n", "\n"), "\r", "\n"), "\n");

        int player_magic_count = 0;
        int magic_no;

        // Sized by line count, which is at least the number of spells kept.
        m11RPGid_Magic[] magicList = new m11RPGid_Magic[rows.length];

        for(int i = 0; i < rows.length; i++) {
            String[] items = null;

            if(rows[i] == null || rows[i].length() <= 0) {
                continue;
            }
            items = m11RPGid_StringUtl.split(rows[i], "\t");

            try {
                magic_no = Integer.parseInt(items[0]);
            } catch(Exception e) {
                magic_no = -1;
            }
            // Spell numbers outside 0 to 16 are dropped. The effect types heal and damage are the
            // ones the battle and field code act on.
            if(magic_no < 0 || magic_no > 16) {
                continue;
            }
            // 魔法インスタンス作成＆リストに追加
            m11RPGid_Magic magic = new m11RPGid_Magic();

            // 魔法番号取得
            magic.no = magic_no;
            // 魔法名取得
            magic.name = new String(items[1]);
            // 魔法消費MP取得
            magic.mp = Integer.parseInt(items[2]);

            // プレイヤ対象魔法効果タイプ取得
            // heal：HP回復、damage：ダメージ
            magic.player_effect_type = new String(items[3]);
            // プレイヤ対象魔法効果取得
            magic.player_effect = new String(items[4]);

            // 敵対象魔法タイプ取得
            magic.enemy_effect_type = new String(items[5]);
            // 敵対象魔法効果取得
            magic.enemy_effect = new String(items[6]);

            // 魔法使用条件取得
            magic.cond = new String(items[7]);

            // リストに追加
            magicList[player_magic_count++] = magic;
        }

        // 魔法リスト生成
        m11RPGid_game.magicList = new m11RPGid_Magic[player_magic_count];
        // Copies the kept spells into an array of exact size, in file order.
        for(int i = 0; i < player_magic_count; i++) {
            m11RPGid_game.magicList[i] = magicList[i];
        }
        return true;
    }

    // プレイヤステータス読み込み
    private boolean loadPlayerStatus(String data) {
        // Reads name:expression lines naming the five stat formulas and the two attack formulas;
        // lines of two characters or fewer are skipped.
        String[] rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(data, "\r\n", "\n"), "\r", "\n"), "\n");

        for(int i = 0; i < rows.length; i++) {
            if(rows[i] == null || rows[i].length() <= 2) {
                continue;
            }

            // items[0] is matched against the formula names and items[1] is stored trimmed.
            String[] items = m11RPGid_StringUtl.split(rows[i], ":");
            if(items[0].equals("mhp_base")) {
                this.mhp_base_function = trim(items[1]);
            }
            if(items[0].equals("mmp_base")) {
                this.mmp_base_function = trim(items[1]);
            }
            if(items[0].equals("at_base")) {
                this.at_base_function = trim(items[1]);
            }
            if(items[0].equals("def_base")) {
                this.def_base_function = trim(items[1]);
            }
            if(items[0].equals("mf_base")) {
                this.mf_base_function = trim(items[1]);
            }
            if(items[0].equals("battle_player_attack")) {
                this.battle_player_attack = trim(items[1]);
            }
            if(items[0].equals("battle_enemy_attack")) {
                this.battle_enemy_attack = trim(items[1]);
            }
        }

        return true;
    }

    // 画像読み込み
    public boolean loadImage() {
        // Loads the chip sheet, the character sheet and one picture per enemy, cuts the chip sheet
        // into 64 separate chip images, and keeps the other pictures in use for drawing.
        MediaImage tmpMImg;
        byte[] binary_data;

        // チップ画像読み込み
        tmpMImg = MediaManager.getImage(this.getResourceData(this.chip_image_file));
        // キャラクタ画像読み込み
        this.evchrMImage = MediaManager.getImage(this.getResourceData(this.char_image_file));
        // 敵画像読み込み
        enemyMImageList = new MediaImage[m11RPGid_game.enemyList.length];
        for(int i = 0; i < m11RPGid_game.enemyList.length; i++) {
            binary_data = this.getResourceData(m11RPGid_game.enemyList[i].image);
            enemyMImageList[i] = MediaManager.getImage(binary_data);
        }
        try {
            // All use() calls share one try, so a failure skips the remaining ones.
            tmpMImg.use();
            this.evchrMImage.use();
            for(int i = 0; i < m11RPGid_game.enemyList.length; i++) {
                this.enemyMImageList[i].use();
            }
        } catch(Exception e) {
            // エラー処理
        }
        Image tmp_image = tmpMImg.getImage();
        // チップMediaImageを64チップのチップイメージに切断
        chipImageList = new Image[64];
        // The sheet is read as 8 rows of 8 chips: chip code 11 becomes j 3, i 1 and is copied from
        // pixel (3 * chip_width, chip_height). This matches the 0 to 63 range of the chip map
        // codes.
        for(int i = 0; i < 8; i++) {
            for(int j = 0; j < 8; j++) {
                chipImageList[j + i * 8] = Image.createImage(chip_width, chip_height);
                chipImageList[j + i * 8].getGraphics().drawImage(tmp_image, 0, 0, j * chip_width, i * chip_height, chip_width, chip_height);
            }
        }

        // MediaImage表示準備
        tmpMImg.unuse();
        // The chip sheet is freed once the 64 copies exist; the character and enemy media stay in
        // use because their images are drawn directly.
        tmpMImg.dispose();

        // Images are taken from the media objects after use().
        this.evchrImage = this.evchrMImage.getImage();
        this.enemyImageList = new Image[m11RPGid_game.enemyList.length];
        for(int i = 0; i < m11RPGid_game.enemyList.length; i++) {
            enemyImageList[i] = enemyMImageList[i].getImage();
        }

        return true;
    }

    // ゲームスタート
    private boolean loadStart(String data) {
        // start.dat is one tab-separated line: map index, x, y, start event, player name and
        // character number.
        String[] items = m11RPGid_StringUtl.split(data, "\t");
        
        m11RPGid_status.map = Integer.parseInt(items[0]);
        m11RPGid_status.x = Integer.parseInt(items[1]);
        m11RPGid_status.y = Integer.parseInt(items[2]);

        start_event = -1;
        try {
            // A missing or non-numeric start event means the game starts by walking.
            start_event = Integer.parseInt(items[3]);
        } catch(Exception e) {
            start_event =  -1;
        }

        m11RPGid_status.status.name = items[4];
        m11RPGid_status.char_no = Integer.parseInt(items[5]);

        return true;
    }

    // 歩き制御
    private boolean walk() {
        // One frame of walking: while idle it reads the stick and starts a one-chip step, and
        // while stepping it slides the map 2 pixels and finishes the step when a full chip has
        // scrolled.
        int direction;

        // scroll_state 0 waits for input and 1 is mid-step.
        switch(scroll_state) {
        // キー待ち受け
        case 0:
            // Select opens the command menu instead of moving.
            if(_key.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_SELECT) {
                process_status = GAMESTATE_COMMAND;
                command_status = COMMANDSTATE_INIT;
                break;
            } 
            // Only the four single directions move. Any other stick value, including diagonals, is
            // ignored.
            direction = _key.getStick();
            switch(direction) {
            // 下
            case m11RPGid_KeyStatusHolder.KEYFLAG_DOWN:
                // touch() returns false for a blocked cell and also when it has started a touch
                // event, so neither case starts a step.
                if(touch(m11RPGid_status.x, m11RPGid_status.y + 1) == true) {
                    scroll_dir = m11RPGid_KeyStatusHolder.KEYFLAG_DOWN;
                    dx = 0;
                    dy = 1;

                    // Down: the window starts at the player and gains a row at the bottom; paint()
                    // then draws the map scroll_pos pixels higher.
                    sx = 0;
                    sy = 0;

                    v_x = m11RPGid_status.x;
                    v_y = m11RPGid_status.y;
                    v_cols = view_cols;
                    v_rows = view_rows + 1;

                    imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols, v_rows);
                    scroll_state = 1;
                }
                break;
            // 上
            case m11RPGid_KeyStatusHolder.KEYFLAG_UP:
                if(touch(m11RPGid_status.x, m11RPGid_status.y - 1) == true) {
                    scroll_dir = m11RPGid_KeyStatusHolder.KEYFLAG_UP;
                    dx = 0;
                    dy = -1;

                    sx = 0;
                    // Up: the window starts one row higher with sy of minus one chip, so the map
                    // is drawn at -chip_height + scroll_pos; with 16-pixel chips it moves from -16
                    // to 0 as the new top row slides in.
                    sy = -chip_height;

                    v_x = m11RPGid_status.x;
                    v_y = m11RPGid_status.y - 1;
                    v_cols = view_cols;
                    v_rows = view_rows + 1;

                    imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols, v_rows);
                    scroll_state = 1;
                }
                break;
            // 左
            case m11RPGid_KeyStatusHolder.KEYFLAG_LEFT:
                if(touch(m11RPGid_status.x - 1, m11RPGid_status.y) == true) {
                    scroll_dir = m11RPGid_KeyStatusHolder.KEYFLAG_LEFT;
                    dx = -1;
                    dy = 0;

                    // Left mirrors the up case on the horizontal axis, starting the window one
                    // column to the left.
                    sx = -chip_width;
                    sy = 0;

                    v_x = m11RPGid_status.x - 1;
                    v_y = m11RPGid_status.y;
                    v_cols = view_cols + 1;
                    v_rows = view_rows;

                    imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols, v_rows);
                    scroll_state = 1;
                }
                break;
            // 右
            case m11RPGid_KeyStatusHolder.KEYFLAG_RIGHT:
                if(touch(m11RPGid_status.x + 1, m11RPGid_status.y) == true) {
                    scroll_dir = m11RPGid_KeyStatusHolder.KEYFLAG_RIGHT;
                    dx = 1;
                    dy = 0;

                    // Right mirrors the down case: the extra column is on the right and the map
                    // slides left by scroll_pos.
                    sx = 0;
                    sy = 0;

                    v_x = m11RPGid_status.x;
                    v_y = m11RPGid_status.y;
                    v_cols = view_cols + 1;
                    v_rows = view_rows;

                    imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols, v_rows);
                    scroll_state = 1;
                }
                break;
            default:
                break;
            }
            break;
        // スクロール描画
        case 1:
            // scroll_pos is compared for equality with the chip size, so a step completes when the
            // chip size is even; with 16 pixels it takes 8 frames.
            scroll_pos += 2;

            if((scroll_dir == m11RPGid_KeyStatusHolder.KEYFLAG_DOWN || scroll_dir == m11RPGid_KeyStatusHolder.KEYFLAG_UP) && scroll_pos == chip_height) {
                // The player's cell changes only now, at the end of the slide, and the window
                // returns to the normal size centered on it.
                m11RPGid_status.x += dx;
                m11RPGid_status.y += dy;

                dx = 0;
                dy = 0;

                sx = 0;
                sy = 0;

                v_x = m11RPGid_status.x;
                v_y = m11RPGid_status.y;
                v_cols = view_cols;
                v_rows = view_rows;

                scroll_pos = 0;

                scroll_state = 0;
                imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols, v_rows);
                // Arrival runs any type 1 event on the new cell.
                enter(m11RPGid_status.x, m11RPGid_status.y);
                return false;
            }
            if((scroll_dir == m11RPGid_KeyStatusHolder.KEYFLAG_LEFT || scroll_dir == m11RPGid_KeyStatusHolder.KEYFLAG_RIGHT) && scroll_pos == chip_width) {
                m11RPGid_status.x += dx;
                m11RPGid_status.y += dy;

                dx = 0;
                dy = 0;

                sx = 0;
                sy = 0;

                v_x = m11RPGid_status.x;
                v_y = m11RPGid_status.y;
                v_cols = view_cols;
                v_rows = view_rows;

                scroll_pos = 0;

                scroll_state = 0;
                imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols, v_rows);
                enter(m11RPGid_status.x, m11RPGid_status.y);
                return false;
            }
            break;
        }
        return true;
    }

    // スクリプト処理
    private int script(m11RPGid_ScriptContext context) {
        // Runs one unit of work for a context and reports through the SCRIPTRESULT values whether
        // game() should call again this frame, wait for the next frame, or leave the context.
        String event_string;
        int a = 0;

        m11RPGid_ScriptCode[] codes = null;

        m11RPGid_Magic[] magicList;

        String message = null;
        int damage = 0;

        switch(context.status) {
        // スクリプトコード実行
        case SCRIPTSTATE_CODELOAD:
            // if：条件が偽なら対応するelse/endifまで読み飛ばす
            if(context.list[context.pos].code == m11RPGid_ScriptCode.SCRIPTCODE_IF) {
                // A false condition skips forward: if_level counts open ifs, nested ifs raise it,
                // endif lowers it, and an else at the outermost level stops the skip. For if(c),
                // A, else, B, endif with c false, pos stops on else, which executes as nothing,
                // and B runs next.
                if(!getBoolValue(context.list[context.pos].argList[0], context)) {
                    context.if_level++;
                    while(context.if_level > 0) {
                        context.pos++;
                        if(context.list[context.pos].code == m11RPGid_ScriptCode.SCRIPTCODE_IF) {
                            context.if_level++;
                        }
                        if(context.list[context.pos].code == m11RPGid_ScriptCode.SCRIPTCODE_ENDIF) {
                            context.if_level--;
                        }
                        if(context.if_level == 1 && context.list[context.pos].code == m11RPGid_ScriptCode.SCRIPTCODE_ELSE) {
                            context.if_level = 0;
                        }
                    }
                }
            // else：対応するendifまで読み飛ばす
            } else if(context.list[context.pos].code == m11RPGid_ScriptCode.SCRIPTCODE_ELSE) {
                // Reaching else in normal flow means the if branch ran, so the skip runs on to the
                // matching endif.
                context.if_level = 1;
                while(context.if_level > 0) {
                    context.pos++;
                    if(context.list[context.pos].code == m11RPGid_ScriptCode.SCRIPTCODE_IF) {
                        context.if_level++;
                    }
                    if(context.list[context.pos].code == m11RPGid_ScriptCode.SCRIPTCODE_ENDIF) {
                        context.if_level--;
                    }
                }
            }
            if(context.pos >= context.list.length) {
                return SCRIPTRESULT_SCRIPTEXIT;
            }
            // execFunction sets context.status: codes that finish at once leave CODEEXIT, and
            // codes that span frames leave CODEEXEC and a stage.
            execFunction(context.list[context.pos], context);
            // The end code switches the whole app to its ending screen, so the script stops here.
            if(app_status == APPSTATE_END) {
                return SCRIPTRESULT_SCRIPTEXIT;
            }
            return SCRIPTRESULT_SCRIPTEXEC;
        // スクリプトエクゼキュート
        case SCRIPTSTATE_CODEEXEC:
            switch(context.list[context.pos].code) {
            // move
            case m11RPGid_ScriptCode.SCRIPTCODE_MOVE:
                // move() set the count to 5, so the map stays hidden for five frames before the
                // script continues; paint() skips the map while the count is above 0.
                if(--move_black_count == 0) {
                    context.status = SCRIPTSTATE_CODEEXIT;
                }
                break;
            // message
            case m11RPGid_ScriptCode.SCRIPTCODE_MESSAGE:
                switch(context.stage) {
                // メッセージ表示ステージ
                case SCRIPTCODESTAGE_MESSAGE_VIEW:
                    // process() handles keys and returns true once the message is finished.
                    if(scriptMeswin.process(_key)) {
                        context.stage = SCRIPTCODESTAGE_MESSAGE_EXIT;

                        scriptMeswin.hide();
                    }
                    break;
                // メッセージ表示ステージ終了処理
                case SCRIPTCODESTAGE_MESSAGE_EXIT:
                    // Waits for release so the key that closed the message is not taken by the
                    // next code.
                    if(_key.getTrigger() == 0) {
                        context.status = SCRIPTSTATE_CODEEXIT;
                    }
                    break;
                }
                break;
            // select
            case m11RPGid_ScriptCode.SCRIPTCODE_SELECT:
                if(scriptSelectDlg.process(_key)) {
                    // The first select argument names the local variable that receives the chosen
                    // index.
                    a = getValue(context.list[context.pos].argList[0], context);
                    context.localVar[a] = scriptSelectDlg.getIndex();
                    scriptSelectDlg.hide();
                    context.status = SCRIPTSTATE_CODEEXIT;
                }
                break;
            // battle / reg_battle
            case m11RPGid_ScriptCode.SCRIPTCODE_BATTLE:
            case m11RPGid_ScriptCode.SCRIPTCODE_REG_BATTLE:
                switch(context.stage) {
                // バトルスクリプト開始準備
                case SCRIPTCODESTAGE_BATTLE_START:
                    // The encounter message set up by execFunction is shown first.
                    if(scriptMeswin.process(_key)) {
                        context.stage = SCRIPTCODESTAGE_BATTLE_COMMAND_IN;
                    }
                    break;
                // バトルスクリプトコマンド選択準備ステージ
                case SCRIPTCODESTAGE_BATTLE_COMMAND_IN:
                    // The dialog already holds the four battle commands set by execFunction; reset
                    // and show reopen it for each turn.
                    if(_key.getTrigger() == 0) {
                        context.stage = SCRIPTCODESTAGE_BATTLE_COMMAND;
                        scriptSelectDlg.reset();
                        scriptSelectDlg.show();
                    }
                    break;
                // バトルスクリプトコマンド選択ステージ
                case SCRIPTCODESTAGE_BATTLE_COMMAND:
                    if(scriptSelectDlg.process(_key)) {
                        // 選択ダイアログ終了
                        scriptSelectDlg.hide();
                        // Indices follow the items set in execFunction: 0 fight, 1 item, 2 magic,
                        // 3 escape.
                        switch(scriptSelectDlg.getIndex()) {
                        case 0:
                            context.stage = SCRIPTCODESTAGE_BATTLE_PLAYERATTACK_IN;
                            break;
                        case 1:
                            // The item dialog is placed at the center point of the map view.
                            itemDlg.setup(m11RPGid_status.itemHolder);
                            int x = draw_x + mapview_width / 2;
                            int y = mapview_height / 2;
                            itemDlg.setPos(x, y);
                            itemDlg.reset();
                            itemDlg.show();
                            context.stage = SCRIPTCODESTAGE_BATTLE_ITEMMENU;
                            break;
                        case 2:
                            // Battle offers every spell whose condition holds, whatever its effect
                            // type, unlike the field menu, which lists healing spells alone.
                            m11RPGid_Magic list[] = new m11RPGid_Magic[m11RPGid_game.magicList.length];
                            int count = 0;
                            for(int i = 0; i < m11RPGid_game.magicList.length; i++) {
                                // Conditions are evaluated without a context, so getLocalVar in
                                // them yields 0.
                                if(m11RPGid_game.magicList[i] != null && getBoolValue(m11RPGid_game.magicList[i].cond, null) == true) {
                                    list[count++] = m11RPGid_game.magicList[i];
                                }
                            }
                            // The offered list is kept in the status so MAGICMENU_DONE can map
                            // dialog index i to list[i - 1], index 0 being the back entry.
                            m11RPGid_status.magicList = list;
                            String[] items = new String[count + 1];
                            items[0] = "戻る";
                            for(int i = 0; i < count; i++) {
                                items[1 + i] = list[i].name;
                            }
                            magicDlg.reset();
                            magicDlg.setItems(items);

                            x = mapview_width / 2 - magicDlg.getWidth() / 2;
                            y = mapview_height / 2 - magicDlg.getHeight() / 2;
                            magicDlg.setPos(x,y);
                            magicDlg.show();

                            context.stage = SCRIPTCODESTAGE_BATTLE_MAGICMENU;
                            break;
                        case 3:
                            context.stage = SCRIPTCODESTAGE_BATTLE_ESCAPE_IN;
                            break;
                        }
                    }
                    break;
                // プレイヤ攻撃ステージ
                case SCRIPTCODESTAGE_BATTLE_PLAYERATTACK_IN:
                    if(_key.getTrigger() == 0) {
                        // The damage formula is evaluated afresh on each attack; enemy hp may go
                        // below 0, and the win check below tests for 0 or less.
                        int player_damage = getValue(battle_player_attack, null);
                        // The <:br> tokens are passed through to the message window as part of the
                        // text.
                        event_string  = m11RPGid_status.status.name + "の攻撃<:br>";
                        event_string += event_enemy.name;
                        event_string += "に";
                        event_string += player_damage;
                        event_string += "のダメージ!<:br><:br>";
                        event_enemy.hp -= player_damage;

                        context.stage = SCRIPTCODESTAGE_BATTLE_PLAYERATTACK;
                        // scriptMeswin is still shown from the encounter, so only its text
                        // changes.
                        scriptMeswin.setText(event_string);
                    }
                    break;
                // プレイヤ攻撃ステージ終了処理
                case SCRIPTCODESTAGE_BATTLE_PLAYERATTACK:
                    if(scriptMeswin.process(_key)) {
                        // The win or the enemy's turn follows once the attack message is finished.
                        if(event_enemy.hp <= 0) {
                            context.stage = SCRIPTCODESTAGE_BATTLE_WIN_IN;
                        } else {
                            context.stage = SCRIPTCODESTAGE_BATTLE_ENEMYATTACK_IN;
                        }
                    }
                    break;
                // 敵攻撃ステージ開始準備
                case SCRIPTCODESTAGE_BATTLE_ENEMYATTACK_IN:
                    if(_key.getTrigger() == 0) {
                        // 敵の行動を実行するスクリプトコンテキストをセットアップ
                        m11RPGid_ScriptContext enemy_context;

                        // Runs the enemy's compiled script to its end within this frame; codes
                        // that finish at once, such as setLocalVar, if and the value functions,
                        // complete here without waiting on keys, and the outcome is read from
                        // local variables 0 and 1.
                        enemy_context = m11RPGid_ScriptContext.createScriptContext(event_enemy.scriptList, null);

                        while(true) {
                            if(this.script(enemy_context) == SCRIPTRESULT_SCRIPTEXIT) {
                                break;
                            }
                        }

                        // 戦闘ウィンドウ表示準備
                        damage = 0;

                        // Local 0 set to 1 picks a spell whose number is in local 1; any other
                        // value is a normal attack.
                        switch(enemy_context.localVar[0]) {
                        // 敵の行動実行結果が"1"（魔法攻撃）の場合
                        case 1:
                            m11RPGid_Magic magic = null;

                            // Searches the whole magic list by spell number; the last match wins.
                            for(int i = 0; i < m11RPGid_game.magicList.length; i++) {
                                if(m11RPGid_game.magicList[i].no == enemy_context.localVar[1]) {
                                    magic = m11RPGid_game.magicList[i];
                                }
                            }
                            // The spell's cost is subtracted from the enemy's MP.
                            event_enemy.mp -= magic.mp;
                            damage = 0;
                            // 敵の使用した魔法が回復の場合
                            if(magic.enemy_effect_type != null && magic.enemy_effect_type.equals("heal")) {
                                int heal = getValue(magic.enemy_effect, null);
                                event_enemy.hp += heal;
                                // Enemy healing is capped at its max hp; damage stays 0, so the
                                // player loses nothing this turn.
                                if(event_enemy.hp > event_enemy.mhp) {
                                    event_enemy.hp = event_enemy.mhp;
                                }
                                message  = event_enemy.name;
                                message += "は";
                                message += magic.name;
                                message += "の魔法をかけた";
                            }
                            // 敵の使用した魔法がダメージの場合
                            if(magic.enemy_effect_type != null && magic.enemy_effect_type.equals("damage")) {
                                // Damage spells use the enemy_effect formula as the amount dealt
                                // to the player.
                                damage = getValue(magic.enemy_effect, null);
                                message  = event_enemy.name;
                                message += "は";
                                message += magic.name;
                                message += "の魔法をかけた！<:br><:br>";
                                message += m11RPGid_status.status.name;
                                message += "に";
                                message += damage;
                                message += "のダメージ！";
                            }
                            break;
                        // それ以外は通常攻撃
                        default:
                            // Normal attacks use the battle_enemy_attack formula from
                            // playerstatus.dat.
                            damage = getValue(battle_enemy_attack, null);
                            message  = event_enemy.name;
                            message += "の攻撃<:br>";
                            message += m11RPGid_status.status.name;
                            message += "に";
                            message += damage;
                            message += "のダメージ!";
                            break;
                        }
                        // Player hp is clamped at 0, and the lose check after the message tests
                        // for exactly 0.
                        m11RPGid_status.status.hp -= damage;
                        if(m11RPGid_status.status.hp < 0) {
                            m11RPGid_status.status.hp = 0;
                        }

                        context.stage = SCRIPTCODESTAGE_BATTLE_ENEMYATTACK;
                        scriptMeswin.setText(message);
                        scriptMeswin.show();
                    }
                    break;
                // 敵攻撃ステージ終了処理
                case SCRIPTCODESTAGE_BATTLE_ENEMYATTACK:
                    if(scriptMeswin.process(_key)){
                        if(m11RPGid_status.status.hp == 0) {
                            context.stage = SCRIPTCODESTAGE_BATTLE_LOSE_IN;
                        } else {
                            context.stage = SCRIPTCODESTAGE_BATTLE_COMMAND_IN;
                        }
                    }
                    break;
                // 勝ち準備ステージ
                case SCRIPTCODESTAGE_BATTLE_WIN_IN:
                    if(_key.getTrigger() == 0) {
                        event_string = event_enemy.name + "を倒した!";
                        scriptMeswin.setText(event_string);
                        // Experience is capped at 9999, then updateStatus re-evaluates the stat
                        // formulas so values derived from player status follow the new total.
                        m11RPGid_status.status.exp += event_enemy.exp;
                        if(m11RPGid_status.status.exp > 9999) {
                            m11RPGid_status.status.exp = 9999;
                        }
                        updateStatus();

                        context.stage = SCRIPTCODESTAGE_BATTLE_WIN;
                        // The second battle argument names a local variable for the outcome: 1
                        // win, 2 lose, 0 escape, with 0 also set when the battle begins.
                        // Out-of-range numbers are ignored.
                        a = this.getValue(context.list[context.pos].argList[1], context);
                        if(a >= 0 && a < context.localVar.length) {
                            context.localVar[a] = 1;
                        }
                    }
                    break;
                // 勝ち・負け・退避メッセージ表示ステージ
                case SCRIPTCODESTAGE_BATTLE_WIN:
                case SCRIPTCODESTAGE_BATTLE_LOSE:
                case SCRIPTCODESTAGE_BATTLE_ESCAPE:
                    // Win, lose and escape share one stage that waits on the closing message.
                    if(scriptMeswin.process(_key)) {
                        context.stage = SCRIPTCODESTAGE_BATTLE_EXIT;
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_LOSE_IN:
                    if(_key.getTrigger() == 0) {
                        event_string = m11RPGid_status.status.name + "は倒れた!";
                        scriptMeswin.setText(event_string);

                        context.stage = SCRIPTCODESTAGE_BATTLE_LOSE;
                        a = this.getValue(context.list[context.pos].argList[1], context);
                        if(a >= 0 && a < context.localVar.length) {
                            context.localVar[a] = 2;
                        }
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_ESCAPE_IN:
                    if(_key.getTrigger() == 0) {
                        event_string = "退避に成功!";
                        scriptMeswin.setText(event_string);

                        a = this.getValue(context.list[context.pos].argList[1], context);
                        if(a >= 0 && a < context.localVar.length) {
                            context.localVar[a] = 0;
                        }

                        context.stage = SCRIPTCODESTAGE_BATTLE_ESCAPE;
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_EXIT:
                    // Clearing event_enemy stops paint() drawing the enemy; the message window is
                    // hidden and the battle code ends.
                    if(_key.getTrigger() == 0) {
                        scriptMeswin.hide();
                        event_enemy = null;
                        enemyImage = null;
                        context.status = SCRIPTSTATE_CODEEXIT;
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_ITEMMENU:
                    if(itemDlg.process(_key)) {
                        // A null resultItem means the dialog was left without a choice, which
                        // returns to the command choice without using the turn.
                        if(itemDlg.resultItem == null) {
                            context.stage = SCRIPTCODESTAGE_BATTLE_COMMAND_IN;
                            break;
                        }
                        context.stage = SCRIPTCODESTAGE_BATTLE_ITEMMENU_DONE;
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_ITEMMENU_DONE:
                    if(_key.getTrigger() == 0) {
                        codes = null;
                        // Result 0 does nothing, but the turn still passes on to the enemy.
                        switch(itemDlg.result) {
                        case 0:
                            break;
                        case m11RPGid_ItemDialog.RESULT_EQUIP:
                            // Results become a one-line script so the message uses the same window
                            // and stages as any message code.
                            codes = new m11RPGid_ScriptCode[1];

                            if(itemDlg.resultItem.equip == true) {
                                codes[0] = this.parseFunction("message(\"" + itemDlg.resultItem.name + "を外した\")");
                            } else {
                                codes[0] = this.parseFunction("message(\"" + itemDlg.resultItem.name + "を装備した\")");
                            }
                            // Toggling equipment changes the bonuses, so updateStatus follows.
                            m11RPGid_status.itemHolder.setEquip(itemDlg.resultItem, !itemDlg.resultItem.equip);

                            // プレイヤステータス算出
                            updateStatus();
                            break;
                        case m11RPGid_ItemDialog.RESULT_USE:
                            // Up to two codes: the message, taken from battle_message or a default
                            // text, then battle_effect parsed as a script line; with no effect the
                            // second slot stays null.
                            codes = new m11RPGid_ScriptCode[2];
                            a = 0;

                            if(itemDlg.resultItem.battle_message == null) {
                                codes[a++] = this.parseFunction("message(\"" + itemDlg.resultItem.name + "を使った\")");
                            } else {
                                codes[a++] = this.parseFunction("message(\"" + itemDlg.resultItem.battle_message + "\")");
                            }
                            if(itemDlg.resultItem.battle_effect != null) {
                                codes[a++] = this.parseFunction(itemDlg.resultItem.battle_effect);
                            }
                            scriptContext = m11RPGid_ScriptContext.createScriptContext(codes, context);

                            // 使用アイテム数減少処理
                            if(itemDlg.resultItem.useNum > 0) {
                                // Use counts above 0 are spent one per use and the item is removed
                                // at 0; a count of 0 or less is left unchanged, so such items are
                                // not used up.
                                itemDlg.resultItem.useNum--;
                                if(itemDlg.resultItem.useNum == 0) {
                                    m11RPGid_status.itemHolder.deleteItem(itemDlg.resultItem);
                                    itemDlg.setup(m11RPGid_status.itemHolder);
                                }
                            }
                            break;
                        case m11RPGid_ItemDialog.RESULT_DISPOSE:
                            codes = new m11RPGid_ScriptCode[1];

                            codes[0] = this.parseFunction("message(\"" + itemDlg.resultItem.name + "を捨てた\")");
                            m11RPGid_status.itemHolder.deleteItem(itemDlg.resultItem);
                            itemDlg.setup(m11RPGid_status.itemHolder);

                            // プレイヤステータス算出
                            updateStatus();
                            break;
                        }
                        // After the item's codes run in the child context, the battle resumes at
                        // PLAYERATTACK, which waits on the message window and then hands the turn
                        // to the enemy.
                        context.stage = SCRIPTCODESTAGE_BATTLE_PLAYERATTACK;
                        // The child context's caller is this battle context, so game() returns
                        // here when the item codes finish.
                        scriptContext = m11RPGid_ScriptContext.createScriptContext(codes, context);
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_MAGICMENU:
                    if(magicDlg.process(_key)) {
                        // Index 0 is the back entry and -1 is a cancel; both return to the command
                        // choice.
                        switch(magicDlg.getIndex()) {
                        case 0:
                        case -1:
                            context.stage = SCRIPTCODESTAGE_BATTLE_COMMAND_IN;
                            break;
                        default:
                            context.stage = SCRIPTCODESTAGE_BATTLE_MAGICMENU_DONE;
                            break;
                        }
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_MAGICMENU_DONE:
                    if(_key.getTrigger() == 0) {
                        magicList = m11RPGid_status.magicList;
                        // Dialog index i maps to magicList[i - 1] because entry 0 is the back
                        // item.
                        m11RPGid_Magic magic = magicList[magicDlg.getIndex() - 1];

                        // Too little MP costs nothing and returns to the command choice after the
                        // message.
                        if(m11RPGid_status.status.mp < magic.mp) {
                            scriptMeswin.setText("MPが足りない！");
                            context.stage = SCRIPTCODESTAGE_BATTLE_MAGICMENU_QUIT;
                        } else {
                            m11RPGid_status.status.mp -= magic.mp;

                            // プレイヤ対象魔法・回復の場合
                            if(magic.player_effect_type != null && magic.player_effect_type.equals("heal")) {
                                // 回復量取得
                                int heal = getValue(magic.player_effect, null);
                                // 回復処理
                                m11RPGid_status.status.hp += heal;
                                // 実行検出メッセージ
                                message  = m11RPGid_status.status.name;
                                message += "は";
                                message += magic.name;
                                message += "の魔法をかけた";
                            }
                            // プレイヤ対象魔法・攻撃の場合
                            if(magic.player_effect_type != null && magic.player_effect_type.equals("damage")) {
                                // ダメージ量取得
                                damage = getValue(magic.player_effect, null);
                                // ダメージ適用
                                event_enemy.hp -= damage;
                                // 実行検出メッセージ
                                message  = m11RPGid_status.status.name;
                                message += "は";
                                message += magic.name;
                                message += "の魔法をかけた<:br><:br>";
                                message += event_enemy.name;
                                message += "に";
                                message += damage;
                                message += "のダメージ！";
                            }
                            // プレイヤステータス更新
                            updateStatus();
                            // Healing can push hp above mhp; the updateStatus call just before
                            // this clamps it back.
                            scriptMeswin.setText(message);

                            // プレイヤステータス算出
                            updateStatus();

                            // PLAYERATTACK then checks whether the enemy is beaten before the
                            // enemy's turn.
                            context.stage = SCRIPTCODESTAGE_BATTLE_PLAYERATTACK;
                        }
                    }
                    break;
                case SCRIPTCODESTAGE_BATTLE_MAGICMENU_EXIT:
                    if(scriptMeswin.process(_key)) {
                        context.stage = SCRIPTCODESTAGE_BATTLE_ENEMYATTACK_IN;
                    }
                    break;
                // MP不足メッセージ表示後コマンド選択に戻る
                case SCRIPTCODESTAGE_BATTLE_MAGICMENU_QUIT:
                    if(scriptMeswin.process(_key)) {
                        context.stage = SCRIPTCODESTAGE_BATTLE_COMMAND_IN;
                    }
                    break;
                }
                break;
            // image
            case m11RPGid_ScriptCode.SCRIPTCODE_IMAGE:
                switch(context.stage) {
                case SCRIPTCODESTAGE_IMAGE_LOADED:
                    if(_key.getTrigger() == 0) {
                        // 画像表示準備
                        this.script_image_x = this.draw_x + (this.mapview_width - this.scriptImage.getWidth()) / 2;
                        this.script_image_y = this.draw_y + (this.mapview_height - this.scriptImage.getHeight()) / 2;
                        context.stage = SCRIPTCODESTAGE_IMAGE_VIEW;
                    }
                    break;
                case SCRIPTCODESTAGE_IMAGE_VIEW:
                    // Any key press ends viewing; EXIT then waits for its release.
                    if(_key.getTrigger() != 0) {
                        context.stage = SCRIPTCODESTAGE_IMAGE_EXIT;
                    }
                    break;
                case SCRIPTCODESTAGE_IMAGE_EXIT:
                    if(_key.getTrigger() == 0) {
                        context.status = SCRIPTSTATE_CODEEXIT;
                        context.stage = SCRIPTCODESTAGE_NONE;
                        // The image and its media are freed here, leaving scriptImage null for the
                        // ending screen to fill.
                        scriptImage.dispose();
                        scriptImage = null;
                        scriptMImage.unuse();
                        scriptMImage.dispose();
                        scriptMImage = null;
                    }
                    break;
                }
                break;
            // playVideo
            case m11RPGid_ScriptCode.SCRIPTCODE_PLAYVIDEO:
                switch(context.stage) {
                case SCRIPTCODESTAGE_VIDEO_VIEW_IN:
                    if(_key.getTrigger() == 0) {
                        try {
                            videoPlayer.setAttribute(3, 1);
                            videoPlayer.play();
                        } catch(Exception e) {
                            // If playback cannot start, the clip is freed and the code ends at
                            // once.
                            context.status = SCRIPTSTATE_CODEEXIT;
                            context.stage = SCRIPTCODESTAGE_NONE;

                            videoClip.unuse();
                            videoClip.dispose();
                            videoClip = null;
                        }
                        // The stage is unchanged only when play() succeeded, because the failure
                        // path set it to NONE.
                        if(context.stage == SCRIPTCODESTAGE_VIDEO_VIEW_IN) {
                            context.stage = SCRIPTCODESTAGE_VIDEO_VIEW;
                        }
                    }
                    break;
                case SCRIPTCODESTAGE_VIDEO_VIEW:
                    // Select stops the video; other keys are ignored.
                    if(_key.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_SELECT) {
                        context.stage = SCRIPTCODESTAGE_VIDEO_EXIT;
                    }
                    break;
                case SCRIPTCODESTAGE_VIDEO_EXIT:
                    if(_key.getTrigger() == 0) {
                        videoPlayer.stop();

                        context.status = SCRIPTSTATE_CODEEXIT;
                        context.stage = SCRIPTCODESTAGE_NONE;

                        videoClip.unuse();
                        videoClip.dispose();
                        videoClip = null;
                    }
                    break;
                }
                break;
            // flash
            case m11RPGid_ScriptCode.SCRIPTCODE_FLASH:
                switch(context.stage) {
                case SCRIPTCODESTAGE_FLASH_IN:
                    // 画面データ全体をフラッシュ色と半々に合成する
                    for(int y = 0; y < mapview_height; y++) {
                        int row_offset = y * mapview_width;
                        for(int x = 0; x < mapview_width; x++) {
                            // For example, a red component of 200 under a flash red of 255 becomes
                            // (200 + 255) / 2 = 227.
                            int color = flash_src_buf[x + row_offset];
                            int r = (color & 0x00ff0000) >> 16;
                            int g = (color & 0x0000ff00) >> 8;
                            int b = (color & 0x000000ff);
                            r = (r + flash_r) / 2;
                            g = (g + flash_g) / 2;
                            b = (b + flash_b) / 2;
                            flash_work_buf[x + row_offset] = (r << 16) | (g << 8) | b;
                        }
                    }
                    // Frames are shortened to 20 ms for the fade.
                    context.stage = SCRIPTCODESTAGE_FLASH;
                    flash_count = 0;
                    frame_ms = 20;
                    break;
                case SCRIPTCODESTAGE_FLASH:
                    // Frame n blends as (source + flash * (10 - n)) / (11 - n), moving from mostly
                    // flash color to an even mix. With source red 0 and flash red 255, frame 0
                    // gives 231, frame 5 gives 212 and frame 9 gives 127; after that paint() draws
                    // the normal screen again.
                    int weight = 10 - flash_count;
                    int divisor = 1 + (10 - flash_count);
                    int rr = (flash_r * weight);
                    int rg = (flash_g * weight);
                    int rb = (flash_b * weight);
                    for(int y = 0; y < mapview_height; y++) {
                        int row_offset = y * mapview_width;
                        for(int x = 0; x < mapview_width; x++) {
                            int color = flash_src_buf[x + row_offset];
                            int r = (color & 0x00ff0000) >> 16;
                            int g = (color & 0x0000ff00) >> 8;
                            int b = (color & 0x000000ff);
                            r = (r + rr) / divisor;
                            g = (g + rg) / divisor;
                            b = (b + rb) / divisor;
                            flash_work_buf[x + row_offset] = (r << 16) | (g << 8) | b;
                        }
                    }

                    // Ten fade frames, then FLASH_OUT.
                    if(++flash_count == 10) {
                        context.stage = SCRIPTCODESTAGE_FLASH_OUT;
                    }
                    break;
                case SCRIPTCODESTAGE_FLASH_OUT:
                    // Restores the default frame time.
                    frame_ms = 30;

                    context.status = SCRIPTSTATE_CODEEXIT;
                    context.stage = SCRIPTCODESTAGE_NONE;
                    break;
                }
                break;
            }
            // スクリプトローダーに処理を戻す
            return SCRIPTRESULT_SCRIPTBREAK;
        // スクリプトコード終了、次のコードへ
        case SCRIPTSTATE_CODEEXIT:
            // Moves to the next code; past the end, the context is finished.
            context.pos++;
            if(context.pos < context.list.length) {
                context.status = SCRIPTSTATE_CODELOAD;
                return SCRIPTRESULT_SCRIPTEXEC;
            }
            // スクリプト終了
            return SCRIPTRESULT_SCRIPTEXIT;
        }
        return SCRIPTRESULT_SCRIPTEXIT;
    }

    /**
     * Compiles script text line by line with parseFunction, dropping lines that do not parse; it
     * returns null for empty text or when no line compiles.
     */
    private m11RPGid_ScriptCode[] compileScript(String script) {
        Vector sc_array = null;
        m11RPGid_ScriptCode sc = null;
        m11RPGid_ScriptCode[] ret_sc_array = null;
        String[] rows = null;

        if(script == null || script.length() < 1) {
            return null;
        }

        sc_array = new Vector();

        rows = m11RPGid_StringUtl.split(m11RPGid_StringUtl.replace(m11RPGid_StringUtl.replace(script, "\r\n", "\n"), "\r", "\n"), "\n");

        for(int i = 0; i < rows.length; i++) {
            sc = this.parseFunction(this.trim(rows[i]));

            if(sc != null) {
                sc_array.addElement(sc);
            }
        }

        if(sc_array.size() > 0) {
            ret_sc_array = new m11RPGid_ScriptCode[sc_array.size()];
            for(int i = 0; i < sc_array.size(); i++) {
                ret_sc_array[i] = (m11RPGid_ScriptCode)sc_array.elementAt(i);
            }
        }

        return ret_sc_array;
    }

    /**
     * While the event has no scriptCodeList, which this method does not set, it parses the event's
     * script lines and starts a new top-level scriptContext for them; with no parsable line the
     * current context is left as it was.
     */
    private boolean setupEvent(m11RPGid_EventItem event) {
        Vector sc_array = null;
        m11RPGid_ScriptCode sc = null;
        m11RPGid_ScriptCode[] ret_sc_array = null;

        if(event.scriptCodeList == null) {
            sc_array = new Vector();

            for(int i = 0; i < event.scriptLines.length; i++) {
                sc = this.parseFunction(this.trim(event.scriptLines[i]));

                if(sc != null) {
                    sc_array.addElement(sc);
                }
            }
            if(sc_array.size() > 0) {
                ret_sc_array = new m11RPGid_ScriptCode[sc_array.size()];
                for(int i = 0; i < sc_array.size(); i++) {
                    ret_sc_array[i] = (m11RPGid_ScriptCode)sc_array.elementAt(i);
                }
                scriptContext = m11RPGid_ScriptContext.createScriptContext(ret_sc_array, null);
            }
        }

        return true;
    }

    /**
     * Removes spaces, tabs, CR and LF from both ends; empty or all-blank text returns null. For
     * example, '  a b ' gives 'a b'.
     */
    private String trim(String data) {
        int start_pos = 0;
        int end_pos = 0;

        if(data == null || data.length() < 1) {
            return null;
        }

        start_pos = 0;
        end_pos = data.length() - 1;
        while(true) {
            if(start_pos >= data.length()) {
                break;
            }
            if(data.charAt(start_pos) == ' ' || data.charAt(start_pos) == '\t') {
                start_pos++;
                continue;
            }
            if(data.charAt(start_pos) == '\r' || data.charAt(start_pos) == '\n') {
                start_pos++;
                continue;
            }
            break;
        }

        if(start_pos == data.length()) {
            return null;
        }

        while(true) {
            if(end_pos < 0) {
                break;
            }
            if(data.charAt(end_pos) == ' ' || data.charAt(end_pos) == '\t') {
                end_pos--;
                continue;
            }
            if(data.charAt(end_pos) == '\r' || data.charAt(end_pos) == '\n') {
                end_pos--;
                continue;
            }
            break;
        }

        return data.substring(start_pos, end_pos + 1);
    }

    /**
     * Returns the text inside one pair of double quotes, or null when the text is not a quoted
     * string. Text shorter than three characters, including an empty quoted string, returns null.
     */
    private String stripString(String data) {
        if(data == null || data.length() < 3) {
            return null;
        }

        data = this.trim(data);
        if(this.isString(data) == false) {
            return null;
        }

        return data.substring(1, data.length() - 1);
    }

    /**
     * True for text that starts and ends with a double quote and has none in between, so a quote
     * inside the text makes it false.
     */
    private boolean isString(String data) {
        if(data == null || data.length() < 1) {
            return false;
        }

        if(data.charAt(0) == '"' && data.charAt(data.length() - 1) == '"') {
            for(int i = 1; i < data.length() - 1; i++) {
                if(data.charAt(i) == '"') {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Only unsigned decimal digits count as a number; getValue hands anything else to
     * parseFunction.
     */
    private boolean isNum(String data) {
        if(data == null || data.length() < 1) {
            return false;
        }

        for(int i = 0; i < data.length(); i++) {
            if(data.charAt(i) < '0' || data.charAt(i) > '9') {
                return false;
            }
        }

        return true;
    }

    /**
     * Evaluates an argument: null gives 0, digits are parsed, and anything else is parsed as a
     * function and evaluated, recursing through nested calls. For example, sum(1, mul(2,3)) gives
     * 1 + 6 = 7.
     */
    private int getValue(String argument, m11RPGid_ScriptContext context) {
        int ret = 0;

        if(argument == null) {
            ret = 0;
        } else {
            if(this.isNum(argument) == true) {
                ret = Integer.parseInt(argument);
            } else {
                m11RPGid_ScriptCode tmpSc = this.parseFunction(argument);
                ret = this.getFunctionValue(tmpSc, context);
            }
        }

        return ret;
    }

    /**
     * Evaluates value functions; any other code, such as a comparison or a statement, yields 0.
     */
    private int getFunctionValue(m11RPGid_ScriptCode sc, m11RPGid_ScriptContext context) {
        int ret = 0;

        if(sc == null) {
            ret = 0;
        } else {
            switch(sc.code) {
            // sum
            case m11RPGid_ScriptCode.SCRIPTCODE_SUM:
                // sum takes any number of arguments, while add, sub, mul and div need exactly two
                // and give 0 otherwise.
                for(int i = 0; i < sc.argList.length; i++) {
                    ret += this.getValue(sc.argList[i], context);
                }
                break;
            // add
            case m11RPGid_ScriptCode.SCRIPTCODE_ADD:
                if(sc.argList.length == 2) {
                    ret = this.getValue(sc.argList[0], context) + this.getValue(sc.argList[1], context);
                }
                break;
            // sub
            case m11RPGid_ScriptCode.SCRIPTCODE_SUB:
                if(sc.argList.length == 2) {
                    ret = this.getValue(sc.argList[0], context) - this.getValue(sc.argList[1], context);
                }
                break;
            // mul
            case m11RPGid_ScriptCode.SCRIPTCODE_MUL:
                if(sc.argList.length == 2) {
                    ret = this.getValue(sc.argList[0], context) * this.getValue(sc.argList[1], context);
                }
                break;
            // div
            case m11RPGid_ScriptCode.SCRIPTCODE_DIV:
                if(sc.argList.length == 2) {
                    // Integer division truncates toward zero, so div(7,2) is 3; a zero divisor
                    // raises ArithmeticException.
                    ret = this.getValue(sc.argList[0], context) / this.getValue(sc.argList[1], context);
                }
                break;
            // sqrt
            case m11RPGid_ScriptCode.SCRIPTCODE_SQRT:
                if(sc.argList.length == 1) {
                    int sqrt_data = this.getValue(sc.argList[0], context);
                    // Finds the largest root whose square does not exceed the value by counting
                    // up: sqrt(10) tries 1, 2 and 3 and stops at 4 since 16 > 10, giving 3. Values
                    // below 1 give 0.
                    if(sqrt_data < 1) {
                        ret = 0;
                    } else {
                        int root = 1;
                        for(int i = 1; i * i <= sqrt_data; i++) {
                            root = i;
                        }
                        ret = root;
                    }
                }
                break;
            // rand
            case m11RPGid_ScriptCode.SCRIPTCODE_RAND:
                if(sc.argList.length == 1) {
                    int range = this.getValue(sc.argList[0], context);
                    // The mask keeps the low 24 bits, so the value is not negative and rand(6)
                    // gives 0 to 5; a range of 0 raises ArithmeticException.
                    ret = (rand.nextInt() & 0x00ffffff) % range;
                }
                break;
            // getVar
            case m11RPGid_ScriptCode.SCRIPTCODE_GETVAR:
                if(sc.argList.length == 1) {
                    int var_no = this.getValue(sc.argList[0], context);
                    // Out-of-range variable numbers read as 0.
                    if(var_no >= 0 && var_no <= 99) {
                        ret = m11RPGid_status.varList[var_no];
                    }
                }
                break;
            // getItemNum
            case m11RPGid_ScriptCode.SCRIPTCODE_GETITEMNUM:
                if(sc.argList.length == 1) {
                    int itemno = this.getValue(sc.argList[0], context);
                    // Item numbers outside 0 to 7 read as 0.
                    if(itemno >= 0 && itemno < playerItemList.length) {
                        ret = m11RPGid_status.itemHolder.getNumOfItem(itemno);
                    }
                }
                break;
            // getItemSpace
            case m11RPGid_ScriptCode.SCRIPTCODE_GETITEMSPACE:
                ret = m11RPGid_status.itemHolder.getItemSpace();
                break;
            // getPlayerStatus
            case m11RPGid_ScriptCode.SCRIPTCODE_GETPLAYERSTATUS:
                if(sc.argList.length == 1) {
                    // The argument is a quoted status name; stripString removes the quotes before
                    // the lookup.
                    String status_name = this.stripString(sc.argList[0]);
                    ret = m11RPGid_status.status.getStatus(status_name);
                }
                break;
            // getEnemyStatus
            case m11RPGid_ScriptCode.SCRIPTCODE_GETENEMYSTATUS:
                // Outside a battle there is no enemy and the result is 0.
                if(sc.argList.length == 1 && event_enemy != null) {
                    String status_name = this.stripString(sc.argList[0]);
                    ret = event_enemy.getStatus(status_name);
                }
                break;
            // getLocalVar
            case m11RPGid_ScriptCode.SCRIPTCODE_GETLOCALVAR:
                // Without a context, as in the stat and attack formulas, local variables read 0.
                if(sc.argList.length == 1 && context != null) {
                    int local_no = getValue(sc.argList[0], context);
                    if(local_no >= 0 && local_no < context.localVar.length) {
                        ret = context.localVar[local_no];
                    }
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Parses one condition expression; null, empty or unknown text gives false, so a spell with an
     * empty condition is not offered.
     */
    private boolean getBoolValue(String argument, m11RPGid_ScriptContext context) {
        m11RPGid_ScriptCode tmpSc = this.parseFunction(argument);
        return this.getFunctionBoolValue(tmpSc, context);
    }

    /**
     * Evaluates a comparison or logic code; any other code gives false.
     */
    private boolean getFunctionBoolValue(m11RPGid_ScriptCode sc, m11RPGid_ScriptContext context) {
        boolean ret = false;

        if(sc == null) {
            ret = false;
        } else {
            switch(sc.code) {
            // eq
            case m11RPGid_ScriptCode.SCRIPTCODE_EQ:
                // Comparisons need exactly two value arguments and give false otherwise.
                if(sc.argList.length == 2) {
                    int a = getValue(sc.argList[0], context);
                    int b = getValue(sc.argList[1], context);
                    ret = (a == b);
                }
                break;
            // ne
            case m11RPGid_ScriptCode.SCRIPTCODE_NE:
                if(sc.argList.length == 2) {
                    int a = getValue(sc.argList[0], context);
                    int b = getValue(sc.argList[1], context);
                    ret = (a != b);
                }
                break;
            // lt
            case m11RPGid_ScriptCode.SCRIPTCODE_LT:
                if(sc.argList.length == 2) {
                    int a = getValue(sc.argList[0], context);
                    int b = getValue(sc.argList[1], context);
                    ret = (a < b);
                }
                break;
            // gt
            case m11RPGid_ScriptCode.SCRIPTCODE_GT:
                if(sc.argList.length == 2) {
                    int a = getValue(sc.argList[0], context);
                    int b = getValue(sc.argList[1], context);
                    ret = (a > b);
                }
                break;
            // le
            case m11RPGid_ScriptCode.SCRIPTCODE_LE:
                if(sc.argList.length == 2) {
                    int a = getValue(sc.argList[0], context);
                    int b = getValue(sc.argList[1], context);
                    ret = (a <= b);
                }
                break;
            // ge
            case m11RPGid_ScriptCode.SCRIPTCODE_GE:
                if(sc.argList.length == 2) {
                    int a = getValue(sc.argList[0], context);
                    int b = getValue(sc.argList[1], context);
                    ret = (a >= b);
                }
                break;
            // and
            case m11RPGid_ScriptCode.SCRIPTCODE_AND:
                // Each argument of and and or is itself a condition, for example
                // and(eq(getVar(3),1), gt(getItemNum(2),0)); evaluation stops at the first
                // argument that decides the result, and an empty list gives false.
                if(sc.argList.length > 0) {
                    int a = 0;
                    ret = true;

                    for(a = 0; a < sc.argList.length; a++) {
                        if(this.getBoolValue(sc.argList[a], context) == false) {
                            ret = false;
                            break;
                        }
                    }
                }
                break;
            // or
            case m11RPGid_ScriptCode.SCRIPTCODE_OR:
                if(sc.argList.length > 0) {
                    int a = 0;
                    ret = false;

                    for(a = 0; a < sc.argList.length; a++) {
                        if(this.getBoolValue(sc.argList[a], context) == true) {
                            ret = true;
                            break;
                        }
                    }
                }
                break;
            }
        }

        return ret;
    }

    /**
     * Turns one line of the form name(args) into a script code with its argument texts; the name
     * has to match exactly, and the last character of the text is dropped as the closing
     * parenthesis.
     */
    private m11RPGid_ScriptCode parseFunction(String script) {
        m11RPGid_ScriptCode ret = null;
        String func_name;
        int args_pos;

        if(script == null || script.length() < 1) {
            return null;
        }

        // For example, message("hi") gives args_pos 8, the name "message" and the argument text
        // "\"hi\"".
        args_pos = script.indexOf("(") + 1;
        // Allocated before the name is checked and discarded when no name matches.
        ret = new m11RPGid_ScriptCode();

        func_name = script.substring(0, args_pos - 1);
        int code = 0;
        if(func_name.equals("if")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_IF;
        }
        if(func_name.equals("else")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_ELSE;
        }
        if(func_name.equals("endif")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_ENDIF;
        }
        if(func_name.equals("sum")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SUM;
        }
        if(func_name.equals("add")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_ADD;
        }
        if(func_name.equals("sub")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SUB;
        }
        if(func_name.equals("mul")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_MUL;
        }
        if(func_name.equals("div")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_DIV;
        }
        if(func_name.equals("sqrt")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SQRT;
        }
        if(func_name.equals("rand")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_RAND;
        }
        if(func_name.equals("getVar")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GETVAR;
        }
        if(func_name.equals("setVar")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SETVAR;
        }
        if(func_name.equals("eq")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_EQ;
        }
        if(func_name.equals("ne")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_NE;
        }
        if(func_name.equals("lt")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_LT;
        }
        if(func_name.equals("gt")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GT;
        }
        if(func_name.equals("le")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_LE;
        }
        if(func_name.equals("ge")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GE;
        }
        if(func_name.equals("and")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_AND;
        }
        if(func_name.equals("or")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_OR;
        }
        if(func_name.equals("move")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_MOVE;
        }
        if(func_name.equals("message")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_MESSAGE;
        }
        if(func_name.equals("select")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SELECT;
        }
        if(func_name.equals("battle")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_BATTLE;
        }
        if(func_name.equals("reg_battle")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_REG_BATTLE;
        }
        if(func_name.equals("image")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_IMAGE;
        }
        if(func_name.equals("setBGM")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SETBGM;
        }
        if(func_name.equals("stopBGM")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_STOPBGM;
        }
        if(func_name.equals("playVideo")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_PLAYVIDEO;
        }
        if(func_name.equals("flash")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_FLASH;
        }
        if(func_name.equals("addItem")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_ADDITEM;
        }
        if(func_name.equals("decItem")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_DECITEM;
        }
        if(func_name.equals("getItemNum")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GETITEMNUM;
        }
        if(func_name.equals("getItemSpace")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GETITEMSPACE;
        }
        if(func_name.equals("getPlayerStatus")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GETPLAYERSTATUS;
        }
        if(func_name.equals("setPlayerStatus")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SETPLAYERSTATUS;
        }
        if(func_name.equals("getEnemyStatus")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GETENEMYSTATUS;
        }
        if(func_name.equals("getLocalVar")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_GETLOCALVAR;
        }
        if(func_name.equals("setLocalVar")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SETLOCALVAR;
        }
        if(func_name.equals("end")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_END;
        }
        if(func_name.equals("setChar")) {
            code = m11RPGid_ScriptCode.SCRIPTCODE_SETCHAR;
        }

        // compileScript and setupEvent drop any line for which this returns null.
        if(code == m11RPGid_ScriptCode.SCRIPTCODE_NONE) {
            return null;
        }
        ret.code = code;

        // The switch statements in script(), execFunction, getFunctionValue and
        // getFunctionBoolValue match these codes by the same SCRIPTCODE_* names.
        ret.argList = this.getArgList(script.substring(args_pos, script.length() - 1));
        return ret;
    }

    /**
     * Starts one code for a context. Codes that finish at once fall out of the switch to the final
     * block, which sets CODEEXIT; codes that need more frames return early with CODEEXEC and a
     * stage, which script() then advances frame by frame.
     */
    private int execFunction(m11RPGid_ScriptCode sc, m11RPGid_ScriptContext context) {
        int ret = 0;
        int a;
        int b;
        String work;

        switch(sc.code) {
        // 値取得関数
        case m11RPGid_ScriptCode.SCRIPTCODE_SUM:
        case m11RPGid_ScriptCode.SCRIPTCODE_ADD:
        case m11RPGid_ScriptCode.SCRIPTCODE_SUB:
        case m11RPGid_ScriptCode.SCRIPTCODE_MUL:
        case m11RPGid_ScriptCode.SCRIPTCODE_DIV:
        case m11RPGid_ScriptCode.SCRIPTCODE_SQRT:
        case m11RPGid_ScriptCode.SCRIPTCODE_RAND:
        case m11RPGid_ScriptCode.SCRIPTCODE_GETVAR:
        case m11RPGid_ScriptCode.SCRIPTCODE_GETITEMNUM:
        case m11RPGid_ScriptCode.SCRIPTCODE_GETITEMSPACE:
        case m11RPGid_ScriptCode.SCRIPTCODE_GETPLAYERSTATUS:
        case m11RPGid_ScriptCode.SCRIPTCODE_GETENEMYSTATUS:
        case m11RPGid_ScriptCode.SCRIPTCODE_GETLOCALVAR:
            // A value function used as a statement is evaluated and its result returned, with no
            // other effect.
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXIT;
            }
            ret = this.getFunctionValue(sc, context);
            break;
        // setVar
        case m11RPGid_ScriptCode.SCRIPTCODE_SETVAR:
            if(sc.argList.length == 2) {
                a = this.getValue(sc.argList[0], context);
                b = this.getValue(sc.argList[1], context);

                if(context != null) {
                    context.status = SCRIPTSTATE_CODEEXIT;
                }
                // setVar(index, value) writes a game variable; indexes outside 0 to 99 are
                // ignored.
                if(a >= 0 && a <= 99) {
                    ret = b;
                    m11RPGid_status.varList[a] = ret;
                }
            }
            break;
        // 比較・論理関数
        case m11RPGid_ScriptCode.SCRIPTCODE_EQ:
        case m11RPGid_ScriptCode.SCRIPTCODE_NE:
        case m11RPGid_ScriptCode.SCRIPTCODE_LT:
        case m11RPGid_ScriptCode.SCRIPTCODE_GT:
        case m11RPGid_ScriptCode.SCRIPTCODE_LE:
        case m11RPGid_ScriptCode.SCRIPTCODE_GE:
        case m11RPGid_ScriptCode.SCRIPTCODE_AND:
        case m11RPGid_ScriptCode.SCRIPTCODE_OR:
            if(this.getFunctionBoolValue(sc, context)) {
                return 1;
            }
            return 0;
        // 移動
        case m11RPGid_ScriptCode.SCRIPTCODE_MOVE:
            // move(map, x, y) or move(map, x, y, "music"), where map is a position in mapList.
            if(sc.argList.length != 3 && sc.argList.length != 4) {
                break;
            }
            a = getValue(sc.argList[0], context);
            b = getValue(sc.argList[1], context);
            int c = getValue(sc.argList[2], context);

            if(sc.argList.length == 4) {
                byte[] binary_data = null;
                m11RPGid_status.bgm = null;

                bgmPlayer.stop();
                work = this.trim(sc.argList[3]);

                // A quoted empty name, two characters long, stops the music without starting
                // another; longer names play with .mid appended.
                if(work.length() > 2) {
                    work = work.substring(1, work.length() - 1);
                    m11RPGid_status.bgm = work;
                    binary_data = getResourceData(work + ".mid");
                    bgmPlayer.playBGM(binary_data, true);
                }
            }
            // The five-frame blackout is set up only when called from a context.
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXEC;
                move_black_count = 5;
            }
            m11RPGid_status.map = a;
            m11RPGid_status.x = b;
            m11RPGid_status.y = c;
            v_x = m11RPGid_status.x;
            v_y = m11RPGid_status.y;
            // A new ImageMap over the destination map; its window uses the current v_cols and
            // v_rows.
            imap = new ImageMap(
                chip_width,
                chip_height,
                m11RPGid_game.mapList[m11RPGid_status.map].cols,
                m11RPGid_game.mapList[m11RPGid_status.map].rows,
                m11RPGid_game.mapList[m11RPGid_status.map].chipMap,
                chipImageList);
            imap.setWindow(v_x - view_range_x, v_y - view_range_y, v_cols , v_rows);

            return 0;
        // メッセージ
        case m11RPGid_ScriptCode.SCRIPTCODE_MESSAGE:
            // message("text") needs exactly one quoted argument; commas inside the quotes stay in
            // the text because getArgList does not split inside quotes.
            if(sc.argList.length != 1) {
                break;
            }
            if(isString(sc.argList[0]) == false) {
                break;
            }
            String event_string = sc.argList[0].substring(1, sc.argList[0].length() -1);
            scriptMeswin.setText(event_string);
            int x = draw_x + (mapview_width - scriptMeswin.getWidth()) / 2;
            // Centered horizontally, with its bottom one chip above the bottom of the map view.
            int y = draw_y + mapview_height - scriptMeswin.getHeight() - chip_height;
            scriptMeswin.setPos(x, y);
            scriptMeswin.show();

            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXEC;
                context.stage = SCRIPTCODESTAGE_MESSAGE_VIEW;
            }

            return 0;
        // 選択
        case m11RPGid_ScriptCode.SCRIPTCODE_SELECT:
            // select(var, "a", "b", ...): the first argument is the result variable and each later
            // one a quoted choice.
            if(sc.argList.length < 2) {
                break;
            }
            String[] items = new String[sc.argList.length - 1];

            for(int i = 1; i < sc.argList.length; i++) {
                work = this.trim(sc.argList[i]);
                // Quotes are removed by cutting off the first and last character.
                items[i-1] = work.substring(1, work.length() -1);
            }
            scriptSelectDlg.setItems(items);
            x = draw_x + (mapview_width - scriptSelectDlg.getWidth()) / 2;
            y = draw_y + (mapview_height - scriptSelectDlg.getHeight()) / 2;
            scriptSelectDlg.setPos(x, y);
            scriptSelectDlg.show();

            // No stage is set because the select handling in script() does not use one.
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXEC;
            }
            return 0;
        // バトル
        case m11RPGid_ScriptCode.SCRIPTCODE_BATTLE:
        case m11RPGid_ScriptCode.SCRIPTCODE_REG_BATTLE:
            // battle(enemy, result) and reg_battle share all handling; enemy is a position in
            // enemyList.
            if(sc.argList.length != 2) {
                break;
            }
            a = getValue(sc.argList[0], context);
            event_enemy = new m11RPGid_Enemy(m11RPGid_game.enemyList[a]);
            // The picture is taken from the same position in enemyImageList.
            enemyImage = enemyImageList[a];

            event_string = event_enemy.name + "と遭遇!";
            scriptMeswin.setText(event_string);
            x = draw_x + (mapview_width - scriptMeswin.getWidth()) / 2;
            y = draw_y + mapview_height - scriptMeswin.getHeight() - chip_height;
            scriptMeswin.setPos(x, y);
            scriptMeswin.show();

            items = new String[4];
            items[0] = "戦う";
            items[1] = "道具";
            items[2] = "魔法";
            items[3] = "逃げる";

            scriptSelectDlg.setItems(items);
            x = draw_x + (mapview_width - scriptSelectDlg.getWidth()) / 2;
            y = draw_y + (mapview_height - scriptSelectDlg.getHeight()) / 2;
            scriptSelectDlg.setPos(x, y);

            // The outcome variable starts at 0, the same value an escape leaves.
            b = getValue(sc.argList[1], context);
            if(b >= 0 && b < context.localVar.length) {
                context.localVar[b] = 0;
            }

            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXEC;
                context.stage = SCRIPTCODESTAGE_BATTLE_START;
            }
            return 0;
        // 画像表示
        case m11RPGid_ScriptCode.SCRIPTCODE_IMAGE:
            if(sc.argList.length != 1) {
                break;
            }
            // image("file") loads the resource by its exact name with no suffix added, unlike
            // music and video.
            work = this.trim(sc.argList[0]);
            byte[] binary_data = getResourceData(work.substring(1, work.length() - 1));
            scriptMImage = MediaManager.getImage(binary_data);
            try {
                scriptMImage.use();
            } catch(Exception e) {
                // 例外処理
            }
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXEC;
                context.stage = SCRIPTCODESTAGE_IMAGE_LOADED;
            }
            scriptImage = scriptMImage.getImage();
            return 0;
        // BGM設定
        case m11RPGid_ScriptCode.SCRIPTCODE_SETBGM:
            if(sc.argList.length != 1) {
                break;
            }
            // setBGM("name") replaces the music; the name is stored so that a save can restore it.
            m11RPGid_status.bgm = null;

            bgmPlayer.stop();
            work = this.trim(sc.argList[0]);

            if(work.length() > 2) {
                work = work.substring(1, work.length() - 1);
                m11RPGid_status.bgm = work;
                binary_data = getResourceData(work + ".mid");
                bgmPlayer.playBGM(binary_data, true);
            }
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXIT;
            }
            ret = 0;
            break;
        // BGM停止
        case m11RPGid_ScriptCode.SCRIPTCODE_STOPBGM:
            // Clearing the stored name means a save made now restores no music.
            m11RPGid_status.bgm = null;

            bgmPlayer.stop();
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXIT;
            }
            ret = 0;
            break;
        // ビデオ再生
        case m11RPGid_ScriptCode.SCRIPTCODE_PLAYVIDEO:
            if(sc.argList.length != 1) {
                break;
            }
            // playVideo("name") plays the resource name.3gp.
            work = this.trim(sc.argList[0]);
            String filename = work.substring(1, work.length() - 1);

            // The presenter is created on first use and kept for later videos.
            if(videoPlayer == null) {
                videoPlayer = new VisualPresenter();
            }
            try {
                videoClip = MediaManager.getImage(this.getResourceData(filename + ".3gp"));
                videoClip.use();
            } catch(Exception e) {
                videoClip = null;
            }

            // A clip that cannot be loaded ends the code at once.
            if(videoClip == null) {
                // 例外処理
                if(context != null) {
                    context.status = SCRIPTSTATE_CODEEXIT;
                }
                return 0;
            }

            videoPlayer.setImage(videoClip);
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXEC;
                context.stage = SCRIPTCODESTAGE_VIDEO_VIEW_IN;
            }
            return 0;
        // フラッシュ
        case m11RPGid_ScriptCode.SCRIPTCODE_FLASH:
            if(sc.argList.length != 1) {
                break;
            }
            work = this.trim(sc.argList[0]);
            // The argument is cut after its opening quote and one more character, then read as
            // hexadecimal: written as "#ff8000" it gives ff8000, which is red 255, green 128, blue
            // 0.
            int color = Integer.parseInt(work.substring(2, work.length() - 1), 16);

            flash_r = (color & 0x00ff0000) >> 16;
            flash_g = (color & 0x0000ff00) >> 8;
            flash_b = (color & 0x000000ff);

            flash_src_buf = new int[mapview_width * mapview_height];
            flash_work_buf = new int[mapview_width * mapview_height];
            // Captures the map view as it is on screen now; this is the source for every blended
            // frame.
            getGraphics().getRGBPixels(draw_x, draw_y, mapview_width, mapview_height, flash_src_buf, 0);

            flash_count = 0;
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXEC;
                context.stage = SCRIPTCODESTAGE_FLASH_IN;
            }
            return 0;
        // アイテム追加
        case m11RPGid_ScriptCode.SCRIPTCODE_ADDITEM:
            if(sc.argList.length != 1) {
                break;
            }
            // addItem(n) adds a new item built from template n; numbers outside 0 to 7 do nothing.
            a = getValue(sc.argList[0], context);
            if(a >= 0 && a < playerItemList.length) {
                // アイテム追加処理
                m11RPGid_status.itemHolder.addItem(new m11RPGid_PlayerItem(playerItemList[a]));
                if(context != null) {
                    context.status = SCRIPTSTATE_CODEEXIT;
                }
                ret = a;
                break;
            }
            break;
        // アイテム削除
        case m11RPGid_ScriptCode.SCRIPTCODE_DECITEM:
            if(sc.argList.length != 1) {
                break;
            }
            // decItem(n) reduces item n in the holder and recomputes the stats, since equipment
            // bonuses come from the held items.
            a = getValue(sc.argList[0], context);
            if(a >= 0 && a < playerItemList.length) {
                // アイテム消去処理
                m11RPGid_status.itemHolder.decItem(a);
                // プレイヤステータス算出
                updateStatus();
                if(context != null) {
                    context.status = SCRIPTSTATE_CODEEXIT;
                }
                ret = a;
                break;
            }
            break;
        // プレイヤステータス設定
        case m11RPGid_ScriptCode.SCRIPTCODE_SETPLAYERSTATUS:
            if(sc.argList.length != 2) {
                break;
            }
            // setPlayerStatus("name", value): the name is unquoted by cutting off its first and
            // last character.
            work = this.trim(sc.argList[0]);
            String status_string = work.substring(1, work.length() - 1);
            a = getValue(sc.argList[1], context);
            m11RPGid_status.status.setStatus(status_string, a);
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXIT;
            }
            ret = a;
            break;
        // ローカル変数設定
        case m11RPGid_ScriptCode.SCRIPTCODE_SETLOCALVAR:
            // setLocalVar(index, value) needs a context; indexes outside the context's localVar
            // array are ignored.
            if(sc.argList.length != 2 || context == null) {
                break;
            }
            a = getValue(sc.argList[0], context);
            b = getValue(sc.argList[1], context);

            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXIT;
            }
            if(a >= 0 && a < context.localVar.length) {
                ret = b;
                context.localVar[a] = ret;
            }
            break;
            // スクリプト終了
        case m11RPGid_ScriptCode.SCRIPTCODE_END:
            scriptMImage = null;

            bgmPlayer.stop();
            // end(), end("picture") or end("picture", "music"): the picture is shown by paint() in
            // APPSTATE_END, and the music plays only when a picture loaded.
            if(context.list[context.pos].argList.length > 0 && context.list[context.pos].argList[0].length() > 2) {
                byte[] data = getResourceData(context.list[context.pos].argList[0].substring(1, context.list[context.pos].argList[0].length() - 1));
                try {
                    scriptMImage = MediaManager.getImage(data);
                    scriptMImage.use();
                } catch(Exception e) {
                    scriptMImage = null;
                }
            }
            if(scriptMImage != null) {
                scriptImage = scriptMImage.getImage();
                if(context.list[context.pos].argList.length > 1) {
                    filename = context.list[context.pos].argList[1].substring(1, context.list[context.pos].argList[1].length() - 1);
                    binary_data = this.getResourceData(filename + ".mid");
                    bgmPlayer.playBGM(binary_data, false);
                }
            }
            // APPSTATE_END has no step method in run(), so the game stops advancing and paint()
            // draws the ending picture.
            app_status = APPSTATE_END;
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXIT;
            }
            break;
            // キャラクタ設定
        case m11RPGid_ScriptCode.SCRIPTCODE_SETCHAR:
            if(sc.argList.length != 1) {
                break;
            }
            // setChar(n) changes the player's sprite, which paint() takes from the 8-column
            // character sheet.
            m11RPGid_status.char_no = this.getValue(sc.argList[0], context);
            if(context != null) {
                context.status = SCRIPTSTATE_CODEEXIT;
            }

            ret = m11RPGid_status.char_no;
            break;
        default:
            break;
        }
        // Every code that breaks out of the switch ends here with CODEEXIT.
        if(context != null) {
            context.status = SCRIPTSTATE_CODEEXIT;
        }
        return ret;
    }

    /**
     * Splits argument text at top-level commas: commas inside parentheses or double quotes stay in
     * their piece, and each piece is trimmed. For example, 1, mul(2,3), "a,b" gives 1, mul(2,3)
     * and "a,b". Empty text gives no arguments, and an empty piece becomes null, which getValue
     * treats as 0.
     */
    private String[] getArgList(String argument) {
        String[] ret = null;
        int quote_mode = 0;
        int parentheses_level = 0;
        String piece;
        Vector pieces;

        piece = new String();
        pieces = new Vector();

        for(int i = 0; i < argument.length(); i++) {
            char c = argument.charAt(i);

            if(quote_mode != 0) {
                if(c == '"') {
                    quote_mode = 0;
                }
                piece = piece + c;
            } else {
                // The depth is raised before the test below, so the opening parenthesis itself
                // joins the piece.
                if(c == '(') {
                    parentheses_level++;
                }

                if(parentheses_level > 0) {
                    if(c == ')') {
                        parentheses_level--;
                    }
                    piece = piece + c;
                } else if(c == ',') {
                    pieces.addElement(this.trim(piece));
                    piece = new String();
                } else {
                    piece = piece + c;

                    if(c == '"') {
                        quote_mode = 1;
                    }
                }
            }
            // The last piece is added once the final character has been read.
            if(i == argument.length() -1) {
                pieces.addElement(this.trim(piece));
            }
        }

        ret = new String[pieces.size()];
        for(int i = 0; i < pieces.size(); i++) {
            ret[i] = (String)pieces.elementAt(i);
        }

        return ret;
    }

    // プレイヤの移動チェック
    private boolean touch(int x, int y) {
        // Chip codes below 16 block movement, so '0' to '9' and 'a' to 'f' are walls and 'g' (16)
        // onward can be walked on.
        if(m11RPGid_game.mapList[m11RPGid_status.map].chipMap[x + y * m11RPGid_game.mapList[m11RPGid_status.map].cols] < 16) {
            return false;
        } else {
            m11RPGid_EventItem event = null;

            if(m11RPGid_game.mapList[m11RPGid_status.map].eventMap[x + y * m11RPGid_game.mapList[m11RPGid_status.map].cols] >= 0) {
                event = eventList[m11RPGid_game.mapList[m11RPGid_status.map].eventMap[x + y * m11RPGid_game.mapList[m11RPGid_status.map].cols]];
            }
            // A type 0 event on the target cell runs on contact and blocks the step, provided its
            // var:value condition holds.
            if(event != null && event.type == 0 && (event.cond == null || m11RPGid_status.varList[event.cond[0]] == event.cond[1])) {
                setupEvent(event);
                exec_event = event;
                process_status = GAMESTATE_SCRIPT;
                // The new context is set to load its first code on the next game() call.
                scriptContext.status = SCRIPTSTATE_CODELOAD;
                return false;
            }
            // A passable cell with no touch event lets walk() begin the step.
            return true;
        }
    }

    // プレイヤの侵入チェック
    private boolean enter(int x, int y) {
        // Runs a type 1 event on the cell the player has just entered, under the same condition
        // rule as touch().
        m11RPGid_EventItem event = null;

        if(m11RPGid_game.mapList[m11RPGid_status.map].eventMap[x + y * m11RPGid_game.mapList[m11RPGid_status.map].cols] >= 0) {
            event = eventList[m11RPGid_game.mapList[m11RPGid_status.map].eventMap[x + y * m11RPGid_game.mapList[m11RPGid_status.map].cols]];
        }
        if(event != null && event.type == 1 && (event.cond == null || m11RPGid_status.varList[event.cond[0]] == event.cond[1])) {
            setupEvent(event);
            exec_event = event;
            process_status = GAMESTATE_SCRIPT;
            scriptContext.status = SCRIPTSTATE_CODELOAD;
            return false;
        }
        return true;
    }

    /**
     * Recomputes max hp and mp and base attack, defence and magic from the formulas, adds bonuses
     * from equipped items, and clamps hp and mp to their new maximums.
     */
    private void updateStatus() {
        m11RPGid_status.status.mhp = this.getValue(this.mhp_base_function, null);
        m11RPGid_status.status.mmp = this.getValue(this.mmp_base_function, null);
        m11RPGid_status.status.at_base = this.getValue(this.at_base_function, null);
        m11RPGid_status.status.def_base = this.getValue(this.def_base_function, null);
        m11RPGid_status.status.mf_base = this.getValue(this.mf_base_function, null);

        // Bonuses are rebuilt from zero each time, so unequipping an item removes its bonus.
        m11RPGid_status.status.at_e = 0;
        m11RPGid_status.status.def_e = 0;
        m11RPGid_status.status.mf_e = 0;

        for(int i = 0; i < m11RPGid_status.itemHolder.getItemNum(); i++) {
            m11RPGid_PlayerItem item = m11RPGid_status.itemHolder.getItem(i);
            if(item.equip == true && item.equip_effect != null) {
                // An equip effect reads like at:5 or def:3; only at and def entries add a bonus,
                // so mf_e stays 0. A sword with at:5 over an at_base of 10 gives at 15.
                String[] elements = m11RPGid_StringUtl.split(item.equip_effect, ":");
                if(elements[0].equals("at")) {
                    try {
                        m11RPGid_status.status.at_e += Integer.parseInt(elements[1]);
                    } catch(Exception e) {
                        // 例外処理
                    }
                }
                if(elements[0].equals("def")) {
                    try {
                        m11RPGid_status.status.def_e += Integer.parseInt(elements[1]);
                    } catch(Exception e) {
                        // 例外処理
                    }
                }
            }
        }

        m11RPGid_status.status.at = m11RPGid_status.status.at_base + m11RPGid_status.status.at_e;
        m11RPGid_status.status.def = m11RPGid_status.status.def_base + m11RPGid_status.status.def_e;
        m11RPGid_status.status.mf = m11RPGid_status.status.mf_base + m11RPGid_status.status.mf_e;

        // Clamping keeps hp and mp within the new maximums, for example after healing past mhp.
        if(m11RPGid_status.status.hp > m11RPGid_status.status.mhp) {
            m11RPGid_status.status.hp = m11RPGid_status.status.mhp;
        }
        if(m11RPGid_status.status.mp > m11RPGid_status.status.mmp) {
            m11RPGid_status.status.mp = m11RPGid_status.status.mmp;
        }
    }

    // コマンド
    private boolean command() {
        // The field menu offers back, items, magic, status and save; each choice runs its own
        // steps and returns to COMMANDSTATE_INIT to reopen the menu, and the method returns true
        // when the player leaves the menu.
        String meswin_text = null;

        DataOutputStream dos;
        ByteArrayOutputStream raw_save_data;
        OutputStream save_stream;
        byte[] save_bytes;
        String save_data_string;

        switch(command_status) {
        // 初期化処理
        case COMMANDSTATE_INIT:
            String[] dlg_items = new String[5];
            dlg_items[0] = "戻る";
            dlg_items[1] = "道具";
            dlg_items[2] = "魔法";
            dlg_items[3] = "状態";
            dlg_items[4] = "保存";
            commandDlg.reset();
            commandDlg.setItems(dlg_items);
            // Cancelable, so a cancel gives index -1, handled like back.
            commandDlg.setCancelable(true);
            command_status = COMMANDSTATE_COMMANDMENU_IN;

            int x = (mapview_width - commandDlg.getWidth()) / 2;
            int y = (mapview_height - commandDlg.getHeight()) / 2;
            commandDlg.setPos(x, y);
            commandDlg.show();
            break;
        // コマンドメニューステージ開始準備
        case COMMANDSTATE_COMMANDMENU_IN:
            // ボタンを離したらコマンドメニュー選択状態にする
            if(_key.getTrigger() == 0) {
                command_status = COMMANDSTATE_COMMANDMENU;
            }
            break;
        // コマンドメニューステージ
        case COMMANDSTATE_COMMANDMENU:
            if(commandDlg.process(_key)) {
                switch(commandDlg.getIndex()) {
                // 戻る
                case -1:
                // paint() draws commandDlg only in GAMESTATE_COMMAND, so leaving that state
                // removes the menu from view.
                case 0:
                    return true;
                // 道具
                case 1:
                    itemDlg.setup(m11RPGid_status.itemHolder);
                    x = draw_x + mapview_width / 2;
                    y = mapview_height / 2;
                    itemDlg.setPos(x, y);
                    itemDlg.reset();
                    itemDlg.show();
                    command_status = COMMANDSTATE_ITEMMENU;
                    break;
                // 魔法
                case 2:
                    m11RPGid_Magic list[] = new m11RPGid_Magic[m11RPGid_game.magicList.length];
                    int count = 0;
                    for(int i = 0; i < m11RPGid_game.magicList.length; i++) {
                        // Outside battle, only healing spells whose condition holds are listed.
                        if(m11RPGid_game.magicList[i] != null && m11RPGid_game.magicList[i].player_effect_type.equals("heal") && getBoolValue(m11RPGid_game.magicList[i].cond, null) == true) {
                            list[count++] = m11RPGid_game.magicList[i];
                        }
                    }
                    m11RPGid_status.magicList = list;
                    String[] items = new String[count + 1];
                    items[0] = "戻る";
                    for(int i = 0; i < count; i++) {
                        items[1 + i] = list[i].name;
                    }
                    magicDlg.reset();
                    magicDlg.setItems(items);

                    // Placed at the center point of the map view.
                    x = mapview_width / 2;
                    y = mapview_height / 2;
                    magicDlg.setPos(x,y);
                    magicDlg.show();

                    command_status = COMMANDSTATE_MAGICMENU;
                    break;
                // 状態
                case 3:
                    command_status = COMMANDSTATE_STATUS_INIT;
                    break;
                // 保存
                case 4:
                    command_status = COMMANDSTATE_SAVE_EXEC;
                    break;
                }
            }
            break;
        // アイテム選択ステージ
        case COMMANDSTATE_ITEMMENU:
            if(itemDlg.process(_key)) {
                // Leaving the item dialog without a choice reopens the main menu.
                if(itemDlg.resultItem == null) {
                    command_status = COMMANDSTATE_INIT;
                } else {
                    command_status = COMMANDSTATE_ITEM_DONE_IN;
                }
            }
            break;
        // アイテム使用ステージ
        case COMMANDSTATE_ITEM_DONE_IN:
            if(_key.getTrigger() == 0) {
                switch(itemDlg.result) {
                case 0:
                    break;
                case m11RPGid_ItemDialog.RESULT_EQUIP:
                    if(itemDlg.resultItem.equip == true) {
                        meswin_text = itemDlg.resultItem.name + "を外した";
                    } else {
                        meswin_text = itemDlg.resultItem.name + "を装備した";
                    }
                    m11RPGid_status.itemHolder.setEquip(itemDlg.resultItem, !itemDlg.resultItem.equip);

                    // プレイヤステータス算出
                    updateStatus();

                    commandMessage.setText(meswin_text);
                    x = draw_x + (mapview_width - commandMessage.getWidth()) / 2;
                    y = (mapview_height - commandMessage.getHeight()) / 2;
                    commandMessage.setPos(x, y);
                    commandMessage.show();
                    command_status = COMMANDSTATE_ITEM_DONE;
                    break;
                case m11RPGid_ItemDialog.RESULT_USE:
                    m11RPGid_ScriptCode[] codes = new m11RPGid_ScriptCode[2];
                    int a = 0;

                    // A field message is shown only if the item has one; there is no default text
                    // as in battle.
                    if(itemDlg.resultItem.field_message != null) {
                        codes[a++] = this.parseFunction("message(\"" + itemDlg.resultItem.field_message + "\")");
                    }
                    if(itemDlg.resultItem.field_effect != null) {
                        codes[a++] = this.parseFunction(itemDlg.resultItem.field_effect);
                    }

                    // 使用アイテム数減少処理
                    if(itemDlg.resultItem.useNum > 0) {
                        // Same use-count rule as in battle: counts above 0 drop by one and the
                        // item is removed at 0.
                        itemDlg.resultItem.useNum--;
                        if(itemDlg.resultItem.useNum == 0) {
                            m11RPGid_status.itemHolder.deleteItem(itemDlg.resultItem);
                            itemDlg.setup(m11RPGid_status.itemHolder);
                        }
                    }
                    // With something to run, the codes become a new top-level script; when it
                    // ends, game() returns to walking, so the menu closes after a field use.
                    if(a > 0) {
                        scriptContext = m11RPGid_ScriptContext.createScriptContext(codes, null);
                        process_status = GAMESTATE_SCRIPT;
                        break;
                    }

                    // With neither a message nor an effect, the step goes on to ITEM_DONE.
                    command_status = COMMANDSTATE_ITEM_DONE;
                    break;
                case m11RPGid_ItemDialog.RESULT_DISPOSE:
                    commandMessage.setText(itemDlg.resultItem.name + "を捨てた");
                    // The dialog is rebuilt from the holder so the discarded item no longer
                    // appears.
                    m11RPGid_status.itemHolder.deleteItem(itemDlg.resultItem);
                    itemDlg.setup(m11RPGid_status.itemHolder);
                    x = draw_x + (mapview_width - commandMessage.getWidth()) / 2;
                    y = (mapview_height - commandMessage.getHeight()) / 2;
                    commandMessage.setPos(x, y);
                    commandMessage.show();

                    // プレイヤステータス算出
                    updateStatus();

                    command_status = COMMANDSTATE_ITEM_DONE;
                    break;
                }
            }
            break;
        case COMMANDSTATE_ITEM_DONE:
            if(commandMessage.process(_key)) {
                command_status = COMMANDSTATE_INIT;
            }
            break;
        case COMMANDSTATE_MAGICMENU:
            if(magicDlg.process(_key)) {
                switch(magicDlg.getIndex()) {
                case 0:
                case -1:
                    command_status = COMMANDSTATE_INIT;
                    break;
                default:
                    command_status = COMMANDSTATE_MAGIC_DONE_IN;
                    break;
                }
            }
            break;
        case COMMANDSTATE_MAGIC_DONE_IN:
            if(_key.getTrigger() == 0) {
                // Dialog index i maps to magicList[i - 1], as in battle.
                m11RPGid_Magic magic = m11RPGid_status.magicList[magicDlg.getIndex() - 1];

                // Too little MP shows a message and spends nothing.
                if(m11RPGid_status.status.mp < magic.mp) {
                    commandMessage.setText("MPが足りない！");
                } else {
                    m11RPGid_status.status.mp -= magic.mp;

                    // プレイヤ対象魔法・回復の場合
                    if(magic.player_effect_type.equals("heal")) {
                        // 回復処理
                        m11RPGid_status.status.hp += this.getValue(magic.player_effect, null);
                        // Field healing is capped at mhp right away.
                        if(m11RPGid_status.status.hp > m11RPGid_status.status.mhp) {
                            m11RPGid_status.status.hp = m11RPGid_status.status.mhp;
                        }
                    }
                    commandMessage.setText(magic.name + "の魔法をかけた");

                    // プレイヤステータス算出
                    updateStatus();
                }

                // chip_width * view_cols equals mapview_width, so this centers the message in the
                // map view.
                x = draw_x + (chip_width * view_cols - commandMessage.getWidth()) / 2;
                y = (chip_height * view_rows - commandMessage.getHeight()) / 2;
                commandMessage.setPos(x, y);
                commandMessage.show();

                command_status = COMMANDSTATE_MAGIC_DONE;
            }
            break;
        case COMMANDSTATE_MAGIC_DONE:
            if(commandMessage.process(_key)) {
                command_status = COMMANDSTATE_INIT;
            }
            break;
        case COMMANDSTATE_STATUS_INIT:
            if(_key.getTrigger() == 0) {
                String statusString = null;

                String head = "武器:";
                // Each equipment line shows the worn item of that type, or なし when none is worn.
                if(m11RPGid_status.itemHolder.getEquipItem(m11RPGid_PlayerItem.ITEMTYPE_1HAND) == null) {
                    statusString = head + "なし<:br>";
                } else {
                    statusString = head + m11RPGid_status.itemHolder.getEquipItem(m11RPGid_PlayerItem.ITEMTYPE_1HAND).name + "<:br>";
                }

                if(m11RPGid_status.itemHolder.getEquipItem(m11RPGid_PlayerItem.ITEMTYPE_ARMOR) == null) {
                    statusString += "鎧:なし<:br>";
                } else {
                    statusString += "鎧:" + m11RPGid_status.itemHolder.getEquipItem(m11RPGid_PlayerItem.ITEMTYPE_ARMOR).name + "<:br>";
                }

                if(m11RPGid_status.itemHolder.getEquipItem(m11RPGid_PlayerItem.ITEMTYPE_SHIELD) == null) {
                    statusString += "盾:なし<:br>";
                } else {
                    statusString += "盾:" + m11RPGid_status.itemHolder.getEquipItem(m11RPGid_PlayerItem.ITEMTYPE_SHIELD).name + "<:br>";
                }

                // The attack, defence and magic shown are the totals computed by updateStatus.
                statusString += "攻撃力:" + m11RPGid_status.status.at + "<:br>";
                statusString += "守備力:" + m11RPGid_status.status.def + "<:br>";
                statusString += "魔力:" + m11RPGid_status.status.mf;

                commandMessage.setText(statusString);
                commandMessage.pageDone();
                x = draw_x + (chip_width * view_cols - commandMessage.getWidth()) / 2;
                y = (chip_height * view_rows - commandMessage.getHeight()) / 2;
                commandMessage.setPos(x, y);
                commandMessage.show();

                command_status = COMMANDSTATE_STATUS_VIEW;
            }
            break;
        case COMMANDSTATE_STATUS_VIEW:
            // The status view turns its pages, so 魔力 on page 2 is shown, and closes after the last.
            if(commandMessage.process(_key)) {
                command_status = COMMANDSTATE_INIT;
            }
            break;
        case COMMANDSTATE_SAVE_EXEC:
            if(_key.getTrigger() == 0) {
                // セーブ処理
                String vars_string = "vars=";
                // All 100 variables are written as one comma-separated list.
                for(int i = 0; i < m11RPGid_status.varList.length; i++) {
                    if(i != 0) {
                        vars_string = vars_string + ",";
                    }
                    vars_string = vars_string + m11RPGid_status.varList[i];
                }
                String bgm_string = "bgm=";
                if(m11RPGid_status.bgm != null) {
                    bgm_string = bgm_string + m11RPGid_status.bgm;
                }

                // The text lines are gameID, gameVer, saveVer, formatVer, status, item, bgm and
                // vars; STARTSTATE_INIT checks gameID, saveVer and formatVer.
                save_data_string = "gameID=" + game_id + "\n";
                save_data_string = save_data_string + "gameVer=" + game_ver + "\n";
                save_data_string = save_data_string + "saveVer=" + save_ver + "\n";
                save_data_string = save_data_string + "formatVer=1" + "\n";
                save_data_string = save_data_string + "status=" + m11RPGid_status.getStatusData() + "\n";
                save_data_string = save_data_string + "item=" + m11RPGid_status.getItemData() + "\n";
                save_data_string = save_data_string + bgm_string + "\n";
                save_data_string = save_data_string + vars_string + "\n";

                raw_save_data = new ByteArrayOutputStream();
                try {
                    // The marker byte comes first; the start menu requires it before reading the
                    // text.
                    raw_save_data.write(123);
                } catch(Exception e) {
                    try {
                        raw_save_data.close();
                    } catch(Exception e0) {
                    };
                    raw_save_data = null;
                }

                if(raw_save_data != null) {
                    dos = new DataOutputStream(raw_save_data);
                    try {
                        // writeUTF adds a two-byte length before the modified UTF-8 text and
                        // throws for an encoding over 65535 bytes, which counts as a failed save.
                        dos.writeUTF(save_data_string);
                    } catch(Exception e) {
                        try {
                            dos.close();
                        } catch(Exception e0) {
                        };
                        dos = null;
                        try {
                            raw_save_data.close();
                        } catch(Exception e2) {
                        };
                        raw_save_data = null;
                    }
                }

                save_stream = null;
                if(raw_save_data != null) {
                    try {
                        // pos=0 writes from the start of scratchpad 0, over any earlier save.
                        save_stream = Connector.openOutputStream("scratchpad:///0;pos=0");
                    } catch(Exception e) {
                        save_stream = null;
                    }
                    if (save_stream != null) {
                        save_bytes = raw_save_data.toByteArray();
                        try {
                            save_stream.write(save_bytes, 0, save_bytes.length);
                        } catch(Exception e) {
                            // エラー処理
                            try {
                                save_stream.close();
                            } catch(Exception e2) {};
                            save_stream = null;
                        }
                        try {
                            raw_save_data.close();
                        } catch(Exception e) {};

                        save_bytes = null;
                        raw_save_data = null;
                    }
                }

                // A null stream here means the save could not be built, opened or written.
                if(save_stream == null) {
                    commandMessage.setText("保存できませんでした。");
                } else {
                    try {
                        save_stream.close();
                    } catch(Exception e) {};
                    save_stream = null;
                    commandMessage.setText("保存しました。");
                }

                x = draw_x + (chip_width * view_cols - commandMessage.getWidth()) / 2;
                y = (chip_height * view_rows - commandMessage.getHeight()) / 2;
                commandMessage.setPos(x, y);
                commandMessage.show();
                command_status = COMMANDSTATE_SAVE_DONE;
            }
            break;
        case COMMANDSTATE_SAVE_DONE:
            if(commandMessage.process(_key)) {
                command_status = COMMANDSTATE_INIT;
            }
            break;
        }

        return false;
    }

    // 描画制御
    public synchronized void paint(Graphics g) {
        // Drawing is bracketed by lock() and unlock(true), and the whole canvas is cleared first.
        g.lock();
        g.setColor(Graphics.getColorOfName(0));
        g.fillRect(0, 0, getWidth(), getHeight());

        switch(app_status) {
        case APPSTATE_NONE:
        case APPSTATE_DEMO:
            break;
        case APPSTATE_LOADING:
            break;
        // タイトル画像表示
        case APPSTATE_TITLE:
            if(scriptImage != null) {
                g.drawImage(scriptImage, this.view_center_x - scriptImage.getWidth() / 2, this.view_center_y - scriptImage.getHeight() / 2);
            }
            break;
        // スタートメニュー
        case APPSTATE_START:
            if(process_status == STARTSTATE_MENU) {
                startDlg.draw(g);
            }
            break;
        case APPSTATE_GAME:
            switch(process_status) {
            case GAMESTATE_WALK:
            case GAMESTATE_SCRIPT:
            case GAMESTATE_COMMAND:
                // フラッシュ処理で画像書き換え指示が出ているとそのまま処理を終了
                if(scriptContext != null && (scriptContext.stage == SCRIPTCODESTAGE_FLASH_IN || scriptContext.stage == SCRIPTCODESTAGE_FLASH)) {
                    // During the flash, the blended buffer replaces the whole map drawing and the
                    // status line is skipped for these frames.
                    g.setRGBPixels(draw_x, draw_y, mapview_width, mapview_height, flash_work_buf, 0);
                    g.unlock(true);
                    return;
                }

                // 実マップ・キャラクタ描画
                // 画面切り替え処理における暗転処理
                if(move_black_count <= 0) {
                    // クリッピング設定
                    g.setClip(this.draw_x, this.draw_y, this.mapview_width, this.mapview_height);
                    // The map shifts by sx, sy and minus the direction times scroll_pos: stepping
                    // down with 6 pixels scrolled draws it 6 pixels higher.
                    g.drawImageMap(imap, draw_x + sx - dx * scroll_pos, draw_y + sy - dy * scroll_pos);

                    // Event sprites are drawn cell by cell over the same window as the ImageMap,
                    // with the same scroll offset.
                    for(int y = 0; y < v_rows; y++) {
                        for(int x = 0; x < v_cols; x++) {
                            m11RPGid_EventItem event = null;

                            // The cell index is column (v_x - view_range_x + x) plus row (v_y -
                            // view_range_y + y) times the map width.
                            if(m11RPGid_game.mapList[m11RPGid_status.map].eventMap[(v_x - view_range_x) + x + ((v_y - view_range_y) + y) * m11RPGid_game.mapList[m11RPGid_status.map].cols] >= 0) {
                                event = eventList[m11RPGid_game.mapList[m11RPGid_status.map].eventMap[(v_x - view_range_x) + x + ((v_y - view_range_y) + y) * m11RPGid_game.mapList[m11RPGid_status.map].cols]];
                            }
                            if(event == null) {
                                continue;
                            }
                            // Events whose condition fails and events with a negative character
                            // number are not drawn.
                            if(event.cond != null && m11RPGid_status.varList[event.cond[0]] != event.cond[1]) {
                                continue;
                            }
                            if(event.chr < 0) {
                                continue;
                            }

                            // Characters are read from an 8-column sheet: character 10 is column
                            // 2, row 1.
                            int col = event.chr % 8;
                            int row = event.chr / 8;
                            g.drawImage(evchrImage, draw_x + sx - dx * scroll_pos + x * chip_width, draw_y + sy - dy * scroll_pos + y * chip_height, col * chip_width, row * chip_height, chip_width, chip_height);
                        }
                    }

                    // プレイヤキャラクタはマップ中心固定とする
                    g.drawImage(evchrImage, this.chr_x, this.chr_y, m11RPGid_status.char_no % 8 * chip_width, m11RPGid_status.char_no / 8 * chip_height, chip_width, chip_height);

                    // 敵画面描画
                    if(event_enemy != null) {
                        // The enemy is centered above the message window.
                        g.drawImage(enemyImage, scriptMeswin.getX() + scriptMeswin.getWidth() / 2 - enemyImage.getWidth() / 2, scriptMeswin.getY() - enemyImage.getHeight());
                    }

                    scriptMeswin.draw(g);
                    scriptSelectDlg.draw(g);
                    // The image code's picture is drawn over the windows while it is being viewed.
                    if(scriptContext != null && (scriptContext.stage == SCRIPTCODESTAGE_IMAGE_VIEW || scriptContext.stage == SCRIPTCODESTAGE_IMAGE_EXIT)) {
                        g.drawImage(scriptImage, script_image_x, script_image_y);
                    }
                    if(scriptContext != null && scriptContext.stage == SCRIPTCODESTAGE_BATTLE_ITEMMENU) {
                        itemDlg.draw(g);
                    }
                    if(scriptContext != null && scriptContext.stage == SCRIPTCODESTAGE_BATTLE_MAGICMENU) {
                        magicDlg.draw(g);
                    }
                    // コマンド処理
                    if(process_status == GAMESTATE_COMMAND) {
                        // The main menu stays drawn under the item, magic and message windows.
                        commandDlg.draw(g);
                        if(command_status == COMMANDSTATE_ITEMMENU) {
                            itemDlg.draw(g);
                        }
                        if(command_status == COMMANDSTATE_MAGICMENU) {
                            magicDlg.draw(g);
                        }
                        if(command_status == COMMANDSTATE_ITEM_DONE
                           || command_status == COMMANDSTATE_MAGIC_DONE
                           || command_status == COMMANDSTATE_STATUS_VIEW
                           || command_status == COMMANDSTATE_SAVE_DONE) {
                            commandMessage.draw(g);
                        }
                    }
                }
                break;
            }

            // Clipping is lifted so the status line can be drawn below the map view.
            g.clearClip();
            // ステータス表示
            g.setColor(Graphics.getColorOfName(7));
            g.setFont(status_font);
            g.drawString("HP:" + m11RPGid_status.status.hp + "/" + m11RPGid_status.status.mhp + " " + "MP:" + m11RPGid_status.status.mp + "/" + m11RPGid_status.status.mmp, draw_x, draw_y + mapview_height + 16);
            // EXP is right-aligned to the map view's edge using the font's string width.
            g.drawString("EXP:" + m11RPGid_status.status.exp, draw_x + mapview_width - status_font.stringWidth("EXP:" + m11RPGid_status.status.exp), draw_y + mapview_height + 16);

            break;
        case APPSTATE_END:
            // The ending picture from the end code, centered on the map view; without one the
            // screen stays cleared.
            if(scriptImage != null) {
                g.drawImage(scriptImage, this.view_center_x - scriptImage.getWidth() / 2, this.view_center_y - scriptImage.getHeight() / 2);
            }
            break;
        case APPSTATE_CLOSING:
            break;
        }

        g.unlock(true);
    }

    /* ユーティリティ */
    // UTF-8→String変換
    public String getStringFromUTF8(byte[] binary_data) {
        // readUTF expects a two-byte big-endian length before the bytes, so one is built: 300
        // bytes of text get the header 0x01 0x2C. Data of 0 bytes or over 0x7fff bytes returns
        // null, as does a decoding failure.
        if(binary_data == null || binary_data.length < 1 || binary_data.length > 0x7fff) {
            return null;
        }

        // DataInputStream用ヘッダー情報生成
        byte[] utf_data = new byte[binary_data.length + 2];
        utf_data[0] = (byte)((binary_data.length >> 8) & 0x000000ff);
        utf_data[1] = (byte)(binary_data.length & 0x000000ff);
        System.arraycopy(binary_data, 0, utf_data, 2, binary_data.length);

        // ストリーム生成
        ByteArrayInputStream stream = new ByteArrayInputStream(utf_data);
        DataInputStream dis = new DataInputStream(stream);

        // ロード
        String ret = null;
        try {
            ret = dis.readUTF();
        } catch(Exception e) {
            // 例外処理
        }
        try {
            dis.close();
            stream.close();
        } catch(Exception e) {};
        dis = null;
        stream = null;

        return ret;
    }

    // InputStream生成
    public InputStream getResourceDataStream(String resource_name) {
        if(resource_name == null) {
            return null;
        }

        InputStream stream = null;
        try {
            // Resources are looked up relative to this class; a failure gives null.
            stream = this.getClass().getResourceAsStream(resource_name);
        } catch(Exception e) {
            stream = null;
        }

        return stream;
    }

    // リソースバイナリロード
    public byte[] getResourceData(String resource_name) {
        // Returns null when the resource is missing, and otherwise its full contents, read in
        // 512-byte chunks until read() reports no more data or fails.
        InputStream input = getResourceDataStream(resource_name);
        if(input == null) {
            return null;
        }

        byte[] buffer = new byte[512];

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int size = -1;
        do {
            try {
                size = input.read(buffer);
            } catch(Exception e) {
                size = -1;
            }
            if (size > 0) {
                try {
                    bos.write(buffer, 0, size);
                } catch(Exception e) {
                }
            }
        } while(size > 0);

        try {
            input.close();
        } catch(Exception e) {
        }

        return bos.toByteArray();
    }

    // イベント処理（サウンドのON/OFF切り替え）
    public void processEvent(int type, int param) {
        switch (type) {
        case 1:
            // キー22でサウンドのON/OFFを行う
            if(param == 22) {
                // Toggles between silence and default_volume, updates the soft key label and
                // applies the volume to the BGM player.
                if(m11RPGid_status.volume != 0) {
                    m11RPGid_status.volume = 0;
                } else {
                    m11RPGid_status.volume = default_volume;
                }
                if(m11RPGid_status.volume > 0) {
                   setSoftLabel(1, "♪○");
                } else {
                   setSoftLabel(1, "♪×");
                }
                bgmPlayer.setVolume(m11RPGid_status.volume);
            }
            break;
        }
    }

}
