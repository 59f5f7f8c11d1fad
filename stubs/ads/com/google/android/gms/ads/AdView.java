package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner view (the SDK is not served here): a plain view that shows a grey
 * placeholder once an ad is asked for. It loads no ads.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * pause, resume and destroy are empty here, whereas the SDK's pause, resume and free the
	 * banner's ad.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

}
