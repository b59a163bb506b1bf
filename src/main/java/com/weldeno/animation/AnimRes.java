/*
 * Integer ids of the two text scroll animations that LoadingAnimator loads.
 */
package com.weldeno.animation;

public final class AnimRes {
    public static final class Anim {
        public static final int scroll_in_out_text = 2131034131;
        public static final int scroll_in_text = 2131034132;
    }
}
