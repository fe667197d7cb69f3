/*
 * Holds one saved board's name, Bluetooth address, current and new password, and whether it was
 * seen lately. Only the address decides identity, so two gates with the same address match
 * whatever their names.
 */
package Models;

import java.util.ArrayList;

/**
 * A saved gate (relay board), stored as JSON by LocalData.
 */
public class Gate {
    private String name;
    private String btAddress;
    private String password;
    private String passwordNew;
    private boolean avalble;
    /**
     * Left unchanged when availability goes false, so it still tells when the gate was last seen.
     */
    private long avalableTimestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordNew() {
        return passwordNew;
    }

    public void setPasswordNew(String passwordNew) {
        this.passwordNew = passwordNew;
    }

    public boolean isAvalble() {
        return avalble;
    }

    /**
     * Marking a gate available records when it was last seen.
     */
    public void setAvalble(boolean avalble) {
        this.avalble = avalble;
        if (avalble) {
            avalableTimestamp = System.currentTimeMillis();
        }
    }

    public long getAvalableTimestamp() {
        return avalableTimestamp;
    }

    public boolean isSame(Gate gate) {
        return gate != null && isSame(gate.getBtAddress());
    }

    public boolean isSame(String address) {
        // A gate with no address matches nothing, not even a null address.
        return btAddress != null && btAddress.equals(address);
    }

    public Gate findInArray(ArrayList<Gate> gates) {
        return findInArray(gates, btAddress);
    }

    /**
     * Returns the first gate in list order whose address equals the given one, or null when none
     * does or the list is empty.
     */
    public Gate findInArray(ArrayList<Gate> gates, String address) {
        for (Gate gate : gates) {
            if (gate.isSame(address)) {
                return gate;
            }
        }
        return null;
    }
}
