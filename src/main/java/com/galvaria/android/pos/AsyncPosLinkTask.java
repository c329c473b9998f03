/*
 * Runs MainActivity.run() in the background while showing a loading dialog built by the activity,
 * then dismisses it and calls the activity's onTaskCompleted. setActivity attaches a new activity
 * instance mid-run: it shows a fresh dialog if work is unfinished, or delivers completion at once
 * if it already finished.
 */
package com.galvaria.android.pos;

import android.app.Dialog;
import android.os.AsyncTask;

public class AsyncPosLinkTask  extends AsyncTask<Void,Void,Void> {

    private boolean isCompleted;
    private Dialog         mLoadingDialog;
    private MainActivity activity;

    public AsyncPosLinkTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        displayDialog();
    }

    @Override
    protected Void doInBackground(Void... params) {
        activity.run();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // Set before notifying, so a later setActivity call delivers completion instead of opening
        // another dialog.
        isCompleted = true;
        notifyActivityTaskCompleted();
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    public void setActivity(MainActivity activity) {
        if (activity != null) {
            this.activity = activity;
            if (!isCompleted) {
                displayDialog();
            }
            if (isCompleted) {
                notifyActivityTaskCompleted();
            }
        }
    }

    private void notifyActivityTaskCompleted() {
        if (null != activity) {
            activity.onTaskCompleted();
            cancel(true);
        }
    }

    private void displayDialog(){
        mLoadingDialog = activity.createDialog();
        mLoadingDialog.show();
    }

}
