/*
 * Holds a repair checkpoint, made of an id plus a time in epoch milliseconds, and round-trips it
 * through JSON with the keys idPoint and timePoint. buildRepairPoint returns null for blank text
 * or for text that fails to parse, logging the failure, so callers must handle a missing point.
 */
package kd.bos.bal.business.repair;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bal.common.BalLogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 修复断点
 *
 */
class RepairPoint implements Serializable {

    private static final long serialVersionUID = 2125619058360519545L;
    /** 断点id */
    private long idPoint;
    /** 断点修复完成时点 */
    private long timePoint;

    public RepairPoint(long idPoint, long timePoint) {
        this.idPoint = idPoint;
        this.timePoint = timePoint;
    }

    public RepairPoint() {
    }

    public long getIdPoint() {
        return idPoint;
    }

    public void setIdPoint(long idPoint) {
        this.idPoint = idPoint;
    }

    public long getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(long timePoint) {
        this.timePoint = timePoint;
    }

    static RepairPoint buildRepairPoint(String jsonStr) {
        if (StringUtils.isBlank(jsonStr)) {
            return null;
        }
        try {
            JSONObject object = JSONObject.parseObject(jsonStr);
            RepairPoint point = new RepairPoint();
            // 修复断点名称变更兼容
            long idPoint = object.getLongValue("idPoint");
            // getLongValue yields 0 when the key is absent, so a stored idPoint of 0 also falls
            // back to the alternate key idPonit; timePoint has no such fallback.
            if (idPoint == 0) {
                idPoint = object.getLongValue("idPonit");
            }
            point.setIdPoint(idPoint);
            point.setTimePoint(object.getLongValue("timePoint"));
            return point;
        } catch (Throwable e) {
            BalLogUtil.error("RepairPoint", jsonStr, "buildRepairPoint", e);
        }
        return null;
    }

    String toJsonStr() {
        JSONObject data = new JSONObject();
        data.put("idPoint", getIdPoint());
        data.put("timePoint", getTimePoint());
        return data.toJSONString();
    }

    @Override
    public String toString() {
        // A new formatter is built on each call, and the time prints in the JVM's default time
        // zone, e.g. [idPoint=42, timePoint=0(1970-01-01 00:00:00)] under UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "[idPoint=" + idPoint + ", timePoint=" + timePoint + "("
                + format.format(new Date(timePoint)) + ")]";
    }
}
