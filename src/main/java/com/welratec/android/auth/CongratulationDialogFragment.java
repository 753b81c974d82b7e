/*
 * Shows a modal dialog built from a custom layout, where either button closes it. The window
 * background is transparent so only the layout's own shape shows, and taps outside the dialog do
 * not close it. On API 26 and above the message text is justified between words.
 */
package com.welratec.android.auth;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welratec.android.R;

import java.util.Objects;

public class CongratulationDialogFragment extends DialogFragment {

    public static CongratulationDialogFragment newInstance() {
        return new CongratulationDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View messageView = View.inflate(getContext(), R.layout.dialog_congratulations, null);
        TextView tvDialogMsg = messageView.findViewById(R.id.tvDialogMsg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tvDialogMsg.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        messageView.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
        messageView.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(messageView);
        AlertDialog alertDialog = builder.create();
        // The window exists once create() has run; requireNonNull throws a NullPointerException if
        // it does not.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This blocks only taps outside the dialog; the back key can still cancel it because
        // cancelable is left at its default.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
