package com.midera.smartpen.bean;

/**
 * One stored dot in a panel's list; flag marks a discontinuity.
 */
public class BitTestBean {
    /**
     * Row text; flag true makes BitTestAdapter draw the row in red.
     */
    public String info;
    public boolean flag;

    public BitTestBean(String info, boolean flag) {
        this.info = info;
        this.flag = flag;
    }
}
