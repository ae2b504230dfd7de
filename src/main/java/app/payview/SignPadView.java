/*
 * Hosts the signature pad and turns the drawing into a signature string. getSignData scales the
 * pad's bitmap to 128x64 and returns an empty string if every pixel matches the pad's background.
 * Otherwise it packs the pixels into a 1-bit bottom-up bitmap, adds BMP headers and passes the
 * bytes with the device id to iPos.SIGNBMPDataToDSCData, returning what that call stores. The
 * other methods wire buttons, text sizes, status and timer text.
 */
package app.payview;

import font.TextSizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briberel.win4pos.R;
import com.briberel.win4pos.payviews.SignView;

import fdk.jni.iPos;


public final class SignPadView extends FrameLayout {
	public View view;
	public SignView signPad;
	public Button cancelButton;
	public Button confirmButton;

	public SignPadView(Context context) {
		super(context);
		this.view = View.inflate(context, R.layout.view_sign_pad, this);
		this.signPad = findViewById(R.id.sign_pad);
		this.cancelButton = findViewById(R.id.btn_sign_cancel);
		this.confirmButton = findViewById(R.id.btn_sign_confirm);
	}
	
	/**
	 * One listener serves close, cancel and confirm, so it must tell them apart by the clicked
	 * view.
	 */
	public void setClickListener(View.OnClickListener l){
		this.view.findViewById(R.id.btn_pad_view_close).setOnClickListener(l);
		this.cancelButton.setOnClickListener(l);
		this.confirmButton.setOnClickListener(l);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp){
		super.setLayoutParams(lp);
		int h = lp.height;
		float f0 = (float)h * 0.056F;
		float f1 = (float)h * 0.047F;
		float f3 = (float)h * 0.045F;
		TextSizer.setSize(f0, view.findViewById(R.id.txt_signpad_title));
		TextSizer.setSize(f1, view.findViewById(R.id.txt_status));
		TextSizer.setSize(f1 * 0.6F, view.findViewById(R.id.txt_timer));
		TextSizer.setSize(f3, this.cancelButton);
		TextSizer.setSize(f3, this.confirmButton);
	}
	
	public Bitmap getSignBitmap(){
		return this.signPad.getSign();
	}
	
	public final String getSignData(String deviceId){
		boolean hasDraw = false;
		Bitmap bitmap = this.signPad.getSign();
		int backgroundColor = this.signPad.getBackgroundColor();
		
		// Filtered scaling blends stroke and background colors, so any pixel not exactly equal to
		// the background color counts as drawing.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
		for(int y = 0; y < 64; y++){
			for(int x = 0; x < 128;){
				for(int i = 0; i < 8; i++){
					if(scaledBitmap.getPixel(x, y) != backgroundColor){
						hasDraw = true;
						break;
					}
					x++;
				}
				if(hasDraw) break;
			}
			if(hasDraw) break;
		}
		
		// A blank pad yields an empty string, not null, and skips the conversion.
		if(!hasDraw){
			return "";
		}
		else {
			iPos pos = new iPos();
			String[] signData = new String[1];
			
			// Scaled from the same source with the same settings as scaledBitmap, so it holds the
			// same pixels.
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
			// 128 one-bit pixels per row fill 4 ints, and 64 rows make 256 ints, which is 1024
			// bytes of pixel data.
			int[] sign = new int[256];
			int signBitIdx = 0;
			int n = 0;
			
			// 1-bit rows, bottom-up; background pixels set the bit
			for(int h = bitmap2.getHeight()-1; h >= 0; h--) {
				for(int w = 0; w < bitmap2.getWidth(); w++) {
					// Because the index is checked before the write, each run of 32 pixels goes to
					// the next int: pixel 32 of the bottom row lands in sign[1] at bit 31.
					if (signBitIdx == 32) {
						signBitIdx = 0;
						n++;
					}
					if(bitmap2.getPixel(w, h) == backgroundColor) {
						// Bit index k sets bit 31 - k, so the leftmost pixel of each run is the
						// most significant bit; a background pixel at w = 0 of the bottom row
						// makes sign[0] 0x80000000.
						switch (signBitIdx) {
							case 0:
								sign[n] |= 0x80000000;
								break;
							case 1:
								sign[n] |= 0x40000000;
								break;
							case 2:
								sign[n] |= 0x20000000;
								break;
							case 3:
								sign[n] |= 0x10000000;
								break;
							case 4:
								sign[n] |= 0x8000000;
								break;
							case 5:
								sign[n] |= 0x4000000;
								break;
							case 6:
								sign[n] |= 0x2000000;
								break;
							case 7:
								sign[n] |= 0x1000000;
								break;
							case 8:
								sign[n] |= 0x800000;
								break;
							case 9:
								sign[n] |= 0x400000;
								break;
							case 10:
								sign[n] |= 0x200000;
								break;
							case 11:
								sign[n] |= 0x100000;
								break;
							case 12:
								sign[n] |= 0x80000;
								break;
							case 13:
								sign[n] |= 0x40000;
								break;
							case 14:
								sign[n] |= 0x20000;
								break;
							case 15:
								sign[n] |= 0x10000;
								break;
							case 16:
								sign[n] |= 0x8000;
								break;
							case 17:
								sign[n] |= 0x4000;
								break;
							case 18:
								sign[n] |= 0x2000;
								break;
							case 19:
								sign[n] |= 0x1000;
								break;
							case 20:
								sign[n] |= 0x800;
								break;
							case 21:
								sign[n] |= 0x400;
								break;
							case 22:
								sign[n] |= 0x200;
								break;
							case 23:
								sign[n] |= 0x100;
								break;
							case 24:
								sign[n] |= 0x80;
								break;
							case 25:
								sign[n] |= 0x40;
								break;
							case 26:
								sign[n] |= 0x20;
								break;
							case 27:
								sign[n] |= 0x10;
								break;
							case 28:
								sign[n] |= 0x8;
								break;
							case 29:
								sign[n] |= 0x4;
								break;
							case 30:
								sign[n] |= 0x2;
								break;
							case 31:
								sign[n] |= 0x1;
								break;
						}
					}
					signBitIdx++;
				}
			}
			int pixelIndex2 = 54 + 8;
			int eachIndex2 = 4;
			// 62 header bytes plus 4 × 256 = 1024 pixel bytes, 1086 in all.
			byte[] mRawImage = new byte[pixelIndex2 + 1 * eachIndex2 * 256];
			byte[] eachRaw = new byte[1 * eachIndex2];
			int index2 = 54+8;
			for (int i2 = 0; i2 < 256; i2++) {
				// Each int is written high byte first, so within a row pixel w falls in byte w / 8
				// with the most significant bit first, the bit order 1-bit BMP rows use; a
				// 128-pixel row is 16 bytes, a multiple of 4, so rows need no padding.
				eachRaw[0] = (byte) ((-16777216 & sign[i2]) >>> 24);
				eachRaw[1] = (byte) ((16711680 & sign[i2]) >>> 16);
				eachRaw[2] = (byte) ((65280 & sign[i2]) >>> 8);
				eachRaw[3] = (byte) (255 & sign[i2]);
				System.arraycopy(eachRaw, 0, mRawImage, index2, 4);
				index2 += 4;
			}
			// BMP file and info header for a 128x64 monochrome image
			mRawImage[0] = 66;
			mRawImage[1] = 77;
			// The file size is stored little-endian: 1086 gives the bytes 62, 4, 0, 0.
			mRawImage[2] = (byte) (mRawImage.length & 255);
			mRawImage[3] = (byte) ((mRawImage.length >> 8) & 255);
			mRawImage[4] = (byte) ((mRawImage.length >> 16) & 255);
			mRawImage[5] = (byte) ((mRawImage.length >> 24) & 255);
			mRawImage[6] = 0;
			mRawImage[7] = 0;
			mRawImage[8] = 0;
			mRawImage[9] = 0;
			// This pixel data offset must stay equal to the 62 that index2 starts from.
			mRawImage[10] = 62;
			mRawImage[11] = 0;
			mRawImage[12] = 0;
			mRawImage[13] = 0;
			mRawImage[14] = 40;
			mRawImage[15] = 0;
			mRawImage[16] = 0;
			mRawImage[17] = 0;
			mRawImage[18] = (byte) (128 & 255);
			mRawImage[19] = 0;
			mRawImage[20] = 0;
			mRawImage[21] = 0;
			mRawImage[22] = (byte) (64 & 255);
			mRawImage[23] = (byte) ((64 >> 8) & 255);
			mRawImage[24] = (byte) ((64 >> 16) & 255);
			mRawImage[25] = (byte) ((64 >> 24) & 255);
			mRawImage[26] = 1;
			mRawImage[27] = 0;
			mRawImage[28] = (byte) (1 & 255);
			mRawImage[29] = 0;
			mRawImage[30] = 0;
			mRawImage[31] = 0;
			mRawImage[32] = 0;
			mRawImage[33] = 0;
			mRawImage[34] = 0;
			mRawImage[35] = 4;
			mRawImage[36] = 0;
			mRawImage[37] = 0;
			mRawImage[38] = 0;
			mRawImage[39] = 0;
			mRawImage[40] = 0;
			mRawImage[41] = 0;
			mRawImage[42] = 0;
			mRawImage[43] = 0;
			mRawImage[44] = 0;
			mRawImage[45] = 0;
			mRawImage[46] = 0;
			mRawImage[47] = 0;
			mRawImage[48] = 0;
			mRawImage[49] = 0;
			mRawImage[50] = 0;
			mRawImage[51] = 0;
			mRawImage[52] = 0;
			mRawImage[53] = 0;

			// Bytes 54 to 61 hold the two-entry color table between the headers and the pixel
			// data; because background pixels set their bit, the background uses the second entry.
			mRawImage[54] = 0;
			mRawImage[55] = 0;
			mRawImage[56] = 0;
			mRawImage[57] = 0;
			
			mRawImage[58] = -1;
			mRawImage[59] = -1;
			mRawImage[60] = -1;
			mRawImage[61] = 0;
			
			// The result is read from signData[0]; if the call leaves that slot unset, the method
			// returns null.
			pos.SIGNBMPDataToDSCData(mRawImage, deviceId, signData);
			return signData[0];
		}
	}
	
	public void setStatus(String status){
		((TextView)view.findViewById(R.id.txt_status)).setText(status);
	}
	
	public void setTimer(int timer){
		((TextView)this.view.findViewById(R.id.txt_timer)).setText(String.format("%d 초 이후 결제가 종료 됩니다.", timer));
	}
}
