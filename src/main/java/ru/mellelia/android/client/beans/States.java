/*
 * States of the same state machine. They cover registration and activation, building an order step
 * by step, then searching for a car, waiting for the driver, finishing or failing, and rating.
 */
package ru.mellelia.android.client.beans;

import au.com.ds.ef.StateEnum;

public enum States implements StateEnum {

    REGISTER,
    ACTIVATION,
    CREATE_ORDER,
    ADDRESS_FROM_MAP,
    ADDRESS_FROM_USER,
    ADDRESS_FROM,
    ADDRESS_TO,
    TIME,
    TIME_PICKER,
    CATEGORY,
    REQUIREMENTS,
    EDIT_REQUIREMENTS,
    COMMENT,
    CHECK_ORDER,
    SEARCH_CAR,
    FINISH,
    WAIT_DRIVER,
    DRIVER_INFO,
    CANCEL_ORDER,
    COMPLETE_ORDER,
    FAILED_ORDER,
    REPEAT_ORDER,
    COMMENT_RATE,
    COMMENT_FAILED_RATE,
    ADD_ACTIVATION,
    SELECT_ACTIVATIONS,
    ACTIVATIONS

}
