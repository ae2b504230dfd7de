/*
 * Lists up to two registered payment peripherals from the shared AppState.deviceSessions and lets
 * the user pick one, set its connection type (USB, Bluetooth, serial, networked CAT, or CAT over
 * USB or serial), search for it, test it and view its details. onCreateView builds the row list
 * from the sessions and calls refreshDeviceList. refreshDeviceList maps selectedIndex to
 * currentDevice, creates a connector matching the session's deviceLabel when it has none, and
 * renders status through showDeviceInfo. onClick handles every button, including buttons inside
 * popup views stacked on deviceSetMainFrame, and many actions are posted to the UI thread as task
 * runnables. Bluetooth scanning runs checkBluetoothPermissions, then startBleScan, then
 * ScanPopupRunnable, whose handler hands the chosen device back to connectBluetoothDevice.
 */
package app.settings;

import font.TextSizer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.BizListDb;
import app.db.DeviceDataDb;
import app.payment2.DeviceSession;
import app.remote.RemoteApi;
import app.ui.popup.BaseDialogView;
import app.ui.popup.CatConnectTypeDialogView;
import app.ui.popup.ConnectTypeDialogView;
import app.ui.popup.DeviceAddDialogView;
import app.ui.popup.InputDialogView;
import app.ui.popup.PadConnectTypeDialogView;
import app.ui.popup.ScanInfoView;
import app.ui.popup.SerialInfoView;
import app.ui.popup.SignpadAddDialogView;
import app.payment.core.AppPrefs;
import util.AppState;
import app.payment.core.StringUtils;

import com.briberel.win4pos.R;
import com.briberel.win4pos.WIN4POS_SET;
import com.briberel.win4pos.device.BT_DEVICE;
import com.briberel.win4pos.device.Bluetooth_Scanner;
import com.briberel.win4pos.device.CAT_DEVICE;
import com.briberel.win4pos.device.DeviceFiserv;
import com.briberel.win4pos.device.DeviceInfoItem;
import com.briberel.win4pos.device.DeviceIntf;
import com.briberel.win4pos.device.USB_DEVICE;
import com.briberel.win4pos.device.USB_PAD;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingFragment extends androidx.fragment.app.Fragment implements View.OnClickListener{
    public final String TAG = DeviceSettingFragment.class.getSimpleName();

    public Context context;

    /**
     * Cap checked in the btn_add_device branch of onClick: the add popup is refused once
     * addedDevices holds exactly this many entries, here 2.
     */
    public final int maxDeviceCount = 2;

    /**
     * Row position used to index both addedDevices and AppState.deviceSessions. refreshDeviceList
     * treats it as a live device only while it is below the session count, and the adapter
     * highlights the row at this position.
     */
    public int selectedIndex = 0;

    public View rootView;

    /**
     * Font size handed to the add, sign pad and scan popups when they are created.
     */
    public float fontSize;

    /**
     * Set to "VERIFY" when the verify button is pressed and reset to empty in onDestroy. Within
     * this class it is only written.
     */
    public String verifyState = "";

    //device connect type
    public String connectType = "USB";

    //device add popup
    public DeviceAddDialogView addDevicePopup;

    //device set main frame
    public FrameLayout deviceSetMainFrame;

    //device connect on/off
    public FrameLayout connectOnOffFrame;
    //device detail
    public TextView deviceDetailText;
    //device set button
    public Button connectTypeButton;
    /**
     * Search is shown only while no session exists for the selected row, and the test button only
     * while one does; refreshDeviceList toggles the pair.
     */
    public Button connectSearchButton;
    public Button deviceDeleteButton;
    public Button connectDeviceTestButton;

    //device list
    public RecyclerView addDeviceList;
    /**
     * Display rows built from AppState.deviceSessions in session order, so row i names session i.
     * refreshDeviceList compares its size with the session count, and it is null after onDestroy
     * until onCreateView rebuilds it.
     */
    public ArrayList<DeviceEntry> addedDevices;

    //signpad add popup
    public SignpadAddDialogView signPadPopup;

    //connect type popup
    public ConnectTypeDialogView connectTypePopup;

    //pad connect type popup
    public PadConnectTypeDialogView padTypePopup;

    //cat connect type popup
    public CatConnectTypeDialogView catTypePopup;

    /**
     * Popup views below are added to and removed from deviceSetMainFrame; each branch that opens
     * one first removes any earlier instance, so only one of a kind is attached.
     */
    public BaseDialogView devicePopup;

    public ScanInfoView scanPopup;

    public SerialInfoView cardReaderPopup;

    public InputDialogView pinInputPopup;

    //device info
    public DeviceInfoItem deviceInfo;

    public ArrayList<UsbDevice> usbDevices;

    /**
     * Session shown for the selected row, taken from AppState.deviceSessions by refreshDeviceList.
     * Most onClick branches read its fields and connector directly, so they rely on a device
     * having been selected first.
     */
    public DeviceSession currentDevice;


    /**
     * Both this and hostContext are set to the same activity in onCreateView. Connectors are built
     * with it plus appContext.
     */
    public androidx.fragment.app.FragmentActivity activity;
    public androidx.fragment.app.FragmentActivity hostContext;
    public CountDownTimer countdownTimer;

    /**
     * Text size applied to every list row's label when its view holder is created.
     */
    public float textSize;

    public Context appContext;

    /**
     * Request code onActivityResult checks before treating a result as the user's answer to
     * enabling Bluetooth.
     */
    public final int REQUEST_ENABLE_BLUETOOTH = 1;

    /**
     * Placeholder shown only when addedDevices is empty.
     */
    public FrameLayout noDeviceFrame;
    public FrameLayout deviceDetailWrap;
    /**
     * Verify button is hidden for networked CAT and shown for every other type by
     * updateConnectTypeLayout.
     */
    public Button deviceVerifyButton;
    /**
     * Address and port inputs, visible only in the networked CAT layout.
     */
    public LinearLayout ipWrap;
    public LinearLayout serialWrap;
    /**
     * The four octet fields are joined with dots to form the CAT address. Each field gets an
     * auto-advance watcher in onCreateView, and showDeviceInfo fills them by splitting a stored
     * address.
     */
    public EditText ipEdit1;
    public EditText ipEdit2;
    public EditText ipEdit3;
    public EditText ipEdit4;
    public EditText portEdit;

    /**
     * Set in onCreateView so ScanPopupRunnable can route the scan popup's close button back to
     * this fragment's onClick.
     */
    public DeviceSettingFragment self;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Text sizes are reapplied after a configuration change such as rotation, posted on the UI
        // thread.
        getActivity().runOnUiThread(new TextSizeTask(this));
    }


    //========================================================================================================
    //**********************************  activity event define area *************************************/
    //========================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the selection so the next view starts at the first device.
        verifyState = "";
        selectedIndex = 0;

        // Drops the display rows; onCreateView creates a new list before the adapter or
        // refreshDeviceList use it again.
        if (null != addedDevices) {
            addedDevices.clear();
            addedDevices = null;
        }
        if (deviceInfo != null) {
            deviceInfo = new DeviceInfoItem();
            deviceInfo.clear();
            deviceInfo = null;
        }

        if (currentDevice != null) {
            currentDevice = new DeviceSession();
            currentDevice.release();
            currentDevice = null;
        }
    }

    //========================================================================================================
    //**********************************  activity event define area *************************************/
    //========================================================================================================


    public void refreshDeviceList(){
        // Posted to the UI thread because every step below changes views or the adapter.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A session exists for the selected row. A count mismatch is handled by removing
                // only the last row: for example, 2 rows and 1 session leave 1 row. A list shorter
                // than the sessions is not extended.
                int sessionSize = AppState.deviceSessions.size();
                if(selectedIndex < sessionSize) {
                    if (AppState.deviceSessions.size() != addedDevices.size()) {
                        //item count not equal
                        if (addedDevices.size() > 0) {
                            addedDevices.remove(addedDevices.size() - 1);
                        }
                        deviceListAdapter.notifyDataSetChanged();
                    }
                    // A selected live session swaps search for test; with no session at this index
                    // the reverse is shown.
                    connectSearchButton.setVisibility(View.INVISIBLE);
                    connectDeviceTestButton.setVisibility(View.VISIBLE);
                    //연결된 디바이스가 있는 경우
                    currentDevice = AppState.deviceSessions.get(selectedIndex);
                    updateConnectTypeLayout(currentDevice.vendorName);
                }else{
                    connectSearchButton.setVisibility(View.VISIBLE);
                    connectDeviceTestButton.setVisibility(View.INVISIBLE);
                }

                // Non-empty list: the placeholder is hidden and the rows are redrawn so the
                // highlight follows selectedIndex.
                if (addedDevices.size() > 0) {
                    noDeviceFrame.setVisibility(View.GONE);
                    deviceListAdapter.notifyDataSetChanged();

                    if(AppState.deviceSessions.size() > selectedIndex) {
                        currentDevice = AppState.deviceSessions.get(selectedIndex);
                        // connectType is synced with the stored label so later search and test
                        // presses in onClick follow the session's type.
                        connectType = AppState.deviceSessions.get(selectedIndex).deviceLabel;

                        // A connector is built only when the session has none. The choice follows
                        // the label and vendor: USB gives a pad or reader connector. BLUETOOTH
                        // gives a Bluetooth one. Any label containing CAT gives a CAT connector
                        // typed CAT, which includes CAT_USB and CAT_SERIAL. SERIAL gives a pad or
                        // reader connector typed SERIAL.
                        if (currentDevice.connector == null) {
                            if("USB".equals( currentDevice.deviceLabel )){
                                if(AppState.padVendor.equals(currentDevice.vendorName)){
                                    currentDevice.setConnector(new USB_PAD(appContext));
                                }else{
                                    currentDevice.setConnector(new USB_DEVICE(appContext,activity));
                                }
                            }else if("BLUETOOTH".equals(currentDevice.deviceLabel)) {
                                currentDevice.setConnector(new BT_DEVICE(appContext));
                            }else if(currentDevice.deviceLabel.contains("CAT")) {
                                USB_DEVICE cat = new CAT_DEVICE(appContext, activity);
                                cat.setDeviceType(DeviceFiserv.DEV_TYPE.CAT);
                                currentDevice.setConnector(cat);
                            }else if("SERIAL".equals(currentDevice.deviceLabel)) {
                                if(AppState.padVendor.equals(currentDevice.vendorName)){
                                    USB_PAD serialPad = new USB_PAD(appContext);
                                    serialPad.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                                    currentDevice.setConnector(serialPad);
                                }else{
                                    USB_DEVICE serial = new USB_DEVICE(appContext, activity);
                                    serial.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                                    currentDevice.setConnector(serial);
                                }
                            }
                        }

                        // The status source depends on the vendor. The card reader shows live info
                        // when connected and the session's stored info otherwise. CAT refreshes
                        // the connector's info first, and networked CAT is always shown as
                        // connected. Other vendors show stored info with the live connection
                        // state.
                        if(AppState.cardReaderVendor.equals(currentDevice.vendorName)){
                            if(currentDevice.connector.isConnected()){
                                showDeviceInfo(currentDevice.connector.isConnected(), currentDevice.connector.getDeviceInfoItem());
                            }else{
                                showDeviceInfo(false, currentDevice.toDeviceInfo());
                            }
                        }else if("CAT".equals(currentDevice.vendorName)){
                            if("CAT".equals(currentDevice.deviceLabel)){
                                ((CAT_DEVICE)currentDevice.connector).setDeviceInfoItem();
                                showDeviceInfo(true, currentDevice.connector.getDeviceInfoItem());
                            }else{
                                ((CAT_DEVICE)currentDevice.connector).setDeviceInfoItem();
                                showDeviceInfo(currentDevice.connector.isConnected(), currentDevice.connector.getDeviceInfoItem());
                            }
                        }else{
                            showDeviceInfo(currentDevice.connector.isConnected(), currentDevice.toDeviceInfo());
                        }

                        // The type button's image mirrors the label: CAT_USB shares the USB image
                        // and CAT_SERIAL the serial one. Any other label keeps the previous image.
                        if(currentDevice.deviceLabel.equals("USB") || currentDevice.deviceLabel.equals("CAT_USB")){
                            connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_usb_click );
                        }else if(currentDevice.deviceLabel.equals("BLUETOOTH")){
                            connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_bluetooth_click );
                        }else if(currentDevice.deviceLabel.equals("CAT")){
                            connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_vcat_click );
                        }else if(currentDevice.deviceLabel.equals("SERIAL") || currentDevice.deviceLabel.equals("CAT_SERIAL")){
                            connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_serial_click );
                        }
                    }else{
                        // Rows exist but none matches selectedIndex. The previously shown session
                        // is released and the panel shows the not-connected text.
                        if(currentDevice != null) {
                            currentDevice.release();
                        }
                        currentDevice = null;

                        showDeviceInfo(false, null);
                    }
                } else {
                    // Empty list shows the placeholder, and currentDevice is left as it was.
                    noDeviceFrame.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Created in onCreateView and used by refreshDeviceList to redraw rows after the list or the
     * selection changes.
     */
    public DeviceListAdapter deviceListAdapter;

    /**
     * Row model holding only the display name, looked up from AppState.vendorNames by the
     * session's vendor.
     */
    public static final class DeviceEntry
    {
        public String           name;
    }
    /**
     * Adapter over addedDevices. Highlighting depends on selectedIndex, so callers
     * notifyDataSetChanged after changing either the list or the selection.
     */
    public final class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Provides a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public final class DeviceItemViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final TextView itemText;

            public DeviceItemViewHolder(View v) {
                super(v);
                this.itemView = v;

                this.itemText = (TextView) v.findViewById(R.id.txt_add_item);
                TextSizer.apply(textSize, itemText);

                // Row height is one fifth of 75% of the host screen width. For example, a width of
                // 1280 gives 960 and then 192 px.
                int wh =(int)( ((WIN4POS_SET) getActivity()).screenWidth *0.75f );
                View li = (LinearLayout) v.findViewById(R.id.linear_layout);
                int rand_h =(int)(wh/5.0f);
                ViewGroup.MarginLayoutParams lp
                        = (RecyclerView.LayoutParams) li.getLayoutParams();
                lp.height = rand_h;
                li.setLayoutParams(lp);

            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public final int getItemCount() {
            // Reads addedDevices on each call, so the list must not be null while the view is
            // attached.
            return addedDevices.size();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_add_devce, parent, false);
            DeviceItemViewHolder devceItemVh = new DeviceItemViewHolder(v);
            return devceItemVh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            DeviceItemViewHolder holder = (DeviceItemViewHolder) viewHolder;

            // Row text is taken from the entry at the same position. The "" prefix turns a null
            // name into the text "null" instead of failing.
            final DeviceEntry ui = addedDevices.get(position);
            ((TextView) holder.itemView.findViewById(R.id.txt_add_item)).setText("" + ui.name);

            TextView itemText = holder.itemText;
            // Selected row gets dark text on white, and every other row gray text on a light gray
            // background.
            if(selectedIndex == position) {
                itemText.setTextColor(Color.parseColor("#333333"));
                itemText.setBackgroundColor(Color.WHITE);
            }else{
                itemText.setTextColor(Color.parseColor("#999999"));
                itemText.setBackgroundColor(Color.parseColor("#ebeaeb"));
            }
        }
    }

    /**
     * onCreateView() 함수는 Fragment가 사용자에게 자신의 UI를 그리기 위해서 호출되는 함수입니다.
     * 이 함수에서 Fragment 에 배치되는 위젯을 설정하고, XML 레이아웃을 기반으로 하는 뷰 계층 구조(View hierarchy)를 반환하여야 합니다.<BR>
     * 해당 insflater 객체를 사용하여 XML 레이아웃을 기반으로 하는 View객체를 생성하세요.
     * @param inflater LayoutInflater 객체
     * @param container ViewGroup 객체
     * @param savedInstanceState Bundle 객체
     * @return Fragment를 위한 UI를 정의하는 View 객체
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when either argument is missing, leaving every view field unset.
        if(container == null)return null;
        if(inflater == null)return null;
        context = getContext();
        // 리스트 XML 레이아웃을 상속하는 View 객체를 생성
        rootView = inflater.inflate(R.layout.fragment_set_device, container, false);

        activity = getActivity();
        hostContext = activity;
        // Application context used, together with activity, to construct connectors.
        appContext = getActivity().getApplicationContext();
        // Applies text sizes once the views exist.
        getActivity().runOnUiThread(new TextSizeTask(this));

        //header
        ((TextView)rootView.findViewById(R.id.txt_title)).setText("장치 설정");

        //device set main frame
        deviceSetMainFrame = (FrameLayout)rootView.findViewById(R.id.frame_device_set_main);
        connectOnOffFrame = (FrameLayout)rootView.findViewById(R.id.frame_connect_on_off);
        noDeviceFrame = (FrameLayout)rootView.findViewById(R.id.frame_noting);
        deviceDetailText = (TextView)rootView.findViewById(R.id.txt_device_detail);
        connectTypeButton = (Button) rootView.findViewById(R.id.btn_connect_type);
        connectSearchButton = (Button) rootView.findViewById(R.id.btn_connect_search);
        deviceDeleteButton = (Button) rootView.findViewById(R.id.btn_device_delete);
        connectDeviceTestButton = (Button) rootView.findViewById(R.id.btn_connect_device_test);
        deviceDetailWrap = (FrameLayout) rootView.findViewById(R.id.frame_device_detail_wrap);
        deviceVerifyButton = (Button)rootView.findViewById(R.id.btn_device_verify);
        ipWrap = (LinearLayout)rootView.findViewById(R.id.linear_ip_wrap);
        serialWrap = (LinearLayout)rootView.findViewById(R.id.linear_serial_wrap);

        ipEdit1 = (EditText)rootView.findViewById(R.id.edit_ip_1);
        ipEdit2 = (EditText)rootView.findViewById(R.id.edit_ip_2);
        ipEdit3 = (EditText)rootView.findViewById(R.id.edit_ip_3);
        ipEdit4 = (EditText)rootView.findViewById(R.id.edit_ip_4);
        portEdit = (EditText)rootView.findViewById(R.id.edit_port);

        TextView serialPortEdit = (TextView)rootView.findViewById(R.id.edit_serial_port);

        // Saved for ScanPopupRunnable, which wires the scan popup's close button to this fragment.
        self = this;

        // Every button here, and those in popups opened later, routes to onClick below, which
        // switches on the view id.
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        rootView.findViewById(R.id.img_btn_back).setOnClickListener(this);
        connectSearchButton.setOnClickListener(this);
        deviceDeleteButton.setOnClickListener(this);
        connectDeviceTestButton.setOnClickListener(this);
        connectTypeButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_add_device).setOnClickListener(this);
        rootView.findViewById(R.id.btn_device_verify).setOnClickListener(this);

        // Rows are rebuilt from the sessions each time the view is created.
        addedDevices = new ArrayList<DeviceEntry>();
        addDeviceList = (RecyclerView) rootView.findViewById(R.id.list_add_device);

        addDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));


        deviceListAdapter = new DeviceListAdapter();
        addDeviceList.setAdapter( deviceListAdapter );
        // Row taps are handled by a separate touch listener that receives this fragment.
        addDeviceList.addOnItemTouchListener(new RecyclerTouchListener2(this));

        // Each address field gets its own watcher bound to this fragment.
        ipEdit1.addTextChangedListener(new Ip1AutoAdvanceWatcher(this));
        ipEdit2.addTextChangedListener(new Ip2AutoAdvanceWatcher(this));
        ipEdit3.addTextChangedListener(new Ip3AutoAdvanceWatcher(this));
        ipEdit4.addTextChangedListener(new Ip4AutoAdvanceWatcher(this));

        // One row per session in the same order, so position i in the list matches
        // deviceSessions.get(i).
        if(AppState.deviceSessions != null){
            Iterator<DeviceSession> it = AppState.deviceSessions.iterator();
            while(it.hasNext()){
                DeviceSession d = it.next();
                DeviceEntry dd = new DeviceEntry();
                dd.name = AppState.vendorNames.get( d.vendorName );
                addedDevices.add(dd);
            }
        }
        // Selects and renders the device at selectedIndex.
        refreshDeviceList();


        ((WIN4POS_SET) getActivity()).showMessage("", false);
        // Reached only with both a container and an inflater.
        return rootView;

    }

    @Override
    public void onClick(final View v) {
        // Branches are keyed by view id, and several ids belong to popup views whose buttons were
        // given this listener.
        switch(v.getId()){
            case R.id.img_btn_back:
            case R.id.btn_close:

                // Leaving the screen. If a confirmed business record exists, its fields are sent
                // with setMasterInfo together with the push key, the saved device list and the
                // preferences as JSON. The screen then switches to 1 either way.
                BizListDb db1 = new BizListDb(activity);
                db1.open();
                //기존 데이타가 있는지 조회
                JSONObject bckJson = db1.getConfirmedBizJson();
                // An empty record skips the upload entirely.
                if(bckJson.length() > 0){
                    String posConfirm = "";
                    String useConfirm = "";
                    String terminalNumber64 = "";
                    String businessNumber = "";
                    String businessName = "";
                    String representativeName = "";
                    String businessAddress = "";
                    String businessTel = "";
                    String posNumber = "";
                    String keyIndex = "";
                    String destPk = "";
                    String noCvmAmount = "";

                    // Any missing key makes getString throw, which is rethrown as a
                    // RuntimeException before anything is sent.
                    try {
                        posConfirm = bckJson.getString("PosConfirm");
                        useConfirm = bckJson.getString("UsedCheck");
                        terminalNumber64 = bckJson.getString("TerminalNumber");
                        businessNumber = bckJson.getString("BizNumber");
                        businessName = bckJson.getString("BizName");
                        representativeName = bckJson.getString("OwnersName");
                        businessAddress = bckJson.getString("BizAddress");
                        businessTel = bckJson.getString("BizCallNumber");
                        posNumber = bckJson.getString("PosNumber");
                        keyIndex = bckJson.getString("KeyIndex");
                        destPk = bckJson.getString("Destpk");
                        noCvmAmount = bckJson.getString("NOCVMAmount");

                        String terminalNumber = "";
                        // The terminal number is stored Base64 encoded and is decoded only when
                        // present, using NO_WRAP.
                        if(!StringUtils.isNullOrEmpty(terminalNumber64)){
                            terminalNumber = new String(android.util.Base64.decode(terminalNumber64, android.util.Base64.NO_WRAP));
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }


                    // Any exception while gathering or sending is swallowed, so the screen switch
                    // below still happens.
                    try {
                        String storeKey = AppPrefs.getInstance( getContext() ).getPushKey();

                        //디바이스 정보
                        DeviceDataDb db = new DeviceDataDb(this.getContext());
                        db.open();
                        JSONArray deviceListJson = db.getAllDevicesJson();
                        // The device database is closed as soon as the list is read.
                        db.close();

                        JSONObject configJson = AppPrefs.getInstance( getContext() ).toJson();

                        new RemoteApi();
                        RemoteApi.setMasterInfo(
                                posNumber, businessNumber, storeKey, deviceListJson, configJson, new MasterInfoCallback()
                        );
                    }catch(Exception e){}

                }


                ((WIN4POS_SET) getActivity()).showScreen(1);
                break;
            // The type popup matches the vendor: reader, pad or CAT. It opens only while the
            // session has no model name, and any earlier instance is removed first.
            case R.id.btn_connect_type:
                if(currentDevice != null) {
                    if (currentDevice.vendorName.equals(AppState.cardReaderVendor)) {
                        //현재 장치의 타입을 변경하려 하는경우
                        if (StringUtils.isEmpty(currentDevice.modelName)) {
                            if (connectTypePopup != null) {
                                deviceSetMainFrame.removeView(connectTypePopup);
                                connectTypePopup = null;
                            }
                            if (connectTypePopup == null) {
                                connectTypePopup = new ConnectTypeDialogView(activity);
                                connectTypePopup.rootView.findViewById(R.id.btn_connect_type_close).setOnClickListener(this);
                                connectTypePopup.rootView.findViewById(R.id.btn_usb).setOnClickListener(this);
                                connectTypePopup.rootView.findViewById(R.id.btn_bluetooth).setOnClickListener(this);
                                connectTypePopup.rootView.findViewById(R.id.btn_serial).setOnClickListener(this);
                                deviceSetMainFrame.addView(connectTypePopup);
                            }
                        }
                    }else if (currentDevice.vendorName.equals(AppState.padVendor)) {
                        if (StringUtils.isEmpty(currentDevice.modelName)) {
                            if (padTypePopup != null) {
                                deviceSetMainFrame.removeView(padTypePopup);
                                padTypePopup = null;
                            }
                            if (padTypePopup == null) {
                                //현재 장치의 타입을 변경하려 하는경우
                                padTypePopup = new PadConnectTypeDialogView(activity);
                                View pad = padTypePopup.rootView;
                                pad.findViewById(R.id.btn_pad_type_close).setOnClickListener(this);
                                pad.findViewById(R.id.btn_pad_set_usb).setOnClickListener(this);
                                pad.findViewById(R.id.btn_pad_set_serial).setOnClickListener(this);
                                deviceSetMainFrame.addView(padTypePopup);
                            }
                        }
                    }else if (currentDevice.vendorName.equals("CAT")) {
                        if (StringUtils.isEmpty(currentDevice.modelName)) {
                            if (catTypePopup != null) {
                                deviceSetMainFrame.removeView(catTypePopup);
                                catTypePopup = null;
                            }
                            if (catTypePopup == null) {
                                //현재 장치의 타입을 변경하려 하는경우
                                catTypePopup = new CatConnectTypeDialogView(activity);
                                View cat = catTypePopup.rootView;
                                cat.findViewById(R.id.btn_cat_type_close).setOnClickListener(this);
                                cat.findViewById(R.id.btn_device_set_wifi).setOnClickListener(this);
                                cat.findViewById(R.id.btn_device_set_usb).setOnClickListener(this);
                                cat.findViewById(R.id.btn_device_set_serial).setOnClickListener(this);
                                deviceSetMainFrame.addView(catTypePopup);
                            }
                        }
                    }
                }
                break;
            // A type choice replaces both the session's label and its connector, so a later search
            // or test uses the new type.
            case R.id.btn_pad_set_serial:
                connectType = "SERIAL";
                updateConnectTypeLayout("SERIAL");
                currentDevice.deviceLabel = connectType;
                USB_PAD serialPadConnector = new USB_PAD(appContext);
                serialPadConnector.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);
                currentDevice.setConnector( serialPadConnector );
                deviceSetMainFrame.removeView(padTypePopup);

                // Hidden after updateConnectTypeLayout has just made it visible, so serial pads
                // show no on/off indicator.
                connectOnOffFrame.setVisibility(View.GONE);
                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_serial_click );
                break;
            case R.id.btn_pad_set_usb:
                connectType = "USB";
                updateConnectTypeLayout("USB");
                currentDevice.deviceLabel = connectType;
                currentDevice.setConnector( new  USB_PAD(appContext)  );
                deviceSetMainFrame.removeView(padTypePopup);

                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_usb_click );
                break;
            case R.id.btn_pad_type_close:
                deviceSetMainFrame.removeView(padTypePopup);
                break;
            // Reader serial choice. connectType is set to SERIAL just above, so the first branch
            // below runs.
            case R.id.btn_serial:
                connectType = "SERIAL";
                updateConnectTypeLayout("SERIAL");

                //SERIAL 또는 CAT_SERIAL 중에 선택 한다.

                USB_DEVICE serialConnector = null;

                if("SERIAL".equals( connectType)) {

                    connectType = "SERIAL";

                    serialConnector = new USB_DEVICE(appContext, activity);
                    serialConnector.setDeviceType(DeviceFiserv.DEV_TYPE.SERIAL);

                }else{
                    connectType = "CAT_SERIAL";
                    serialConnector = new CAT_DEVICE(appContext, activity);
                    serialConnector.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                }

                currentDevice.deviceLabel = connectType;
                currentDevice.setConnector( serialConnector );
                deviceSetMainFrame.removeView(connectTypePopup);
                // As with the serial pad, the indicator hidden by the layout call is hidden again,
                // leaving none for serial readers.
                connectOnOffFrame.setVisibility(View.GONE);
                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_serial_click );

                break;
            case R.id.btn_connect_type_close:
                deviceSetMainFrame.removeView(connectTypePopup);
                break;
            // Reader USB choice. Unlike the serial choices, it does not call
            // updateConnectTypeLayout, so the current layout stays.
            case R.id.btn_usb:
                connectType = "USB";
                currentDevice.deviceLabel = "USB";
                currentDevice.setConnector( new  USB_DEVICE(appContext,activity)  );
                if(connectTypePopup != null) {
                    deviceSetMainFrame.removeView(connectTypePopup);
                }
                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_usb_click );
                break;
            case R.id.btn_bluetooth:
                connectType = "BLUETOOTH";
                currentDevice.deviceLabel = "BLUETOOTH";
                currentDevice.setConnector( new BT_DEVICE(appContext)  );
                deviceSetMainFrame.removeView(connectTypePopup);
                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_bluetooth_click );
                break;
            // Networked CAT choice: connectType is now CAT, so with vendor CAT the layout shows
            // the address fields. No device type is set on this connector, unlike the USB and
            // serial CAT choices.
            case R.id.btn_device_set_wifi:
                connectType = "CAT";
                updateConnectTypeLayout(currentDevice.vendorName);
                currentDevice.deviceLabel = connectType;
                currentDevice.setConnector( new  CAT_DEVICE(appContext,activity)  );
                deviceSetMainFrame.removeView(catTypePopup);
                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_wifi_click );
                break;
            // With connectType CAT_USB, updateConnectTypeLayout takes its non-network branch,
            // showing verify and the status frame.
            case R.id.btn_device_set_usb:
                connectType = "CAT_USB";
                updateConnectTypeLayout(currentDevice.vendorName);
                currentDevice.deviceLabel = connectType;
                USB_DEVICE catConnector = new  CAT_DEVICE(appContext,activity);
                catConnector.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_USB);
                currentDevice.setConnector(catConnector);
                if (null != catTypePopup) {
                    deviceSetMainFrame.removeView(catTypePopup);
                }

                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_usb_click );
                break;
            case R.id.btn_device_set_serial:
                connectType = "CAT_SERIAL";
                updateConnectTypeLayout("CAT_SERIAL");
                currentDevice.deviceLabel = connectType;
                USB_DEVICE catSConnector = new  CAT_DEVICE(appContext,activity);
                catSConnector.setDeviceType(DeviceFiserv.DEV_TYPE.CAT_SERIAL);
                currentDevice.setConnector(catSConnector);
                deviceSetMainFrame.removeView(catTypePopup);
                connectTypeButton.setBackgroundResource( R.drawable.btn_device_set_serial_click );
                break;
            case R.id.btn_cat_type_close:
                deviceSetMainFrame.removeView(catTypePopup);
                break;
            // Search dispatches on connectType. A USB reader scans with a progress message, and a
            // USB pad first asks for plain or multi pad. Bluetooth opens settings or checks
            // permissions. CAT checks the address fields or scans. SERIAL scans a reader or asks a
            // pad's type.
            case R.id.btn_connect_search:

                if(connectType.equals("USB")) {
                    if (null != currentDevice) {
                        if (currentDevice.vendorName.equals(AppState.cardReaderVendor)) {
                            ((WIN4POS_SET) getActivity()).showMessage("연결된 장치를 찾고 있습니다\n잠시만 기다려 주십시오.", true);
                            ((USB_DEVICE) currentDevice.connector).startScan();
                        } else if (currentDevice.vendorName.equals(AppState.padVendor)) {
                            if (signPadPopup != null) {
                                deviceSetMainFrame.removeView(signPadPopup);
                                signPadPopup = null;
                            }
                            if (signPadPopup == null) {
                                signPadPopup = new SignpadAddDialogView(activity);
                                signPadPopup.setTextFont(fontSize);
                                signPadPopup.setClickListener(this);
                                deviceSetMainFrame.addView(signPadPopup);
                            }
                        }
                    }
                } else if (connectType.equals("BLUETOOTH")) {

                    // The scanner is created lazily and shared through AppState, so the scan popup
                    // and its handler use the same instance.
                    if(AppState.bluetoothScanner == null){
                        AppState.bluetoothScanner = new Bluetooth_Scanner();
                    }
                    // When the adapter is off, the system Bluetooth settings screen opens and no
                    // scan starts; search must be pressed again afterwards.
                    if (!AppState.bluetoothScanner.mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent( android.provider.Settings.ACTION_BLUETOOTH_SETTINGS );
                        startActivity(enableBtIntent);
                    }else {
                        checkBluetoothPermissions();
                    }
                } else if (connectType.contains("CAT")) {

                    if("CAT".equals(connectType)) {
                        if(StringUtils.isEmpty(ipEdit1.getText().toString())){
                            Toast.makeText(context, "ip를 입력해주세요.", Toast.LENGTH_SHORT).show();
                            break;
                        }else if(StringUtils.isEmpty(ipEdit2.getText().toString())){
                            Toast.makeText(context, "ip를 입력해주세요.", Toast.LENGTH_SHORT).show();
                            break;
                        }else if(StringUtils.isEmpty(ipEdit3.getText().toString())){
                            Toast.makeText(context, "ip를 입력해주세요.", Toast.LENGTH_SHORT).show();
                            break;
                        }else if(StringUtils.isEmpty(ipEdit4.getText().toString())){
                            Toast.makeText(context, "ip를 입력해주세요.", Toast.LENGTH_SHORT).show();
                            break;
                        }else if(StringUtils.isEmpty(portEdit.getText().toString())){
                            Toast.makeText(context, "port를 입력해주세요.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        String ip = ipEdit1.getText().toString() + "." + ipEdit2.getText().toString() + "." + ipEdit3.getText().toString() + "." + ipEdit4.getText().toString();
                        String portText = portEdit.getText().toString();

                        if (null != currentDevice) {
                            CAT_DEVICE catDevice = ((CAT_DEVICE)currentDevice.connector);
                            catDevice.checkConnectDevice(ip,portText);
                        }
                    }else {
                        ((CAT_DEVICE) currentDevice.connector).startScan();
                    }

                } else if (connectType.equals("SERIAL")) {
                    // Serial search compares the vendor with the literals "CARD_READER" and
                    // "SIGN_PAD", while the USB path compares with the AppState vendor fields.
                    if(currentDevice.vendorName.equals("CARD_READER")) {
                        ((USB_DEVICE) currentDevice.connector).startScan();
                    }else if(currentDevice.vendorName.equals("SIGN_PAD")) {
                        if(signPadPopup != null){
                            deviceSetMainFrame.removeView(signPadPopup);
                            signPadPopup = null;
                        }
                        if(signPadPopup == null) {
                            signPadPopup = new SignpadAddDialogView(activity);
                            signPadPopup.setTextFont(fontSize);
                            signPadPopup.setClickListener(this);
                            deviceSetMainFrame.addView(signPadPopup);
                        }
                    }
                }
                break;
            // Test asks a connected device for its info, or a pad for a dongle logon, and
            // otherwise starts the matching scan. A pad scan reuses the readyFlag stored when its
            // type was picked. Networked CAT posts ConnectionWaiter to the main looper. SERIAL and
            // CAT_SERIAL labels have no branch here.
            case R.id.btn_connect_device_test:
                if(currentDevice.connector != null){
                    if(currentDevice.deviceLabel.equals("USB")){
                        if(currentDevice.vendorName.equals(AppState.cardReaderVendor)) {
                            if(currentDevice.connector.isConnected()){
                                currentDevice.connector.sendCommandGetDeviceInfo();
                            }else{
                                ((USB_DEVICE) currentDevice.connector).startScan();
                            }
                        }else if(currentDevice.vendorName.equals(AppState.padVendor)) {
                            if(currentDevice.connector.isConnected()){
                                currentDevice.connector.sendCommandPadDongleLogon();
                            }else{
                                ((USB_PAD) currentDevice.connector).startScan(currentDevice.readyFlag);
                            }
                        }
                    }else if(currentDevice.deviceLabel.equals("BLUETOOTH")){
                        if(currentDevice.connector.isConnected()){
                            //현재 연결이 되어 있는 경우 장치의 정보를 새로 디바이스로 부터 정보를 가져오도록 한다
                            currentDevice.connector.sendCommandGetDeviceInfo();
                        }else{
                            // Uses the shared scanner created in the search branch or in
                            // startBleScan.
                            AppState.bluetoothScanner.startBleScan();
                        }
                    }else if(currentDevice.deviceLabel.equals("CAT_USB")){
                        if(currentDevice.connector.isConnected()){
                            currentDevice.connector.sendCommandGetDeviceInfo();
                        }else{
                            //USB 스캔 처리
                            ((CAT_DEVICE) currentDevice.connector).startScan();
                        }
                    }else if(currentDevice.deviceLabel.equals("CAT")){
                        new Handler(Looper.getMainLooper()).post(new ConnectionWaiter(this));
                    }
                }
                break;
            case R.id.btn_device_delete:
                // Removal is delegated to RemoveDeviceTask, posted on the UI thread.
                getActivity().runOnUiThread(new RemoveDeviceTask(this));
                break;
            case R.id.btn_device_verify:
                // When connected, the dongle is reset first and the verify check is sent 500 ms
                // later from a handler on the calling thread, so it follows the reset. When not
                // connected, only verifyState changes.
                verifyState = "VERIFY";
                if(currentDevice.connector.isConnected()){//연결된 상태일 경우
                    currentDevice.connector.sendCommandResetDongle(); // 연결된 상태일 경우 리셋을 한다
                    new Handler().postDelayed(new Runnable()  {
                        @Override
                        public void run() {
                            currentDevice.connector.sendCommandCheckVerify();
                        }
                    }, 500);
                }
                break;
            case R.id.btn_popup_confirm:
                getActivity().runOnUiThread(new SaveDeviceTask(this));
                break;
            case R.id.btn_popup_cancel:
                getActivity().runOnUiThread(new ResetDeviceTask(this));
                break;
            case R.id.btn_input_popup_confirm:
                // A null PIN shows an alert asking for six digits; otherwise the PIN goes through
                // the Bluetooth connector.
                String pinStr = pinInputPopup.getInputPin();
                if(null != pinStr){
                    ((BT_DEVICE)currentDevice.connector).sendCommandSendPIN(pinStr);
                }else{
                    ((WIN4POS_SET) getActivity()).showAlert(0,"6자리 PIN번호를 입력 해 주세요.");
                }
                break;
            case R.id.btn_input_popup_cancel:
                getActivity().runOnUiThread(new RemovePinPopupTask(this));
                break;
            case R.id.btn_scan_close:
                // Scanning is stopped before the popup is removed, so no further results reach its
                // handler.
                AppState.bluetoothScanner.stopBleScan();
                getActivity().runOnUiThread(new RemoveScanPopupTask(this));
                break;
            case R.id.btn_serial_close:
                getActivity().runOnUiThread(new RemoveCardReaderPopupTask(this));
                break;
            // A plain sign pad scans with readyFlag false and a multipad with true. The flag is
            // kept on the session so the test button's pad scan repeats the same choice.
            case R.id.btn_type_signpad:
                currentDevice.readyFlag = false;
                ((USB_PAD)currentDevice.connector).startScan(false);
                //poppup show
                getActivity().runOnUiThread(new DeviceNotFoundTask(this));
                break;
            case R.id.btn_type_multipad:
                currentDevice.readyFlag = true;
                ((USB_PAD)currentDevice.connector).startScan(true);
                //poppup show
                getActivity().runOnUiThread(new DeviceNotFoundTask(this));
                break;
            case R.id.btn_add_device:
                // Adding is refused at maxDeviceCount rows, and also when the first session's
                // vendor is CAT. In that second case a toast asks for the existing device to be
                // deleted first.
                if(null != addedDevices && maxDeviceCount == addedDevices.size()){//등록 가능한 장치 개수 보다 장치의 개수가 큰 경우
                    //2대까지 등록 가능 오류 메시지
                    ((WIN4POS_SET)getActivity()).showAlert(1, "최대 연결 기기는 2대까지 가능 합니다.");
                }else {

                    if (addDevicePopup != null) {
                        deviceSetMainFrame.removeView(addDevicePopup);
                        addDevicePopup = null;
                    }

                    if (addDevicePopup == null) {
                        boolean enableAdd = true;
                        if(AppState.deviceSessions.size() > 0) {
                            if (AppState.deviceSessions.get(0).vendorName.equals( "CAT" ))
                                enableAdd = false;
                        }

                        if(enableAdd) {
                            addDevicePopup = new DeviceAddDialogView(activity);
                            addDevicePopup.setTextFont(fontSize);
                            addDevicePopup.rootView.findViewById(R.id.btn_add_close).setOnClickListener(this);
                            addDevicePopup.rootView.findViewById(R.id.btn_add_reader).setOnClickListener(this);
                            addDevicePopup.rootView.findViewById(R.id.btn_add_signpad).setOnClickListener(this);
                            addDevicePopup.rootView.findViewById(R.id.btn_add_cat).setOnClickListener(this);

                            deviceSetMainFrame.addView(addDevicePopup);
                        }else{
                            Toast.makeText(context, "기존 장치 삭제 후 등록 가능합니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.btn_add_close:
                // Re-renders the selection before closing the add and sign pad popups.
                refreshDeviceList();
                if (addDevicePopup != null) {
                    deviceSetMainFrame.removeView(addDevicePopup);
                    addDevicePopup = null;
                }
                if (signPadPopup != null) {
                    deviceSetMainFrame.removeView(signPadPopup);
                    signPadPopup = null;
                }
                break;
            case R.id.btn_add_reader:
                // Each add button passes its device kind label to AddDeviceTask.
                getActivity().runOnUiThread(new AddDeviceTask(this, "리더기"));
                break;
            case R.id.btn_add_signpad:
                getActivity().runOnUiThread(new AddDeviceTask(this, "사인패드"));
                break;
            case R.id.btn_add_cat:
                getActivity().runOnUiThread(new AddDeviceTask(this, "CAT"));
                break;
        }
    }
    /**
     * On Android 12 (S) and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted;
     * earlier versions need fine location for BLE scans. Missing permissions are requested through
     * the host activity, and no scan starts in that case.
     */
    public void checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && getActivity().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                startBleScan();
            } else {
                ((WIN4POS_SET) getActivity())
                        .requestPermissions(new String[]{
                                android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT
                        });
            }
        } else {
            // S 버전 미만
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((WIN4POS_SET) getActivity()).requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
            } else {
                startBleScan();
            }
        }
    }
    public void startBluetoothScan(){
        // Same as startBleScan.
        startBleScan();
    }
    public void startUsbScan(){
        ((USB_DEVICE) currentDevice.connector).startScan();
    }
    /**
     * Stops any running scan before starting a new one, then shows the scan popup on the UI
     * thread. The popup's handler receives the device the user picks.
     */
    public void startBleScan(){
        if(AppState.bluetoothScanner == null){
            AppState.bluetoothScanner = new Bluetooth_Scanner();
        }
        AppState.bluetoothScanner.stopBleScan();
        AppState.bluetoothScanner.startBleScan();
        getActivity().runOnUiThread(new ScanPopupRunnable(this));
    }

    // startActivityForResult() 호출 후 수신된 결과를 처리하는 콜백
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the Bluetooth request code are handled; others are ignored.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // 사용자가 블루투스를 켰을 경우
                startBleScan();
            } else {
                // 사용자가 블루투스를 켜지 않은 경우
                DeviceIntf ddd = AppState.deviceListener;
                // A refusal is reported through the shared device listener, but only when one is
                // registered.
                if(null != ddd) {
                    ddd.onUnKnowError("블루투스 사용이 불가능한 스마트 기기 입니다. 블루투스 사용 가능한 스마트 기기를 사용 해 주시기 바랍니다.");
                }
            }
        }
    }

    /**
     * Only vendor CAT together with connectType CAT gets the network layout: detail weight 133,
     * verify and the status frame hidden, address fields shown. Every other combination uses
     * weight 216 with verify and status visible. Serial fields are hidden in both branches.
     */
    public void updateConnectTypeLayout(String vendorName){
        if(vendorName.equals("CAT") && connectType.equals("CAT")){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) deviceDetailWrap.getLayoutParams();
            params.weight = 133;
            deviceDetailWrap.setLayoutParams(params);
            deviceVerifyButton.setVisibility(View.GONE);
            ipWrap.setVisibility(View.VISIBLE);
            connectOnOffFrame.setVisibility(View.GONE);
            serialWrap.setVisibility(View.GONE);
        }else{
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) deviceDetailWrap.getLayoutParams();
            params.weight = 216;
            deviceDetailWrap.setLayoutParams(params);
            deviceVerifyButton.setVisibility(View.VISIBLE);
            ipWrap.setVisibility(View.GONE);
            connectOnOffFrame.setVisibility(View.VISIBLE);
            serialWrap.setVisibility(View.GONE);

        }
    }

    public void showDeviceInfo(final boolean connected, final DeviceInfoItem deviceInfo){
        // Stored before posting, so the posted body reads the latest stored item; for example, two
        // quick calls both render the second one.
        this.deviceInfo = deviceInfo;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Green background when connected, red otherwise, independent of whether info is
                // present.
                if(connected){
                    connectOnOffFrame.setBackgroundResource(R.drawable.device_set_status_green);
                }else{
                    connectOnOffFrame.setBackgroundResource(R.drawable.device_set_status_red);
                }

                if(DeviceSettingFragment.this.deviceInfo != null) {
                    // The display model name has '#' removed, while the last labelled line shows
                    // the raw model name. Speed is printed as an integer.
                    String deviceName   = DeviceSettingFragment.this.deviceInfo.getModelName().replaceAll("#","");
                    String vendorName   = DeviceSettingFragment.this.deviceInfo.getDeviceVersion();
                    String manfact      = DeviceSettingFragment.this.deviceInfo.getDongleSerial();
                    String deviceid     = DeviceSettingFragment.this.deviceInfo.getHWType();
                    String devicetype   = DeviceSettingFragment.this.deviceInfo.getModelName();
                    int baudrate        = DeviceSettingFragment.this.deviceInfo.getBaudRate();

                    String ip        = "";
                    String port        = "";
                    String deviceInfoString =      String.format("모델명 : %s\n", deviceName) ;
                    deviceInfoString +=   String.format("펌웨어 버전 : %s\n", vendorName) ;
                    deviceInfoString +=   String.format("리더기 일련번호 : %s\n", manfact) ;
                    deviceInfoString +=   String.format("하드웨어 타입 : %s\n", deviceid) ;
                    deviceInfoString +=   String.format("인증정보 : %s\n", devicetype) ;

                    deviceInfoString +=   String.format("장치속도 : %d", baudrate) ;
                    deviceDetailText.setText(deviceInfoString);

                    if(deviceInfo.getConnectType().equals("CAT")){

                        ip        = deviceInfo.getIp();
                        port        = deviceInfo.getPort();

                        String[] ip2 =  ip.split("\\.");

                        ipEdit1.setText(ip2[0]);
                        ipEdit2.setText(ip2[1]);
                        ipEdit3.setText(ip2[2]);
                        ipEdit4.setText(ip2[3]);
                        portEdit.setText(port);

                    }
                }else{
                    // With no info, the panel shows the not-connected text.
                    deviceDetailText.setText("장치와 연결 되어 있지 않습니다.");
                }
            }
        });
    }

    // 블루투스 연결 방식일 때 선택된 장치에 연결
    public void connectBluetoothDevice(BluetoothDevice tempBluetoothDevice)
    {
        // Ignored unless a device is selected and its label is BLUETOOTH, so a scan result that
        // arrives after a type change is dropped.
        if(null != currentDevice){
            if("BLUETOOTH".equals( currentDevice.deviceLabel )){
                ((BT_DEVICE)currentDevice.connector).connectDevice(tempBluetoothDevice);
            }
        }
    }
    /**
     * Waits one second on a new background thread, then asks the connector for its info.
     * currentDevice is read after the wait, and any exception, including an interrupted sleep, is
     * swallowed.
     */
    public void requestDeviceInfoDelayed(){
        if(currentDevice != null){
            //지정된시간 대기후 장치의 정보를 가져 옴
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                        currentDevice.connector.sendCommandGetDeviceInfo();
                    } catch (Exception e) { }
                }
            }).start();
        }
    }

}
