/*
 * Builds a prompt dialog with a title, a message, a replaceable content area and two buttons.
 * Unlike the other dialogs it is not shown on construction: callers set text, buttons, listener
 * and single-button mode, then call show(). Button clicks never close the dialog themselves; they
 * only forward to the OnButtonListener, which must call cancel() or dismiss(). show, cancel and
 * dismiss act only for an AppCompatActivity context that is not finishing.
 */
package com.velvetra.demo.customview;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvetra.demo.R;

public class TitleButtonDialog {

    private Dialog mDialog;
    private TextView mTextView;
    private Context context;
    private ViewGroup mContent;
    private final TextView mTitle;
    private Button leftButton;
    private Button rightButton;
    private View line;

    /**
     * Last value given to setShowOne; the layout change itself is made in that method.
     */
    private boolean showOne=false;//true只显示右边按钮


    /**
     * While null, button clicks do nothing.
     */
    private OnButtonListener buttonListener;

    /**
     * Both callbacks receive the dialog, so one listener can serve several dialogs and close the
     * right one.
     */
    public interface OnButtonListener {
        void onLeftButtonClick(TitleButtonDialog dialog);

        void onRightButtonClick(TitleButtonDialog dialog);
    }

    public TitleButtonDialog(Context context, boolean cancelable) {
        this.context = context;
        mDialog = new Dialog(context, R.style.dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_bak, null);
        mTitle = view.findViewById(R.id.select_title);
        mTextView = view.findViewById(R.id.select_photo);
        mContent = view.findViewById(R.id.dialog_content);
        leftButton = view.findViewById(R.id.left);
        line = view.findViewById(R.id.line_dialog);
        rightButton = view.findViewById(R.id.right);
        // Default title and message, kept until the caller sets others.
        mTitle.setText("系统提示");
        mTextView.setText("用户名已占用，请更换用户名");
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setButtonListener can be called after
                // construction.
                if (null != buttonListener) {
                    buttonListener.onLeftButtonClick(TitleButtonDialog.this);
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != buttonListener) {

                    buttonListener.onRightButtonClick(TitleButtonDialog.this);
                }
            }
        });
        // Controls whether back press and outside touches close the dialog.
        mDialog.setCancelable(cancelable);
        mDialog.setContentView(view);
    }

    public void setView(View view){
        // Every current child of the container is removed first, so only the last view passed
        // stays. The view must not already have a parent, or Android's addView throws.
        mContent.removeAllViews();
        mContent.addView(view);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setLeftButtonText(int resId) {
        leftButton.setText(resId);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setRightButtonText(int resId) {
        rightButton.setText(resId);
    }

    //更改右边按钮的文字颜色
    public void setRightButtonTextColor(int color){
        rightButton.setTextColor(color);
    }


    public void show() {
        // Shows only when it is not already showing, so repeated calls open it once.
        if (mDialog != null) {
            if (!mDialog.isShowing()) {
                if (context != null && context instanceof AppCompatActivity
                        && !((AppCompatActivity) context).isFinishing()) {
                    mDialog.show();
                }
            }
        }
    }

    /**
     * cancel() also fires any cancel listener before closing; none is set in this class.
     */
    public void cancel() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                if (context != null && context instanceof AppCompatActivity
                        && !((AppCompatActivity) context).isFinishing()) {
                    mDialog.cancel();
                }
            }
        }
    }

    /**
     * Closes without firing a cancel listener; it is a no-op when not showing or when the activity
     * is finishing.
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                if (context != null && context instanceof AppCompatActivity
                        && !((AppCompatActivity) context).isFinishing()) {
                    mDialog.dismiss();
                }
            }
        }
    }

    public OnButtonListener getButtonListener() {
        return buttonListener;
    }

    public void setButtonListener(OnButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setShowOne(boolean showOne) {
        this.showOne = showOne;
        // True hides the divider and left button and gives the right button the bottom background.
        // False restores both and gives the right button the left background.
        if(showOne){
            line.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            rightButton.setBackgroundResource(R.drawable.bg_button_dialog_bottom);
        }else {
            line.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setBackgroundResource(R.drawable.bg_button_dialog_left);
        }

    }
}
