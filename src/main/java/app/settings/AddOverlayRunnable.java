/*
 * Adds the fragment's current overlay view to its content frame; VerifySearchFragment posts it to
 * the UI thread.
 */
package app.settings;

/**
 * 화면의 컨텐츠 프레임에 오버레이 뷰를 붙인다.
 */
public final class AddOverlayRunnable implements Runnable {
	public AddOverlayRunnable(VerifySearchFragment context) {
		this.fragment = context;
	}

	@Override
	public void run() {
		fragment.contentFrame.addView(
			fragment.overlayView
		);
	}

	public final VerifySearchFragment fragment;
}
