/*
 * Builds a layout animation in which each list row fades in and slides down from one row-height
 * above its place.
 */
package com.drareren.net.base;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class ListViewAnimation {
	
	public static final LayoutAnimationController getListAnim(){
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation alp = new AlphaAnimation(0.0f, 1.0f);
		TranslateAnimation tra = new TranslateAnimation(
		    Animation.RELATIVE_TO_SELF, 0.0f,
		    Animation.RELATIVE_TO_SELF, 0.0f,
		    Animation.RELATIVE_TO_SELF, -1f,
		    Animation.RELATIVE_TO_SELF, 0.0f
		);
		alp.setDuration(100);
		tra.setDuration(400);
		animSet.addAnimation(alp);
		animSet.addAnimation(tra);

		// The delay 0.5 is a fraction of the set's 400 ms length. Each row therefore starts 200 ms
		// after the one before it.
		LayoutAnimationController lac = 
		  new LayoutAnimationController(animSet, 0.5f);
		return lac;
	}

}
