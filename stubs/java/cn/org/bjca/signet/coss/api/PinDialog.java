/*
 * Stand-in for the certificate-signing SDK's PIN dialog: a password field with 确定 and 取消.
 */
package cn.org.bjca.signet.coss.api;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

final class PinDialog {
    /**
     * Gets the PIN typed, or null when the dialog was cancelled.
     */
    interface Listener {
        void onPin(String pin);
    }

    private PinDialog() {
    }

    static void show(Context context, String title, Listener listener) {
        EditText field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(field)
                .setPositiveButton("确定", (dialog, which) -> listener.onPin(field.getText().toString()))
                .setNegativeButton("取消", (dialog, which) -> listener.onPin(null))
                .setOnCancelListener(dialog -> listener.onPin(null))
                .show();
    }
}
