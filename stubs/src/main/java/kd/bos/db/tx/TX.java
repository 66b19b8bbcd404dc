// Stand-in for the host platform's transactions: a JDBC transaction that DB calls on this thread use.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();
    static final ErrorCode TX_ERROR = new ErrorCode("db.error", "{0}");

    private TX() {
    }

    public static TXHandle requiresNew() {
        Connection c = DB.openConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            TXHandle.closeQuietly(c);
            throw new KDException(e, TX_ERROR, e.getMessage());
        }
        TXHandle handle = new TXHandle(c, CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /** The connection of this thread's open transaction, or null (used by DB). */
    public static Connection currentConnection() {
        TXHandle h = CURRENT.get();
        return h == null ? null : h.connection;
    }
}
