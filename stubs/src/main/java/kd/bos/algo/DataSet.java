// Stand-in for the host platform's query result set: all rows read into memory at once.
package kd.bos.algo;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();
    private int next;

    /** Reads every remaining row of rs (used by DB). */
    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
        }
        rowMeta = new RowMeta(names);
        while (rs.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                values.put(names[i], read(rs.getObject(i + 1)));
            }
            rows.add(new Row(values));
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        // nothing held: the rows are in memory
    }

    private static Object read(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof Blob) {
            Blob blob = (Blob) v;
            return blob.getBytes(1, (int) blob.length());
        }
        return v;
    }
}
