/*
 * Turns touch into a fractional page position and lays the pages out from it. setPosition is the
 * one place that moves children: it keeps the pages at round(position) ± 1 attached and shifts
 * each by its distance from position. Touches pass through onInterceptTouchEvent until a drag
 * along the axis beats the slop; then onTouchEvent feeds drag, which keeps the move within one
 * page of currentPage. On release, settleTo animates to a whole page chosen by rounding or by
 * fling direction. currentPage changes only in settleTo, flipTo, setAdapter and dataSetChanged,
 * while pagePosition follows every frame.
 */
package com.obmetra.news.tech.elements.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows one page of a list adapter at a time. A drag or fling along the flip axis (vertical unless
 * the layout sets android:orientation="horizontal") slides the current page out and the next or
 * previous one in; flipTo jumps straight to a page. The page before and after the current one are
 * kept as children, the rest go back to the ViewRecycler. Pulling past the first or last page is
 * handed to the over-flip effect.
 */
public class FlipView extends FrameLayout {

    /**
     * Fixed when the view is built from the orientation attribute; a FlipView made in code without
     * attributes flips vertically.
     */
    private final boolean vertical;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final ViewRecycler recycler = new ViewRecycler();
    /**
     * Pages now attached as children, keyed by adapter position; after each setPosition it holds
     * at most three.
     */
    private final SparseArray<View> activePages = new SparseArray<>();
    private final OverFlipEffect overFlipEffect;

    private ListAdapter adapter;
    /**
     * Cached adapter count, refreshed only in setAdapter and on data changes.
     */
    private int pageCount;
    private int currentPage;
    /** Position along the flip axis in pages: 1.5 is half way between page 1 and page 2. */
    private float pagePosition;

    private boolean flipping;
    /**
     * The down point, plus the last coordinate along the axis, which each drag delta is measured
     * from.
     */
    private float downX, downY, lastMotion;
    private VelocityTracker velocityTracker;
    /**
     * Non-null only while a settle animation runs.
     */
    private ValueAnimator settleAnimator;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = attrs == null || attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "orientation", LinearLayout.VERTICAL) == LinearLayout.VERTICAL;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // drag, settleTo and dispatchDraw all check this for null before using it.
        overFlipEffect = OverFlipEffectFactory.create(this, OverFlipMode.GLOW);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        // Old children and the page map are dropped; the recycler keeps its pooled views and is
        // sized for the new adapter's type count.
        removeAllViews();
        activePages.clear();
        this.adapter = adapter;
        currentPage = 0;
        pageCount = 0;
        if (adapter != null) {
            recycler.setViewTypeCount(adapter.getViewTypeCount());
            adapter.registerDataSetObserver(dataSetObserver);
            pageCount = adapter.getCount();
        }
        // Attaches pages 0 and 1 of the new adapter, or nothing when it is null or empty.
        setPosition(0);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean isFlippingVertically() {
        return vertical;
    }

    /**
     * Shows the page at once, without animation.
     */
    public void flipTo(int page) {
        // Valid pages run from 0 to pageCount - 1; with no pages, every call throws.
        if (page < 0 || page >= pageCount) {
            throw new IllegalArgumentException("page " + page + " is not within 0 and " + (pageCount - 1));
        }
        // A running settle is cancelled first so its next frame does not move the view away again.
        stopSettling();
        currentPage = page;
        setPosition(page);
    }

    private void dataSetChanged() {
        // Walks backwards because releasePage removes entries from activePages during the loop.
        for (int i = activePages.size() - 1; i >= 0; i--) {
            releasePage(activePages.keyAt(i));
        }
        // The pooled views are bound again to whatever the adapter now holds.
        recycler.clear();
        pageCount = adapter.getCount();
        // Clamped into the new range: at page 7, a shrink to 5 pages shows page 4, and an empty
        // adapter gives max(0, -1) = 0.
        currentPage = Math.max(0, Math.min(currentPage, pageCount - 1));
        setPosition(currentPage);
    }

    private int extent() {
        // At least 1, so dividing by the extent before the first layout never divides by zero.
        return Math.max(1, vertical ? getHeight() : getWidth());
    }

    private void setPosition(float position) {
        pagePosition = position;
        // The page nearest to position, clamped to a valid index; 2.6 gives 3, so pages 2 to 4
        // stay attached.
        int center = Math.max(0, Math.min(Math.round(position), pageCount - 1));
        for (int i = activePages.size() - 1; i >= 0; i--) {
            int page = activePages.keyAt(i);
            // page >= pageCount catches pages the adapter no longer has.
            if (page < center - 1 || page > center + 1 || page >= pageCount) {
                releasePage(page);
            }
        }
        for (int page = center - 1; page <= center + 1; page++) {
            if (page >= 0 && page < pageCount && activePages.get(page) == null) {
                obtainPage(page);
            }
        }
        for (int i = 0; i < activePages.size(); i++) {
            View view = activePages.valueAt(i);
            // Offset in pages, times the height or width: at position 2.25, page 2 sits at -0.25
            // and page 3 at 0.75 of a page.
            float offset = activePages.keyAt(i) - position;
            if (vertical) {
                view.setTranslationY(offset * extent());
            } else {
                view.setTranslationX(offset * extent());
            }
            // Only pages less than a whole page away can show; neighbours at exactly ±1 stay
            // attached but hidden.
            view.setVisibility(Math.abs(offset) < 1 ? View.VISIBLE : View.INVISIBLE);
        }
        invalidate();
    }

    private void obtainPage(int page) {
        int viewType = adapter.getItemViewType(page);
        ViewRecycler.ScrapView scrap = recycler.getScrapView(page, viewType);
        View view;
        if (scrap != null && scrap.inUse) {
            // Still bound to this very page.
            view = scrap.view;
        } else {
            // Otherwise the adapter binds the page, reusing a pooled view of the same type when
            // there is one.
            view = adapter.getView(page, scrap == null ? null : scrap.view, this);
        }
        activePages.put(page, view);
        addView(view);
    }

    private void releasePage(int page) {
        View view = activePages.get(page);
        activePages.remove(page);
        removeView(view);
        // The view is pooled under the view type of the page it showed, so it is only offered back
        // for pages of that type.
        recycler.addScrapView(view, page, adapter.getItemViewType(page));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Translations are in pixels, so they are applied again for the new size.
        setPosition(pagePosition);
    }

    private float axis(MotionEvent ev) {
        return vertical ? ev.getY() : ev.getX();
    }

    private void trackMotion(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        lastMotion = axis(ev);
        // A touch during the settle animation catches the page where it is.
        flipping = stopSettling();
    }

    private boolean checkStartFlip(MotionEvent ev) {
        float along = vertical ? ev.getY() - downY : ev.getX() - downX;
        float across = vertical ? ev.getX() - downX : ev.getY() - downY;
        // A flip starts only when the finger has gone further than the slop along the axis and
        // further along than across; mostly sideways moves are left to the children.
        if (!flipping && Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across)) {
            flipping = true;
            // lastMotion is reset here so the slop distance is not applied as a jump.
            lastMotion = axis(ev);
            if (getParent() != null) {
                // Stops a scrolling parent from taking the gesture once this view owns it.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return flipping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no pages, touches go to the children and this view never takes them.
        if (pageCount == 0) {
            return false;
        }
        trackMotion(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // Intercepts at once only when this down stopped a settle animation.
                return flipping;
            case MotionEvent.ACTION_MOVE:
                return checkStartFlip(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch that ended without a flip frees the tracker here, since onTouchEvent may
                // never see its end.
                if (!flipping) {
                    endTouch();
                }
                return flipping;
        }
        return flipping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pageCount == 0) {
            return false;
        }
        trackMotion(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!flipping) {
                    startTouch(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkStartFlip(ev)) {
                    float delta = axis(ev) - lastMotion;
                    lastMotion = axis(ev);
                    // Pixels become pages with the sign reversed: dragging up 100 px on a 1000 px
                    // tall view adds 0.1 to the position.
                    drag(-delta / extent());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Without a fast enough fling, the nearest whole page wins: 1.4 settles on 1, and
                // 1.6 on 2.
                int target = Math.round(pagePosition);
                if (flipping && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Velocity in pixels per second, compared with the platform's minimum fling
                    // speed.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // Moving the finger up (or left) brings the next page.
                        target = velocity < 0 ? (int) Math.ceil(pagePosition) : (int) Math.floor(pagePosition);
                    }
                }
                endTouch();
                // A cancelled touch also settles, so the view never stays between pages.
                settleTo(target);
                break;
        }
        return true;
    }

    private void endTouch() {
        flipping = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void drag(float deltaPages) {
        // One gesture reaches the next or previous page at most.
        float position = Math.max(currentPage - 1, Math.min(pagePosition + deltaPages, currentPage + 1));
        float last = pageCount - 1;
        if (position >= 0 && position <= last) {
            if (overFlipEffect != null) {
                overFlipEffect.reset();
            }
        } else if (overFlipEffect != null) {
            // Beyond either end, the pull is handed to the effect in pixels along with the range 0
            // to the last page in pixels, and the position it returns, turned back into pages, is
            // shown.
            position = overFlipEffect.onPull(position * extent(), 0, last * extent()) / extent();
        } else {
            position = Math.max(0, Math.min(position, last));
        }
        setPosition(position);
    }

    private void settleTo(int page) {
        // Clamped so a fling past the last page or an over-pull settles inside the range.
        page = Math.max(0, Math.min(page, pageCount - 1));
        if (overFlipEffect != null) {
            overFlipEffect.reset();
        }
        currentPage = page;
        settleAnimator = ValueAnimator.ofFloat(pagePosition, page);
        // 150 ms plus up to 150 ms by distance: from 1.4 to 2 takes 150 + 150 × 0.6 = 240 ms, and
        // a full page or more takes 300 ms.
        settleAnimator.setDuration((long) (150 + 150 * Math.min(1f, Math.abs(page - pagePosition))));
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPosition((Float) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared when the animation ends, so stopSettling then reports false.
                settleAnimator = null;
            }
        });
        settleAnimator.start();
    }

    /**
     * Returns true when an animation was running.
     */
    private boolean stopSettling() {
        if (settleAnimator == null) {
            return false;
        }
        ValueAnimator animator = settleAnimator;
        settleAnimator = null;
        // cancel also triggers onAnimationEnd; the position stays where the last frame left it.
        animator.cancel();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The effect is drawn over the pages, and another frame is requested while it reports more
        // to draw.
        if (overFlipEffect != null && overFlipEffect.draw(canvas)) {
            postInvalidateOnAnimation();
        }
    }
}
