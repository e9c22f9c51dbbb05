/*
 * Drives the home screen's side menu as a user would: the header button opens the RibbonMenuView,
 * a tap on an item closes it and leads to that item's screen, and back or a tap beside the list
 * closes it without leaving the activity. Each test gets a freshly launched home screen and its
 * menu view.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevan.ribbonmenu.RibbonMenuView;

import org.junit.Before;
import org.junit.Test;

public class SideMenuTest extends AppTestBase {

	private AppDrawerActivity activity;
	private RibbonMenuView menu;

	@Before
	public void setUp() {
		activity = launch();
		menu = (RibbonMenuView) activity.findViewById(R.id.slide_menu);
	}

	/**
	 * Opens the menu, clicks the row whose item id equals itemId and checks the menu closed. If no
	 * row matches, nothing is clicked, the menu stays open and the final assertion fails. Idling
	 * after each step lets the clicks and the menu animations run.
	 */
	private void tapMenuItem(int itemId) {
		activity.findViewById(R.id.header_menu_btn).performClick();
		SimulatedDevice.idle();
		assertTrue(menu.isMenuVisible());
		ListView items = (ListView) menu.findViewById(R.id.rbm_listview);
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemIdAtPosition(i) == itemId)
				shadowOf(items).performItemClick(i);
		}
		SimulatedDevice.idle();
		assertFalse(menu.isMenuVisible());
	}

	@Test
	public void headerButtonOpensTheMenuAndItsItemsReachTheirDestinations() {
		tapMenuItem(R.id.menu_uninstaller);
		assertEquals("Uninstaller", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_drawer_listview).getVisibility());

		tapMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		tapMenuItem(R.id.menu_network_booster);
		assertEquals(PromoAppActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAndATapOutsideCloseTheMenu() {
		activity.findViewById(R.id.header_menu_btn).performClick();
		// Back with the menu open must only close the menu, not finish the activity.
		activity.onBackPressed();
		assertFalse(menu.isMenuVisible());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.header_menu_btn).performClick();
		// The area beside the list closes the menu on a tap.
		menu.findViewById(R.id.rbm_outside_view).performClick();
		assertFalse(menu.isMenuVisible());
	}
}
