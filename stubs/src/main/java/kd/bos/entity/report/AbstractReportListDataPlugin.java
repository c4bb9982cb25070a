package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * Stand-in of the host platform's base of report data plug-ins.
 */
public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
