package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in of the host platform's data set builder: collects rows and writes them into a new table.
 */
public class DataSetBuilder {

    private final RowMeta rowMeta;

    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return DataSet.create(rowMeta.getFieldNames(),
                Arrays.stream(rowMeta.dataTypes).map(r -> r.sqlType).toArray(String[]::new), rows);
    }
}
