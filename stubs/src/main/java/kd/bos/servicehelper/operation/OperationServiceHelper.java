// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.AppConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ThreadLocals;

/**
 * Runs operations of entities, as the entity's metadata declares them ("operations": key, type,
 * plugins, actions with options). The order is the platform's: prepare properties, add
 * validators and validate (data entities with errors are left out, a fatal error or no data left
 * stops the operation), before the transaction (a plugin may cancel), then in one transaction
 * (joining the caller's): begin, the type's own effect, end; after the commit: after. Business-rule
 * actions get the events after the plugins. An exception rolls the transaction back and is thrown
 * on to the caller.
 * <p>
 * The effects by type: save saves, delete deletes, submit/audit/unaudit set the bill status field
 * ("statusField" of the operation, default "billstatus") to B/C/A and save, enable/disable set
 * the status field to the operation's "statusValue" and save, none does nothing itself.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * Runs the operation on the data of the entity with the primary keys (rows that do not exist
     * are skipped).
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
        OperateOption option) {
        List<DynamicObject> data = new ArrayList<>();
        for (Object id : ids == null ? new Object[0] : ids) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityNumber);
            if (obj != null) {
                data.add(obj);
            }
        }
        return executeOperate(operationKey, entityNumber, data.toArray(new DynamicObject[0]), option);
    }

    /**
     * Runs the operation on the given data entities of the entity (new ones are saved by a save
     * operation, as a form does).
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
        DynamicObject[] dataEntities, OperateOption option) {
        ThreadLocals.beginRequest();
        try {
            return execute(operationKey, entityNumber, dataEntities, option);
        } finally {
            ThreadLocals.endRequest();
        }
    }

    private static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        Map<String, Object> op = findOperation(entityNumber, operationKey);
        OperateOption opOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = createPlugins(op, opOption);
        OperationResult result = new OperationResult();

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }

        DynamicObject[] data = validate(operationKey, plugins, dataEntities, result);
        if (data.length == 0) {
            // nothing left to operate on: failed when validation left it so
            return merge(result, plugins);
        }

        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return merge(result, plugins);
            }
        }

        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(begin);
                }
                applyEffect(entityNumber, op, data);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.endOperationTransaction(end);
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }

        AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        return merge(result, plugins);
    }

    /** The operation of the entity's metadata with the key; refused when there is none. */
    private static Map<String, Object> findOperation(String entityNumber, String operationKey) {
        JSONArray operations = EntityMetadataCache.getMetadata(entityNumber).getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            JSONObject op = operations.getJSONObject(i);
            if (operationKey.equals(op.getString("key"))) {
                return op;
            }
        }
        throw new IllegalArgumentException("entity " + entityNumber + " has no operation " + operationKey);
    }

    /** The operation's plugins, then its business-rule actions with their options. */
    private static List<AbstractOperationServicePlugIn> createPlugins(Map<String, Object> op, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        Object pluginNames = op.get("plugins");
        if (pluginNames instanceof Collection) {
            for (Object name : (Collection<?>) pluginNames) {
                plugins.add((AbstractOperationServicePlugIn) AppConfig.newInstance(String.valueOf(name)));
            }
        }
        Object actions = op.get("actions");
        if (actions instanceof Collection) {
            for (Object item : (Collection<?>) actions) {
                Map<?, ?> action = (Map<?, ?>) item;
                AbstractOpBizRuleAction rule = (AbstractOpBizRuleAction) AppConfig.newInstance(
                    String.valueOf(action.get("class")));
                Object options = action.get("options");
                if (options instanceof Map) {
                    OperateOption ruleOption = OperateOption.create();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) options).entrySet()) {
                        ruleOption.setVariableValue(String.valueOf(e.getKey()),
                            e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                    rule.setOption(ruleOption);
                } else {
                    rule.setOption(option);
                }
                plugins.add(rule);
            }
        }
        return plugins;
    }

    /**
     * Runs the validators the plugins add; gives the data entities without errors, or none when
     * an error is fatal. The messages go to the result, which then fails.
     */
    private static DynamicObject[] validate(String operationKey, List<AbstractOperationServicePlugIn> plugins,
        DynamicObject[] dataEntities, OperationResult result) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(args);
        }
        DynamicObject[] all = dataEntities == null ? new DynamicObject[0] : dataEntities;
        ExtendedDataEntity[] extended = new ExtendedDataEntity[all.length];
        for (int i = 0; i < all.length; i++) {
            extended[i] = new ExtendedDataEntity(all[i]);
        }
        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        List<String> messages = new ArrayList<>();
        boolean fatal = false;
        for (AbstractValidator validator : args.getValidators()) {
            validator.initialize(operationKey, extended);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrors().entrySet()) {
                failed.add(e.getKey());
                messages.addAll(e.getValue());
            }
            fatal |= validator.isFatal();
        }
        if (!messages.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("\n", messages));
        }
        List<DynamicObject> passed = new ArrayList<>();
        if (!fatal) {
            for (ExtendedDataEntity ext : extended) {
                if (!failed.contains(ext)) {
                    passed.add(ext.getDataEntity());
                }
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** The operation type's own effect on the data. */
    private static void applyEffect(String entityNumber, Map<String, Object> op, DynamicObject[] data) {
        String type = String.valueOf(op.get("type"));
        Object field = op.get("statusField");
        String statusField = field == null ? "billstatus" : String.valueOf(field);
        switch (type) {
            case "save":
                SaveServiceHelper.save(data);
                break;
            case "delete":
                Object[] pks = new Object[data.length];
                for (int i = 0; i < data.length; i++) {
                    pks[i] = data[i].getPkValue();
                }
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entityNumber), pks);
                break;
            case "submit":
                setStatusAndSave(data, statusField, "B");
                break;
            case "audit":
                setStatusAndSave(data, statusField, "C");
                break;
            case "unaudit":
                setStatusAndSave(data, statusField, "A");
                break;
            case "enable":
            case "disable":
                setStatusAndSave(data, statusField, String.valueOf(op.get("statusValue")));
                break;
            case "none":
                break;
            default:
                throw new IllegalStateException("operation type " + type + " is not known");
        }
    }

    private static void setStatusAndSave(DynamicObject[] data, String statusField, String status) {
        for (DynamicObject obj : data) {
            obj.set(statusField, status);
        }
        SaveServiceHelper.save(data);
    }

    /** The message or failure a plugin put on its result goes to the operation's result. */
    private static OperationResult merge(OperationResult result, List<AbstractOperationServicePlugIn> plugins) {
        for (AbstractOperationServicePlugIn plugin : plugins) {
            OperationResult own = plugin.getOperationResult();
            if (!own.isSuccess()) {
                result.setSuccess(false);
            }
            if (own.getMessage() != null) {
                result.setMessage(result.getMessage() == null ? own.getMessage()
                    : result.getMessage() + "\n" + own.getMessage());
            }
        }
        return result;
    }
}
