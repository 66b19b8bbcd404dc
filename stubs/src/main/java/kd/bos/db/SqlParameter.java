// Stand-in for the host platform's named SQL parameter; DB binds only its value, by position.
package kd.bos.db;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    Object getValue() {
        return value;
    }
}
