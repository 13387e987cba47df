/*
 * Shows a locale-specific on or off image on the ImageView handed to setOn, optionally through a
 * slide animation. The constructor loads two animations whose listeners draw an intermediate image
 * when they start and the final image when they end. Both listeners draw on the imageView field,
 * which setOn assigns before starting an animation, not on this view itself.
 */
package de.zalnoria.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.zalnoria.internetcom.R;

import java.util.Locale;

public class MyToggleButton extends ImageView {

	/**
	 * Starts true, so a first non-animated setOn(v, false, false) draws the off image and repeated
	 * identical calls do not.
	 */
	public boolean on = true;
	/**
	 * Holds the view last passed to setOn; every image change in this class goes to it.
	 */
	ImageView imageView;
	
	/**
	 * Read once at construction: "de", "bg", "ru" and "es" select prefixed drawables, and any
	 * other language falls back to the unprefixed set.
	 */
	String locate = Locale.getDefault().getLanguage();
	
	Context context;
	Animation animRotateLeft, animRotateRight;
	
	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		
		animRotateRight = AnimationUtils.loadAnimation(this.context, R.anim.slide_out_right);
		// Fill-after keeps the animation's final transform applied once it ends, so the view stays
		// where the slide left it.
		animRotateRight.setFillAfter(true);
		animRotateRight.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if( locate.equals("de") )		imageView.setImageResource(R.drawable.de_off_onoff_r);
				else if( locate.equals("bg") )	imageView.setImageResource(R.drawable.bg_off_onoff_r);
				else if( locate.equals("ru") )	imageView.setImageResource(R.drawable.ru_off_onoff_r);
				else if( locate.equals("es") )	imageView.setImageResource(R.drawable.sp_off_onoff_r);
				else							imageView.setImageResource(R.drawable.off_onoff_r);
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				if( locate.equals("de") )		imageView.setImageResource(R.drawable.de_all_onoffa);
				else if( locate.equals("bg") )	imageView.setImageResource(R.drawable.bg_all_onoffa);
				else if( locate.equals("ru") )	imageView.setImageResource(R.drawable.ru_all_onoffa);
				else if( locate.equals("es") )	imageView.setImageResource(R.drawable.sp_all_onoffa);
				else							imageView.setImageResource(R.drawable.all_onoffa);
			}
		});
		animRotateLeft = AnimationUtils.loadAnimation(this.context, R.anim.slide_out_left);
		animRotateLeft.setFillAfter(true);
		animRotateLeft.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				imageView.scrollTo(0, 0);
				if( locate.equals("de") )		imageView.setImageResource(R.drawable.de_on_onoff);
				else if( locate.equals("bg") )	imageView.setImageResource(R.drawable.bg_on_onoff);
				else if( locate.equals("ru") )	imageView.setImageResource(R.drawable.ru_on_onoff);
				else if( locate.equals("es") )	imageView.setImageResource(R.drawable.sp_on_onoff);
				else							imageView.setImageResource(R.drawable.on_onoff);
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				if( locate.equals("de") )		imageView.setImageResource(R.drawable.de_all_onoffb);
				else if( locate.equals("bg") )	imageView.setImageResource(R.drawable.bg_all_onoffb);
				else if( locate.equals("ru") )	imageView.setImageResource(R.drawable.ru_all_onoffb);
				else if( locate.equals("es") )	imageView.setImageResource(R.drawable.sp_all_onoffb);
				else							imageView.setImageResource(R.drawable.all_onoffb);
			}
		});
	}

	public void setOn(View v, boolean on, boolean animation) {
		if(v!=null) {
			// v must be an ImageView, or this cast throws ClassCastException.
			imageView = (ImageView) v;
			if(on) {
				if(animation) {
					// Scroll is reset before each animated change, so the slide begins from the
					// unscrolled position.
					imageView.scrollTo(0, 0);
					imageView.startAnimation(animRotateLeft);
				} else {
					if( locate.equals("de") )		imageView.setImageResource(R.drawable.de_on_onoff);
					else if( locate.equals("bg") )	imageView.setImageResource(R.drawable.bg_on_onoff);
					else if( locate.equals("ru") )	imageView.setImageResource(R.drawable.ru_on_onoff);
					else if( locate.equals("es") )	imageView.setImageResource(R.drawable.sp_on_onoff);
					else							imageView.setImageResource(R.drawable.on_onoff);
				}
			} else if(!on) {
				if(animation) {
					imageView.scrollTo(0, 0);
					imageView.startAnimation(animRotateRight);
				} else {
					// Unlike the on branch, the non-animated off image is drawn only on an actual
					// change from on to off, while the animated branch above plays every time.
					if(this.on != on) {
						imageView.scrollTo(0, 0);
						if( locate.equals("de") )		imageView.setImageResource(R.drawable.de_off_onoff);
						else if( locate.equals("bg") )	imageView.setImageResource(R.drawable.bg_off_onoff);
						else if( locate.equals("ru") )	imageView.setImageResource(R.drawable.ru_off_onoff);
						else if( locate.equals("es") )	imageView.setImageResource(R.drawable.sp_off_onoff);
						else							imageView.setImageResource(R.drawable.off_onoff);
					}
				}
			}
		}
		// Recorded even when v is null, so the state can change without any image being drawn.
		this.on = on;
	}

	boolean isOn() {
		return this.on;
	}
}
