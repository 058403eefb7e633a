/*
 * Builds a centred loading dialog from a style and layout, and spins the image in that layout
 * whenever the dialog's window focus changes.
 */
package com.evlalio.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evlalio.carent.R;

/**
 * 加载中的进度框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog createDialog(Context context) {
		LoadingDialog dialog = new LoadingDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.progressdialog);
		// Setting gravity on the window attributes centres the dialog on screen.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 转圈动画
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		// This runs on every focus change, on gain and on loss, so the animation restarts each
		// time; the image is found in the layout that createDialog sets.
		imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
	}
}
