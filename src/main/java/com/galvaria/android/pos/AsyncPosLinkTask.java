package com.galvaria.android.pos;

import android.app.Dialog;
import android.os.AsyncTask;

public class AsyncPosLinkTask  extends AsyncTask<Void,Void,Void> {

    private boolean isCompleted;
    private Dialog         mLoadingDialog;
    private MainActivity fragment;

    public AsyncPosLinkTask(MainActivity fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        displayDialog();
    }

    @Override
    protected Void doInBackground(Void... params) {
        fragment.run();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        isCompleted = true;
        notifyActivityTaskCompleted();
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    public void setFragment(MainActivity fragment) {
        if (fragment != null) {
            this.fragment = fragment;
            if (!isCompleted) {
                displayDialog();
            }
            if (isCompleted) {
                notifyActivityTaskCompleted();
            }
        }
    }

    private void notifyActivityTaskCompleted() {
        if (null != fragment) {
            fragment.onTaskCompleted();
            cancel(true);
        }
    }

    private void displayDialog(){
        mLoadingDialog = fragment.createDialog();
        mLoadingDialog.show();
    }

}
