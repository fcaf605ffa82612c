/*
 * Hosts the game surface and owns its MainThread. startThread creates and starts the thread.
 * stopThread ends the loop, runs exit and waits for the thread. Touches go to the thread's
 * screens.
 */
package jp.eldeza.apli.russianclosecall;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder;
	private MainThread thread;

	// コンストラクタ
	public MainView(Context context) {
		super(context);

		holder = getHolder();
		holder.addCallback(this);
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // startThread must have run first, since thread is null until then.
        return thread.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	// スレッドの開始
	public void startThread(MainActivity activity) {
		// A finished Thread cannot be restarted, so a new MainThread is built; a running one is
		// left as it is.
		if (thread == null || thread.getState() == Thread.State.TERMINATED) {
			thread = new MainThread(holder, activity, new Handler());
			thread.start();
		}
	}

	// スレッドの停止
	public void stopThread() {
		try {
			thread.setThreadLoop(false);
			thread.exit();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// スレッドの取得
	public MainThread getThread() {
		return thread;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}
}
