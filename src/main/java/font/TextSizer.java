package font;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Sets text sizes that the screens compute in pixels from the screen width.
 */
public final class TextSizer {

    private TextSizer() {
    }

    public static void setTextSize(float size, TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** Sizes every TextView among views; a null array sizes nothing. */
    public static void applySize(float size, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view instanceof TextView) {
                setTextSize(size, (TextView) view);
            }
        }
    }

    public static void setSize(float size, TextView view) {
        setTextSize(size, view);
    }

    public static void applyTextSize(float size, TextView view) {
        setTextSize(size, view);
    }

    public static void textAutoSize(float size, TextView view) {
        setTextSize(size, view);
    }

    public static void apply(float size, TextView view) {
        setTextSize(size, view);
    }
}
