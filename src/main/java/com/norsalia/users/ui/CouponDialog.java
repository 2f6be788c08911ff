/*
 * Shows a centred dialog offering to exchange one coupon value for another. The constructor
 * inflates the layout, has ButterKnife fill the annotated view fields, sizes the window to 70% of
 * screen width and writes both prices into the text views. The close icon and the confirm text
 * both go through onViewClicked, which notifies the optional listener and then dismisses the
 * dialog.
 */
package com.norsalia.users.ui;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norsalia.users.R;

public class CouponDialog extends Dialog {
    /**
     * Bound fields are package-private so the binding class in the same package can assign them
     * directly; they stay null until init runs ButterKnife.bind.
     */
    @BindView(R.id.close_iv)
    ImageView close_iv;
    @BindView(R.id.before_price)
    TextView before_price;
    @BindView(R.id.after_price)
    TextView after_price;
    @BindView(R.id.sure_tv)
    TextView sure_tv;
    @BindView(R.id.dialog_title_tv)
    TextView dialogTitleTv;
    @BindView(R.id.ll_title)
    RelativeLayout llTitle;
    private LayoutInflater mInflater;
    private DialogBtnClickListener dialogBtnClick;
    @BindView(R.id.tv_desc)
    TextView tv_desc;

    public void setDialogBtnClick(DialogBtnClickListener dialogBtnClick) {
        this.dialogBtnClick = dialogBtnClick;
    }

    /**
     * Note the argument order: after_price comes before before_price, so new CouponDialog(ctx,
     * "5", "10", theme) shows 10元 as the original price and 5元 as the result.
     */
    public CouponDialog(@NonNull Context context,String  after_price, String before_price,int theme) {
        super(context, theme);
        init(after_price,before_price);
    }



    private void init(String  after_price, String before_price) {
        mInflater = LayoutInflater.from(getContext());
        final View view = mInflater.inflate(R.layout.dialog_coupon_dialog, null);
        // Binding must come before any setText below, because the view fields are null until it
        // runs.
        ButterKnife.bind(this, view);
        setContentView(view);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager m = window.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        // On a 1080-pixel-wide display this gives (int)(1080 * 0.7) = 756.
        p.width = (int) (d.getWidth() * 0.7);    //宽度为屏幕   0.7
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;    //高度自适应
        window.setAttributes(p);

        setCanceledOnTouchOutside(false);
        // The parameters shadow the fields of the same name, so this. is needed to reach the
        // TextViews.
        this.before_price.setText(before_price+"元");
        this.after_price.setText(after_price+"元");
        dialogTitleTv.setText("兑换店铺红包");
        tv_desc.setText("将一张"+before_price+"元会员红包券兑换为"+after_price+"元店铺红包券");
    }


    @OnClick({R.id.close_iv, R.id.sure_tv})
    public void onViewClicked(View view) {
        // In both branches the listener is called before dismiss, and with no listener set the
        // dialog still closes.
        switch (view.getId()) {
            case R.id.close_iv:
                if (dialogBtnClick != null) {
                    dialogBtnClick.cancelBtn();
                }
                dismiss();
                break;
            case R.id.sure_tv:
                if (dialogBtnClick != null) {
                    dialogBtnClick.sureBtn();
                }
                dismiss();
                break;
        }
    }

    public interface DialogBtnClickListener {
        void cancelBtn();

        void sureBtn();
    }
}
