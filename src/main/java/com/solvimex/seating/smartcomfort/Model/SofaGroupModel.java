/*
 * Holds the state of a group of seats tied to one BLE device. The seat type decides how many
 * SofaModel entries exist and which one starts selected. Up to four motor coordinates, the device,
 * a connection flag and a motor number are kept alongside. setSofaType has to run before
 * setSelectedSofa, getSofa, or getCoordinate on a motor that was never set, because until then the
 * seat list is null and the coordinate list is empty. clone is shallow, so the copy shares the
 * seat list, coordinate list, device and seat objects.
 */
package com.solvimex.seating.smartcomfort.Model;

import android.util.Log;

import com.solvimex.seating.smartcomfort.Utils.BleManager.LHBleDevice;

import java.util.ArrayList;
import java.util.List;

public class SofaGroupModel implements Cloneable {

    public static final int SOFA_TYPE_SINGLE = 0;
    public static final int SOFA_TYPE_LOVESEAT = 1;
    public static final int SOFA_TYPE_THREESEAT_NOMID = 2;

    private List<SofaModel> sofaList;

    /**
     * -1 matches none of the type constants, so the first setSofaType call with any value, 0
     * included, builds the seat list.
     */
    private int sofaType = -1;
    private int sofaCount;
    private SofaModel selectedSofa;

    /**
     * Indexed by motor number 0 to 3; the list starts empty and gets its four entries from
     * setSofaType or from setCoordinate.
     */
    private List<Integer> coordinates = new ArrayList<>(4);

    private LHBleDevice mBleDevice;

    private boolean isConnected = false;

    private int motorNumber;

    /**
     * Only a changed type does anything: it resets all four coordinates to 0xff, replaces the seat
     * list with fresh seats and selects the first one. Passing the current type keeps the seats
     * and coordinates as they are.
     */
    public void setSofaType(int type) {
        if (type != sofaType) {
            sofaType = type;

            if (sofaList != null) {
                sofaList.clear();
            }

            for (int i=0; i<4; i++) {
                setCoordinate(i, 0xff);
            }

            sofaList = new ArrayList<>();
            switch (sofaType) {
                case SOFA_TYPE_SINGLE:
                    sofaList.add(new SofaModel());
                    sofaCount = 1;
                    break;
                case SOFA_TYPE_LOVESEAT:
                    sofaList.add(new SofaModel());
                    sofaList.add(new SofaModel());
                    sofaCount = 2;
                    break;
                case SOFA_TYPE_THREESEAT_NOMID:
                    sofaList.add(new SofaModel());
                    sofaList.add(new SofaModel());
                    sofaList.add(new SofaModel());
                    sofaCount = 3;
                    break;
                // Any other type value leaves the new list empty and sofaCount unchanged, and
                // get(0) below then throws IndexOutOfBoundsException.
                default:
                    break;
            }

            selectedSofa = sofaList.get(0);
        }
    }

    public int getSofaCount() {
        return sofaCount;
    }

    public int getSofaType() {
        return sofaType;
    }

    /**
     * An index outside 0 to size-1 is ignored and keeps the current selection.
     */
    public void setSelectedSofa(int which) {
        if ( which < sofaList.size()) {
            if (which >= 0) {
                selectedSofa = sofaList.get(which);
            }
        }
    }

    public void setCoordinate(int motor, int coordinate) {
        if (motor > 3) {
            return;
        }

        // A list shorter than motor+1 gets the value appended rather than placed at that index: on
        // an empty list, setCoordinate(2, x) stores x at index 0.
        if (coordinates.size() <= motor) {
            coordinates.add(coordinate);
        } else {
            coordinates.set(motor, coordinate);
        }

        Log.e("8989", coordinates.toString());
    }

    public int getCoordinate(int motor) {
        // Motors above 3 read as 0xff, the same value setSofaType stores on reset.
        if (motor > 3 ) {
            return 0xff;
        }

        return coordinates.get(motor);
    }

    public SofaModel getSelectedSofa() {
        return selectedSofa;
    }

    public SofaModel getSofa(int which) {
        if (which < sofaList.size() && which >= 0) {
            return sofaList.get(which);
        }

        return null;
    }

    public void setBleDevice(LHBleDevice device) {
        // A null device throws NullPointerException from equals.
        if (!device.equals(mBleDevice)) {
            mBleDevice = device;
        }
    }

    public LHBleDevice getBleDevice() {
        return mBleDevice;
    }

    public String getKey() {
        // Without a device the key is the empty string.
        if (mBleDevice == null) {
            return "";
        }

        return mBleDevice.getKey();
    }

    public int getRssi() {
        // Without a device the RSSI reads as 0x7f.
        if (mBleDevice == null) {
            return 0x7f;
        }

        return mBleDevice.getRssi();
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        if (connected != isConnected) {
            isConnected = connected;
        }
    }

    public void setMotorNumber(int number) {
        if (number != motorNumber) {
            motorNumber = number;
        }
    }

    public int getMotorNumber() {
        return motorNumber;
    }

    @Override
    public SofaGroupModel clone() {
        SofaGroupModel o = null;
        try {
            // Cannot throw here because the class implements Cloneable; the copy's fields point to
            // the same objects as the original's.
            o = (SofaGroupModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
