/*
 * Holds the state of a single seat: light and cup on-flags, a brightness and delay time for each,
 * lock and power flags, and whether the reclining, lumbar and head motors are connected. Each
 * setter compares first and writes only on a change, which gives the same result as a plain
 * assignment. Each getter returns the stored field unchanged. Booleans start false and ints start
 * 0, and no value is range-checked.
 */
package com.solvimex.seating.smartcomfort.Model;

public class SofaModel {

    private boolean isCupOn;
    private boolean isLightOn;
    private boolean isLocked;

    private int cupBrightness;
    private int lightBrightness;

    private int cupDelayTime;
    /**
     * Its name starts with a capital L, unlike the other fields; setLightDelayTime's parameter has
     * the same name, so the this. prefix is what reaches the field.
     */
    private int LightDelayTime;

    private boolean isPowerOn;

    private boolean isRecliningMotorConnected;
    private boolean isLumbarMotorConnected;
    private boolean isHeadMotorConnected;

    public void setCupOn(boolean isOn) {
        if (isOn != isCupOn) {
            isCupOn = isOn;
        }
    }

    public void setLightOn(boolean isOn) {
        if (isOn != isLightOn) {
            isLightOn = isOn;
        }
    }

    public void setLocked(boolean isLocked) {
        // The parameter shadows the field, so only this.isLocked refers to the stored flag.
        if ( isLocked != this.isLocked) {
            this.isLocked = isLocked;
        }
    }

    /**
     * Any int is accepted, including negatives.
     */
    public void setCupBrightness(int cupBrightness) {
        if (cupBrightness != this.cupBrightness) {
            this.cupBrightness = cupBrightness;
        }
    }

    public void setLightBrightness(int lightBrightness) {
        if (lightBrightness != this.lightBrightness) {
            this.lightBrightness = lightBrightness;
        }
    }

    public void setCupDelayTime(int cupDelayTime) {
        if (cupDelayTime != this.cupDelayTime) {
            this.cupDelayTime = cupDelayTime;
        }
    }

    /**
     * Without this., the comparison and assignment would only touch the parameter and the field
     * would stay 0.
     */
    public void setLightDelayTime(int LightDelayTime) {
        if (LightDelayTime != this.LightDelayTime) {
            this.LightDelayTime = LightDelayTime;
        }
    }

    public void setPowerOn(boolean isPowerOn) {
        if (isPowerOn != this.isPowerOn) {
            this.isPowerOn = isPowerOn;
        }
    }

    public void setRecliningMotorConnected(boolean isRecliningMotorConnected) {
        if (isRecliningMotorConnected != this.isRecliningMotorConnected) {
            this.isRecliningMotorConnected = isRecliningMotorConnected;
        }
    }

    public void setLumbarMotorConnected(boolean isLumbarMotorConnected) {
        if (isLumbarMotorConnected != this.isLumbarMotorConnected) {
            this.isLumbarMotorConnected = isLumbarMotorConnected;
        }
    }

    public void setHeadMotorConnected(boolean isHeadMotorConnected) {
        if (isHeadMotorConnected != this.isHeadMotorConnected) {
            this.isHeadMotorConnected = isHeadMotorConnected;
        }
    }

    public boolean isCupOn() {
        return isCupOn;
    }

    public boolean isLightOn() {
        return  isLightOn;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public int getCupBrightness() {
        return cupBrightness;
    }

    public int getLightBrightness() {
        return lightBrightness;
    }

    public int getCupDelayTime() {
        return cupDelayTime;
    }

    public int getLightDelayTime() {
        return LightDelayTime;
    }

    public boolean isPowerOn() {
        return isPowerOn;
    }

    public boolean isRecliningMotorConnected() {
        return isRecliningMotorConnected;
    }

    public boolean isLumbarMotorConnected() {
        return isLumbarMotorConnected;
    }

    public boolean isHeadMotorConnected() {
        return isHeadMotorConnected;
    }

}
