// Stand-in for the integration platform's data source cache: reads t_isc_data_source.
package kd.isc.iscb.platform.core.cache.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DataSource {

    private static final DBRoute ROUTE = new DBRoute("iscb");

    private final Long id;

    private DataSource(Long id) {
        this.id = id;
    }

    public static List<DataSource> getAllByDbLink(long linkId) {
        List<DataSource> list = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("iscb.dataSource", ROUTE, "select fid from t_isc_data_source where fdblink = ?", linkId)) {
            for (Row row : ds) {
                list.add(new DataSource(row.getLong("fid")));
            }
        }
        return list;
    }

    public Long getId() {
        return id;
    }
}
