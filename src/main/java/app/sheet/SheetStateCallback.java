package app.sheet;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.ViewUtils;

/**
 * Holds a sheet behavior and an expanded flag, both fixed at construction.
 */
public final class SheetStateCallback implements ViewUtils.OnApplyWindowInsetsListener {
	public final BottomSheetBehavior behavior;
	public final boolean expanded;
	public SheetStateCallback(BottomSheetBehavior behavior, boolean expanded){
		this.behavior = behavior;
		this.expanded = expanded;
	}
	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, ViewUtils.RelativePadding initialPadding){
		// The body is lost in this copy; the library's body only sets BottomSheetBehavior's private
		// inset fields, which no public API reaches. The insets pass on unchanged.
		return insets;
	}
}
