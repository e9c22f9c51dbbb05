/*
 * Adapts a caller-supplied list of strings for a spinner on top of ArrayAdapter. getView inflates
 * or reuses search_spinner_item and sets the text. It shows the icon only when the entry matches
 * one of the two update-time sort strings, ignoring case. Drop-down rows are left to ArrayAdapter,
 * which builds them from the same layout and text id but never touches the icon.
 */
package com.telsafen.apptoola.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.apptoola.R;
import com.telsafen.apptoola.utils.Logcat;

import java.util.List;

public class HeaderSpinnerAdapter2 extends ArrayAdapter<String> {

	private static final String TAG = "HeaderSpinnerAdapter";
	private Activity mContext;
	private List<String> mListData;

	public HeaderSpinnerAdapter2(Activity context, List<String> listData) {
		// ArrayAdapter uses the layout and text id given here for the rows it builds itself, such
		// as drop-down rows; the getView below inflates its own row.
		super(context, R.layout.search_spinner_item, R.id.spinner_item_text,
				listData);

		mContext = context;
		mListData = listData;

		Logcat.Log(TAG, "Spinner total " + mListData.size());
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public String getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		View row;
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
