/*
 * Holds four int index positions, each zero until assigned.
 */
package kd.bos.bal.business.consumer;

import java.io.Serializable;

/**
 * 存储 ids,billIds 字段序号
 */
class IdxInfo implements Serializable {

    int idIdx;
    int billIdIdx;
    int ruleIdIdx;
    int idsDelIdx;

}
