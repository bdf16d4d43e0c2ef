/*
 * Events for a state machine built on the au.com.ds.ef library. Each constant can trigger a move
 * between States values, such as going to the next step, going back or cancelling an order.
 */
package ru.mellelia.android.client.beans;

import au.com.ds.ef.EventEnum;

public enum Events implements EventEnum {

    onNextStep,
    onBack,
    onGetUserData,
    onGetAddressTo,
    onGetAddressFrom,
    onGetRequirements,
    onGetCategory,
    onGetComment,
    onEditTime,
    onNeedRegister,
    onCancelOrder,
    onDriverInfo,
    onRepeatOrder,
    onFailedOrder,
    onCommentRate,
    onSelectActivations

}
