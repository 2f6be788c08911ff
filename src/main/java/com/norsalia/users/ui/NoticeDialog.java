package com.norsalia.users.ui;

/**
 * Holds the button listener that CustomNoticeDialog takes; it is the same pair of callbacks as
 * CustomNoticeDialog.DialogBtnClickListener.
 */
public class NoticeDialog {
    /**
     * Adds nothing, so a NoticeDialog listener can be passed wherever CustomNoticeDialog's is
     * expected.
     */
    public interface DialogBtnClickListener extends CustomNoticeDialog.DialogBtnClickListener {
    }
}
