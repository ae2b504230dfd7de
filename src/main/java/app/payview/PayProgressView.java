/*
 * Shows the payment-in-progress panel: a card image, a status message, a countdown line and, if
 * the saved preference allows, close and cancel buttons. Callers push text through setProgress and
 * setTimer, size text through setLayoutParams, and show or hide the countdown with
 * setTimerVisible, which shares one height budget between the message and the timer rows.
 */
package app.payview;

import font.TextSizer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.briberel.win4pos.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ApplicationVersionSignature;

import app.payment.core.AppPrefs;


public final class PayProgressView extends FrameLayout {
	public View rootView;
	public ConstraintLayout progressLayout;
	public ImageView loadingImage;
	public ImageButton closeButton;
	public Button cancelButton;
	public TextView messageText;
	public TextView timerText;
	/**
	 * Starts true, so the layout is taken to begin with the timer shown, and setTimerVisible(true)
	 * before any hide does nothing.
	 */
	public boolean timerVisible = true;
	
	public PayProgressView(Context context){
		super(context);
		this.rootView = View.inflate(context, R.layout.view_pay_progress, this);
		this.progressLayout = this.rootView.findViewById(R.id.constraint_progress);
		this.loadingImage = this.rootView.findViewById(R.id.img_loading);
		this.closeButton = this.rootView.findViewById(R.id.img_btn_close);
		this.cancelButton = this.rootView.findViewById(R.id.btn_progress_cancel);
		
		// load the card icon, keyed by the app version
		Glide.with(this).load(R.raw.insert_card_icon).signature(ApplicationVersionSignature.obtain(getContext())).into(this.loadingImage);
		
		this.messageText = this.rootView.findViewById(R.id.txt_loading_message);
		this.timerText = this.rootView.findViewById(R.id.txt_loading_timer);
		// The saved_cancel_button flag is read only here, so changing it later leaves an existing
		// panel as it was; the close and the cancel button always follow it together.
		AppPrefs p = AppPrefs.getInstance(context.getApplicationContext());
		if(p.getBoolean("saved_cancel_button")){
			this.closeButton.setVisibility(VISIBLE);
			this.cancelButton.setVisibility(VISIBLE);
		}else{
			this.closeButton.setVisibility(GONE);
			this.cancelButton.setVisibility(GONE);
		}
	}
	
	/**
	 * The buttons are looked up again by id rather than through the fields; one listener handles
	 * both, so it must tell them apart by the clicked view.
	 */
	public void setClickListener(View.OnClickListener l){
		this.rootView.findViewById(R.id.btn_progress_cancel).setOnClickListener(l);
		this.rootView.findViewById(R.id.img_btn_close).setOnClickListener(l);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp){
		super.setLayoutParams(lp);
		// One size for all three texts: a height of 800 gives 800 × 0.065 = 52.
		float fontSize = (float) lp.height * 0.065F;
		TextSizer.setSize(fontSize, this.messageText);
		TextSizer.setSize(fontSize, this.timerText);
		TextSizer.setSize(fontSize, this.cancelButton);
	}
	
	public void setProgress(String message){
		if(this.messageText != null){
			this.messageText.setText(message);
			// For that exact prompt, or any message containing the given word, the cancel button's
			// label is reset; other messages leave the label unchanged.
			if("RF 카드를 읽어 주세요".equals(message) || message.contains("인쇄") ) {
				if(this.cancelButton != null){
					this.cancelButton.setText("취소");
				}
			}
		}
	}
	
	public void setTimer(int timer){
		if(this.timerText != null){
			// Only the text changes; counting down is the caller's job.
			String m = String.format("%d초 후에 취소됩니다.", timer);
			this.timerText.setText(m);
		}
	}
	
	public void setTimerVisible(boolean visible){
		// timerVisible tracks the current state, so only a call that changes it changes the constraints.
		if(this.timerVisible == visible) return;
		this.timerVisible = visible;
		ConstraintSet set = new ConstraintSet();
		set.clone(this.progressLayout);
		if(visible){
			// The two rows keep the same total: 0.267 + 0.088 = 0.355, which is the message's
			// height when the timer shrinks to 0.
			set.constrainPercentHeight(this.messageText.getId(), 0.267F);
			set.applyTo(this.progressLayout);
			set.constrainPercentHeight(this.timerText.getId(), 0.088F);
			set.applyTo(this.progressLayout);
		}else{
			set.constrainPercentHeight(this.messageText.getId(), 0.355F);
			set.applyTo(this.progressLayout);
			set.constrainPercentHeight(this.timerText.getId(), 0.0F);
			set.applyTo(this.progressLayout);
		}
	}
}
