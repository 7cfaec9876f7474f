/*
 * Feed list adapter. SimpleAdapter fills the text fields from each row map, then getView restyles
 * the row from the map's "plate", "user_id", "is_loved" and "is_hated" entries. Clicks on the love
 * and hate icons go through one shared listener, which reads the row position from the icon's tag
 * and reports which of the two was hit.
 */
package com.zenletec.shuoshuo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

// 说说列表：按心情上色，显示头像和是否赞过、踩过，点心时回调
public class ContentListViewAdapter extends SimpleAdapter {
	public interface onListButtonClickedListener {
		public void onListButtonClick(ContentListViewAdapter adapter, int position, View v, boolean isLove);
	}

	Context mContext;
	List<? extends Map<String, ?>> mData;
	onListButtonClickedListener mListener;

	public ContentListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mData = data;
	}

	public void setOnHeartClickedListener(onListButtonClickedListener listener) {
		mListener = listener;
	}

	/**
	 * One instance serves both icons of every row. The position comes from the Integer tag that
	 * getView sets.
	 */
	View.OnClickListener mHeartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null)
				mListener.onListButtonClick(ContentListViewAdapter.this, (Integer)v.getTag(), v, v.getId() == R.id.imageLove);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// mData is the same list given to super, so position points at the row that super.getView
		// has just bound.
		Map<String, ?> map = mData.get(position);
		Global.ColorPair cp = Global.getColor((String)map.get("plate"));
		view.setBackgroundResource(cp.bk_color);
		((TextView)view.findViewById(R.id.textContent)).setTextColor(mContext.getResources().getColorStateList(cp.text_color));
		((ImageView)view.findViewById(R.id.imageHead)).setImageBitmap(Global.getHead((String)map.get("user_id")));

		ImageView love = (ImageView)view.findViewById(R.id.imageLove);
		love.setImageResource(Boolean.TRUE.equals(map.get("is_loved")) ? R.drawable.heart_2 : R.drawable.heart_1);
		// The tag is set again on every bind because recycled views move between positions.
		love.setTag(position);
		love.setOnClickListener(mHeartClickListener);
		ImageView hate = (ImageView)view.findViewById(R.id.imageHate);
		hate.setImageResource(Boolean.TRUE.equals(map.get("is_hated")) ? R.drawable.hate_2 : R.drawable.hate_1);
		hate.setTag(position);
		hate.setOnClickListener(mHeartClickListener);
		return view;
	}
}
