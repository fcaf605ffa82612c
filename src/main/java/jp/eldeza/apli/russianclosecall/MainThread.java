/*
 * Runs a gun-and-trigger chance game on a SurfaceView. Each frame, run locks the surface canvas
 * and mainProc calls the scrnGameNNN method chosen by the scrn field, and onTouchEvent sends
 * touches to the same method. Each screen method rebuilds its button rectangles from the screen
 * centre and font metrics. It then draws when given a canvas, handles input when given an event,
 * or advances per-frame state when given neither. Play goes from the title screen (gun count and
 * volume) to gun selection, then the trigger, where a random card is taken from vec and card 0
 * fires, then the click or bang screen. Volume and gun count are kept in SharedPreferences between
 * init and exit.
 */
package jp.eldeza.apli.russianclosecall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Random;
import java.util.Vector;

public class MainThread extends Thread {

    // グローバル変数---------------------------------------------------------------------------------------------
    // 音声
    private AudioManager am = null;
    /**
     * Music stream volume in stream units, 0 to volMax, kept as a float; exit saves it under "vol"
     * and init reads it back.
     */
    private float vol = 0;
    /**
     * Slider position in pixels, 0 to 200 along the volume triangle, kept in step with vol through
     * volPos = 200*vol/volMax.
     */
    private float volPos = 100;
    private float volMax = 0;
    private MediaPlayer mp_c = null;
    private MediaPlayer mp_k = null;
    private MediaPlayer mp_p = null;
    /**
     * Music stream volume found in init, which exit puts back.
     */
    private int ringVolume = 0;
    private Vibrator vib = null;
    // 画像データ
    private Bitmap img_g1 = null;
    private Bitmap img_g2 = null;
    private Bitmap img_g3 = null;
    private Bitmap img_b1 = null;
    private Bitmap img_b2 = null;
    private Bitmap img_s1 = null;

    private MainActivity context = null;
    private SurfaceHolder holder = null;
    private int SCREEN_WIDTH = 0;
    private int SCREEN_HEIGHT = 0;
    private int CENTER_X = 0;
    private int CENTER_Y = 0;
    /**
     * Written by setThreadLoop from another thread and read by run's loop, so volatile makes the
     * stop visible to the loop.
     */
    private volatile boolean loopFlg = true;  // スレッドの状態フラグ
	private Handler handler = null;          // UIスレッドハンドラ
	private String tstMsg = null;            // トーストメッセージ
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;

    // 各種コンポーネント
     // ボタンの矩形情報( {x座標、 y座標、 幅、 高さ} )
    private static final int BTN_X = 0;
    private static final int BTN_Y = 1;
    private static final int BTN_W = 2;
    /**
     * Unlike the other BTN_ constants this is not an index: two pixels added to each text button's
     * width.
     */
    private static final int BTN_W_HOSEI = 2;   // ボタン幅の補正値
    private static final int BTN_H = 3;
    // 画面ID
    private int scrn = SCRN_GAME_001;   // 画面コントローラ用のスクリーンID
    private static final int SCRN_GAME_001 = 1;                // 画面ID：ｹﾞｰﾑ001（タイトル画面）
    private static final int SCRN_GAME_002 = 2;                // 画面ID：ｹﾞｰﾑ002（銃セット画面）
    private static final int SCRN_GAME_003 = 3;                // 画面ID：ｹﾞｰﾑ003（銃ゲーム画面）
    private static final int SCRN_GAME_004 = 4;                // 画面ID：ｹﾞｰﾑ004（カチ画面）
    private static final int SCRN_GAME_005 = 5;                // 画面ID：ｹﾞｰﾑ005（バン画面）
    private static final int SCRN_GAME_006 = 6;                // 画面ID：ｹﾞｰﾑ006
    private static final int SCRN_GAME_007 = 7;                // 画面ID：ｹﾞｰﾑ007
    private static final int SCRN_GAME_008 = 8;                // 画面ID：ｹﾞｰﾑ008
    private static final int SCRN_GAME_RANKING = 9;            // 画面ID：ランキング

    // パラメータ
    private int pCnt = 0;

    // ペイント
    private Paint pBLACK = null;
    private Paint pWHITE = null;
    private Paint pYELLOW = null;
    private Paint pWHITE2 = null;
    private Paint pWHITE3 = null;
    private Paint pBLUE = null;
    private Paint pRED = null;
    private Paint pWHITE4 = null;
    private Paint pGRAY = null;

    // 画面情報
    private int max = 0;                // 銃の数（最大20）
    /**
     * One slot per grid cell, index row*4+column; 1 means the gun is still shown for selection, 0
     * means it was picked or is unused.
     */
    private int[] gun = new int[20];    // 銃の状態
    /**
     * Top edge of the trigger image on the trigger screen; set when a gun is picked and moved by
     * drags.
     */
    private int trig_y = 0;             // 引き金のY座標

    // カード
    private Vector<Integer> vec = null;
    // 乱数
    Random rnd = new Random();

    /**
     * Captures the screen size and loads preferences, bitmaps, sound players, the vibrator and
     * paints; the audio stream values are read later in init.
     */
    public MainThread(SurfaceHolder holder, MainActivity context, Handler handler) {
        this.holder = holder;
        this.context = context;
        this.handler = handler;

        Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();
        CENTER_X = SCREEN_WIDTH / 2;
        CENTER_Y = SCREEN_HEIGHT / 2;

        // データ取得
        preferences = this.context.getSharedPreferences("russianclosecall", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // リソースの取得
        Resources res = this.context.getResources();
        img_g1 = BitmapFactory.decodeResource(res, R.drawable.g1);
        img_g2 = BitmapFactory.decodeResource(res, R.drawable.g2);
        img_g3 = BitmapFactory.decodeResource(res, R.drawable.g3);
        img_b1 = BitmapFactory.decodeResource(res, R.drawable.bang);
        img_b2 = BitmapFactory.decodeResource(res, R.drawable.bang2);
        img_s1 = BitmapFactory.decodeResource(res, R.drawable.s1);

        // 効果音
        mp_c = MediaPlayer.create(this.context.getApplicationContext(), R.raw.c);
        mp_k = MediaPlayer.create(this.context.getApplicationContext(), R.raw.k);
        mp_p = MediaPlayer.create(this.context.getApplicationContext(), R.raw.p);

        // バイブのインスタンス生成
        vib = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);

        // ペイントの設定
        pBLACK = new Paint();
        pBLACK.setColor(Color.BLACK);
        pGRAY = new Paint();
        pGRAY.setColor(Color.DKGRAY);
        pWHITE = new Paint();
        pWHITE.setColor(Color.WHITE);
        pWHITE.setTextSize(30);
        pWHITE2 = new Paint();
        pWHITE2.setColor(Color.WHITE);
        pWHITE2.setStrokeWidth(2);
        pWHITE2.setStyle(Paint.Style.STROKE);
        pWHITE3 = new Paint();
        pWHITE3.setColor(Color.WHITE);
        pWHITE3.setTextSize(30);
        pYELLOW = new Paint();
        pYELLOW.setColor(Color.YELLOW);
        pYELLOW.setTextSize(20);
        pBLUE = new Paint();
        pBLUE.setColor(Color.BLUE);
        pRED = new Paint();
        pRED.setColor(Color.RED);
        pRED.setTextSize(20);
        pWHITE4 = new Paint();
        pWHITE4.setColor(Color.WHITE);
        pWHITE4.setTextSize(24);
    }

    @Override
    public void run() {
        // スレッド開始時に呼ばれる
        Canvas canvas = null;

		// 初期化
        this.init();
		// ループ
        while (loopFlg) {
            try {
                // lockCanvas returns null while the surface is not available; the loop then just
                // tries again.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // Holding the holder lock during mainProc makes setThreadLoop wait until the
                    // current frame is finished.
                    synchronized (holder) {
                        // メイン処理
                        mainProc(canvas);
                    }
                }
            } catch (Exception e) {
                // An exception ends only this frame; the finally block still posts the canvas and
                // the loop goes on.
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    // スレッドの開始／停止を切り替える
    public void setThreadLoop(boolean flg) {
        synchronized (holder) {
            loopFlg = flg;
        }
    }

    /**
     * Receives touches from MainView and passes them to the active screen, which ignores any whose
     * action and position match none of its rectangles. It always returns true, so the view keeps
     * getting the gesture's MOVE events that the trigger drag needs.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (scrn) {
            case SCRN_GAME_001: // 画面ID：ｹﾞｰﾑ001（タイトル画面）
                scrnGame001(null, event);
                break;
            case SCRN_GAME_002: // 画面ID：ｹﾞｰﾑ002（銃セット画面）
                scrnGame002(null, event);
                break;
            case SCRN_GAME_003: // 画面ID：ｹﾞｰﾑ003（銃ゲーム画面）
                scrnGame003(null, event);
                break;
            case SCRN_GAME_004: // 画面ID：ｹﾞｰﾑ004（カチ画面）
				scrnGame004(null, event);
                break;
            case SCRN_GAME_005: // 画面ID：ｹﾞｰﾑ005（バン画面）
                scrnGame005(null, event);
                break;
        }

        return true;
    }

    /**
     * Each screen method is called twice per frame. The first call, with neither canvas nor event,
     * is a state tick that only the bang screen uses to count pCnt down. The second call draws.
     */
    private void mainProc(Canvas canvas) {

        // 画面全体の塗りつぶし
        canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, pGRAY);

        switch (scrn) {
            case SCRN_GAME_001: // 画面ID：ｹﾞｰﾑ001（タイトル画面）
                scrnGame001(null,null);
                scrnGame001(canvas,null);
                break;
            case SCRN_GAME_002: // 画面ID：ｹﾞｰﾑ002（銃セット画面）
                scrnGame002(null,null);
                scrnGame002(canvas,null);
                break;
            case SCRN_GAME_003: // 画面ID：ｹﾞｰﾑ003（銃ゲーム画面）
                scrnGame003(null,null);
                scrnGame003(canvas,null);
                break;
            case SCRN_GAME_004: // 画面ID：ｹﾞｰﾑ004（カチ画面）
                scrnGame004(null,null);
                scrnGame004(canvas,null);
                break;
            case SCRN_GAME_005: // 画面ID：ｹﾞｰﾑ005（バン画面）
                scrnGame005(null,null);
                scrnGame005(canvas,null);
                break;
        }
    }

    // 音量と銃の数の初期設定を行う
    public void init() {
        // 現在の音量保持＆初期音量
        am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        ringVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 音量をMAX基準に変更
        volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A stored 0 takes the same path as no stored value, so the volume starts at half of
        // volMax.
        if ((vol = preferences.getFloat("vol", 0)) == 0) {
            vol = volMax / 2;
            volPos = 100;
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
        // Example: volMax 15 and vol 7.5 give volPos 200*7.5/15 = 100, the slider midpoint.
        volPos = 200*vol / volMax;

        max = preferences.getInt("max",5);
    }

    /**
     * Restores the music volume captured in init, saves the slider volume for the next start and
     * releases the sound effects. A resume creates a new thread, which loads them again.
     */
    public void exit() {
        // 音声を戻す
        am.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0);

        // commit writes synchronously, so the volume is stored before the players are released.
        editor.putFloat("vol",vol);
        editor.commit();

        if (vib != null) {
            vib.cancel();
            vib = null;
        }

        // 効果音の解放
        mp_c.release();
        mp_k.release();
        mp_p.release();
    }



    /**
     * Title screen with a start button, up and down arrows for max, and a triangular volume
     * slider; draw and touch share the same freshly built rectangles.
     */
    private void scrnGame001(Canvas canvas,MotionEvent event) {
        int[] btn1 = new int[4];
        int[] btn2 = new int[4];
        int[] btn3 = new int[4];
        int tmpWidth = 0;

        // ボタンのインスタンス化
        // ===========
        tmpWidth = (int)(pWHITE.getTextSize()*5) + BTN_W_HOSEI;
        btn1[BTN_X] = CENTER_X - tmpWidth/2;
        btn1[BTN_Y] = (int)(CENTER_Y + 180 + (pWHITE.getFontMetrics().top));
        btn1[BTN_W] = tmpWidth;
        btn1[BTN_H] = (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);
        // The arrow buttons share a four-character width: 30*4+2 = 122 px.
        tmpWidth = (int)(pWHITE.getTextSize()*4) + BTN_W_HOSEI;
        btn2[BTN_X] = CENTER_X - tmpWidth/2;
        btn2[BTN_Y] = (int)(CENTER_Y - 140 + (pWHITE.getFontMetrics().top));
        btn2[BTN_W] = tmpWidth;
        btn2[BTN_H] = (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);
        btn3[BTN_X] = CENTER_X - tmpWidth/2;
        btn3[BTN_Y] = (int)(CENTER_Y - 40 + (pWHITE.getFontMetrics().top));
        btn3[BTN_W] = tmpWidth;
        btn3[BTN_H] = (int)(pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);

        if (canvas != null) {
            // 画面アクションボタン
            drawBtnRect(canvas, btn1, pBLUE);
            canvas.drawText("ゲーム開始", btn1[BTN_X], CENTER_Y + 180, pWHITE);
            // 共通
            canvas.drawText("《ロシアン危機一髪》", CENTER_X - 50*3 + 10, 50, pWHITE);
            canvas.drawText("[銃の数]", CENTER_X - 50 - 5, CENTER_Y - 190, pWHITE);
            // 画面IF
            canvas.drawText(" "+max, btn2[BTN_X] + btn2[BTN_W]/4, (CENTER_Y - 140) + ((CENTER_Y - 40) - (CENTER_Y - 140))/2, pWHITE3);
            drawBtnRect(canvas, btn2, pBLUE);
            canvas.drawText("  ▲  ", btn2[BTN_X] + btn2[BTN_W]/4, CENTER_Y - 140, pWHITE);
            drawBtnRect(canvas, btn3, pBLUE);
            canvas.drawText("  ▼  ", btn3[BTN_X] + btn3[BTN_W]/4, CENTER_Y - 40, pWHITE);
            // 音量調整
            Path path = new Path();
            path.moveTo(CENTER_X - 100,CENTER_Y + 30);
            path.lineTo(CENTER_X - 100 + volPos,CENTER_Y + 30 - volPos*3/20);
            path.lineTo(CENTER_X - 100 + volPos,CENTER_Y + 30 + volPos*3/20);
            path.lineTo(CENTER_X - 100,CENTER_Y + 30);
            canvas.drawPath(path, pYELLOW);

            path = new Path();
            path.moveTo(CENTER_X - 100,CENTER_Y + 30);
            path.lineTo(CENTER_X + 100,CENTER_Y);
            path.lineTo(CENTER_X + 100,CENTER_Y + 60);
            path.lineTo(CENTER_X - 100,CENTER_Y + 30);
            canvas.drawPath(path, pWHITE2);
        } else if (event != null) {
            if (touchBtnRect(event, btn1, MotionEvent.ACTION_DOWN)) {
                // スタートボタン
                // 銃をセット(MAX20丁)
                editor.putInt("max",max);
                editor.commit();
                // Slots below max get a gun and every other slot is cleared, so nothing from an
                // earlier round remains.
                for (int i = 0; i < 20; i++) {
                    if (i < max) {
                        gun[i] = 1;
                    } else {
                        gun[i] = 0;
                    }
                }
                // カードをセット
                vec = new Vector<Integer>();
                for (int i = 0; i < max; i++) {
                    vec.add(new Integer(i));
                }
                // 画面移行
                scrn = SCRN_GAME_002;
            } else if (touchBtnRect(event, btn2, MotionEvent.ACTION_DOWN)) {
                if (20 > max) {
                    max++;
                }
            } else if (touchBtnRect(event, btn3, MotionEvent.ACTION_DOWN)) {
                if (2 < max) {
                    max--;
                }
            } else if (event.getX() >= CENTER_X-100-20 && event.getX() <= CENTER_X + 100 + 20 && event.getY() >= CENTER_Y && event.getY() <= CENTER_Y+60) {
                // 音量調整
                if (event.getX() > CENTER_X+100) {
                    volPos = CENTER_X+100 - (CENTER_X-100);
                } else if (event.getX() < CENTER_X-100) {
                    volPos = CENTER_X-100 - (CENTER_X-100);
                } else {
                    volPos = event.getX() - (CENTER_X-100);
                }
                if (200 >= volPos && volPos >= 0) {
                    // Example: volPos 100 with volMax 15 gives 7.5, which the int cast applies as
                    // 7; vol keeps the fraction for saving.
                    vol = volPos * volMax / 200;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);
                }
            }
        }


    }

    /**
     * Gun selection: a quit button back to the title and up to 20 gun images in a 4-column, 5-row
     * grid. Touching a remaining gun removes it and opens the trigger screen.
     */
    private void scrnGame002(Canvas canvas,MotionEvent event) {
         int[] tmp = new int[4];
        int tmpWidth = 0;

        // ボタンのインスタンス化
        // ===========
        // やめるボタン
        tmpWidth = (int)(pWHITE.getTextSize()*3) + BTN_W_HOSEI;
        tmp[BTN_X] = CENTER_X - tmpWidth/2;
        tmp[BTN_Y] = (int) (CENTER_Y + 200 + (pWHITE.getFontMetrics().top));
        tmp[BTN_W] = tmpWidth;
        tmp[BTN_H] = (int) (pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);

        // 銃スタート位置
        int mx = img_g1.getWidth();
        int my = img_g1.getHeight();
        int g1basex = CENTER_X - mx/2;
        int g1basey = CENTER_Y - CENTER_Y/3;
        int g1addx = mx+10;
        int g1addy = my+10;
        // Shifts the grid left to centre the used columns. With 4 or more guns all four columns
        // are used, giving 1.5 cells; with 3 it is (3-1)/2 = 1 cell.
        int g1adjx = (max >= 4) ? g1addx * 3 / 2 : g1addx * (max-1) / 2;
        // max/4 is integer division, so 5 to 7 guns shift up half a cell and 8 to 11 guns shift up
        // a full cell.
        int g1adjy = (int)Math.ceil(max/4) * g1addy / 2;

        // MAX20 * 5列
        int[][] g1Btn = new int[20][];

        // |_|_|_|_|
        // |_|_|_|_|
        // |_|_|_|_|
        // |_|_|_|_|
        // |_|_|_|_|

        if (canvas != null) {
            // 画面IF
            // 画面アクションボタン
            drawBtnRect(canvas, tmp, pBLUE);
            canvas.drawText("やめる", tmp[BTN_X], CENTER_Y + 200, pWHITE);
            // 銃
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 4; x++) {
                    // Only slots still holding a gun are drawn, which hides the guns already
                    // picked.
                    if (gun[y*4+x] != 0) {
                        tmp = new int[4];
                        tmp[BTN_X] = g1basex + x*g1addx - g1adjx;
                        tmp[BTN_Y] = g1basey + y*g1addy - g1adjy;
                        tmp[BTN_W] = mx;
                        tmp[BTN_H] = my;
                        g1Btn[y*4+x] = tmp;
                        // 銃部品を置く
                        drawBtnRect(canvas, g1Btn[y*4+x], pBLUE);
                        canvas.drawBitmap(img_g1, tmp[BTN_X], tmp[BTN_Y], null);
                    }
                }
            }

        } else if (event != null) {
            // 動作
            if (touchBtnRect(event, tmp, MotionEvent.ACTION_DOWN)) {
                scrn = SCRN_GAME_001;
            } else {
                // 銃部品IF
                for (int y = 0; y < 5; y++) {
                    for (int x = 0; x < 4; x++) {
                            tmp = new int[4];
                            tmp[BTN_X] = g1basex + x*g1addx - g1adjx;
                            tmp[BTN_Y] = g1basey + y*g1addy - g1adjy;
                            tmp[BTN_W] = mx;
                            tmp[BTN_H] = my;
                            g1Btn[y*4+x] = tmp;
                            if (touchBtnRect(event, tmp, MotionEvent.ACTION_DOWN)) {
                                // A touch on an emptied slot does nothing but still ends the
                                // column scan. The break leaves only the column loop; later rows
                                // are checked, but their cells are 10 px apart and never overlap
                                // this one.
                                if (gun[y*4+x] != 0) {
                                    gun[y*4+x] = 0;
                                    // 画面移行
                                    scrn = SCRN_GAME_003;
                                    // 移動位置の指定
                                    trig_y = CENTER_Y - 200 - (int)(img_g2.getWidth()*0.05);
                                }
                                break;
                            }
                    }
                }
            }
        }


    }

    /**
     * Trigger screen: a press on the trigger plays a click, and dragging it down far enough draws
     * a card.
     */
    private void scrnGame003(Canvas canvas,MotionEvent event) {
        int[] go = new int[4];

        // ボタンのインスタンス化
        // ===========
        go[BTN_X] = CENTER_X - img_g2.getWidth()/2 + (int)(img_g2.getWidth() * 0.31) ;
        go[BTN_Y] = trig_y;
        go[BTN_W] = img_g3.getWidth();
        go[BTN_H] = img_g3.getHeight();

        if (canvas != null) {
            // 画面IF
            canvas.drawBitmap(img_g2, CENTER_X - img_g2.getWidth()/2, CENTER_Y - 200 - img_g2.getHeight()/2, null);
            canvas.drawBitmap(img_g3, go[BTN_X], go[BTN_Y], null);
        } else if (event != null) {
            // 動作
            if (touchBtnRect(event, go, MotionEvent.ACTION_DOWN)) {
                // SE再生
                mp_c.start();
            } else if (touchBtnRect(event, go, MotionEvent.ACTION_MOVE)) {
                // A drag counts only while the finger stays inside the trigger at its current
                // trig_y. Once trig_y has reached 10% of the gun height below the gun's centre,
                // the next such move draws the card.
                if (trig_y >= CENTER_Y - 200 + img_g2.getHeight()*0.10) {
                    // 画面移行
                    // カードを1枚引く
                    if (vec.remove(rand(vec.size())).intValue() == 0) {
                        // 弾が出た場合、画面移行
                        pCnt = 60;
                        scrn = SCRN_GAME_005;
                        // SE再生（バン）
                        mp_p.start();
                        // Waveform of no delay and then 5000 ms on; repeat index -1 plays it once.
                        // The bang screen cancels it when pCnt reaches 0.
                        long[] pattern = {0,5000};
                        // バイブ再生
                        VibrationEffect ve = VibrationEffect.createWaveform(pattern, -1);
                        vib.vibrate(ve);
                    } else {
                        // 弾が出なかった場合カチ状態へ
                        scrn = SCRN_GAME_004;
                        // SE再生（カチ）
                        mp_k.start();
                    }
                } else {
                    // 移動位置の指定
                    trig_y = (int)event.getY();
                }

            }
        }
    }
    /**
     * Click screen after a pull that did not fire; its button returns to gun selection with the
     * remaining guns and cards.
     */
    private void scrnGame004(Canvas canvas,MotionEvent event) {
        int[] tmp = new int[4];
        int tmpWidth = 0;

        // ボタンのインスタンス化
        // ===========
        tmpWidth = (int)(pWHITE.getTextSize()*3) + BTN_W_HOSEI;
        tmp[BTN_X] = CENTER_X - tmpWidth/2;
        tmp[BTN_Y] = (int) (CENTER_Y - 100 + (pWHITE.getFontMetrics().top));
        tmp[BTN_W] = tmpWidth;
        tmp[BTN_H] = (int) (pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);

        if (canvas != null) {
            // 画面IF
            canvas.drawBitmap(img_s1, CENTER_X - img_s1.getWidth()/2, CENTER_Y - 200 - img_s1.getHeight()/2, null);
            // 画面アクションボタン
            drawBtnRect(canvas, tmp, pBLUE);
            canvas.drawText("つぎへ", tmp[BTN_X], CENTER_Y - 100, pWHITE);
        } else if (event != null) {
            // 動作
            if (touchBtnRect(event, tmp, MotionEvent.ACTION_DOWN)) {
                // 画面移行
                scrn = SCRN_GAME_002;
            }
        }
    }

    /**
     * Bang screen: for 60 ticks it alternates between two images every 10 ticks, then stops the
     * vibration and returns to the title.
     */
    private void scrnGame005(Canvas canvas,MotionEvent event) {
        if (canvas != null) {
            // 画面IF
            if (pCnt/10 % 2 == 0) {
                canvas.drawBitmap(img_b1, CENTER_X - img_b1.getWidth() / 2, CENTER_Y - 200 - img_b1.getHeight() / 2, null);
            } else {
                canvas.drawBitmap(img_b2, CENTER_X - img_b2.getWidth() / 2, CENTER_Y - 200 - img_b2.getHeight() / 2, null);
            }
        } else if (event == null) {
            // 動作
            if(pCnt == 0) {
                // バイブ停止
                vib.cancel();
                scrn = SCRN_GAME_001;
            } else {
                pCnt--;
            }
        }
    }

    // トーストを表示する
    private void showToastMessage(String str) {
        // The Runnable reads tstMsg when the handler runs it, not when it is posted.
        tstMsg = str;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, tstMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 乱数作成
    public int rand(int range) {
        // Returns 0 to range-1; range must be positive.
        return rnd.nextInt(range);
    }

    // ボタンの範囲を描画
    public void drawBtnRect(Canvas cvs,int[] obj,Paint paint) {
        cvs.drawRect(obj[BTN_X], obj[BTN_Y], obj[BTN_X] + obj[BTN_W], obj[BTN_Y] + obj[BTN_H], paint);
    }

    // 座標からどのボタンを押したか判定
    public boolean touchBtnRect(MotionEvent eve,int[] obj,int typ) {
        // Uses strict bounds, so a touch exactly on an edge misses, and the action must equal typ
        // exactly.
        if (eve.getAction() == typ && eve.getX() > obj[BTN_X] && eve.getX() < obj[BTN_X] + obj[BTN_W] && eve.getY() > obj[BTN_Y] && eve.getY() < obj[BTN_Y] + obj[BTN_H]) {
            return true;
        } else {
            return false;
        }
    }

    // オプションメニューの初回呼び出し
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "プライバシーポリシー");
		menu.add(Menu.NONE, 2, Menu.NONE, "Example Apps Home Page");
		return true;
	}

	// オプションメニュー更新
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	// オプションメニューの選択イベント
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items other than 1 and 2 are reported as handled and nothing happens.
		if (itemId != 1 && itemId != 2) {
			return true;
		}
		// MenuのセットViewをwebviewに変更
		context.setContentView(R.layout.main);
		// 指定のwebviewを取得
		WebView webView = context.findViewById(R.id.webview);
		switch (itemId) {
		case 1:
			// プライバシーポリシーロード
			webView.loadUrl("https://apps.maker.example/android_appli/ex/privacy_policy.html");
			break;
		case 2:
			// ホームページロード
            webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl("https://apps.maker.example/home/");
			break;
		}
		return true;
	}

}
