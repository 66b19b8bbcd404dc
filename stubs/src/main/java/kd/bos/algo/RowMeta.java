// Stand-in for the host platform's row metadata: the lower-case column labels of a DataSet.
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
