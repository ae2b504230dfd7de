/*
 * An accessibility action that, when performed, moves the bottom sheet behavior to the state fixed
 * at construction and always reports the action as handled.
 */
package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class SheetClickListener implements AccessibilityViewCommand {
	public final BottomSheetBehavior behavior;
	public final int state;
	public SheetClickListener(BottomSheetBehavior behavior, int state) {
		this.behavior = behavior;
		this.state = state;
	}
	@Override
	public final boolean perform(View v, CommandArguments arguments){
		behavior.setState(this.state);
		return true;
	}
}
