/*
 * Pull-to-refresh container. It puts the header above its XML child, the ListView, and hides it
 * with a negative top margin equal to the header's height. Touches on the list are tracked only
 * while the list is at its top. Dragging lowers the header by half the finger distance. Letting go
 * once the header is fully shown calls onRefresh and keeps the header pinned until
 * finishRefreshing hides it and stores the time under "updated_at" + id.
 */
package com.zenletec.shuoshuo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 下拉刷新：包着一个ListView，列表在顶部时往下拉出头部，拉过头部松手就刷新
public class RefreshableView extends LinearLayout implements View.OnTouchListener {
	public interface PullToRefreshListener {
		public void onRefresh();
	}

	/**
	 * The first three values also serve as indexes into the header text array in setHeaderTop;
	 * FINISHED has no text of its own.
	 */
	static final int STATUS_PULL_TO_REFRESH = 0;
	static final int STATUS_RELEASE_TO_REFRESH = 1;
	static final int STATUS_REFRESHING = 2;
	static final int STATUS_REFRESH_FINISHED = 3;

	PullToRefreshListener mListener;
	// 上次刷新时间的key
	String mId = "";
	int mStatus = STATUS_REFRESH_FINISHED;
	View mHeader;
	LinearLayout.LayoutParams mHeaderParams;
	int mHideHeaderHeight;
	ListView mListView;
	/**
	 * -1 means no starting point has been recorded for the current drag.
	 */
	float mYDown = -1;
	SharedPreferences mPreferences;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		mHeaderParams = (LinearLayout.LayoutParams)mHeader.getLayoutParams();
		// The header layout needs a fixed pixel height. A negative margin of that size places it
		// just above the visible area.
		mHideHeaderHeight = -mHeaderParams.height;
		mHeaderParams.topMargin = mHideHeaderHeight;
		addView(mHeader, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 1 because the constructor already put the header at index 0.
		mListView = (ListView)getChildAt(1);
		mListView.setOnTouchListener(this);
	}

	public void setOnRefreshListener(PullToRefreshListener listener, String id) {
		mListener = listener;
		mId = id;
	}

	public void finishRefreshing() {
		mStatus = STATUS_REFRESH_FINISHED;
		// The time is stored before setHeaderTop, which reads it back at once, so the label shows
		// the new time.
		mPreferences.edit().putString("updated_at" + mId, new SimpleDateFormat(Global.TIME_FORMAT, Locale.CHINA).format(new Date())).apply();
		setHeaderTop(mHideHeaderHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View first = mListView.getChildAt(0);
		// An empty list counts as being at the top, so it can still be pulled.
		boolean atTop = first == null || (mListView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
		// Returning false leaves scrolling to the ListView. Clearing mYDown means a drag that
		// reaches the top partway through measures from that point.
		if (!atTop || mStatus == STATUS_REFRESHING) {
			mYDown = -1;
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mYDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// If the DOWN came while the list was not at the top, the first MOVE at the top
			// becomes the starting point.
			if (mYDown < 0)
				mYDown = event.getRawY();
			int distance = (int)(event.getRawY() - mYDown);
			if (distance <= 0)
				return false;
			// Example: a header 100 px tall is hidden at -100. Dragging 400 px gives -100 + 200 =
			// 100 > 0, so a release refreshes. Dragging 150 px gives -25, so a release only hides
			// it.
			int top = mHideHeaderHeight + distance / 2;
			mStatus = top > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			setHeaderTop(top);
			// Consuming the move stops the list from scrolling while the header is drawn down.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mYDown = -1;
			if (mStatus == STATUS_RELEASE_TO_REFRESH) {
				mStatus = STATUS_REFRESHING;
				setHeaderTop(0);
				// With the header pinned at 0 and status REFRESHING, further pulls are ignored
				// until finishRefreshing.
				mListener.onRefresh();
			} else if (mStatus == STATUS_PULL_TO_REFRESH) {
				mStatus = STATUS_REFRESH_FINISHED;
				setHeaderTop(mHideHeaderHeight);
			}
			break;
		}
		// DOWN and UP are not consumed, so the list still sees taps and item clicks.
		return false;
	}

	void setHeaderTop(int top) {
		mHeaderParams.topMargin = top;
		mHeader.setLayoutParams(mHeaderParams);
		int[] description = {R.string.pull_to_refresh, R.string.release_to_refresh, R.string.refreshing};
		if (mStatus < description.length)
			((TextView)mHeader.findViewById(R.id.description)).setText(description[mStatus]);
		// Until the first finishRefreshing, the header shows the not-updated text; after that it
		// shows the stored time relative to now.
		String updatedAt = mPreferences.getString("updated_at" + mId, "");
		((TextView)mHeader.findViewById(R.id.updated_at)).setText(updatedAt.length() == 0 ? getResources().getString(R.string.not_updated_yet)
				: getResources().getString(R.string.updated_at, Global.absTimeToRelTime(updatedAt)));
	}
}
