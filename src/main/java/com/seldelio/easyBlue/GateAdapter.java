/*
 * Binds a list of Gate objects to rows of a list view, inflating a new row layout on every getView
 * call. Each row shows the gate's name and, when the gate is not available, an overlay that
 * answers a tap with a toast. The row's two open buttons pass the gate to the gate-1 and gate-2
 * callbacks, and a long press on the row or the overlay passes it to the long-click callback. The
 * callbacks come from the setters, and each listener reads its field when clicked. A setter called
 * after the rows are built therefore still takes effect, and while a callback is null its action
 * does nothing.
 */
package com.seldelio.easyBlue;

import Interfaces.CallBackBT;

import Models.Gate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class GateAdapter extends ArrayAdapter<Gate> {
    CallBackBT callBackBT;
    CallBackBT callBackBTGate1;
    CallBackBT callBackBTGate2;
    private Context context;
    /**
     * Holds the same list that is handed to ArrayAdapter, so positions given to getView index the
     * rows the adapter counts.
     */
    ArrayList<Gate> gateArrayList = new ArrayList<Gate>();

    public GateAdapter(Context context, ArrayList<Gate> gateArrayList) {
        super(context, R.layout.row_panels, gateArrayList);
        this.context = context;
        this.gateArrayList = gateArrayList;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_panels, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.panel_row_name_tv);
        RelativeLayout notAvailableRel = (RelativeLayout) rowView.findViewById(R.id.gate_not_avalable_rel);
        // Declared final so that each row's listeners capture the gate belonging to that row.
        final Gate gate = gateArrayList.get(position);
        textView.setText(gate.getName());
        // The overlay appears only for unavailable gates. While it is visible, its own click and
        // long-click listeners handle touches on it.
        if (gate.isAvalble()) {
            notAvailableRel.setVisibility(View.GONE);
        } else {
            notAvailableRel.setVisibility(View.VISIBLE);
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        rowView.findViewById(R.id.panel_row_open_btn1).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBackBTGate1 != null)
                    callBackBTGate1.onSuccess(gate);
            }
        });
        rowView.findViewById(R.id.panel_row_open_btn2).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBackBTGate2 != null)
                    callBackBTGate2.onSuccess(gate);
            }
        });

        rowView.setOnClickListener(onClickListener);
        notAvailableRel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Gate not available.", Toast.LENGTH_SHORT).show();
            }
        });
        notAvailableRel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callBackBT != null)
                    callBackBT.onSuccess(gate);
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });
        rowView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (callBackBT != null)
                    callBackBT.onSuccess(gate);
                return false;
            }
        });
        return rowView;
    }

    public void setCallBackBTLongClick(CallBackBT callBackBT) {
        this.callBackBT = callBackBT;
    }

    public void setCallBackBTGate2(CallBackBT callBackBTGate2) {
        this.callBackBTGate2 = callBackBTGate2;
    }

    public void setCallBackBTGate1(CallBackBT callBackBTGate1) {
        this.callBackBTGate1 = callBackBTGate1;
    }
}
