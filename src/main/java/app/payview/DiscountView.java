/*
 * Builds the discount confirmation panel from its layout. The constructor inflates it and keeps
 * the label and button references, setPaymentOption fills the payment label, setTimer fills the
 * countdown line, setLayoutParams scales every text to the panel height, and setClickListener
 * sends close, cancel and confirm clicks to one listener.
 */
package app.payview;

import font.TextSizer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briberel.win4pos.R;


public final class DiscountView extends FrameLayout {
	public View view;
	public View contentView;
	public TextView paymentOptionText;
	public Button cancelButton;
	public Button confirmButton;
	public DiscountView(Context context) {
		super(context);
		// View.inflate with this as root attaches the layout to this frame and returns the root,
		// so view and contentView both refer to this DiscountView and lookups through them search
		// its inflated children.
		this.view = View.inflate(context, R.layout.view_discount, this);
		this.contentView = this.view;
		this.paymentOptionText = view.findViewById(R.id.payment_option);
		TextView totalAmountText = view.findViewById(R.id.total_amount);
		TextView discountAmountText = view.findViewById(R.id.discount_amount);
		TextView payAmountText = view.findViewById(R.id.pay_amount);
		// These lookups go through this directly, which finds the same children as
		// view.findViewById because view is this.
		this.cancelButton = findViewById(R.id.btn_discount_cancel);
		this.confirmButton = findViewById(R.id.btn_discount_confirm);
	}
	
	/**
	 * equals is called on the literals, so a null cr or payType takes the else branches instead of
	 * throwing. Any cr other than the first literal gets the second provider's labels, and any
	 * payType other than "C" or "P", including null, falls through to the last label.
	 */
	public final void setPaymentOption(String cr, String payType) {
		if ("KAKAOPAY".equals(cr)) {
			if ("C".equals(payType)) {
				this.paymentOptionText.setText("카카오페이(카드)");
			} else {
				this.paymentOptionText.setText("카카오페이(머니)");
			}
		} else {
			if ("C".equals(payType)) {
				this.paymentOptionText.setText("페이코(카드)");
			} else if ("P".equals(payType)) {
				this.paymentOptionText.setText("페이코(포인트)");
			} else{
				this.paymentOptionText.setText("페이코(쿠폰)");
			}
		}
	}
	
	/**
	 * One listener serves all three views, so it must tell them apart by the clicked view or its
	 * id; a later call replaces the listener on each.
	 */
	public void setClickListener(View.OnClickListener l){
		this.view.findViewById(R.id.discount_view_close).setOnClickListener(l);
		this.cancelButton.setOnClickListener(l);
		this.confirmButton.setOnClickListener(l);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp){
		super.setLayoutParams(lp);
		int h = lp.height;
		float f0 = (float)h * 0.056F;
		float f1 = (float)h * 0.055F;
		float f2 = (float)h * 0.04F;
		float f3 = (float)h * 0.045F;
		TextSizer.setSize(f1, view.findViewById(R.id.payment));
		TextSizer.setSize(f1, view.findViewById(R.id.total_pay));
		TextSizer.setSize(f1, view.findViewById(R.id.discount_pay));
		TextSizer.setSize(f1, view.findViewById(R.id.pay));
		TextSizer.setSize(f0, view.findViewById(R.id.txt_discount_title));
		TextSizer.setSize(f1, view.findViewById(R.id.payment_option));
		TextSizer.setSize(f1, view.findViewById(R.id.total_amount));
		TextSizer.setSize(f1, view.findViewById(R.id.discount_amount));
		TextSizer.setSize(f1, view.findViewById(R.id.pay_amount));
		TextSizer.setSize(f1, view.findViewById(R.id.won));
		TextSizer.setSize(f1, view.findViewById(R.id.won2));
		TextSizer.setSize(f1, view.findViewById(R.id.won3));
		TextSizer.setSize(f2, view.findViewById(R.id.txt_timer));
		TextSizer.setSize(f3, this.cancelButton);
		TextSizer.setSize(f3, this.confirmButton);
	}
	
	/**
	 * Only the text changes; the caller must call this on each tick to count down.
	 */
	public void setTimer(int timer){
		((TextView)this.view.findViewById(R.id.txt_timer)).setText(String.format("%d 초 이후 결제가 종료 됩니다.", timer));
	}
}
