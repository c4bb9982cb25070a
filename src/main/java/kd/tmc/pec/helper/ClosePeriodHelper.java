/*
 * Static period helpers with no shared state. getNextPeriod runs two bd_period queries to find the
 * following period. compareTwoPeriod orders two period objects by begin date. genCacheKey builds
 * the org_app_period key, which the settlement test also writes into check logs.
 */
package kd.tmc.pec.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 结账期间工具
 */
public class ClosePeriodHelper {

    /**
     * 同一期间类型中按开始日期紧随其后的期间
     *
     * @param periodId      期间id
     * @param isContainAdjust 是否包含调整期
     * @return 下一期间id，没有时为0
     */
    public static long getNextPeriod(Object periodId, boolean isContainAdjust) {
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "periodtype, begindate",
                new QFilter("id", "=", periodId).toArray());
        // An unknown period id gives 0, the same value as "no later period", so callers cannot
        // tell the two apart.
        if (periods.isEmpty()) {
            return 0L;
        }
        QFilter qFilter = new QFilter("periodtype", "=", periods.get(0).get("periodtype"));
        qFilter.and("begindate", ">", periods.get(0).getDate("begindate"));
        if (!isContainAdjust) {
            qFilter.and("isadjustperiod", "=", Boolean.FALSE);
        }
        // The query sorts ascending by begindate and takes one row, so the earliest later period
        // wins. With the settlement test's periods 202 (1 Feb), adjust 206 (15 Feb) and 203 (1
        // Mar), the next period after 202 is 206 when adjust periods count and 203 when they
        // don't. The comparison is strict, so a period with the same begin date is never returned.
        DynamicObjectCollection next = QueryServiceHelper.query("bd_period", "id", qFilter.toArray(), "begindate", 1);
        return next.isEmpty() ? 0L : next.get(0).getLong("id");
    }

    /**
     * 期间比较
     *
     * @return 按开始日期比较的结果，负数表示prePeriod在前
     */
    public static int compareTwoPeriod(DynamicObject prePeriod, DynamicObject afterPeriod) {
        return prePeriod.getDate("begindate").compareTo(afterPeriod.getDate("begindate"));
    }

    /**
     * 结账检查日志的操作标识（fcm_checklog.operationid）
     */
    public static String genCacheKey(long orgId, String app, long periodId) {
        // For example, org 100, app "lc" and period 202 give "100_lc_202".
        return orgId + "_" + app + "_" + periodId;
    }
}
