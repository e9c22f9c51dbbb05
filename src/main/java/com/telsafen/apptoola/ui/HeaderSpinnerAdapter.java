/*
 * Fills a spinner from the string array R.array.home_sort_entries, which is loaded once in the
 * constructor. Each row is inflated from search_spinner_item or reused, and shows the entry text.
 * The row's icon is visible only for the two update-time sort entries. BaseAdapter sends drop-down
 * rows through the same getView.
 */
package com.telsafen.apptoola.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.apptoola.R;
import com.telsafen.apptoola.utils.Logcat;

import java.util.Arrays;
import java.util.List;

public class HeaderSpinnerAdapter extends BaseAdapter {

	private static final String TAG = "HeaderSpinnerAdapter";
	private Activity mContext;
	private List<String> mListData;

	public HeaderSpinnerAdapter(Activity context) {
		mContext = context;
		
		String[] array = context.getResources().getStringArray(R.array.home_sort_entries);
		// Arrays.asList gives a fixed-size list backed by the array, so entries can be read but
		// not added or removed.
		mListData = Arrays.asList(array);
		
		Logcat.Log(TAG, "Spinner total " + mListData.size());
	}

	@Override
	public int getCount() {
		return mListData != null ? mListData.size() : 0;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		View row;
		// The spinner may pass back a used row, so icon visibility has to be set on every call,
		// not only when a row is first inflated.
		if (convertView == null) {
			row = inflater.inflate(R.layout.search_spinner_item, parent, false);
		} else {
			row = convertView;
		}

		TextView text = (TextView) row.findViewById(R.id.spinner_item_text);
		ImageView icon = (ImageView) row.findViewById(R.id.spinner_item_icon);

		Logcat.Log(TAG, "getView " + position);
		if (mListData.size() > position) {
			String data = mListData.get(position);
			if (data.equalsIgnoreCase(mContext
					.getString(R.string.sort_most_recently_updated))
					|| data.equalsIgnoreCase(mContext
							.getString(R.string.sort_least_recently_updated))) {
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}

			text.setText(data);
		}

		return row;
	}

}
