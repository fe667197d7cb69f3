/*
 * Static access to one SharedPreferences store for settings and the saved gate list. SetSP must
 * run before any other method, because each of them reads the static sp. Gates are kept as a
 * single Gson JSON string under "gateArrayList" and matched by btAddress. Every add or remove
 * loads the whole list, changes it and writes it all back. Writes use commit(), which saves
 * synchronously.
 */
package com.seldelio.easyBlue;

import Models.Gate;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LocalData {
    private static final Gson mGson = new Gson();
    private static SharedPreferences sp;


    public static void SetSP(SharedPreferences SP) {
        sp = SP;
    }

    public static String GetQBId() {
        return sp.getString("QBId", null);
    }

    public static String GetQBPassword() {
        return sp.getString("QBPassword", null);
    }

    /**
     * Returns -1 when no building number has been stored.
     */
    public static int GetBuildingNumber() {
        return sp.getInt("BuldingNumber", -1);
    }

    public static void SetDeviceId(String DeviceId) {
        SharedPreferences.Editor e = sp.edit();
        e.putString("DeviceId", DeviceId);
        e.commit();
    }

    public static String GetDeviceId() {
        return sp.getString("DeviceId", null);
    }

    public static void SetCellolar(String Cellolar) {
        SharedPreferences.Editor e = sp.edit();
        e.putString("Cellolar", Cellolar);
        e.commit();
    }

    public static ArrayList<Gate> getBluetoothObjects() {

        String gatesJson = sp.getString("gateArrayList", null);
        Type type = new TypeToken<ArrayList<Gate>>() {
        }.getType();
        // Gson returns null for a null string, so when the key is missing the method returns an
        // empty list.
        ArrayList<Gate> gateArrayList = new Gson().fromJson(gatesJson, type);
        if (gateArrayList == null) {
            gateArrayList = new ArrayList<>();
        }

        return gateArrayList;

    }

    /**
     * Searches a freshly deserialized list, so changes made to the returned Gate are not saved
     * until it is passed to addBluetoothObject.
     */
    public static Gate getBluetoothObject(String btAddress) {
        ArrayList<Gate> gateArrayList = getBluetoothObjects();
        for (int i = 0; i < gateArrayList.size(); i++) {
            if (gateArrayList.get(i).getBtAddress().equals(btAddress)) {
                return gateArrayList.get(i);
            }
        }

        return null;
    }

    /**
     * Upsert keyed by btAddress. A gate whose address is already stored replaces the first such
     * entry in place, keeping its position, and a gate with a new address is appended at the end.
     */
    public static void addBluetoothObject(Gate gate) {
        ArrayList<Gate> gateArrayList = getBluetoothObjects();
        boolean found = false;
        for (int i = 0; i < gateArrayList.size(); i++) {
            if (gateArrayList.get(i).getBtAddress().equals(gate.getBtAddress())) {
                gateArrayList.set(i, gate);
                found = true;

                break;
            }
        }
        if (!found) {
            gateArrayList.add(gate);
        }
        setBluetoothObjects(gateArrayList);

    }

    /**
     * Removes only the first gate with a matching address. When none matches, the unchanged list
     * is still written back.
     */
    public static void removeBluetoothObject(Gate gate) {
        ArrayList<Gate> gateArrayList = getBluetoothObjects();

        for (int i = 0; i < gateArrayList.size(); i++) {
            if (gateArrayList.get(i).getBtAddress().equals(gate.getBtAddress())) {
                gateArrayList.remove(i);
                break;
            }
        }

        setBluetoothObjects(gateArrayList);


    }

    public static void setBluetoothObjects(ArrayList<Gate> gateArrayList) {

        String gatesJson = mGson.toJson(gateArrayList);
        sp.edit().putString("gateArrayList", gatesJson).commit();

    }

    /**
     * Erases every key in the store, including the device id and the saved gate list.
     */
    public static void Reset() {
        sp.edit().clear().commit();
    }

}
