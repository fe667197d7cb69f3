/*
 * Shows a dialog that collects a gate password in one of two modes chosen by `set`, then writes it
 * into the given Gate and passes that same Gate to callBackBT. When set is true, the old, new and
 * confirm fields are shown. The old password must have at least six characters, and the new one
 * may be empty but must match the confirm field. When set is false, only the single password is
 * checked and is copied into both password fields of the gate. A failed check shows a toast and
 * keeps the dialog open. The constructor calls show() after assigning its fields, because onCreate
 * reads set and activity.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DialogPassword extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    public Dialog d;
    public Button btnConfirlm, btnCancel;
    LinearLayout old_password_lin;
    LinearLayout confirm_lin;
    Gate gate;
    CallBackBT callBackBT;
    boolean set;
    private EditText etPassword;
    private EditText etPasswordNew;
    private EditText etPasswordNewConfirm;

    public DialogPassword(Activity a, Gate gate, boolean set, CallBackBT callBackBT) {
        super(a);
        this.gate = gate;
        this.set = set;
        this.activity = a;
        this.callBackBT = callBackBT;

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
        setContentView(R.layout.dialog_password);
        btnConfirlm = (Button) findViewById(R.id.btnConfirlm);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        old_password_lin = (LinearLayout) findViewById(R.id.old_password_lin);
        confirm_lin = (LinearLayout) findViewById(R.id.confirm_lin);
        etPasswordNew = (EditText) findViewById(R.id.etPasswordNew);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPasswordNewConfirm = (EditText) findViewById(R.id.etPasswordNewConfirm);
        TextView tvBuildingNumber = (TextView) findViewById(R.id.tvBuildingNumber);
        TextView tvTimerHold = (TextView) findViewById(R.id.tvTimerHold);
        tvBuildingNumber.setVisibility(View.GONE);
        btnCancel.setOnClickListener(this);
        btnConfirlm.setOnClickListener(this);
        // Enter triggers confirm from the last field the mode needs: the confirm field when
        // setting a password, or the single password field otherwise. Returning false leaves the
        // key for the field to handle as well.
        if (set) {
            etPasswordNewConfirm.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        btnConfirlm.performClick();
                    }
                    return false;
                }
            });
        } else {
            etPassword.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        btnConfirlm.performClick();
                    }
                    return false;
                }
            });
        }
        // Only set mode changes the title and makes the old-password and confirm rows visible.
        // Otherwise those rows keep the visibility given by the layout.
        if (set) {
            tvBuildingNumber.setText(activity.getString(R.string.set_bt_password));
            tvBuildingNumber.setVisibility(View.VISIBLE);
            tvTimerHold.setText(activity.getString(R.string.enter_password_new));
            // Marked optional because an empty new password passes validation and is stored as an
            // empty passwordNew.
            etPasswordNew.setHint(R.string.optional);
            etPasswordNewConfirm.setHint(R.string.optional);
            confirm_lin.setVisibility(View.VISIBLE);
            old_password_lin.setVisibility(View.VISIBLE);


        } else {
            tvBuildingNumber.setText(activity.getString(R.string.enter_password));
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnConfirlm:
                final String oldPass = etPassword.getText().toString();
                final String newPass = etPasswordNew.getText().toString();
                final String newPassConfirm = etPasswordNewConfirm.getText().toString();
                if (set) {
                    if (oldPass.length() < 6) {
                        Toast.makeText(activity, activity.getString(R.string.password_short), Toast.LENGTH_LONG).show();
                    } else if (newPass.length() > 0 && newPass.length() < 6) {
                        Toast.makeText(activity, activity.getString(R.string.password_short), Toast.LENGTH_LONG).show();
                    } else if (!newPass.equals(newPassConfirm)) {
                        Toast.makeText(activity, activity.getString(R.string.password_wrong_confirm), Toast.LENGTH_LONG).show();
                    } else {
                        dismiss();
                        // Writes into the caller's Gate instance in place, and then returns that
                        // same object through the callback.
                        gate.setPassword(oldPass);
                        gate.setPasswordNew(newPass);
                        Toast.makeText(activity, activity.getString(R.string.successfully), Toast.LENGTH_LONG).show();
                        if (callBackBT != null)
                            this.callBackBT.onSuccess(gate);
                    }
                } else {
                    if (oldPass.length() < 6) {
                        Toast.makeText(activity, activity.getString(R.string.password_short), Toast.LENGTH_LONG).show();
                    } else {
                        dismiss();

                        gate.setPassword(oldPass);
                        // Without set, both fields get the same value. For example, "123456"
                        // becomes both password and passwordNew, and no success toast is shown.
                        gate.setPasswordNew(oldPass);

                        this.callBackBT.onSuccess(gate);

                    }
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
