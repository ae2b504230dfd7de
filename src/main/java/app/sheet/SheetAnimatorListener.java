package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import shape.ShapedDrawable;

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
		ShapedDrawable materialShapeDrawable = this.behavior.i;
		if(materialShapeDrawable != null) {
			ShapedDrawable.DrawableState drawableState = materialShapeDrawable.drawableState;
			// Redraws only when the value changes; dirty is set first so the drawable recomputes
			// before invalidateSelf repaints it. With no drawable the update is dropped.
			if(drawableState.interpolation != value) {
				drawableState.interpolation = value;
				materialShapeDrawable.dirty = true;
				materialShapeDrawable.invalidateSelf();
			}
		}
	}
}
