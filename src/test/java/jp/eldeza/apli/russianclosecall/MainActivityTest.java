/*
 * Drives MainActivity under Robolectric on a 480x800 screen, with two shadows that let the game's
 * drawing thread run: a SurfaceView holder that hands out a fresh canvas and records each posted
 * frame into the shared frames list, and a Paint that gives buttons a height. Helpers feed
 * MotionEvents straight into MainView, while screen and await poll frames until wanted text
 * appears. MediaPlayers are gathered through a create listener so sounds can be checked. setUp
 * must run before launch so the listeners catch the players made at start, and tearDown pauses
 * only a still-resumed activity so no game thread outlives its test.
 */
package jp.eldeza.apli.russianclosecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Plays the game through MainActivity as a user would: touches go in through MainView, and the
 * screens drawn, the sounds started, the vibration, the volume and the saved preferences are read
 * back from Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp",
        shadows = {MainActivityTest.ShadowPhoneSurfaceView.class, MainActivityTest.ShadowFontPaint.class})
public class MainActivityTest {
    // Centre of the 480x800 screen that the qualifiers give
    private static final int CENTER_X = 240;
    private static final int CENTER_Y = 400;
    // Touch points 10 px above each button's text baseline, inside the button
    private static final int START_Y = CENTER_Y + 170;
    // Gives y 250 for the up button and 350 for the down button; both are tapped at CENTER_X, so
    // only y tells them apart.
    private static final int UP_Y = CENTER_Y - 150;
    private static final int DOWN_Y = CENTER_Y - 50;
    private static final int QUIT_Y = CENTER_Y + 190;
    private static final int NEXT_Y = CENTER_Y - 110;

    /** Every frame the game posted: the canvas description followed by the texts drawn. */
    private static final List<String> frames = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Robolectric's SurfaceView gives no canvas. This one gives a new one every 2 ms, as a phone
     * gives one each frame, and records what was drawn on it.
     */
    @Implements(SurfaceView.class)
    public static class ShadowPhoneSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadow, so every lockCanvas call on this view gets a new canvas and every
         * post lands in frames.
         */
        private final FakeSurfaceHolder phoneHolder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                try {
                    // The 2 ms wait sets the frame pace; screen polls every 10 ms, so several
                    // frames pass between two polls.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Restoring the flag leaves the interrupt visible to the drawing thread
                    // instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
                // A 1x1 bitmap is enough because only the shadow's record of draw calls is read
                // back, never the pixels.
                return new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ShadowCanvas shadow = shadowOf(canvas);
                // The description holds the bitmap draws that the tests match, such as
                // "drawable/g1 at"; each text then follows a '|' and a final '|' closes the last
                // one, so texts "ゲーム開始" and " 7" end the frame as "|ゲーム開始| 7|" and "| 7|" matches
                // that text exactly.
                StringBuilder frame = new StringBuilder(shadow.getDescription());
                for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                    frame.append('|').append(shadow.getDrawnTextEvent(i).text);
                }
                frames.add(frame.append('|').toString());
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return phoneHolder;
        }
    }

    /**
     * Robolectric's Paint gives zero float font metrics, which leaves the buttons no height. These
     * are the top and bottom of its int metrics.
     */
    @Implements(Paint.class)
    public static class ShadowFontPaint extends ShadowPaint {
        @Implementation
        protected static float nGetFontMetrics(long paintPtr, Paint.FontMetrics metrics, boolean useLocale) {
            // A top of -32 and a bottom of 9 give each line of text 41 px, which is also the value
            // returned.
            metrics.top = -32;
            metrics.bottom = 9;
            return metrics.bottom - metrics.top;
        }
    }

    // Filled in creation order and kept across pause and resume, so the newest player for a sound
    // sits last.
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainView view;
    // Tells tearDown whether the game thread may still be running and needs a pause.
    private boolean resumed;

    @Before
    public void setUp() {
        // frames is static and the thread appends to it, so it is emptied before each test.
        frames.clear();
        // MediaPlayer.create gives null for a sound whose media info is unknown
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        if (resumed) {
            controller.pause();
        }
    }

    private void launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume, and onResume starts the
        // game thread.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setContentView put MainView in as the only child of the content frame.
        view = (MainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        resumed = true;
        // Waiting for the title text means the thread is drawing before any tap is sent.
        await("ゲーム開始");
    }

    private void pause() {
        controller.pause();
        resumed = false;
    }

    private void resume() throws InterruptedException {
        controller.resume();
        resumed = true;
        await("ゲーム開始");
    }

    /** What the game draws once the frame in progress and one more have been posted. */
    private static String screen() throws InterruptedException {
        // The frame in progress when seen is read may be half old, so two new posts are awaited;
        // after 500 polls of 10 ms the latest frame is returned anyway.
        int seen = frames.size();
        for (int i = 0; i < 500 && frames.size() < seen + 2; i++) {
            Thread.sleep(10);
        }
        return frames.get(frames.size() - 1);
    }

    private static String await(String drawn) throws InterruptedException {
        String frame = screen();
        // Up to 100 more screens are tried before the assertion reports the last frame seen.
        for (int i = 0; i < 100 && !frame.contains(drawn); i++) {
            frame = screen();
        }
        assertTrue("no " + drawn + " in " + frame, frame.contains(drawn));
        return frame;
    }

    private static int count(String frame, String drawn) {
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // matches: "a b a" split on "a" gives "", " b ", "" and a count of 2. The pattern is a
        // regex, which the plain texts passed here do not disturb.
        return frame.split(drawn, -1).length - 1;
    }

    private void touch(int action, float x, float y) {
        // onTouchEvent is called directly, skipping dispatch; the arguments are down time, event
        // time, action, x, y and meta state.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        // A tap sends only ACTION_DOWN, with no ACTION_UP after it.
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    private Bitmap image(int id) {
        return BitmapFactory.decodeResource(activity.getResources(), id);
    }

    // Top left corner of gun slot i, placed as scrnGame002 places it for 4 guns or more
    private int[] gunCorner(int i, int max) {
        Bitmap g1 = image(R.drawable.g1);
        // Slots are a gun image plus a 10 px gap apart. Column i % 4 runs from 1.5 steps left of
        // centre, and max / 4 rows shift the grid up half a row each from y 267: for 5 guns slot 4
        // is column 0 of row 1 and the grid moves up half a row.
        int addX = g1.getWidth() + 10;
        int addY = g1.getHeight() + 10;
        return new int[] {CENTER_X - g1.getWidth() / 2 + i % 4 * addX - addX * 3 / 2,
                CENTER_Y - CENTER_Y / 3 + i / 4 * addY - max / 4 * addY / 2};
    }

    private void pickGun(int i, int max) {
        int[] corner = gunCorner(i, max);
        // 5 px in from the corner keeps the touch inside the gun image.
        tap(corner[0] + 5, corner[1] + 5);
    }

    /** Starts a game of 5 guns and picks the first, whose pull draws the card at this place. */
    private void pickFirstGunDrawing(int place) throws InterruptedException {
        tap(CENTER_X, START_Y);
        await("やめる");
        pickGun(0, 5);
        await("drawable/g3");
        // Set only once the trigger shows, so the pull's card comes from this fixed value whatever
        // bound is asked; the tests use place 0 for the bullet and 1 for a safe card.
        view.getThread().rnd = new Random() {
            @Override
            public int nextInt(int bound) {
                return place;
            }
        };
    }

    /** Touches the trigger, then drags it down by half its height a move until past the mark. */
    private void pullTrigger(boolean pastTheMark) {
        Bitmap g2 = image(R.drawable.g2);
        Bitmap g3 = image(R.drawable.g3);
        // The x is the horizontal middle of the trigger, which sits 31% of the gun's width in from
        // its left edge.
        float x = CENTER_X - g2.getWidth() / 2 + (int) (g2.getWidth() * 0.31) + g3.getWidth() / 2;
        int top = CENTER_Y - 200 - (int) (g2.getWidth() * 0.05);
        touch(MotionEvent.ACTION_DOWN, x, top + g3.getHeight() / 2);
        if (!pastTheMark) {
            // Ending 1 px below the trigger's top is expected to start the click sound without
            // firing.
            touch(MotionEvent.ACTION_MOVE, x, top + 1);
            return;
        }
        // Half-height steps carry the trigger down until its top reaches 10% of the gun's height
        // below CENTER_Y - 200, and one more half step goes past that mark.
        while (top < CENTER_Y - 200 + g2.getHeight() * 0.10) {
            top += g3.getHeight() / 2;
            touch(MotionEvent.ACTION_MOVE, x, top);
        }
        touch(MotionEvent.ACTION_MOVE, x, top + g3.getHeight() / 2);
    }

    private boolean started(int sound) {
        // Searching from the end finds the newest player for a sound, since every resume creates a
        // fresh set.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).getSourceResId() == sound) {
                return players.get(i).getState() == ShadowMediaPlayer.State.STARTED;
            }
        }
        return false;
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("russianclosecall", Context.MODE_PRIVATE);
    }

    private AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private int musicVolume() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private Vibrator vibrator() {
        return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void startDrawsTheTitleWithTheSavedCountAndVolume() throws InterruptedException {
        preferences().edit().putInt("max", 7).putFloat("vol", 3).commit();
        launch();
        assertTrue(screen().contains("| 7|"));
        assertEquals(3, musicVolume());
    }

    @Test
    public void gunCountIsSavedWhenAGameStartsAndComesBack() throws InterruptedException {
        launch();
        // Two ups and one down give 6, so this test reads the starting count as 5.
        tap(CENTER_X, UP_Y);
        tap(CENTER_X, UP_Y);
        tap(CENTER_X, DOWN_Y);
        await("| 6|");
        tap(CENTER_X, START_Y);
        await("やめる");
        assertEquals(6, preferences().getInt("max", 0));
        pause();
        resume();
        await("| 6|");
    }

    @Test
    public void gunCountStaysWithin2And20() throws InterruptedException {
        launch();
        // From 5, sixteen ups would reach 21 and are held at 20; nineteen downs would reach 1 and
        // are held at 2.
        for (int i = 0; i < 16; i++) {
            tap(CENTER_X, UP_Y);
        }
        await("| 20|");
        for (int i = 0; i < 19; i++) {
            tap(CENTER_X, DOWN_Y);
        }
        await("| 2|");
    }

    @Test
    public void volumeFollowsTheSliderAndIsPutBackOnPause() throws InterruptedException {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        launch();
        // The slider runs from CENTER_X - 100 to CENTER_X + 100. An offset of 50 is a quarter of
        // it, and 0.25 × 15 = 3.75 sets volume 3; an offset of 150 gives 11.25, set as 11 and
        // saved unrounded. Pausing puts back the 10 set before launch.
        tap(CENTER_X - 100 + 50, CENTER_Y + 30);
        assertEquals(3, musicVolume());
        touch(MotionEvent.ACTION_MOVE, CENTER_X - 100 + 150, CENTER_Y + 30);
        assertEquals(11, musicVolume());
        pause();
        assertEquals(10, musicVolume());
        assertEquals(11.25f, preferences().getFloat("vol", 0), 0.001f);
    }

    @Test
    public void volumeSliderClampsPastEitherEndAndIgnoresTouchesBeyond() throws InterruptedException {
        launch();
        // 10 px past either end is clamped to 15 or 0, while 30 px past the right end is ignored
        // and leaves the volume at 0.
        tap(CENTER_X + 110, CENTER_Y + 30);
        assertEquals(15, musicVolume());
        tap(CENTER_X - 110, CENTER_Y + 30);
        assertEquals(0, musicVolume());
        tap(CENTER_X + 130, CENTER_Y + 30);
        assertEquals(0, musicVolume());
    }

    @Test
    public void startingAGameLaysTheCountOfGunsOnTheTable() throws InterruptedException {
        launch();
        tap(CENTER_X, UP_Y);
        tap(CENTER_X, START_Y);
        // One up from 5 lays 6 guns.
        assertEquals(6, count(await("やめる"), "drawable/g1 at"));
    }

    @Test
    public void pickingAGunShowsTheTriggerAndQuitGoesBackToTheTitle() throws InterruptedException {
        launch();
        tap(CENTER_X, START_Y);
        await("やめる");
        tap(CENTER_X, QUIT_Y);
        await("ゲーム開始");
        tap(CENTER_X, START_Y);
        await("やめる");
        pickGun(4, 5);
        String frame = await("drawable/g3");
        assertTrue(frame.contains("drawable/g2"));
    }

    @Test
    public void pullingTheTriggerOnTheBulletBangsAndVibrates() throws InterruptedException {
        launch();
        pickFirstGunDrawing(0);
        pullTrigger(false);
        assertTrue(started(R.raw.c));
        assertTrue(screen().contains("drawable/g3"));
        pullTrigger(true);
        await("drawable/bang");
        assertTrue(started(R.raw.p));
        assertFalse(started(R.raw.k));
        assertTrue(shadowOf(vibrator()).isVibrating());
        // The bullet card keeps the vibrator running for 5000 ms.
        assertEquals(5000, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void safeCardClicksAndNextGoesBackWithoutThePickedGun() throws InterruptedException {
        launch();
        pickFirstGunDrawing(1);
        pullTrigger(true);
        assertTrue(await("つぎへ").contains("drawable/s1"));
        assertTrue(started(R.raw.k));
        assertFalse(started(R.raw.p));
        tap(CENTER_X, NEXT_Y);
        String table = await("やめる");
        int[] picked = gunCorner(0, 5);
        // After a safe card and "つぎへ" the table has one gun fewer, and none at the picked gun's
        // corner.
        assertEquals(4, count(table, "drawable/g1 at"));
        assertFalse(table.contains("g1 at (" + picked[0] + "," + picked[1] + ")"));
    }

    @Test
    public void bangAlternatesItsImagesThenStopsTheVibrationAndShowsTheTitle() throws InterruptedException {
        launch();
        pickFirstGunDrawing(0);
        pullTrigger(true);
        await("ゲーム開始");
        assertFalse(shadowOf(vibrator()).isVibrating());
        int bang = 0;
        int bang2 = 0;
        // A synchronized list must be locked by hand while iterated, because the game thread may
        // still be adding frames.
        synchronized (frames) {
            for (String frame : frames) {
                // The space in "bang at" stops it matching "bang2 at", so the two images are
                // counted apart.
                bang += count(frame, "drawable/bang at");
                bang2 += count(frame, "drawable/bang2 at");
            }
        }
        assertTrue(bang > 0 && bang2 > 0);
        assertTrue(bang + bang2 >= 60 && bang + bang2 <= 61);
    }

    @Test
    public void menuItemsPutTheirPagesInTheWebView() throws InterruptedException {
        launch();
        Menu menu = new RoboMenu(activity);
        // Building the menu through the activity routes it to the game thread, which supplies
        // items with ids 1 and 2.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1));
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.maker.example/android_appli/ex/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
        // The first page loads with JavaScript off and the second with it on.
        assertFalse(web.getSettings().getJavaScriptEnabled());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2));
        web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.maker.example/home/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void otherMenuIdsLeaveTheGameOnScreen() throws InterruptedException {
        launch();
        // Id 3 is still reported as handled, but no web view replaces the game.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(3)));
        assertNull(activity.findViewById(R.id.webview));
    }

    @Test
    public void pauseEndsTheThreadAndResumeStartsANewOneAtTheTitle() throws InterruptedException {
        launch();
        MainThread first = view.getThread();
        tap(CENTER_X, START_Y);
        await("やめる");
        pause();
        // The thread has ended by the time pause returns.
        assertEquals(Thread.State.TERMINATED, first.getState());
        assertTrue(preferences().contains("vol"));
        // Each run of the thread creates three players, all released on pause; resume adds three
        // new ones for six in total.
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        resume();
        assertNotSame(first, view.getThread());
        assertEquals(6, players.size());
    }
}
