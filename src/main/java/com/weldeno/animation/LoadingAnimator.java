/*
 * Plays a text scroll animation on a TextView. scrollIn picks one of the two animation resources.
 * With repeat set, the end callback calls animate again with the same arguments, so a new
 * animation is loaded and started after each run ends. Without repeat, it plays once.
 */
package com.weldeno.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class LoadingAnimator {
    private Context context;

    public LoadingAnimator(Context context) {
        this.context = context;
    }

    public void animate(final TextView view, final boolean scrollIn, final boolean repeat) {
        Animation scrollAnim;

        if (scrollIn) {
            scrollAnim = AnimationUtils.loadAnimation(context, AnimRes.Anim.scroll_in_text);
        } else {
            scrollAnim = AnimationUtils.loadAnimation(context, AnimRes.Anim.scroll_in_out_text);
        }
        // The listener captures view, scrollIn and repeat, so each restart reuses exactly the
        // settings of the first call.
        scrollAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (repeat) {
                    // Reloads the animation resource for each loop instead of restarting the
                    // finished Animation object.
                    animate(view, scrollIn, repeat);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(scrollAnim);
    }
}
