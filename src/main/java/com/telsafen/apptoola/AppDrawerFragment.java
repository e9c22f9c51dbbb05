/*
 * Runs the app drawer screen, which shows the launchable apps in a grid and can switch to list
 * screens for the storage manager, the task manager and the uninstaller. One shared
 * ApplicationModel is loaded from saved state and holds the package list and the sort method;
 * background tasks rebuild it, sort it and save it, and the UI then refreshes from it.
 * mCurrentMode records which screen is showing. Search, refresh and storage stats use it to pick
 * the grid adapter, the list adapter or the tasks adapter. onCreateView only looks up the views.
 * initialiseView then attaches adapters and listeners, so it must run after the view exists and
 * before anything touches mGridAdapter.
 */
package com.telsafen.apptoola;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.controller.PreferencesHelper;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.model.PInfo;
import com.telsafen.apptoola.model.RunningTasksModel;
import com.telsafen.apptoola.model.SessionModel;
import com.telsafen.apptoola.observer.ActivityCallback;
import com.telsafen.apptoola.observer.IAppProgressCallback;
import com.telsafen.apptoola.ui.DrawerGridAdapter;
import com.telsafen.apptoola.ui.DrawerListAdapter;
import com.telsafen.apptoola.ui.HeaderSpinnerAdapter;
import com.telsafen.apptoola.ui.RunningTasksListAdapter;
import com.telsafen.apptoola.utils.Logcat;
import com.telsafen.apptoola.utils.UsageTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppDrawerFragment extends BaseFragment {
	
	/** Constants */
	private static final String TAG = "AppDrawerFragment";
	
	/** Interface reference */
	private ActivityCallback mActivityCallback;
	
	/** Preferences */
	private ApplicationModel mAppModel;
	
	/**
	 * Counts background list builds since downloadApplicationList last reset it. downloadAppsInfo
	 * runs only while this is at most 2, so one reset allows at most three builds.
	 */
	private int mDownloadCounter = 0;
	/**
	 * Holds the screen currently shown, as one of the BaseActivity DISPLAY_ constants. It stays 0
	 * until initialiseView or a display method sets it.
	 */
	private int mCurrentMode = 0;
	/**
	 * Package last tapped in the storage manager or uninstaller list. The next onResume checks it
	 * once and then clears it.
	 */
	private String mPackageSelected;
	
	/** Adapters */
	private DrawerGridAdapter mGridAdapter;
	/**
	 * Adapter for the storage manager and uninstaller lists. It is null until one of those screens
	 * has been shown, so every use outside the list screens is null-checked.
	 */
	private DrawerListAdapter mListAdapter;
	/**
	 * Adapter for the running tasks list. It is null until the task manager has been shown, and
	 * refreshRunningTasks does nothing while it is null.
	 */
	private RunningTasksListAdapter mTasksAdapter;
	
	/** Layouts */
	private GridView mGridview;
	private ListView mListview;
	private LinearLayout mAdLayout;
	private LinearLayout mInternalLayout;
	private LinearLayout mSearchLayout;
	private LinearLayout mHeaderLayout;
	private LinearLayout mHeaderBtn;
	private LinearLayout mSearchBtn;
	private LinearLayout mHelpBtn;
	private LinearLayout mSearchCloseBtn;
		
	/** TextViews */
	private TextView mHeaderText;
	private TextView mInternalUsed;
	private TextView mInternalFree;
	private TextView mStorageTitle;
	
	/** Tabs */
	private Button mTabAll;
	private Button mTabRecent;
	
	/** EditText */
	private EditText mSearchField;
	
	/** ProgressBar */
	private ProgressBar mProgressBar;
	
	/** Spinner */
	private Spinner mSearchSpinner;
	
	/** Buttons */
	private LinearLayout mBtnKillTasks;

	public AppDrawerFragment() {
	}
	
	/**
	 * Every use of this callback is null-checked, so if it is never set, header, search and
	 * notification events are simply dropped.
	 */
	public void setActivityCallback( ActivityCallback callback ) {
		mActivityCallback = callback;
	}
	
	/**
	 * Only loads the saved model and looks up views. No adapter or listener is attached here;
	 * initialiseView does that later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logcat.Log(TAG, "onCreateView");
		// This model instance is shared with the background tasks below. sortOnBackground,
		// refreshFragmentContent and updateToPremiumStatus replace it wholesale by reloading it
		// from saved state.
		mAppModel = BaseActivity.getSavedApplicationModel(getActivity());
			
		/** Infate view */
		View root = inflater.inflate(R.layout.app_drawer_fragment, container, false);
		
		/** Get layout references */
		mGridview = (GridView)root.findViewById(R.id.app_drawer_gridview);
		mListview = (ListView)root.findViewById(R.id.app_drawer_listview);
		
		mHeaderBtn = (LinearLayout)root.findViewById(R.id.header_menu_btn);
		mSearchBtn = (LinearLayout)root.findViewById(R.id.header_search_btn);
		mHelpBtn = (LinearLayout)root.findViewById(R.id.header_help_btn);
		mSearchField = (EditText)root.findViewById(R.id.header_search_edittext);
		mHeaderText = (TextView)root.findViewById(R.id.header_title);
		mSearchSpinner = (Spinner)root.findViewById(R.id.header_spinner);
		
		mProgressBar = (ProgressBar)root.findViewById(R.id.app_drawer_progress_bar);
		
		mInternalLayout = (LinearLayout)root.findViewById(R.id.internal_layout);
		mInternalUsed = (TextView)root.findViewById(R.id.internal_text_used);
		mInternalFree = (TextView)root.findViewById(R.id.internal_text_free);
		
		mSearchLayout = (LinearLayout)root.findViewById(R.id.header_search);
		mHeaderLayout = (LinearLayout)root.findViewById(R.id.header_main);
		mSearchCloseBtn = (LinearLayout)root.findViewById(R.id.header_close_search_btn);
		
		mStorageTitle = (TextView)root.findViewById(R.id.storage_title);
		
		/** Tab Layout */
		mTabAll = (Button)root.findViewById(R.id.app_drawer_tab_all);
		mTabRecent = (Button)root.findViewById(R.id.app_drawer_tab_recent);
		
		/** Ad Layout */
		mAdLayout = (LinearLayout)root.findViewById(R.id.ad_layout);
		
		/** Task Manager */
		mBtnKillTasks = (LinearLayout)root.findViewById(R.id.btn_kill_all_tasks);	
					
		return root;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Each adapter is released only if it was ever created, since the list and task adapters
		// exist only after their screens were shown.
		if( mGridAdapter != null )
			mGridAdapter.onDestroy();
		
		if( mListAdapter != null )
			mListAdapter.onDestroy();
		
		if( mTasksAdapter != null )
			mTasksAdapter.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Pairs with the onNotificationStarted(1) sent when a storage manager or uninstaller row
		// is tapped, so returning from that screen ends the notification.
		if( mActivityCallback != null )
			mActivityCallback.onNotificationFinished(1);
		
		checkPackageStillInstalled();
		
		// The running task list is queried again on every resume, since processes may have stopped
		// while the fragment was hidden.
		if( mCurrentMode == BaseActivity.DISPLAY_TASK_MANAGER )
			refreshRunningTasks();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logcat.Log(TAG, "onActivityResult: requestCode " + requestCode + " Result Code " + resultCode );
		
		// When the app management request returns, the list adapter's cached on-SD-card results
		// are dropped and the rows are rebound so they are recomputed; the ad banner is also
		// rebuilt.
		if( requestCode == BaseActivity.ACTION_MANAGE_APP ) {
			
			if( mListAdapter != null ) {
				mListAdapter.clearIsOnSDCardCache();
				mListAdapter.notifyDataSetChanged();
			}
			addAppAdBanner(mAdLayout, BaseActivity.isUserPremium(getActivity()), getActivity(), false);
		}
	}
	
	/**
	 * Runs on resume after a row was tapped. It refreshes the storage numbers and, if the tapped
	 * package is no longer installed, refreshes the lists from the model. mPackageSelected is
	 * cleared in every case, so later resumes skip this check.
	 */
	private void checkPackageStillInstalled() {
		if( mPackageSelected != null ) {
		
			refreshStorageStats();
			
			boolean isInstalled = PackageManagerController.isInstalled(getActivity(), mPackageSelected);
			
			if( !isInstalled ) {
				Logcat.Log(TAG, "package has been removed " + mPackageSelected );	
				onRefreshListContent();
			}	
		}
		mPackageSelected = null;
	}
	
	public void showProgressBar( boolean show ) {
		// The null guard makes calls that arrive before onCreateView do nothing.
		if( mProgressBar != null ) {
			if( show ) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sizes of zero or less are ignored, and so are package names the model does not contain. Each
	 * positive size updates the matching entry and saves the whole model.
	 */
	public void onSizeReturned( String packageName, long size ) {
		//update to this entry
		if( size > 0 ) {
			PInfo info = mAppModel.getPackage(packageName);
			if( info != null ) {
				info.setAppSize(size);
				BaseActivity.saveApplicationModel(getActivity(), mAppModel);
			} 
		}
	}
	
	/**
	 * Returns true only when the back press closed the search bar; otherwise the caller handles
	 * back itself.
	 */
	public boolean handleOnBackKeyPressed() {
		boolean handled = false;
		if( mSearchLayout.getVisibility() == View.VISIBLE ) {
			stopSearch();
			handled = true;
		}
		return handled;
	}

	private void setHeaderTitle( String title ) {
		mHeaderText.setText(title);
	}
	
	public void downloadApplicationList() {
		// Resetting the counter here gives every explicit request a fresh budget of three builds.
		mDownloadCounter = 0;
		downloadAppsInfo(false);
	}
	
	/**
	 * isInitialised decides what follows the build: true re-runs initialiseView and false
	 * refreshes the current screen. initialiseView calls back here with true while the model has
	 * ten or fewer packages, so the two can loop. The counter bounds that loop: calls seen at 0, 1
	 * and 2 each run a build and raise it to 3, and the fourth call does nothing.
	 */
	private void downloadAppsInfo( final boolean isInitialised ) {	
		if( mDownloadCounter <= 2 )  {
		
			// The package scan reports text progress from the background thread, so each update is
			// posted to the UI thread before it touches the progress dialog.
			final IAppProgressCallback callback = new IAppProgressCallback() {

				@Override
				public void onProgress(final String update) {
					Logcat.Log(TAG, "onProgress: " + update );
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							updateProgressDialog(update);
							return;
						}
					});
				}

				@Override
				public void onProgress(int total, int progress) {
					
				}
			};
			
			// The counter is raised before the task starts, so calls that overlap still count
			// against the limit.
			mDownloadCounter++;
			
			AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>() {
				protected void onPreExecute() {
					super.onPreExecute();
					showProgressDialog(getActivity(), getString(R.string.building_apps_list), getString(R.string.please_wait), false);
				};

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread and writes into the shared mAppModel. The package
					// list is replaced, sorted with the stored sort method and saved before
					// onPostExecute refreshes any view.
					List<PInfo> pinfo = PackageManagerController.getPackages(getActivity(), callback);
					mAppModel.setPackageInfoList(pinfo);
					mAppModel.sortApplications();
					BaseActivity.saveApplicationModel(getActivity(), mAppModel);
					return null;
				}

				@Override
				protected void onProgressUpdate(String... values) {
					
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					dismissProgressDialog();
					// The dialog is dismissed before either follow-up, so a repeated
					// initialiseView that starts another build can show a new dialog.
					if( isInitialised ) {
						initialiseView();	
					} else {
						refreshFragmentContent();		
					}
				}
			};
			task.execute();
		} 
	}
	
	public void initialiseView() {
		
		/** Check if we can use differents backgrounds because of different android versions */
		if( Build.VERSION.SDK_INT <= 10 ) {
			mSearchSpinner.setBackgroundResource(android.R.drawable.btn_default);
			mSearchField.setBackgroundResource(R.drawable.search_holo_light_selector);
		}
				
		// The activity is put in the shared static context before sortApplications runs below.
		BaseActivity.mContext = getActivity();
		
		int sortMethod = mAppModel.getSortMethod();
		// A stored sort of 0 means none was chosen yet. Name ascending is stored and saved as the
		// default, so getSortingIndex finds a matching spinner entry.
		if( sortMethod == 0 ) {
			mAppModel.setSortMethod(BaseActivity.SORT_NAME_ASC);
			BaseActivity.saveApplicationModel(getActivity(), mAppModel);
		}
		
		mAppModel.sortApplications();
		
		// The screen always starts in home mode with the All tab selected. The branch below builds
		// the UI only when the model lists more than ten packages; otherwise the else branch
		// rebuilds the list in the background and comes back here.
		mCurrentMode = BaseActivity.DISPLAY_HOME;
		mTabAll.setSelected(true);
		
		/** Check if there are packages to display */
		if( mAppModel.hasPackageListInfo() && mAppModel.getPackageInfoList().size() > 10 ) {
				
			/** set grid adapter */
			List<PInfo> pinfo = mAppModel.getLaunchablePackageList(getActivity());
			mGridAdapter = new DrawerGridAdapter(getActivity(), pinfo );
			mGridview.setAdapter(mGridAdapter);
			// A grid view keeps only one scroll listener, so the anonymous listener set below
			// replaces this one.
			mGridview.setOnScrollListener(this);
			mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
					
					Logcat.Log(TAG, "grid position clicked " + position );
					
					// The position is checked against the adapter's current data, which a search
					// filter may have shrunk.
					if( mGridAdapter.getListData().size() > position ) {
						
						PInfo app = mGridAdapter.getListData().get(position);
						
						// A null launch intent and an ActivityNotFoundException both lead to the
						// same error toast.
						Intent intent = PackageManagerController.getAppIntent(getActivity(), app.getPackageName());	
						if( intent != null ) {
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								showToastMessage(getActivity(), getString(R.string.app_launch_error), Toast.LENGTH_SHORT);	
							}
						} else {
							showToastMessage(getActivity(), getString(R.string.app_launch_error), Toast.LENGTH_SHORT);	
						}
						
						if( isSearchVisible() )
							hideKeyboard(getActivity(), mSearchField);	
					}
				} 
			});
			
			mGridview.setOnScrollListener(new AbsListView.OnScrollListener(){
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The adapter is told when a fling starts. When scrolling goes idle, the flag
					// is cleared and notifyDataSetChanged rebinds the visible cells.
					switch (scrollState) {
						// when the list view starts scrolling, we reset the flags
					
		                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		                	mGridAdapter.setFlinging(false);
		                	mGridAdapter.notifyDataSetChanged();
		                break;
		                	
		                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		                	mGridAdapter.setFlinging(false);
		                break;

		                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		                	mGridAdapter.setFlinging(true);
		                break;
	            	}
				}			
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				}
				
			});
				
			mSearchSpinner.setAdapter(new HeaderSpinnerAdapter(getActivity()));
			// The spinner starts on the stored sort, so an initial selection callback finds the
			// same sort id and does not re-sort.
			mSearchSpinner.setSelection(getSortingIndex());
			mSearchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parentView, View v,int position, long id) {
					
					// The trimmed label text is what onSortSelectionChanged matches against the
					// sort strings.
					String selection = mSearchSpinner.getSelectedItem().toString().trim();
					Logcat.Log(TAG, "Selection: " + selection);
					onSortSelectionChanged(selection);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
					
				}	
			});
			
			mHeaderBtn.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if( mActivityCallback != null )
						mActivityCallback.onHeaderPressed();
				}
			});
			
			mSearchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSearch();
				}
			});
			
			mSearchCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopSearch();
				}
			});
			
			mTabAll.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// A tab click acts only when it switches tabs; tapping the selected tab again
					// does nothing.
					if( !mTabAll.isSelected() ) {
						updateGridAdapter(false);
						mTabAll.setSelected(true);
						mTabRecent.setSelected(false);
					}
				}
			});
			
			mTabRecent.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {	
					if( !mTabRecent.isSelected() ) {
						updateGridAdapter(true);
						mTabRecent.setSelected(true);
						mTabAll.setSelected(false);
					}
				}
			});
			
			mBtnKillTasks.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					// Premium users kill every listed package except this app's own, matched by
					// the package_name string, and the list is then queried again. Other users are
					// sent to the upgrade screen instead.
					if( BaseActivity.isUserPremium(getActivity()) ) {
						if( mTasksAdapter != null ) {	
							List<RunningTasksModel> listTask = mTasksAdapter.getListData();
							for( RunningTasksModel task : listTask ) {
								if( !task.getPackageName().equals(getActivity().getString(R.string.package_name))) {
									killPackage(getActivity(), task.getPackageName());
								}
							}
							refreshRunningTasks();
						}
					} else {
						showActivity(getActivity(), UpgradePremiumActivity.class, null);
						refreshRunningTasks();
					}
				}
			});
			
			// The saved default screen decides the start view. Home only shows a tip; any other
			// value is mapped to a menu id and opened through updateFragment.
			int displayScreen = PreferencesHelper.getDefaultScreen(getActivity());
			Logcat.Log(TAG, "display screen " + displayScreen );
			
			if( displayScreen == BaseActivity.DISPLAY_HOME ) {
				showToastMessage(getActivity(), getString(R.string.tip_toast_home), Toast.LENGTH_SHORT);
			} else {
				//For any other case, update fragment
				updateFragment(getMenuItemId(displayScreen));
			}
			
			addAppAdBanner(mAdLayout, BaseActivity.isUserPremium(getActivity()), getActivity(), false);
			
		} else {
			// Too few packages in the model: build the list in the background, and initialiseView
			// runs again when it finishes.
			downloadAppsInfo(true);
		}
	
	}
	
	/**
	 * The Recent tab hides search and sorting, and the All tab shows them. The grid is emptied and
	 * the progress bar is shown at once, an open search is closed, and the new data is loaded in
	 * the background.
	 */
	private void updateGridAdapter(final boolean recent) {
		Logcat.Log(TAG, "updateGridAdapter with recent " + recent );
		
		if( recent ) {
			mSearchBtn.setVisibility(View.GONE);
			mSearchSpinner.setVisibility(View.GONE);
		} else {
			mSearchBtn.setVisibility(View.VISIBLE);
			mSearchSpinner.setVisibility(View.VISIBLE);
		}
		
		// Without a package list only the button visibility changes, and the grid keeps its
		// contents.
		if( mAppModel.hasPackageListInfo() ) {
			showProgressBar(true);
			mGridAdapter.setListData(new ArrayList<PInfo>());
			mGridAdapter.notifyDataSetChanged();
			if( isSearchVisible() )
				stopSearch();
			
			AsyncTask<Void, Void, List<PInfo>> task = new AsyncTask<Void, Void, List<PInfo>>() {

				@Override
				protected List<PInfo> doInBackground(Void... params) {
					List<PInfo> result = mAppModel.getLaunchablePackageList(getActivity());
					if( recent )
						result = PackageManagerController.getRecentTasks(getActivity(), result, BaseActivity.RETURN_RECENT_APPS);
					return result;
				}

				@Override
				protected void onPostExecute(List<PInfo> result) {
					super.onPostExecute(result);
					// A null result leaves the grid empty, but the progress bar is hidden either
					// way.
					if( result != null ) {
						mGridAdapter.setListData(result);
						mGridAdapter.notifyDataSetChanged();
					}
				
					showProgressBar(false);
				}
			};
			
			task.execute();
		}
	}
	
	public boolean isSearchVisible() {
		return (mSearchLayout.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * The text is cleared before the watcher is added, so clearing it does not trigger a filter.
	 * stopSearch removes the watcher again.
	 */
	public void startSearch() {
		mHeaderLayout.setVisibility(View.GONE);
		mSearchLayout.setVisibility(View.VISIBLE);	
		mSearchField.requestFocus();
		mSearchField.setText("");
		mSearchField.addTextChangedListener(mFilterTextWatcher);
		showKeyboard(getActivity());
		
		if( mActivityCallback != null )
			mActivityCallback.onSearchStarted();
	}
	
	public void stopSearch() {
		// Filtering with an empty string brings back the full data before the bar is hidden.
		// Outside home mode the list adapter is used, if one exists.
		if( mCurrentMode == BaseActivity.DISPLAY_HOME ) {
			mGridAdapter.getFilter().filter("");
		} else if( mListAdapter != null ) {
			mListAdapter.getFilter().filter("");
		}
		mSearchField.removeTextChangedListener(mFilterTextWatcher);
		hideKeyboard(getActivity(), mSearchField);
		mSearchLayout.setVisibility(View.GONE);
		mHeaderLayout.setVisibility(View.VISIBLE);
	}
	
	/** 
	 * Search Edittext 
	 */
	private TextWatcher mFilterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// Each text change filters the adapter for the current mode: the grid in home mode,
			// and the list adapter otherwise.
			if( mCurrentMode == BaseActivity.DISPLAY_HOME ) {
				mGridAdapter.getFilter().filter(s.toString());
			} else if( mListAdapter != null ) {
				mListAdapter.getFilter().filter(s.toString());
			}
		}
	};
	
	private void onSortSelectionChanged( String selection ) {
		
		// Falls back to SORT_NAME_ASC when the spinner text matches none of the sort strings.
		// Matching is case-insensitive against localised strings, so the spinner entries must use
		// the same text.
		int sortId = BaseActivity.SORT_NAME_ASC;
		
		if( selection.equalsIgnoreCase(getString(R.string.sort_name_ascending)) ) {
			sortId = BaseActivity.SORT_NAME_ASC;
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_name_descending)) ) {
			sortId = BaseActivity.SORT_NAME_DESC;
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_size_ascending)) ) {
			sortId = BaseActivity.SORT_SIZE_LOW_TO_HIGH;
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_size_descending)) ) {
			sortId = BaseActivity.SORT_SIZE_HIGH_TO_LOW;
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_newest_apps)) ) {
			sortId = BaseActivity.SORT_NEWER_APPS;
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_oldest_apps)) ) {
			sortId = BaseActivity.SORT_OLDER_APPS;
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_installed_sd_ascending)) ) {
			sortId = BaseActivity.SORT_INSTALLED_SD_ASC;
			BaseActivity.mContext = getActivity();
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_installed_sd_descending)) ) {
			sortId = BaseActivity.SORT_INSTALLED_SD_DESC;
			BaseActivity.mContext = getActivity();
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_most_recently_updated)) ) {
			sortId = BaseActivity.SORT_MOST_RECENTLY_UPDATED;
		} else if( selection.equalsIgnoreCase(getString(R.string.sort_least_recently_updated)) ) {
			sortId = BaseActivity.SORT_LEAST_RECENTLY_UPDATED;
		}
		
		// Nothing is re-sorted when the choice matches the stored sort, but the tracking event
		// below still fires.
		if( mAppModel.getSortMethod() != sortId ) {
			
			boolean isPremium = BaseActivity.isUserPremium(getActivity());
			
			// The two update-date sorts need premium. Non-premium users are sent to the upgrade
			// screen, the spinner goes back to the stored sort, and the method returns without
			// tracking.
			if( (sortId == BaseActivity.SORT_MOST_RECENTLY_UPDATED || sortId == BaseActivity.SORT_LEAST_RECENTLY_UPDATED) && !isPremium ) {
				showActivity(getActivity(), UpgradePremiumActivity.class, null);
				//get current sorting option and set the selection
				mSearchSpinner.setSelection(getSortingIndex());
				return;
			} else {
				// Premium users and every other sort get the background sort, and the ad banner is
				// then rebuilt.
				sortOnBackground(sortId);
				addAppAdBanner(mAdLayout, BaseActivity.isUserPremium(getActivity()), getActivity(), false);
			}
		}
		
		UsageTracker.getInstance(getActivity()).trackEvent("AppDrawer", "onSortChanged", selection, 0);
	}
	
	/**
	 * Reloads the model from saved state rather than using the one in memory, then sets the new
	 * sort, sorts and saves in the background. Any exception from sorting or saving is printed and
	 * swallowed, so onPostExecute still hides the progress bar and refreshes the lists.
	 */
	private void sortOnBackground( final int sortId ) {
		
		showProgressBar(true);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			protected void onPreExecute() {
				super.onPreExecute();
			};

			@Override
			protected Void doInBackground(Void... params) {
				mAppModel = BaseActivity.getSavedApplicationModel(getActivity());
				mAppModel.setSortMethod(sortId);
				
				try {
					mAppModel.sortApplications();
					BaseActivity.saveApplicationModel(getActivity(), mAppModel);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				showProgressBar(false);
				onRefreshListContent();
			}
		};
		
		task.execute();
	}
	
	private void onRefreshListContent() {
		Logcat.Log(TAG, "onRefreshListContent" );
		// Home mode refreshes the grid. The uninstaller and storage manager refresh both the list
		// and the grid, so the grid is current when the user goes back to home. Task manager mode
		// matches no case, so nothing is refreshed.
		switch( mCurrentMode ) {
		case BaseActivity.DISPLAY_HOME:
			mGridAdapter.setListData(mAppModel.getLaunchablePackageList(getActivity()));
			mGridAdapter.notifyDataSetChanged();
		break;
		
		case BaseActivity.DISPLAY_UNINSTALLER:
			mListAdapter.setListData(mAppModel.getUninstalablePackageList(getActivity()));
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.setListData(mAppModel.getLaunchablePackageList(getActivity()));
			mGridAdapter.notifyDataSetChanged();
		break;
		case BaseActivity.DISPLAY_STORAGE_MANAGER:
			mListAdapter.setListData(mAppModel.getUninstalablePackageList(getActivity()));
			mListAdapter.notifyDataSetChanged();
			mGridAdapter.setListData(mAppModel.getLaunchablePackageList(getActivity()));
			mGridAdapter.notifyDataSetChanged();
		break;
		}
		
		// Always dismisses the progress dialog, which also ends the one shown by downloadAppsInfo
		// when the refresh comes through refreshFragmentContent.
		dismissProgressDialog();		
	}
	
	/**
	 * Maps the stored sort to its label, then finds that label's position in home_sort_entries,
	 * ignoring case. For example, SORT_SIZE_HIGH_TO_LOW maps to sort_size_descending; if that is
	 * the fourth entry, the result is 3. An unknown sort, or a label not in the array, gives 0.
	 */
	private int getSortingIndex() {
	
		int sortMethod = mAppModel.getSortMethod();

		String selection = "";
		
		switch( sortMethod ) {
		case BaseActivity.SORT_NAME_ASC:
			selection = getString(R.string.sort_name_ascending);
		break;
		
		case BaseActivity.SORT_NAME_DESC:
			selection = getString(R.string.sort_name_descending);
		break;
		
		case BaseActivity.SORT_SIZE_LOW_TO_HIGH:
			selection = getString(R.string.sort_size_ascending);
		break;
		
		case BaseActivity.SORT_SIZE_HIGH_TO_LOW:
			selection = getString(R.string.sort_size_descending);
		break;
		
		case BaseActivity.SORT_NEWER_APPS:
			selection = getString(R.string.sort_newest_apps);
		break;
		
		case BaseActivity.SORT_OLDER_APPS:
			selection = getString(R.string.sort_oldest_apps);
		break;
		
		case BaseActivity.SORT_INSTALLED_SD_ASC:
			selection = getString(R.string.sort_installed_sd_ascending);
		break;
		
		case BaseActivity.SORT_INSTALLED_SD_DESC:
			selection = getString(R.string.sort_installed_sd_descending);
		break;
		
		case BaseActivity.SORT_MOST_RECENTLY_UPDATED:
			selection = getString(R.string.sort_most_recently_updated);
		break;
		
		case BaseActivity.SORT_LEAST_RECENTLY_UPDATED:
			selection = getString(R.string.sort_least_recently_updated);
		break;
		}
		
		List<String> list = Arrays.asList(getResources().getStringArray(R.array.home_sort_entries));
		
		int i = 0;
		for( i = 0; i < list.size(); i++ ) {
			if( list.get(i).equalsIgnoreCase(selection) ) 
				return i;
		}
		
		return 0;
	}
	
	private void displayListView( final int what ) {
		
		// Does nothing when the requested mode is already showing, so selecting a list screen
		// again keeps its adapter and scroll position. Otherwise the header controls are reset, a
		// new adapter is built and a click handler bound to this mode is installed.
		if( mCurrentMode != what ) {
			Logcat.Log(TAG, "display Listview " + what );
			mBtnKillTasks.setVisibility(View.GONE);		
			
			mSearchBtn.setVisibility(View.VISIBLE);
			mSearchSpinner.setVisibility(View.VISIBLE);
			
			mCurrentMode = what;
			
			/** hide tabs */
			hideViewById(getView(), R.id.app_drawer_tabs_layout);
			
			refreshStorageStats();
			
			mInternalLayout.setVisibility(View.VISIBLE);
			List<PInfo> listData = new ArrayList<PInfo>();
			// The list stays empty when the model has no package list.
			if( mAppModel.hasPackageListInfo() ) {
				listData = mAppModel.getUninstalablePackageList(getActivity());
			}
			
			// Sorts by PInfo's natural ordering, not by the sort method stored in the model.
			Collections.sort(listData);
			
			// The task manager shows the kill button and help. The spinner is made invisible,
			// which keeps its space, while the search button is removed.
			if( what == BaseActivity.DISPLAY_TASK_MANAGER ) {		
				mBtnKillTasks.setVisibility(View.VISIBLE);
				mSearchSpinner.setVisibility(View.INVISIBLE);
				mSearchBtn.setVisibility(View.GONE);
				mHelpBtn.setVisibility(View.VISIBLE);
				
				mHelpBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showYesNoDialog(getActivity(), BaseActivity.DIALOG_HELP_TASK_MANAGER, 
								getString(R.string.menu_task_manager) + ": " + getString(R.string.help),
								getString(R.string.task_manager_help_body), 
								getString(R.string.close), null);
						UsageTracker.getInstance(getActivity()).trackEvent("KeyEvent", "Help", "TaskManager", 0);
					}
				});
				
				// The running packages are sorted by their natural ordering before the new tasks
				// adapter takes them.
				List<RunningTasksModel> listTask = PackageManagerController.getRunningPackages(getActivity(), true);
				Collections.sort(listTask);
				
				mTasksAdapter = new RunningTasksListAdapter(getActivity(), listTask);
				mListview.setAdapter(mTasksAdapter);
				refreshStorageStats();
			} else {
				mSearchSpinner.setVisibility(View.VISIBLE);
				mHelpBtn.setVisibility(View.GONE);
				mSearchBtn.setVisibility(View.VISIBLE);
				mListAdapter = new DrawerListAdapter(getActivity(), listData, what);
				mListview.setAdapter(mListAdapter);		
			}
			
			mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					Logcat.Log(TAG, "list position clicked " + position );
					
					// The handler captures this screen's mode, so a tap acts as that screen
					// requires, even though mode changes create a new handler anyway.
					if( what == BaseActivity.DISPLAY_TASK_MANAGER ) {
						if( mTasksAdapter != null && mTasksAdapter.getCount() > position ) {
							RunningTasksModel task = mTasksAdapter.getListData().get(position);
							
							// Rows flagged as background services open the running services screen
							// instead of killing the package. Either way the list is queried
							// again.
							if( task.isBgService() )
								launchRunningServicesIntent();
							else
								killPackage(getActivity(), task.getPackageName());
							
							refreshRunningTasks();
						}
					} else {
						if( mListAdapter != null && mListAdapter.getListData().size() > position ) {
							PInfo app = mListAdapter.getListData().get(position);
							
							if( what == BaseActivity.DISPLAY_STORAGE_MANAGER ) {
								if( mActivityCallback != null )
									mActivityCallback.onNotificationStarted(1);
								launchSettingsIntent(app.getPackageName());
							} else if( what == BaseActivity.DISPLAY_UNINSTALLER ) {
								if( mActivityCallback != null )
									mActivityCallback.onNotificationStarted(1);
								uninstallPackage(app.getPackageName());
							}
							
							// Remembered so that the next onResume can check whether the package
							// is still installed.
							mPackageSelected = app.getPackageName();
							
							if( isSearchVisible() )
								hideKeyboard(getActivity(), mSearchField);
						}
					}
				}
				
			});
			
			// The task manager gets no scroll listener, so the mode checks inside the listener
			// below always pass.
			if( what == BaseActivity.DISPLAY_TASK_MANAGER ) {
				mListview.setOnScrollListener(null);
			} else {
				
				mListview.setOnScrollListener(new AbsListView.OnScrollListener(){
	
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						switch (scrollState) {
							case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
								if( what != BaseActivity.DISPLAY_TASK_MANAGER ) {
									mListAdapter.setFlinging(false);
									mListAdapter.notifyDataSetChanged();
								}
							break;
			                	
			                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			                	if( what != BaseActivity.DISPLAY_TASK_MANAGER )
			                		mListAdapter.setFlinging(false);
			                break;

			                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			                	if( what != BaseActivity.DISPLAY_TASK_MANAGER )
			                		mListAdapter.setFlinging(true);
			                break;
		            	}
					}
					
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
						
					}	
				});	
			}		
		
			// The views cross-fade only when leaving the grid; switching between list screens just
			// swaps the adapter. Final visibility is set 500 ms later, after the fades have
			// started.
			if( mGridview.getVisibility() == View.VISIBLE ) {
				fadeOutView(getActivity(), mGridview);
				fadeInView(getActivity(), mListview);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mGridview.setVisibility(View.GONE);
						mListview.setVisibility(View.VISIBLE);
					}
				}, 500);
			}
		}
	}
	
	private void displayGridView() {
		
		// Does the reverse of displayListView when leaving a list screen. The state of the Recent
		// tab decides whether search and sort come back, and after 500 ms the tabs are shown and
		// the grid is rebound.
		if( mCurrentMode != BaseActivity.DISPLAY_HOME ) {
			
			mBtnKillTasks.setVisibility(View.GONE);
			
			if(mTabRecent.isSelected()) {
				mSearchBtn.setVisibility(View.GONE);
				mSearchSpinner.setVisibility(View.GONE);
			} else {
				mSearchBtn.setVisibility(View.VISIBLE);
				mSearchSpinner.setVisibility(View.VISIBLE);
			}
			
			mHelpBtn.setVisibility(View.GONE);
			
			mInternalLayout.setVisibility(View.GONE);
			mCurrentMode = BaseActivity.DISPLAY_HOME;
			
			fadeOutView(getActivity(), mListview);
			fadeInView(getActivity(), mGridview);
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showViewById(getView(), R.id.app_drawer_tabs_layout);
					mGridview.setVisibility(View.VISIBLE);
					mListview.setVisibility(View.GONE);
					mGridAdapter.notifyDataSetChanged();
				}
			}, 500);

		}
	}

	/**
	 * Reloads the saved model, for example after a background build saved it, then re-sorts it,
	 * refreshes the lists and hides the progress bar. If search is open, the filter is reset to
	 * empty so the adapters show the new full data.
	 */
	public void refreshFragmentContent() {
		
		refreshStorageStats();
		
		mAppModel = BaseActivity.getSavedApplicationModel(getActivity());
		
		mAppModel.sortApplications();
		
		onRefreshListContent();
		
		showProgressBar(false);
		
		if( isSearchVisible() ) {
			if( mCurrentMode == BaseActivity.DISPLAY_HOME ) {
				mGridAdapter.getFilter().filter("");
			} else if( mListAdapter != null ) {
				mListAdapter.getFilter().filter("");
			}
		}
	}
	
	private void refreshStorageStats() {
		// The task manager shows available memory and leaves the used text blank. Otherwise used
		// is total minus free, and both are shown as returned with an MB suffix. For example,
		// total 12000 and free 3000 show 3000MB free and 9000MB used.
		if( mCurrentMode == BaseActivity.DISPLAY_TASK_MANAGER ) {
			mStorageTitle.setText(getString(R.string.available_memory));
			mInternalFree.setText(SessionModel.getInstance().getAvailableMemoryFormatted());
			mInternalUsed.setText("");
		} else {
			mStorageTitle.setText(getString(R.string.storage_internal));
			
			long total = PackageManagerController.getTotalInternalStorageSize();
			long free = PackageManagerController.getAvailableInternalStorageSize();
			Logcat.Log(TAG, "Total size: " +  total + " Free size: " + free);
			long used = total-free;
			mInternalFree.setText(String.valueOf(free) + "MB " + getString(R.string.free_lc));
			mInternalUsed.setText(String.valueOf(used) + "MB " + getString(R.string.used_lc));
		}
	}
	
	/**
	 * Maps a menu item id to its screen, its title and a tip shown once per session through the
	 * SessionModel flags. Any other id leaves the title empty and the screen unchanged, but still
	 * rebuilds the ad banner and tracks the event.
	 */
	public void updateFragment( int itemId ) {
		String screenTitle = "";
		switch(itemId) {
		case R.id.menu_home:
			screenTitle = getString(R.string.menu_home);
			displayGridView();
		break;
		case R.id.menu_storage_manager:
			screenTitle = getString(R.string.menu_storage_manager);
			displayListView(BaseActivity.DISPLAY_STORAGE_MANAGER);
			
			//ensure that the help message is only showed once if the menu is selected
			if( !SessionModel.getInstance().hasDisplayedManageStorage() ) {
				SessionModel.getInstance().setHasDisplayedManageStorage(true);
				showToastMessage(getActivity(), getString(R.string.tip_toast_manage_storage), Toast.LENGTH_SHORT);
			}
		break;
		case R.id.menu_task_manager:
			screenTitle = getString(R.string.menu_task_manager);
			displayListView(BaseActivity.DISPLAY_TASK_MANAGER);
			
			
			if( !SessionModel.getInstance().hasDisplayedTaskManager() ) {
				SessionModel.getInstance().setHasDisplayedTaskManager(true);
				showToastMessage(getActivity(), getString(R.string.tip_toast_manage_task), Toast.LENGTH_SHORT);
			}
		break;
		case R.id.menu_uninstaller:
			screenTitle = getString(R.string.menu_uninstaller);
			displayListView(BaseActivity.DISPLAY_UNINSTALLER);
			
			
			if( !SessionModel.getInstance().hasDisplayedUninstaller() ) {
				SessionModel.getInstance().setHasDisplayedUninstaller(true);
				showToastMessage(getActivity(), getString(R.string.tip_toast_uninstall), Toast.LENGTH_SHORT);
			}
		break;
		}
		
		setHeaderTitle(screenTitle);
		
		//hide ad layout if is premium and show if not
		addAppAdBanner(mAdLayout, BaseActivity.isUserPremium(getActivity()), getActivity(), false);

		UsageTracker.getInstance(getActivity()).trackEvent("SlideMenu", "Selection", screenTitle, 0);
	
	}
	
	private void refreshRunningTasks() {
		Logcat.Log(TAG, "refreshRunningTasks");
		// Does nothing until the task manager has created its adapter.
		if( mTasksAdapter != null ) {
			List<RunningTasksModel> listTask = PackageManagerController.getRunningPackages(getActivity(), true);
			Collections.sort(listTask);
			mTasksAdapter.setListData(listTask);
			mTasksAdapter.notifyDataSetChanged();
			refreshStorageStats();
		}
	}
	
	public void updateToPremiumStatus() {
		// Uses the premium flag from the reloaded model, where the other ad banner calls use
		// BaseActivity.isUserPremium.
		mAppModel = BaseActivity.getSavedApplicationModel(getActivity());
		addAppAdBanner(mAdLayout, mAppModel.isUserPremium(), getActivity(), false);
	}
	
	private int getMenuItemId( int displayScreen ) {
		
		// Display values that match no screen fall back to the home menu id.
		int menu = R.id.menu_home;
		
		if( displayScreen == BaseActivity.DISPLAY_HOME ) {
			menu = R.id.menu_home;
		} else if( displayScreen == BaseActivity.DISPLAY_STORAGE_MANAGER ) {
			menu = R.id.menu_storage_manager;
		} else if( displayScreen == BaseActivity.DISPLAY_TASK_MANAGER ) {
			menu = R.id.menu_task_manager;	
		} else if( displayScreen == BaseActivity.DISPLAY_UNINSTALLER ) {
			menu = R.id.menu_uninstaller;
		}
		return menu;
	}
			
	@Override
	public void onIaAdFailed() {
		Logcat.Log(TAG, "onInneractiveAdFailed");
		// The failure callback can arrive after the fragment has left its activity, so it is
		// skipped then. Otherwise the banner is rebuilt on the UI thread, with the last argument
		// true unlike the other calls.
		if( getActivity() != null ) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					addAppAdBanner(mAdLayout, BaseActivity.isUserPremium(getActivity()), getActivity(), true);
				}
			});	
		}
	}
}
