// Stand-in for the host platform's DB access: plain JDBC on one H2 database (system property kem.db.url).
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class DB {

    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static final String DEFAULT_URL = "jdbc:h2:mem:kem;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final ErrorCode DB_ERROR = new ErrorCode("db.error", "{0}");
    /** URLs whose database already ran the db/ddl.sql resources. */
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return query(route, sql, params, DataSet::new);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql) {
        update(route, sql);
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        update(route, sql, params);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        update(route, sql);
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSql(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : paramRows) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** A new connection to the stand-in database (used by TX); runs the DDL on first use. */
    public static Connection openConnection() {
        String url = System.getProperty("kem.db.url", DEFAULT_URL);
        try {
            Connection c = DriverManager.getConnection(url);
            if (!READY.contains(url)) {
                synchronized (READY) {
                    if (!READY.contains(url)) {
                        runDdl(c);
                        READY.add(url);
                    }
                }
            }
            return c;
        } catch (Exception e) {
            throw new KDException(e, DB_ERROR, e.getMessage());
        }
    }

    private static <T> T run(Work<T> work) {
        Connection tx = TX.currentConnection();
        Connection c = tx != null ? tx : openConnection();
        try {
            return work.run(c);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, DB_ERROR, e.getMessage());
        } finally {
            if (tx == null) {
                try {
                    c.close();
                } catch (SQLException ignored) {
                    // nothing to do for a failed close
                }
            }
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    private static Object toJdbc(Object v) {
        if (v instanceof SqlParameter) {
            v = ((SqlParameter) v).getValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof java.util.Date && !(v instanceof Timestamp || v instanceof java.sql.Date
                || v instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    private static void runDdl(Connection c) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> urls = (cl != null ? cl : DB.class.getClassLoader()).getResources("db/ddl.sql");
        while (urls.hasMoreElements()) {
            String text;
            try (InputStream in = urls.nextElement().openStream()) {
                text = readAll(in);
            }
            for (String part : text.split(";")) {
                if (!stripComments(part).isEmpty()) {
                    try (Statement st = c.createStatement()) {
                        st.execute(part);
                    }
                }
            }
        }
    }

    private static String stripComments(String sql) {
        StringBuilder sb = new StringBuilder();
        for (String line : sql.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sb.append(line.trim());
            }
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
