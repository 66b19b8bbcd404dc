// Stand-in for the host platform's "count distinct values" marker passed to ORM.count.
package kd.bos.orm.query;

public class WithDistinctable {

    WithDistinctable() {
    }

    public static WithDistinctable get() {
        return new WithDistinctable();
    }
}
