/*
 * Shows a non-cancelable progress dialog with one text line as soon as it is built, provided the
 * context is an AppCompatActivity that is not finishing. cancel() does not close it at once: it
 * posts a runnable on the text view that closes it 500 ms later. show() removes that pending
 * runnable, so showing again within the delay keeps the dialog up. The cancel listener also drops
 * any pending runnable, and every show or close first checks the activity.
 */
package com.velvetra.demo.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvetra.demo.R;

public class BaseProgressDialog {

    private Dialog mDialog;
    private TextView mTextView;
    private Context context;
    /**
     * Posted by cancel(); removed by show() and by the cancel listener.
     */
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancelImmediately();
        }
    };

    public BaseProgressDialog(Context context) {
        this.context = context;
        mDialog = new Dialog(context, R.style.dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_progress, null);
        mTextView = view.findViewById(R.id.textview);
        // Back press and outside touches do not close the dialog unless setCancelable(true) is
        // called.
        setCancelable(false);

        mDialog.setContentView(view);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Drops a pending delayed close once the dialog has been cancelled by any route.
                mTextView.removeCallbacks(cancelRunnable);
            }
        });
        // Other context types, such as an application context, are not shown here, and show()
        // refuses them too.
        if (context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.show();
            }
        }
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setText(String text) {
        // Null or empty text hides the line; setting non-empty text does not change visibility.
        if (TextUtils.isEmpty(text)) {
            mTextView.setVisibility(View.GONE);
        }
        mTextView.setText(text);
    }

    public void setText(int resId) {
        if (resId == 0) {
            mTextView.setVisibility(View.GONE);
        }
        mTextView.setText(resId);
    }

    public void show() {
        // Removed even when the dialog is already showing, so an earlier cancel() is undone.
        mTextView.removeCallbacks(cancelRunnable);
        if (!mDialog.isShowing()&&context != null && context instanceof AppCompatActivity
                && !((AppCompatActivity) context).isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * Closes without the delay, but only if it is showing and the activity is not finishing.
     */
    public void cancelImmediately() {
        if(mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity
                    && !((AppCompatActivity) context).isFinishing()) {
                if (mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
        }

    }

    public void cancel() {
        // For example, cancel() at time t followed by show() at t+300 ms removes the runnable, and
        // the dialog stays open.
        mTextView.postDelayed(cancelRunnable, 500);
    }
}
