/*
 * A two-tab selector that highlights one of two TextViews and reports the chosen side, 0 for left
 * or 1 for right, to an optional listener. init inflates the tabs, points each tab's click at
 * selectTab, selects the left tab and then applies the BiTabsView label attributes. selectTab
 * repaints both tabs with this view's own unselected backgrounds and colorPrimary text, then
 * notifies the listener. No selection is stored, so the current side is known only from listener
 * calls.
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

public class ModePicker extends LinearLayout {
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    private BiTabListener listener;

    private TextView tabLeft;
    private TextView tabRight;

    public ModePicker(Context context) {
        super(context);

        init(context, null);
    }

    public ModePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ModePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The view is inflated with a null parent and then added, so the layout root's own layout
        // params are replaced by addView's defaults.
        View root = inflate(getContext(), R.layout.view_mode_picker, null);
        addView(root);

        tabLeft = root.findViewById(R.id.tab_left);
        tabRight = root.findViewById(R.id.tab_right);

        tabLeft.setOnClickListener(v -> selectTab(LEFT));
        tabRight.setOnClickListener(v -> selectTab(RIGHT));

        // The default selection happens before a listener can be attached, so it is not reported.
        selectTab(LEFT);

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
     * LEFT selects the left tab, and any other value is drawn as the right tab selected. Only LEFT
     * or RIGHT leaves exactly one tab, the unselected one, clickable.
     */
    public void selectTab(int selectedTab) {
        tabLeft.setBackground(ContextCompat.getDrawable(
                getContext(), selectedTab == LEFT ? R.drawable.tab_selected_left : R.drawable.tab_unselected_left_violet
        ));
        tabLeft.setTextColor(ContextCompat.getColor(
                getContext(), selectedTab == LEFT ? R.color.white : R.color.colorPrimary
        ));

        tabRight.setTextColor(ContextCompat.getColor(
                getContext(), selectedTab == LEFT ? R.color.colorPrimary : R.color.white
        ));
        tabRight.setBackground(ContextCompat.getDrawable(
                getContext(), selectedTab == LEFT ? R.drawable.tab_unselected_right_violet : R.drawable.tab_selected_right
        ));

        tabLeft.setClickable(selectedTab == RIGHT);
        tabRight.setClickable(selectedTab == LEFT);

        // Fires on every selectTab call, including repeats of the side already shown.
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

    public interface BiTabListener {
        void onTabSelected(int position);
    }
}
