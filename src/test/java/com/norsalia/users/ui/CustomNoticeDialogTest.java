/*
 * Checks that CustomNoticeDialog shows the title, content, content gravity, button labels and
 * button colours it is given. It also checks that a tap reaches a NoticeDialog listener and then
 * dismisses the dialog. A second test checks that an empty or null label hides its view at once,
 * even before the dialog is shown, and that a button still closes the dialog with no listener. It
 * reuses the show, tap and text helpers from CouponDialogTest.
 */
package com.norsalia.users.ui;

import static com.norsalia.users.ui.CouponDialogTest.show;
import static com.norsalia.users.ui.CouponDialogTest.tap;
import static com.norsalia.users.ui.CouponDialogTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.norsalia.users.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomNoticeDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Reads visibility straight from the view, so the test can check it before the dialog is
     * shown.
     */
    private static int visibility(CustomNoticeDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void showsWhatItIsGivenAndReportsTaps() {
        List<String> taps = new ArrayList<>();
        CustomNoticeDialog dialog = new CustomNoticeDialog(activity);
        dialog.setTitle("提示");
        dialog.setContent("确认退出登录？");
        dialog.setContentGravity(Gravity.LEFT | Gravity.TOP);
        dialog.setBtnText("再想想", "退出");
        dialog.setBtnColor(Color.GRAY, Color.RED);
        // NoticeDialog's listener extends CustomNoticeDialog's, so setDialogBtnClick accepts it.
        dialog.setDialogBtnClick(new NoticeDialog.DialogBtnClickListener() {
            @Override
            public void cancelBtn() {
                taps.add("cancel");
            }

            @Override
            public void sureBtn() {
                taps.add("sure");
            }
        });
        show(dialog);

        assertEquals("提示", text(dialog, R.id.dialog_title_tv));
        assertEquals("确认退出登录？", text(dialog, R.id.dialog_content_tv));
        // The content gravity is compared as the combined LEFT and TOP flags.
        assertEquals(Gravity.LEFT | Gravity.TOP, ((TextView) dialog.findViewById(R.id.dialog_content_tv)).getGravity());
        assertEquals("再想想", text(dialog, R.id.cancel_tv));
        assertEquals("退出", text(dialog, R.id.sure_tv));
        // getCurrentTextColor gives the colour the label is drawn in, which setBtnColor set to
        // gray for cancel and red for sure.
        assertEquals(Color.GRAY, ((TextView) dialog.findViewById(R.id.cancel_tv)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.sure_tv)).getCurrentTextColor());

        // Only the cancel callback fires, and the dialog closes after it.
        tap(dialog, R.id.cancel_tv);
        assertEquals(List.of("cancel"), taps);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyTitleOrLabelHidesItAndButtonsCloseWithoutListener() {
        CustomNoticeDialog dialog = new CustomNoticeDialog(activity);
        // An empty title hides the title view at once.
        dialog.setTitle("");
        assertEquals(View.GONE, visibility(dialog, R.id.dialog_title_tv));
        // An empty cancel label hides only the cancel button.
        dialog.setBtnText("", "退出");
        assertEquals(View.GONE, visibility(dialog, R.id.cancel_tv));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.sure_tv));
        // A null sure label hides the sure button, and the non-empty cancel label shows cancel
        // again, so each label governs only its own button.
        dialog.setBtnText("取消", null);
        assertEquals(View.VISIBLE, visibility(dialog, R.id.cancel_tv));
        assertEquals(View.GONE, visibility(dialog, R.id.sure_tv));

        show(dialog);
        // With no listener set, the visible cancel button still closes the dialog.
        tap(dialog, R.id.cancel_tv);
        assertFalse(dialog.isShowing());
    }
}
