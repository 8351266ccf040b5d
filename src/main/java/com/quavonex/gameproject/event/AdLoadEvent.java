/*
 * Holds the details of an ad load as plain mutable values: source page, a switch state, an ad type
 * value and a state, each with its own getter and setter.
 */
package com.quavonex.gameproject.event;

public class AdLoadEvent {

    private String fromPage;
    /**
     * Starts at 1 unless set; the other ints start at 0 and fromPage at null.
     */
    private int adSwitchState =1;
    private int adTypeValue;
    private int state;

    public int getAdSwitchState() {
        return adSwitchState;
    }

    public int getAdTypeValue() {
        return adTypeValue;
    }

    public String getFromPage() {
        return fromPage;
    }

    public int getState() {
        return state;
    }


    public void setAdSwitchState(int adSwitchState) {
        this.adSwitchState = adSwitchState;
    }

    public void setAdTypeValue(int adTypeValue) {
        this.adTypeValue = adTypeValue;
    }

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public void setState(int state) {
        this.state = state;
    }
}
