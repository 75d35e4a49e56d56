// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;

/**
 * The design metadata of an update rule: the rule element with its id, number, name, developer,
 * extension and inheritance data.
 */
public class BalanceUpdateRuleMetadata extends AbstractMetadata {

    /** The key of the rule name among the locale items. */
    private static final String NAME_KEY = "name";

    private BalanceUpdateRuleElement ruleElement = new BalanceUpdateRuleElement();
    private String id;
    private String number;
    private LocaleString name = new LocaleString();
    private String bizappId;
    private String isv;
    private String devType;
    private String masterId;
    private String parentId;
    private String inheritPath;
    private int extLevel;
    private Date createDate;
    private Date modifyDate;
    private String modifierId;

    public BalanceUpdateRuleMetadata() {
        ruleElement.setName(name);
    }

    public BalanceUpdateRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(BalanceUpdateRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public int getExtLevel() {
        return extLevel;
    }

    public void setExtLevel(int extLevel) {
        this.extLevel = extLevel;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    @Override
    public String getModelType() {
        return "BalanceUpdateRuleModel";
    }

    /**
     * The translatable texts of the rule, by key: its name.
     */
    public List<Map<String, ILocaleValue<?>>> getLocaleItems() {
        Map<String, ILocaleValue<?>> items = new HashMap<>(2);
        items.put(NAME_KEY, getName());
        List<Map<String, ILocaleValue<?>>> list = new ArrayList<>(1);
        list.add(items);
        return list;
    }

    /**
     * The rule and its element keep one name object, so that a change through either is the
     * rule's name; texts only one side has are kept.
     */
    void shareName() {
        if (ruleElement == null) {
            return;
        }
        LocaleString shared = name == null ? new LocaleString() : name;
        LocaleString other = ruleElement.getName();
        if (other != null && other != shared) {
            for (Map.Entry<String, String> entry : other.entrySet()) {
                shared.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        name = shared;
        ruleElement.setName(shared);
    }
}
