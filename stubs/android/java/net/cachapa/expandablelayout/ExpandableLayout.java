// Stand-in for net.cachapa.expandablelayout.ExpandableLayout, written small: a FrameLayout whose
// height follows an expansion fraction (0 = collapsed: height 0 and GONE, 1 = expanded).
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Layout attributes read by name from the AttributeSet (app/res-auto namespace, no styleable
 * needed): {@code el_expanded} (boolean, default false) and {@code el_duration} (int ms, default 300).
 */
public class ExpandableLayout extends FrameLayout {
    private static final int DEFAULT_DURATION = 300;

    /** The states reported to {@link OnExpansionUpdateListener}. */
    public static final class State {
        public static final int COLLAPSED = 0;
        public static final int COLLAPSING = 1;
        public static final int EXPANDING = 2;
        public static final int EXPANDED = 3;

        private State() {
        }
    }

    public interface OnExpansionUpdateListener {
        /**
         * @param expansionFraction 0 (collapsed) to 1 (expanded)
         * @param state one of {@link State}
         */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private int duration = DEFAULT_DURATION;
    private float expansion;
    private int state;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boolean expanded = false;
        if (attrs != null) {
            // read by name, whatever namespace prefix the layout gave them (normally res-auto)
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("el_expanded".equals(name)) expanded = attrs.getAttributeBooleanValue(i, false);
                else if ("el_duration".equals(name)) duration = attrs.getAttributeIntValue(i, DEFAULT_DURATION);
            }
        }
        expansion = expanded ? 1f : 0f;
        state = expanded ? State.EXPANDED : State.COLLAPSED;
        setVisibility(expanded ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }

    public boolean isExpanded() {
        return state == State.EXPANDING || state == State.EXPANDED;
    }

    public float getExpansion() {
        return expansion;
    }

    public int getState() {
        return state;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        setExpanded(!isExpanded(), animate);
    }

    public void expand() {
        expand(true);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse() {
        collapse(true);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public void setExpanded(boolean expand) {
        setExpanded(expand, true);
    }

    /** Animated only when asked and the layout is on screen; otherwise the change is immediate. */
    public void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded() && animator == null) {
            // Already there (or heading there): just make sure the end state is applied.
            setExpansion(expand ? 1f : 0f);
            return;
        }
        float target = expand ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate && isLaidOut() && isAttachedToWindow()) {
            animateTo(target);
        } else {
            setExpansion(target);
        }
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    /** Sets the fraction directly (0..1) and updates height, visibility, state and listener. */
    public void setExpansion(float fraction) {
        setExpansion(fraction, -1f);
    }

    /** target is where a running animation heads (0 or 1), or -1 when not animating. */
    private void setExpansion(float fraction, float target) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        float delta = fraction - expansion;
        if (target >= 0f && fraction != target) state = target > 0f ? State.EXPANDING : State.COLLAPSING;
        else if (fraction == 0f) state = State.COLLAPSED;
        else if (fraction == 1f) state = State.EXPANDED;
        else if (delta < 0) state = State.COLLAPSING;
        else if (delta > 0) state = State.EXPANDING;

        boolean changed = fraction != expansion;
        expansion = fraction;
        setVisibility(state == State.COLLAPSED ? GONE : VISIBLE);
        if (changed) requestLayout();
        if (listener != null) listener.onExpansionUpdate(fraction, state);
    }

    private void animateTo(final float target) {
        final ValueAnimator a = ValueAnimator.ofFloat(expansion, target);
        a.setDuration(duration);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        // state is set ahead so isExpanded() answers the direction of travel at once
        state = target > expansion ? State.EXPANDING : State.COLLAPSING;
        if (target > 0f) setVisibility(VISIBLE);
        a.addUpdateListener(anim -> setExpansion((Float) anim.getAnimatedValue(), target));
        a.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == a) animator = null;
                if (!cancelled) setExpansion(target);
            }
        });
        animator = a;
        a.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            ValueAnimator a = animator;
            animator = null;
            a.cancel();
            setExpansion(isExpanded() ? 1f : 0f);
        }
        super.onDetachedFromWindow();
    }
}
