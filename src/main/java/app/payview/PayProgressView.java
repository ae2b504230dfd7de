package app.payview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.b_2;
import androidx.fragment.app.a0_2;
import androidx.fragment.app.o_2;
import androidx.fragment.app.r_2;

import cache.CacheKey;

import collection.ArrayMap;

import com.briberel.win4pos.R;

import image.ImageLoader;
import image.LoadManager;
import image.LoadRequest;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import prefs.AppPrefs;

import request.BaseOptions;
import request.LoadOptions;

import retrieval.ManagerRetriever;

import signature.StringKey;
import signature.VersionSignatures;

import target.BitmapTarget;
import target.DrawableTarget;
import target.ImageTarget;

import threads.TaskExecutors;
import threads.ThreadUtil;

import transform.CropTransform;
import transform.FitTransform;
import transform.InsideTransform;
import transform.ScaleStrategy;

import util.TextSizer;

/**
 * Payment progress overlay: shows an animated card icon, a message, a countdown and optional close
 * and cancel buttons.
 */
public final class PayProgressView extends FrameLayout {
	public View rootView;
	public ConstraintLayout progressLayout;
	public ImageView loadingImage;
	public ImageButton closeButton;
	public Button cancelButton;
	public TextView messageText;
	public TextView timerText;
	public final boolean timerVisible = true;
	
	public PayProgressView(Context context){
		super(context);
		this.rootView = View.inflate(context, R.layout.view_pay_progress, this);
		this.progressLayout = this.rootView.findViewById(R.id.constraint_progress);
		this.loadingImage = this.rootView.findViewById(R.id.img_loading);
		this.closeButton = this.rootView.findViewById(R.id.img_btn_close);
		this.cancelButton = this.rootView.findViewById(R.id.btn_progress_cancel);
		
		// pick the manager for this view: application, activity or the fragment that hosts it
		Context viewContext = getContext();
		// Fails before any load manager is looked up.
		if (viewContext == null) {
			throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
		}
		ManagerRetriever retriever = ImageLoader.get(viewContext).retriever;
		PackageInfo info = null;
		LoadManager loadManager;
		// Off the main thread the load is tied to the application, not to an activity or fragment
		// lifetime.
		if (ThreadUtil.isBackgroundThread()) {
			loadManager = retriever.getApplicationManager(getContext().getApplicationContext());
		} else {
			if (getContext() == null) {
				throw new NullPointerException("Unable to obtain a request manager for a view without a Context");
			}
			Activity activity = ManagerRetriever.findActivity(getContext());
			if (activity != null) {
				if (activity instanceof r_2) {
					r_2 fragmentActivity = (r_2) activity;
					// The shared scratch map is cleared before use so entries from earlier lookups
					// cannot match, and again after so it holds no views.
					ArrayMap<View, o_2> supportFragments = retriever.supportFragmentViews;
					supportFragments.clear();
					ManagerRetriever.collectSupportFragmentViews(fragmentActivity.m().c_3.g(), supportFragments);
					View content = fragmentActivity.findViewById(android.R.id.content);
					o_2 supportFragment = null;
					// Walks up from this view to the content root, stopping at the first fragment
					// root or when the parent is not a View. In the constructor this view has no
					// parent yet, so only this view itself is checked.
					for (View current = this; !current.equals(content); current = (View) current.getParent()) {
						supportFragment = supportFragments.getOrDefault(current, null);
						if (supportFragment != null || !(current.getParent() instanceof View)) {
							break;
						}
					}
					supportFragments.clear();
					if (supportFragment != null) {
						if (supportFragment.h() == null) {
							throw new NullPointerException("You cannot start a load on a fragment before it is attached or after it is destroyed");
						}
						if (ThreadUtil.isBackgroundThread()) {
							loadManager = retriever.getApplicationManager(supportFragment.h().getApplicationContext());
						} else {
							a0_2 childManager = supportFragment.j();
							r_2 host = supportFragment.h();
							View fragmentView;
							boolean visible;
							// Visible only if every fragment check passes and its view is
							// non-null, attached to a window and VISIBLE.
							if (supportFragment.u_2 != null && supportFragment.m && !supportFragment.p()
									&& (fragmentView = supportFragment.G) != null
									&& fragmentView.getWindowToken() != null
									&& supportFragment.G.getVisibility() == VISIBLE) {
								visible = true;
							} else {
								visible = false;
							}
							loadManager = retriever.getForSupportFragment(host, childManager, supportFragment, visible);
						}
					} else {
						loadManager = retriever.getActivityManager(activity);
					}
				} else {
					ArrayMap<View, Fragment> fragments = retriever.fragmentViews;
					fragments.clear();
					retriever.collectFragmentViews(activity.getFragmentManager(), fragments);
					View content = activity.findViewById(android.R.id.content);
					Fragment fragment = null;
					for (View current = this; !current.equals(content); current = (View) current.getParent()) {
						fragment = fragments.getOrDefault(current, null);
						if (fragment != null || !(current.getParent() instanceof View)) {
							break;
						}
					}
					fragments.clear();
					if (fragment == null) {
						loadManager = retriever.getActivityManager(activity);
					} else {
						// A framework fragment with no activity cannot host a load.
						if (fragment.getActivity() == null) {
							throw new IllegalArgumentException("You cannot start a load on a fragment before it is attached");
						}
						if (!ThreadUtil.isBackgroundThread()) {
							FragmentManager childFragmentManager = fragment.getChildFragmentManager();
							loadManager = retriever.getForFragment(fragment.getActivity(), childFragmentManager, fragment, fragment.isVisible());
						} else {
							loadManager = retriever.getApplicationManager(fragment.getActivity().getApplicationContext());
						}
					}
				}
			} else {
				// No activity reachable from the context, so the application lifetime is used.
				loadManager = retriever.getApplicationManager(getContext().getApplicationContext());
			}
		}
		
		// load the card icon, keyed by the app version
		Integer iconResource = R.raw.insert_card_icon;
		LoadRequest loadRequest = new LoadRequest<>(loadManager.loader, loadManager, Drawable.class, loadManager.context);
		loadRequest.model = iconResource;
		loadRequest.modelSet = true;
		Context requestContext = loadRequest.context;
		String packageName = requestContext.getPackageName();
		ConcurrentHashMap signatures = VersionSignatures.CACHE;
		// One signature key per package name, shared through VersionSignatures.CACHE. The version
		// code is used when package info resolves, otherwise a random UUID. putIfAbsent keeps
		// whichever key was stored first, so concurrent callers end up with the same key.
		CacheKey key = (CacheKey) signatures.get(packageName);
		if (key == null) {
			try {
				info = requestContext.getPackageManager().getPackageInfo(requestContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("AppVersionSignature", "Cannot resolve info for" + requestContext.getPackageName(), e);
			}
			String version = info != null ? String.valueOf(info.versionCode) : UUID.randomUUID().toString();
			key = new StringKey(version);
			CacheKey existing = (CacheKey) signatures.putIfAbsent(packageName, key);
			if (existing != null) {
				key = existing;
			}
		}
		LoadRequest signedRequest = loadRequest.apply((LoadOptions) new LoadOptions().withSignature(key));
		ImageView imageView = this.loadingImage;
		// into() must run on the main thread; this check fails fast before any target is made.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalArgumentException("You must call this method on the main thread");
		}
		TextSizer.checkNotNull(imageView);
		BaseOptions options;
		// A default transform is chosen from the ImageView's scale type only when bit 2048 of the
		// flags is clear, the request is transformable and a scale type is set.
		if (!BaseOptions.isSet(signedRequest.flags, 2048) && signedRequest.transformable && imageView.getScaleType() != null) {
			switch (imageView.getScaleType()) {
				case CENTER_CROP:
					options = signedRequest.clone().withTransform(ScaleStrategy.CROP, new CropTransform());
					break;
				case CENTER_INSIDE:
					options = signedRequest.clone().withTransform(ScaleStrategy.INSIDE, new InsideTransform());
					options.scaleOnly = true;
					break;
				case FIT_CENTER:
				case FIT_START:
				case FIT_END:
					options = signedRequest.clone().withTransform(ScaleStrategy.FIT, new FitTransform());
					options.scaleOnly = true;
					break;
				// FIT_XY uses the inside strategy, not FIT.
				case FIT_XY:
					options = signedRequest.clone().withTransform(ScaleStrategy.INSIDE, new InsideTransform());
					options.scaleOnly = true;
					break;
				default:
					options = signedRequest;
					break;
			}
		} else {
			options = signedRequest;
		}
		Class<Bitmap> bitmapClass = Bitmap.class;
		Class resourceClass = signedRequest.resourceClass;
		ImageTarget imageTarget;
		// A Bitmap resource gets a BitmapTarget and any Drawable subtype gets a DrawableTarget;
		// any other class throws.
		if (bitmapClass.equals(resourceClass)) {
			imageTarget = new BitmapTarget(imageView);
		} else {
			if (!Drawable.class.isAssignableFrom(resourceClass)) {
				throw new IllegalArgumentException("Unhandled class: " + resourceClass
						+ ", try .as*(Class).transcode(ResourceTranscoder)");
			}
			imageTarget = new DrawableTarget(imageView);
		}
		// Completion callbacks run on TaskExecutors.CALLBACK.
		signedRequest.into(imageTarget, options, TaskExecutors.CALLBACK);
		
		this.messageText = this.rootView.findViewById(R.id.txt_loading_message);
		this.timerText = this.rootView.findViewById(R.id.txt_loading_timer);
		AppPrefs p = AppPrefs.getInstance(context.getApplicationContext());
		// Close and cancel are shown only when the saved_cancel_button preference is true;
		// otherwise they are GONE and take no layout space.
		if(p.getBoolean("saved_cancel_button")){
			this.closeButton.setVisibility(VISIBLE);
			this.cancelButton.setVisibility(VISIBLE);
		}else{
			this.closeButton.setVisibility(GONE);
			this.cancelButton.setVisibility(GONE);
		}
	}
	
	public void setClickListener(View.OnClickListener l){
		this.rootView.findViewById(R.id.btn_progress_cancel).setOnClickListener(l);
		this.rootView.findViewById(R.id.img_btn_close).setOnClickListener(l);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp){
		super.setLayoutParams(lp);
		// All three texts share one size: a height of 800 gives 52.
		float fontSize = (float) lp.height * 0.065F;
		TextSizer.setSize(fontSize, this.messageText);
		TextSizer.setSize(fontSize, this.timerText);
		TextSizer.setSize(fontSize, this.cancelButton);
	}
	
	/**
	 * message must not be null while messageText exists, since contains() is called on it. The
	 * cancel label changes only for an exact match of the first literal or a message containing
	 * the second.
	 */
	public void setProgress(String message){
		if(this.messageText != null){
			this.messageText.setText(message);
			if("RF 카드를 읽어 주세요".equals(message) || message.contains("인쇄") ) {
				if(this.cancelButton != null){
					this.cancelButton.setText("취소");
				}
			}
		}
	}
	
	public void setTimer(int timer){
		if(this.timerText != null){
			String m = String.format("%d초 후에 취소됩니다.", timer);
			this.timerText.setText(m);
		}
	}
	
	public void setTimerVisible(boolean visible){
		// timerVisible is always true, so only a call with false changes the constraints.
		if(this.timerVisible == visible) return;
		b_2 set = new b_2();
		// Loads the current constraints from progressLayout and applies them back after each
		// change. Shown uses 0.267 and 0.088 for message and timer; hidden uses 0.355 and 0.
		set.c(this.progressLayout);
		if(visible){
			set.f(this.messageText.getId()).d.e0 = 0.267F;
			set.a(this.progressLayout);
			set.f(this.timerText.getId()).d.e0 = 0.088F;
			set.a(this.progressLayout);
		}else{
			set.f(this.messageText.getId()).d.e0 = 0.355F;
			set.a(this.progressLayout);
			set.f(this.timerText.getId()).d.e0 = 0.0F;
			set.a(this.progressLayout);
		}
	}
}
