package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform's join of two data sets: an SQL join of their queries.
 */
public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final String joinType;

    private final String leftAlias = DataSet.alias();

    private final String rightAlias = DataSet.alias();

    private final List<String> conditions = new ArrayList<>();

    private final List<String> fields = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, String joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(leftAlias + "." + leftField + " = " + rightAlias + "." + rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String field : leftFields) {
            fields.add(leftAlias + "." + field);
        }
        for (String field : rightFields) {
            fields.add(rightAlias + "." + field);
        }
        return this;
    }

    public DataSet finish() {
        return new DataSet("select " + String.join(",", fields) + " from (" + left.sql + ") " + leftAlias + " "
                + joinType + " (" + right.sql + ") " + rightAlias + " on " + String.join(" and ", conditions));
    }
}
