/*
 * A TextView that sets its typeface from the bundled font asset in each constructor, so headers
 * inflated from XML and headers created in code look the same.
 */
package com.fenbetec.objects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextHeader extends TextView {
    public TextHeader(Context context) {
        super(context);
        applyFont(context);
    }
    public TextHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }
    public TextHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }
    void applyFont(Context context) {
        // Loads the asset again for every view created; createFromAsset throws when the file is
        // missing.
        Typeface face = Typeface.createFromAsset(context.getAssets(),"fonts/UTM Neo Sans Intel.ttf");

        this.setTypeface(face);
    }

}
