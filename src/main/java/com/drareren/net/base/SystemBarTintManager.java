/*
 * Colours the status bar and the navigation bar of one activity's window. The two setters only
 * record which bars to tint, so they must be called before setTintColor applies the colour.
 */
package com.drareren.net.base;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 系统状态栏/导航栏着色（API 21+）
 */
public class SystemBarTintManager {
	private Window window;
	private boolean statusBarTint;
	private boolean navigationBarTint;

	public SystemBarTintManager(Activity activity) {
		window = activity.getWindow();
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTint = enabled;
	}

	public void setNavigationBarTintEnabled(boolean enabled) {
		navigationBarTint = enabled;
	}

	public void setTintColor(int color) {
		// Below Lollipop the whole call does nothing. The flag lets the window draw the bar
		// backgrounds, so that the colours become visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if (statusBarTint) {
				window.setStatusBarColor(color);
			}
			if (navigationBarTint) {
				window.setNavigationBarColor(color);
			}
		}
	}
}
