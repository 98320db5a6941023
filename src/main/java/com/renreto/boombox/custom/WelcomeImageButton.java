/*
 * An ImageButton that also stores an integer position code for callers to set and read; the class
 * itself never uses it.
 */
package com.renreto.boombox.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 带位置编码的ImageButton
 *
 */
public class WelcomeImageButton extends ImageButton {

    /** 自定义的位置编码 */
    private int positionCode;

    public WelcomeImageButton(Context context) {
        super(context);
    }

    public WelcomeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelcomeImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The code is 0 until set, and any int is accepted.
     */
    public void setPositionCode(int positionCode) {
        this.positionCode = positionCode;
    }

    public int getPositionCode() {
        return this.positionCode;
    }
    
   
}
