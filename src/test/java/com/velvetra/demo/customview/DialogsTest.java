/*
 * Checks the timing and layout behaviour of three dialog classes hosted by MainActivity.
 * Robolectric keeps the main looper paused, so idle(ms) advances its clock to run delayed
 * dismissals. Every test finds the real Dialog through ShadowDialog.getLatestDialog.
 */
package com.velvetra.demo.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvetra.demo.R;
import com.velvetra.demo.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // A started MainActivity gives the dialogs a window to attach to.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long ms) {
        // Runs everything posted to the main looper within the next ms milliseconds, including
        // delayed dismissals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void progressDialogCancelsAfterHalfASecondUnlessShownAgain() {
        // The constructor shows the dialog itself, so getLatestDialog finds it without a show()
        // call.
        BaseProgressDialog progress = new BaseProgressDialog(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        progress.setText("连接中");
        assertEquals("连接中", text(dialog, R.id.textview));

        // cancel() dismisses after a delay of between 450 and 550 ms: still showing at 450, gone
        // by 550.
        progress.cancel();
        idle(450);
        assertTrue(dialog.isShowing());
        idle(100);
        assertFalse(dialog.isShowing());

        // A show() 300 ms after a cancel() keeps the dialog up. It is still showing at 900 ms,
        // well after the 500 ms at which the earlier cancel would have closed it.
        progress.show();
        progress.cancel();
        idle(300);
        progress.show();
        idle(600);
        assertTrue(dialog.isShowing());
        progress.cancelImmediately();
        assertFalse(dialog.isShowing());

        // Empty text hides the text view rather than leaving a blank line.
        progress.setText("");
        assertEquals(View.GONE, dialog.findViewById(R.id.textview).getVisibility());
    }

    @Test
    public void textDialogIsUserCancellableAndClosesTwoSecondsAfterShow() {
        BaseTextDialog text = new BaseTextDialog(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back cancels the dialog; idle(0) runs the dismissal it posts.
        dialog.onBackPressed();
        idle(0);
        assertFalse(dialog.isShowing());

        // Closes on its own between 1.9 and 2.1 s after show().
        text.show();
        idle(1900);
        assertTrue(dialog.isShowing());
        idle(200);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void textDialogShownByItsConstructorClosesItselfToo() {
        BaseTextDialog text = new BaseTextDialog(main);
        text.setText("已复制到剪贴板");
        text.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idle(2100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void titleButtonDialogButtonsShowOneAndCustomView() {
        // With no setText calls, the dialog shows the default title and message checked below.
        TitleButtonDialog prompt = new TitleButtonDialog(main, false);
        StringBuilder clicks = new StringBuilder();
        prompt.setButtonListener(new TitleButtonDialog.OnButtonListener() {
            @Override
            public void onLeftButtonClick(TitleButtonDialog d) {
                clicks.append("L");
            }

            @Override
            public void onRightButtonClick(TitleButtonDialog d) {
                clicks.append("R");
            }
        });
        prompt.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("系统提示", text(dialog, R.id.select_title));
        assertEquals("用户名已占用，请更换用户名", text(dialog, R.id.select_photo));
        View left = dialog.findViewById(R.id.left);
        View right = dialog.findViewById(R.id.right);
        left.performClick();
        right.performClick();
        assertEquals("LR", clicks.toString());
        // Neither button dismisses the dialog; the listener decides what to do.
        assertTrue(dialog.isShowing());

        // In single-button mode the left button and divider are gone, and the right button takes
        // the bottom background.
        prompt.setShowOne(true);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.line_dialog).getVisibility());
        assertEquals(R.drawable.bg_button_dialog_bottom, shadowOf(right.getBackground()).getCreatedFromResId());

        TextView custom = new TextView(main);
        // setView swaps out the content area's children, so the custom view ends up as its only
        // child.
        prompt.setView(custom);
        ViewGroup content = dialog.findViewById(R.id.dialog_content);
        assertSame(content, custom.getParent());
        assertEquals(1, content.getChildCount());
    }
}
