package kd.bos.algo;

import java.util.Arrays;

/**
 * Stand-in of the host platform's row meta: the field names and types of a data set.
 */
public class RowMeta {

    private final String[] fieldNames;

    final DataType[] dataTypes;

    public RowMeta(Field[] fields) {
        this(Arrays.stream(fields).map(r -> r.name).toArray(String[]::new),
                Arrays.stream(fields).map(r -> r.dataType).toArray(DataType[]::new));
    }

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames;
        this.dataTypes = dataTypes;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }
}
