/*
 * Caches balance update rules per account set in three static concurrent maps: rules keyed by
 * account ID plus rule ID, rule-ID sets keyed by account ID plus entity number, and the rule
 * version seen when each set was loaded. Bill or balance lookups go through getUpdateRuleIds,
 * which drops a set whose stored version no longer matches, reloads it from
 * BalanceUpdateRuleReader and refills the rule map. getRules then resolves the IDs against that
 * map.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class UpdateRuleCache {

    /**
     * 按实体缓存的规则ID，key:账套ID+实体标识（单据或余额表）
     */
    private static final Map<String, Set<String>> CACHE_ENTITY_RULE_IDS = new ConcurrentHashMap<>();

    /**
     * 更新规则缓存
     */
    private static final Map<String, UpdateRule> CACHE_RULE = new ConcurrentHashMap<>();

    /**
     * 按实体加载规则时的版本缓存 key:账套ID+实体标识 value:version
     */
    private static final Map<String, Long> CACHE_ENTITY_RULE_IDS_VERSION = new ConcurrentHashMap<>();

    /**
     * Keys join the account ID and the rule ID with no separator. A cached rule is returned only
     * while its bill's current rule version equals the version stored when that bill was last
     * loaded. Otherwise, including when the current version is null, the whole bill is reloaded
     * and the rule is read again from the refreshed map.
     */
    public static UpdateRule getUpdateRuleFromCache(String ruleId) {
        String acctId = CacheKeyUtil.getAcctId();
        String key = acctId + ruleId;
        UpdateRule rule = CACHE_RULE.get(key);
        if (rule != null) {
            String billName = rule.getEntityNumber();
            Long version = BalanceRuleCacheUtils.getRuleVersion(billName);
            String entityNameKey = acctId + billName;

            if (version != null && version.equals(CACHE_ENTITY_RULE_IDS_VERSION.get(entityNameKey))) {
                return rule;
            }
            getUpdateRuleByBill(billName);
            rule = CACHE_RULE.get(key);
        } else {
            //重新加载
            rule = loadSingleRule(ruleId);
            if (rule != null) {
                CACHE_RULE.put(key, rule);
            }
        }
        return rule;
    }

    public static List<UpdateRule> getUpdateRuleByBal(String balName) {
        return getUpdateRule(balName, false, null);
    }

    public static List<UpdateRule> getUpdateRuleByBal(String balName, IRuleFilter filter) {
        return getUpdateRule(balName, false, filter);
    }

    public static List<UpdateRule> getUpdateRuleByBill(String billName) {
        //按单据获取
        return getUpdateRule(billName, true, null);
    }

    public static List<UpdateRule> getUpdateRuleByBill(String billName, IRuleFilter filter) {
        //按单据获取
        return getUpdateRule(billName, true, filter);
    }

    /**
     * Keeps only the rule IDs found under both entities. For example, balance IDs {A, B} and bill
     * IDs {B, C} give rule B. No filter is applied.
     */
    public static List<UpdateRule> getUpdateRule(String balName, String billName) {
        Set<String> balMatchIds = getUpdateRuleIds(balName, false);
        Set<String> billMatchIds = getUpdateRuleIds(billName, true);
        Set<String> ids = new HashSet(4);
        for (String id : balMatchIds) {
            if (billMatchIds.contains(id)) {
                ids.add(id);
            }
        }
        return getRules(ids, null);
    }

    /**
     * A blank name yields a new empty set that is not cached. Otherwise the returned set is the
     * cached instance itself, not a copy.
     */
    private static Set<String> getUpdateRuleIds(String entityName, boolean loadByBill) {
        if (StringUtils.isBlank(entityName)) {
            return new HashSet<>();
        }
        String accId = CacheKeyUtil.getAcctId();
        String entityNameKey = accId + entityName;
        Long version = BalanceRuleCacheUtils.getRuleVersion(entityName);
        //若该租户未进行缓存，则更新存储的版本号
        if (version == null) {
            // With no current version, the value returned by updateRuleVersion becomes the stored
            // version, and the emptied set is rebuilt below.
            CACHE_ENTITY_RULE_IDS.remove(entityNameKey);
            CACHE_ENTITY_RULE_IDS_VERSION.put(entityNameKey, BalanceRuleCacheUtils.updateRuleVersion(entityName));
        }
        // 若不相等，则说明版本号发生了变化
        else if (!version.equals(CACHE_ENTITY_RULE_IDS_VERSION.get(entityNameKey))) {
            CACHE_ENTITY_RULE_IDS.remove(entityNameKey);
            CACHE_ENTITY_RULE_IDS_VERSION.put(entityNameKey, version);
        }

        Set<String> rules = CACHE_ENTITY_RULE_IDS.get(entityNameKey);
        // Even when the rule version matches, the set is rebuilt if any rule's balance table
        // version has changed. Rules whose source bill or balance entity cannot be resolved are
        // skipped and never enter the new set.
        if (rules == null || isTbVersionChanged(rules)) {
            List<BalanceUpdateRuleElement> ruleElements = loadByBill ?
                    BalanceUpdateRuleReader.loadRulesBySrcBill(entityName)
                    : BalanceUpdateRuleReader.loadRulesByBalance(entityName);
            rules = new HashSet<>(ruleElements.size());
            for (BalanceUpdateRuleElement ruleElement : ruleElements) {
                if (checkEntityExist(ruleElement)) {
                    UpdateRule rule = UpdateRule.getUpdateRule(ruleElement);
                    CACHE_RULE.put(accId + rule.getId(), rule);
                    rules.add(rule.getId());
                }
            }
            //整体替换规则ID集合
            CACHE_ENTITY_RULE_IDS.put(entityNameKey, rules);
        }
        return rules;
    }

    /**
     * Any exception from getDataEntityType counts as a missing entity. Both checks always run, so
     * the warning names each missing entity, and the rule is rejected when either one is missing.
     */
    private static boolean checkEntityExist(BalanceUpdateRuleElement ruleElement) {
        StringBuilder msg = new StringBuilder();
        String billEntity = ruleElement.getSourceEntityNumber();
        String balEntity = ruleElement.getBalanceTableNumber();
        try {
            MetadataServiceHelper.getDataEntityType(billEntity);
        } catch (Exception e) {
            msg.append("sourcebill entity: ").append(billEntity).append(" not exist");
        }
        try {
            MetadataServiceHelper.getDataEntityType(balEntity);
        } catch (Exception e) {
            if (msg.length() > 0) {
                msg.append(", ");
            }
            msg.append("balance entity: ").append(balEntity).append(" not exist");
        }
        if (msg.length() > 0) {
            BalLogUtil.saveWarn("UpdateRuleCache", "ruleNo=" + ruleElement.getNumber(), "checkEntityExist", msg.toString());
            return false;
        }
        return true;
    }

    private static UpdateRule loadSingleRule(String ruleId) {
        //加载单个规则可能未缓存，单个加载
        BalanceUpdateRuleElement rule = BalanceUpdateRuleReader.loadRules(ruleId);
        if (rule != null && checkEntityExist(rule)) {
            return UpdateRule.getUpdateRule(rule);
        }
        return null;
    }

    /**
     * Current versions are fetched once per balance number and memoized in the local map. The
     * first rule whose stored balance table version differs returns true, and an empty set returns
     * false.
     */
    private static boolean isTbVersionChanged(Set<String> ruleIds) {
        Map<String, Long> versions = new HashMap(8);
        String tb = null;
        List<UpdateRule> rules = getRules(ruleIds, null);
        for (UpdateRule rule : rules) {
            tb = rule.getBalanceNo();
            Long version = versions.get(tb);
            if (version == null) {
                version = BalanceRuleCacheUtils.getBalTBVersion(tb);

                versions.put(tb, version);
            }
            if (!rule.getBalanceTB().getVersion().equals(version)) {
                return true;
            }
        }
        return false;
    }

    private static List<UpdateRule> getUpdateRule(String entityName, boolean loadByBill, IRuleFilter filter) {
        Set<String> ids = getUpdateRuleIds(entityName, loadByBill);
        return getRules(ids, filter);
    }

    /**
     * IDs are resolved under the current account ID. A null filter keeps every rule; otherwise
     * only rules for which the filter returns true are kept. The order follows the set's iteration
     * order.
     */
    private static List<UpdateRule> getRules(Set<String> ids, IRuleFilter filter) {
        List<UpdateRule> rules = new ArrayList(ids.size());
        String accId = CacheKeyUtil.getAcctId();
        UpdateRule rule = null;
        for (String id : ids) {
            rule = CACHE_RULE.get(accId + id);
            if (filter == null || filter.filter(rule)) {
                rules.add(rule);
            }
        }
        return rules;
    }

}
