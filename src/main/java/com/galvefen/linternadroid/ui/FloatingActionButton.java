package com.galvefen.linternadroid.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageButton;

/**
 * A round button filled with its normal colour, or its pressed colour while pressed, with its icon
 * in the middle. Size 0 is the normal size (56dp), 1 the small one (40dp).
 */
public class FloatingActionButton extends ImageButton {

    private int mSize;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public void setColors(int colorNormal, int colorPressed) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, createCircle(colorPressed));
        background.addState(new int[]{}, createCircle(colorNormal));
        setBackgroundDrawable(background);
    }

    public void setIcon(int icon) {
        setImageResource(icon);
    }

    public void setSize(int size) {
        mSize = size;
        requestLayout();
    }

    private ShapeDrawable createCircle(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        return circle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = Math.round((mSize == 0 ? 56 : 40) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(diameter, diameter);
    }
}
