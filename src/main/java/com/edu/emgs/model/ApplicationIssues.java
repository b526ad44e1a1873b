/*
 * Plain Serializable holder, filled through setters and read through getters, so a whole issue can
 * travel in a Bundle or Intent extra.
 */
package com.edu.emgs.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An open issue of an application: its label, status, comment, last update and history text.
 */
public class ApplicationIssues implements Serializable {

    private String label, status, comment, issue_history;
    /**
     * Held as a Date, while every other field is a String.
     */
    private Date updated_at;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * This value is only stored; the class has no getter for it.
     */
    public void setIssue_history(String issue_history) {
        this.issue_history = issue_history;
    }
}
