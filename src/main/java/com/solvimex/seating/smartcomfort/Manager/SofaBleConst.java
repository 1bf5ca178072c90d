/*
 * Defines two independent sets of int codes. Operation codes 1 to 15 cover querying and setting
 * coordinates, checking, locking, unlocking, saving memories A and B, and the light and cup state,
 * on, off and delayed off. Message codes 1 to 6 cover timeouts.
 */
package com.solvimex.seating.smartcomfort.Manager;

public class SofaBleConst {

    public static final int OPERATE_CODE_QUEREYCOORDINATE = 1;
    public static final int OPERATE_CODE_SETCOORDINATE = 2;
    public static final int OPERATE_CODE_CHECK = 3;
    public static final int OPERATE_CODE_LOCK = 4;
    public static final int OPERATE_CODE_UNLOCK = 5;
    public static final int OPERATE_CODE_SAVEMEMORYA = 6;
    public static final int OPERATE_CODE_SAVEMEMORYB = 7;
    public static final int OPERATE_CODE_GETLIGHTSTATE = 8;
    public static final int OPERATE_CODE_TURNONLIGHT = 9;
    public static final int OPERATE_CODE_TURNOFFLIGHT = 10;
    public static final int OPERATE_CODE_DELAYOFFLIGHT = 11;
    public static final int OPERATE_CODE_GETCUPSTATE = 12;
    public static final int OPERATE_CODE_TURNONCUP = 13;
    public static final int OPERATE_CODE_TURNOFFCUP = 14;
    public static final int OPERATE_CODE_DELAYOFFCUP = 15;

    /**
     * These values start again at 1, so a number on its own does not tell which set it came from;
     * for example, 1 is both a query operation and a connect timeout.
     */
    public static final int MSG_CONNECT_TIMEOUT = 1;
    public static final int MSG_INSPECTION_TIMEOUT = 2;
    public static final int MSG_QUERYCOORDINATE_TIMEOUT = 3;
    public static final int MSG_SETCOORDINATE_TIMEOUT = 4;
    public static final int MSG_LOCK_TIMEOUT = 5;
    public static final int MSG_UNLOCK_TIMEOUT = 6;




}
