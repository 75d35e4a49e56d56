/*
 * Drives the edit form of a data-split task, keeping the time and ID split points in step with the
 * selected balance table and its configuration. Choosing a balance table clears the bill and
 * recomputes the points. Editing the time point recomputes them too, capping the time point at the
 * date derived from the table's configured limit day. The bill lookup only offers entities that
 * have update rules for the chosen table. The "showtask" toolbar button opens the list of subtasks
 * whose parenttask is this record's primary key.
 */
package kd.bos.bal.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.FormUtil;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Edit plugin.
 */
public class BalSpDataSplitEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Path to the balance table's id; reSetPointInfo and beforeBillSelect read it to tell whether
     * a table has been chosen.
     */
    private static final String F_BAL_ID = "bal.id";

    private static final String F_BAL = "bal";

    private static final String F_BILL = "bill";

    private static final String F_TIME_POINT = "timepoint";

    private static final String F_ID_POINT = "idpoint";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this listener, itemClick never receives the "showtask" click.
        this.addItemClickListeners("toolbarap");

        // Routes the bill field's lookup through beforeF7Select, so the list can be narrowed to
        // the chosen table's bills.
        FormUtil.addF7Listener(this, F_BILL);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the balance table and time point fields react; changes to other fields are ignored.
        switch (name) {
            case F_BAL:
                balChanged();
                break;
            case F_TIME_POINT:
                timePointChanged();
                break;
            default:
        }
    }

    private void timePointChanged() {
        reSetPointInfo();
    }

    private void balChanged() {
        // 清空单据
        this.getModel().setValue(F_BILL, null);
        // 根据策略自动设置时间分界点
        reSetPointInfo();
    }

    /**
     * 重新设置分界点信息。
     * <p>
     * 场景：余额表改变时；时间分界点改变时。
     */
    private void reSetPointInfo() {
        DynamicObject data = this.getModel().getDataEntity();
        String balId = data.getString(F_BAL_ID);
        // With no table chosen there is no configuration to read, so both split points keep their
        // current values.
        if (StringUtils.isBlank(balId)) {
            return;
        }
        BalConfig config = BalConfig.loadBalConfig(balId);
        int limitDay = config.getSpDataSplitLimitDay();
        Date limitDate = BalUtil.getDateByDays(limitDay);

        Date timePoint = data.getDate(F_TIME_POINT);
        // An empty time point defaults to the limit date.
        if (timePoint == null) {
            timePoint = limitDate;
            this.getModel().setValue(F_TIME_POINT, limitDate);
        } else if (limitDate.before(timePoint)) {
            String dayStr = DateFormatUtils.format(limitDate, "yyyy-MM-dd");
            String msg = ResManager.loadKDString("ID分界点超出了参数配置，时间分界点不能大于：{0}，已自动调整。",
                    "BalSpDataSplitEdit_0", "bos-biz-balance", dayStr);
            this.getView().showTipNotification(msg);
            timePoint = limitDate;
            this.getModel().setValue(F_TIME_POINT, limitDate);
        }
        // The ID point is always derived from the final, possibly clamped time point, so every
        // pass that gets past the blank check leaves the two consistent.
        this.getModel().setValue(F_ID_POINT, BalUtil.getIdByDate(timePoint));
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);

        String key = e.getItemKey();
        switch (key) {
            case "showtask":
                showTask();
                break;
            default:
        }
    }

    private void showTask() {
        Object pk = this.getModel().getDataEntity().getPkValue();
        // An unsaved record has a null or 0L key, so no subtask can point at it yet.
        if (pk == null || pk.equals(0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("还未发布子任务。",
                    "BalSpDataSplitEdit_1", "bos-biz-balance"));
            return;
        }

        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("bal_spdata_split_task");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ListFilterParameter param = fsp.getListFilterParameter();
        // Subtasks link to this record through their parenttask field.
        param.setFilter(new QFilter("parenttask", "=", pk));

        this.getView().showForm(fsp);
    }

    private void beforeBillSelect(BeforeF7SelectEvent evt) {
        DynamicObject data = this.getModel().getDataEntity();
        String balName = data.getString(F_BAL_ID);
        // Cancelling the lookup stops the user from picking a bill before the balance table that
        // limits the choice is known.
        if (StringUtils.isBlank(balName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择余额表实体。",
                    "BalSpDataSplitEdit_2", "bos-biz-balance"));
            evt.setCancel(true);
        } else {
            List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
            // Each update rule names a bill entity; the set drops duplicates when several rules
            // share one, and the "in" filter restricts the lookup to those entities.
            Set<String> billIds = rules.stream().map(UpdateRule::getEntityNumber)
                    .collect(Collectors.toSet());

            QFilter fs = new QFilter("id", "in", billIds);
            FormUtil.addF7Filter(evt, fs);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Only the bill field's lookup is filtered here.
        switch (name) {
            case F_BILL:
                beforeBillSelect(e);
                break;
            default:
        }
    }
}
