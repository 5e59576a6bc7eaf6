/*
 * Drives TouchImageView's pinch zoom with synthetic two-finger MotionEvents. It reads the image
 * matrix to check that zoom stays within the set limits and that the pinch focus stays fixed on
 * screen.
 */
package org.belriria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {
    private final TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
    /**
     * One down time for every event, so all of them belong to the same gesture.
     */
    private final long downTime = SystemClock.uptimeMillis();

    /**
     * Places pointers 0 and 1 on y = 2000, span apart around x = 2000: span 1000 puts them at 1500
     * and 2500.
     */
    private void touch(int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 2000 + (i == 0 ? -span : span) / 2;
            coords[i].y = 2000;
        }
        view.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * The zoom after the pinch, against the fit-centre scale; the photo's middle must stay at the
     * screen's middle, where the fingers are.
     */
    private float pinch(float from, float to, float fitScale) {
        // The pointer index, 1, is shifted into the action to mark which finger went down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        for (int step = 1; step <= 10; step++) {
            // Ten moves spread the span evenly: from 1000 to 2000, step 5 gives 1500.
            touch(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
        // (50, 50) is the centre of the 100×100 bitmap; mapped through the matrix, it must still
        // be at the focus.
        float[] middle = {50, 50};
        view.getImageMatrix().mapPoints(middle);
        assertEquals(2000f, middle[0], 0.5f);
        assertEquals(2000f, middle[1], 0.5f);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X] / fitScale;
    }

    @Test
    public void pinchAroundTheMiddleZoomsBetweenMinAndMaxAndKeepsThePhotoThere() {
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // A 4000×4000 view centres the photo at (2000, 2000), where the fingers pinch.
        view.layout(0, 0, 4000, 4000);
        view.setMinZoom(1f);
        view.setMaxZoom(5f);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        float fitScale = values[Matrix.MSCALE_X];
        // The span doubles, so the zoom is close to 2.
        float zoom = pinch(1000, 2000, fitScale);
        assertTrue(zoom > 1.5f && zoom < 2.01f);
        // The zoom is cumulative: about 2, then 3500 / 500 = 7 times that, which is clamped to the
        // maximum of 5.
        assertEquals(5f, pinch(500, 3500, fitScale), 0.01f);
        // Shrinking by 1/7 from 5 gives about 0.71, which is clamped to the minimum of 1.
        assertEquals(1f, pinch(3500, 500, fitScale), 0.01f);
    }
}
