package net.norridex.banners;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.norridex.healthmanagement.R;
import net.norridex.healthmanagement.utility.DeviceUtils;
import net.norridex.healthmanagement.utility.DeviceUuidFactory;

/**
 * Holds the banner that the banners API chooses for the layout's activity key and size: the
 * AdvertiserLoader starts when the view is attached and is dismissed when it is detached.
 */
public class AdvertiserView extends FrameLayout {

	private String mActivityKey;
	private int mSize;
	private AdvertiserLoader mLoader;

	public AdvertiserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdvertiserView);
		mActivityKey = a.getString(R.styleable.AdvertiserView_activityKey);
		mSize = a.getInt(R.styleable.AdvertiserView_size, 0);
		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Context context = getContext();
		mLoader = new AdvertiserLoader(this, context, new DeviceUuidFactory(context).getDeviceUuid().toString(),
				DeviceUtils.getOs(), DeviceUtils.getPlatform(), DeviceUtils.getDevice(),
				DeviceUtils.getProgramKey(context), DeviceUtils.getVersionKey(context), mActivityKey, mSize);
		mLoader.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		mLoader.dismiss();
		super.onDetachedFromWindow();
	}
}
