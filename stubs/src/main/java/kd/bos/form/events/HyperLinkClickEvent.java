package kd.bos.form.events;

/**
 * Stand-in of the host platform's event of a link cell clicked in a list.
 */
public class HyperLinkClickEvent {

    private final String fieldName;

    private final int rowIndex;

    public HyperLinkClickEvent(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
