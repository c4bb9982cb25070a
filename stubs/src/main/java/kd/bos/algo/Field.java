package kd.bos.algo;

/**
 * Stand-in of the host platform's data set field: a name and a type.
 */
public class Field {

    final String name;

    final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }
}
