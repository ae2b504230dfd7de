/*
 * Holds one dongle's descriptive values as strings, together with the connector used to reach it.
 * toDeviceInfo copies the hardware type, dongle serial, model, version, chip serial and baud rate
 * into a new DeviceInfoItem. setConnector and release manage the single connector field: a
 * connector being replaced or released has destroyConnecter called on it first, so at most one
 * stays referenced.
 */
package app.payment2;


import com.briberel.win4pos.device.DeviceConnector;
import com.briberel.win4pos.device.DeviceInfoItem;

import util.MessageUtils;

/**
 * <p>
 * 동글 장치의 정보와 연결을 보관한다.
 * </p>
 */
public final class DeviceSession {

    public String vendorName = "";

    public String deviceLabel = "";

    public String deviceVersion = "";

    public String dongleSerial = "";

    public String hwType = "";

    public String chipSerialNum = "";

    public String modelName = "";

    public String baudRate = "";

    public String bluetoothName = "";

    public String ipAddress = "";

    public String portNumber = "";

    public boolean readyFlag = false;

    public String enableFunc = "";

    public String portName = "";

    public boolean activeFlag = false;

    /**
     * Owned by this session; assign it through setConnector so that any previous connector is
     * destroyed and not simply dropped.
     */
    public DeviceConnector connector;

    /**
     *
     * <p>
     * Release any related resources.
     * </p>
     */
    public final void release() {
        portName = null;
        portNumber = null;
        ipAddress = null;
        bluetoothName = null;
        baudRate = null;
        modelName = null;
        chipSerialNum = null;
        hwType = null;
        dongleSerial = null;
        deviceVersion = null;
        deviceLabel = null;
        // The connector is destroyed and the field is cleared.
        if (connector != null) {
            connector.destroyConnecter();
            connector = null;
        }
    }

    /**
     * 보관된 장치 정보를 DeviceInfoItem으로 만든다.
     */
    public final DeviceInfoItem toDeviceInfo() {
        DeviceInfoItem desc = new DeviceInfoItem();
        desc.setHWType(hwType);
        desc.setDongleSerial(dongleSerial);
        desc.setModelName(modelName);
        desc.setDeviceVersion(deviceVersion);
        // Baud rate must be empty or decimal text: "115200" becomes 115200, empty becomes 0, and
        // any other text makes parseInt throw NumberFormatException.
        if (MessageUtils.isEmpty(baudRate)) {
            desc.setBaudRate(0);
        } else {
            desc.setBaudRate(Integer.parseInt(baudRate));
        }
        desc.setChipSerialNum(chipSerialNum);
        return desc;
    }

    /**
     * 동글에 접속하기 위한 디바이스를 설정한다.
     */
    public final void setConnector(DeviceConnector connector) {
        if (this.connector != null) {
            this.connector.destroyConnecter();
        }
        this.connector = connector;
    }
}
