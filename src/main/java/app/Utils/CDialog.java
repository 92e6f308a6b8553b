package app.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/** The one modal loading dialog: a second showLoading while it shows does not stack another. */
public class CDialog {
    private static Dialog dialog;

    public static void showLoading(Context context) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = ProgressDialog.show(context, null, "Loading...", true, false);
    }

    public static void hideLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
