package kd.bos.bal.common;

import java.io.Serializable;

/**
 * 消息信息
 */
public class MsgInfo implements Serializable {
}
