/*
 * Side menu library: the callback a RibbonMenuView calls when one of its items is tapped.
 */
package com.velbevan.ribbonmenu;

public interface iRibbonMenuCallback {

	public void RibbonMenuItemClick(int itemId);
}
