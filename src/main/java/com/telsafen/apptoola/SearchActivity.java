/*
 * Shows the saved list of launchable packages and narrows it with the query of any ACTION_SEARCH
 * intent, both the one that created the activity and any that arrive later. Tapping an entry
 * launches that package's app.
 */
package com.telsafen.apptoola;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.model.PInfo;
import com.telsafen.apptoola.ui.DrawerListAdapter;
import com.telsafen.apptoola.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends ListActivity {

	private static final String TAG = "SearchActivity";
	private DrawerListAdapter mListAdapter;
	private ApplicationModel mAppModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_layout);

		// The adapter must exist before handleIntent runs, because doSearch filters through
		// mListAdapter.
		setupListAdapter();

		handleIntent(getIntent());

	}

	private void setupListAdapter() {

		mAppModel = BaseActivity.getSavedApplicationModel(this);
		// Starts as an empty list so the adapter gets a list even when the saved model has no
		// package info.
		List<PInfo> pinfo = new ArrayList<PInfo>();
		if (mAppModel.hasPackageListInfo())
			pinfo = mAppModel.getLaunchablePackageList(this);
		mListAdapter = new DrawerListAdapter(this, pinfo, BaseActivity.DISPLAY_HOME);
		setListAdapter(mListAdapter);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Stores the new intent so a later getIntent returns it rather than the one the activity
		// was created with.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Logcat.Log(TAG, "onSearchItemClick " + position);
		// The position indexes the adapter's list data. When getAppIntent returns null, the tap
		// does nothing.
		Intent intent = PackageManagerController.getAppIntent(this, mListAdapter.getListData().get(position).getPackageName());
		if (intent != null)
			startActivity(intent);
	}

	private void handleIntent(Intent intent) {

		// Any other action leaves the list unfiltered.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doSearch(query);
		}
	}

	private void doSearch(String queryStr) {
		Logcat.Log(TAG, "doSearch " + queryStr);
		mListAdapter.getFilter().filter(queryStr);
	}
}
