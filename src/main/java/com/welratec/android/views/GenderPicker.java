/*
 * A two-tab selector that highlights one of two TextViews and reports the chosen side, 0 for left
 * or 1 for right, to an optional listener. init inflates the tabs, points each tab's click at
 * selectTab, selects the right tab by default and then applies the left and right labels from the
 * BiTabsView attributes. selectTab is the only place that changes selectedTab and the tab styling,
 * which keeps colours, backgrounds and clickability in step.
 */
package com.welratec.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welratec.android.R;

public class GenderPicker extends LinearLayout {
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    private BiTabListener listener;

    private int selectedTab;

    private TextView tabLeft;
    private TextView tabRight;

    public GenderPicker(Context context) {
        super(context);

        init(context, null);
    }

    public GenderPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public GenderPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The view is inflated with a null parent and then added, so the layout params on the
        // layout's root are ignored and addView's defaults are used.
        View root = inflate(getContext(), R.layout.view_gender_picker, null);
        addView(root);

        tabLeft = root.findViewById(R.id.tab_left);
        tabRight = root.findViewById(R.id.tab_right);

        tabLeft.setOnClickListener(v -> selectTab(LEFT));
        tabRight.setOnClickListener(v -> selectTab(RIGHT));

        // This runs before any listener can be set, so the default choice is never reported.
        selectTab(RIGHT);

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.BiTabsView, 0, 0);

            try {
                tabLeft.setText(a.getString(R.styleable.BiTabsView_leftText));
                tabRight.setText(a.getString(R.styleable.BiTabsView_rightText));
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Any value other than LEFT styles the right tab as selected. Only the unselected tab stays
     * clickable, so tapping the current tab does nothing; a value other than 0 or 1 leaves both
     * tabs unclickable.
     */
    public void selectTab(int selectedTab) {
        this.selectedTab = selectedTab;

        tabLeft.setBackground(ContextCompat.getDrawable(
                getContext(),
                selectedTab == LEFT ? R.drawable.tab_selected_left : R.drawable.tab_unselected_left)
        );
        tabLeft.setTextColor(ContextCompat.getColor(
                getContext(), selectedTab == LEFT ? R.color.white : R.color.charcoal_grey));

        tabRight.setTextColor(ContextCompat.getColor(
                getContext(), selectedTab == LEFT ? R.color.charcoal_grey : R.color.white));
        tabRight.setBackground(ContextCompat.getDrawable(
                getContext(),
                selectedTab == LEFT ? R.drawable.tab_unselected_right : R.drawable.tab_selected_right)
        );

        tabLeft.setClickable(selectedTab == RIGHT);
        tabRight.setClickable(selectedTab == LEFT);

        // The listener fires on every call, including one that selects the side already chosen.
        if (listener != null) listener.onTabSelected(selectedTab);
    }

    public void setLeftText(String text) {
        tabLeft.setText(text);
    }

    public void setRightText(String text) {
        tabRight.setText(text);
    }

    public void setBiTabListener(BiTabListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the last value passed to selectTab, which is RIGHT until another tab is selected.
     */
    public int getSelectedTab() {
        return selectedTab;
    }

    public interface BiTabListener {
        void onTabSelected(int position);
    }
}
