package com.briberel.win4pos.device;

/**
 * Holds the device kind enums, frame byte constants, and numeric error codes with their display
 * texts.
 */
public class DeviceFiserv {
    public enum DEV_TYPE {
        /**
         * BLE's NAME is "BLUETOOTH", not "BLE", so DEV_TYPE.valueOf(getNAME()) throws
         * IllegalArgumentException for it. Every other constant round-trips.
         */
        BLE(0, "BLUETOOTH", "블루투스 저전력"),
        BT(1, "BT", "블루투스"),
        USB(2, "USB", "USB"),
        CAT(3, "CAT", "CAT"),
        WIFI(4, "WIFI", "WIFI"),
        SERIAL(5, "SERIAL", "SERIAL"),
        CAT_USB(6, "CAT_USB", "CAT_USB"),
        CAT_SERIAL(7, "CAT_SERIAL", "CAT_SERIAL");

        /**
         * INDEX equals the declaration position, from 0 to 7. Reordering or inserting constants
         * breaks that match unless INDEX is renumbered.
         */
        int INDEX;
        String NAME;
        String KR;

        public int getINDEX() {
            return INDEX;
        }

        public String getKR() {
            return KR;
        }

        public String getNAME() {
            return NAME;
        }

        /**
         * Enum constants are single shared instances, so these setters change the value for every
         * user in the process.
         */
        public void setINDEX(int INDEX) {
            this.INDEX = INDEX;
        }

        public void setKR(String KR) {
            this.KR = KR;
        }

        public void setNAME(String NAME) {
            this.NAME = NAME;
        }

        DEV_TYPE(int index, String name, String kr) {
            INDEX = index;
            NAME = name;
            KR = kr;
        }
    }

    // 리더기 타입
    public enum DEV_HW_TYPE {
        READER(0, "READER", "리더기"),
        SIGNPAD(1, "SIGNPAD", "사인패드"),
        MULTI(2, "MULTI", "멀티패드");

        /**
         * INDEX follows declaration order, from 0 to 2, the same as in DEV_TYPE.
         */
        int INDEX;
        String NAME;
        String KR;

        public int getINDEX() {
            return INDEX;
        }

        public String getKR() {
            return KR;
        }

        public String getNAME() {
            return NAME;
        }

        /**
         * These setters also mutate the shared constant for the whole process.
         */
        public void setINDEX(int INDEX) {
            this.INDEX = INDEX;
        }

        public void setKR(String KR) {
            this.KR = KR;
        }

        public void setNAME(String NAME) {
            this.NAME = NAME;
        }

        DEV_HW_TYPE(int index, String name, String kr) {
            INDEX = index;
            NAME = name;
            KR = kr;
        }
    }

    // 리더기 동작 상태
    public enum DEV_STATE {
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_CONNECT_FAIL,
        STATE_DISCONNECTING,
        STATE_DISCONNECTED,
        STATE_COMUNICATING,
        STATE_IDLE;
    }

    // 리더기 커멘드
    public enum DEV_COM {
        ACK,
        INIT,
        STATUS,
        INIT_PIN_REQ,
        INIT_PIN_SEND,
        INFO,
        KEY_EXCHANGE,
        IPEK_EXCHANGE,
        VERIFY,
        READ_CARD,
        READ_UNION,
        REQ_PIN,
        READ_RETRY,
        SEC_AC_REQ;
    }

    /**
     * These are the ASCII STX and ETX control bytes.
     */
    public static final byte CH_STX = 0x2;
    public static final byte CH_ETX = 0x3;

    /**
     * Both fields stay null until something outside this class assigns them.
     */
    public DEV_TYPE mDeviceType;
    public DEV_HW_TYPE mDeviceHWType;

    public enum SCAN_STATE {
        STATE_NONE,
        STATE_SCANNING
    }

    /**
     * 기기 관련 에러
     */
    public static final int    DEVICE_ERROR_FAIL_CONNECT = 10000;           // 기기와 연결에 실패 하였습니다. 다시 연결을 시도 합니다.
    public static final int    DEVICE_ERROR_PERMISSION = 10001;             // 필요 권한이 없어 다음 프로세스 진행이 불가능 합니다. 권한 허용 후 다시 진행 해 주시기 바랍니다.
    public static final int    DEVICE_ERROR_NOT_BLUETOOTH = 10002;          // 선택된 기기가 블루투스 기기가 아닙니다. 기기타입 설정 확인 바랍니다.
    public static final int    DEVICE_ERROR_DEVICE = 10003;                 // 리더기 에러 발생하였습니다. 리더기 전원을 껐다 켜서 다시 연결 해 주시기 바랍니다.
    public static final int    DEVICE_ERROR_COMUNICATION = 10004;           // 리더기로 부터 잘못된 데이터가 발생 되었습니다. 리더기 전원을 껐다 켜서 다시 연결 해 주시기 바랍니다.
    public static final int    DEVICE_ERROR_KEYEXCHANGE = 10005;            // 키교환 실패. POS인증을 다시 실행 해 주시기 바랍니다. 고객센터에 문의주세요.
    public static final int    DEVICE_ERROR_KEY_INSERT = 10006;             // 리더기 키 주입에 실패하였습니다. POS인증을 다시 실행 해 주시기 바랍니다.
    public static final int    DEVICE_ERROR_ETC = 10007;                    // 리더기 기타 에러
    public static final int    DEVICE_ERROR_FAIL_FIND = 10008;              // 기기를 찾을 수 없습니다.
    public static final int    DEVICE_ERROR_NOT_SUPPORT = 10009;            // 지원하지 않는 방식의 기기 입니다.
    public static final int    DEVICE_ERROR_NOT_CONNECTED = 10010;          // 연결된 리더기가 없습니다. 리더기를 확인 해 주시기 바랍니다.
    /**
     * This code continues the 100xx range at 10011 despite its different prefix. A new code must
     * not reuse a value already used as a case in getErrorMessage, since Java rejects duplicate
     * case labels.
     */
    public static final int    PD_ERROR_KEY_DOWNLOAD = 10011;               // 리더기 키 입력에 실패 하였습니다.


    /**
     * 입력 타이머 관련 에러
     */
    public static final int ERROR_TIMER_INFO = 80000;                   // 단말기 정보 확인 타이머 에러
    public static final int ERROR_TIMER_READ = 80001;                   // 읽기 타이머 에러
    public static final int ERROR_TIMER_KEY = 80002;                    // 키 관련 타이머 에러

    /**
     * Never returns null or empty. Unknown codes, including the ERROR_TIMER_* values, get the
     * generic text from the default branch.
     */
    public String getErrorMessage(int errorType) {
        String strMessage = "";

        switch (errorType) {
            case DEVICE_ERROR_FAIL_CONNECT:
                strMessage = "기기연결에 실패 하였습니다. 다시 연결을 시도 합니다.";
                break;
            case DEVICE_ERROR_PERMISSION:
                strMessage = "필요 권한이 없어 다음 프로세스 진행이 불가능 합니다. 권한 허용 후 다시 진행 해 주시기 바랍니다.";
                break;
            case DEVICE_ERROR_NOT_BLUETOOTH:
                strMessage = "선택된 기기가 블루투스 기기가 아닙니다. 기기타입 설정 확인 바랍니다.";
                break;
            case DEVICE_ERROR_DEVICE:
                strMessage = "리더기 에러 발생하였습니다. 리더기 전원을 껐다 켜서 다시 연결 해 주시기 바랍니다.";
                break;
            case DEVICE_ERROR_COMUNICATION:
                strMessage = "리더기로 부터 잘못된 데이터가 발생 되었습니다. 리더기 전원을 껐다 켜서 다시 연결 해 주시기 바랍니다.";
                break;
            case DEVICE_ERROR_KEYEXCHANGE:
                strMessage = "키교환 실패. POS인증을 다시 실행 해 주시기 바랍니다. 고객센터에 문의주세요.";
                break;
            case DEVICE_ERROR_KEY_INSERT:
                strMessage = "리더기 키 주입에 실패하였습니다. POS인증을 다시 실행 해 주시기 바랍니다.";
                break;
            case DEVICE_ERROR_ETC:
                strMessage = "리더기 기타 에러";
                break;
            case DEVICE_ERROR_FAIL_FIND:
                strMessage = "기기를 찾을 수 없습니다.";
                break;
            case DEVICE_ERROR_NOT_SUPPORT:
                strMessage = "지원하지 않는 방식의 기기 입니다.";
                break;
            case DEVICE_ERROR_NOT_CONNECTED:
                strMessage = "연결된 리더기가 없습니다. 리더기를 확인 해 주시기 바랍니다.";
                break;
            case PD_ERROR_KEY_DOWNLOAD:
                strMessage = "리더기 키 입력에 실패 하였습니다.";
                break;
            default:
                strMessage = "알수 없는 에러가 발생 되었습니다.";
                break;
        }
        return strMessage;
    }
}
