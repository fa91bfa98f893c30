/*
 * Builds a live MainActivity and uses it to host three dialogs from com.velvetra.demo.customview,
 * each given its own words, then prints the visible text of the latest dialog after each step.
 * print reuses AppStart.print to walk the dialog window's view tree.
 */
package com.velvetra.demo;

import android.app.Activity;

import com.velvetra.demo.customview.BaseProgressDialog;
import com.velvetra.demo.customview.BaseTextDialog;
import com.velvetra.demo.customview.TitleButtonDialog;
import com.velvetra.demo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialogs of com.velvetra.demo.customview, as README shows: each shown on a live
 * MainActivity with words of its own; prints what each shows. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsShow {

    @Test
    public void show() {
        // The dialogs take this activity as their context, so it is fully set up before any dialog
        // is made.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        BaseProgressDialog progress = new BaseProgressDialog(main);
        progress.setText("正在连接服务器");
        print("BaseProgressDialog");

        BaseTextDialog text = new BaseTextDialog(main);
        text.setText("已复制到剪贴板");
        text.show();
        print("BaseTextDialog");

        // TitleButtonDialog is shown after its title, text and both button labels are set.
        TitleButtonDialog prompt = new TitleButtonDialog(main, true);
        prompt.setTitle("结束通话");
        prompt.setText("确定要挂断吗？");
        prompt.setLeftButtonText("取消");
        prompt.setRightButtonText("挂断");
        prompt.show();
        print("TitleButtonDialog");
    }

    /**
     * ShadowDialog.getLatestDialog returns the dialog most recently shown, so each call prints
     * whatever was last shown before it, and a NullPointerException follows if none has been shown
     * yet.
     */
    private static void print(String dialog) {
        System.out.println("== " + dialog);
        AppStart.print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
