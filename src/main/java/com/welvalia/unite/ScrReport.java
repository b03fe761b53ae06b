/*
 * Screen built entirely in code that shows a title, a message and two buttons, with all texts
 * taken from UcLog. The report button calls doReport on the most recent UniteLogPlugin while the
 * weak reference still holds one, and both buttons then close the activity.
 */
package com.welvalia.unite;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ScrReport extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FrameLayout root = new FrameLayout(this);
		setContentView(root);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Wrap-content size with center gravity keeps the whole block centered on the screen.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		root.addView(mainLayout, layoutParams);
		
		TextView view = new TextView(this);
		view.setText(UcLog.getCfgOopsTitle());
		view.setTypeface(null, Typeface.BOLD);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setGravity(Gravity.CENTER);
		mainLayout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		addSpace(mainLayout, 50);

		view = new TextView(this);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		view.setText(UcLog.getCfgOopsText());
		view.setGravity(Gravity.CENTER);
		mainLayout.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		addSpace(mainLayout, 40);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER);
		mainLayout.addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// dp values are converted to pixels by the display density, e.g. 20 dp at density 2.0
		// gives 40 px of padding.
		final float scale = getResources().getDisplayMetrics().density;
		int padding = (int)(20.0f * scale);
		
		Button buttonReport = new Button(this);
		buttonReport.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		buttonReport.setPadding(padding, padding, padding, padding);
		buttonReport.setText(UcLog.getCfgOopsButtonReport());
		buttonReport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WeakReference<UniteLogPlugin> lastInstance = UniteLogPlugin.lastInstance;
				// The reference may be unset or already cleared; then the report is skipped and
				// the screen just closes.
				UniteLogPlugin plugin = lastInstance == null ? null : lastInstance.get();
				if(plugin != null)
					plugin.doReport();
				finish();
			}
		});
		
		Button buttonStartNormally = new Button(this);
		buttonStartNormally.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		buttonStartNormally.setPadding(padding, padding, padding, padding);
		buttonStartNormally.setText(UcLog.getCfgOopsButtonStartNormally());
		buttonStartNormally.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		linearLayout.addView(buttonReport);
		
		View separator = new View(this);
		// An empty view 10 dp wide and 1 px tall makes the gap between the two buttons.
		linearLayout.addView(separator, (int)(10.0f * scale), 1);
		
		linearLayout.addView(buttonStartNormally);
		
		
	}
	
	/**
	 * Adds a full-width blank view of the given height in dp, e.g. 50 dp at density 1.5 gives 75
	 * px; the cast drops any fraction.
	 */
	private void addSpace(LinearLayout container, float dp) {
		View emptyView = new View(this);
		final float scale = getResources().getDisplayMetrics().density;
		container.addView(emptyView, LayoutParams.MATCH_PARENT, (int)(dp * scale));
	}
}
