/*
 * Bean with a message, title, subject name, date and an int is_read flag. The ids and class fields
 * have setters but no getters, so only message, title, subject_name, date and the read flag can be
 * read back.
 */
package com.garvitro.model;

/**
 * Only the implicit no-argument constructor exists; String fields stay null until set.
 */
public class Notfns {

    private String idn;
    private String student_id;
    private String message;
    private String related_id;
    private int is_read;
    private String title;
    private String class_id;
    private String class_name;
    private String subject_id;
    private String subject_name;
    private String date;

    public void setIdn(String idn) {
        this.idn = idn;
    }

    public void setStudent_id(String student_id) {
        this.student_id = student_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRelated_id(String related_id) {
        this.related_id = related_id;
    }

    /**
     * The read flag is an int read through is_read() and written through set_read, not a boolean
     * getter and setter pair; it reads 0 until set.
     */
    public int is_read() {
        return is_read;
    }

    public void set_read(int is_read) {
        this.is_read = is_read;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setClass_id(String class_id) {
        this.class_id = class_id;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public void setSubject_id(String subject_id) {
        this.subject_id = subject_id;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public void setSubject_name(String subject_name) {
        this.subject_name = subject_name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
