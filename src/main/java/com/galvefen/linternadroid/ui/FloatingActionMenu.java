/*
 * Arranges floating buttons in a centred vertical column whose last child is the menu's own "+"
 * toggle. addButton inserts each new button just before the toggle, hidden or shown to match the
 * current state. Tapping the toggle flips mExpanded, sets every child except the last to VISIBLE
 * or GONE, and then notifies the listener if one is set.
 */
package com.galvefen.linternadroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of floating buttons: its own "+" button, always shown at the bottom, expands the menu
 * so the added buttons show above it, and collapses it again.
 */
public class FloatingActionMenu extends LinearLayout {

    /**
     * Notified after each change of state.
     */
    public interface OnFloatingActionMenuListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    /**
     * Created in the constructor and added as the first child; addButton inserts before it, so it
     * stays last.
     */
    private final FloatingActionButton mMenuButton;
    private OnFloatingActionMenuListener mListener;
    private boolean mExpanded;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mMenuButton = new FloatingActionButton(context);
        mMenuButton.setIcon(android.R.drawable.ic_input_add);
        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mExpanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(mMenuButton);
    }

    public void setSize(int size) {
        mMenuButton.setSize(size);
    }

    /**
     * Uses the same colour for the normal and pressed states, so pressing does not change the
     * fill.
     */
    public void setButtonColor(int color) {
        mMenuButton.setColors(color, color);
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionMenuListener listener) {
        mListener = listener;
    }

    public void addButton(FloatingActionButton button) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Adds a 16dp gap below each added button, converted to pixels: a density of 2.0 gives 32
        // px.
        params.bottomMargin = Math.round(16 * getResources().getDisplayMetrics().density);
        // A button added while the menu is expanded shows at once; otherwise it appears at the
        // next expand.
        button.setVisibility(mExpanded ? VISIBLE : GONE);
        //Encima del botón del menú
        addView(button, getChildCount() - 1, params);
    }

    /**
     * Public, so callers can close the menu. The guard keeps a repeated call from notifying the
     * listener twice.
     */
    public void collapse() {
        if (mExpanded) {
            mExpanded = false;
            setButtonsVisibility(GONE);
            if (mListener != null) {
                mListener.onMenuCollapsed();
            }
        }
    }

    /**
     * Has no guard because only the toggle reaches it, and only while the menu is collapsed.
     */
    private void expand() {
        mExpanded = true;
        setButtonsVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onMenuExpanded();
        }
    }

    private void setButtonsVisibility(int visibility) {
        // Stops before the last child, the toggle, so the toggle always stays visible. With three
        // added buttons, children 0 to 2 change and child 3 stays as it is.
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
