/*
 * Builds the right-hand side of an id condition as SQL text, either an equality for one id or an
 * IN list for several.
 */
package kd.bos.bal.common;

import java.util.Collection;

public class QFUtil {

	/**
	 * 构建QFilter条件in过滤条件字符串
	 * @param isString true = String类型，false = Integer、Long类型
	 */
	public static String getIdsFilter(Collection<? extends Object> ids,boolean isString) {
		StringBuilder idStr = new StringBuilder();
		int i = 0;
		String separator = isString ? "','" : ",";
		for (Object id : ids) {
			if (i != 0) {
				idStr.append(separator);
			}
			// 字符串值中的单引号需转义
			idStr.append(isString ? String.valueOf(id).replace("'", "''") : id);
			i++;
		}
		// Examples: ids [5] give " = 5". Ids ["a","b'c"] with isString set give " IN
		// ('a','b''c')": the separator supplies the inner quotes and the format adds the outer
		// ones.
		if (ids.size() == 1) {
			return String.format(isString ? " = '%s'" : " = %s", idStr);
		}
		return String.format(isString ? " IN ('%s')" : " IN (%s)", idStr);
	}
	/**
	 * 构建QFilter条件in过滤条件字符串,Integer、Long类型
	 */
	public static String getIdsFilter(Collection<? extends Object> ids) {
		return getIdsFilter(ids, false);
	}

}
