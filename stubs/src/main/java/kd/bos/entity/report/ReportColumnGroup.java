package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform's report column group and its child columns.
 */
public class ReportColumnGroup extends AbstractReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup(String fieldKey) {
        super(fieldKey);
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
