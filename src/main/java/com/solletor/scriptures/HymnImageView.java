package com.solletor.scriptures;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A hymn page: it takes the full width it is given and the height that keeps the page's
 * proportions, so a page scaled with FIT_XY is not stretched.
 */
public class HymnImageView extends ImageView {

	public HymnImageView(Context context) {
		super(context);
	}

	public HymnImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable page = getDrawable();
		if (page == null || page.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, width * page.getIntrinsicHeight() / page.getIntrinsicWidth());
	}
}
