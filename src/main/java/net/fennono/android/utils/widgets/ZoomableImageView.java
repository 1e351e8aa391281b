/*
 * Scales the shown image about the midpoint of a two-finger pinch by changing its image matrix,
 * keeping the total zoom between 1 and 4 times the matrix in place when the first pinch began.
 */
package net.fennono.android.utils.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** The image view of the picture window: two fingers scale the picture, from its fitted size up to four times that. */
public class ZoomableImageView extends ImageView {
	private final ScaleGestureDetector scaleDetector;
	/**
	 * The zoom relative to that starting matrix; 1 means no pinch zoom yet.
	 */
	private float scale = 1f;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The gesture's factor is clamped so that scale times factor stays within 1 to 4.
				// For example, with scale 3.5 and a gesture factor of 1.5, min(4, 5.25) = 4, so
				// factor = 4 / 3.5 ≈ 1.14.
				float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
				scale *= factor;
				Matrix matrix = new Matrix(getImageMatrix());
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// The matrix is copied from the current one first, so switching to MATRIX keeps
				// the fitted transform and only adds the pinch.
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, so the detector sees the whole gesture.
		scaleDetector.onTouchEvent(event);
		return true;
	}
}
