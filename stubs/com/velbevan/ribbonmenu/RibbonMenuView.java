/*
 * Side menu library: a small working replacement of its menu view. It reads a menu resource's
 * items (id, title, icon) into a list that slides in from the left over the screen; a tap on an
 * item hides the menu and calls the callback with the item's id, a tap beside the list hides it.
 */
package com.velbevan.ribbonmenu;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class RibbonMenuView extends LinearLayout {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final List<int[]> menuItems = new ArrayList<int[]>();
	private ListView rbmListView;
	private iRibbonMenuCallback callback;

	public RibbonMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.rbm_menu, this, true);
		rbmListView = (ListView) findViewById(R.id.rbm_listview);
		rbmListView.setAdapter(new Adapter());
		rbmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideMenu();
				if (callback != null)
					callback.RibbonMenuItemClick(menuItems.get(position)[0]);
			}
		});
		findViewById(R.id.rbm_outside_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		setVisibility(GONE);
	}

	public void setMenuClickCallback(iRibbonMenuCallback callback) {
		this.callback = callback;
	}

	/** Reads the id, title and icon of each item of a menu resource. */
	public void setMenuItems(int menuResource) {
		menuItems.clear();
		XmlResourceParser xml = getResources().getXml(menuResource);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("item")) {
					menuItems.add(new int[] { xml.getAttributeResourceValue(ANDROID_NS, "id", 0),
							xml.getAttributeResourceValue(ANDROID_NS, "title", 0),
							xml.getAttributeResourceValue(ANDROID_NS, "icon", 0) });
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable menu resource " + menuResource, e);
		} finally {
			xml.close();
		}
		((BaseAdapter) rbmListView.getAdapter()).notifyDataSetChanged();
	}

	public boolean isMenuVisible() {
		return getVisibility() == VISIBLE;
	}

	public void showMenu() {
		setVisibility(VISIBLE);
		rbmListView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rbm_in_from_left));
	}

	public void hideMenu() {
		rbmListView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rbm_out_to_left));
		setVisibility(GONE);
	}

	public void toggleMenu() {
		if (isMenuVisible())
			hideMenu();
		else
			showMenu();
	}

	private class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return menuItems.get(position)[0];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.rbm_item, parent, false);
			int[] item = menuItems.get(position);
			((TextView) row.findViewById(R.id.rbm_item_text)).setText(item[1]);
			((ImageView) row.findViewById(R.id.rbm_item_icon)).setImageResource(item[2]);
			return row;
		}
	}
}
