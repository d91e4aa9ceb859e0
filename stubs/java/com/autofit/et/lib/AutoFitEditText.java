// A stand-in for the auto-fit text field library (com.autofit.et.lib), not the real library:
// a plain EditText whose text keeps its size.
package com.autofit.et.lib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field for layouts that name AutoFitEditText; it has the constructors inflation uses.
 */
public class AutoFitEditText extends AppCompatEditText {

    public AutoFitEditText(Context context) {
        super(context);
    }

    public AutoFitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
