package com.edu.emgs.model;

import java.io.Serializable;

/**
 * One entry of an application's status history: its date, status, remark and percent complete.
 */
public class History implements Serializable {

    private final String date, status, remark;
    private final int complete;

    public History(String date, String status, String remark, int complete) {
        this.date = date;
        this.status = status;
        this.remark = remark;
        this.complete = complete;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getRemark() {
        return remark;
    }
}
