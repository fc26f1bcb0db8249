/*
 * Starts the native game engine from an Android activity and tells native code about long pauses.
 * onCreate builds the resource path on external storage, registers this activity with
 * NDLoginAdapter and ndbgSdkAdapter, and prepares a shared loading dialog. Only when ExtractRes
 * returns false does it size the screen, call InitEngine and EnterGame, and start a one-second
 * timer. onPause and onResume set shared flags under the activity's lock, and the timer task reads
 * those flags under the same lock.
 */
package com.nd.ndbg;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.TQFramework.NDLoginAdapter;
import com.TQFramework.TQFrameworkActivity;
import com.xy.ndbg.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ndbgActivity extends TQFrameworkActivity {
	/**
	 * Static so that ndbgWebDlg can show and hide it through showLoading and hideLoading; it stays
	 * null until onCreate runs.
	 */
	private static ProgressDialog progressDialog;
	private static String sLibName = "ndbg";
	static {
		System.loadLibrary(sLibName);
	}

	private String sAssetsRes = "51ndbg";
	private String sDestResPath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File sdDir = null;
		String strSDPath = "";

		// 设置资源路径：SD卡路径 + 文件夹名称
		sdDir = Environment.getExternalStorageDirectory();
		strSDPath = sdDir.getPath();
		sDestResPath = strSDPath + "/" + sAssetsRes;

		// 渠道SDK
		NDLoginAdapter.sharedInstance().Use91Sdk(this);

		// 中间层
		ndbgSdkAdapter.sharedInstance().SetCtx(this);
		ndbgSdkAdapter.sharedInstance().SetOrientation();

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(R.string.ndbgload));

		if (!ExtractRes(sAssetsRes, sDestResPath)) {
			// 获取分辨率信息：实际屏幕分辨率、匹配的屏幕分辨率、字体缩放因子
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int nRealWidth = dm.widthPixels;
			int nRealHeight = dm.heightPixels;
			// Forces landscape order so that width is the longer side; a 1080x1920 portrait
			// reading becomes 1920x1080.
			if (nRealWidth < nRealHeight) {
				int nTmp = nRealWidth;
				nRealWidth = nRealHeight;
				nRealHeight = nTmp;
			}
			int nBaseWidth = 960;
			int nBaseHeight = 640;

			// 取宽高缩放比例中较小的一个
			double dScaleW = (double) nRealWidth / nBaseWidth;
			double dScaleH = (double) nRealHeight / nBaseHeight;
			// Keeps the smaller ratio so the base layout fits both ways: 1920x1080 gives 2.0 and
			// 1.6875, so the font scale is 1.6875.
			if (dScaleH <= dScaleW) {
				dScaleW = dScaleH;
			}
			float fFontScaleFactor = (float) dScaleW;

			// 初始化引擎
			InitEngine(nRealWidth, nRealHeight, nBaseWidth, nBaseHeight,
					fFontScaleFactor);

			// 进入游戏
			EnterGame(sDestResPath);

			// 定时器初始化
			mTimer = new Timer();
			// Ticks every 1000 ms starting now; mTimer stays null when this branch is skipped,
			// which is why onDestroy checks it.
			mTimer.schedule(mTimerTask, 0, 1000);
		}

	}

	@Override
	protected synchronized void onPause() {
		super.onPause();

		try {
			mTimeTick = 0;
			mbIsPause = true;
		} catch (Exception e) {
			Log.e("log_ndbg", "NdbgActivity::onPause() Throw Exception");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mTimer != null) {
				mTimer.cancel();
			}
		} catch (Exception e) {
			Log.e("log_ndbg", "NdbgActivity::onDestroy() Throw Exception");
		}
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		try {
			// Native OnResume is sent only after the timer has sent OnPause, so short pauses never
			// reach native code.
			if (mbIsDisconnect) {
				OnResume();
				mbIsDisconnect = false;
			}

			mbIsPause = false;
		} catch (Exception e) {
			Log.e("log_ndbg", "NdbgActivity::onResume() Throw Exception");
		}
	}

	public static void showLoading() {
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

	}

	public static void hideLoading() {
		progressDialog.cancel();
	}

	// 函数声明：
	public static native int InitEngine(int nWidth, int nHeight, int nBaseWidth,
			int nBaseHeight, float fFontScale);

	public static native int OnPause();

	public static native int OnResume();

	private Timer mTimer;

	private boolean mbIsPause = false;
	private boolean mbIsDisconnect = false;
	private int mTimeTick = 0;
	// 暂停超过900秒后通知引擎断开
	private TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			try {
				synchronized (ndbgActivity.this) {
					if (mbIsPause && !mbIsDisconnect) {
						mTimeTick++;
						// Ticks start at zero, so OnPause fires on the 901st tick of a pause, and
						// only once until onResume clears mbIsDisconnect.
						if (mTimeTick > 900) {
							OnPause();
							mbIsDisconnect = true;
						}
					}
				}
			} catch (NullPointerException e) {
				Log.e("log_ndbg",
						"NdbgActivity.mTimerTask::Run() Throw NullPointerException");
			} catch (Exception e) {
				Log.e("log_ndbg",
						"NdbgActivity.mTimerTask::Run() Throw Exception");
			}
		}
	};
}
