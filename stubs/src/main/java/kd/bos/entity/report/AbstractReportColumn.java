package kd.bos.entity.report;

/**
 * Stand-in of the host platform's report list column, known by its field key.
 */
public abstract class AbstractReportColumn {

    private final String fieldKey;

    protected AbstractReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
