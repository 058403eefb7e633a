/*
 * A base for fragments that talk to the server: onCreateView creates a fresh HttpManager with this
 * fragment as its listener, inflates the subclass's layout and only then calls initView, so
 * subclasses may send requests from initView. StatService page tracking is paired with the resume
 * and pause callbacks.
 */
package com.evlalio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;

public abstract class BaseFragment extends Fragment implements View.OnClickListener, OnHttpListener {

	public HttpManager http;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		http = new HttpManager(getActivity());
		http.setListener(this);
		// Inflated without a parent, so layout params on the XML root are not applied.
		View view = inflater.inflate(setContent(), null);
		initView(view, inflater);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public abstract int setContent();

	public abstract void initView(View view, LayoutInflater inflater);
}
