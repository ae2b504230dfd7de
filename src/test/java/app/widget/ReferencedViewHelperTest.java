/*
 * Checks that a ReferencedViewHelper added to a ConstraintLayout applies its own visibility and
 * elevation to the views named by its referenced ids when applyVisibility and applyElevation are
 * set.
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferencedViewHelperTest {
    @Test
    public void attachingPushesVisibilityAndElevationOntoReferencedViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConstraintLayout layout = new ConstraintLayout(activity);
        View target = new View(activity);
        target.setId(View.generateViewId());
        target.setTranslationZ(2f);
        layout.addView(target);

        // The empty braces create an anonymous subclass, so the helper is instantiated through a
        // subclass.
        ReferencedViewHelper helper = new ReferencedViewHelper(activity) {
        };
        helper.applyVisibility = true;
        helper.applyElevation = true;
        helper.setReferencedIds(new int[]{target.getId()});
        helper.setVisibility(View.INVISIBLE);
        helper.setElevation(4f);
        // The helper goes in after the target, so its id resolves to a sibling once the layout is
        // shown by setContentView.
        layout.addView(helper);
        activity.setContentView(layout);

        assertEquals(View.INVISIBLE, target.getVisibility());
        // The helper's elevation is added to the target's own translationZ: 2 + 4 = 6.
        assertEquals(6f, target.getTranslationZ(), 0f);
    }
}
