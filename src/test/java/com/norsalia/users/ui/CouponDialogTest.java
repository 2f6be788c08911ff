/*
 * Checks that CouponDialog shows the swap of a 10-unit member coupon for a 5-unit shop coupon with
 * fixed title and description, and that it sizes its window to 70% of the display width. It also
 * checks that both buttons call the listener while the dialog is still showing and then dismiss
 * it, with or without a listener. The static show, tap and text helpers are shared with
 * CustomNoticeDialogTest, and each helper that acts on the dialog idles the main looper
 * afterwards.
 */
package com.norsalia.users.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;
import android.widget.TextView;

import com.norsalia.users.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponDialogTest {
    /**
     * The activity is built through setup so it has a window for the dialog to attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each entry records whether the dialog was still showing, which shows the callback runs
     * before dismissal.
     */
    private final List<String> taps = new ArrayList<>();

    private CouponDialog showWithListener() {
        // As the assertions show, the second argument becomes the before price and the first
        // becomes the after price.
        CouponDialog dialog = new CouponDialog(activity, "5", "10", 0);
        dialog.setDialogBtnClick(new CouponDialog.DialogBtnClickListener() {
            @Override
            public void cancelBtn() {
                taps.add("cancel, showing " + dialog.isShowing());
            }

            @Override
            public void sureBtn() {
                taps.add("sure, showing " + dialog.isShowing());
            }
        });
        show(dialog);
        return dialog;
    }

    /** Idling attaches the views, so the debouncing click listener can re-enable itself. */
    static void show(android.app.Dialog dialog) {
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(android.app.Dialog dialog, int id) {
        // Idling after the click runs anything the click posted to the main looper before the
        // caller asserts.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSwapAndConfirmsIt() {
        CouponDialog dialog = showWithListener();

        assertEquals("10元", text(dialog, R.id.before_price));
        assertEquals("5元", text(dialog, R.id.after_price));
        assertEquals("兑换店铺红包", text(dialog, R.id.dialog_title_tv));
        assertEquals("将一张10元会员红包券兑换为5元店铺红包券", text(dialog, R.id.tv_desc));
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The product is truncated to an int; a 480-pixel display, for example, gives 336.
        assertEquals((int) (display.getWidth() * 0.7), dialog.getWindow().getAttributes().width);

        tap(dialog, R.id.sure_tv);
        // The listener saw the dialog still showing, yet it is gone after the tap.
        assertEquals(List.of("sure, showing true"), taps);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeCancelsAndButtonsCloseWithoutListener() {
        CouponDialog dialog = showWithListener();
        tap(dialog, R.id.close_iv);
        assertEquals(List.of("cancel, showing true"), taps);
        assertFalse(dialog.isShowing());

        // Neither button needs a listener to close the dialog.
        for (int id : new int[] {R.id.close_iv, R.id.sure_tv}) {
            CouponDialog plain = new CouponDialog(activity, "5", "10", 0);
            show(plain);
            tap(plain, id);
            assertFalse(plain.isShowing());
        }
    }
}
