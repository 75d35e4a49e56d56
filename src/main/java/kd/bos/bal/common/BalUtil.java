package kd.bos.bal.common;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDGenner;
import kd.bos.id.IDRange;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 余额通用工具类
 *
 */
public class BalUtil {

	public static boolean isMatch(String value, String... items) {
		// Null items give false. A null value matches a null item, since StringUtils.equals treats
		// two nulls as equal.
		if (items == null) {
			return false;
		}
		for (String item : items) {
			if (StringUtils.equals(value, item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the first max entries; blank or non-numeric ones are skipped.
	 */
	public static void tryParseLong(String[] values, Collection<Long> result, int max) {
		// At most max entries are read, and the parsed ones are added in order: {" 7", "a", "9"}
		// with max 3 adds 7 and 9.
		for (int i = 0; i < max && i < values.length; i++) {
			try {
				result.add(Long.parseLong(values[i].trim()));
			} catch (NumberFormatException e) {
				// not an id
			}
		}
	}

	/**
	 * The date the given number of days before now.
	 */
	public static Date getDateByDays(int days) {
		Calendar date = Calendar.getInstance();
		// A negative count gives a date after now.
		date.add(Calendar.DAY_OF_MONTH, -days);
		return date.getTime();
	}

	/**
	 * The smallest id generated at or after the given time: ids are time-ordered, so the id range
	 * of that day is searched by the creation time each id encodes.
	 */
	public static long getIdByDate(Date date) {
		IDGenner gen = new IDGenner(1, 1L);
		IDRange range = gen.getIDRangeOfDay(date);
		long low = range.getMinId();
		long high = range.getMaxId();
		// The answer stays within [low, high]. If every id of the day is before the date, the
		// search ends at the day's maximum id.
		while (low < high) {
			// low + (high - low) / 2 avoids the overflow that low + high could reach.
			long mid = low + (high - low) / 2;
			if (gen.getCreateTime(mid).before(date)) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	public static long getIdByDays(int days) {
		return getIdByDate(getDateByDays(days));
	}

	/**
	 * A select item in the "expr alias" form that SQL and data sets both take.
	 */
	public static String buildColExpr(String expr, String alias) {
		// ("sum(fqty)", "fqty") gives "sum(fqty) fqty".
		return expr + " " + alias;
	}

	/**
	 * The balance and database of each bal_occurred_dbs record that the filter selects.
	 */
	public static Set<OccDBInfo> getOccDBInfo(QFilter fs) {
		// The linked set keeps the query's order.
		Set<OccDBInfo> infos = new LinkedHashSet<>();
		for (DynamicObject data : QueryServiceHelper.query("bal_occurred_dbs", "bal,db", fs.toArray())) {
			infos.add(new OccDBInfo(data.getString("bal"), data.getString("db")));
		}
		return infos;
	}

	/**
	 * As getOccDBInfo, plus each of those balances with its own database.
	 */
	public static Set<OccDBInfo> getOccDBInfoWithBalDb(QFilter fs) {
		Set<OccDBInfo> infos = getOccDBInfo(fs);
		// Each balance is taken once, even when it occurred in several databases.
		Set<String> bals = new HashSet<>();
		for (OccDBInfo info : infos) {
			bals.add(info.balName);
		}
		for (String bal : bals) {
			infos.add(new OccDBInfo(bal, BalanceTB.getBalanceTB(bal).getDbRoute().getRouteKey()));
		}
		return infos;
	}

	/**
	 * Splits a combo value such as ",a,b," into its items; a blank value gives an empty set.
	 */
	public static Set<String> splitCombColToList(String value) {
		Set<String> items = new LinkedHashSet<>();
		if (StringUtils.isBlank(value)) {
			return items;
		}
		// ",a,b," gives [a, b], and " a , a" gives [a]; items keep the order of their first
		// appearance.
		for (String item : value.split(",")) {
			if (StringUtils.isNotBlank(item)) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/**
	 * Rules saved before value types existed carry none: a mapping of a dimension or quantity
	 * column without a value type is read as a direct mapping ("0").
	 */
	public static void handleCompatible(BalanceUpdateRuleElement rule, Collection<String> dimCols,
			Collection<String> occCols) {
		if (rule == null) {
			return;
		}
		List<BalanceFieldMapItem> items = rule.getFieldMapPolicy().getBalanceFieldMapItems();
		for (BalanceFieldMapItem item : items) {
			String col = item.getTargetField();
			// The rule is changed in place. Only blank value types on dimension or quantity target
			// columns are set; other mappings keep theirs.
			if (StringUtils.isBlank(item.getValType()) && (dimCols.contains(col) || occCols.contains(col))) {
				item.setValType("0");
			}
		}
	}
}
