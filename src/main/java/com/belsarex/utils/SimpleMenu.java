/*
 * Items are kept in a list in the order they were added; each item stores its order value, but the
 * list is never sorted by it. Group ids are dropped, so the group methods do nothing. getItem
 * indexes the list directly and throws for an index outside 0 to size()-1.
 */
package com.belsarex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain menu that an activity's options menu can be inflated into, so that ActivityHelper can
 * turn its items into compat action bar buttons. Sub-menus, shortcuts and intent options are not
 * kept.
 */
public class SimpleMenu implements Menu {
	private Context mContext;
	private ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();

	public SimpleMenu(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Both short forms pass group, id and order as 0, so several such items share id 0 and
	 * findItem returns the first of them.
	 */
	public MenuItem add(CharSequence title) {
		return add(0, 0, 0, title);
	}

	public MenuItem add(int titleRes) {
		return add(0, 0, 0, titleRes);
	}

	/**
	 * The resource is resolved to text right away, so the item keeps the string rather than the
	 * id.
	 */
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return add(groupId, itemId, order, mContext.getResources().getString(titleRes));
	}

	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		// groupId is not passed on, and SimpleMenuItem.getGroupId always returns 0.
		SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
		mItems.add(item);
		return item;
	}

	/**
	 * All four forms return null instead of a SubMenu, so the caller gets no sub-menu to fill.
	 */
	public SubMenu addSubMenu(CharSequence title) {
		return null;
	}

	public SubMenu addSubMenu(int titleRes) {
		return null;
	}

	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return null;
	}

	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return null;
	}

	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	/**
	 * findItem returns null for an unknown id, and remove(null) then removes nothing; when ids
	 * repeat, only the first match is removed.
	 */
	public void removeItem(int id) {
		mItems.remove(findItem(id));
	}

	public void removeGroup(int groupId) {
	}

	public void clear() {
		mItems.clear();
	}

	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
	}

	public void setGroupVisible(int group, boolean visible) {
	}

	public void setGroupEnabled(int group, boolean enabled) {
	}

	/**
	 * Returns true if at least one item is visible, and false for an empty menu.
	 */
	public boolean hasVisibleItems() {
		for (SimpleMenuItem item : mItems) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	public MenuItem findItem(int id) {
		for (SimpleMenuItem item : mItems) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	public int size() {
		return mItems.size();
	}

	public MenuItem getItem(int index) {
		return mItems.get(index);
	}

	public void close() {
	}

	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	public void setQwertyMode(boolean isQwerty) {
	}
}
