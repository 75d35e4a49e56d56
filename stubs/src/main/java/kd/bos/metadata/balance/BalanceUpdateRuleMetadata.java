// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.util.Date;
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

    public List<Map<String, ILocaleValue<?>>> getLocaleItems() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
