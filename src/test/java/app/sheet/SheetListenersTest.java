/*
 * Checks two listeners that act on Material's BottomSheetBehavior. SheetClickListener.perform sets
 * the behavior to the state it was built with and reports the action as handled.
 * SheetAnimatorListener passes an animator's current value to the sheet background's shape
 * interpolation. The second part lays out a real sheet inside a CoordinatorLayout, so the behavior
 * has a view and a MaterialShapeDrawable background to act on.
 */
package app.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SheetListenersTest {
    @Test
    public void commandSetsTheSheetStateAndAnimationDrivesItsShape() {
        // A Material Components theme is needed so the behavior's attributes and styles resolve
        // from this context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        BottomSheetBehavior<View> plain = new BottomSheetBehavior<>();
        // A behavior with no view attached is enough for the state change; perform must return
        // true, and its second argument may be null.
        assertTrue(new SheetClickListener(plain, BottomSheetBehavior.STATE_EXPANDED).perform(new View(context), null));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, plain.getState());

        // The shapeAppearance attribute gives the behavior a shape, so it installs a
        // MaterialShapeDrawable as the sheet's background once laid out.
        BottomSheetBehavior<View> shaped = new BottomSheetBehavior<>(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shapeAppearance, "@style/ShapeAppearance.MaterialComponents.LargeComponent").build());
        CoordinatorLayout parent = new CoordinatorLayout(context);
        FrameLayout sheet = new FrameLayout(context);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(600, 400);
        params.setBehavior(shaped);
        parent.addView(sheet, params);
        // Measuring and laying out the parent attaches the behavior to the sheet; before that the
        // sheet has no such background and the cast below would fail.
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 600, 800);
        MaterialShapeDrawable shape = (MaterialShapeDrawable) sheet.getBackground();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 0.5f);
        // A null interpolator makes the animator linear, so at fraction 1 its animated value is
        // exactly the end value 0.5.
        animator.setInterpolator(null);
        animator.setCurrentFraction(1f);
        new SheetAnimatorListener(shaped).onAnimationUpdate(animator);
        // The listener must pass the animated value straight through, so the interpolation is 0.5
        // with no tolerance.
        assertEquals(0.5f, shape.getInterpolation(), 0f);
    }
}
