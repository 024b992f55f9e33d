/*
 * Opens the default back camera once and previews it on a SurfaceHolder, turned 90 degrees for
 * portrait. closeCamera releases it, so a later openCamera opens it again.
 */
package camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera (android.hardware.Camera) previewing in portrait on a SurfaceHolder.
 */
public class CameraManager {
    private Camera camera;
    private Activity activity;

    public void openCamera(SurfaceHolder holder, Activity activity) throws IOException {
        this.activity = activity;
        // A repeated openCamera reuses the open camera and only sets orientation, display and
        // preview again.
        if (camera == null) {
            camera = Camera.open();
        }
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    public void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public Activity getActivity() {
        return activity;
    }
}
