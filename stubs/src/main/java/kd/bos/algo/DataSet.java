/*
 * Each operation wraps the previous SQL text as a subquery under a fresh alias from a static
 * counter, and nothing runs until getRowMeta or iterator. All data sets share one static in-memory
 * connection, so created tables persist for the whole JVM. getRowMeta here carries lower-cased
 * column names only, with an empty type array.
 */
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host platform's data set: an SQL query over an in-memory H2 database in
 * MSSQLServer mode, so that the plug-ins' expressions run as they are written.
 */
public class DataSet {

    private static Connection connection;

    private static int count;

    final String sql;

    DataSet(String sql) {
        this.sql = sql;
    }

    /**
     * 建表并写入各行，返回该表的数据集；未给类型的列按其首个非空值取类型
     */
    public static DataSet create(String[] names, String[] types, List<Object[]> rows) {
        String table = alias();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String type = types[i];
            for (int r = 0; type == null && r < rows.size(); r++) {
                Object value = rows.get(r)[i];
                type = value instanceof Number ? "bigint" : value instanceof Date ? "timestamp"
                        : value instanceof Boolean ? "boolean" : value == null ? null : "varchar";
            }
            columns.add(names[i] + " " + (type == null ? "varchar" : type));
        }
        try {
            connection().createStatement().execute("create table " + table + "(" + String.join(",", columns) + ")");
            String marks = String.join(",", Collections.nCopies(names.length, "?"));
            try (PreparedStatement insert = connection().prepareStatement("insert into " + table + " values (" + marks + ")")) {
                for (Object[] row : rows) {
                    for (int i = 0; i < names.length; i++) {
                        insert.setObject(i + 1, row[i]);
                    }
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new DataSet("select * from " + table);
    }

    public DataSet select(String fields) {
        return new DataSet("select " + fields + " from (" + sql + ") " + alias());
    }

    public DataSet filter(String expr) {
        return new DataSet("select * from (" + sql + ") " + alias() + " where " + expr);
    }

    public DataSet orderBy(String[] fields) {
        return new DataSet("select * from (" + sql + ") " + alias() + " order by " + String.join(",", fields));
    }

    /**
     * 以本数据集为来源执行 sql：来源插在 group by 之前，没有时接在末尾
     */
    public DataSet executeSql(String sql) {
        int at = sql.toLowerCase().indexOf("group by");
        at = at < 0 ? sql.length() : at;
        return new DataSet(sql.substring(0, at) + " from (" + this.sql + ") " + alias() + " " + sql.substring(at));
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, "join");
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, "left join");
    }

    public DataSet copy() {
        return new DataSet(sql);
    }

    public RowMeta getRowMeta() {
        try (ResultSet rs = connection().createStatement().executeQuery(sql)) {
            return new RowMeta(names(rs.getMetaData()), new DataType[0]);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public Iterator<Row> iterator() {
        List<Row> rows = new ArrayList<>();
        try (ResultSet rs = connection().createStatement().executeQuery(sql)) {
            String[] names = names(rs.getMetaData());
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 0; i < names.length; i++) {
                    values.put(names[i], rs.getObject(i + 1));
                }
                rows.add(new Row(values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows.iterator();
    }

    private static String[] names(ResultSetMetaData meta) throws SQLException {
        String[] names = new String[meta.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = meta.getColumnLabel(i + 1).toLowerCase();
        }
        return names;
    }

    static String alias() {
        return "t" + (++count);
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:algo;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }
}
