/*
 * Builds a name field, a type spinner and a save button in code, and fills the spinner from the
 * save_types string array so its selected position is the type number. Pressing save fills the
 * Message passed to the constructor, sends it to its handler and then dismisses the dialog.
 */
package com.alnoto.walle.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Asks for the name and the type of a sound to save: music, alarm, notification or ringtone (0..3).
 * Save replies with the name in obj and the type in arg1.
 */
public class SaveNameDialog extends Dialog implements View.OnClickListener {
    private final EditText nameField;
    private final Spinner typeSpinner;
    private final Message reply;

    public SaveNameDialog(Context context, Resources resources, String defaultName, Message reply) {
        super(context);
        this.reply = reply;
        setTitle(resources.getString(R.string.save_name_title));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(context);
        nameField.setId(R.id.save_name);
        // The default name is only prefilled; the user may change or clear it before saving.
        nameField.setText(defaultName);
        layout.addView(nameField);
        typeSpinner = new Spinner(context);
        typeSpinner.setId(R.id.save_type);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
                android.R.layout.simple_spinner_item, resources.getTextArray(R.array.save_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        layout.addView(typeSpinner);
        Button save = new Button(context);
        save.setId(R.id.save_button);
        save.setText(R.string.save_button);
        save.setOnClickListener(this);
        layout.addView(save);
        setContentView(layout);
    }

    @Override
    public void onClick(View view) {
        // obj gets the field's Editable itself, which is a CharSequence, as both reply handlers
        // cast it.
        reply.obj = nameField.getText();
        reply.arg1 = typeSpinner.getSelectedItemPosition();
        reply.sendToTarget();
        dismiss();
    }
}
