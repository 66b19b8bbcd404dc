// Stand-in for the host platform's "count distinct values, entry aware" marker passed to ORM.count.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable extends WithDistinctable {

    WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return new WithEntityEntryDistinctable();
    }
}
