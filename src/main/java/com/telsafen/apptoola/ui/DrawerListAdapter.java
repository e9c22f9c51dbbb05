/*
 * Feeds a list of apps whose rows show a label, an icon, a formatted timestamp, a size and SD-card
 * markers, and filters the list by a typed query. mListData keeps the full list and mTempData
 * keeps the rows shown, which the filter swaps for its matches. Icons come from the shared
 * ImagesHolder cache and load in the background on a miss, and each adapter caches whether a
 * package sits on the SD card. The mode passed as what decides whether rows also show a
 * move-to-SD-card checkbox.
 */
package com.telsafen.apptoola.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.R;
import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.model.ImagesHolder;
import com.telsafen.apptoola.model.PInfo;
import com.telsafen.apptoola.observer.ActivityCallback;
import com.telsafen.apptoola.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class DrawerListAdapter extends BaseAdapter implements Filterable {
	
	private static final String TAG = "DrawerListAdapter";
	/**
	 * The caller sets this during a fling; a finished icon load then skips the redraw.
	 */
	private boolean isFlinging = false;
	private Activity mContext;
	private List<PInfo> mListData;
	private List<PInfo> mTempData;
	/**
	 * Display mode chosen at construction, compared with BaseActivity's display constants when
	 * rows are bound.
	 */
	private int mWhat;
	private ActivityCallback mActivityCallback = null;
	private TextView mLabel;
	private TextView mDate;
	private TextView mSize;
	private ImageView mThumb;
	private ImageView mSdcard;
	private ImageView mMove2SDCard;
	private Drawable mDefaultBitmap;
	/**
	 * Maps a package name to its SD-card result, so isOnSDCard runs once per package until
	 * clearIsOnSDCardCache empties the map.
	 */
	private HashMap<String,Boolean> mSdCardCache;
	private ImagesHolder mImagesHolder;
	
	public DrawerListAdapter(Activity context, List<PInfo> listData, int what) {
				
		super();
		mContext = context;
		mListData = listData;
		mTempData = listData;
		mWhat = what;
		mSdCardCache = new HashMap<String, Boolean>();
		mImagesHolder = ImagesHolder.getInstance();
		mDefaultBitmap = context.getResources().getDrawable(R.drawable.app_icon);
	}
	
	public boolean isFlinging() {
		return isFlinging;
	}

	public void setFlinging(boolean isFlinging) {
		this.isFlinging = isFlinging;
	}
	
	public List<PInfo> getListData() {
		return mTempData;
	}

	/**
	 * Replacing the list resets both references and drops any filter result, but the SD-card cache
	 * is kept.
	 */
	public void setListData(List<PInfo> mListData) {
		this.mListData = mListData;
		mTempData = mListData;
	}

	public ActivityCallback getActivityCallback() {
		return mActivityCallback;
	}

	public void setActivityCallback(ActivityCallback mActivityCallback) {
		this.mActivityCallback = mActivityCallback;
	}
	
	private Boolean getIsONSDCard(String packageName){
		Boolean result = null;
		
		// A hit returns the stored answer even if the app has moved since then; a miss asks
		// PackageManagerController.isOnSDCard once and stores the answer.
		if (mSdCardCache.containsKey(packageName)){
			result = mSdCardCache.get(packageName);				
		} else{		
			boolean cardExists = PackageManagerController.isOnSDCard(mContext,packageName);
			mSdCardCache.put(packageName, cardExists);
			result = cardExists;
		}
		
		return result;
	}
	
	/**
	 * Call this after apps move to or from the SD card, so the next binds ask again.
	 */
	public void clearIsOnSDCardCache(){
		if (mSdCardCache != null){
			mSdCardCache.clear();
		}
	}

	private Drawable getBitmap(String packageName){
		Drawable image = null;
				
		if (mImagesHolder.hasImage(packageName)){
			image = mImagesHolder.getImage(packageName);
		}else{		
			image = mDefaultBitmap;
			fetchIcon(packageName);
		}
		return image;
	}
		
	private void fetchIcon(final String packageName){
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			boolean success = false;
			
        	@Override
			protected void onPreExecute() {
				super.onPreExecute();				
			}
        	
			@Override
			protected Void doInBackground(Void... params) {
				Drawable d = PackageManagerController.getAppIcon(mContext,packageName);
				if (d != null){
					mImagesHolder.addImage(packageName,d);
					success = true;
				}								
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This runs on the main thread after the icon was added to the holder; only a
				// successful load outside a fling triggers a redraw.
				if (success && !isFlinging){
					notifyDataSetChanged();
				}				
			}
		};
		
		// A rejected execution is printed and then ignored, and the default icon stays until a
		// later bind retries the load.
		try{
			task.execute();
		} catch(RejectedExecutionException re){
			re.printStackTrace();
		}
	}

	public void onDestroy(){
		Log.d(TAG,"onDestroy");
	}
	
	@Override
	public int getCount() {
		return (mTempData != null)?mTempData.size():0;
	}

	@Override
	public Object getItem(int pos) {		
		return mTempData.get(pos);
	}

	@Override
	public long getItemId(int id) {		
		// Positions double as ids, so a row's id changes when filtering moves it.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			
		View row = convertView;
		
		if (row == null ){
			LayoutInflater inflater = mContext.getLayoutInflater();
			row = inflater.inflate(R.layout.drawer_list_row, parent, false);
			
		} 
		
		mThumb = (ImageView) row.findViewById(R.id.drawer_list_image);
		mLabel = (TextView) row.findViewById(R.id.drawer_list_label);
		mSdcard = (ImageView) row.findViewById(R.id.drawer_list_sdcard);
		mDate = (TextView) row.findViewById(R.id.drawer_list_date);
		mSize = (TextView) row.findViewById(R.id.drawer_list_size);
		mMove2SDCard = (ImageView) row.findViewById(R.id.drawer_list_move_to_sdcard);
	
		// A position past the shown list leaves the recycled row as it was.
		if (mTempData.size() > position){
			
			PInfo data = mTempData.get(position);
			mLabel.setText(data.getAppName());
			mThumb.setImageDrawable(getBitmap(data.getPackageName()));
			// The timestamp is read as milliseconds to build a Date, which Utils then formats.
			mDate.setText(Utils.getFormattedTimeString(mContext,new Date(data.getTimestamp())));
			if (data.hasAppSize()){
				mSize.setText(data.getAppSizeFormatted());			
			}else{			
				// The size is cleared explicitly, because a recycled row would otherwise keep
				// another app's size.
				mSize.setText("");
			}
					
			Boolean isSdCard = getIsONSDCard(data.getPackageName());
			
			if (isSdCard != null && isSdCard){
				mSdcard.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the marker's space, so the row layout does not shift.
				mSdcard.setVisibility(View.INVISIBLE);
			}
			
			// Only this list mode shows the move-to-SD-card checkbox
			if (mWhat == BaseActivity.DISPLAY_STORAGE_MANAGER){		
				if (!data.canBeMoved2SDCard()){
					mMove2SDCard.setVisibility(View.INVISIBLE);		
				}else{			
									
					if (isSdCard != null && isSdCard){			
						mMove2SDCard.setImageResource(R.drawable.checkbox_on_bg);    		
					}else{
						mMove2SDCard.setImageResource(R.drawable.checkbox_off_bg);
					}					
					// In this mode the SD-card marker shows for every movable app and overrides
					// the hidden state set above; for example, a movable app on internal storage
					// gets an unchecked box and a visible marker.
					mSdcard.setVisibility(View.VISIBLE);
					mMove2SDCard.setVisibility(View.VISIBLE);
				}
			}else{
				// Other modes hide the checkbox, which also clears it from recycled rows.
				mMove2SDCard.setVisibility(View.INVISIBLE);
			}
		}		
		
		return row;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {

				// This runs on the main thread; the shown rows become the list of matches, or the
				// full list itself for an empty query.
				mTempData = (List<PInfo>) results.values;

				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();

				List<PInfo> FilteredArrList = new ArrayList<PInfo>();

				// This is reached only when the full list is null, and it is then rebuilt from the
				// shown rows.
				if (mListData == null) {
					mListData = new ArrayList<PInfo>(mTempData);
				}

				/********
				 * 
				 * If constraint(CharSequence that is received) is null returns
				 * the mListData(Original) values else does the Filtering and
				 * returns FilteredArrList(Filtered)
				 * 
				 ********/
				if (constraint == null || constraint.length() == 0) {

					// set the Original result to return
					results.count = mListData.size();
					results.values = mListData;
				} else {
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < mListData.size(); i++) {

						PInfo data = mListData.get(i);

						// Lower-casing both sides makes this a case-insensitive substring test on
						// the item's string form; for example, the query "MAP" matches an item
						// whose string is "City Map".
						if (data.toString().toLowerCase().contains(constraint.toString())) {

							FilteredArrList.add(data);
						}
					}

					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}
				return results;
			}
		};
		return filter;
	}
}
