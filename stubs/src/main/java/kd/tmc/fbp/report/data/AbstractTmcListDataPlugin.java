/*
 * query ignores selectedObj and delegates to query(queryParam), which returns null unless a
 * subclass overrides it.
 */
package kd.tmc.fbp.report.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Stand-in of the shared treasury library's base of report data plug-ins.
 */
public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return query(queryParam);
    }

    public DataSet query(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * 查询参数中的各过滤项，按名称取值
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        return new HashMap<>(queryParam.getFilter().getFilterItems());
    }
}
