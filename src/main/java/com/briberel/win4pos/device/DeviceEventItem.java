/*
 * Maps a card reader event status code to a success flag and an optional Korean user message. The
 * constructor and setState each run a switch over the code, the constructor inline and setState
 * through setMessage, so one instance can be reused for successive codes. Callers read the outcome
 * through isResultOk and getMessage.
 */
package com.briberel.win4pos.device;

public class DeviceEventItem {
    String TAG = "DeviceEventItem";

    // 상태값
    int _state;
    /**
     * True when the code counts as success; any code not listed also ends up true.
     */
    boolean _isOk;
    /**
     * Stays null unless the matched case assigns text; for example, 720896 sets only the flag, so
     * getMessage returns null.
     */
    String _message;

    /**
     * Runs the switch once, without first clearing _message; it relies on the field starting as
     * null, so a code with no text of its own leaves the message null.
     */
    public DeviceEventItem (int state) {
        _state = state;

        // 리더기 이벤트 상태 코드별 처리 결과 및 안내 메시지
        switch (_state) {
            case 720896:
                _isOk = true;
                break;
            case 753680:
                _isOk = true;
                _message = "POS 보안 정책으로 마그네틱 거래가 불가능합니다.\nIC카드를 먼저 읽혀주세요!!";
                break;
            case 720901:
                _isOk = true;
                break;
            // Stacked labels share one outcome: 753669 and 753672 both give true with no text.
            case 753669:
            case 753672:
                _isOk = true;
                break;
            case 720900:
            case 753668:
                _isOk = false;
                break;
            case 753667:
                _isOk = false;
                _message = "IC카드 오류 입니다.\n 다른 카드를 이용 해 주시기 바랍니다.";
                break;
            case 753670:
                _isOk = false;
                _message = "카드 읽기에 실패 하였습니다\n카드 제거 후 다시 읽혀 주시거나\n다른 카드 이용 바랍니다.";
                break;
            case 753665:
                _isOk = false;
                break;
            case 753673:
                _isOk = false;
                break;
            // 753671 gives success yet still carries a message, as do 753680 and 753686, so a
            // non-null message does not by itself mean failure.
            case 753671:
                _isOk = true;
                _message = "IC 카드 처리 오류\n카드를 다시 읽거나 마그네틱 읽기를 시도해 주세요!";
                break;
            case 753666:
                _isOk = false;
                _message = "마그네틱 오류입니다.\r\n카드를 다시 읽혀 주세요";
                break;
            case 753682:
                _isOk = false;
                _message = "모바일 재인증 후 진행해 주시기 바랍니다.";
                break;
            case 753685:
                _isOk = false;
                _message = "카드가 인식되지 않았습니다.\n카드를 읽어 주세요.";
                break;
            case 753686:
                _isOk = true;
                _message = "마그네틱 카드를 이용하여 주세요.";
                break;
            // Every unlisted value, including negative ones, lands here as success with no
            // message.
            default:
                _isOk = true;
                break;
        }
    }

    /**
     * Reapplies the table for the current _state. _message is cleared first, so a code without
     * its own text leaves it null.
     */
    private void setMessage () {
        _message = null;
        switch (_state) {
            case 720896:
                _isOk = true;
                break;
            case 753680:
                _isOk = true;
                _message = "POS 보안 정책으로 마그네틱 거래가 불가능합니다.\nIC카드를 먼저 읽혀주세요!!";
                break;
            case 720901:
                _isOk = true;
                break;
            case 753669:
            case 753672:
                _isOk = true;
                break;
            case 720900:
            case 753668:
                _isOk = false;
                break;
            case 753667:
                _isOk = false;
                _message = "IC카드 오류 입니다.\n 다른 카드를 이용 해 주시기 바랍니다.";
                break;
            case 753670:
                _isOk = false;
                _message = "카드 읽기에 실패 하였습니다\n카드 제거 후 다시 읽혀 주시거나\n다른 카드 이용 바랍니다.";
                break;
            case 753665:
                _isOk = false;
                break;
            case 753673:
                _isOk = false;
                break;
            case 753671:
                _isOk = true;
                _message = "IC 카드 처리 오류\n카드를 다시 읽거나 마그네틱 읽기를 시도해 주세요!";
                break;
            case 753666:
                _isOk = false;
                _message = "마그네틱 오류입니다.\r\n카드를 다시 읽혀 주세요";
                break;
            case 753682:
                _isOk = false;
                _message = "리더기에 주입된 인증과 다릅니다 모바일 재인증 후 진행해 주시기 바랍니다.";
                break;
            case 753685:
                _isOk = false;
                _message = "카드가 인식되지 않았습니다.\n카드를 읽어 주세요.";
                break;
            case 753686:
                _isOk = true;
                _message = "마그네틱 카드를 이용하여 주세요.";
                break;
            default:
                _isOk = true;
                break;
        }
    }

    /**
     * Replaces the state and recomputes the flag. See setMessage for how the message is set.
     */
    public void setState (int output_state) {
        _state = output_state;
        setMessage();
    }

    /**
     * May return null, so check it before displaying.
     */
    public String getMessage () { return _message; }

    public int getState () {
        return _state;
    }

    /**
     * Reflects whichever code was applied last, by the constructor or by setState.
     */
    public boolean isResultOk () { return _isOk; }
}
