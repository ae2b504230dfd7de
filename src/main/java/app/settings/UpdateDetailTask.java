/*
 * Refreshes the download screen for the current selection: the delete button is shown only when
 * index 0 is not selected, and the two inputs and the multi-line detail text are filled from
 * selectedBiz.
 */
package app.settings;

import android.view.View;

import com.briberel.win4pos.R;

import app.payment.core.StringUtils;

public final class UpdateDetailTask implements Runnable {
    public final PosDownloadFragment owner;

    public UpdateDetailTask(PosDownloadFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void run() {
        if (owner.selectedIndex == 0) { // 첫번째 아이템은 무조건 추가되고 영구 제거가 되지 않는다.
            owner.rootView.findViewById(R.id.btn_delete_biz).setVisibility(View.GONE);
        } else {
            owner.rootView.findViewById(R.id.btn_delete_biz).setVisibility(View.VISIBLE);
        }

        // With no selection only the button visibility above changes; the inputs and detail text
        // keep their values.
        if (owner.selectedBiz == null) return;

        // An entry missing either number clears both inputs and shows the not-found string instead
        // of details.
        if (StringUtils.isEmpty(owner.selectedBiz.bizNumber)
                || StringUtils.isEmpty(owner.selectedBiz.posNumber)) {
            owner.bizNumberInput.setText("");
            owner.productNumberInput.setText("");
            String notFound = owner.getResources().getString(R.string.edt_err_msg_not_found_company);
            owner.detailText.setText(notFound);
            return;
        }

        owner.bizNumberInput.setText(owner.selectedBiz.bizNumber);
        owner.productNumberInput.setText(owner.selectedBiz.posNumber);

        // 포맷 문자열을 사용하여 상세 정보 구성하기
        String bizNameFormat = "사업장명 : %s\n";
        String bizNumberFormat = "사업자번호 : %s\n";
        String bizProdFormat = "제품 번호 : %s\n";
        String catIdFormat  = "단말기 번호 : %s\n";
        String bizRepFormat = "대표자명 : %s\n";
        String addrFormat = "주소 : %s\n";
        String phoneFormat = "연락처 : %s\n";

        // Each %s takes the field as it is, so a null field prints as "null".
        String bizName = String.format(bizNameFormat, owner.selectedBiz.bizName);
        String bizNumber = String.format(bizNumberFormat, owner.selectedBiz.bizNumber);
        String productNumber = String.format(bizProdFormat, owner.selectedBiz.posNumber);
        String catIdNumber = String.format(catIdFormat, StringUtils.formatTerminalNumber(owner.selectedBiz.terminalNumber));
        String bizRep = String.format(bizRepFormat, owner.selectedBiz.ownerName);
        String bizAddr = String.format(addrFormat, owner.selectedBiz.bizAddress);
        String bizPhone = String.format(phoneFormat, owner.selectedBiz.bizCallNumber);

        // Each format ends in a newline, so the seven parts join into seven lines in this fixed
        // order.
        String bizDetailInfo = bizName + bizNumber + productNumber + catIdNumber + bizRep + bizAddr + bizPhone;

        owner.detailText.setText(bizDetailInfo);
    }
}
