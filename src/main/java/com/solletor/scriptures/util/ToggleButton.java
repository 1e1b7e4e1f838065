/*
 * Button that keeps a two-value state and shows it by tinting its background drawable with one of
 * two colors in SRC_ATOP mode. setState and nextState update the field and repaint together, while
 * getState reports the field.
 */
package com.solletor.scriptures.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ToggleButton extends Button {

	private static final int kToggleNormal = 0;
	private static final int kToggleSelected = 1;
	
	private int mToggleState = kToggleNormal;

	public ToggleButton(Context context) {
		super(context);
	}
	
	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Accepts 0 or 1; any other value records normal without repainting the background.
	 */
	public void setState(int state) {
		switch (state) {
		
		case kToggleNormal:
			mToggleState = kToggleNormal;
			setNormal();
			break;
			
		case kToggleSelected:
			mToggleState = kToggleSelected;
			setSelected();
			break;
			
		default:
			mToggleState = kToggleNormal;
			
		}
	}

	public void nextState() {
		if (mToggleState == kToggleNormal) {
			mToggleState = kToggleSelected;
			setSelected();
		} else if (mToggleState == kToggleSelected) {
			mToggleState = kToggleNormal;
			setNormal();
		}
	}
	
	public int getState() {
		return mToggleState;
	}
	

	/**
	 * Clears any earlier filter before applying the normal tint, so the two setters never stack
	 * filters.
	 */
	public void setNormal() {
		Drawable d = this.getBackground();
		this.invalidateDrawable(d);
		d.clearColorFilter();
		d.setColorFilter(new PorterDuffColorFilter(0xFF444444, PorterDuff.Mode.SRC_ATOP));
	}

	public void setSelected() {
		Drawable d = this.getBackground();
		this.invalidateDrawable(d);
		d.clearColorFilter();
		d.setColorFilter(new PorterDuffColorFilter(0xFF2463DE, PorterDuff.Mode.SRC_ATOP));
	}

	
}
