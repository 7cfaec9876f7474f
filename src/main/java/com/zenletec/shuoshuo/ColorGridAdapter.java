/*
 * Builds one grid cell per mood in Global.PLATES, each map holding the mood name, its ColorPair
 * and its background drawable. SimpleAdapter binds only the "img" value to the cell's image view.
 * getData hands back the same list, so callers can read a clicked cell's name and colour by
 * position.
 */
package com.zenletec.shuoshuo;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// 心情的格子：每个格子有name（plate）和color（Global.ColorPair）
public class ColorGridAdapter extends SimpleAdapter {
	ArrayList<HashMap<String, Object>> mData;

	ColorGridAdapter(Context context) {
		this(context, new ArrayList<HashMap<String, Object>>());
	}

	private ColorGridAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super(context, data, R.layout.color_item, new String[] {"img"}, new int[] {R.id.imageView});
		mData = data;
		for (String plate : Global.PLATES) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			Global.ColorPair cp = Global.getColor(plate);
			map.put("name", plate);
			map.put("color", cp);
			map.put("img", cp.bk_color);
			mData.add(map);
		}
	}

	public ArrayList<HashMap<String, Object>> getData() {
		return mData;
	}
}
