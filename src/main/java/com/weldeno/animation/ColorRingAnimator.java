/*
 * Draws a progress ring into one bitmap and shows it in the ImageView. drawArc paints the ring and
 * then an arc over it. animateArc grows or shrinks the arc frame by frame. startSpinning turns a
 * fixed 40% arc through one full revolution, and at the end of each turn it spins again, shrinks
 * the arc, or grows it to targetValue. Those choices follow the stopped, showingValue and
 * targetValue fields, which callers set from outside. idle goes false when either animation
 * starts, and only the end of an animateArc run sets it back to true.
 */
package com.weldeno.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

public class ColorRingAnimator {
    private ImageView imageView;
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * Arc color used when drawArc gets a null color; the ring itself is always painted with
     * activeColor.
     */
    private Integer defaultColor;
    private Integer activeColor;
    private boolean idle;
    private boolean stopped;
    private boolean showingValue;
    private Integer targetValue;
    private int bitmapSize;
    private int ringStrokeWidth;
    private int center;
    private int radius;
    private int arcStrokeWidth;
    private int arcInset;
    private int arcSize;

    public ColorRingAnimator(ImageView iv, Integer activeColor, Integer defaultColor) {
        imageView = iv;
        this.defaultColor = defaultColor;
        this.activeColor = activeColor;
        idle = true;

        // Sizes in dp, converted once: a 350dp bitmap centred at 175dp, and a ring of radius 160dp
        // with a 25dp stroke whose outer edge reaches 172.5dp, so it fits inside. The arc box runs
        // from 15dp to 335dp, which puts the arc on the same 160dp circle.
        bitmapSize = DisplayUtils.dpToPx(350, imageView.getContext());
        ringStrokeWidth = DisplayUtils.dpToPx(25, imageView.getContext());
        center = DisplayUtils.dpToPx(175, imageView.getContext());
        radius = DisplayUtils.dpToPx(160, imageView.getContext());
        arcStrokeWidth = DisplayUtils.dpToPx(24, imageView.getContext());
        arcInset = DisplayUtils.dpToPx(15, imageView.getContext());
        arcSize = DisplayUtils.dpToPx(335, imageView.getContext());
    }

    /**
     * fromValue and toValue are percentages of a full turn, animated from fromValue to toValue.
     * The start angle stays fixed. idle becomes true again only when the animation ends.
     */
    public void animateArc(int fromValue, int toValue, final int startAngle, final Integer color) {
        idle = false;
        ValueAnimator animator = ValueAnimator.ofInt(fromValue, toValue);
        // Uses the platform's medium animation time, so the length follows the system setting
        // rather than a fixed number.
        animator.setDuration(imageView.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                // Each frame repaints the ring before the arc, which covers the previous frame's
                // longer or shorter arc.
                drawArc(value, startAngle, color, true);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                idle = true;
            }
        });
        animator.start();
    }

    public void drawArc(int value, int startAngle, Integer color, boolean drawCircle) {
        Paint paint = new Paint();

        // The bitmap and canvas are created on the first draw and reused afterwards; the canvas is
        // never cleared.
        if (canvas == null) {
            bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        // The arc lies on the ring's circle with a stroke no wider than the ring's, so repainting
        // the ring hides the earlier arc. With drawCircle false, arcs pile up on top of each
        // other.
        if (drawCircle) {
            paint.setColor(activeColor);
            paint.setStrokeWidth(ringStrokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(center, center, radius, paint);
        }

        RectF arc = new RectF();
        arc.set(
                arcInset,
                arcInset,
                arcSize,
                arcSize
        );

        if (color == null) {
            color = defaultColor;
        }

        paint.setColor(color);
        paint.setStrokeWidth(arcStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The sweep is value percent of 360 degrees, computed with integer division: 40 gives 144
        // degrees and 33 gives 118. Angles are measured clockwise from three o'clock, so 270
        // starts at the top.
        canvas.drawArc(arc, startAngle, value * 360 / 100, false, paint);
        imageView.setImageBitmap(bitmap);
    }

    public void setTargetValue(Integer target) {
        targetValue = target;
    }

    public void setShowingValue(boolean showingValue) {
        this.showingValue = showingValue;
    }

    public boolean isShowingValue() {
        return showingValue;
    }

    public Integer getTargetValue() {
        return targetValue;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isIdle() {
        return idle;
    }

    public void startSpinning() {
        idle = false;
        // 270 to 630 is exactly one turn that starts and ends at the top, which is where the
        // follow-up animateArc calls at 270 pick up.
        ValueAnimator rotationAnimator = ValueAnimator.ofInt(270, 630);
        rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        rotationAnimator.setDuration(1000);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The arc stays at 40% and only its start angle moves.
                drawArc(40, (Integer) animator.getAnimatedValue(), null, true);
            }
        });
        rotationAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // After each turn, stopped shrinks the arc to 0, showingValue false spins again,
                // and showingValue true grows the arc to targetValue.
                if (stopped) {
                    animateArc(40, 0, 270, null);
                } else if (!showingValue) {
                    startSpinning();
                } else {
                    animateArc(40, targetValue, 270, null);
                }
            }
        });
        rotationAnimator.start();
    }
}
