package kd.bos.report.filter;

import kd.bos.report.ReportView;

/**
 * Stand-in of the host platform's report filter panel.
 */
public class ReportFilter {

    private final ReportView view;

    public ReportFilter(ReportView view) {
        this.view = view;
    }

    public void search() {
        view.search();
    }
}
