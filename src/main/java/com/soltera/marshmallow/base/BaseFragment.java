/*
 * Base fragment that adds lazy data loading and visibility hooks for fragments paged through
 * setUserVisibleHint. onCreateView marks the view as new, and the next setUserVisibleHint call
 * clears that mark and runs loadData once. Visibility reaches onDisplay and onHidden by two paths:
 * setUserVisibleHint while resumed, and onResume/onPause while the hint is true. The displayed
 * field tracks the last state sent. The fragment also owns one loading dialog and cancels its
 * tagged HttpManager requests on destroy.
 */
package com.soltera.marshmallow.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.net.http.utils.HttpManager;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.view.progressdialog.LoadingDialog;

/**
 * <p/>
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {
    private LoadingDialog progressDialog;
    /**
     * True from onCreateView until the next setUserVisibleHint. A subclass that overrides
     * onCreateView must call super, or loadData never runs.
     */
    private boolean viewCreated = false;
    protected boolean displayed;

    /**
     * 视图创建后，在下一次setUserVisibleHint时加载数据
     */
    protected abstract void loadData();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs on either hint value. Example: a ViewPager creates the view, which sets the flag,
        // then calls setUserVisibleHint(true) when the page is selected, and loadData runs once. A
        // hint that arrives before onCreateView does nothing until the next one.
        if (viewCreated) {
            viewCreated = false;
            loadData();
        }
        // Before the fragment is resumed, visibility is left to onResume, so a page selected while
        // paused is announced once, when it resumes.
        if (isResumed()) {
            dispatchVisibility(isVisibleToUser, true);
        }
    }

    protected void onDisplay() {
    }


    protected void onHidden() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewCreated = true;
        Logger.log("main", "onCreateView............" + viewCreated);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 初始化子View
     */
    protected void initViews(View view) {
    }

    /**
     * 初始化数据
     */
    protected void initData() {
    }

    /**
     * 初始化监听器
     */
    protected void initListeners() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page whose hint is true reports display on resume; the other pages of the same
        // pager stay silent.
        if (getUserVisibleHint()) {
            dispatchVisibility(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            dispatchVisibility(false, false);
        }
    }

    public void dispatchVisibility(boolean visible, boolean fromSetUserVisibleHint) {
        // displayed is set before the hook runs, so it keeps the new value even if the hook
        // throws. Any exception is swallowed, which also skips the log line but keeps the
        // lifecycle call from failing.
        try {
            if (visible) {
                displayed = true;
                onDisplay();
                Logger.log(getClass().getSimpleName(), " - display - " + (fromSetUserVisibleHint ? "setUserVisibleHint" : "onResume"));
            } else {
                displayed = false;
                onHidden();
                Logger.log(getClass().getSimpleName(), " - hidden - " + (fromSetUserVisibleHint ? "setUserVisibleHint" : "onPause"));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this fragment and dismisses the loading dialog so it does
        // not outlive the window.
        HttpManager.getInstance().cancel(this);
        dismissProgressDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public final void showProgressDialog(DialogInterface.OnCancelListener mCancel) {
        if (progressDialog == null) {
            // Uses getActivity(), so call only while the fragment is attached; the dialog is
            // created once and reused.
            progressDialog = new LoadingDialog(getActivity());
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        if (null != mCancel) {
            progressDialog.setOnCancelListener(mCancel);
        }
        // Shown only when not already visible, so a second call adds no second dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    public final void dismissProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }
}
