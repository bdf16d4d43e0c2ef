/*
 * Long-polling request body that pairs a list of event lists with a time marker that starts at "0"
 * and is moved on through setTime.
 */
package ru.mellelia.android.client.api.beans;

import java.util.List;

public class LongPoolingRequest {

    String time;
    List<? extends List<String>> events;

    public LongPoolingRequest(List<? extends List<String>> events) {
        this.time = "0";
        this.events = events;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
