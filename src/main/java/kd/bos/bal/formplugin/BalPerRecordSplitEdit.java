/*
 * Form for archiving balances by period, where a period is an int equal to year times 100 plus the
 * period number. New records default to the first period of the previous year, and a successful
 * saveandrun refreshes the view. Changing either the balance or the period snaps the period to the
 * first period of its year when the balance has year-in or year-out columns.
 */
package kd.bos.bal.formplugin;

import java.time.Year;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;

import org.apache.commons.lang3.StringUtils;

public class BalPerRecordSplitEdit extends AbstractBillPlugIn {
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("saveandrun".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			// 刷新界面
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 默认上一年第一期
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("period", this.getDefPeriod());
	}

	private int getDefPeriod() {
		// If the current year is Y, this yields (Y-1)*100+1, the first period of the prior year.
		return (Year.now().getValue() - 1) * 100 + 1;
	}
	
	/**
	 * 当期间或余额表变更时，如果余额表带年收发字段则只能按年第一期来归档
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();

		switch (name) {
		case "period":
			this.periodChanged(e);
			break;
		case "bal":
			this.balChanged(e);
			break;
		default:
			break;
		}
	}
	
	private void balChanged(final PropertyChangedArgs e) {
		this.checkAndReSetPeriod();
	}

	private void periodChanged(final PropertyChangedArgs e) {
		this.checkAndReSetPeriod();	
	}

	private void checkAndReSetPeriod() {
		final String balName = this.getModel().getDataEntity().getString("bal.id");
		if (StringUtils.isBlank(balName)) {
			return;
		}

		int period = this.getModel().getDataEntity().getInt("period");
		final BalanceTB bal = BalanceTB.getBalanceTB(balName);
		// A balance with no year-in or year-out column accepts any period.
		if (bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT).isEmpty()) {
			return;
		}
		
		// Integer division keeps the year part, so a period of 123456 becomes 123401, and a tip
		// explains the change.
		if (period % 100 != 1) {
			period = (period / 100) * 100 + 1;
			final String msg = ResManager.loadKDString("带年收发字段的余额表，只能按年第一期设置归档期间。", "BAL-E-0003", "bos-biz-balance");
			this.getView().showTipNotification(msg);
			// If this raises propertyChanged, the rechecked value already ends in 01, so no
			// further reset follows.
			this.getModel().setValue("period", period);
		}
	}
}
