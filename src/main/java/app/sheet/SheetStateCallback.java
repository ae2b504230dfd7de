package app.sheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import widget.ViewHelper;

/**
 * Holds a sheet behavior and an expanded flag, both fixed at construction.
 */
public final class SheetStateCallback implements ViewHelper.Listener {
	public final BottomSheetBehavior behavior;
	public final boolean expanded;
	public SheetStateCallback(BottomSheetBehavior behavior, boolean expanded){
		this.behavior = behavior;
		this.expanded = expanded;
	}
}
