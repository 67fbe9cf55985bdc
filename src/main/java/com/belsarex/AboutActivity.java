/*
 * Shows the about screen over a backdrop of drifting clouds. onCreate only inflates the layout;
 * every onResume then calls grabLayout, which looks up the views, stacks the text panels and
 * action bar above the cloud images, and starts one looping sideways animation that all six clouds
 * share. Because super.onResume runs first, the base class counts the page view before the layout
 * is touched.
 */
package com.belsarex;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class AboutActivity extends BaseActivity {
	
	
	

	// Layout Specific
	private LinearLayout loginHolder;
	private LinearLayout loginHolder2;
	private RelativeLayout actionBar;
	private Animation trans;
	private ImageView cloud01;
	private ImageView cloud02;
	private ImageView cloud11;
	private ImageView cloud12;
	private ImageView cloud21;
	private ImageView cloud22;
	private RelativeLayout jwrap;
	private RelativeLayout bwrap;
	private RelativeLayout awrap;
	private RelativeLayout rwrap;
	
	@Override
	String getTag() {
		return "AboutActivity";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
	}//ON CREATE
	
	@Override
	public void onResume(){
		super.onResume();
			
		// Runs on every resume, not only the first, so the views are looked up again and a fresh
		// animation is started each time the screen returns.
		grabLayout();
	}//ON RESUME
	
private void grabLayout() {

		// Layout Specific
		loginHolder = (LinearLayout) findViewById(R.id.login_holder);
		loginHolder2 = (LinearLayout) findViewById(R.id.login_holder2);
		actionBar = (RelativeLayout) findViewById(R.id.actionbar);
		jwrap = (RelativeLayout) findViewById(R.id.joe_wrapper);
		bwrap = (RelativeLayout) findViewById(R.id.brandon_wrapper);
		awrap = (RelativeLayout) findViewById(R.id.aaron_wrapper);
		rwrap = (RelativeLayout) findViewById(R.id.roy_wrapper);
		
		
		// Each bringToFront moves a view to the top of its own parent's drawing order, so
		// whichever is called last is drawn highest; here actionBar ends on top.
		loginHolder.bringToFront();
		loginHolder2.bringToFront();
		jwrap.bringToFront();
		bwrap.bringToFront();
		awrap.bringToFront();
		rwrap.bringToFront();
		actionBar.bringToFront();
		
		// Sets up the clouds
		cloud01 = (ImageView) findViewById(R.id.cloud0_1);
		cloud02 = (ImageView) findViewById(R.id.cloud0_2);
		cloud11 = (ImageView) findViewById(R.id.cloud1_1);
		cloud12 = (ImageView) findViewById(R.id.cloud1_2);
		cloud21 = (ImageView) findViewById(R.id.cloud2_1);
		cloud22 = (ImageView) findViewById(R.id.cloud2_2);
		
		// Animate Clouds
		trans = new TranslateAnimation(
			    Animation.RELATIVE_TO_PARENT, -.5f,       // fromXType,fromXValue
			    Animation.RELATIVE_TO_PARENT, .5f,       // toXType,toXValue
			    Animation.ABSOLUTE, 0,       // fromYType,fromYValue
			    Animation.ABSOLUTE, 0);      // toYType,toYValue
			 
			// RELATIVE_TO_PARENT values are fractions of the parent's width: with a 480 px parent,
			// a cloud moves from 240 px left of its place to 240 px right of it. Each pass takes
			// 12 s, and REVERSE makes it swing back, so a full round trip takes 24 s.
			trans.setDuration(12000);
			trans.setRepeatCount(Animation.INFINITE);  //use -1 to make it run forever
			trans.setRepeatMode(Animation.REVERSE);
			
		// All six clouds hold the same Animation object, so they move in step.
		cloud01.setAnimation(trans);
		cloud02.setAnimation(trans);
		cloud11.setAnimation(trans);
		cloud12.setAnimation(trans);
		cloud21.setAnimation(trans);
		cloud22.setAnimation(trans);
}


}//END CLASS
