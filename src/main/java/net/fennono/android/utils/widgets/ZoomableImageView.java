package net.fennono.android.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The image view of the picture window. */
public class ZoomableImageView extends ImageView {
	public ZoomableImageView(Context context) {
		super(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
