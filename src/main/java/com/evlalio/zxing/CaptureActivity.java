/*
 * Scans a QR code from the camera preview and returns its text to the caller as the resultCode
 * extra with RESULT_OK. The camera opens once the preview surface exists, either in onResume or in
 * surfaceCreated. Each preview frame goes to a background HandlerThread while the decoding flag
 * keeps further frames out. The decode thread posts success or failure to a main-looper handler,
 * which either finishes with the result or clears the flag so the next frame is tried. onPause
 * releases the camera, and onDestroy stops the decode thread.
 */
package com.evlalio.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.evlalio.carent.R;
import com.evlalio.util.Log;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码：相机预览，逐帧解码，扫到第一个码就把内容放在 resultCode 里返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private final String TAG = this.getClass().getSimpleName();

	private Camera camera;
	private boolean hasSurface = false;
	// 正在解码一帧（或已扫到），其间到来的帧丢掉
	private boolean decoding = false;
	private int previewWidth;
	private int previewHeight;

	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final QRCodeReader reader = new QRCodeReader();

	// 主线程：接收解码结果
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				// decoding stays true after a success, so frames that arrive before the activity
				// closes are dropped.
				Intent data = new Intent();
				data.putExtra("resultCode", (String) msg.obj);
				setResult(RESULT_OK, data);
				finish();
				break;
			case R.id.decode_failed:
				// Clearing the flag here lets the next preview frame be sent for decoding.
				decoding = false;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.erweima);

		// 解码线程
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// A surface that survived the pause will not call surfaceCreated again, so the camera
		// opens here directly.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The preview callback is removed before the preview stops and the camera is released,
			// so no frame reaches a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Without a surface the callback is still registered; removing it stops onResume from
		// adding it a second time.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			surfaceView.getHolder().removeCallback(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper ends the decode thread and drops any frames still queued.
		decodeThread.quit();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			// 竖屏显示
			camera.setDisplayOrientation(90);
			// The preview size is read after setup, so decode gets the frame's real width and
			// height; the 90 degree rotation affects only the on-screen preview, not the frame
			// bytes.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "initCamera " + e.getMessage());
			finish();
		} catch (RuntimeException e) {
			// 相机打不开（被占用或没有权限）
			Log.d(TAG, "initCamera " + e.getMessage());
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are dropped while a decode is in progress, so at most one frame waits on the
		// decode thread.
		if (decoding) {
			return;
		}
		decoding = true;
		// The frame size travels in arg1 and arg2 and the frame buffer in obj.
		decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data)
				.sendToTarget();
	}

	// 在解码线程里运行：NV21 的前 width*height 字节就是亮度
	private void decode(byte[] data, int width, int height) {
		// The source covers the whole frame from offset 0, 0 without a horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decode(bitmap);
			handler.obtainMessage(R.id.decode_succeeded, result.getText())
					.sendToTarget();
		} catch (ReaderException e) {
			// Any ReaderException, including a frame with no code in it, only re-enables decoding.
			handler.sendEmptyMessage(R.id.decode_failed);
		} finally {
			// Resetting after every attempt clears the reader's state before it is reused on the
			// next frame.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a single surface from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume wait for a new surface instead of using the
		// destroyed one.
		hasSurface = false;
	}
}
