/*
 * Holds the parameters of one batch reconciliation. The org and app id sets are final and start
 * empty, and there are no setters for them, so callers fill the sets returned by the getters. Book
 * type and period are plain longs that stay 0 until set. The report test expects this model as
 * JSON with keys orgIds, appIds, bookTypeId and periodId.
 */
package kd.tmc.pec.common.model;

import java.util.HashSet;
import java.util.Set;

/**
 * @Description 批量对账参数
 */
public class ReconciliationParamModel {

    /**
     * 核算组织
     */
    private final Set<Long> orgIds = new HashSet<>();

    /**
     * 业务应用
     */
    private final Set<String> appIds = new HashSet<>();

    private long bookTypeId;

    private long periodId;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }
}
