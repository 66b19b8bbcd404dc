// Stand-in for the host's PBC flow engine: starting a flow records an instance row in t_pbc_flow_inst.
package kd.bos.pbc;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

public final class PbcFlowServiceHelper {

    private static final DBRoute ROUTE = new DBRoute("pbc");
    private static final ErrorCode FLOW_NOT_FOUND = new ErrorCode("pbc.flow.notfound", "PBC flow definition {0} not found");
    private static final ErrorCode FLOW_ERROR = new ErrorCode("pbc.flow.error", "{0}");
    private static final ObjectMapper JSON = new ObjectMapper();

    private PbcFlowServiceHelper() {
    }

    public static Map<String, Object> startFlow(long flowDefId, Map<String, Object> input) {
        String number;
        try (DataSet ds = DB.queryDataSet("pbc.startFlow", ROUTE, "select fnumber from t_pbc_flow_def where fid = ?", flowDefId)) {
            if (!ds.hasNext()) {
                throw new KDException(FLOW_NOT_FOUND, String.valueOf(flowDefId));
            }
            number = ds.next().getString("fnumber");
        }
        String inputJson;
        try {
            inputJson = JSON.writeValueAsString(input);
        } catch (JsonProcessingException e) {
            throw new KDException(e, FLOW_ERROR, e.getMessage());
        }
        long id = ID.genLongId();
        DB.execute(ROUTE, "insert into t_pbc_flow_inst (fid, fflowdefid, finput, fcreatetime) values (?, ?, ?, ?)",
                id, flowDefId, inputJson, new Date());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("flowInstanceId", id);
        result.put("flowNumber", number);
        result.put("input", input);
        return result;
    }
}
