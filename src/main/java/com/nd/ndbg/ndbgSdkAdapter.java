/*
 * Single shared bridge through which native code opens, fills and closes the web login dialog on
 * the UI thread of the activity given to SetCtx; until SetCtx is called, the web methods do
 * nothing.
 */
package com.nd.ndbg;

import android.app.Activity;

public class ndbgSdkAdapter {
	private static ndbgSdkAdapter instance = new ndbgSdkAdapter();
	private Activity mainActivity = null;
	private ndbgWebDlg mWebDlg;
	private ndbgSdkAdapter() {
	}

	public static ndbgSdkAdapter sharedInstance() {
		return instance;
	}

	public void SetCtx(Activity context) {
		mainActivity = context;
	}

	public void SetOrientation() {
	}

	public String NDBGGetUin() {
		return "";
	}

	public String NDBGGetSessionID() {
		return "";
	}

	/**
	 * With bLoadURL true, strUrl is loaded in the browser; with false, it is fetched with a GET
	 * whose body goes to native code. An empty strUrl is ignored, and the dialog is created once
	 * and then reused.
	 */
	public void NDBGWebLoginServer(final String strUrl, final boolean bLoadURL) {
		if (mainActivity != null && !"".equals(strUrl)) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (null == mWebDlg) {
						mWebDlg = new ndbgWebDlg(mainActivity);
					}
					mWebDlg.show();

					if (bLoadURL) {
						mWebDlg.loadURL(strUrl);
					} 
					else {
						mWebDlg.loadHTML(strUrl);
					}
				}
			});
		}
	}

	public void NDBGWebRelease() {
		if (mainActivity != null) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (null != mWebDlg) {
						mWebDlg.dismiss();
					}
				}
			});
		}
	}

	public static native int NDBGWebUrlError(String strUrl);

	public static native boolean NDBGWebLoginServerResult(String strResult);
}
