package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import command.ViewCommand;

/**
 * Command that moves a sheet to a state fixed at construction.
 */
public final class SheetClickListener implements ViewCommand {
	public final BottomSheetBehavior behavior;
	public final int state;
	public SheetClickListener(BottomSheetBehavior behavior, int state) {
		this.behavior = behavior;
		this.state = state;
	}
	@Override
	public final boolean perform(View v){
		// Always returns true, whatever the behavior does with the state.
		behavior.A(this.state);
		return true;
	}
}
