/*
 * Decides whether data passes a subscription's filter node by combining two checks on the incoming
 * node data: a rule script generated from the subscription's condition entries, and a free-form
 * match script. Either check counts as true when it is absent. The node output carries the AND of
 * both results together with the input, plus both script texts as extension values.
 * buildRuleScript is public and static with a preview flag, so the rule text can also be generated
 * outside a run.
 */
package kd.isc.kem.core.subscribe.definition;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.DataUtil;
import kd.isc.kem.common.util.SerializationUtils;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.script.KemConditionUtil;
import kd.isc.kem.core.script.KemScript;
import kd.isc.kem.core.script.ScriptUsageScene;
import kd.isc.kem.core.subscribe.model.FilterModel;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SubscriberContext;

/**
 * 过滤器
 */
public class FilterDefinition extends LogProcessorDefinition<FilterDefinition, FilterModel> {
    private static final Log LOG = LogFactory.getLog(FilterDefinition.class);
    public FilterDefinition(SubscriberContext parentContext) {
        super(parentContext, NodeType.FILTER);
    }

    @Override
    JsonHashMap getInput(FilterModel model) {
        // The input is the preceding node's output held in the subscriber context.
        return getSubscriberContext().getNodeIn().getOutput();
    }

    @Override
    protected NodeOutput getOutput(JsonHashMap input, FilterModel model) {
        String select = "matchscript,matchscript_tag,subcond_entry.leftbracket,subcond_entry.paraname,subcond_entry.condtype,"
                +"subcond_entry.paravalue,subcond_entry.rightbracket,subcond_entry.andor";
        // Loads only the condition entries and script fields of this subscription, from the cache.
        DynamicObject filterConfig = BusinessDataServiceHelper.loadSingleFromCache(getSubscribeInfo().getSubId(), "kem_subscribe",select);
        DynamicObjectCollection condEntry = filterConfig.getDynamicObjectCollection("subcond_entry");
        HashMap<String, Object> ctx  = null;
        String ruleScript = null;
        // Starts true, so no condition entries, or an empty generated script, lets data pass this
        // part.
        Boolean ruleResult = true;
        if (CollectionUtil.notEmpty(condEntry)) {
            // The context is built only when needed and reused by the match script below.
            ctx =  KemScript.getCtx(input, getSubscribeInfo());
            // 生成规则脚本
            ruleScript= buildRuleScript(condEntry, false,  SerializationUtils.clone(ctx));
            // isc完全使用没有生成脚本
            if(!StringUtils.isEmpty(ruleScript)) {
                LOG.info("---filter-getOutput-ruleScript--{}", ruleScript);
                try {
                    // Clones keep evaluation from changing the ctx that the match script reuses;
                    // any exception goes to KemException.throwEx with the rule text attached.
                    ruleResult = ObjectConverter.convert(KemScript.eval(ruleScript, SerializationUtils.clone(ctx)),
                            Boolean.class, false);
                }catch (Exception ex) {
                    KemException.throwEx(ex, KemCoreError.CoreError, "ruleScript: " + ruleScript);
                }
            }
        }
        Boolean scriptResult = true;
        String script = filterConfig.getString("matchscript_tag");
        // The script text comes from matchscript_tag.
        if (!StringUtils.isEmpty(script)) {
            LOG.info("---filter-getOutput-script--{}", script);
            try {
                if (ctx == null) {
                    ctx =  KemScript.getCtx(input, getSubscribeInfo());
                }
                // The copy gets the Script scene's extension functions, keeping them out of the
                // shared ctx.
                HashMap<String, Object> map = SerializationUtils.clone(ctx);
                map.putAll(ScriptUsageScene.Script.extFunctions());
                scriptResult = ObjectConverter.convert(KemScript.eval(script, map), Boolean.class, false);
            }catch (Exception ex) {
                KemException.throwEx(ex, KemCoreError.CoreError, "script: " + script);
            } finally {
                // Clears the thread's current SqlRuntime after each match-script evaluation,
                // whether it succeeded or failed.
                SqlRuntime.setCurrent(null);
            }
        }
        // Example: rule true and script false gives a false result; the input passes through
        // unchanged either way.
        NodeOutput nodeOutput = NodeOutput.of(ruleResult && scriptResult, input);
        nodeOutput.putExt("filter", ruleScript);
        nodeOutput.putExt("filterScript", script);
        return nodeOutput;
    }

    /**
     * 建立规则
     * @param condEntry
     * @param isPreview 是否预览
     * @param ctx
     * @return
     */
    public static String buildRuleScript(DynamicObjectCollection condEntry, boolean isPreview, HashMap<String, Object> ctx) {
        // Joins each row as left bracket, condition, right bracket. Example: rows with brackets
        // "(" and ")", conditions a and b, and the first row's andor "1" build "( a || b )".
        StringBuilder sb = new StringBuilder();
        int len = condEntry.size();
        for (int i = 0; i < len; i++) {
            DynamicObject filterEntry = condEntry.get(i);
            // Null rows are skipped.
            if (filterEntry != null) {
                //左括号
                sb.append(trim(filterEntry.get("leftbracket")));
                String name = trim(filterEntry.get("paraname"));
                String type = trim(filterEntry.get("condtype"));
                String value = trim(filterEntry.get("paravalue"));
                String condScript = KemConditionUtil.genScript(name, type, value, isPreview, SerializationUtils.clone(ctx));
                sb.append(' ').append(condScript).append(' ');
                sb.append(trim(filterEntry.get("rightbracket")));
                // 不是最后一行时
                if (i < len-1) {
                    // A row's andor joins it to the next row, "1" meaning OR and anything else
                    // AND; the last row's value is not used.
                    if ("1".equals(DataUtil.s(filterEntry.get("andor")))) {
                        sb.append("||");
                    } else {
                        sb.append("&&");
                    }
                }
            }
        }
        // Trimming drops the padding around the edge conditions; an empty collection yields "".
        return sb.toString().trim();
    }

    private static String trim(Object o) {
        // A null from DataUtil.s becomes "", so missing brackets or values add nothing to the
        // script.
        String s = DataUtil.s(o);
        if (s == null) {
            return "";
        }
        return s;
    }
}
