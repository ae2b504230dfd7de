/*
 * Shows integrity-check history for a chosen date range and asks connected devices to run a check.
 * onCreateView wires the clicks, fills both date views with today's date and runs searchRecords
 * once. The date views open showDatePicker, which writes the picked date back, and the search
 * button reruns searchRecords with whatever the views now show. searchRecords swaps in a new
 * records list that VerifyListAdapter reads on every bind. The check button may show a
 * ConfirmDialogView overlay in contentFrame, which its confirm button removes again.
 */
package app.settings;

import font.TextSizer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.VerifyDatabase;
import app.payment2.DeviceSession;
import app.pay.base.BasePosActivity;
import app.ui.popup.ConfirmDialogView;
import util.AppState;
import app.payment.core.StringUtils;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 기간별 무결성 검사 이력을 조회하고, 연결된 기기에 무결성 검사를 요청하는 화면.
 */
public class VerifySearchFragment extends Fragment implements View.OnClickListener {
	public final String tag = VerifySearchFragment.class.getSimpleName();

	@Override
	public final void onResume() {
		super.onResume();
		// One second after resuming, this clears the activity's message if the fragment is still
		// attached; getActivity returns null once it is detached.
		new Handler(Looper.getMainLooper()).postDelayed(
			new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						final WIN4POS_SET customBase =
							(WIN4POS_SET) getActivity();
						customBase.showMessage("", false);
					}
				}
			}, 1000
		);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the text sizes for the new configuration from the activity's current
		// screenWidth.
		updateTextSizes();
	}

	/**
	 * 화면 폭에 맞춰 제목, 날짜, 목록 헤더의 글자 크기를 다시 잡는다.
	 */
	public final void updateTextSizes() {
		final int orientation = getResources().getConfiguration().orientation;
		final int screenWidth =
			((WIN4POS_SET) getActivity())
				.screenWidth;
		// The title is 0.04 of screenWidth, and everything else uses 0.8 of that, so a width of
		// 1000 gives 40 and 32.
		float fontSize =
			0.04f * ((WIN4POS_SET) getActivity()).screenWidth;

		TextSizer.setTextSize(
			fontSize,
			(TextView) rootView.findViewById(R.id.txt_title)
		);

		// textScale is kept in a field because VerifyViewHolder reads it when rows are created.
		textScale = fontSize * (float) 0.8;
		TextSizer.setTextSize(
			textScale,
			(TextView) rootView.findViewById(R.id.txt_start_date)
		);
		TextSizer.setTextSize(
			textScale,
			(TextView) rootView.findViewById(R.id.txt_end_date)
		);
		TextSizer.setTextSize(
			textScale,
			(TextView) rootView.findViewById(R.id.txt_date_divide)
		);

		TextSizer.setTextSize(
			textScale,
			(TextView) rootView.findViewById(
				R.id.txt_column_index));
		TextSizer.setTextSize(
			textScale,
			(TextView) rootView.findViewById(
				R.id.txt_column_verify_name));
		TextSizer.setTextSize(
			textScale,
			(TextView) rootView.findViewById(
				R.id.txt_column_verify_date));

		// Rows are rebound only when the adapter exists; a row's text size itself is set only in
		// the VerifyViewHolder constructor.
		if (listAdapter != null) listAdapter.notifyDataSetChanged();
	}

	/**
	 * 목록 한 행. 행 높이와 글자 크기를 화면 폭에 맞춘다.
	 */
	public final class VerifyViewHolder extends RecyclerView.ViewHolder {
		public VerifyViewHolder(View itemView) {
			super(itemView);
			rowView = itemView;
			// Row height is one seventh of 75% of screenWidth: a width of 1000 gives an offset of
			// 750 and a height of 107.
			final int offset =
				(int) (((WIN4POS_SET) getActivity()).screenWidth * 0.75F);
			View wrapView = (LinearLayout) rowView.findViewById(R.id.linear_verify);
			RecyclerView.LayoutParams wrapHeight =
				(RecyclerView.LayoutParams) wrapView.getLayoutParams();
			wrapHeight.height = (int) (offset / 7.0F);
			wrapView.setLayoutParams(wrapHeight);

			// textScale is read once here, and onBindViewHolder does not set the text size again.
			TextSizer.setTextSize(
				textScale,
				(TextView) rowView.findViewById(R.id.txt_name)
			);
			TextSizer.setTextSize(
				textScale,
				(TextView) rowView.findViewById(R.id.txt_search_date)
			);
			TextSizer.setTextSize(
				textScale,
				(TextView) rowView.findViewById(R.id.txt_result)
			);
		}

		public final View rowView;
	}

	/**
	 * 선택한 기간의 무결성 검사 이력을 DB에서 읽어 목록을 갱신한다.
	 */
	public final void searchRecords() {
		((BasePosActivity) getActivity()).showMessage("", false);
		// The range comes from the date views' text, not from selectedDate, so a search uses
		// whatever the views currently show.
		startDate = startDateText.getText().toString();
		endDate = endDateText.getText().toString();

		// runOnUiThread runs the block at once when the caller is already on the UI thread, as it
		// is for a click or for onCreateView, so the query runs on the UI thread.
		getActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					// Retrieve the previous list and reset
					if (records != null) {
						records.clear();
						records = null;
					}
					// A new list replaces the old one; the adapter reads the records field each
					// time, so it sees the replacement.
					records = new ArrayList<>();

					// Execute SQLite Query
					VerifyDatabase verifyDatabase =
						new VerifyDatabase(getContext());
					verifyDatabase.open();

					Cursor cur = null;
					String queryStatement = null;
					// date between
					queryStatement = "DATE between ? and ?";
					cur =
						verifyDatabase.database.query(
							"DONGLE_VERIFY_LIST",
							new String[]{
								"_id",
								"DATE",
								"TIME",
								"MODEL_NAME",
								"CONTENT",
								"RESULT",
								"SINGULARITY"
							},
							queryStatement,
							new String[]{startDate, endDate},
							null,
							null,
							null
						);

					// Reading starts at the last row and steps backwards, so records come out in
					// the reverse of the cursor's order; a null or empty cursor leaves the list
					// empty.
					if ((cur != null) && (cur.getCount() > 0) && cur.moveToLast()) {
						for (int i = 0; i < cur.getCount(); i++) {
							try {
								// CONTENT and RESULT are stored encoded; StringUtils.decode yields
								// bytes, which become text in the platform default charset.
								byte[] encContent =
									StringUtils
										.decode(
											cur.getString(
												cur.getColumnIndexOrThrow(
													"CONTENT")));
								String historyContent = new String(encContent);

								byte[] encResult =
									StringUtils.decode(
										cur.getString(
											cur.getColumnIndexOrThrow(
												"RESULT"))
									);
								String historyResult = new String(encResult);

								VerifyRecord record = new VerifyRecord();
								record.model =
									cur.getString(
										cur.getColumnIndexOrThrow(
											"MODEL_NAME"
										)
									);
								// dateTime joins DATE and TIME with a space.
								record.dateTime =
									cur.getString(
										cur.getColumnIndexOrThrow(
											"DATE")
									) +
									" " +
									cur.getString(
										cur.getColumnIndexOrThrow(
											"TIME")
									);
								record.result = historyResult;
								record.content = historyContent;
								cur.getString(
									cur.getColumnIndexOrThrow(
										"SINGULARITY"
									)
								);

								records.add(record);

								cur.moveToPrevious();
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
					}

					if (cur != null) {
						cur.close();
					}
					// The cursor and the database are closed before the adapter is told to rebind
					// with the new list.
					verifyDatabase.close();
					listAdapter.notifyDataSetChanged();
				}
			}
		);
	}

	/**
	 * 날짜 선택 대화상자를 띄우고, 확인 시 선택한 날짜를 눌린 뷰에 적는다.
	 */
	public final void showDatePicker(View clickedView) {
		// Any earlier dialog is dismissed and dropped, so only one date picker is open at a time.
		if (datePickerDialog != null) {
			if (datePickerDialog.isShowing()) {
				datePickerDialog.dismiss();
			}
			datePickerDialog = null;
		}
		// The clicked view is remembered so that the OK handler fills in whichever date view
		// opened the dialog.
		clickedDateView = clickedView;

		final AlertDialog.Builder datePickerBuilder =
			new AlertDialog.Builder(getContext());
		datePickerBuilder.setTitle("날짜선택");

		DatePicker datePicker =
			new DatePicker(getContext());
		// selectedDate is reset to today, so pressing OK without touching the picker writes
		// today's date.
		selectedDate =
			new SimpleDateFormat("yyyy-MM-dd")
				.format(
					Calendar.getInstance().getTime()
				);
		// Calendar months are zero-based, as DatePicker expects, so they pass through unchanged.
		datePicker.init(
			Calendar.getInstance().get(Calendar.YEAR),
			Calendar.getInstance().get(Calendar.MONTH),
			Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(
					DatePicker datePicker,
					int year,
					int monthOfYear,
					int dayOfMonth
				) {
					String TAG = tag;
					Calendar calendar = Calendar.getInstance();
					// Each change reformats the picked day as yyyy-MM-dd into selectedDate.
					calendar.set(year, monthOfYear, dayOfMonth);
					String date =
						new SimpleDateFormat("yyyy-MM-dd")
							.format(calendar.getTime());
					selectedDate = date;
				}
			}
		);

		datePickerBuilder.setView(datePicker);

		// Cancel has no listener, so the date view keeps its old text.
		datePickerBuilder.setNegativeButton(
			"취소",
			null
		);

		datePickerBuilder.setPositiveButton(
			"확인",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					((TextView) clickedDateView).setText(selectedDate);
				}
			}
		);
		datePickerDialog = datePickerBuilder.create();
		datePickerDialog.show();
	}

	/**
	 * 무결성 검사 이력 한 건.
	 */
	public final class VerifyRecord {
		public String model;
		public String dateTime;
		public String content;
		public String result;
	}

	/**
	 * 무결성 검사 이력 목록 어댑터.
	 */
	public final class VerifyListAdapter extends RecyclerView.Adapter<VerifySearchFragment.VerifyViewHolder> {
		@Override
		public VerifySearchFragment.VerifyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final LayoutInflater inflater =
				LayoutInflater.from(parent.getContext());
			View view =
				inflater.inflate(
					R.layout.item_verify_list,
					parent,
					false
				);
			return new VerifySearchFragment.VerifyViewHolder(view);
		}

		@Override
		public void onBindViewHolder(VerifySearchFragment.VerifyViewHolder holder, int position) {
			final VerifyRecord record =
				records.get(position);
			// Streaky Row Pattern
			int backgroundTemplate =
				((position % 2) == 0) ?
					R.drawable.list_background_color_white :
					R.drawable.list_background_color_gray;
			// The result text is blue when result is exactly "Y" and red otherwise; rows are white
			// at even positions and gray at odd ones.
			int fontColor =
				record.result.equals("Y") ?
					getFragment()
						.getContext()
						.getColor(R.color.color_kpn_blue) :
					getFragment()
						.getContext()
						.getColor(R.color.color_kpn_red);
			// The result column shows the decoded content, coloured by result; appending "" turns
			// a null field into the text null.
			View rowView = holder.rowView;

			((TextView) rowView.findViewById(R.id.txt_name))
				.setText(record.model + "");
			((TextView) rowView.findViewById(R.id.txt_search_date))
				.setText(record.dateTime + "");
			((TextView) rowView.findViewById(R.id.txt_result))
				.setText(record.content + "");

			((TextView) rowView.findViewById(R.id.txt_name)).setBackgroundResource(backgroundTemplate);
			((TextView) rowView.findViewById(R.id.txt_search_date)).setBackgroundResource(backgroundTemplate);
			((TextView) rowView.findViewById(R.id.txt_result)).setBackgroundResource(backgroundTemplate);
			((TextView) rowView.findViewById(R.id.txt_result)).setTextColor(fontColor);
		}

		@Override
		public int getItemCount() {
			// The count follows the current records list, which searchRecords replaces.
			return records.size();
		}

		private VerifySearchFragment getFragment() {
			return VerifySearchFragment.this;
		}
	}

	@Override
	public final void onClick(final View view) {
		switch (view.getId()) {
			case R.id.btn_search:
				searchRecords();
				break;
			case R.id.txt_start_date:
				showDatePicker(view);
				break;
			case R.id.txt_end_date:
				showDatePicker(view);
				break;
			// Close and back both go to screen 1 of the activity.
			case R.id.btn_close:
			case R.id.img_btn_back:
				((WIN4POS_SET) getActivity()).showScreen(1);
				break;
			case R.id.btn_verify_check:
				// A session is skipped only when its vendor matches the selected vendor and it is
				// not ready; every other session gets the check.
				ArrayList<DeviceSession> sessions = AppState.deviceSessions;
				if (sessions != null) {
					for (DeviceSession session : sessions) {
						if (session.vendorName.equals(AppState.selectedVendorName) && !session.readyFlag) {
							continue;
						}
						((BasePosActivity) getActivity()).showMessage(
							"무결성 검사를 실행 합니다.",
							true
						);
						// For a CAT session, a confirmation overlay replaces any earlier one and
						// is added on the UI thread through AddOverlayRunnable. The loop then
						// stops, so later sessions get no commands.
						if (session.deviceLabel.equals("CAT")) {
							// 기존 오버레이 뷰제거
							if (overlayView != null) {
								contentFrame.removeView(overlayView);
								overlayView = null;
							}

							// 응답 팝업 추가
							overlayView = new ConfirmDialogView(getContext());
							// The overlay's confirm button routes back to the btn_confirm case
							// here, which removes the overlay.
							overlayView.rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);
							getActivity().runOnUiThread(new AddOverlayRunnable(this));
							((BasePosActivity) getActivity()).showMessage(
								"",
								false);
							break;
						}
						// Other sessions with a connected connector get a reset, a 500 ms pause
						// through the activity's sleep, and then the verify command.
						if ((session.connector != null) &&
							session.connector.isConnected()
						) {
							session.connector.sendCommandResetDongle();
							((BasePosActivity) getActivity()).sleep(500);
							session.connector.sendCommandCheckVerify();
						}
					}
				}
				break;
			case R.id.btn_confirm:
				contentFrame.removeView(overlayView);
				overlayView = null;
				break;
		}
	}

	@Override
	public final View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState
	) {
		this.rootView =
			inflater.inflate(R.layout.fragment_set_verify, container, false);
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate =
			format.format(
				Calendar.getInstance().getTime()
			);
		// records must be non-null before the adapter is attached, because getItemCount calls
		// records.size().
		records = new ArrayList<>();

		rootView.findViewById(R.id.img_btn_back)
			.setOnClickListener(this);
		rootView.findViewById(R.id.btn_close)
			.setOnClickListener(this);
		rootView.findViewById(R.id.btn_verify_check)
			.setOnClickListener(this);
		rootView.findViewById(R.id.btn_search)
			.setOnClickListener(this);

		contentFrame =
			(FrameLayout) rootView.findViewById(R.id.frame_verify_set_main);
		((TextView) rootView.findViewById(R.id.txt_title))
			.setText("무결성검사");

		startDateText = (TextView) rootView.findViewById(R.id.txt_start_date);
		endDateText = (TextView) rootView.findViewById(R.id.txt_end_date);
		// Both dates start as today, so the first search covers today only.
		startDateText.setText(currentDate);
		endDateText.setText(currentDate);
		startDateText.setOnClickListener(this);
		endDateText.setOnClickListener(this);

		verifyList =
			(RecyclerView) rootView.findViewById(R.id.list_verify);
		verifyList.setLayoutManager(
			new LinearLayoutManager(
				getContext()
			)
		);
		listAdapter =
			new VerifySearchFragment.VerifyListAdapter();
		// The adapter is set before the initial search so that the search's notifyDataSetChanged
		// has an adapter to refresh.
		verifyList.setAdapter(listAdapter);
		// Initial list update
		searchRecords();

		// Text sizes are computed after the adapter exists, so this call also rebinds the rows.
		updateTextSizes();
		((WIN4POS_SET) getActivity()).showMessage("", false);
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Holds the picker's current choice until OK copies it into clickedDateView.
	 */
	public String selectedDate;
	public View clickedDateView;
	public AlertDialog datePickerDialog = null;
	public String startDate;
	public String endDate;
	public ArrayList<VerifyRecord> records;
	public RecyclerView verifyList;
	public VerifyListAdapter listAdapter;
	/**
	 * AddOverlayRunnable also reads this field and adds the view to contentFrame.
	 */
	public ConfirmDialogView overlayView;
	/**
	 * Stays 0 until updateTextSizes runs.
	 */
	public float textScale = 0.0f;
	public FrameLayout contentFrame;
	public TextView startDateText;
	public TextView endDateText;
	public View rootView;
}
