package app.Utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.Fragments.FullScreenImgesFragment;

/**
 * The full-screen pager's image: pinch zooms it (1 to 4 times, about the fingers), and a single
 * tap shows or hides the pager's button bar with the up and down animations.
 */
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor())) / zoom;
                if (getScaleType() != ScaleType.MATRIX) {
                    // Zooming starts from the fitted image as it is drawn.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                if (zoom == 1f) {
                    setScaleType(ScaleType.FIT_CENTER);
                }
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RelativeLayout menulayout = FullScreenImgesFragment.menulayout;
                if (menulayout.getVisibility() == VISIBLE) {
                    menulayout.startAnimation(FullScreenImgesFragment.down);
                    menulayout.setVisibility(GONE);
                } else {
                    menulayout.setVisibility(VISIBLE);
                    menulayout.startAnimation(FullScreenImgesFragment.up);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // While zoomed in, the pager must not take the fingers' moves as a swipe.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        return true;
    }
}
