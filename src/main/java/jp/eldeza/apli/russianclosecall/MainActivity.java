package jp.eldeza.apli.russianclosecall;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The app's only activity. It shows the game view, runs its thread while resumed and hands the
 * options menu on to that thread.
 */
public class MainActivity extends Activity {
	private MainView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view = new MainView(this);
		setContentView(view);
	}

	// 再開時にスレッドを開始
	@Override
	protected void onResume() {
		super.onResume();
		view.startThread(this);
	}

	// 中断時にスレッドを停止
	@Override
	protected void onPause() {
		super.onPause();
		view.stopThread();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return view.getThread().onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return view.getThread().onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return view.getThread().onOptionsItemSelected(item);
	}
}
