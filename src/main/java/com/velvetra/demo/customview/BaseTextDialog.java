/*
 * Shows a cancelable, toast-like text dialog that closes itself 2000 ms after it appears. The
 * timer is a runnable posted on the text view that calls cancel(). The cancel listener removes any
 * pending timer, whether the user or the timer closed the dialog. Showing and closing happen only
 * for an AppCompatActivity context that is not finishing.
 */
package com.velvetra.demo.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvetra.demo.R;

public class BaseTextDialog {

    private Dialog mDialog;
    private TextView mTextView;
    private Context context;
    /**
     * cancel() checks the activity again when the timer fires, so a finishing activity is left as
     * is.
     */
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    public BaseTextDialog(Context context) {
        this.context = context;
        mDialog = new Dialog(context, R.style.dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_text, null);
        mTextView = view.findViewById(R.id.textview);
        // The user can close it early by back press or an outside touch; the listener below then
        // drops the timer.
        mDialog.setCancelable(true);
        mDialog.setContentView(view);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mTextView.removeCallbacks(cancelRunnable);
            }
        });
        // Shown at once, and closed 2000 ms later as after show(); a following show() is then a
        // no-op while visible.
        if (context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.show();
                mTextView.postDelayed(cancelRunnable, 2000);
            }
        }
    }

    public void setText(String text) {
        // Text can change while the dialog is showing; the visible view updates and the timer is
        // not reset.
        mTextView.setText(text);
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    public void show() {
        // While it is showing, no new timer is posted, so the first 2000 ms countdown still
        // applies.
        if (!mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity
                    && !((AppCompatActivity) context).isFinishing()) {
                mDialog.show();
                mTextView.postDelayed(cancelRunnable, 2000);
            }
        }
    }

    public void cancel() {
        // Does nothing when the dialog is not showing or the activity is finishing.
        if (mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity
                    && !((AppCompatActivity) context).isFinishing()) {
                mDialog.cancel();
            }
        }
    }
}
