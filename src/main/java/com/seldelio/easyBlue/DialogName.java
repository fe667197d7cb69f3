/*
 * Shows a dialog for naming a gate, and optionally for deleting it or changing its password. Both
 * constructors store their arguments and then call show(), which runs onCreate; onCreate reads
 * those fields, so they are assigned before show(). The change-password and delete buttons are
 * shown and wired only when their callbacks are non-null. Confirming passes the typed name to
 * callBackBT, pressing Enter in the name field does the same, and cancel only dismisses.
 */
package com.seldelio.easyBlue;

import Interfaces.CallBackBT;

import Models.Gate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class DialogName extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    public Dialog d;
    public Button btnConfirlm, btnCancel;
    CallBackBT callBackBT;
    CallBackBT callBackBTDelete;
    CallBackBT callBackBTChangePassword;
    Gate bluetoothObject;
    boolean set;
    boolean deleteBtnClicked = false;
    private EditText etName;

    /**
     * Name-only form: the delete and change-password callbacks stay null, so onCreate leaves those
     * buttons untouched.
     */
    public DialogName(Activity a, Gate bluetoothObject, CallBackBT callBackBT) {
        super(a);
        this.bluetoothObject = bluetoothObject;

        this.activity = a;
        this.callBackBT = callBackBT;
        show();
    }

    /**
     * Full form: any non-null delete or change-password callback makes its button visible and
     * wired in onCreate.
     */
    public DialogName(Activity a, Gate bluetoothObject, CallBackBT callBackBT, CallBackBT callBackBTDelete, CallBackBT callBackBTChangePassword) {
        super(a);
        this.callBackBTChangePassword = callBackBTChangePassword;
        this.bluetoothObject = bluetoothObject;

        this.activity = a;
        this.callBackBT = callBackBT;
        this.callBackBTDelete = callBackBTDelete;
        show();

    }

    @Override
    public void show() {

        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_name);
        btnConfirlm = (Button) findViewById(R.id.btnConfirlm);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        Button changePasswordBtn = (Button) findViewById(R.id.change_password_btn);
        etName = (EditText) findViewById(R.id.etName);
        TextView tvBuildingNumber = (TextView) findViewById(R.id.tvBuildingNumber);

        if (bluetoothObject != null) {
            etName.setText(bluetoothObject.getName());
            // Puts the cursor after the existing name so the user can append to it or erase it.
            etName.setSelection(etName.length());
        }
        tvBuildingNumber.setVisibility(View.GONE);
        btnCancel.setOnClickListener(this);
        btnConfirlm.setOnClickListener(this);
        if (callBackBTChangePassword != null) {
            changePasswordBtn.setVisibility(View.VISIBLE);
            changePasswordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBackBTChangePassword.onSuccess("");
                }
            });
        }
        if (callBackBTDelete != null) {
            // Delete takes two taps: the first only relabels the button and arms deleteBtnClicked,
            // and the second calls callBackBTDelete with an empty string. The flag is never reset,
            // so it stays armed for the life of this dialog instance.
            final Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!deleteBtnClicked) {
                        deleteBtn.setText(activity.getString(R.string.delete_bt_confirm));
                        deleteBtnClicked = true;
                    } else {
                        // The dialog is not dismissed here; closing it is left to the callback's
                        // owner.
                        callBackBTDelete.onSuccess("");
                    }
                }
            });
        }
        etName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter's key down confirms, so one press confirms once; returning false lets
                // the field still handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    btnConfirlm.performClick();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnConfirlm:
                final String name = etName.getText().toString();

                // Names shorter than two characters are rejected and the dialog stays open. For
                // example, "A" shows name_short, while "AB" is accepted.
                if (name.length() < 2) {
                    Toast.makeText(activity, activity.getString(R.string.name_short), Toast.LENGTH_LONG).show();
                } else {
                    // Dismisses the dialog and shows the success toast before handing the name to
                    // the callback.
                    dismiss();
                    Toast.makeText(activity, activity.getString(R.string.successfully), Toast.LENGTH_LONG).show();
                    if (callBackBT != null)
                        this.callBackBT.onSuccess(name);
                }
                break;
            case R.id.btnCancel:
                dismiss();
                break;
            default:
                break;
        }

    }
}
