/*
 * Copies each row and fills its updatebaltime column with the time that IDGenner.getCreateTime
 * derives from the row's updatetime value, read as a long. The constructor retypes that column as
 * a timestamp in the given RowMeta, and the same meta is returned as the result meta.
 */
package kd.bos.bal.report;

import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.id.IDGenner;

class AddUpdateBalTime extends MapFunction {

	private static final long serialVersionUID = 1L;
	public static final String UPDATE_BAL_TIME = "updatebaltime";
	private RowMeta rowMeta;
	private int updateTimeIdx;
	private int updateBalTimeIdx;
	private IDGenner gen = new IDGenner(1, 1L);

	public AddUpdateBalTime(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		updateTimeIdx = rowMeta.getFieldIndex("updatetime", false);
		updateBalTimeIdx = rowMeta.getFieldIndex(UPDATE_BAL_TIME, false);
		gen = new IDGenner(1, 1L);
		// The meta is changed in place, so the caller's RowMeta also declares the column as a
		// timestamp.
		rowMeta.getField(updateBalTimeIdx).setDataType(DataType.TimestampType);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

	@Override
	public Object[] map(Row row) {
		Object[] data = RowUtil.toArray(row);
		Long id = row.getLong(updateTimeIdx);
		data[updateBalTimeIdx] = gen.getCreateTime(id);
		return data;
	}

}
