/*
 * Reads snapshot rows of one balance table from the regular snapshot table, the temporary one, or
 * both unioned, depending on the sptb parameter. It returns them newest id first, with an added
 * updatebaltime field mapped through AddUpdateBalTime. The SELECT lists fixed record columns plus
 * the table's measure columns and is filtered by a parameterized WHERE clause built from
 * BalSpRptParam. The resolved BalanceTB and the WHERE text with its bound values are cached in
 * fields, so both unioned reads share one filter. query must set rptParam before any SQL is built,
 * since getFs reads it.
 */
package kd.bos.bal.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BalSpRpt extends AbstractReportListDataPlugin {

    /**
     * Separates each column expression from its alias, giving text such as "fid id".
     */
    private static final String AS = " ";

    /**
     * Set at the start of query and read when the filter is built.
     */
    private BalSpRptParam rptParam;

    private BalanceTB balanceTb;

    /**
     * Built on first use and then reused; whereParams holds the bound values in placeholder order.
     */
    private StringBuilder whereCache;

    private List<Object> whereParams;

    @Override
    public DataSet query(ReportQueryParam report, Object param) throws Throwable {
        this.rptParam = (BalSpRptParam) report.getCustomParam().get(BalSpRptParam.class.getName());
        String sptb = rptParam.getSptb();
        DataSet spData = null;
        // "sp" reads the snapshot table and "tp" the temporary one; any other value, null
        // included, unions both.
        if ("sp".equals(sptb)) {
            spData = getSpData(false);
        } else if ("tp".equals(sptb)) {
            spData = getSpData(true);
        } else {
            spData = getSpData(false).union(getSpData(true));
        }

        // Ordering happens after the union, so rows from both tables interleave by id.
        spData = spData.orderBy(new String[] { "id DESC" });
        // The null field is added first, so the row meta handed to the mapper already contains
        // updatebaltime.
        spData = spData.addNullField("updatebaltime");
        spData = spData.map(new AddUpdateBalTime(spData.getRowMeta()));
        return spData;
    }

    private DataSet getSpData(boolean isTempData) {

        StringBuilder sql = new StringBuilder();
        // Each table read is capped at 10000 rows, so a union can return up to 20000.
        sql.append(" SELECT TOP " + 10000 + " ").append("fid").append(AS).append("id");
        sql.append(',').append("fbillid").append(AS).append("billid");
        sql.append(',').append("fbillno").append(AS).append("billno");
        sql.append(',').append("fentryseq").append(AS).append("entryseq");
        sql.append(',').append("fkeycol").append(AS).append("keycol");
        sql.append(',').append("fentryid").append(AS).append("entryid");
        sql.append(',').append("fbillname").append(AS).append("billname");
        sql.append(',').append("fstatus").append(AS).append("status");
        sql.append(',').append("fupdatetype").append(AS).append("updatetype");
        sql.append(',').append("fupdatetime").append(AS).append("updatetime");
        sql.append(',').append("fupdateruleid").append(AS).append("updaterule");

        sql.append(',').append("fcreatetime").append(AS).append("createtime");
        sql.append(',').append("fmovetime").append(AS).append("movetime");

        // Both branches emit the same trailing columns, with the regular table filling coverflag,
        // readtype, movetype and sync with empty strings, so the two result sets line up for
        // union. The sptb column records which table each row came from.
        if (isTempData) {
            sql.append(',').append("'tp'").append(AS).append("sptb");
            sql.append(',').append("fcoverflag").append(AS).append("coverflag");
            sql.append(',').append("freadtype").append(AS).append("readtype");
            sql.append(',').append("fmovetype").append(AS).append("movetype");
            sql.append(',').append("fsync").append(AS).append("sync");
        } else {
            sql.append(',').append("'sp'").append(AS).append("sptb");
            sql.append(',').append("''").append(AS).append("coverflag");
            sql.append(',').append("''").append(AS).append("readtype");
            sql.append(',').append("''").append(AS).append("movetype");
            sql.append(',').append("''").append(AS).append("sync");
        }
        BalanceTB tb = getBalanceTb();
        // Occurrence, in, out and init columns are read from snapshot-named fields. Both field and
        // alias pass through parse2SnapName, matching the field keys that getOccColumns gives the
        // decimal columns.
        Set<String> spCols = tb.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.OUT,
                BizDataType.INIT);
        Map<String, String> colFieldMap = tb.getColFieldMap();
        for (String spCol : spCols) {
            sql.append(',').append(BalanceTB.parse2SnapName(colFieldMap.get(spCol))).append(AS)
                    .append(BalanceTB.parse2SnapName(spCol));
        }
        // Cover and period columns keep their plain field names and are aliased by the column name
        // itself.
        Set<String> notSpCols = tb.getColsByDataType(BizDataType.COVER, BizDataType.PER);
        for (String notSpCol : notSpCols) {
            sql.append(',').append(colFieldMap.get(notSpCol)).append(AS).append(notSpCol);
        }
        sql.append(" FROM ")
                .append(isTempData ? tb.getTmpSnapshotTb() : tb.getSnapshotTb());
        // The WHERE text is shared by both table reads and must be built before whereParams is
        // read below.
        final StringBuilder where = getFs();
        if (where.length() != 0) {
            sql.append(" WHERE ").append(where);
        }
        return DB.queryDataSet(BalSpRpt.class.getName(), tb.getDbRoute(), sql.toString(),
                this.whereParams.toArray());
    }

    /**
     * Resolved once from the balancetb_s filter item of the query parameter rather than from
     * rptParam, so getColumns can use it even before query has run.
     */
    private BalanceTB getBalanceTb() {
        if (this.balanceTb == null) {
            ReportQueryParam report = this.getQueryParam();
            String tbName = null;
            FilterItemInfo filterItem = report.getFilter().getFilterItem("balancetb_s");
            if (filterItem.getValue() != null) {
                tbName = ((DynamicObject) filterItem.getValue()).getPkValue().toString();
            }
            // If no table is picked, the query stops with a business error instead of being built
            // with no table name.
            if (StringUtils.isBlank(tbName)) {
                throw new KDBizException(ResManager.loadKDString("请指定余额表后再查询。", "BalSpRpt_0",
                        "bos-biz-balance"));
            }
            this.balanceTb = BalanceTB.getBalanceTB(tbName);
        }
        return balanceTb;
    }

    /**
     * Each present parameter adds one "=?" condition and appends its value at once, so values stay
     * in placeholder order; appendAnd puts " AND " before every condition but the first. With
     * keycol "k" and status "A" the text is "fkeycol=? AND fstatus=?" with values [k, A].
     */
    private StringBuilder getFs() {

        if (this.whereCache == null) {
            final StringBuilder where = new StringBuilder();
            final List<Object> params = new ArrayList<>();
            boolean appendAnd = false;
            Object val = rptParam.getKeycol();
            if (val != null) {
                where.append("fkeycol").append("=?");
                params.add(val);
                appendAnd = true;
            }
            val = rptParam.getBillName();
            if (val != null) {
                if (appendAnd) {
                    where.append(" AND ");
                }
                where.append("fbillname").append("=?");
                params.add(val);
                appendAnd = true;
            }
            val = rptParam.getBillno();
            if (val != null) {
                if (appendAnd) {
                    where.append(" AND ");
                }
                where.append("fbillno").append("=?");
                params.add(val);
                appendAnd = true;
            }
            val = rptParam.getStatus();
            if (val != null) {
                if (appendAnd) {
                    where.append(" AND ");
                }
                where.append("fstatus").append("=?");
                params.add(val);
                appendAnd = true;
            }
            val = rptParam.getUpdatetype();
            if (val != null) {
                if (appendAnd) {
                    where.append(" AND ");
                }
                where.append("fupdatetype").append("=?");
                params.add(val);
                appendAnd = true;
            }
            val = rptParam.getEntryseq();
            if (val != null) {
                if (appendAnd) {
                    where.append(" AND ");
                }
                where.append("fentryseq").append("=?");
                params.add(val);
                appendAnd = true;
            }
            final BalanceTB balTb = getBalanceTb();
            // The period is filtered only for period-based tables, on the field mapped from the
            // period column.
            if (balTb.isPerBal()) {
                val = rptParam.getPeriod();
                if (val != null) {
                    if (appendAnd) {
                        where.append(" AND ");
                    }
                    where.append(balTb.getColFieldMap().get(balTb.getPeriodCol())).append("=?");
                    params.add(val);
                    appendAnd = true;
                }
            }
            List<Object> billIds = this.rptParam.getBillIds();
            // A null or empty id list adds no condition; otherwise every id is bound after the
            // earlier values.
            if (billIds != null && billIds.size() > 0) {
                if (appendAnd) {
                    where.append(" AND ");
                }
                where.append("fbillid").append(getIdsFilter(billIds));
                params.addAll(billIds);
                appendAnd = true;
            }
            List<Object> entryIds = this.rptParam.getEntryIds();
            if (entryIds != null && entryIds.size() > 0) {
                if (appendAnd) {
                    where.append(" AND ");
                }
                where.append("fentryid").append(getIdsFilter(entryIds));
                params.addAll(entryIds);
                appendAnd = true;
            }
            this.whereParams = params;
            this.whereCache = where;
        }
        return this.whereCache;

    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns)
            throws Throwable {
        // Appends the table's measure columns after the columns already in the list.
        columns.addAll(getOccColumns());
        return columns;
    }

    /**
     * Builds one placeholder per id: a single id gives " = ?", and three ids give " IN (?,?,?)".
     */
    private String getIdsFilter(Collection<Object> ids) {
        final StringBuilder idStr = new StringBuilder();
        int i = 0;
        for (Object billid : ids) {
            if (i != 0) {
                idStr.append(',');
            }
            idStr.append('?');
            i++;
        }
        if (ids.size() == 1) {
            return String.format(" = %s", idStr);
        } else {
            return String.format(" IN (%s)", idStr);
        }

    }

    /**
     * Captions come from the display names of the matching properties of the entity named after
     * the table. Occurrence, in, out and init columns become decimal columns keyed by snapshot
     * name. Cover and period columns become text columns keyed by the plain column name. These
     * keys match the aliases that getSpData selects.
     */
    private List<ReportColumn> getOccColumns() {
        BalanceTB tb = getBalanceTb();
        String name = tb.getName();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(name);
        Set<String> spCols = tb.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.OUT,
                BizDataType.INIT);
        Set<String> notSpCols = tb.getColsByDataType(BizDataType.COVER, BizDataType.PER);
        List<ReportColumn> colList = new ArrayList<>(spCols.size() + notSpCols.size());
        for (String col : spCols) {
            IDataEntityProperty pro = type.findProperty(col);
            LocaleString localeStr = new LocaleString(pro.getDisplayName().getLocaleValue());
            ReportColumn column = ReportColumnFactory.createDecimalColumn(localeStr,
                    BalanceTB.parse2SnapName(col), 10);
            colList.add(column);
            column.setNoDisplayScaleZero(true);
            column.setZeroShow(true);
        }
        for (String col : notSpCols) {
            IDataEntityProperty pro = type.findProperty(col);
            ReportColumn column = new ReportColumn();
            LocaleString localeStr = new LocaleString(pro.getDisplayName().getLocaleValue());
            column.setCaption(localeStr);
            // 查询时非快照字段以原列名为别名，因此用col作为字段名。
            column.setFieldKey(col);
            column.setFieldType("text");
            colList.add(column);
            column.setZeroShow(false);
        }
        return colList;
    }

}
