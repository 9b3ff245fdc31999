package com.belvitec.teachinginhome;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvitec.teachinginhome.ui.tab.TabMainActivity;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * The start command (README): runs the app in its host against the replacement server and prints
 * what the main screen shows. Not part of the test run (surefire runs it only when named).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		TabMainActivity main = startApp();
		idle();
		System.out.println("=== " + main.getClass().getSimpleName() + " shows:");
		print(main.getWindow().getDecorView(), "");
		android.content.Intent onTop = Shadows.shadowOf(main).peekNextStartedActivity();
		if (onTop != null) {
			System.out.println("=== opened on top: " + onTop.getComponent().getShortClassName());
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + " ");
			}
		}
	}
}
