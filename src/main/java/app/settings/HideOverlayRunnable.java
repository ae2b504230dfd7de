/*
 * Hides the download fragment's empty layout with GONE, so the layout also stops taking up space.
 */
package app.settings;

import android.view.View;

/** 빈 화면 레이아웃을 숨긴다. */
public final class HideOverlayRunnable implements Runnable {
	public HideOverlayRunnable(PosDownloadFragment parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.emptyLayout.setVisibility(View.GONE);
	}

	public final PosDownloadFragment parent;
}
