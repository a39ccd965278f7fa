/*
 * Gives an ImageButton built from layout attributes an oval background filled with the accent
 * colour, so the button is drawn as a circle whatever icon it holds.
 */
package com.zendanex.chu.smartscreen.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zendanex.chu.smartscreen.R;

/**
 * A round image button.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(getResources().getColor(R.color.colorAccent));
        setBackground(round);
    }
}
