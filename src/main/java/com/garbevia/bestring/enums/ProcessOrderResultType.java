package com.garbevia.bestring.enums;

/**
 * Outcomes of processing an order, from connectivity and server failures through validation
 * errors.
 */
public enum ProcessOrderResultType
{
    RESPONSE_NO_INTERNET, //when no internet connection to server
    RESPONSE_ORDER_PROCESSED,   //when order processed successfully
    RESPONSE_ORDER_DECLINED,    //when order declined
    RESPONSE_ORDER_BATCHED,
    RESPONSE_APP_SERVER_CONNECT_FAILED,
    RESPONSE_SERVER_TIMEOUT,
    RESPONSE_ORDER_BATCH_ERROR,
    RESPONSE_PROCESS_ERROR,
    RESPONSE_PROCESS_SERVER_ERROR,
    RESPONSE_CAN_NOT_PROCESS_EMPTY_ORDER,
    RESPONSE_ORDER_VALIDATION_ERROR
}
