/*
 * Builds its two buttons in code, with this dialog as their click listener. A click stores the
 * button's id in the Message given at construction, sends it to its handler and dismisses the
 * dialog, so the caller branches on button_set_default or button_assign_contact.
 */
package com.alnoto.walle.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * After a ringtone save: make it the default ringtone or assign it to a contact. The chosen
 * button's id goes back in the reply's arg1.
 */
final class RingtoneSavedDialog extends Dialog implements View.OnClickListener {
    private final Message reply;

    RingtoneSavedDialog(Context context, Message response) {
        super(context);
        this.reply = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ringtone_saved_title);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        addButton(layout, R.id.button_set_default, R.string.set_default_ringtone);
        addButton(layout, R.id.button_assign_contact, R.string.assign_to_contact);
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, int id, int text) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        layout.addView(button);
    }

    @Override
    public void onClick(View v) {
        // The button id is the only data sent; what each choice does is left to the handler.
        this.reply.arg1 = v.getId();
        this.reply.sendToTarget();
        dismiss();
    }
}
