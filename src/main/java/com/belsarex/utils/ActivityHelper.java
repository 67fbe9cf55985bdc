package com.belsarex.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsarex.GameListActivity;
import com.belsarex.R;

import java.util.ArrayList;

/** Helper class for compatibility action bar functions **/
public class ActivityHelper {
	/** The {@link Activity} this helper wraps around. */
	protected Activity mActivity;

	/**
	 * Ids listed here get no compat button; they must be added before onPostCreate runs to have
	 * effect.
	 */
	private ArrayList<Integer> mMenuItemsToIgnore;

	protected ActivityHelper(Activity activity) {
		mActivity = activity;

		mMenuItemsToIgnore = new ArrayList<Integer>();

	}

	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	public void addMenuItemToIgnore(Integer id) {
		mMenuItemsToIgnore.add(id);
	}

	/**
	 * Builds compat action buttons from the activity's own options menu. With no extra_buttons
	 * view in the layout, no buttons are built.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		ViewGroup extraItemGroup = getActionBarExtraItemsCompat();
		if (extraItemGroup != null) {
			// Clearing first keeps repeated calls from stacking duplicate buttons.
			clearActionButtons();
			SimpleMenu compatMenu = new SimpleMenu(mActivity);
			// Filling the menu through the activity's panel callback yields the same items an
			// options menu would have.
			mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL,
					compatMenu);
			MenuItem item;
			for (int i = 0; i < compatMenu.size(); i++) {
				item = compatMenu.getItem(i);
				if (!mMenuItemsToIgnore.contains(item.getItemId())) {
					addActionButtonCompatFromMenuItem(item);
				}
			}
		}

		ImageView img = getHeader();
		if (img != null) {
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Tapping the logo finishes every activity except GameListActivity, which is
					// never finished here.
					if (!(mActivity.getClass() == GameListActivity.class)) {
						mActivity.finish();
					}
				}

			});
		}

	}

	/** Set page title **/
	public void setTitle(String title) {

		// Assumes header_logo, actionbar_title_section and actionbar_icon_cloud are all in the
		// current layout.
		ImageView img = getHeader();
		img.setVisibility(View.GONE);
		
	
		RelativeLayout rl = getTitleSection();
		rl.setVisibility(View.VISIBLE);
		
		
		ImageView backbutton = (ImageView)rl.findViewById(R.id.actionbar_icon_cloud);

		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mActivity.finish();
			}

		});

		
		// A null title keeps whatever text the layout already shows.
		if (title != null) {
			TextView text = (TextView)rl.findViewById(R.id.actionbar_title_text);
			text.setText(title);
		}
		
	
	}
	/** Returns a {@link ViewGroup} for the action bar on phones (compatibility
	 * action bar). */
	public ViewGroup getActionBarExtraItemsCompat() {
		return (ViewGroup) mActivity.findViewById(R.id.extra_buttons);
	}

	/** Returns a {@link ImageView} for the ICON header on non ActionBar
	 * phones). */
	public ImageView getHeader() {
		return (ImageView) mActivity.findViewById(R.id.header_logo);
	}
	
	/** Returns a {@link RelativeLayout} for the actionbar title section. */
	public RelativeLayout getTitleSection() {
		return (RelativeLayout) mActivity.findViewById(
				R.id.actionbar_title_section);
	}

	private void clearActionButtons() {
		ViewGroup extraItemGroup = getActionBarExtraItemsCompat();
		if (extraItemGroup != null) {
			extraItemGroup.removeAllViewsInLayout();
		}
	}

	/**
	 * Appends a separator and then a button for the item. Returns null when the container is
	 * missing.
	 */
	private View addActionButtonCompatFromMenuItem(final MenuItem item) {
		// Gets a reference to the root view container for the ActionBar
		ViewGroup buttonContainer = getActionBarExtraItemsCompat();
		ImageButton button = null;

		// if the view container is in fact available
		if (buttonContainer != null) {
			// Create the separator ImageView between button items
			ImageView separator = new ImageView(mActivity);
			ViewGroup.LayoutParams separatorParams = new ViewGroup.LayoutParams(
					2,
					ViewGroup.LayoutParams.FILL_PARENT);
			separator.setLayoutParams(separatorParams);
			separator.setScaleType(ImageView.ScaleType.FIT_XY);
			separator.setImageResource(R.drawable.actionbar_compat_separator);

			// Create the button for the current menu item
			button = new ImageButton(mActivity);
			// The button takes the menu item id, so setRefreshActionButtonCompatState can find the
			// refresh button by R.id.refresh.
			button.setId(item.getItemId());
			// Square button: its width equals the action bar height.
			ViewGroup.LayoutParams buttonParams = new ViewGroup.LayoutParams(
					(int) mActivity.getResources().getDimension(
							R.dimen.actionbar_compat_height),
					ViewGroup.LayoutParams.FILL_PARENT);
			button.setLayoutParams(buttonParams);
			button.setImageDrawable(item.getIcon());
			button.setBackgroundResource(R.drawable.actionbar_compat_button);
			button.setScaleType(ImageView.ScaleType.CENTER);
			button.setContentDescription(item.getTitle());

			// OnClickListeners simply pass the MenuItem to onMenuItemSelected
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
							item);
				}
			});

			// Add the separator and button to the container
			buttonContainer.addView(separator);
			buttonContainer.addView(button);

			// Return the button view so it can be referenced later
			// in case of a menu item update


			// If the current button is that for the refresh MenuItem
			if (item.getItemId() == R.id.refresh) {
				// Create a spinner to replace the refresh button
				// inside the anchor frame for the button
				
				int height = mActivity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
				// The spinner is a third of the bar height, and the margins fill the rest. For
				// height 50, the spinner is 16 with margins of 16 left and top and 18 right, so
				// 16+16+18 = 50.
				int height3 = height/3;
				
				ProgressBar indicator = new ProgressBar(mActivity, null,
						android.R.attr.progressBarStyleSmallInverse);
				LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(height3,
						height3);
				
				// part way in the button
				indicatorParams.setMargins(height3, height3, height - (2*height3), 0);
				indicator.setLayoutParams(indicatorParams);
				// Stays hidden until setRefreshActionButtonCompatState(true) swaps it in for the
				// button.
				indicator.setVisibility(View.GONE);
				indicator.setId(R.id.menu_refresh_progress);
				indicator.setIndeterminate(true);

				// Add the spinner to the container
				buttonContainer.addView(indicator);
			}

		}
		return button;
	}

	/** Updates the state of the refresh button. This is useful in case you have
	 * a configuration change, where the refresh button of the menu should show
	 * in the correct state after a rotation, for example. */
	public void setRefreshActionButtonCompatState(final boolean refreshing) {
		// Either view may be absent. When both exist, exactly one of the button and the spinner is
		// visible.
		View refreshButton = mActivity.findViewById(R.id.refresh);
		View refreshIndicator = mActivity
				.findViewById(R.id.menu_refresh_progress);
		if (refreshButton != null) {
			refreshButton.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		}
		if (refreshIndicator != null) {
			refreshIndicator.setVisibility(refreshing ? View.VISIBLE
					: View.GONE);
		}
	}
}
