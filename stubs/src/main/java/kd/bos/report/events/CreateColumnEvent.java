package kd.bos.report.events;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

/**
 * Stand-in of the host platform's event after the list columns are made.
 */
public class CreateColumnEvent {

    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
