/*
 * Full-screen dialog hosting a WebView for the login flow, in which native code gets the first say
 * on each navigation. Every URL the page tries to open goes to NDBGWebUrlError: an error code
 * shows a tip, while code 1000 passes the URL to NDBGWebLoginServerResult, and the WebView loads
 * it only if that call returns false. loadHTML instead fetches a page on a worker thread and hands
 * its body to native code, dismissing the dialog through ndbgSdkAdapter when native code accepts
 * it.
 */
package com.nd.ndbg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xy.ndbg.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ndbgWebDlg extends Dialog {

	private WebView wvBrowser = null;

	private Activity mainActivity = null;

	public ndbgWebDlg(Context context, int theme) {
		super(context, theme);

		// The context must be an Activity, or this cast throws ClassCastException; the activity is
		// kept for building alert dialogs.
		setOwnerActivity((Activity) context);
		mainActivity = (Activity) context;
	}

	public ndbgWebDlg(Context context) {
		this(context, android.R.style.Theme_NoTitleBar_Fullscreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ndbg_webdlg);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Fresh parameters replace the window's attributes, pinning it to the origin at the
		// display's size, so a 1280x720 screen gives a 1280x720 window.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = dm.widthPixels;
		layoutParams.height = dm.heightPixels;
		getWindow().setAttributes(layoutParams);

		// 浏览器组件
		wvBrowser = findViewById(R.id.ndbg_wv_browser);
		wvBrowser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setUseWideViewPort(true);
		wvBrowser.getSettings().setLoadWithOverviewMode(true);
		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wvBrowser.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 拦截处理：URL错误通知、登录服务器
				boolean bConsumed = true;
				boolean bShowTip = true;

				int nCode = ndbgSdkAdapter.NDBGWebUrlError(url);
				String message = "";
				// Any code other than 1000 is an error; codes with no message below are swallowed
				// silently, with no tip and no navigation.
				if (1000 != nCode) {
					if (2 == nCode) // 用户授权失败
					{
						message = "用户授权失败，请重试！";
					} else if (3 == nCode) // 用户名或密码错误
					{
						message = "用户名或密码错误，请重新输入！";
					} else if (100 == nCode) // 已经被注册
					{
						message = "很遗憾，该邮箱账号已经被注册，请您更换一个新邮箱！";
					} else if (-1 == nCode) {
						message = "注册失败，请重试！";
					}

					else if (-2 == nCode) {
						message = "校验错误，失败请返回重试！";
					} else if (-3 == nCode) {
						message = "用户名或密码不能为空！";
					} else {
						bShowTip = false;
					}

					if (bShowTip) {
						AlertDialog.Builder alertTip = new AlertDialog.Builder(
								mainActivity)
								.setTitle(R.string.ndbgtip)
								.setMessage(message)
								.setPositiveButton(R.string.ndbgok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});

						alertTip.setCancelable(false);
						alertTip.create();
						alertTip.show();
					}
				} else if (!ndbgSdkAdapter
						.NDBGWebLoginServerResult(url)) {
					bConsumed = false;
				}

				if (!bConsumed) {
					view.loadUrl(url);
				}

				// Always true, so the WebView never follows a link by itself; when a load is
				// wanted, it is made explicitly above.
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}
		});
		wvBrowser.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				AlertDialog.Builder alertTip = new AlertDialog.Builder(
						mainActivity)
						.setTitle(R.string.ndbgtip)
						.setMessage(message)
						.setPositiveButton(R.string.ndbgok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});

				alertTip.setCancelable(false);
				alertTip.create();
				alertTip.show();
				// Returning true suppresses the WebView's own alert; because the tip cannot be
				// cancelled, the page stays blocked until OK confirms the result.
				return true;
			}
		});

	}

	public void loadURL(String strUrl) {
		// Skips reloading the page already shown, and native code gets first look; the WebView
		// loads the URL only if NDBGWebLoginServerResult returns false.
		if (!strUrl.equals(wvBrowser.getUrl())) {
			if (!ndbgSdkAdapter
					.NDBGWebLoginServerResult(strUrl)) {
				wvBrowser.loadUrl(strUrl);
			}
		}
	}

	public void loadHTML(final String strUrl) {

		// The loading dialog covers the wait while the GET runs on its own thread, off the UI
		// thread that NDBGWebLoginServer calls this on. A failed fetch hands native code "Error".
		ndbgActivity.showLoading();

		new Thread(new Runnable() {
			public void run() {
				// 建立HTTP Get对象
				HttpGet httpRequest = new HttpGet(strUrl);

				try {
					// 发送请求并等待响应
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);

					// 若状态码为200 ok
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 读返回数据
						String strResult = EntityUtils.toString(httpResponse
								.getEntity());
						if (ndbgSdkAdapter
								.NDBGWebLoginServerResult(strResult)) {
							// Runs on the worker thread, so the dismissal goes through the
							// adapter, which posts it to the UI thread.
							release();
						}
					} else {
						// A reply other than 200, such as 404, ends up here just like a thrown
						// exception.
						loadError();
					}
				} catch (ClientProtocolException e) {
					loadError();
				} catch (IOException e) {
					loadError();
				} catch (Exception e) {
					loadError();
				}
				finally {
					// Hides the loading dialog whether the fetch succeeded, failed or threw.
					ndbgActivity.hideLoading();
				}
			}
		}).start();
	}

	private void loadError() {
		ndbgSdkAdapter.NDBGWebLoginServerResult("Error");
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks the browser history first; once no history is left, it ends the whole
			// process rather than just closing the dialog.
			if (wvBrowser.canGoBack()) {
				wvBrowser.goBack();
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			bHandled = true;
		}

		// True only for Back; other keys return false without calling the Dialog superclass.
		return bHandled;
	}

	private void release() {
		ndbgSdkAdapter.sharedInstance().NDBGWebRelease();
	}
}
