/*
 * Stand-in for the Instagram sign-in library, which can't be had here: a plain dialog where the
 * person enters an access token. Log in with a token completes with it and closes, Log in with
 * none reports an error and stays, Cancel cancels and closes.
 */
package com.blinxbox.restig.auth;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class InstagramAuthDialog extends Dialog {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onError(DialogError error);

        void onCancel();
    }

    public InstagramAuthDialog(Context context, final DialogListener listener, String clientId, String... scope) {
        super(context);
        setTitle("Instagram");

        final EditText tokenField = new EditText(context);
        tokenField.setHint("Access token");

        Button login = new Button(context);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String token = tokenField.getText().toString().trim();
                if (token.isEmpty()) {
                    listener.onError(new DialogError("No access token"));
                } else {
                    Bundle values = new Bundle();
                    values.putString("access_token", token);
                    dismiss();
                    listener.onComplete(values);
                }
            }
        });

        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onCancel();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tokenField);
        layout.addView(login);
        layout.addView(cancel);
        setContentView(layout);
    }
}
