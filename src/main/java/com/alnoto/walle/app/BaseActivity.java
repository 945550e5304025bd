package com.alnoto.walle.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

/**
 * The base of every screen: messages, error and confirm dialogs, a popup that Back closes first, and
 * the update check.
 */
public class BaseActivity extends Activity {
    /**
     * Only the last popup shown; showPopup replaces this reference without dismissing an earlier
     * popup.
     */
    private PopupWindow popup;

    void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    void showError(Exception e, int resId) {
        showError(e, getText(resId));
    }

    /**
     * Same as showError(e, message), with the arguments in the other order.
     */
    void showError(CharSequence message, Exception e) {
        showError(e, message);
    }

    void showError(Exception e, CharSequence message) {
        // Logged under the concrete screen's class name.
        Log.e(getClass().getSimpleName(), "Error: " + message, e);
        new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Finishes this screen; subclasses overriding finish() call this. */
    void finishActivity() {
        // Calls Activity.finish() directly, skipping subclass overrides of finish(), so an
        // override can call this without looping.
        super.finish();
    }

    /** Large screens (pads) carry their actions in the options menu. */
    boolean shouldUseOptionsMenu() {
        // True for large and xlarge layouts; normal and small phones give false.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Where the options menu is used, the feedback and About entries go into it. */
    boolean isFeedbackEnabled() {
        return shouldUseOptionsMenu();
    }

    void fetchFeedbackUpdates(boolean force, com.umeng.b.e listener) {
        com.umeng.b.c.a(this, force, listener);
    }

    /** Closes the popup if one is showing; true when Back was used for that. */
    boolean consumeBackPress() {
        // Subclasses check this in their Back handling first, so Back closes the popup before
        // leaving the screen.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return true;
        }
        return false;
    }

    void showPopup(View content, View anchor, PopupWindow.OnDismissListener onDismiss) {
        // Focusable, so the popup receives key events, including Back.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Outside touches only dismiss the popup when a background is set, on older platform
        // versions.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(onDismiss);
        popup.showAsDropDown(anchor);
    }

    /** The listener gets both buttons (which: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener,
            String positive, String negative) {
        // Both buttons share one listener, which must tell them apart by which.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener).setNegativeButton(negative, listener).show();
    }
}
