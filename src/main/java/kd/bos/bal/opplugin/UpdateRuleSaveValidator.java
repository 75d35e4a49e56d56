/*
 * Checks update-rule data before save and reports at most one error per entity, since checkOneData
 * returns the first failing message or null. The checks run in a fixed order: the rule's developer
 * must match the current developer, then the dimension rows, then the occurrence rows, then the
 * logic rows. Period-policy checks come last and apply only to period-type balance tables.
 */
package kd.bos.bal.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.isv.ISVService;

import org.apache.commons.lang3.StringUtils;

class UpdateRuleSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		/*
		 * 数据检查：
		 * 1、暂存更新规则中的字段值是否完整；
		 * 2、校验更新数据配置中的更新方式是否存在全部为“不更新”的情况。
		 */
		ExtendedDataEntity[] dataExts = this.getDataEntities();
		String msg;
		// Each entity is checked on its own, so one bad entity does not stop the others from being
		// validated.
		for (ExtendedDataEntity dataExt : dataExts) {
			msg = checkOneData(dataExt.getDataEntity());
			if (msg != null) {
				this.addErrorMessage(dataExt, msg);
			}
		}
	}

	private String checkOneData(DynamicObject data) {
		// A null stored isv also fails this equals check, so such a rule is rejected too.
		if (!ISVService.getISVInfo().getId().equals(data.getString("isv"))) {
			return ResManager.loadKDString("开发商不同，不能修改元数据。", "UpdateRuleSaveValidator_0",
					"bos-biz-balance");
		}

		DynamicObjectCollection rows = data.getDynamicObjectCollection("dimentry");
		String type = null;
		String billCol = null;
		// Type "0" rows need a source bill column and type "6" rows need an expression tag; the
		// first row that breaks either rule ends the check.
		for (DynamicObject row : rows) {
			type = row.getString("dimvaltype");
			billCol = row.getString("dimbillcol");
			String balCol = row.getString("dimbalcolname");
			// 字段值来源为：单据字段 && 来源单字段为空，提示
			if ("0".equals(type) && StringUtils.isBlank(billCol)) {
				return ResManager.loadKDString("字段{0}对应的来源单字段不能为空。", "UpdateRuleSaveValidator_1",
						"bos-biz-balance", balCol);
			}
			if ("6".equals(type) && StringUtils.isBlank(row.getString("dimexprformula_tag"))) {
				return ResManager.loadKDString("字段{0}对应的表达式不能为空。", "UpdateRuleSaveValidator_2",
						"bos-biz-balance", balCol);
			}
		}

		rows = data.getDynamicObjectCollection("occentry");
		// size starts at the row count and each type "5" row takes one off it; for 3 rows all of
		// type "5" it reaches 0 and the rule is rejected, while one type "0" row with a column
		// keeps it at 1.
		int size = rows.size();
		if (size == 0) {
			return ResManager.loadKDString("更新数据配置中至少需要配置一个数据字段。", "UpdateRuleSaveValidator_3",
					"bos-biz-balance");
		}

		for (DynamicObject row : rows) {
			type = row.getString("occvaltype");
			billCol = row.getString("occbillcol");
			// 字段值来源为：单据字段 && 来源单字段为空，提示
			if ("0".equals(type) && StringUtils.isBlank(billCol)) {
				String balCol = row.getString("occbalcolname");
				return ResManager.loadKDString("字段{0}对应的来源单字段不能为空。", "UpdateRuleSaveValidator_1",
						"bos-biz-balance", balCol);
			} else if("5".equals(type)) {
				size --;
			}
		}

		if (size == 0) {
			return ResManager.loadKDString("更新数据配置中更新方式不能都设置为“不更新”。", "UpdateRuleSaveValidator_4",
					"bos-biz-balance");
		}

		rows = data.getDynamicObjectCollection("logicentry");
		Map<String, Integer> seqInfo = new HashMap<String, Integer>(8);
		String logicCol = null;
		Integer prevSeq = null;
		Integer seq = null;
		for (DynamicObject row : rows) {
			logicCol = row.getString("logiccol");
			seq = row.getInt("seq");
			// put returns the seq already stored for the same logic column, so the second
			// occurrence reports both rows; for example, seq 2 and 5 with the same column give the
			// values 2 and 5.
			prevSeq = seqInfo.put(logicCol, seq);
			if (prevSeq != null) {
				return ResManager.loadKDString("逻辑字段不能重复配置：第{0}，{1}行之间请删除一行。",
						"UpdateRuleSaveValidator_5", "bos-biz-balance", prevSeq, seq);
			}
		}

		DynamicObject balData = data.getDynamicObject("bal");
		String balType = balData.getString("balancetype");
		// Only the balance table linked to the rule decides whether the period-policy check runs.
		if ("period".equals(balType)) {
			// 是期间类型的余额表
			String msg = checkPeriodTB(data);
			if (msg != null) {
				return msg;
			}
		}

		return null;
	}

	private String checkPeriodTB(DynamicObject data) {
		// Policy "2" needs the period, year and month fields, "1" needs the date field, "0" needs
		// year and month, and "3" needs periodqtytype "1"; a blank or any other value is rejected.
		String periodPolicyType = data.getString("periodpolicy");
		if (StringUtils.isBlank(periodPolicyType)){
			return ResManager.loadKDString("期间余额规则期间计算策略不能为空。", "UpdateRuleSaveValidator_6",
					"bos-biz-balance");
		}else if ("2".equals(periodPolicyType)){
			if (StringUtils.isBlank(data.getString("periodfield"))) {
				return ResManager.loadKDString("期间计算策略为“按源单期间字段计算”时，期间字段不能为空。",
						"UpdateRuleSaveValidator_7", "bos-biz-balance");
			}
			if (StringUtils.isBlank(data.getString("yearfield"))) {
				return ResManager.loadKDString("期间计算策略为“按源单期间字段计算”时，年字段不能为空。",
						"UpdateRuleSaveValidator_8", "bos-biz-balance");
			}
			if (StringUtils.isBlank(data.getString("monthfield"))) {
				return ResManager.loadKDString("期间计算策略为“按源单期间字段计算”时，月字段不能为空。",
						"UpdateRuleSaveValidator_9", "bos-biz-balance");
			}

		}else if ("1".equals(periodPolicyType)){
			if (StringUtils.isBlank(data.getString("bizdatefield"))) {
				return ResManager.loadKDString("期间计算策略为“按源单日期字段计算”时，日期字段不能为空。",
						"UpdateRuleSaveValidator_10", "bos-biz-balance");
			}

		}else if ("0".equals(periodPolicyType)){

			if (StringUtils.isBlank(data.getString("yearfield"))) {
				return ResManager.loadKDString("期间计算策略为“按源单期间年月字段计算”时，年字段不能为空。",
						"UpdateRuleSaveValidator_11", "bos-biz-balance");
			}
			if (StringUtils.isBlank(data.getString("monthfield"))) {
				return ResManager.loadKDString("期间计算策略为“按源单期间年月字段计算”时，月字段不能为空。",
						"UpdateRuleSaveValidator_12", "bos-biz-balance");
			}
		}else if ("3".equals(periodPolicyType)){
			String qtyType = data.getString("periodqtytype");

			if (!"1".equals(qtyType)) {
				return ResManager.loadKDString("期间计算策略为“统一记为0期”时，更新类别只能选更新期初。",
						"UpdateRuleSaveValidator_13", "bos-biz-balance");
			}
		}else {

			return ResManager.loadKDString("期间余额规则期间计算策略={0}不合法。", "UpdateRuleSaveValidator_14",
					"bos-biz-balance", periodPolicyType);
		}
		return null;
	}

}
