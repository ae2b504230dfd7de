/*
 * Selects the device row under a finger-down on the device list and asks the fragment to redraw
 * the list; the touch itself is never consumed.
 */
package app.settings;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** 연결 기기 목록에서 항목을 탭하면 해당 기기를 선택 상태로 만드는 RecyclerView 터치 리스너. */
public final class RecyclerTouchListener2 implements RecyclerView.OnItemTouchListener {
	public RecyclerTouchListener2(DeviceSettingFragment fragment) {
		host = fragment;
	}

	@Override
	public boolean onInterceptTouchEvent(
		RecyclerView recyclerView,
		MotionEvent event
	) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View childView =
				recyclerView.findChildViewUnder(
					event.getX(),
					event.getY()
				);
			// The position comes from the fragment's addDeviceList, and a negative value means no
			// adapter item, which leaves the selection unchanged.
			int position = host.addDeviceList.getChildAdapterPosition(childView);

			if (position >= 0) {
				// 선택된 인덱스 갱신
				host.selectedIndex = position;
				// UI 아이템 갱신
				host.refreshDeviceList();
			}
		}
		// Returning false lets the RecyclerView go on scrolling and handling clicks normally.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(
		boolean disallowIntercept
	) {
	}
	public final DeviceSettingFragment host;
}
