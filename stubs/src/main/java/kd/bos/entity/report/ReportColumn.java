package kd.bos.entity.report;

/**
 * Stand-in of the host platform's report list column; a basedata column names its entity.
 */
public class ReportColumn extends AbstractReportColumn {

    private final String entityName;

    public ReportColumn(String fieldKey, String entityName) {
        super(fieldKey);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
