// Stand-in for the host platform's transaction handle: close commits, or rolls back after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    final Connection connection;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, TX.TX_ERROR, e.getMessage());
        } finally {
            closeQuietly(connection);
            if (outer == null) {
                TX.CURRENT.remove();
            } else {
                TX.CURRENT.set(outer);
            }
        }
    }

    static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException ignored) {
            // nothing to do for a failed close
        }
    }
}
