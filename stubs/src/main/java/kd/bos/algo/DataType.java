package kd.bos.algo;

/**
 * Stand-in of the host platform's data set field types, each with its SQL type.
 */
public enum DataType {

    LongType("bigint"),

    StringType("varchar");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }
}
