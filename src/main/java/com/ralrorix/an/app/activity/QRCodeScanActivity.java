/*
 * Opens the camera on a SurfaceView, decodes QR codes and returns the first decoded text to the
 * caller as a QRCodeScanActivityResult. The camera starts from surfaceCreated after a
 * camera-permission check. A missing permission is requested, and the answer arrives through a
 * receiver registered while the activity is started; that receiver finishes the screen on denial
 * and otherwise restarts the camera if the surface exists. Once the camera starts, the view is
 * resized to the preview's aspect ratio and, a second later, a focus mode is set through
 * reflection. A detection posts the result and finish to the main thread.
 */
package com.ralrorix.an.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.view.CustomActionBar;

import java.lang.reflect.Field;

public class QRCodeScanActivity extends BaseActivity
{
	private static final String TAG = QRCodeScanActivity.class.getSimpleName();

	private SurfaceView surfaceView;
    private CameraSource cameraSource;
	private BarcodeDetector barcodeDetector;
	/**
	 * True between surfaceCreated and surfaceDestroyed; a permission grant starts the camera only
	 * while it is true, and otherwise the later surfaceCreated does it.
	 */
	private boolean surfaceCreated = false;

	public static Intent createIntent(Context context)
	{
		return new Intent(context, QRCodeScanActivity.class);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        CustomActionBar.setContentView(this, R.layout.qrcode_scan_activity, true);

        surfaceView = findViewById(R.id.surface_view);
		// Only QR codes are decoded; other barcode formats never reach the processor.
		barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();

		// The surface callback is attached after the first layout so that the view's width and
		// height, used as the requested preview size, are already measured.
		ViewUtils.addOnGlobalLayoutCalledOnce(surfaceView, new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder)
					{
						QRCodeScanActivity.this.surfaceCreated = true;
						startCameraAfterCheckingPermission();
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder)
					{
						QRCodeScanActivity.this.surfaceCreated = false;
						// Stopping rather than releasing keeps the source for release in
						// onDestroy; a new surface builds a fresh source.
						if (cameraSource != null)
							cameraSource.stop();
					}
				});
			}
		});

		LogUtils.setLoggingEnabled(true);

		// Created on the main thread, so posted work runs there, while detections arrive on the
		// detector's own thread.
		final Handler handler = new Handler();
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {

			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections)
			{
				final SparseArray<Barcode> barcodes = detections.getDetectedItems();
				// Frames with no QR code are ignored and scanning continues.
				if (barcodes.size() != 0)
				{
					LogUtils.d(TAG, "QR code detected");

					handler.post(new Runnable() {
						@Override
						public void run() {
							// Only the first decoded value is returned, as the pair token of the
							// result parcelable.
							ActivityUtils.setResultParcelable(QRCodeScanActivity.this, Activity.RESULT_OK, new QRCodeScanActivityResult(barcodes.valueAt(0).displayValue));
							QRCodeScanActivity.this.finish();
						}
					});
				}
			}
		});

		// Cancelled is the default result, so leaving by Back, a permission denial or a camera
		// failure reports RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);
    }

	private OnRequestPermissionsResultReceiver onRequestPermissionsResultReceiver = new OnRequestPermissionsResultReceiver() {
		@Override
		public void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults)
		{
			// The request code matches the requestPermissions call. A denial, or an empty result
			// from an interrupted request, closes the screen.
			if(requestCode == OnRequestPermissionsResultReceiver.RQC_COMMON)
			{
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
					QRCodeScanActivity.this.finish();
				else
				{
					// If the surface doesn't exist yet, surfaceCreated starts the camera once it
					// does.
					if(surfaceCreated)
						startCameraAfterCheckingPermission();
				}
			}
		}
	};

    @Override
    protected void onStart()
    {
        super.onStart();

		// Registered only between onStart and onStop.
		onRequestPermissionsResultReceiver.register(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

		onRequestPermissionsResultReceiver.unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

		// Releasing the camera source releases its detector as well.
		if (cameraSource != null)
			cameraSource.release();
		else
			barcodeDetector.release();
    }

	private void startCameraAfterCheckingPermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{
			try
			{
				// The first attempt uses the builder's default camera facing, with the view size
				// as the requested preview size.
				cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(surfaceView.getWidth(), surfaceView.getHeight()).setAutoFocusEnabled(true).build();
				cameraSource.start(surfaceView.getHolder());
				// The actual preview size is known only after start, so the view is resized
				// afterwards.
				setupSurfaceView(cameraSource);
				// Focus is set one second after start, so that CameraSource has opened
				// its Camera by then. It tries continuous picture first, then continuous video,
				// then auto, and skips this if the activity can no longer commit fragments.
				surfaceView.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							if(isReadyToCommitFragments())
							{
								if(!setupCameraFocus(cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
								{
									LogUtils.d(TAG, "setupCameraFocus returned false for: FOCUS_MODE_CONTINUOUS_PICTURE");
									if(!setupCameraFocus(cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
									{
										LogUtils.d(TAG, "setupCameraFocus returned false for: FOCUS_MODE_CONTINUOUS_VIDEO");
										if(!setupCameraFocus(cameraSource, Camera.Parameters.FOCUS_MODE_AUTO))
											LogUtils.d(TAG, "setupCameraFocus returned false for: FOCUS_MODE_AUTO");
									}
								}
							}
						}
						catch(Exception e)
						{
							LogUtils.e(TAG, "setupCameraFocus", e);
						}
					}
				}, 1000);

			}
			catch (Exception ex)
			{
				LogUtils.e(TAG, "startCameraAfterCheckingPermission: cameraSource.start:"+ex.getMessage());
                try
                {
                    // Fallback: the same setup on the front camera; if this fails too, the user
                    // gets a toast and the screen closes with the cancelled result.
                    cameraSource = new CameraSource.Builder(this, barcodeDetector).setFacing(CameraSource.CAMERA_FACING_FRONT).setAutoFocusEnabled(true).setRequestedPreviewSize(surfaceView.getWidth(), surfaceView.getHeight()).build();
                    cameraSource.start(surfaceView.getHolder());
                    setupSurfaceView(cameraSource);
                }
                catch(Exception ex2)
                {
					LogUtils.e(TAG, "startCameraAfterCheckingPermission: cameraSource.start (2):"+ex2.getMessage());
                    Toast.makeText(this, getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
                    finish();
                }
			}
		}
		else
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, OnRequestPermissionsResultReceiver.RQC_COMMON);
	}

	/**
	 * Shrinks one side of the view so its aspect ratio matches the preview's, keeping the view
	 * inside its original bounds.
	 */
	private void setupSurfaceView(CameraSource cameraSource)
	{
		float surfaceViewWidth = surfaceView.getWidth();
		float surfaceViewHeight = surfaceView.getHeight();
		float cameraPreviewWidth = cameraSource.getPreviewSize().getWidth();
		float cameraPreviewHeight = cameraSource.getPreviewSize().getHeight();
		// The same algorithm as FIT CENTER - don't change
		if((surfaceViewWidth < surfaceViewHeight) ^ (cameraPreviewWidth < cameraPreviewHeight))
		{
			// When one of the view and the preview is portrait and the other landscape, the
			// preview's width and height are swapped before the ratios are compared.
			float tmp = cameraPreviewWidth;
			cameraPreviewWidth = cameraPreviewHeight;
			cameraPreviewHeight = tmp;
		}
		// Example: a 1080x1500 view and a 1280x720 preview swapped to 720x1280; 1080/720 = 1.5 is
		// not below 1500/1280 ≈ 1.17, so the width becomes 1500*720/1280 = 843.75, rounded to 844,
		// and the view is 844x1500.
		if(surfaceViewWidth / cameraPreviewWidth < surfaceViewHeight / cameraPreviewHeight)
			surfaceViewHeight = surfaceViewWidth * cameraPreviewHeight / cameraPreviewWidth;
		else
			surfaceViewWidth = surfaceViewHeight * cameraPreviewWidth / cameraPreviewHeight;

		surfaceView.getLayoutParams().width = Math.round(surfaceViewWidth);
		surfaceView.getLayoutParams().height = Math.round(surfaceViewHeight);
		surfaceView.requestLayout();
	}

	// Reaches the private Camera field of CameraSource through reflection to set the focus mode
	private static boolean setupCameraFocus(CameraSource cameraSource, String focusMode)
	{
		for (Field field : CameraSource.class.getDeclaredFields())
		{
			// Only the first field of type Camera is used; the loop breaks after it whatever the
			// outcome.
			if(field.getType() == Camera.class)
			{
				field.setAccessible(true);
				try
				{
					Camera camera = (Camera) field.get(cameraSource);
					// The field is null until CameraSource opens its camera, which is why the
					// caller waits before trying.
					if(camera != null)
					{
						Camera.Parameters params = camera.getParameters();
						params.setFocusMode(focusMode);
						camera.setParameters(params);
						return true;
					}
					else
						return false;
				}
				catch (IllegalAccessException e)
				{
					// An access failure falls through to break and then returns false.
					e.printStackTrace();
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Parcelable result of the scan, holding the decoded QR text; PairActivity reads it with
	 * ActivityUtils.getResultParcelable.
	 */
	public static class QRCodeScanActivityResult extends ApiBase.ApiParcelable {
		public final String pairToken;

		public QRCodeScanActivityResult(String pairToken)
		{
			this.pairToken = pairToken;
		}

		public QRCodeScanActivityResult(ApiDataIO.ApiDataInput in)
		{
			// Reads the single string written by save; the reads must stay in the same order as
			// the writes if fields are added.
			pairToken= in.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.write(pairToken);
		}

		/**
		 * Rebuilds the result from its serialized form through the ApiDataInput constructor.
		 */
		public static final ApiBase.ApiCreator<QRCodeScanActivityResult> CREATOR = new ApiBase.ApiCreator<QRCodeScanActivityResult>() {
			@Override
			public QRCodeScanActivityResult create(ApiDataIO.ApiDataInput in)
			{
				return new QRCodeScanActivityResult(in);
			}

			@Override
			public QRCodeScanActivityResult[] newArray(int size)
			{
				return new QRCodeScanActivityResult[size];
			}
		};
	}
}
