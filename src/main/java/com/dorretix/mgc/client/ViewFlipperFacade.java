/*
 * Plays an animated swap between two views by briefly hosting both in one reusable ViewFlipper.
 * startTransition empties the container, puts the flipper in it with the current and new view as
 * its two children, sets the animations and flips to the second child. When the in animation ends,
 * the container is emptied again and receives the new view directly, and the optional listener is
 * told.
 */
package com.dorretix.mgc.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

public class ViewFlipperFacade {

	public interface ViewFlipperFacadeListener {
	
	    void onAnimationEnd(View newView);

    }

    private ViewFlipper flipper;

    public ViewFlipperFacade(Context context) {

        flipper = new ViewFlipper(context);

    }
    
    public void startTransition(final ViewGroup mainContainer, View currentView, final View newView, Animation outAnimation, Animation inAnimation, final ViewFlipperFacadeListener listener) {

        // A view can join the flipper only if it has no parent, so the container and the flipper
        // are both emptied first; this also frees currentView if it was shown in the container.
        mainContainer.removeAllViews();
        flipper.clearDisappearingChildren();
        flipper.clearAnimation();
        flipper.removeAllViews();
        mainContainer.addView(flipper);
        flipper.addView(currentView);
        flipper.addView(newView);
        
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);

        // once the new view has animated in, replace the flipper with the new view itself
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mainContainer.removeAllViews();
                flipper.clearDisappearingChildren();
                flipper.clearAnimation();
                flipper.removeAllViews();
                mainContainer.addView(newView);
                // Detaching the listener and resetting lets the same Animation object be passed to
                // a later startTransition without this callback firing again.
                animation.setAnimationListener(null);
                animation.reset();

                if (listener != null)
                    listener.onAnimationEnd(newView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {            }
        });

        flipper.showNext();

    }

}
