/*
 * Chooses once, at class load and from the device SDK level, between an API 16 implementation and
 * a base one, and routes the view background and total memory calls through it.
 */
package com.ss.union.gamecommon.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class JellyBeanV16Compat {
	static BaseImpl IMPL;
	static {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			IMPL = new V16Impl();
		} else  {
			IMPL = new BaseImpl();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view,Drawable background) {
        IMPL.setViewBackground(view, background);
    }
	
	public static long getTotalMem(ActivityManager.MemoryInfo mi) {
        return IMPL.getTotalMem(mi);
    }

	@TargetApi(16)
	private static class V16Impl extends BaseImpl {
		@Override
		public void setViewBackground(View view,Drawable background) {
			try {
				view.setBackground(background);
			} catch(Throwable e) {
				view.setBackgroundDrawable(background);
			}
		}
		
		@Override
		public long getTotalMem(ActivityManager.MemoryInfo mi) {
			return mi.totalMem;
		}
	}
	
	private static class BaseImpl {
		public void setViewBackground(View view,Drawable background) {
			view.setBackgroundDrawable(background);
		}
		
		/**
		 * MemoryInfo.totalMem exists only from API 16, so on older devices 0 here means the value
		 * is unavailable.
		 */
		public long getTotalMem(ActivityManager.MemoryInfo mi) {
			// not support
			return 0;
		}
	}
}
