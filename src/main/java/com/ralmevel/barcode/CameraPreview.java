/*
 * Shows a camera's live preview on a surface view and feeds its frames to a preview callback. The
 * constructor picks a preview size near 1024x768 and registers the view for surface events.
 * surfaceCreated binds the camera to the surface. surfaceChanged stops the preview, rotates it to
 * match the display, binds the surface and frame callback again, restarts it and asks for one
 * autofocus. clearSurface detaches the camera and holder, and restartSurface attaches a camera and
 * registers for surface events again.
 */
package com.ralmevel.barcode;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String className			= "CameraPreview";
    private SurfaceHolder 		mHolder;
    private Camera 				mCamera;
    private PreviewCallback 	previewCallback;
    private AutoFocusCallback 	autoFocusCallback;
    /**
     * Kept so surfaceChanged can ask the window manager for the current display rotation.
     */
    private Context 			QScontext;

    public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
        super(context);
        QScontext 			= context;
        mCamera 			= camera;
        previewCallback 	= previewCb;
        autoFocusCallback	= autoFocusCb;
        //達到期望的尺寸降低的分辩率
        if(camera!=null) {
        	Camera.Parameters parameters = camera.getParameters();
            // With the fixed 1024x768 target (ratio about 1.333), a supported 1024x768 size wins
            // outright; otherwise the size near that ratio with the closest height is used.
            Camera.Size size = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), 1024, 768);//requestedWidth * requestedHeight
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setParameters(parameters);
        }
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        // Registering here means this view receives surfaceCreated and surfaceChanged for its own
        // surface.
        mHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    /**
     * Reattaches a camera after clearSurface; the preview itself only restarts when the holder
     * next reports surfaceChanged.
     */
    public void restartSurface(Camera camera, AutoFocusCallback autoFocusCb) {
    	mCamera = camera;
    	mCamera.setPreviewCallback(previewCallback);
    	autoFocusCallback = autoFocusCb;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }
    /**
     * Drops the camera, holder and autofocus callback and stops listening for surface events; the
     * frame callback is cleared on the camera first, while the reference is still held.
     */
    public void clearSurface() {
		autoFocusCallback = null;
        mHolder.removeCallback(this);
        mHolder = null;
		mCamera.setPreviewCallback(null);
        mCamera = null;
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
    public void surfaceCreated(SurfaceHolder holder) {    	
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
        	// Null after clearSurface or when built without a camera; a failing setPreviewDisplay
        	// is swallowed, so the preview only appears once surfaceChanged binds it.
        	if(mCamera != null) {
                mCamera.setPreviewDisplay(holder);
        	}
        } catch (IOException e) {
        }
    }//surface不可見時SurfaceDestroyed() surface再次可見若沒保留有效狀態時會再次surfaceCreated() 最後都跑 surfaceChanged()
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        if (mHolder.getSurface() == null)
          // preview surface does not exist
          return;
        try {
        	// The preview must be stopped before its orientation or display changes; a failure
        	// here, for example when no preview is running, is ignored.
        	mCamera.stopPreview();
        } catch (Exception e) {
		}
        try {
        	Camera.CameraInfo info =  new Camera.CameraInfo();
        	// Orientation is read for camera id 0, not looked up from mCamera.
        	Camera.getCameraInfo(0, info);
			int rotation = 0;
			// Maps the display's rotation constant to degrees; any unknown value counts as 0.
			switch (getDeviceCurrentOrientation(QScontext)) {
				case Surface.ROTATION_90: rotation = 90; break;
				case Surface.ROTATION_180:rotation = 180;break;
				case Surface.ROTATION_270:rotation = 270;break;
				case Surface.ROTATION_0:
				default: break;
			}
			int displayOrientation = 0;
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			    // Front cameras mirror, so the sum is inverted; for example, sensor 270 with
			    // display 90 gives (360 - 0) % 360 = 0.
			    displayOrientation = (360 - (info.orientation + rotation) % 360) % 360;
			} else {  // back-facing
			    // Back camera example: sensor 90 with the display at 0 gives 90, and with the
			    // display at 90 gives 0.
			    displayOrientation = (info.orientation - rotation + 360) % 360;
			}
        	mCamera.setDisplayOrientation(displayOrientation);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            // Autofocus is requested once per surface change; any later refocus depends on the
            // callback.
            mCamera.autoFocus(autoFocusCallback); 
        } catch (Exception e){
        }
    }
    public static int getDeviceCurrentOrientation(Context context) {		 
	    WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display mDisplay = mWindowManager.getDefaultDisplay();
	    return mDisplay.getRotation();
	}
    /**
     * Among sizes whose ratio lies within 0.1 of w/h, picks the one whose height is nearest h; if
     * none qualify, picks the nearest height over all sizes. Returns null only for a null or empty
     * list.
     */
    private Camera.Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;//目标比例    
        if (sizes == null) return null;    
        Size optimalSize 	= null;    
        double minDiff 		= Double.MAX_VALUE;
        double prevDiff 	= Double.MAX_VALUE;
        int targetHeight 	= h;    
        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {   
        	//下列只接受靠近目标比例的分辩率
            double ratio 	= (double) size.width / size.height;    
            // Example with the 1024x768 target: 1280x720 (ratio 1.78) is skipped, while 640x480
            // (ratio 1.333) is kept with a height difference of 288.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            //再比较靠近目标长度的分辩率
            prevDiff 		= Math.abs(size.height - targetHeight);
            // Strict less-than keeps the first size when two are equally close.
            if (prevDiff < minDiff) {    
                optimalSize = size;    
                minDiff 	= prevDiff;    
            }    
        }    
        // Cannot find the one match the aspect ratio, ignore the requirement    
        if (optimalSize == null) {    
            minDiff = Double.MAX_VALUE;    
            for (Size size : sizes) {
                prevDiff 	= Math.abs(size.height - targetHeight);
                if (prevDiff < minDiff) {    
                    optimalSize = size;    
                    minDiff 	= prevDiff;    
                }    
            }    
        }    
        return optimalSize;    
    }   
}
