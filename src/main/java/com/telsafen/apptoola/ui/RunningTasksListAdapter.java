/*
 * Lists running tasks as rows showing app name, icon and a state line, and loads icons lazily
 * through the shared ImagesHolder cache. On a cache miss, getBitmap returns the default app_icon
 * drawable and fetchIcon starts an AsyncTask. That task loads the icon through
 * PackageManagerController and stores it in the cache. If it succeeds while the list is not
 * flinging, it calls notifyDataSetChanged, so the next getView finds the icon cached. Callers set
 * the fling flag through setFlinging.
 */
package com.telsafen.apptoola.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.apptoola.R;
import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.model.ImagesHolder;
import com.telsafen.apptoola.model.RunningTasksModel;
import com.telsafen.apptoola.observer.ActivityCallback;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class RunningTasksListAdapter extends BaseAdapter {

	private static final String TAG = "RunningTasksListAdapter";

	/**
	 * These four hold the views of the row most recently bound in getView; each call overwrites
	 * them, so they carry nothing from one row to the next.
	 */
	private ImageView mThumb;
	private TextView mLabel;
	private TextView mDesc;
	private TextView mSize;

	/**
	 * While this is true, finished icon loads still fill the cache but do not trigger a list
	 * refresh.
	 */
	private boolean isFlinging = false;
	private Activity mContext;
	private List<RunningTasksModel> mListData;
	private Drawable mDefaultBitmap;
	private ImagesHolder mImagesHolder;
	private ActivityCallback mActivityCallback;

	public RunningTasksListAdapter(Activity context,
			List<RunningTasksModel> listData) {
		mContext = context;
		mListData = listData;
		mImagesHolder = ImagesHolder.getInstance();
		mDefaultBitmap = context.getResources().getDrawable(R.drawable.app_icon);
	}

	public boolean isFlinging() {
		return isFlinging;
	}

	public void setFlinging(boolean isFlinging) {
		this.isFlinging = isFlinging;
	}

	public List<RunningTasksModel> getListData() {
		return mListData;
	}

	/**
	 * This only swaps the reference; the list is redrawn once notifyDataSetChanged is called.
	 */
	public void setListData(List<RunningTasksModel> mListData) {
		this.mListData = mListData;
	}

	public ActivityCallback getActivityCallback() {
		return mActivityCallback;
	}

	public void setActivityCallback(ActivityCallback mActivityCallback) {
		this.mActivityCallback = mActivityCallback;
	}
	
	private Drawable getBitmap(String packageName) {
		Drawable image;
		if (mImagesHolder.hasImage(packageName)) {
			image = mImagesHolder.getImage(packageName);
		} else {
			// A miss returns the default drawable at once; the fetched icon appears only when a
			// later getView reads it from the cache.
			fetchIcon(packageName);
			image = mDefaultBitmap;
		}

		return image;
	}

	private void fetchIcon(final String packageName) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			boolean success = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				Drawable drawable = PackageManagerController.getAppIcon(
						mContext, packageName);

				// This runs on a background thread; a null drawable leaves success false, so
				// nothing is cached and no refresh follows.
				if (drawable != null) {
					mImagesHolder.addImage(packageName, drawable);
					success = true;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (success && !isFlinging)
					RunningTasksListAdapter.this.notifyDataSetChanged();
			}
		};

		// If the executor refuses the task, the error is printed and the row keeps the default
		// icon until a later miss on the same package calls fetchIcon again.
		try {
			task.execute();
		} catch (RejectedExecutionException re) {
			re.printStackTrace();
		}

	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	@Override
	public int getCount() {
		return mListData != null ? mListData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		View row;
		if (convertView == null) {
			row = inflater.inflate(R.layout.running_tasks_list_row, parent,
					false);
		} else {
			row = convertView;
		}

		mThumb = (ImageView) row.findViewById(R.id.drawer_list_image);
		mLabel = (TextView) row.findViewById(R.id.drawer_list_label);
		mDesc = (TextView) row.findViewById(R.id.drawer_list_date);
		mSize = (TextView) row.findViewById(R.id.drawer_list_size);

		// When position is past the end of the list, the row is returned with whatever it showed
		// before.
		if (mListData.size() > position) {
			RunningTasksModel data = mListData.get(position);

			mLabel.setText(data.getAppName());
			mThumb.setImageDrawable(getBitmap(data.getPackageName()));
			// Background services get a fixed italic label, and other tasks show their state
			// string resource. The typeface is reset on each call because rows are reused.
			if(data.isBgService()){
				mDesc.setText(mContext.getString(R.string.background_service));
				mDesc.setTypeface(null, Typeface.ITALIC);
			}else{
				mDesc.setText(data.getTaskStateResource());
				mDesc.setTypeface(null, Typeface.NORMAL);
			}
		}

		return row;
	}

}
