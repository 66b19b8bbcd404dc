/*
 * Builds a chain of subscription processing nodes. Each step creates a child definition whose
 * context is derived from the current node's context, runs it at once, and returns it so the next
 * step can be chained. source, filter, targets and retryTargets go through wrap, which times the
 * step and logs failures not already logged. wrap calls definitionWrap, which creates the
 * definition and its model and hands both to endDefinition to run the node. Running a node
 * computes its input, then its output from that input, and stores both in the node's context. On
 * failure it throws to stop the chain; a node whose predecessor failed is skipped and yields null.
 */
package kd.isc.kem.core.subscribe.definition;

import com.google.common.base.Stopwatch;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.constants.LogStatus;
import kd.isc.kem.common.constants.NodeLogStatus;
import kd.isc.kem.common.exception.ExceptionUtil;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.KemAssert;
import kd.isc.kem.common.util.LogUtil;
import kd.isc.kem.core.exception.KemCoreError;
import kd.isc.kem.core.subscribe.handler.LogHandler;
import kd.isc.kem.core.subscribe.model.FilterModel;
import kd.isc.kem.core.subscribe.model.NodeLogModel;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.SourceModel;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;
import kd.isc.kem.core.subscribe.model.SubscriberContext;
import kd.isc.kem.core.subscribe.model.TargetModel;
import kd.isc.kem.core.subscribe.model.TargetRetryModel;

/**
 * 节点定义
 */
public abstract class ProcessorDefinition<Type extends ProcessorDefinition<Type, ModelType>, ModelType> extends OptionalIdentifiedDefinition<Type> {

    protected static final Log LOG = LogFactory.getLog(ProcessorDefinition.class);

    /**
     * Typed null constant used as the starting input in endDefinition, so a failure before any
     * input is built logs a null input.
     */
    protected static final JsonHashMap NULL = null;

    /**
     * Context of this node, created in the constructor from the parent's context and this node's
     * type; child definitions take it as their parent context.
     */
    private final SubscriberContext subscriberContext;

    private final NodeType nodeType;

    public ProcessorDefinition(SubscriberContext parentContext, NodeType nodeType) {
        KemAssert.notNull(parentContext, "parentContext must not be null");
        KemAssert.notNull(nodeType, "nodeType must not be null");
        // Rejects a LOG node placed directly after another LOG node, judged by the node type
        // recorded in the parent context.
        if (NodeType.LOG == nodeType && NodeType.LOG == parentContext.getNodeType()) {
            throw new KemException(KemCoreError.CoreError, new Object[]{"cannot have connected log nodes"});
        }
        this.subscriberContext = new SubscriberContext(parentContext, nodeType);
        this.nodeType = nodeType;
        LogUtil.info(LOG, super.getClass().getName() + ": " + nodeType + "：" + subscriberContext);
    }

    /**
     * 数据源节点定义
     */
    public SourceDefinition source(Function<SubscriberContext, SourceModel> function) {
        // Returns null, not a definition, when endDefinition skips the node because the previous
        // node failed.
        return wrap(() -> definitionWrap(SourceDefinition::new, function), NodeType.SOURCE);
    }

    /**
     * 数据过滤节点定义
     */
    public FilterDefinition filter(Function<SubscriberContext, FilterModel> function) {
        return wrap(() -> definitionWrap(FilterDefinition::new, function), NodeType.FILTER);
    }

    /**
     * 执行动作节点定义
     */
    public Optional<TargetDefinition> targets(Function<SubscriberContext, TargetModel> function) {
        Function<SubscriberContext, TargetDefinition> definitionFunction = TargetDefinition::new;
        // The Optional is empty when endDefinition skips the node because the previous node
        // failed.
        return Optional.ofNullable(wrap(() -> definitionWrap(definitionFunction, function),
                NodeType.TARGET));
    }
    public Optional<TargetDefinition> retryTargets(Function<SubscriberContext, TargetModel> function, TargetRetryModel model, boolean isAutoRetry) {
        // Same as targets, but the target definition also carries the retry model and the
        // auto-retry flag.
        Function<SubscriberContext, TargetDefinition> definitionFunction = it -> new TargetDefinition(it, model, isAutoRetry);
        return Optional.ofNullable(wrap(() -> definitionWrap(definitionFunction, function),
                NodeType.TARGET));
    }

    <Def extends ProcessorDefinition<Def, Model>, Model> Def definitionWrap(Function<SubscriberContext, Def> definitionFunction,
                                                                            BiFunction<SubscriberContext, Boolean, Model> modelBiFunction, boolean isRecordInput) {
        SubscriberContext parentContext = getSubscriberContext();
        // The new definition's constructor derives its own context from this node's context, so
        // the model below is built from the child's context, not this one.
        Def definition = definitionFunction.apply(parentContext);
        KemAssert.notNull(definition, "definition must not be null");
        Model model = modelBiFunction.apply(definition.getSubscriberContext(), isRecordInput);
        KemAssert.notNull(model, "model must not be null");
        return endDefinition(definition, model);
    }

    private <Def extends ProcessorDefinition<Def, Model>, Model> Def definitionWrap(Function<SubscriberContext, Def> definitionFunction,
                                                                             Function<SubscriberContext, Model> function) {
        SubscriberContext parentContext = getSubscriberContext();
        Def definition = definitionFunction.apply(parentContext);
        KemAssert.notNull(definition, "definition must not be null");
        Model model = function.apply(definition.getSubscriberContext());
        KemAssert.notNull(model, "model must not be null");
        return endDefinition(definition, model);
    }

    <Def extends ProcessorDefinition<Def, Model>, Model> Def wrap(Supplier<Def> supplier, NodeType nodeType) {
        Def result = null;
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            result = supplier.get();
        } catch (Exception e) {
            LOG.error("KEM_LOG：" + nodeType, e);
            // Failures already logged by endDefinition arrive as KemException with code
            // NOT_RECORD_LOG and are not logged twice; any other failure, such as a null
            // definition or model, is logged here with node id 0 and the elapsed time.
            if (!(e instanceof KemException) || !KemCoreError.NOT_RECORD_LOG.getCode().equals(((KemException) e).getErrorCode().getCode())) {
                NodeLogModel nodeLogModel = new NodeLogModel(getSubscribeInfo().getSubInstanceId(), 0L, nodeType, NodeLogStatus.Fail, null, null, e, true, 0, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                LogHandler.recordNodeLog(getSubscribeInfo(), nodeLogModel, false);
            }
            // Every failure leaves as a KemException with code CoreError wrapping the original, so
            // callers see one error type.
            throw new KemException(e, KemCoreError.CoreError, new Object[]{ExceptionUtil.getMessage(e)});
        }
        return result;
    }

    public SubscriberContext getSubscriberContext() {
        return subscriberContext;
    }


    protected SubscribeInfo getSubscribeInfo(){
        return getSubscriberContext().getInfo();
    }

    private <Def extends ProcessorDefinition<Def, Model>, Model> Def endDefinition(Def definition, Model model) {
        // LOG nodes are exempt from the skip check below, and a context with no incoming node
        // result is never skipped.
        SubscriberContext context = definition.getSubscriberContext();
        /*前续节点执行失败，则节点忽略*/
        if(context.getNodeType() != NodeType.LOG && context.getNodeIn() != null && !context.getNodeIn().isStatus()){
            LogHandler.updateLog(context.getInfo(), context.getInfo().getSubInstanceId(), LogStatus.Ignore, false);
            // Returning null here, not a definition, is why targets and retryTargets wrap the
            // result in Optional.
            return null;
        }
        JsonHashMap in = NULL;
        NodeOutput out = null;
        /*统计节点执行耗时*/
        Stopwatch stopwatch = Stopwatch.createStarted();
        try{
            //执行，构造输入参数出入结果
            NodeInOut<Model> inOut = definition.execute(model);
            in = inOut.getIn();
            // Input and output are stored in the context before the success check, so a failing
            // node still exposes what it produced.
            context.setInput(in);
            out = inOut.getOut();
            context.setOutput(out);

            /*节点执行异常时，抛出异常以记录节点失败日志*/
            if(!inOut.isSuccess){
                // Rethrowing the captured error sends it to the catch below, which logs it with
                // the partial input and output.
                throw inOut.error;
            }
            // Cost is recorded only on success; on failure the elapsed time goes into the node log
            // instead.
            context.setCost(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Throwable e) {
            LOG.error("KEM_LOG：" + context.getNodeType(), e);
            // The log carries this node's id and whatever input and output were built before the
            // failure; rethrowing with code NOT_RECORD_LOG tells wrap not to log it again.
            NodeLogModel nodeLogModel = new NodeLogModel(getSubscribeInfo().getSubInstanceId(), definition.getNodeId(), context.getNodeType(), NodeLogStatus.Fail, in, out, e, true, 0, stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            LogHandler.recordNodeLog(getSubscribeInfo(), nodeLogModel, false);
            /*上抛错误，终止流程*/
            throw new KemException(e, KemCoreError.NOT_RECORD_LOG, new Object[]{ExceptionUtil.getMessage(e)});
        }
        return definition;
    }


    /**
     * getInput builds the node's input from its model, and getOutput turns that input into the
     * node's result; execute calls them in that order.
     */
    abstract JsonHashMap getInput(ModelType model);

    abstract NodeOutput getOutput(JsonHashMap input, ModelType model);

    /**
     * Runs the input and output steps once, in its constructor, turning an Exception from either
     * into isSuccess false with the error kept. Output is attempted only if input succeeded, so
     * after an input failure both stay null. Throwables that are not Exceptions propagate out of
     * the constructor to endDefinition's catch.
     */
    private static class NodeInOut<Model>{
        private JsonHashMap input;
        private NodeOutput output;
        private boolean isSuccess = true;
        private Throwable error;

        NodeInOut(Supplier<JsonHashMap> in, Function<JsonHashMap, NodeOutput> out, Model model){
            try{
                this.input = in.get();
            }catch (Exception e){
                error = e;
                isSuccess = false;
            }
            try{
                if(isSuccess){
                    this.output = out.apply(this.input);
                }
            }catch (Exception e){
                error = e;
                isSuccess = false;
            }

        }

        JsonHashMap getIn(){
            return input;
        }

        NodeOutput getOut(){
            return output;
        }
    }

    /**
     * Binds the model into both steps, so NodeInOut runs getInput and then getOutput on this
     * definition.
     */
    NodeInOut<ModelType> execute(ModelType model) {
        return new NodeInOut<>(() -> this.getInput(model), input -> this.getOutput(input, model), model);
    }

    NodeType getNodeType() {
        return this.nodeType;
    }


    /**
     * The node id comes from this node's context.
     */
    @Override
    long getNodeId() {
        return this.getSubscriberContext().getNodeId();
    }
}
