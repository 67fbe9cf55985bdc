/*
 * Base class for the app's activities that ties analytics calls to the lifecycle. onStart opens a
 * session and onStop ends it, both through mFlurry. Each onResume counts a page view and records a
 * load_screen event under the label the subclass returns from getTag. A release of the menu key is
 * swallowed.
 */
package com.belsarex;

import android.app.Activity;
import android.view.KeyEvent;

import com.belsarex.utils.ActivityHelper;
import com.belsarex.utils.FlurryHelper;

public abstract class BaseActivity extends Activity {
    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
    final FlurryHelper mFlurry = FlurryHelper.createInstance();
    
    /**
     * Each subclass supplies this label, which becomes the event name sent on every resume.
     */
    abstract String getTag();

    @Override
    protected void onResume() {
        super.onResume();
        mFlurry.incrementPageView();
        mFlurry.saveFlurryEvent(getTag(), "action", "load_screen");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mFlurry.startSession(this);
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        mFlurry.endSession(this);
    }
    
    public void saveFlurryEvent(String eventLabel, String... params) {
        mFlurry.saveFlurryEvent(eventLabel, params);
    }
    
    public void addFlurryPageView() {
        mFlurry.incrementPageView();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key release, so the superclass never handles it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
