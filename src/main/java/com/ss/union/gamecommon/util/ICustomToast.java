/*
 * Declares a toast contract: show text, optionally with an icon resource, duration and gravity, a
 * long variant and dismissal, plus three shared duration constants for implementers.
 */
package com.ss.union.gamecommon.util;

public interface ICustomToast {

	int LENGTH_SHORT = 2000;
	int LENGTH_LONG = 3500;
	int LENGTH_WITH_ICON = 1500;

	void showCustomToast(String text);

	void showCustomLongToast(String text);

	void showCustomToast(String text, int time);

	void showCustomToast(String text, int time, int gravity);

	void showCustomToast(int resId, String text);

	void showCustomToast(int resId, String text, int time);

	void showCustomToast(int resId, String text, int time, int gravity);

	void dismissCustomToast();

}
