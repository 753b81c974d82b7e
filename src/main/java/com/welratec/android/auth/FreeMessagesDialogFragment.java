/*
 * Reuses the congratulation layout, but fills in the title, subhead and message to tell a
 * returning user how many free messages they have. The count comes from the stored session. Both
 * buttons close the dialog, the window background is transparent, and taps outside do not close
 * it.
 */
package com.welratec.android.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.welratec.android.App;
import com.welratec.android.R;

import java.util.Objects;

public class FreeMessagesDialogFragment extends DialogFragment {

    public static FreeMessagesDialogFragment newInstance() {
        return new FreeMessagesDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View messageView = View.inflate(getContext(), R.layout.dialog_congratulations, null);
        TextView tvTitle = messageView.findViewById(R.id.toolbarTitle);
        TextView tvSubhead = messageView.findViewById(R.id.tvSubhead);
        TextView tvDialogMsg = messageView.findViewById(R.id.tvDialogMsg);
        // This needs a logged-in session with a user, because getSession returns null when nothing
        // is stored.
        int freeMessages = App.getInstance().getSession().getUser().getFreeMessages();
        // The same count fills both the title format and the message format, so a count of 3
        // appears in both.
        tvTitle.setText(getString(R.string.you_have_free_question_format, freeMessages));
        tvSubhead.setText(R.string.subtitle_welcome_back);
        tvDialogMsg.setText(getString(R.string.free_question_text, freeMessages));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tvDialogMsg.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(messageView);
        AlertDialog alertDialog = builder.create();
        messageView.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        messageView.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only taps outside the dialog are blocked; the back key still cancels it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
