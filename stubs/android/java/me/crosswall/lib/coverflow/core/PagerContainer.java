// Stand-in for me.crosswall.lib.coverflow.core.PagerContainer (Android-Coverflow library): a FrameLayout
// around a ViewPager child that lets its pages draw outside the pager and forwards touches to it.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private boolean overlapEnabled;

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // neighbours of the current page are visible beside the (narrower) pager
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findPager();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (pager == null && child instanceof ViewPager) attach((ViewPager) child);
    }

    private void findPager() {
        if (pager != null) return;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewPager) {
                attach((ViewPager) getChildAt(i));
                return;
            }
        }
    }

    private void attach(ViewPager viewPager) {
        pager = viewPager;
        pager.setClipChildren(false);
        pager.addOnPageChangeListener(this);
    }

    /** The ViewPager child; IllegalStateException if the container holds none. */
    public ViewPager getViewPager() {
        findPager();
        if (pager == null) throw new IllegalStateException("PagerContainer must contain a ViewPager");
        return pager;
    }

    /**
     * When on, the page nearest the middle is drawn above its neighbours (pages get a translationZ
     * that falls with their distance from the current position).
     */
    public void setOverlapEnabled(boolean overlapEnabled) {
        this.overlapEnabled = overlapEnabled;
        if (overlapEnabled) orderPages();
    }

    public boolean getOverlapEnabled() {
        return overlapEnabled;
    }

    /** Touches outside the pager's own bounds still drive it. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pager == null) return super.onTouchEvent(ev);
        MotionEvent copy = MotionEvent.obtain(ev);
        copy.offsetLocation(-pager.getLeft(), -pager.getTop());
        boolean handled = pager.dispatchTouchEvent(copy);
        copy.recycle();
        return handled || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (overlapEnabled) orderPages();
        // pages outside the pager's bounds are redrawn as they move
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void orderPages() {
        if (pager == null) return;
        int clientWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        if (clientWidth <= 0) return;
        float center = pager.getScrollX() + pager.getPaddingLeft();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            float distance = Math.abs(page.getLeft() - center) / clientWidth;
            page.setTranslationZ(-distance);
        }
    }
}
