/*
 * Draws a row of DIP switches from nested LinearLayouts: each column has an ON label, a slide with
 * an upper and a lower block, one of them highlighted, and the 1-based switch number below. The
 * switch count and the initial bit value come from XML attributes or from the field defaults.
 * init() rebuilds every child view and resets positions from valDip, so calling setNumDip discards
 * any positions set earlier. setDipPosition updates the stored boolean array and recolors the two
 * blocks of a switch together.
 */
package it.seneca.easysetupapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DipSwitchesView extends LinearLayout {

    /**
     * These defaults apply only when built from code; when built from XML, readAttrs falls back to
     * one switch instead.
     */
    private int numDip = 4;
    private int valDip = 0;
    private boolean[] dipPosition;
    private TextView[] vUP;
    private TextView[] vDWN;
    private Context context;
    /**
     * ARGB colors: black body, dark grey slide, grey for the inactive block and light grey for the
     * active block.
     */
    private int colorBody = 0xFF000000;
    private int colorSlide = 0XFF282828;
    private int colorNo = 0XFF333333;
    private int colorOn = 0XFFAAAAAA;
    private int colorText = Color.WHITE;


    public DipSwitchesView (Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DipSwitchesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttrs(context, attrs);
        init();
    }

    public int getNumDip() {
        return numDip;
    }

    public void setNumDip(int numDip) {
        this.numDip = numDip;
        init();
    }

    /**
     * Returns the internal array itself, so a caller changing it alters the state without
     * recoloring the views.
     */
    public boolean[] getDipPosition() {
        return dipPosition;
    }

    /**
     * set Dip Position
     * @param dipPosition array of position
     */
    public void setDipPosition(boolean[] dipPosition) {
        // An array of the wrong length is ignored without notice; an accepted array is kept by
        // reference and then each element repaints its switch.
        if(dipPosition.length != this.numDip) {
            return;
        }
        this.dipPosition = dipPosition;
        for (int i = 0; i < dipPosition.length; i++) {
            setDipPosition(dipPosition[i], i);
        }
    }

    /**
     * get the position of the dip-switch
     * @param d number of dip-switch (zero based)
     * @return the dip-switch position
     */
    public boolean getDipPosition(int d) {
        // Only the upper bound is checked, so a negative index reaches the array access and
        // throws.
        return (d < this.numDip) ? dipPosition[d] : false;
    }

    /**
     * set the position of a dip-switch
     * @param value position
     * @param d number of dip-switch (zero based)
     */
    public void setDipPosition(boolean value, int d) {
        if (d < this.numDip) {
            dipPosition[d] = value;
            // ON lights the upper block, OFF lights the lower one.
            vUP[d].setBackgroundColor(value ? colorOn : colorNo);
            vDWN[d].setBackgroundColor(value ? colorNo : colorOn);
        }
    }

    private void init() {
        // Clearing first keeps repeated calls, such as from setNumDip, from stacking duplicate
        // columns.
        removeAllViews();
        setOrientation(HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LayoutParams paramsSlide = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(4,4,4,4);
        paramsSlide.setMargins(4,2,4,2);
        LinearLayout[] columns = new LinearLayout[numDip];
        LinearLayout[] body = new LinearLayout[numDip];
        LinearLayout[] slide = new LinearLayout[numDip];
        vUP = new TextView[numDip];
        vDWN = new TextView[numDip];

        // Must run before the loop, which reads dipPosition at every index below numDip.
        setDipPositionByVal();

        for(int i = 0; i < numDip; i++) {
            columns[i] = new LinearLayout(context);
            columns[i].setOrientation(VERTICAL);
            body[i] = new LinearLayout(context);
            body[i].setOrientation(VERTICAL);
            slide[i]  = new LinearLayout(context);
            slide[i].setOrientation(VERTICAL);
            slide[i].setLayoutParams(paramsSlide);

            TextView onText = new TextView(context);
            onText.setText("ON");
            onText.setGravity(Gravity.CENTER);
            onText.setLayoutParams(params);
            // The label takes the body color and so blends into the black body, except on the last
            // switch, where it is drawn white.
            onText.setTextColor(i == numDip-1 ? colorText : colorBody);
            body[i].addView(onText);

            vUP[i] = initText(dipPosition[i]);
            slide[i].addView(vUP[i]);
            vDWN[i] = initText(!dipPosition[i]);
            slide[i].addView(vDWN[i]);

            slide[i].setBackgroundColor(colorSlide);
            body[i].setBackgroundColor(colorBody);
            body[i].addView(slide[i]);
            columns[i].addView(body[i]);

            TextView textViewN = new TextView(context);
            textViewN.setText(String.valueOf(i+1));
            textViewN.setGravity(Gravity.CENTER);
            textViewN.setLayoutParams(params);
            columns[i].addView(textViewN);
            addView(columns[i]);


        }

    }

    private TextView initText (boolean isOn) {
        TextView text = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(8,4,8,8);
        text.setBackgroundColor(isOn ? colorOn : colorNo);
        text.setLayoutParams(params);
        return text;
    }

    private void readAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DipSwitchesView);
        // Attributes are read by index 0 and 1 of the styleable, with defaults of one switch and
        // value 0.
        numDip = a.getInteger(0, 1);
        valDip = a.getInteger(1, 0);
        a.recycle();
    }

    /**
     * Maps valDip bits to switches with the lowest bit on the rightmost switch: with numDip 4 and
     * valDip 5 (binary 0101), the positions are false, true, false, true, and bits above numDip
     * are ignored.
     */
    private void setDipPositionByVal() {
        int data = 1;
        dipPosition = new boolean[numDip];
        for(int i = dipPosition.length-1; i >= 0; i--) {
            dipPosition[i] = (valDip & data) != 0;
            data = data << 1;
        }
    }
}
