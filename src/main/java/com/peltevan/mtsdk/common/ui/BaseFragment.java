/*
 * Base fragment that records its latest lifecycle step in mFragmentStatus and forwards create,
 * create-view, resume, pause, click and destroy to onFragment* hooks inside try/catch. Its host
 * must be a BaseAty, because onAttach casts the activity. A failure while creating or building the
 * view shows the error on the host and triggers its back press, while failures in resume, pause
 * and destroy are only printed. Clicks reach the subclass only while the fragment is resumed, and
 * detaching clears the child fragment manager by reflection.
 */
package com.peltevan.mtsdk.common.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peltevan.utils.HandleException;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	protected BaseAty root;
	protected String componentBackName = "but_back";
	protected String componentCloseName = "but_close";

	/**
	 * These values are labels, not an ordered sequence; for example ATTACH is 7 though it comes
	 * first, so compare them with == only.
	 */
	public static final int STATUS_UNCREATE = 0;
	public static final int STATUS_ONCREATE = 1;
	public static final int STATUS_ONCREATEVIEW = 2;
	public static final int STATUS_ONRESUME = 3;
	public static final int STATUS_ONSTOP = 4;
	public static final int STATUS_ONPAUSE = 5;
	public static final int STATUS_ONDESTORY = 6;
	public static final int STATUS_ONATTACH = 7;
	public static final int STATUS_ONDETACH = 8;

	protected int mFragmentStatus = STATUS_UNCREATE;

	@Override
	public void onAttach(Activity activity) {
		mFragmentStatus = STATUS_ONATTACH;
		super.onAttach(activity);
		// A host that is not a BaseAty throws ClassCastException here and the fragment cannot
		// attach.
		root = (BaseAty) activity;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		mFragmentStatus = STATUS_ONCREATE;
		super.onCreate(savedInstanceState);
		if (root != null) {
			root = (BaseAty) getActivity();
		}
		try {
			// On failure the host's onBackPressed goes through BaseAty's onActBackPressed, which
			// by default pops or finishes.
			onFragmentCreate(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			if (root != null) {
				HandleException.showWrong(root, e.toString());
				root.onBackPressed();
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mFragmentStatus = STATUS_ONCREATEVIEW;
		try {
			return onFragmentCreateView(inflater, container, savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			if (root == null) {
				// Both branches return the superclass view; a null root only skips showing the
				// error and going back.
				return super.onCreateView(inflater, container, savedInstanceState);
			} else {
				HandleException.showWrong(root, e.toString());
				root.onBackPressed();
				return super.onCreateView(inflater, container, savedInstanceState);
			}
		}
	}

	protected abstract View onFragmentCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

	@Override
	public void onPause() {
		mFragmentStatus = STATUS_ONPAUSE;
		super.onPause();
		try {
			onFragmentPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		// Set before the framework resume so clicks are accepted from here on.
		mFragmentStatus = STATUS_ONRESUME;
		super.onResume();
		try {
			onFragmentResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped silently outside the resumed state; for example, a click delivered
		// after onPause has set STATUS_ONPAUSE never reaches onFragmentClick.
		if (mFragmentStatus == STATUS_ONRESUME) {
			try {
				onFragmentClick(v);
			} catch (Exception e) {
				e.printStackTrace();
				if (root != null) {
					HandleException.showWrong(root, e.toString());
				}
			}
		}
	}

	protected abstract void onFragmentResume();

	protected abstract void onFragmentPause();

	protected abstract void onFragmentCreate(@Nullable Bundle savedInstanceState);

	protected abstract void onFragmentClick(View v);

	@Override
	public void onStop() {
		mFragmentStatus = STATUS_ONSTOP;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mFragmentStatus = STATUS_ONDESTORY;
		super.onDestroy();
		try {
			onFragmentDestory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Optional hook with an empty default; exceptions it throws are only printed.
	 */
	protected void onFragmentDestory() {

	}

	/**
	 * Not called by this class; subclasses invoke them where needed.
	 */
	protected abstract void initData();

	protected abstract void initEvent();

	protected void showShortToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	protected void showLongToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDetach() {
		mFragmentStatus = STATUS_ONDETACH;
		super.onDetach();

		// Drop the child fragment manager so a re-attached fragment does not reuse a stale one
		try {
			// Relies on the support Fragment declaring a field with exactly this name; if it is
			// absent or not accessible, the RuntimeException below escapes from onDetach.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
