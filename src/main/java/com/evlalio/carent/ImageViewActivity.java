/*
 * Full-screen viewer for up to ten images stored under the keys "img1" to "img10" in a map passed
 * as the "data" extra. onCreate builds a SmoothImageView in code, collects which image slots are
 * filled and loads the requested one through ImageLoader. The view's callbacks then step through
 * the filled slots or close the viewer.
 */
package com.evlalio.carent;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlalio.util.ImageLoader;
import com.evlalio.util.Utils;
import com.evlalio.view.MatrixImageView;
import com.evlalio.view.SmoothImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageViewActivity extends Activity implements MatrixImageView.OnChangeImgBitmap {

    /** 显示的图片 */
    List<Integer> imgList;
    /**
     * This is an index into imgList, not a slot number.
     */
    private int currentIdx; // 当前显示的图片index
    private HashMap<String, Object> map;
    private int position;
    private int mLocationX;
    private int mLocationY;
    private int mWidth;
    private int mHeight;
    private float downX;
    MatrixImageView imageView = null;
	ImageLoader imgloader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The extra must be a serialized HashMap, or the cast throws.
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("data");
        position = getIntent().getIntExtra("imgPosition", 0);
        mLocationX = getIntent().getIntExtra("locationX", 0);
        mLocationY = getIntent().getIntExtra("locationY", 0);
        mWidth = getIntent().getIntExtra("width", 0);
        mHeight = getIntent().getIntExtra("height", 0);
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        imageView = new SmoothImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnChangeImgBitmap(this);
        ll.addView(imageView);
        setContentView(ll);
        imgList = new ArrayList<>();
        // Keeps the slot numbers of non-empty entries in order. For example, with img1, img3 and
        // img4 filled and position 3, imgList is [1, 3, 4] and currentIdx is 1. If the requested
        // slot is empty, currentIdx stays 0.
        for (int i = 1; i < 11; i++) {
            if (!Utils.getMapString(map, "img" + i).equals("")) {
                imgList.add(i);
                if (i == position) {
                    currentIdx = imgList.size() - 1;
                }
            }
        }
        imgloader = new ImageLoader(ImageViewActivity.this, R.drawable.ic_launcher);
        imgloader.DisplayImage("http://" + Utils.getMapString(map, "img" + position), imageView, 0, 0, true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exit animation is suppressed only when the screen is actually leaving.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onNext() {
        // Moves forward unless currentIdx already points at the last entry of imgList, then resets
        // the view to full-size fit-center before loading that slot.
        if (currentIdx != imgList.size() - 1) {
            currentIdx++;
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgloader.DisplayImage("http://" + Utils.getMapString(map, "img" + imgList.get(currentIdx)), imageView, 0, 0, false);
        }
    }

    @Override
    public void onPrevious() {
        // Mirrors onNext, stopping at the first entry.
        if (currentIdx != 0) {
            currentIdx--;
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgloader.DisplayImage("http://" + Utils.getMapString(map, "img" + imgList.get(currentIdx)), imageView, 0, 0, false);

        }
    }

    @Override
    public void onDown() {
        finish();
    }
}
