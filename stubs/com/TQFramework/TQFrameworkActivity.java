// Stand-in for the TQFramework library's base activity (outside code that no registry serves):
// only the members that ndbgActivity calls. ExtractRes really copies the assets; EnterGame stands
// in for the engine's game screen, which is not rebuilt, with a plain placeholder view.
package com.TQFramework;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TQFrameworkActivity extends Activity {

	/**
	 * Copies every file under the assets folder sAssetsRes into sDestResPath, keeping subfolders
	 * and skipping files already there. Returns false once all are in place, true when a copy
	 * fails.
	 */
	public boolean ExtractRes(String sAssetsRes, String sDestResPath) {
		try {
			CopyAssets(sAssetsRes, new File(sDestResPath));
			return false;
		} catch (IOException e) {
			Log.e("log_ndbg", "TQFrameworkActivity::ExtractRes() " + e);
			return true;
		}
	}

	private void CopyAssets(String sAssetsPath, File destFile) throws IOException {
		String[] names = getAssets().list(sAssetsPath);
		if (names != null && names.length > 0) {
			for (String name : names) {
				CopyAssets(sAssetsPath + "/" + name, new File(destFile, name));
			}
			return;
		}
		if (destFile.exists()) {
			return;
		}
		File parent = destFile.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		byte[] buffer = new byte[8192];
		try (InputStream in = getAssets().open(sAssetsPath);
				OutputStream out = new FileOutputStream(destFile)) {
			int nRead;
			while ((nRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, nRead);
			}
		}
	}

	/** Stand-in for the engine's game screen: a plain placeholder view. */
	public void EnterGame(String sResPath) {
		Log.i("log_ndbg", "TQFrameworkActivity::EnterGame(" + sResPath + ")");
		TextView placeholder = new TextView(this);
		placeholder.setBackgroundColor(Color.DKGRAY);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setText(sResPath);
		setContentView(placeholder);
	}
}
