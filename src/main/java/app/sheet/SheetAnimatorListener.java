package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.shape.MaterialShapeDrawable;

import java.lang.reflect.Field;

/**
 * Pushes each animated value into the behavior's shaped drawable as its interpolation, so the
 * drawable follows the animation frame by frame.
 */
public final class SheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
	public final BottomSheetBehavior behavior;
	public SheetAnimatorListener(BottomSheetBehavior behavior){
		this.behavior = behavior;
	}
	@Override
	public final void onAnimationUpdate (ValueAnimator animation){
		float value = (float) animation.getAnimatedValue();
		MaterialShapeDrawable materialShapeDrawable;
		try {
			// The behavior keeps its shape drawable in a private field, with no public getter.
			Field field = BottomSheetBehavior.class.getDeclaredField("materialShapeDrawable");
			field.setAccessible(true);
			materialShapeDrawable = (MaterialShapeDrawable) field.get(this.behavior);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// With no drawable the update is dropped; setInterpolation redraws only when the value changes.
		if(materialShapeDrawable != null) {
			materialShapeDrawable.setInterpolation(value);
		}
	}
}
