// Stand-in for the TQFramework library's channel sign-in adapter (a sign-in service that is not
// rebuilt): it keeps the activity and signs nobody in.
package com.TQFramework;

import android.app.Activity;

public class NDLoginAdapter {
	private static NDLoginAdapter instance = new NDLoginAdapter();
	private Activity mActivity = null;

	public static NDLoginAdapter sharedInstance() {
		return instance;
	}

	public void Use91Sdk(Activity activity) {
		mActivity = activity;
	}
}
