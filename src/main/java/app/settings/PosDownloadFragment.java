/*
 * Lets the user register businesses for the POS terminal as a list of BIZ_LIST rows, with the
 * selected row shown as detail text and copied into the two input fields. loadBizList rebuilds the
 * list from the database on every resume and puts the main ("Y") business first, and selectBiz
 * keeps selectedIndex, selectedBiz and the adapter highlight in step. Certifying at index 0 posts
 * a master-info request and sets awaitingMasterInfo, so the next reload that finds rows starts key
 * exchange for the selected business; other indexes run a terminal initialisation directly.
 * Closing or going back reports every stored sub business ("N" row) to the server against entry 0,
 * then switches the host screen.
 */
package app.settings;

import font.TextSizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.BizListDb;
import app.pay.base.BasePosActivity;
import app.payment.TerminalInitTask;
import app.payment2.TransactionSession;
import app.payment2.TerminalConfig;
import app.remote.RemoteApi;
import app.payment.core.StringUtils;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.device.DeviceInfoItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 포스다운로드 설정 화면
 **/

public class PosDownloadFragment extends Fragment implements View.OnClickListener {
    public static final int defaultMode = 0;

    /**
     * Column names of the BIZ_LIST table, shared by the projection in loadBizList, the delete in
     * onClick and the sub business query on close.
     */
    public final String posConfirmColumn = "PosConfirm";
    public final String terminalNumberColumn = "TerminalNumber";
    public final String bizNumberColumn = "BizNumber";
    public final String bizNameColumn = "BizName";
    public final String ownersNameColumn = "OwnersName";
    public final String bizAddressColumn = "BizAddress";
    public final String bizCallNumberColumn = "BizCallNumber";
    public final String posNumberColumn = "PosNumber";
    public final String keyIndexColumn = "KeyIndex";
    public final String destPkColumn = "Destpk";
    public final String nocvmAmountColumn = "NOCVMAmount";
    public final String column1 = "COLUMN1";

    public InputMethodManager mInputMethodManager;     // 가상 키보드 사라지기 위한 객체

    public FragmentActivity hostActivity;

    public View rootView;

    public TextView detailText;

    public RecyclerView bizRecyclerView;
    public BizListAdapter adapter;
    /**
     * Replaced with a new list by each loadBizList run rather than cleared; the adapter reads this
     * field on every call, so it always sees the current list.
     */
    public ArrayList<TerminalConfig> bizList;
    public ConstraintLayout emptyLayout;
    public EditText bizNumberInput; //사업자 번호
    public EditText productNumberInput; //제품번호
    /**
     * Entry at selectedIndex, set only by selectBiz; UpdateDetailTask and the key exchange in
     * loadBizList read it.
     */
    public TerminalConfig selectedBiz;

    public boolean wasReady = false;
    /**
     * Set just before the master-info request at index 0 and consumed by the next loadBizList run
     * that finds rows, which clears it and starts key exchange.
     */
    public boolean awaitingMasterInfo = false;
    public boolean hasPendingSubBiz = false;               // subbiz 정보를 설정할 내역 유무
    /**
     * Index 0 is treated as the main business: UpdateDetailTask hides its delete button and
     * certification there asks the server for master info.
     */
    public int selectedIndex = 0;                      // 기본 선택 사업장은 맨 처음 사업장
    /**
     * Row height in pixels, read once by each BizViewHolder when it is created.
     */
    public int itemHeight = 0;         // 리사이클러뷰 아이템 높이
    public float titleTextSize;                        // 비즈니스 정보 텍스트 상세 크기 (가변적임)
    public float contentTextSize;
    /**
     * sendSubBizRequests reads this whenever hasPendingSubBiz is true, so it must be non-null then
     * and hold objects with subRegistrationNo and subSerialNo.
     */
    public JSONArray subBizArray = null;               //다중 사업자 정보

    /** 인증받은 사업장 정보를 DB에 저장 (이미 저장된 경우 저장하지 않음) */
    public static void saveDownloadedBiz(PosDownloadFragment fragment, TransactionSession data, DeviceInfoItem deviceInfoItem) {
        BizListDb bizListDb = new BizListDb(fragment.getContext().getApplicationContext());
        bizListDb.open();
        // Rows are matched by the request's terminal id, so a second download for the same
        // terminal shows a message and saves nothing.
        Cursor cursor = bizListDb.queryByTerminal(data.request.terminalId);
        boolean exists;
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        } else {
            exists = false;
        }
        if (!exists) {
            // A negative return from saveBiz counts as a failed insert and asks the user to
            // certify again.
            if (bizListDb.saveBiz(data, deviceInfoItem.getCompanyNum(), deviceInfoItem.getProductNum(), false) < 0L) {
                fragment.showMessage("정상 적으로 저장되지 않았습니다. 다시 인증 해 주시기 바랍니다.");
            } else {
                fragment.showMessage("저장이 완료 되었습니다.");
            }
        } else {
            fragment.showMessage("이미 저장 내역이 있습니다.");
        }
        // The database is closed after whichever message was shown, and only then is clear called
        // on the device item and the session.
        bizListDb.close();
        if (deviceInfoItem != null) {
            deviceInfoItem.clear();
        }
        data.clear();
    }

    /** 입력한 사업자번호와 제품번호로 단말기 인증 실행 */
    public static void startTerminalInit(PosDownloadFragment fragment, String bizNumber, String productNumber) {
        DeviceInfoItem deviceInfoItem = new DeviceInfoItem();
        deviceInfoItem.setCompanyNum(bizNumber);
        deviceInfoItem.setProductNum(productNumber);

        // MasterInitHandler receives the fragment and both entered numbers; the task starts with
        // three empty string arguments.
        TerminalInitTask task = new TerminalInitTask(fragment.getContext(), deviceInfoItem);
        task.listener = new MasterInitHandler(fragment, bizNumber, productNumber);
        task.execute("", "", "");
    }

    /** Device (terminal) info of the business: terminal initialisation of the main business. */
    public static void requestDeviceInfo(PosDownloadFragment fragment, String bizNumber, String productNumber) {
        startTerminalInit(fragment, bizNumber, productNumber);
    }

    /** Stores the business a terminal initialisation returned. */
    public static void applyDeviceInfo(PosDownloadFragment fragment, TransactionSession data, DeviceInfoItem deviceInfoItem) {
        saveDownloadedBiz(fragment, data, deviceInfoItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_set_pos_download, container, false);
        // bizList must exist before the adapter is attached below, because getItemCount reads it.
        bizList = new ArrayList<>();

        // 상위 액티비티 설정
        hostActivity = getActivity();

        // 텍스트 가변 크기 설정
        getActivity().runOnUiThread(new LayoutResizer(this));

        // 가상 키보드 완전히 사라지기 위한 설정
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView tvTitle = rootView.findViewById(R.id.txt_title);
        tvTitle.setText("포스다운로드");

        bizNumberInput = rootView.findViewById(R.id.edt_biz_no); //사업자 번호
        productNumberInput = rootView.findViewById(R.id.edt_prod_no); //제품번호

        detailText = rootView.findViewById(R.id.txt_biz_detail);

        // 연동하기 버튼
        rootView.findViewById(R.id.btn_certification).setOnClickListener(this);
        // 닫기 버튼
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        // 이전 버튼
        rootView.findViewById(R.id.img_btn_back).setOnClickListener(this);

        // 사업자 추가 버튼
        rootView.findViewById(R.id.btn_add_biz).setOnClickListener(this);
        // 사업자 삭제 버튼
        rootView.findViewById(R.id.btn_delete_biz).setOnClickListener(this);

        emptyLayout = rootView.findViewById(R.id.constraint_empty);
        TextView emptyText1 = rootView.findViewById(R.id.txt_empty_message);

        bizRecyclerView = rootView.findViewById(R.id.list_biz_list);
        bizRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is stored in the field because selectBiz calls notifyDataSetChanged on it.
        bizRecyclerView.setAdapter(adapter = new BizListAdapter());
        // 리사이클러뷰를 조작하는 리스너
        bizRecyclerView.addOnScrollListener(new ScrollStateListener(this));
        // 리사이클러뷰의 아이템 터치 이벤트
        bizRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this));

        // Each new view starts on the first entry; loadBizList clamps and selects it again once
        // rows are read.
        selectedIndex = 0;
        ((WIN4POS_SET)getActivity()).updateTitle("", false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up rows changed since the last load.
        loadBizList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // 디바이스 설정 세팅
        BasePosActivity posSet = ((WIN4POS_SET)getActivity());
        // Each time the fragment detaches, the host's terminalConfig is replaced with a fresh
        // loadTerminalConfig result.
        posSet.terminalConfig = posSet.loadTerminalConfig(posSet.appContext);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // LayoutResizer runs again on every configuration change, as it does when the view is
        // created.
        getActivity().runOnUiThread(new LayoutResizer(this));
    }

    /** 아이템 선택 */
    public void selectBiz(int index) {
        // With a non-empty list, index must lie within bizList or get throws
        // IndexOutOfBoundsException; with an empty list only the adapter is refreshed.
        if (bizList != null && bizList.size() != 0) {
            selectedIndex = index;
            selectedBiz = bizList.get(index);
            if (selectedBiz != null) {
                getActivity().runOnUiThread(new UpdateDetailTask(this));
            }
        }
        // The adapter is notified in every case so the white highlight moves to the new
        // selectedIndex.
        adapter.notifyDataSetChanged();
    }

    /** DB에 저장된 사업장 목록을 불러온다 */
    public void loadBizList() {
        // The whole reload runs as one message on the main looper, so the database query, the list
        // swap and the view updates all happen on the UI thread in that order.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh list replaces the old one, so entries added only in memory and never
                // saved disappear on reload.
                bizList = new ArrayList<>();

                // DB 사용 객체
                BizListDb bizNameDB = new BizListDb(getContext().getApplicationContext());

                bizNameDB.open();
                // PosConfirm DESC puts "Y" rows before "N" rows, keeping the main business at
                // index 0, where delete is hidden and certification requests master info.
                Cursor cursor = bizNameDB.database.query("BIZ_LIST",
                        new String[]{"_id", posConfirmColumn, "UsedCheck", terminalNumberColumn, bizNumberColumn, bizNameColumn,
                                ownersNameColumn, bizAddressColumn, bizCallNumberColumn, posNumberColumn, keyIndexColumn, destPkColumn, nocvmAmountColumn, column1,
                                "COLUMN2", "COLUMN3", "COLUMN4", "COLUMN5"},
                        null, null, null, null, "PosConfirm DESC");
                if (cursor != null) {
                    // 결과 있으면 검색
                    if (cursor.getCount() > 0) {
                        // After moveToFirst the loop walks exactly getCount rows, advancing with
                        // moveToNext at the end of each pass.
                        cursor.moveToFirst();

                        for (int i = 0; i < cursor.getCount(); i++) {
                            String posConfirm = cursor.getString(cursor.getColumnIndexOrThrow(posConfirmColumn));
                            cursor.getString(cursor.getColumnIndexOrThrow(column1));
                            String terminalNumber = cursor.getString(cursor.getColumnIndexOrThrow(terminalNumberColumn));
                            String businessNumber = cursor.getString(cursor.getColumnIndexOrThrow(bizNumberColumn));
                            String businessName = cursor.getString(cursor.getColumnIndexOrThrow(bizNameColumn));
                            String ownerName = cursor.getString(cursor.getColumnIndexOrThrow(ownersNameColumn));
                            String businessAddress = cursor.getString(cursor.getColumnIndexOrThrow(bizAddressColumn));
                            String bizCallNumber = cursor.getString(cursor.getColumnIndexOrThrow(bizCallNumberColumn));
                            String posNumber = cursor.getString(cursor.getColumnIndexOrThrow(posNumberColumn));
                            String keyIndex = cursor.getString(cursor.getColumnIndexOrThrow(keyIndexColumn));
                            String dstnPhubKey = cursor.getString(cursor.getColumnIndexOrThrow(destPkColumn));
                            cursor.getString(cursor.getColumnIndexOrThrow(nocvmAmountColumn));

                            TerminalConfig info = new TerminalConfig(posConfirm, terminalNumber, businessNumber, businessName, ownerName, businessAddress, bizCallNumber, posNumber, keyIndex, dstnPhubKey);
                            bizList.add(info);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                bizNameDB.close();

                // Non-empty list: select the remembered index again (the first entry if it is no
                // longer in range) and refresh the detail text.
                if (bizList.size() > 0) {
                    // For example, with selectedIndex 3 and two rows left, the selection falls
                    // back to 0.
                    if (selectedIndex >= bizList.size()) {
                        selectedIndex = 0;
                    }
                    // This code already runs on the main thread, so runOnUiThread executes each
                    // task at once: HideOverlayRunnable runs before selectBiz and UpdateDetailTask
                    // after it.
                    getActivity().runOnUiThread(new HideOverlayRunnable(PosDownloadFragment.this));
                    selectBiz(selectedIndex);
                    getActivity().runOnUiThread(new UpdateDetailTask(PosDownloadFragment.this));

                    // Only the first reload after a master-info request starts key exchange, using
                    // the entry selectBiz just picked; the flag is cleared first so later reloads
                    // do not repeat it.
                    if (awaitingMasterInfo) {
                        awaitingMasterInfo = false;
                        WIN4POS_SET set = (WIN4POS_SET) getActivity();
                        set.exchangeKeysSequentially(
                                selectedBiz.bizNumber,
                                selectedBiz.posNumber,
                                selectedBiz.terminalNumber
                        );
                    }
                } else {
                    // An empty table shows the empty layout; selectBiz is not called, so selection
                    // and detail text keep their previous values.
                    getActivity().runOnUiThread(new ShowEmptyTask(PosDownloadFragment.this));
                }
            }
        });
    }

    // 다른 단말기 정보가 있는지 체크후 해당 전문 서버로 전송
    public void sendSubBizRequests() {
        // Sends at most once per pending set: the flag is cleared before the loop, so a repeated
        // call finds nothing to send.
        if (!hasPendingSubBiz) {
            return;
        }
        hasPendingSubBiz = false; // 중복 방지

        for (int i = 0; i < subBizArray.length(); i++) {
            try {
                // Each entry needs both keys; a missing one makes getString throw, which is
                // rethrown unchecked and skips the remaining entries.
                JSONObject subBiz = subBizArray.getJSONObject(i);
                String subRegistrationNo = subBiz.getString("subRegistrationNo");
                String subSerialNo       = subBiz.getString("subSerialNo");

                // 각 subBiz에 대해 개별 TerminalInitTask 실행
                DeviceInfoItem deviceInfoItem = new DeviceInfoItem();
                deviceInfoItem.setCompanyNum(subRegistrationNo);
                deviceInfoItem.setProductNum(subSerialNo);

                // Every sub business gets its own TerminalInitTask with a DeviceSelectHandler
                // listener.
                TerminalInitTask subTask = new TerminalInitTask(getContext(), deviceInfoItem);
                subTask.listener = new DeviceSelectHandler(this);
                subTask.execute("", "", "");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * 버튼 클릭 처리
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_biz: {
                getActivity().runOnUiThread(new HideOverlayRunnable(this));
                if (bizList.size() == 0) { // 처음에만 메인 사업장 추가가 가능함
                    // New entries live only in memory until certified; the next loadBizList keeps
                    // them only if a matching row was saved.
                    bizList.add(new TerminalConfig("Y"));
                } else {
                    bizList.add(new TerminalConfig("N"));
                }
                // The new last entry becomes the selection, so the detail text and inputs switch
                // to it.
                selectBiz(bizList.size() - 1);
                break;
            }
            case R.id.btn_delete_biz: { // 사업장 삭제 버튼
                if (bizList.isEmpty()) {
                    break;
                }
                // Kept in a local that shadows the field, so its numbers stay available after it
                // leaves the list.
                TerminalConfig selectedBiz = bizList.get(selectedIndex);
                BizListDb postDownDB = new BizListDb(getContext().getApplicationContext());

                postDownDB.open();
                /** 사업장 삭제 */
                boolean result = postDownDB.database.delete("BIZ_LIST", "BizNumber=? AND PosNumber=?",
                        new String[]{selectedBiz.bizNumber, selectedBiz.posNumber}) > 0;
                postDownDB.close();

                // The entry leaves the list even when no row was deleted, as for an entry added in
                // memory and never saved.
                bizList.remove(selectedIndex);

                // Selection returns to index 0; if the list is now empty, selectBiz only refreshes
                // the adapter.
                selectBiz(0);

                // The server is told only when a database row was actually deleted and entries
                // remain. Entry 0 is reported as the main business, and errors from the call are
                // ignored.
                if(result && bizList.size() > 0) {
                    String bizNumber = selectedBiz.bizNumber;
                    String posNumber = selectedBiz.posNumber;

                    String mainSerialNumber = bizList.get(0).posNumber;
                    String mainRegNumber = bizList.get(0).bizNumber;
                    try {
                        new RemoteApi();
                        RemoteApi.deleteMultiBusinessNo(mainSerialNumber, mainRegNumber, posNumber, bizNumber, new DeleteBizCallback());
                    } catch (Exception e) {

                    }
                }
                break;
            }
            case R.id.btn_certification: { // 연동하기 버튼
                // 서버와 통신하여 인증받기
                String inputBizNumber = bizNumberInput.getText().toString();
                String inputProdNumber = productNumberInput.getText().toString();

                // Both inputs need at least ten characters; for example, a nine-digit business
                // number stops here with a message and nothing is sent.
                if( (10 > inputBizNumber.length()) || (10 > inputProdNumber.length()) ) {
                    showMessage("사업자번호 또는 제품번호를 정확히 입력 해 주시기 바랍니다.");
                    break;
                }
                // While the host reports isProcessing, the soft keyboard is toggled before the
                // request starts.
                if(((WIN4POS_SET)getActivity()).isProcessing){
                    mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                }
                // awaitingMasterInfo is set before the request, so the next loadBizList that finds
                // rows starts key exchange for the selected entry.
                if (selectedIndex == 0) {
                    awaitingMasterInfo = true;
                    try {
                        new RemoteApi();
                        // The static listener is assigned before post and carries the fragment and
                        // both entered numbers to SaveOptionsCallback.
                        RemoteApi.listener = new SaveOptionsCallback(this, inputBizNumber, inputProdNumber);
                        JSONObject param = new JSONObject();

                        param.put("appCd", "FINPAYVCAT");
                        param.put("serialNo", inputProdNumber);
                        param.put("registrationNo", inputBizNumber);

                        RemoteApi.post("app/tms/getmasterinfo.json", param);
                    } catch (Exception e) {
                        // On any exception the stack trace is printed and awaitingMasterInfo stays
                        // set.
                        e.printStackTrace();
                    }
                } else {
                    // Other indexes skip the server lookup and initialise the terminal for the
                    // entered numbers, with a DeviceInfoHandler listener.
                    DeviceInfoItem deviceInfoItem = new DeviceInfoItem();
                    deviceInfoItem.setCompanyNum(inputBizNumber);
                    deviceInfoItem.setProductNum(inputProdNumber);

                    TerminalInitTask task = new TerminalInitTask(getContext(), deviceInfoItem);
                    // 단말기 인증 리스너 동작
                    task.listener = new DeviceInfoHandler(this);
                    task.execute("", "", "");
                }
                break;
            }
            case R.id.btn_close: // 저장하고 닫기 버튼
            case R.id.img_btn_back: // 사용자가 설정을 완료하고 이전 버튼 클릭 시
                // An empty list reports nothing to the server; the screen still switches below.
                if(bizList.size() > 0) {
                    String mainSerialNumber = bizList.get(0).posNumber;
                    String mainRegNumber = bizList.get(0).bizNumber;

                    // Local array that shadows the field of the same name; it is built from the
                    // database, not from bizList.
                    JSONArray subBizArray = new JSONArray();

                    BizListDb bizListDb = new BizListDb(getContext());
                    bizListDb.open();
                    // Every stored row with PosConfirm 'N' counts as a sub business, so unsaved
                    // in-memory entries are never reported.
                    String selectQuery = "SELECT * FROM " + "BIZ_LIST"+" WHERE "+posConfirmColumn+" = 'N'";
                    Cursor cursor = bizListDb.database.rawQuery(selectQuery, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            JSONObject bizNo = new JSONObject();
                            @SuppressLint("Range") String subBusinessNo = cursor.getString(cursor.getColumnIndexOrThrow(bizNumberColumn));
                            @SuppressLint("Range") String subPosNumber   = cursor.getString(cursor.getColumnIndexOrThrow(posNumberColumn));
                            try {
                                bizNo.put("subRegistrationNo", subBusinessNo);
                                bizNo.put("subSerialNo", subPosNumber);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            subBizArray.put(bizNo);
                        } while (cursor.moveToNext());

                    }
                    cursor.close();
                    bizListDb.database.close();
                    // The request goes out only with at least one sub row; exceptions are ignored
                    // and NoOpCallback takes the reply.
                    if(subBizArray.length() != 0) {
                        try {
                            new RemoteApi();
                            RemoteApi.listener = new NoOpCallback();
                            JSONObject param = new JSONObject();

                            param.put("appCd", "FINPAYVCAT");
                            param.put("mainSerialNo", mainSerialNumber);
                            param.put("mainRegistrationNo", mainRegNumber);
                            param.put("subBizInfo", subBizArray);

                            RemoteApi.post("app/tms/setmultibizno.json", param);
                        } catch (Exception e) {

                        }
                    }
                }
                ((WIN4POS_SET)getActivity()).showScreen(1);
                break;

            default:
                break;
        }
    }

    /**
     * Shows text through the host's showAlert with 0 as the first argument; the host must be a
     * WIN4POS_SET or the cast throws.
     */
    public void showMessage(String text) {
        ((WIN4POS_SET)getActivity()).showAlert(0, text);
    }

    /**
     * Has no list of its own: it reads the fragment's bizList and selectedIndex, so changes appear
     * after notifyDataSetChanged.
     */
    public final class BizListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_biz, parent, false);

            return new BizViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            BizViewHolder bizHolder = (BizViewHolder) holder;
            TerminalConfig business = bizList.get(position);

            // Only "Y" gets the main icon; any other value, null included, gets the multi icon.
            if ("Y".equals(business.posConfirm)) {
                bizHolder.markingImage.setImageResource(R.drawable.posdownload_list_main);
            } else {
                bizHolder.markingImage.setImageResource(R.drawable.posdownload_list_multi);
            }
            bizHolder.bizNameText.setText(business.bizName);
            bizHolder.bizNumberText.setText(business.bizNumber);
            bizHolder.catIdText.setText( StringUtils.formatTerminalNumber(business.terminalNumber) );

            // 디자인을 위한 백그라운드 구성하기
            if (selectedIndex == position) {
                // The selected row is white and every other row is light grey.
                bizHolder.rowLayout.setBackgroundColor(Color.WHITE);
            } else {
                bizHolder.rowLayout.setBackgroundColor(Color.parseColor("#ebeaeb"));
            }
        }

        @Override
        public int getItemCount() {
            return bizList.size();
        }

        /**
         * Row height and text sizes are read once when the holder is built, so later changes to
         * itemHeight, titleTextSize or contentTextSize reach only holders created afterwards.
         */
        public final class BizViewHolder extends RecyclerView.ViewHolder {

            public final LinearLayout rowLayout;
            public final ImageView markingImage;
            public final TextView bizNameText;
            public final TextView bizNumberText;
            public final TextView catIdText;

            public BizViewHolder(View view) {
                super(view);

                rowLayout = view.findViewById(R.id.linear_layout);
                RecyclerView.LayoutParams mLayoutParams = (RecyclerView.LayoutParams) rowLayout.getLayoutParams();
                // While itemHeight is still 0, the row is created with zero height.
                mLayoutParams.height = itemHeight;
                rowLayout.setLayoutParams(mLayoutParams);

                markingImage = view.findViewById(R.id.img_marking);

                TextView bizTitle = view.findViewById(R.id.txt_biz_name_title);
                bizNameText = view.findViewById(R.id.txt_biz_name);
                TextView bizNumber = view.findViewById(R.id.txt_biz_number_title);
                bizNumberText = view.findViewById(R.id.txt_biz_number);
                TextView catIdTitle = view.findViewById(R.id.txt_biz_catid_title);
                catIdText = view.findViewById(R.id.txt_biz_catid);

                TextSizer.applyTextSize(titleTextSize, bizTitle);
                TextSizer.applyTextSize(contentTextSize, bizNameText);
                TextSizer.applyTextSize(titleTextSize, bizNumber);
                TextSizer.applyTextSize(contentTextSize, bizNumberText);
                TextSizer.applyTextSize(titleTextSize, catIdTitle);
                TextSizer.applyTextSize(contentTextSize, catIdText);
            }
        }
    }
}
