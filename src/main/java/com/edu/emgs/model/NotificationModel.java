/*
 * Holds one notification row as a plain mutable bean: each column has a getter and a setter, and
 * nothing is checked or converted on the way in or out. The no-argument constructor leaves the
 * ints at 0 and the strings and the date at null, so callers fill such a model field by field. The
 * full constructor sets all eleven fields at once.
 */
package com.edu.emgs.model;

import java.util.Date;

/**
 * A push notification as stored in the notification table. id is the local row id,
 * notification_id the sender's id; status is "read" or "unread"; is_important is 0 or 1.
 */
public class NotificationModel {

    /**
     * A model made with the no-argument constructor has is_important 0, so it reads as not
     * important until it is set.
     */
    private int id, notification_id, is_important;
    private String from, title, alert, picture, uri, post_image, status;
    private Date createdatetime;

    /**
     * Leaves status null, which is neither "read" nor "unread", so code that branches on status
     * must set it first.
     */
    public NotificationModel() {
    }

    /**
     * is_important comes between post_image and status in the argument list, not next to the other
     * ints, so a call must follow this order rather than the order of the field declarations.
     */
    public NotificationModel(int id, int notification_id, String from, String title, String alert,
                             String picture, String uri, String post_image, int is_important,
                             String status, Date createdatetime) {
        this.id = id;
        this.notification_id = notification_id;
        this.from = from;
        this.title = title;
        this.alert = alert;
        this.picture = picture;
        this.uri = uri;
        this.post_image = post_image;
        this.is_important = is_important;
        this.status = status;
        this.createdatetime = createdatetime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(int notification_id) {
        this.notification_id = notification_id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPost_image() {
        return post_image;
    }

    public void setPost_image(String post_image) {
        this.post_image = post_image;
    }

    /**
     * Returns the stored int, not a boolean. 1 means important, and because setImportant has no
     * range check, any other value comes back exactly as it was set.
     */
    public int isImportant() {
        return is_important;
    }

    public void setImportant(int is_important) {
        this.is_important = is_important;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreatedatetime() {
        return createdatetime;
    }

    public void setCreatedatetime(Date createdatetime) {
        this.createdatetime = createdatetime;
    }
}
