/*
 * Gson fills data from the JSON answer; it stays null when absent.
 */
package com.callenor.khotba.model;

/**
 * The upload server's answer: {"data": ...}.
 */
public class ResponseSendAudio {
    private Object data;

    public Object getData() {
        return data;
    }
}
