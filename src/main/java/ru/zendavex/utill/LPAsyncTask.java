package ru.zendavex.utill;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Base of the app's background tasks. Runs on the shared thread pool through executeInThreadPool
 * and, while showDialog is set and the task was given an Activity, shows a progress dialog from
 * onPreExecute until the task finishes or is cancelled. Subclasses set showDialog and
 * setCancelable before calling super.onPreExecute().
 */
public abstract class LPAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "LPAsyncTask";

    /**
     * Whether onPreExecute shows the progress dialog. Without an Activity no dialog is shown.
     */
    public boolean showDialog = true;

    private boolean cancelable = true;
    private final WeakReference<Context> contextRef;
    private final String message;
    private ProgressDialog progressDialog;

    public LPAsyncTask(Context context) {
        this(context, null);
    }

    /**
     * @param message text of the progress dialog; null shows the spinner alone
     */
    public LPAsyncTask(Context context, String message) {
        contextRef = new WeakReference<Context>(context);
        this.message = message;
    }

    /**
     * Runs the task on AsyncTask.THREAD_POOL_EXECUTOR, so tasks run side by side rather than one
     * after another as with execute(). Returns the task itself.
     */
    @SafeVarargs
    public final LPAsyncTask<Params, Progress, Result> executeInThreadPool(Params... params) {
        // Called on a raw LPAsyncTask, no parameters arrive as an Object[] that doInBackground(Void...)
        // can't take; they go on as null.
        executeOnExecutor(THREAD_POOL_EXECUTOR, params != null && params.length == 0 ? null : params);
        return this;
    }

    /**
     * A cancelable task can be stopped with lpCancel, and its dialog with the back key.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * Cancels the task (interrupting its thread) and closes its dialog.
     */
    public void lpCancel() {
        cancel(true);
        dismissDialog();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showDialog) {
            showProgressDialog();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissDialog();
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        dismissDialog();
    }

    private void showProgressDialog() {
        Context context = contextRef.get();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            if (message != null) {
                progressDialog.setMessage(message);
            }
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    lpCancel();
                }
            });
            progressDialog.show();
        } catch (Exception e) {
            // The window may already be gone; the task runs on without a dialog.
            Log.e(TAG, "", e);
            progressDialog = null;
        }
    }

    private void dismissDialog() {
        if (progressDialog == null) {
            return;
        }
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        progressDialog = null;
    }
}
