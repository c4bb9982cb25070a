package kd.bos.entity.report;

/**
 * Stand-in of the host platform's report query parameter.
 */
public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
