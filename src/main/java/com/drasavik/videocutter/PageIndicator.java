/*
 * Draws one small dot View per page of a ViewPager or RecyclerView adapter, and marks the current
 * page with a different background and an animation. The constructor reads sizes, animations and
 * drawables from XML attributes, fills defaults, and loads four animators: a select/deselect pair
 * played on page changes, and zero-duration copies applied to dots as they are created.
 * rebuildDots clears the children and adds one dot per item, and selectPage moves the selected
 * look from the old index to the new one. currentPosition is the shared state between them, and -1
 * means no dot is selected. setViewPager hooks up the page-change listener, while
 * setupRecyclerView passes this view to a scroll listener and a data observer.
 */
package com.drasavik.videocutter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.media.PageDataObserver;
import app.media.PagePageChangeListener;
import app.media.PageScrollListener;

public class PageIndicator extends LinearLayout {
    public ViewPager viewPager;
    public RecyclerView recyclerView;

    /**
     * -1 marks a size not given in XML, and the constructor replaces any negative size with 5dp.
     */
    public int margin = -1;
    public int dotWidth = -1;
    public int dotHeight = -1;

    public int animatorId = R.anim.scale_with_alpha;
    /**
     * 0 means there is no separate reverse animation, so deselection plays animatorId backwards
     * through ReverseInterpolator.
     */
    public int reverseAnimatorId = 0;
    public int selectedDrawableId = R.drawable.white_radius;
    public int unselectedDrawableId = R.drawable.white_radius;

    /**
     * The instant pair has duration 0 so a new dot jumps straight to its end state. The
     * select/deselect pair is shared by all dots and retargeted on each selection, so only one dot
     * runs each animation at a time.
     */
    public Animator selectedInstantAnimator;
    public Animator deselectedInstantAnimator;
    public Animator selectAnimator;
    public Animator deselectAnimator;

    public int currentPosition = -1;
    /**
     * These keep the configured sizes, so rebuildDots can restore them after shrinking dotWidth
     * and margin.
     */
    public int defaultMargin;
    public int baseWidth;

    /**
     * Any size left negative falls back to 5dp below.
     */
    public PageIndicator(Context context, AttributeSet attributes) {
        super(context, attributes);

        // Without attributes only the size and animation defaults below apply, and orientation and
        // gravity keep LinearLayout's own values.
        if (attributes != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.PageIndicator);
            dotWidth = typedArray.getDimensionPixelSize(R.styleable.PageIndicator_pi_width, -1);
            dotHeight = typedArray.getDimensionPixelSize(R.styleable.PageIndicator_pi_height, -1);
            margin = typedArray.getDimensionPixelSize(R.styleable.PageIndicator_pi_margin, -1);
            animatorId = typedArray.getResourceId(R.styleable.PageIndicator_pi_animator,
                    R.anim.scale_with_alpha);
            reverseAnimatorId = typedArray.getResourceId(R.styleable.PageIndicator_pi_animator_reverse, 0);
            selectedDrawableId = typedArray.getResourceId(R.styleable.PageIndicator_pi_drawable,
                    R.drawable.white_radius);
            // The unselected drawable defaults to the selected one, so a single pi_drawable styles
            // both states.
            unselectedDrawableId = typedArray.getResourceId(R.styleable.PageIndicator_pi_drawable_unselected,
                    selectedDrawableId);
            int orientation = typedArray.getInt(R.styleable.PageIndicator_pi_orientation, -1);
            // Only "vertical" (1) gives a vertical layout; a missing value (-1) or any other value
            // gives horizontal.
            setOrientation(orientation == LinearLayout.VERTICAL ? LinearLayout.VERTICAL
                    : LinearLayout.HORIZONTAL);
            int gravity = typedArray.getInt(R.styleable.PageIndicator_pi_gravity, -1);
            if (gravity < 0) gravity = Gravity.CENTER;
            setGravity(gravity);
            typedArray.recycle();
        }

        if (dotWidth < 0) dotWidth = dpToPx(5);
        if (dotHeight < 0) dotHeight = dpToPx(5);
        if (margin < 0) margin = dpToPx(5);

        // AnimatorInflater needs a real resource id, so a zero id falls back to the default
        // animation.
        if (animatorId == 0) animatorId = R.anim.scale_with_alpha;

        // Each animator is inflated on its own because one Animator has one target. animatorId and
        // reverseAnimatorId must be final before these calls.
        selectAnimator = loadAnimator(context);
        selectedInstantAnimator = loadAnimator(context);
        selectedInstantAnimator.setDuration(0);
        deselectAnimator = loadReverseAnimator(context);
        deselectedInstantAnimator = loadReverseAnimator(context);
        deselectedInstantAnimator.setDuration(0);

        selectedDrawableId = selectedDrawableId == 0 ? R.drawable.white_radius : selectedDrawableId;
        // This runs after the line above, so an unselected id of zero takes the already resolved
        // selected drawable.
        unselectedDrawableId = unselectedDrawableId == 0 ? selectedDrawableId : unselectedDrawableId;

        defaultMargin = margin;
        baseWidth = dotWidth;
    }

    public static void rebuildIndicator(PageIndicator indicator) {
        indicator.rebuildDots();
    }

    public static ViewPager getViewPager(PageIndicator indicator) {
        return indicator.viewPager;
    }

    /**
     * Returns the position it stored, so callers can assign and use it in one expression.
     */
    public static int setCurrentPosition(PageIndicator indicator, int position) {
        indicator.currentPosition = position;
        return position;
    }

    public ViewPager getViewPager() { return viewPager; }

    public void setCurrentPosition(int position) { currentPosition = position; }

    /** Redraws the dots for the current item count (same as rebuildDots). */
    public void refresh() { rebuildDots(); }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // A null pager, or one without an adapter, is only stored: no dots are built and no
        // listener is attached.
        if (this.viewPager != null && this.viewPager.getAdapter() != null) {
            // Resetting first makes rebuildDots draw every dot unselected before the current item
            // is selected below.
            currentPosition = -1;
            rebuildDots();
            // Removing before adding keeps a repeat call with the same pager from registering the
            // listener twice.
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
            this.viewPager.addOnPageChangeListener(pageChangeListener);
            pageChangeListener.onPageSelected(this.viewPager.getCurrentItem());
        }
    }

    /**
     * The recycler view must already have an adapter, because its observer is registered here.
     */
    public void setupRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new PageScrollListener(this));
        recyclerView.getAdapter().registerAdapterDataObserver(new PageDataObserver(this));
    }

    /**
     * end() runs before the animator is retargeted, so a dot still mid-animation is left in its
     * final state instead of stopping partway.
     */
    public void selectPage(int selectedIndex) {
        if (deselectAnimator.isRunning()) {
            deselectAnimator.end();
            deselectAnimator.cancel();
        }

        if (selectAnimator.isRunning()) {
            selectAnimator.end();
            selectAnimator.cancel();
        }

        if (currentPosition >= 0) {
            // getChildAt returns null for an index outside the current children, so a stale
            // position after a rebuild is skipped.
            View dot = getChildAt(currentPosition);
            if (dot != null) {
                dot.setBackgroundResource(unselectedDrawableId);
                deselectAnimator.setTarget(dot);
                deselectAnimator.start();
            }
        }

        View dot = getChildAt(selectedIndex);
        if (dot != null) {
            dot.setBackgroundResource(selectedDrawableId);
            selectAnimator.setTarget(dot);
            selectAnimator.start();
        }

        // If selectedIndex equals the old position, the same dot is deselected and then
        // reselected; the select animation starts last.
        currentPosition = selectedIndex;
    }

    /**
     * Same steps as selectPage, but currentPosition is not updated. The caller must store the
     * index (for example with setCurrentPosition) if a later call should deselect this dot.
     */
    public void updateSelection(int index) {
        if (deselectAnimator.isRunning()) {
            deselectAnimator.end();
            deselectAnimator.cancel();
        }

        if (selectAnimator.isRunning()) {
            selectAnimator.end();
            selectAnimator.cancel();
        }

        if (currentPosition >= 0) {
            View dot = getChildAt(currentPosition);
            if (dot != null) {
                dot.setBackgroundResource(unselectedDrawableId);
                deselectAnimator.setTarget(dot);
                deselectAnimator.start();
            }
        }

        View dot = getChildAt(index);
        if (dot != null) {
            dot.setBackgroundResource(selectedDrawableId);
            selectAnimator.setTarget(dot);
            selectAnimator.start();
        }
    }

    public int dpToPx(float dp) {
        Resources r = getResources();
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 5dp at density 2.75 gives
        // 13.75 + 0.5 = 14.25, which becomes 14.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    public final Animator loadAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, animatorId);
    }

    public final Animator loadReverseAnimator(Context context) {
        // With no reverse resource, the forward animation is inflated again and played backwards
        // by ReverseInterpolator.
        if (reverseAnimatorId == 0) {
            Animator animator = AnimatorInflater.loadAnimator(context, animatorId);
            animator.setInterpolator(new ReverseInterpolator());
            return animator;
        } else {
            return AnimatorInflater.loadAnimator(context, reverseAnimatorId);
        }
    }

    public final void rebuildDots() {
        int itemCount = 0;
        // Views are cleared first, so every early return below leaves the indicator with no dots.
        removeAllViews();
        if (recyclerView != null) {
            itemCount = recyclerView.getAdapter().getItemCount();
            // A recycler adapter with zero or one item shows no dots at all.
            if (itemCount > 1) {
                if (getWidth() > 0) {
                    // Shrink the dots when they would not fit into the available width
                    int allDotsWidth = (baseWidth + defaultMargin * 2 - 1) * itemCount;
                    if (allDotsWidth > getWidth()) {
                        // Example: baseWidth 14, defaultMargin 14, 10 items, width 300: (14 + 28 -
                        // 1) * 10 = 410 > 300, so dotWidth = margin = 300 / 30 = 10. Each dot then
                        // takes 10 plus two 10px margins, 30px in total, and dotHeight is left
                        // unchanged.
                        dotWidth = margin = getWidth() / (itemCount * 3);
                    } else {
                        dotWidth = baseWidth;
                        margin = defaultMargin;
                    }
                } else {
                    // Before layout getWidth() is 0, so the configured sizes are used.
                    dotWidth = baseWidth;
                    margin = defaultMargin;
                }
            } else {
                return;
            }
        }

        // When both sources are set, the pager's count replaces the recycler's. With neither set,
        // itemCount stays 0 and the loop adds nothing.
        if (viewPager != null) {
            PagerAdapter adapter = viewPager.getAdapter();

            if (adapter == null) {
                return;
            } else {
                itemCount = adapter.getCount();
            }

            if (itemCount <= 0) return;
        }

        int orientation = getOrientation();
        for (int i = 0; i < itemCount; i++) {
            // Only the dot at currentPosition is created in the selected state, so -1 builds every
            // dot unselected.
            if (currentPosition == i) {
                addDot(orientation, selectedDrawableId, selectedInstantAnimator);
            } else {
                addDot(orientation, unselectedDrawableId, deselectedInstantAnimator);
            }
        }
    }

    public final void addDot(int orientation, int dotDrawableId, Animator animator) {
        // The instant animator is shared by all dots, so one still running is finished before it
        // moves to the new dot.
        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View dot = new View(getContext());
        dot.setBackgroundResource(dotDrawableId);
        // addView with a width and height gives the child LinearLayout.LayoutParams, which is why
        // the cast below holds.
        addView(dot, dotWidth, dotHeight);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dot.getLayoutParams();

        // Margins go on both sides along the layout axis, so neighbouring dots sit two margins
        // apart.
        if (orientation == LinearLayout.HORIZONTAL) {
            params.leftMargin = margin;
            params.rightMargin = margin;
        } else {
            params.topMargin = margin;
            params.bottomMargin = margin;
        }

        dot.setLayoutParams(params);
        animator.setTarget(dot);
        animator.start();
    }

    /**
     * A single listener instance is kept so setViewPager can remove it before adding it again.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new PagePageChangeListener(this);

    // Plays an animation backwards
    private class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            // Maps 0 to 1 and 1 to 0, e.g. 0.25 gives 0.75. abs keeps the result non-negative for
            // inputs above 1.
            return Math.abs(1.0f - value);
        }
    }
}
