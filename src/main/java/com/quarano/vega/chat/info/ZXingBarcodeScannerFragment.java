/*
 * Hosts a camera barcode scanner limited to one barcode format and reports the decoded text, or an
 * optional timeout, to a listener set through setListener. Settings travel in the fragment
 * arguments: newInstance stores the format as its enum ordinal, and optionally a timeout in
 * milliseconds plus the texts for the timeout dialog. onCreateView reads those settings back and
 * starts the timer. The camera starts in onResume, or once the camera permission is granted, and
 * stops in onPause along with the pending timer. When the timer fires the camera stops and a
 * dialog offers to skip, which notifies the listener, or to try again with a fresh timer.
 */
package com.quarano.vega.chat.info;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarano.vega.R;
import com.quarano.vega.utils.BundleBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ZXingBarcodeScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {
    
    /**
     * Bound to the looper of the thread that constructs the fragment. It carries only the timeout
     * runnable, which onPause cancels with removeCallbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Milliseconds before the timeout dialog appears. It stays 0 when the argument is missing, and
     * the try-again button reuses it.
     */
    private int                  scanTimeout;
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onScanTimeout();
        }
    };
    private                      ZXingScannerView mScannerView;
    private                      BarcodeFormat    format;
    private                      ScanBarcodeFragmentListener mListener;
    /**
     * Reset in onCreateView, so each new view asks for the camera permission at most once, even
     * though onResume runs again when the permission prompt closes.
     */
    private                      boolean          mPermissionRequested;
    
    /**
     * timeoutLimit is in milliseconds, as passed to postDelayed. A value of 0 or below still
     * stores the key but starts no timer.
     */
    public static ZXingBarcodeScannerFragment newInstance(BarcodeFormat format, int timeoutLimit, String timeoutTitle, String timeoutMessage) {
        ZXingBarcodeScannerFragment fragment = new ZXingBarcodeScannerFragment();
        
        fragment.setArguments(new BundleBuilder()
                                      .addInt("format", format.ordinal())
                                      .addInt("scan-timeout",  timeoutLimit)
                                      .addString("timeout_title", timeoutTitle)
                                      .addString("timeout_message", timeoutMessage)
                                      .build());
        
        
        return fragment;
    }
    
    /**
     * Leaves out the scan-timeout key, so no timer is ever started and the timeout texts are never
     * read.
     */
    public static ZXingBarcodeScannerFragment newInstance(BarcodeFormat format) {
        
        ZXingBarcodeScannerFragment fragment = new ZXingBarcodeScannerFragment();
        
        
        fragment.setArguments(new BundleBuilder()
                                      .addInt("format", format.ordinal())
                                      .build());
        
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_zxing_scanner, container, false);
        
        // The ordinal is mapped back through values(), so the same BarcodeFormat ordering must
        // hold when the arguments are written and when they are read.
        format = BarcodeFormat.values()[getArguments().getInt("format")];
        mScannerView = (ZXingScannerView) rootView.findViewById(R.id.scanner);
    
        mScannerView.setAutoFocus(true);
        
        // Only the requested format is decoded, so other symbols in view produce no result.
        mScannerView.setFormats(Collections.singletonList(format));
      
        mScannerView.setResultHandler(this);
        mPermissionRequested = false;
        
        
        if (getArguments().containsKey("scan-timeout")) {
            
            scanTimeout = getArguments().getInt("scan-timeout");
            
            if (scanTimeout > 0) {
                
                // The timer starts when the view is created, not on resume. onPause removes it,
                // and onResume does not post it again.
                mHandler.postDelayed(mTimeoutRunnable, scanTimeout);
                
            }
            
        }
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
            
        int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        
        // While the permission is missing the camera is not started here. The request code 9000 is
        // the one onRequestPermissionsResult matches.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (!mPermissionRequested) {
                mPermissionRequested = true;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 9000);
            }
        } else {
            // Start camera on resume
            mScannerView.startCamera();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        switch (requestCode) {
            
            
            // Any other request code falls through and is ignored.
            case 9000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    // If the permission has been granted, try again.
                    mScannerView.startCamera();
                    
                }
                
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Stop camera on pause
        mScannerView.stopCamera();
        // Cancels the pending timeout so the dialog cannot appear while the fragment is paused.
        mHandler.removeCallbacks(mTimeoutRunnable);
    }
    
    @Override
    public void handleResult(Result rawResult) {
        
        try {
            // The listener receives the text and its ISO-8859-1 encoding: one byte per character
            // up to U+00FF, with any other character replaced by '?'. Any exception, including one
            // the listener throws to reject the code, is logged, and scanning resumes so another
            // code can be read.
            mListener.onScanResult(rawResult.getText(), rawResult.getText().getBytes("ISO-8859-1"));
            
        } catch (Exception e) {
            Log.e(getClass().getName(), "Unable to handle barcode scan result.", e);
            // Resume scanning after a failed result
            mScannerView.resumeCameraPreview(this);
        }
        
        
    }
    
    /**
     * Must be called before a result or timeout arrives; handleResult and the skip button call the
     * listener without a null check.
     */
    public void setListener(ScanBarcodeFragmentListener mListener) {
        this.mListener = mListener;
    }
    
    public interface ScanBarcodeFragmentListener {
        
        /**
         * Throwing from onScanResult rejects the code: handleResult logs the exception and resumes
         * the preview.
         */
        void onScanResult(String result, byte[] rawBytes) throws Exception;
        
        void onScanTimeout();
        
    }
    
    /**
     * Runs from the handler after scanTimeout milliseconds. The dialog cannot be cancelled, so the
     * user must pick skip or try again. Its title and message come from the arguments written by
     * the four-argument newInstance.
     */
    private void onScanTimeout() {
        
        mScannerView.stopCamera();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(getArguments().getString("timeout_title"))
                .setMessage(getArguments().getString("timeout_message"))
                .setCancelable(false)
                .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onScanTimeout();
                    }
                })
                .setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mScannerView.startCamera();
                        // Re-posts the same runnable with the stored delay, so each retry gets a
                        // full timeout window.
                        mHandler.postDelayed(mTimeoutRunnable, scanTimeout);
                    }
                });
        
        builder.show();
        
        
    }
    
    /**
     * Starts the camera again without posting a new timeout.
     */
    public void restart() {
        mScannerView.startCamera();
    }
    
    
}
