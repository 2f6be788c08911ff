/*
 * Provides a reusable two-button notice dialog whose title, message, button labels and colours the
 * caller sets after construction. Both constructors call init, which inflates the layout, has
 * ButterKnife fill the view fields, centres the window at 70% of screen width with content height,
 * and turns off dismissal by outside touches. Setters hide the title or a button when given empty
 * text. A click on either button reaches onViewClicked, which tells the registered listener and
 * closes the dialog.
 */
package com.norsalia.users.ui;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norsalia.users.R;

/**
 * 自定义通知(两个按钮)
 */
public class CustomNoticeDialog extends Dialog {
    @BindView(R.id.dialog_title_tv)
    TextView dialogTitleTv;
    @BindView(R.id.dialog_content_tv)
    TextView dialogContentTv;
    @BindView(R.id.cancel_tv)
    TextView cancelTv;
    @BindView(R.id.sure_tv)
    TextView sureTv;
    @BindView(R.id.dialog_btn_fg)
    ImageView dialogBtnFg;
    private LayoutInflater mInflater;
    /**
     * Typed as NoticeDialog's listener interface, not the one declared below, so callers must pass
     * a NoticeDialog.DialogBtnClickListener.
     */
    private NoticeDialog.DialogBtnClickListener dialogBtnClick;

    public CustomNoticeDialog(@NonNull Context context, @StyleRes int theme) {
        super(context, theme);
        init();
    }

    /**
     * Like every setter here, this relies on init having already bound the view; it takes a
     * Gravity constant such as Gravity.LEFT.
     */
    public void setContentGravity(int gravity){
        dialogContentTv.setGravity(gravity);
    }

    public CustomNoticeDialog(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        mInflater = LayoutInflater.from(getContext());
        final View view = mInflater.inflate(R.layout.dialog_custom_dialog, null);
        ButterKnife.bind(this, view);
        setContentView(view);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager m = window.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.7);    //宽度为屏幕   0.7
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;    //高度自适应
        window.setAttributes(p);

        // The back key can still cancel the dialog; only taps outside the window are ignored.
        setCanceledOnTouchOutside(false);
    }

    /**
     * The arguments are colour values, not resource ids, because setTextColor(int) reads the int
     * as an ARGB colour.
     */
    public void setBtnColor(int leftTxt, int rightTxt) {
        cancelTv.setTextColor(leftTxt);
        sureTv.setTextColor(rightTxt);
    }


    public void setTitle(String title) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the title
        // instead of showing blank text.
        if (!TextUtils.isEmpty(title)) {
            dialogTitleTv.setText(title);
            dialogTitleTv.setVisibility(View.VISIBLE);
        }else {
            dialogTitleTv.setVisibility(View.GONE);
        }

    }

    /**
     * An empty label removes that button with GONE, e.g. setBtnText(null, "OK") leaves a single
     * confirm button.
     */
    public void setBtnText(String cancelTxt, String sureTxt) {
        if (TextUtils.isEmpty(cancelTxt)){
            cancelTv.setVisibility(View.GONE);
        }else{
            cancelTv.setVisibility(View.VISIBLE);
            cancelTv.setText(cancelTxt);
        }
        if (TextUtils.isEmpty(sureTxt)){
            sureTv.setVisibility(View.GONE);
        }else {
            sureTv.setVisibility(View.VISIBLE);
            sureTv.setText(sureTxt);
        }
    }

    public void setContent(String content) {
        dialogContentTv.setText(content);
    }

    public void setDialogBtnClick(NoticeDialog.DialogBtnClickListener dialogBtnClick) {
        this.dialogBtnClick = dialogBtnClick;
    }

    @OnClick({R.id.cancel_tv, R.id.sure_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cancel_tv:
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
