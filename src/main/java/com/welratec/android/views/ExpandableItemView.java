/*
 * A LinearLayout with a header showing a title, a left icon and an arrow, whose other children sit
 * in a collapsible ExpandableLayout that clicks on the view open and close. The constructor
 * inflates a layout that holds the title, the icons and the collapsible area. After that, addView
 * sends each child whose id is main into this view itself and every other child into the
 * collapsible area. The expanded state is read from XML attributes before inflation, kept in the
 * public field expanded, and pushed by setExpanded to the inner layout, the arrow and an optional
 * listener.
 */
package com.welratec.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welratec.android.R;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ExpandableItemView extends LinearLayout {
    private static final String TAG = ExpandableItemView.class.getSimpleName();

    /**
     * Public and written directly by the click handlers; a change only becomes visible through
     * setExpanded.
     */
    public boolean expanded;
    private String title;
    private Drawable leftIconSrc;

    private View viewRoot;

    private TextView titleTv;
    private ImageView leftImage;
    private ImageView rightImage;

    private ExpandableLayout expandableLayout;

    /**
     * Called with a null button and the new state on every setExpanded, including the call made in
     * init before any listener can be set.
     */
    private CompoundButton.OnCheckedChangeListener expandedListener;


    public ExpandableItemView(Context context) {
        this(context, null);
    }

    public ExpandableItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Until the constructor has finished inflating, expandableLayout is null, so any child added
     * before then must carry the id main. Children declared inside this view in XML arrive after
     * construction and go to the collapsible area.
     */
    @Override
    public void addView(View child) {
        Log.d(TAG, "addView1: ");
        if(child.getId() == R.id.main) {
            Log.d(TAG, "addView: MAIN");
            super.addView(child);
        } else {
            expandableLayout.addView(child);
        }
    }

    /**
     * Same routing as addView(View); this is the form used when layout params are passed along, as
     * layout inflation does.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        Log.d(TAG, "addView2: " + child.getClass().getSimpleName());
        if(child.getId() == R.id.main) {
            Log.d(TAG, "addView: MAIN");
            super.addView(child, params);
        } else {
            expandableLayout.addView(child, params);
        }

    }

    /**
     * Method to initialize component's UI.
     */
    private void init(Context context, AttributeSet attrs) {
        Log.d(TAG, "init: ");
        // Attributes are read first so that title, icon and expanded hold their values before the
        // views that show them are found.
        initAttributes(context, attrs);

        viewRoot = inflate(context, R.layout.view_expandable_item, this);

        titleTv = viewRoot.findViewById(R.id.text_title);
        leftImage = viewRoot.findViewById(R.id.image_section_icon);
        rightImage = viewRoot.findViewById(R.id.image_right_toggle);

        expandableLayout = viewRoot.findViewById(R.id.layout_section_content);

        titleTv.setText(title);
        leftImage.setImageDrawable(leftIconSrc);
        // Applies the initial state through setExpanded, so the inner layout and the arrow match
        // the attribute from the start.
        setExpanded(expanded);
        rightImage.setImageResource(expanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right);

        // The default click handler flips the state. setExternalOnClickListener replaces it.
        setOnClickListener(view -> {
            expanded = !expanded;
            setExpanded(expanded);
        });
        Log.d(TAG, "init: isClickable " + title + " "  + isClickable());
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ExpandableItemView, 0, 0);

            try {
                title = a.getString(R.styleable.ExpandableItemView_itemTitle);
                leftIconSrc = a.getDrawable(R.styleable.ExpandableItemView_itemIcon);
                // expanded defaults to false when the attribute is missing. With no attrs at all,
                // every field keeps its Java default.
                expanded = a.getBoolean(R.styleable.ExpandableItemView_itemExpanded, false);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Method used to expand and collapse {@link ExpandableItemView}.
     */
    public void setExpanded(boolean expanded) {
        Log.d(TAG, "setExpanded: " + title + " " + expanded);
        this.expanded = expanded;

        // The second argument makes the inner layout animate the change.
        expandableLayout.setExpanded(expanded, true);
        rightImage.setImageResource(expanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right);

        if (expandedListener != null) {
            expandedListener.onCheckedChanged(null, expanded);
        }
    }

    public void setOnExpandedListener(CompoundButton.OnCheckedChangeListener expandedListener) {
        this.expandedListener = expandedListener;
    }

    /**
     * Passes the listener to the inner {@link ExpandableLayout}.
     */
    public void setOnExpansionUpdateListener(ExpandableLayout.OnExpansionUpdateListener listener) {
        expandableLayout.setOnExpansionUpdateListener(listener);
    }

    /**
     * Sets a click listener that runs before the expanded state is toggled.
     */
    public void setExternalOnClickListener(View.OnClickListener externalListener) {
        // Replaces the default toggle handler. The external listener runs first and receives this
        // view, so it still sees the old value in expanded before the state flips.
        setOnClickListener(view -> {
            if (externalListener != null) externalListener.onClick(ExpandableItemView.this);
            expanded = !expanded;
            setExpanded(expanded);
        });
    }

    public void setTitle(String title) {
        this.title = title;
        titleTv.setText(title);
    }

    public void setTitle(int resId) {
        this.title = getResources().getString(resId);
        titleTv.setText(resId);
    }

    public void setLeftIcon(int resId) {
        this.leftIconSrc = getResources().getDrawable(resId);
        leftImage.setImageDrawable(leftIconSrc);
    }

    public void setHtmlTitle(String title) {
        this.title = title;
        // The text is shown parsed as HTML, while the title field keeps the raw markup.
        titleTv.setText(Html.fromHtml(title));
    }
}
