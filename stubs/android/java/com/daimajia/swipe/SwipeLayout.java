// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout library), written small: a FrameLayout
// whose last child is the surface and first child the bottom view; a horizontal drag or open()/close() reveals it.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom view sits at the drag edge: the right edge unless the bottom view's layout_gravity is
 * left/start (or {@link #setDragEdge} says otherwise). Dragging the surface towards the other side
 * reveals it; on release the layout settles open or closed. While closed, the bottom view is kept
 * INVISIBLE so that taps on the surface never reach it.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status { Middle, Open, Close }

    public enum DragEdge { Left, Top, Right, Bottom }

    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private static final int SETTLE_DURATION_MS = 200;

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;

    private DragEdge dragEdge;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;

    /** Horizontal shift of the surface: negative for the right edge, positive for the left edge. */
    private float offset;
    /** Asked to be open before the bottom view had a size; applied at the next layout. */
    private boolean openRequested;
    private ValueAnimator animator;

    private float downX;
    private float downY;
    private float offsetAtDown;
    private boolean dragging;
    private boolean tapOnOpenSurface;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
    }

    // ---- public API used by the adapters -------------------------------------------------

    public void addSwipeListener(SwipeListener listener) {
        if (listener != null) swipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    public void removeAllSwipeListener() {
        swipeListeners.clear();
    }

    public Status getOpenStatus() {
        int range = dragRange();
        if (range == 0) return openRequested ? Status.Open : Status.Close;
        if (offset == 0f) return Status.Close;
        if (Math.abs(offset) >= range) return Status.Open;
        return Status.Middle;
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        openRequested = true;
        if (dragRange() == 0) {
            requestLayout();
            return;
        }
        moveTo(openOffset(), smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        openRequested = false;
        moveTo(0f, smooth);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean smooth) {
        if (getOpenStatus() == Status.Open) close(smooth);
        else open(smooth);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * Any edge other than Left ends up treated as Right by rightEdge(), so Top and Bottom still
     * give a horizontal drag from the right in this stub, whereas the library drags vertically for
     * those edges.
     */
    public void setDragEdge(DragEdge edge) {
        dragEdge = edge;
        requestLayout();
    }

    public DragEdge getDragEdge() {
        return effectiveEdge();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getCurrentBottomView() {
        // Only the first child can be a bottom view in this stub, and it serves whichever edge is
        // in use; the library can hold one bottom view per drag edge and returns the one for the
        // current edge.
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    // ---- layout ----------------------------------------------------------------------------

    private DragEdge effectiveEdge() {
        if (dragEdge != null) return dragEdge;
        View bottom = getCurrentBottomView();
        if (bottom != null && bottom.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            int g = ((FrameLayout.LayoutParams) bottom.getLayoutParams()).gravity;
            if (g != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                int h = Gravity.getAbsoluteGravity(g, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (h == Gravity.LEFT) return DragEdge.Left;
            }
        }
        return DragEdge.Right;
    }

    private boolean rightEdge() {
        return effectiveEdge() != DragEdge.Left;
    }

    private int dragRange() {
        View bottom = getCurrentBottomView();
        if (bottom == null) return 0;
        int w = bottom.getWidth() > 0 ? bottom.getWidth() : bottom.getMeasuredWidth();
        ViewGroup.LayoutParams lp = bottom.getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            w += ((MarginLayoutParams) lp).leftMargin + ((MarginLayoutParams) lp).rightMargin;
        }
        return Math.max(w, 0);
    }

    private float openOffset() {
        return rightEdge() ? -dragRange() : dragRange();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getCurrentBottomView();
        if (bottomView == null) return;
        int width = right - left;
        int bw = bottomView.getMeasuredWidth();
        int lm = 0;
        int rm = 0;
        if (bottomView.getLayoutParams() instanceof MarginLayoutParams) {
            lm = ((MarginLayoutParams) bottomView.getLayoutParams()).leftMargin;
            rm = ((MarginLayoutParams) bottomView.getLayoutParams()).rightMargin;
        }
        int bl;
        if (rightEdge()) {
            bl = showMode == ShowMode.PullOut ? width - getPaddingRight() + lm : width - getPaddingRight() - rm - bw;
        } else {
            bl = showMode == ShowMode.PullOut ? getPaddingLeft() - rm - bw : getPaddingLeft() + lm;
        }
        bottomView.layout(bl, bottomView.getTop(), bl + bw, bottomView.getBottom());

        int range = dragRange();
        if (animator == null || !animator.isRunning()) {
            if (openRequested && range > 0) {
                applyOffset(openOffset());
            } else {
                // keep the offset inside the (possibly new) range
                applyOffset(Math.max(-range, Math.min(range, offset)));
            }
        }
        applyTranslations();
    }

    private void applyTranslations() {
        View surface = getSurfaceView();
        View bottomView = getCurrentBottomView();
        if (surface != null) surface.setTranslationX(offset);
        if (bottomView != null) {
            bottomView.setTranslationX(showMode == ShowMode.PullOut ? offset : 0f);
            bottomView.setVisibility(offset == 0f ? INVISIBLE : VISIBLE);
        }
    }

    // ---- moving and listeners -----------------------------------------------------------------

    private void moveTo(float target, boolean smooth) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!smooth || !isLaidOut() || target == offset) {
            applyOffset(target);
            return;
        }
        final ValueAnimator a = ValueAnimator.ofFloat(offset, target);
        a.setDuration(SETTLE_DURATION_MS);
        a.addUpdateListener(anim -> applyOffset((Float) anim.getAnimatedValue()));
        animator = a;
        a.start();
    }

    private void applyOffset(float newOffset) {
        Status before = getOpenStatus();
        offset = newOffset;
        applyTranslations();
        Status after = getOpenStatus();
        if (after == Status.Close) openRequested = false;
        else if (after == Status.Open) openRequested = true;
        if (before == after && after != Status.Middle) return;

        List<SwipeListener> ls = new ArrayList<>(swipeListeners);
        if (before == Status.Close && after != Status.Close) {
            for (SwipeListener l : ls) l.onStartOpen(this);
        } else if (before == Status.Open && after != Status.Open) {
            for (SwipeListener l : ls) l.onStartClose(this);
        }
        View surface = getSurfaceView();
        int leftOffset = surface == null ? 0 : surface.getLeft() + Math.round(offset);
        int topOffset = surface == null ? 0 : surface.getTop();
        for (SwipeListener l : ls) l.onUpdate(this, leftOffset, topOffset);
        if (after == Status.Open && before != Status.Open) {
            for (SwipeListener l : ls) l.onOpen(this);
        } else if (after == Status.Close && before != Status.Close) {
            for (SwipeListener l : ls) l.onClose(this);
        }
    }

    // ---- touch -------------------------------------------------------------------------------------

    private boolean canSwipe() {
        return swipeEnabled && getChildCount() >= 2 && isEnabled();
    }

    /** Whether a horizontal move of dx from the down position would move the surface. */
    private boolean wouldMove(float dx) {
        float target = clamp(offsetAtDown + dx);
        return target != offsetAtDown;
    }

    private float clamp(float value) {
        int range = dragRange();
        return rightEdge() ? Math.max(-range, Math.min(0f, value)) : Math.max(0f, Math.min(range, value));
    }

    private boolean inSurface(float x, float y) {
        View s = getSurfaceView();
        if (s == null) return false;
        float left = s.getLeft() + s.getTranslationX();
        return x >= left && x < left + s.getWidth() && y >= s.getTop() && y < s.getBottom();
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        offsetAtDown = offset;
        dragging = false;
        tapOnOpenSurface = getOpenStatus() != Status.Close && inSurface(downX, downY);
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private boolean shouldStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && wouldMove(dx);
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    }

    private void endGesture() {
        dragging = false;
        tapOnOpenSurface = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void release() {
        float vx = 0f;
        float vy = 0f;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            vx = velocityTracker.getXVelocity();
            vy = velocityTracker.getYVelocity();
        }
        for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onHandRelease(this, vx, vy);
        boolean open;
        float towardsOpen = rightEdge() ? -vx : vx;
        if (towardsOpen > minFlingVelocity) open = true;
        else if (towardsOpen < -minFlingVelocity) open = false;
        else open = Math.abs(offset) > dragRange() / 2f;
        openRequested = open;
        moveTo(open ? openOffset() : 0f, true);
    }

    /**
     * This layout takes every touch no child takes (so it can follow a drag); a plain tap is then
     * passed on as a click to the nearest clickable ancestor, e.g. a list row holding the layout.
     */
    private void clickClickableAncestor() {
        ViewParent p = getParent();
        while (p instanceof View) {
            View v = (View) p;
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            p = v.getParent();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) return super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // An open surface is taken over: a tap on it closes the layout.
                return tapOnOpenSurface;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(ev);
                if (!dragging && shouldStartDrag(ev)) startDrag();
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch (or an open surface was intercepted).
                onDown(ev);
                if (!tapOnOpenSurface) super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(ev);
                if (!dragging && shouldStartDrag(ev)) {
                    startDrag();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    applyOffset(clamp(offsetAtDown + ev.getX() - downX));
                } else if (!tapOnOpenSurface) {
                    super.onTouchEvent(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) velocityTracker.addMovement(ev);
                if (dragging) {
                    release();
                } else if (tapOnOpenSurface) {
                    close(true);
                } else if (isClickable()) {
                    super.onTouchEvent(ev);
                } else {
                    clickClickableAncestor();
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) release();
                else super.onTouchEvent(ev);
                endGesture();
                return true;
            default:
                return true;
        }
    }
}
