/*
 * Attaches a camera to a SurfaceView's holder and keeps the preview running while the surface
 * exists. setCamera starts the preview at once if the surface is already valid; otherwise
 * surfaceCreated starts it later. surfaceDestroyed stops it.
 */
package bellatro.lockapps;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Gives the camera the given SurfaceView as its preview display, so takePicture has a running
 * preview.
 */
public class CameraPreview extends View implements SurfaceHolder.Callback {
    SurfaceHolder holder;
    Camera camera;

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers were required for camera preview on early Android versions; newer versions
        // ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview();
        }
    }

    void startPreview() {
        // The surface can exist before setCamera is called; the preview then waits until setCamera
        // supplies a camera.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
