// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;

/**
 * Reads stored update rules. Design and runtime reads see the same stored rule. At runtime an
 * extension (dev type "2") stands in for its master rule: the master's id and number with the
 * extension's settings; extensions are not listed on their own.
 */
public class BalanceUpdateRuleReader {

    private static final String DEV_TYPE_EXT = "2";

    /**
     * The stored rule; an unknown id is an error.
     */
    public BalanceUpdateRuleMetadata loadMeta(String id, boolean isRuntime) {
        BalanceRuleStore.Row row = BalanceRuleStore.find(id);
        if (row == null) {
            throw new KDBizException("update rule " + id + " does not exist");
        }
        return toMetadata(row);
    }

    /**
     * With checkExt, the rule's extension when it has one.
     */
    public BalanceUpdateRuleMetadata loadMeta(String id, boolean isRuntime, boolean checkExt) {
        if (checkExt) {
            BalanceRuleStore.Row ext = BalanceRuleStore.findExtension(id);
            if (ext != null) {
                return toMetadata(ext);
            }
        }
        return loadMeta(id, isRuntime);
    }

    public boolean hadExtRules(String id) {
        return BalanceRuleStore.findExtension(id) != null;
    }

    /**
     * The runtime rule of the id, or null when there is none.
     */
    public static BalanceUpdateRuleElement loadRules(String id) {
        BalanceRuleStore.Row row = BalanceRuleStore.find(id);
        return row == null ? null : runtimeElement(row);
    }

    public static List<BalanceUpdateRuleElement> loadRulesBySrcBill(String billNumber) {
        return runtimeElements(BalanceRuleStore.findBySourceBill(billNumber));
    }

    public static List<BalanceUpdateRuleElement> loadRulesByBalance(String balanceNumber) {
        return runtimeElements(BalanceRuleStore.findByBalance(balanceNumber));
    }

    private static List<BalanceUpdateRuleElement> runtimeElements(List<BalanceRuleStore.Row> rows) {
        List<BalanceUpdateRuleElement> elements = new ArrayList<>(rows.size());
        for (BalanceRuleStore.Row row : rows) {
            if (!DEV_TYPE_EXT.equals(row.devType)) {
                elements.add(runtimeElement(row));
            }
        }
        return elements;
    }

    private static BalanceUpdateRuleElement runtimeElement(BalanceRuleStore.Row row) {
        BalanceRuleStore.Row ext = DEV_TYPE_EXT.equals(row.devType)
                ? null : BalanceRuleStore.findExtension(row.id);
        BalanceUpdateRuleElement element = toMetadata(ext == null ? row : ext).getRuleElement();
        element.setId(row.id);
        element.setNumber(row.number);
        return element;
    }

    private static BalanceUpdateRuleMetadata toMetadata(BalanceRuleStore.Row row) {
        BalanceUpdateRuleMetadata meta = (BalanceUpdateRuleMetadata) new BalanceUpdateRuleTemplate()
                .deserializeFromJSONString(row.data, null);
        meta.setId(row.id);
        meta.setNumber(row.number);
        meta.setBizappId(row.bizappId);
        meta.setIsv(row.isv);
        meta.setDevType(row.devType);
        meta.setMasterId(row.masterId);
        meta.setParentId(row.parentId);
        meta.setInheritPath(row.inheritPath);
        meta.setExtLevel(row.extLevel);
        meta.setCreateDate(row.createDate);
        meta.setModifyDate(row.modifyDate);
        meta.setModifierId(row.modifierId);
        BalanceUpdateRuleElement element = meta.getRuleElement();
        element.setId(row.id);
        element.setNumber(row.number);
        element.setOriVersion(row.version);
        return meta;
    }
}
