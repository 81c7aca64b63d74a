/*
 * Shows a live camera preview and scans each preview frame for barcodes with a ZBar ImageScanner.
 * When a frame yields a symbol, the preview stops and the first symbol's text is re-encoded and
 * passed to Cryptography.ParametersDecrypt. A non-empty result goes to MainActivity.PushVerify,
 * and an empty one restarts the preview for another try. Focusing runs as a loop: each autofocus
 * completion posts doAutoFocus 1700 ms later, and it refocuses only while previewing is true. The
 * camera is opened in onCreateView or onResume and released in onStop, and the previewing flag is
 * shared by the scan callback, the focus loop and the release path.
 */
package com.ralmevel.tm_eip_app;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralmevel.Global;
import com.ralmevel.android.security.Cryptography;
import com.ralmevel.barcode.CameraPreview;
import com.ralmevel.util.AndroidUtil;

import java.io.UnsupportedEncodingException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeFragment extends BaseFragment {

	View  view;
	ImageButton btn_back;
	TextView tv_desc=null;
	
	private Camera mCamera;
    private CameraPreview mPreview;
    ImageScanner scanner;
     
    private boolean barcodeScanned = false;
    private boolean previewing = true;
     
    private Handler autoFocusHandler;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
    	
     view =inflater.inflate(R.layout.fragment_qrcode, container,false);
     // Any exception during setup is swallowed, so the returned view may lack the preview or the
     // back-button listener.
     try{
    	
     tv_desc= view.findViewById(R.id.tv_desc);

     autoFocusHandler = new Handler();
     
     // Holds null when Camera.open fails, and that null is still handed to CameraPreview.
     mCamera = QRCodeFragment.getCameraInstance();

     /* Instance barcode scanner */
     scanner = new ImageScanner();
     // ZBar density 3 on both axes means the scanner samples every third line in each direction,
     // trading accuracy for speed per frame.
     scanner.setConfig(0, Config.X_DENSITY, 3);
     scanner.setConfig(0, Config.Y_DENSITY, 3);

     // The preview receives both the frame callback and the focus callback, so scanning and the
     // focus loop are tied to its surface.
     mPreview = new CameraPreview(getActivity(), mCamera, previewCb, autoFocusCB);
     FrameLayout preview = view.findViewById(R.id.cameraPreview);
     // Index 0 makes the preview the first child, so it is drawn beneath the other views in the
     // frame layout.
     preview.addView(mPreview,0);
     
     
     
   	btn_back= view.findViewById(R.id.btn_back);
   	btn_back.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  MainActivity activity= (MainActivity) getActivity();
            		activity.removeFragmentByTag(QRCodeFragment.this, null);
                    activity.ShowMenu();
                  }
              });
    
   	
   	updateTexts();
   	
     }catch(Exception ex){
    	 
     }
     
     return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    	{
    	super.onCreate(savedInstanceState);
       
    	
    	}
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
       public void onResume() {
        super.onResume();
        updateTexts();
        // onStop releases the camera and nulls mCamera, so returning to the fragment must reopen
        // it here.
        if(mCamera==null){
        	mCamera = getCameraInstance();
        }
        // Setting previewing before restarting the surface lets doAutoFocus resume calling
        // autoFocus.
        previewing = true;
        mPreview.restartSurface(mCamera, autoFocusCB);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
 	    releaseCamera();
    }
    
    
       @Override
       public void onDestroy() {
    	   super.onDestroy();
       }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e){
        }
        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // previewing is cleared first so a doAutoFocus still queued on the handler skips
            // autoFocus instead of touching a released camera.
            previewing = false;
            // Detaching the callback before stopping keeps further frames from reaching previewCb
            // during teardown.
            mCamera.setPreviewCallback(null);
            mPreview.clearSurface();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Reached after a scan whose decrypted text is empty: it reattaches previewCb, restarts the
     * preview and restarts the focus loop, reopening the camera first if it was released.
     */
    private void restartSurface() {
        if(mCamera==null){
        	mCamera = getCameraInstance();
        }
        previewing = true;
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        mCamera.autoFocus(autoFocusCB);
    }
    
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing){
                mCamera.autoFocus(autoFocusCB);
            }      
        }
    };

    /**
     * The frame bytes are wrapped as a "Y800" 8-bit grayscale image of the preview size; with the
     * default NV21 preview format, the first width*height bytes are the luminance plane, which is
     * what ZBar reads.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);
            barcode.setCrop(0, 0, size.width, size.height);
                         
            // scanImage returns the number of symbols found, so 0 means the frame is dropped and
            // the preview keeps running.
            int result = scanner.scanImage(barcode);
             
            if (result != 0) {
                // Preview and callback stop before the result is handled, so no second frame is
                // scanned while decryption and navigation run.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                // Stays empty if no symbol is read or the chosen encoding is unsupported, and an
                // empty string then leads to a restart unless decryption returns text.
                String dataStr="";
                SymbolSet syms = scanner.getResults();
                
    	       // Only the first symbol is used; the loop breaks after it even if the frame held
    	       // several.
    	       for (Symbol sym : syms) {
                			try {
                				byte[] rawBytes = sym.getDataBytes();
                				byte[] bs;
                				// the second raw byte selects Shift_JIS or UTF-8 re-encoding
	   	   	            		if(rawBytes.length > 1 && rawBytes[1]==(byte) 0xB2){
	   	   	            			bs= sym.getData().getBytes("sjis");
	   	   	   	            		}else{
	   	   	   	            			bs= sym.getData().getBytes("UTF-8");
	   	   	   	            		}
		   	   	   	            	dataStr=new String(bs);
			   	            	} catch (UnsupportedEncodingException e) {	};
			   	            barcodeScanned = true;
			   	            break;
    	       }
    	       
    	   	   // The decrypted text decides the outcome: non-empty text is sent to
    	   	   // MainActivity.PushVerify with false, and an empty result restarts scanning.
    	   	   Cryptography  cs = new Cryptography();
        	   String tempStr=cs.ParametersDecrypt(dataStr, false, Cryptography.DES_Key, Cryptography.DES_IV);
        	   Global.logger.debug(AndroidUtil.getMethodName()+" QRCodeFragment.QRCode="+tempStr,null);
    	       if(!tempStr.equals("")){
    	           MainActivity activity= (MainActivity) getActivity();
    	           activity.PushVerify(tempStr,false);
    	       }else{
    	    	   restartSurface();       
    	       }
    	   }
        }
    };
    
 // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Runs after every focus attempt, whether or not it succeeded, so focusing repeats every
        // 1700 ms until previewing is cleared.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1700);
        }
    };
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateTexts();
		super.onConfigurationChanged(newConfig);
	}
	
	private void updateTexts() {        
	}
		
}
