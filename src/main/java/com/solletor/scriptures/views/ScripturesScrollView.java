/*
 * Saves the vertical scroll offset into the application's current Page after scrolling pauses, by
 * debouncing onScrollChanged through a Handler. Each change queues a message delayed 500 ms. Only
 * a message that finds no other scroll message still queued writes its new offset.
 */
package com.solletor.scriptures.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.solletor.scriptures.Page;
import com.solletor.scriptures.ScripturesApplication;

public class ScripturesScrollView extends ScrollView {

	private Context mContext;
	private static final int kScrollChanged = 1;
	/**
	 * Created with the field, so it is bound to the looper of the thread that builds the view.
	 */
	private Handler mHandler = new ScrollHandler();
	
	public ScripturesScrollView (Context context) {
		super(context);
		mContext = context;
	}

	public ScripturesScrollView (Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ScripturesScrollView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	 @Override
	   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	       super.onScrollChanged(l, t, oldl, oldt);
	       Message message = Message.obtain();
	       message.arg1 = oldt;
	       message.arg2 = t;
	       message.what = kScrollChanged;
	       mHandler.sendMessageDelayed(message, 500);
	   }

	 // Saves the scroll position only once scrolling has settled.
	 class ScrollHandler extends Handler {
		 @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// E.g. changes at 0, 100 and 200 ms queue messages for 500, 600 and 700 ms; only the
			// last finds none pending and saves its offset.
			if (!hasMessages(kScrollChanged)) {
				ScripturesApplication application = (ScripturesApplication)mContext.getApplicationContext();
				Page page = application.getCurrentPage();
				if (page != null) {
					page.setScrollPosition(msg.arg2);
				}
			}
		}
		 
	 }
}
