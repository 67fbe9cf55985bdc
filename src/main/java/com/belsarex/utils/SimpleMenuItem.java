/*
 * Stores what the MenuItem setters give it and returns it from the matching getters, and every
 * setter returns this so calls can chain. Listeners, shortcuts, action views and providers are
 * accepted and then dropped, and their getters return null, 0 or false. The item keeps its menu
 * only to reach a Context for resources.
 */
package com.belsarex.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of a SimpleMenu: its id, title, icon and state. Action views and shortcuts are not kept.
 */
public class SimpleMenuItem implements MenuItem {
	/**
	 * Used only to get the Context that resolves the title and icon resources.
	 */
	private SimpleMenu mMenu;
	private final int mId;
	private final int mOrder;
	private CharSequence mTitle;
	private CharSequence mTitleCondensed;
	private Drawable mIconDrawable;
	/**
	 * Android resource ids are nonzero, so 0 means that no icon resource is set.
	 */
	private int mIconResId = 0;
	private Intent mIntent;
	private boolean mCheckable;
	private boolean mChecked;
	private boolean mVisible = true;
	private boolean mEnabled = true;

	/**
	 * The item starts visible and enabled, not checkable and not checked, with no icon.
	 */
	public SimpleMenuItem(SimpleMenu menu, int id, int order, CharSequence title) {
		mMenu = menu;
		mId = id;
		mOrder = order;
		mTitle = title;
	}

	public int getItemId() {
		return mId;
	}

	/**
	 * Always 0, because SimpleMenu does not pass group ids on.
	 */
	public int getGroupId() {
		return 0;
	}

	public int getOrder() {
		return mOrder;
	}

	public MenuItem setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}

	/**
	 * The string is resolved once, so the title does not follow a later change of resources.
	 */
	public MenuItem setTitle(int titleRes) {
		return setTitle(mMenu.getContext().getString(titleRes));
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public MenuItem setTitleCondensed(CharSequence title) {
		mTitleCondensed = title;
		return this;
	}

	/**
	 * Falls back to the full title when no condensed title was set.
	 */
	public CharSequence getTitleCondensed() {
		return mTitleCondensed != null ? mTitleCondensed : mTitle;
	}

	/**
	 * The two setIcon forms clear each other, so the last call wins: setIcon(drawable) followed by
	 * setIcon(res) leaves only the resource.
	 */
	public MenuItem setIcon(Drawable icon) {
		mIconResId = 0;
		mIconDrawable = icon;
		return this;
	}

	public MenuItem setIcon(int iconResId) {
		mIconDrawable = null;
		mIconResId = iconResId;
		return this;
	}

	/**
	 * A drawable takes precedence; a resource id is loaded on every call, so repeated calls can
	 * return different Drawable objects.
	 */
	public Drawable getIcon() {
		if (mIconDrawable != null) {
			return mIconDrawable;
		}
		if (mIconResId != 0) {
			return mMenu.getContext().getResources().getDrawable(mIconResId);
		}
		return null;
	}

	public MenuItem setIntent(Intent intent) {
		mIntent = intent;
		return this;
	}

	public Intent getIntent() {
		return mIntent;
	}

	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return this;
	}

	public MenuItem setNumericShortcut(char numericChar) {
		return this;
	}

	public char getNumericShortcut() {
		return 0;
	}

	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return this;
	}

	public char getAlphabeticShortcut() {
		return 0;
	}

	public MenuItem setCheckable(boolean checkable) {
		mCheckable = checkable;
		return this;
	}

	public boolean isCheckable() {
		return mCheckable;
	}

	public MenuItem setChecked(boolean checked) {
		mChecked = checked;
		return this;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public MenuItem setVisible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public MenuItem setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean hasSubMenu() {
		return false;
	}

	public SubMenu getSubMenu() {
		return null;
	}

	/**
	 * The listener is not stored, so nothing in this class ever calls it.
	 */
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		return this;
	}

	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	/**
	 * The flag is dropped; this item keeps no show-as-action value.
	 */
	public void setShowAsAction(int actionEnum) {
	}

	public MenuItem setShowAsActionFlags(int actionEnum) {
		return this;
	}

	/**
	 * No view is kept, so getActionView stays null and expandActionView returns false.
	 */
	public MenuItem setActionView(View view) {
		return this;
	}

	public MenuItem setActionView(int resId) {
		return this;
	}

	public View getActionView() {
		return null;
	}

	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return this;
	}

	public ActionProvider getActionProvider() {
		return null;
	}

	public boolean expandActionView() {
		return false;
	}

	public boolean collapseActionView() {
		return false;
	}

	public boolean isActionViewExpanded() {
		return false;
	}

	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}
}
