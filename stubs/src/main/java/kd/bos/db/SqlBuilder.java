// Stand-in for the host platform's SQL builder: SQL text plus its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, values == null ? Collections.emptyList() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(" 1 = 0");
            return this;
        }
        sql.append(' ').append(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        params.addAll(values);
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
