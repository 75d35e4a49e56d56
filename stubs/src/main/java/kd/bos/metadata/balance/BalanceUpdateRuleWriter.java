// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Stores update rules.
 */
public class BalanceUpdateRuleWriter {

    /**
     * Stores the rule under its id (a new id when it has none; the number defaults to the id) with
     * its name per language, and moves the rule versions of its bill and balance model (and of the
     * ones it had before) so that the rule caches reload it. The result holds "success" (Boolean)
     * and, on failure, "message"; nothing is stored then.
     */
    public static Map<String, Object> save(BalanceUpdateRuleMetadata metadata) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            String message = prepare(metadata);
            if (message == null) {
                store(metadata);
                result.put("success", Boolean.TRUE);
                result.put("id", metadata.getId());
            } else {
                result.put("success", Boolean.FALSE);
                result.put("message", message);
            }
        } catch (RuntimeException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /** Fills the defaults; gives the reason the rule cannot be stored, or null. */
    private static String prepare(BalanceUpdateRuleMetadata metadata) {
        BalanceUpdateRuleElement element = metadata.getRuleElement();
        if (element == null) {
            return "the update rule has no rule element";
        }
        if (StringUtils.isBlank(metadata.getId())) {
            metadata.setId(String.valueOf(DB.genGlobalLongId()));
        }
        if (StringUtils.isBlank(metadata.getNumber())) {
            metadata.setNumber(metadata.getId());
        }
        element.setId(metadata.getId());
        element.setNumber(metadata.getNumber());
        metadata.shareName();
        if (StringUtils.isBlank(element.getSysStatus())) {
            element.setSysStatus("0");
        }
        if (StringUtils.isBlank(element.getCustStatus())) {
            element.setCustStatus("1");
        }
        String balance = element.getBalanceTableNumber();
        String bill = element.getSourceEntityNumber();
        if (StringUtils.isAnyBlank(balance, bill)) {
            return "update rule " + metadata.getNumber() + ": balance model and source bill are required";
        }
        for (String entity : new String[] {balance, bill}) {
            try {
                MetadataServiceHelper.getDataEntityType(entity);
            } catch (RuntimeException e) {
                return "update rule " + metadata.getNumber() + ": entity " + entity + " does not exist";
            }
        }
        BalanceRuleStore.Row sameNumber = BalanceRuleStore.findNumber(metadata.getNumber());
        if (sameNumber != null && !sameNumber.id.equals(metadata.getId())) {
            return "update rule number " + metadata.getNumber() + " is already used";
        }
        if (StringUtils.isBlank(metadata.getBizappId())) {
            metadata.setBizappId(MetadataServiceHelper.getDataEntityType(bill).getAppId());
        }
        return null;
    }

    private static void store(BalanceUpdateRuleMetadata metadata) {
        BalanceUpdateRuleElement element = metadata.getRuleElement();
        BalanceRuleStore.Row old = BalanceRuleStore.find(metadata.getId());
        Date now = new Date();
        if (metadata.getCreateDate() == null) {
            metadata.setCreateDate(old != null && old.createDate != null ? old.createDate : now);
        }
        metadata.setModifyDate(now);
        long version = (old == null ? 0 : old.version) + 1;
        element.setOriVersion(version);

        BalanceRuleStore.Row row = new BalanceRuleStore.Row();
        row.id = metadata.getId();
        row.number = metadata.getNumber();
        row.balanceNumber = element.getBalanceTableNumber();
        row.billNumber = element.getSourceEntityNumber();
        row.bizappId = metadata.getBizappId();
        row.isv = metadata.getIsv();
        row.devType = metadata.getDevType();
        row.masterId = metadata.getMasterId();
        row.parentId = metadata.getParentId();
        row.inheritPath = metadata.getInheritPath();
        row.extLevel = metadata.getExtLevel();
        row.version = version;
        row.createDate = metadata.getCreateDate();
        row.modifyDate = metadata.getModifyDate();
        row.modifierId = metadata.getModifierId();
        row.data = new BalanceUpdateRuleTemplate().serializeToJSONString(metadata, null);
        try (TXHandle tx = TX.required()) {
            try {
                BalanceRuleStore.write(row, metadata.getName().getLocaleValue(), element.getSysStatus(),
                        element.getCustStatus(), metadata.getName());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }

        Set<String> entities = new LinkedHashSet<>();
        entities.add(row.billNumber);
        entities.add(row.balanceNumber);
        if (old != null) {
            entities.add(old.billNumber);
            entities.add(old.balanceNumber);
        }
        for (String entity : entities) {
            BalanceRuleCacheUtils.updateRuleVersion(entity);
        }
    }
}
