/*
 * Loads source-bill rows and the rule's earlier snapshot rows for balance update rules, and builds
 * hashed keys over key columns. It also runs the transaction bookkeeping around balance updates.
 * getData and queryOldSpData feed getData4Check, which full-joins them on bill and entry ids.
 * handleTxMsg splits a message's transaction ids into those still present in a transaction table
 * and those that are not, then hands each group to SpDataHandle4Async. pollingAllTxs pages through
 * T_BAL_UPDATING and finds expired transactions whose ids no longer exist in any transaction
 * table. It then publishes them through MQ or a remote service call. Per-thread transaction lists
 * and the update-lock table are handled separately.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ThreadLocals;

import org.apache.commons.lang3.StringUtils;

/**
 * Package-private static helpers. The only mutable state is the per-thread transaction map; every
 * other method works on its arguments and the database.
 */
class BalEngineUtil {

    static final String IDS_MOVE = "ids_move";
    static final String IDS_DEL = "ids_del";

    private static final String AS = " AS ";
    private static final String EQ = "=?";
    /**
     * Used both to format a Date and as the to_date pattern in addFields, so the formatted text
     * and its parse pattern always match.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Builds positional parameters in paramCols order, reading quantity columns as BigDecimal and
     * all other columns as raw values. The result is null when no quantity column is nonzero,
     * which includes the case where paramCols holds no quantity column at all. Example: paramCols
     * [org, qty1], qtyCols {qty1}, qty1 = 0.00 gives null; qty1 = 2 gives [org value, 2].
     */
    static Object[] parseQtyParam(Row row, List<String> paramCols, Set<String> qtyCols) {
        Object[] params = new Object[paramCols.size()];
        boolean allZero = true;
        for (int i = 0, len = params.length; i < len; i++) {
            String col = paramCols.get(i);
            if (qtyCols.contains(col)) {
                BigDecimal qty = row.getBigDecimal(col);
                // compareTo ignores scale, so 0.00 still counts as zero. Once one nonzero quantity
                // is found, the check stops running for later columns.
                if (allZero && qty.compareTo(BigDecimal.ZERO) != 0) {
                    allZero = false;
                }
                params[i] = qty;
            } else {
                params[i] = row.get(col);
            }
        }
        return allZero ? null : params;
    }

    /**
     * 判断对象是否为数据库默认值：null、空白字符串或0
     *
     * @param value
     * @return true:默认值
     */
    static boolean isDbDefaultValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value.getClass() == String.class) {
            // String类型做空白过滤
            return StringUtils.isBlank((String) value);
        }
        // compareTo rather than equals, so 0, 0.0 and 0.000 all count as default regardless of
        // scale.
        if (value.getClass() == BigDecimal.class) {
            BigDecimal val = (BigDecimal) value;
            return val.compareTo(BigDecimal.ZERO) == 0;
        }
        // Other types are compared by their text, so an Integer or Long 0 is a default. A Double
        // 0.0 prints as "0.0" and is not.
        return value.toString().equals("0");
    }

    /**
     * Bill rows are read with the update-range filter applied. Because the join is a full join, an
     * entry that exists only in the bill data or only in the snapshot still yields a row, with the
     * other side's columns empty.
     */
    static DataSet getData4Check(UpdateRule rule, Set<Object> billIds, boolean distinctEntry) {
        DataSet data = getData(rule, billIds, null, true);
        DataSet oldSpData = queryOldSpData(rule, billIds, null);
        BalanceTB bal = rule.getBalanceTB();
        JoinDataSet joinData = data.fullJoin(oldSpData).on("billid", bal.toOldSpCol("billid"))
                .on("entryid", bal.toOldSpCol("entryid"));
        // Every field from both sides is kept. The snapshot side's columns were already aliased
        // through toOldSpCol in queryOldSpData, which keeps them apart from bill columns with the
        // same base names.
        data = joinData.select(data.getRowMeta().getFieldNames(), oldSpData.getRowMeta().getFieldNames()).finish();
        if (distinctEntry) {
            data = distinctEntryId(data, "entryid", bal.toOldSpCol("entryid"));
        }
        return data;
    }

    /**
     * The filter is built from bill ids, the optional check-range filter, an optional entry-id
     * restriction and the rule's own filter. The rows then pass through addFields and
     * transformData, so callers receive rows shaped for the balance table rather than raw bill
     * columns.
     */
    static DataSet getData(UpdateRule rule, Set<Object> billIds, Set<Object> entryIds, boolean enableUpdatedFs) {
        QFilter fs = new QFilter("id", "in", billIds);
        if (enableUpdatedFs) {
            QFilter ruleUpdatedFs = getRuleUpdatedFs(rule);
            if (ruleUpdatedFs != null) {
                fs.and(ruleUpdatedFs);
            }
        }
        // Entry ids only narrow the query when the rule reads an entry. For header-level rules
        // they are ignored.
        if ((entryIds != null) && (rule.getEntryName() != null)) {
            fs.and(rule.getEntryPkName(), "in", entryIds);
        }
        QFilter ruleFilter = rule.getFilter();
        if (ruleFilter != null) {
            fs.and(ruleFilter);
        }
        String selectCols = getBillCols4Select(rule);
        ORM orm = ORM.create();
        String entryName = rule.getEntryName();
        if (entryName != null) {
            // Forces an inner join for the entry path and each of its parents, so bills without
            // matching entry rows are not returned. Example: entryName "a.b" makes "a" and "a.b"
            // inner, while any other join keeps the default.
            orm.hint().setJoinHinter(name -> {
                if (entryName.equals(name) || entryName.startsWith(name + ".")) {
                    return ORMHint.JoinHint.INNER;
                }
                return ORMHint.JoinHint.DEFAULT;
            });
        }
        DataSet srcData = orm.queryDataSet("BalanceUtil.getSrcData", rule.getEntityNumber(), selectCols, fs.toArray(), null);
        srcData = addFields(srcData, rule);
        return transformData(rule, srcData);
    }

    /**
     * Reads the check/repair setting for this rule. A missing setting falls back to a billstatus
     * filter. Any hasfilter value other than A, B or C, including null, ends in the exception
     * below.
     */
    static QFilter getRuleUpdatedFs(UpdateRule rule) {
        /* 获取检查单据范围 */
        QFilter fs = new QFilter("ruleentry.rule", "=", rule.getId());
        DynamicObject data = QueryServiceHelper.queryOne("bal_check_repair_setting", "ruleentry.rule.sourceentitynumber.number,ruleentry.hasfilter,ruleentry.billfs_tag", fs.toArray());
        // 未配置：默认取已审核单据
        if (data == null) {
            return new QFilter("billstatus", "=", "C");
        }
        String filter = data.getString("ruleentry.hasfilter");
        // 自定义过滤条件
        if ("A".equals(filter)) {
            String billName = data.getString("ruleentry.rule.sourceentitynumber.number");
            String fsStr = data.getString("ruleentry.billfs_tag");
            // The stored condition is JSON. It is rebuilt into a QFilter against the metadata of
            // the rule's source entity.
            CRCondition condition = SerializationUtils.fromJsonString(fsStr, CRCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billName), condition.getFilterCondition());
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
        // 无过滤条件
        if ("B".equals(filter)) {
            return null;
        }
        // 审核已确认过滤条件
        if ("C".equals(filter)) {
            return new QFilter("billstatus", "=", "C");
        }
        throw new KDBizException("CheckRepairUtil.getRuleUpdatedFs error : hasfilter=" + filter);
    }

    /**
     * Each plugin may add transforms. They run in collection order, each taking the previous
     * output. Missing columns are added only after that, followed by the SpDataMapFunc mapping.
     * The quantity-limit mapping is applied only outside the production environment.
     */
    private static DataSet transformData(UpdateRule rule, DataSet srcData) {
        BalanceTB bal = rule.getBalanceTB();
        List<IDataTransform> transCollector = new ArrayList<>();
        List<IBalanceUpdatePlugin> ps = getTbPlugin(bal);
        for (IBalanceUpdatePlugin plugin : ps) {
            plugin.addTransform(transCollector, rule);
        }
        for (IDataTransform transform : transCollector) {
            BalLogUtil.info("IDataTransform :" + transform.getClass().getName());
            srcData = transform.doTransform(srcData);
        }
        srcData = addCols(rule, srcData);
        srcData = srcData.map(new SpDataMapFunc(srcData.getRowMeta(), rule));
        if (!EnvTypeHelper.isProductEnv()) {
            srcData = srcData.map(new QtyLimitFunc(srcData.getRowMeta(), rule.getOccCol4Update()));
        }
        return srcData;
    }

    /**
     * 补充可能缺少的字段
     */
    private static DataSet addCols(UpdateRule rule, DataSet srcData) {
        BalanceTB balanceTB = rule.getBalanceTB();
        List<String> names = new ArrayList<>(8);
        List<String> exprs = new ArrayList<>(8);
        // 补充规则未更新的数量字段，取值为0
        Set<String> balQtyCols = getBalQtyCols(balanceTB);
        Set<String> qtyCols = rule.getOccCol4Update();
        for (String occCol : balQtyCols) {
            if (!qtyCols.contains(occCol)) {
                names.add(occCol);
                exprs.add("0.0");
            }
        }

        // 补充覆盖字段
        Map<String, DataType> coverColType = balanceTB.getCoverColType();
        Set<String> coverCols = rule.getCoverCol4Update();
        for (Map.Entry<String, DataType> entry : coverColType.entrySet()) {
            String col = entry.getKey();
            if (!coverCols.contains(col)) {
                names.add(col);
                // Cover columns the rule does not update get a literal chosen by their data type,
                // as mapped in getDefValExprs.
                exprs.add(getDefValExprs(entry.getValue()));
            }
        }
        // 补充期间字段
        if (balanceTB.isPerBal()) {
            names.add(balanceTB.getPeriodCol());
            exprs.add("0");
        }
        // addFields is called only when something is missing, so a rule that already supplies
        // every column returns srcData unchanged.
        if (!names.isEmpty()) {
            srcData = srcData.addFields(exprs.toArray(new String[0]), names.toArray(new String[0]));
        }
        return srcData;
    }

    /**
     * Quantity columns are those of the OCC, IN, INIT and OUT data types. The same set drives
     * zero-filling in addCols and the negated snapshot read in queryOldSpData.
     */
    static Set<String> getBalQtyCols(BalanceTB balanceTB) {
        return balanceTB.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
    }

    /**
     * Numeric types get 0, string and boolean types get an empty string literal, and every other
     * type gets null.
     */
    private static String getDefValExprs(DataType value) {
        if (value instanceof NumericType) {
            return "0";
        }
        if (value instanceof StringType) {
            return "''";
        }
        if (value instanceof BooleanType) {
            return "''";
        }
        return "null";
    }

    /**
     * Reads the snapshot rows this rule wrote for the given bills with fstatus A. Every column is
     * aliased through toOldSpCol. With entryIds, the same restriction as in getData applies only
     * when the rule reads an entry.
     */
    static DataSet queryOldSpData(UpdateRule rule, Set<Object> billIds, Set<Object> entryIds) {
        BalanceTB balanceTB = rule.getBalanceTB();
        Set<String> qtyCols = getBalQtyCols(balanceTB);
        Set<String> otherCols = balanceTB.getColsByDataType(BizDataType.COVER, BizDataType.PER);
        int size = qtyCols.size() + otherCols.size() + 5;
        List<String> colExprs = new ArrayList<>(size);
        colExprs.add(buildColExpr("fid", balanceTB.toOldSpCol("id")));
        colExprs.add(buildColExpr("fkeycol", balanceTB.toOldSpCol("keycol")));
        colExprs.add(buildColExpr("fbillno", balanceTB.toOldSpCol("billno")));
        colExprs.add(buildColExpr("fbillid", balanceTB.toOldSpCol("billid")));
        colExprs.add(buildColExpr("fentryid", balanceTB.toOldSpCol("entryid")));
        colExprs.add(buildColExpr("fentryseq", balanceTB.toOldSpCol("entryseq")));
        Map<String, String> colFieldMap = balanceTB.getColFieldMap();
        List<String> qtyColsAs = new ArrayList<>(qtyCols.size());
        for (String qtyCol : qtyCols) {
            String colAs = balanceTB.toOldSpCol(qtyCol);
            qtyColsAs.add(colAs);
            // Quantities come back negated, e.g. a stored 5 is read as -5.
            colExprs.add(buildColExpr("0-" + BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), colAs));
        }
        for (String otherCol : otherCols) {
            colExprs.add(buildColExpr(colFieldMap.get(otherCol), balanceTB.toOldSpCol(otherCol)));
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append(" SELECT ").append(String.join(",", colExprs))
                .append(" FROM ").append(balanceTB.getSnapshotTb());
        /* 快照表中通过单据id过滤 */
        sql.append(" WHERE ").appendIn("fbillid", billIds.toArray());
        sql.append(" AND ").append("fstatus=?", "A");
        sql.append(" AND ").append("fupdateruleid=?", rule.getId());
        if ((entryIds != null) && (rule.getEntryName() != null)) {
            sql.append(" AND ").appendIn("fentryid", entryIds.toArray());
        }
        DataSet oldSpData = DB.queryDataSet("BalUpdate.queryOldSpData", balanceTB.getDbRoute(), sql);
        // The null-handling mapper receives only the aliased quantity columns, not the cover or
        // period columns.
        return oldSpData.map(new HandleNullMapFunc(oldSpData.getRowMeta(), qtyColsAs));
    }

    private static String buildColExpr(String name, String asName) {
        return BalUtil.buildColExpr(name, asName);
    }

    /**
     * Evaluates every expression before failing, collecting both null results and thrown errors. A
     * rule with two broken fields therefore reports both in one KDBizException. Catching Throwable
     * means errors as well as exceptions end up in that message.
     */
    private static Map<String, Object> getExprVals(Map<String, Expr> colExpr, UpdateRule rule) {
        Map<String, Object> values = new HashMap<>(colExpr.size());
        List<String> msgs = new ArrayList<>(colExpr.size());
        for (Map.Entry<String, Expr> entry : colExpr.entrySet()) {
            try {
                Object val = FormulaEngine.execExcelFormula(entry.getValue());
                if (val == null) {
                    // A null result fails the rule with the other expression errors.
                    msgs.add(ResManager.loadKDString("字段{0}：计算后不能为NULL。",
                            "BalEngineUtil_0", "bos-biz-balance", entry.getKey()));
                    continue;
                } else {
                    values.put(entry.getKey(), val);
                }
            } catch (Throwable e) {
                String msg = ResManager.loadKDString("字段{0}：{1}。",
                        "BalEngineUtil_1", "bos-biz-balance", entry.getKey(), e.getMessage());
                msgs.add(msg);
                BalLogUtil.error(msg, e);
            }
        }
        if (!msgs.isEmpty()) {
            String no = rule.getRuleNo();
            String fieldMsgs = StringUtils.join(msgs, ",");
            // 规则{0}运行时，表达式计算失败：{1}。
            String msg = ResManager.loadKDString("规则{0}运行时，表达式计算失败：{1}。", "BalEngineUtil_2", "bos-biz-balance", no, fieldMsgs);
            throw new KDBizException(msg);
        }

        return values;
    }

    /**
     * Adds constant columns. billno becomes '-' when the rule has no source number column, and
     * entryseq becomes 0 for header-level rules; these fill the aliases that getBillCols4Select
     * leaves out. Expression results are evaluated once per call and added as literal expressions,
     * the same value on every row.
     */
    private static DataSet addFields(DataSet srcData, UpdateRule rule) {
        Map<String, Expr> colExpr = rule.getColExpr();
        List<String> names = new ArrayList<>(colExpr.size() + 2);
        List<String> vals = new ArrayList<>(colExpr.size() + 2);
        if (StringUtils.isBlank(rule.getSrcNumberCol())) {
            vals.add("'-'");
            names.add("billno");
        }
        if (rule.getEntryName() == null) {
            vals.add("0");
            names.add("entryseq");
        }
        if (!colExpr.isEmpty()) {
            // 解析表达式的具体值
            Map<String, Object> exprVals = getExprVals(colExpr, rule);
            // Created lazily and kept local, because SimpleDateFormat is not thread-safe and is
            // only needed when a Date value appears.
            SimpleDateFormat dateFormat = null;
            for (Map.Entry<String, Object> entry : exprVals.entrySet()) {
                names.add(entry.getKey());
                Object val = entry.getValue();
                if (val == null) {
                    vals.add(null);
                } else if (val instanceof String) {
                    vals.add("'" + val + "'");
                } else if (val instanceof Date) {
                    if (dateFormat == null) {
                        dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
                    }
                    vals.add("to_date('" + dateFormat.format((Date) val) + "','" + DATE_FORMAT_PATTERN + "')");
                } else {
                    vals.add(String.valueOf(val));
                }
            }
        }
        if (!names.isEmpty()) {
            srcData = srcData.addFields(vals.toArray(new String[0]), names.toArray(new String[0]));
        }
        return srcData;
    }

    /**
     * Appends ",<full source name> AS <target>" for each entry. Example: {qty -> f1} with full
     * name entry.f1 yields ",entry.f1 AS qty". The leading comma relies on getBillCols4Select
     * having already written the first column.
     */
    private static void appendCols(StringBuilder srcSelectCols, Map<String, String> targetSrcCol,
                                   Map<String, String> srcColFullNameMap) {
        for (Map.Entry<String, String> col : targetSrcCol.entrySet()) {
            srcSelectCols.append(',').append(srcColFullNameMap.get(col.getValue()))
                    .append(AS).append(col.getKey());
        }
    }

    /**
     * billid and entryid are always selected first, and they are the join keys that getData4Check
     * uses against the snapshot.
     */
    private static String getBillCols4Select(UpdateRule rule) {
        StringBuilder srcSelectCols = new StringBuilder();
        Map<String, String> targetSrcColMap = rule.getTargetSrcColMap();
        Map<String, String> srcColFullNameMap = rule.getSrcColFullNameMap();
        srcSelectCols.append("id").append(AS).append("billid");
        srcSelectCols.append(',').append(rule.getEntryPkName()).append(AS)
                .append("entryid");
        appendCols(srcSelectCols, targetSrcColMap, srcColFullNameMap);
        appendCols(srcSelectCols, rule.getPeriodColMap(), srcColFullNameMap);
        appendCols(srcSelectCols, rule.getLogicColMap(), srcColFullNameMap);
        // When no source number column is set, billno is added as a constant in addFields instead.
        if (StringUtils.isNotBlank(rule.getSrcNumberCol())) {
            srcSelectCols.append(',').append(rule.getSrcNumberCol()).append(AS)
                    .append("billno");
        }
        // Header-level rules get entryseq 0 from addFields instead of reading a seq field.
        if (rule.getEntryName() != null) {
            srcSelectCols.append(',').append(rule.getEntryName()).append(".seq").append(AS)
                    .append("entryseq");
        }
        return srcSelectCols.toString();
    }

    /**
     * Positional values in cols order. A key missing from param leaves null in that position.
     */
    static Object[] parseParams(Map<String, Object> param, List<String> cols) {
        Object[] params = new Object[cols.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = param.get(cols.get(i));
        }
        return params;
    }

    /**
     * The key text is "col:value," for each column whose value is not a database default, taken in
     * keyCols order, then hashed. Example: keyCols [org, mat] with org = 1 and mat = null hashes
     * "org:1,". A null, blank or zero value is therefore treated the same as leaving the column
     * out. The values map holds only the included columns.
     */
    static Key calKey(Row row, List<String> keyCols) {
        Map<String, Object> values = new HashMap<>(keyCols.size());
        StringBuilder sb = new StringBuilder();
        for (String keyCol : keyCols) {
            Object value = row.get(keyCol);
            if (!isDbDefaultValue(value)) {
                sb.append(keyCol).append(':').append(value).append(',');
                values.put(keyCol, value);
            }
        }
        return new Key(getKeyStr(sb.toString()), values);
    }

    /**
     * Builds the same text as calKey without the values map. The two loops must stay identical, or
     * the two methods would give different hashes for one row.
     */
    static String calKeyStr(Row row, List<String> keyCols) {
        StringBuilder sb = new StringBuilder();
        for (String keyCol : keyCols) {
            Object value = row.get(keyCol);
            if (!isDbDefaultValue(value)) {
                sb.append(keyCol).append(':').append(value).append(',');
            }
        }
        return getKeyStr(sb.toString());
    }

    static String getKeyStr(String message) {
        return getSHA256Base64Str(message);
    }

    /**
     * Returns the Base64 form of the 32-byte SHA-256 digest, always 44 characters.
     */
    private static String getSHA256Base64Str(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // Java SE requires SHA-256 support, so this branch is reached only on a nonconforming
            // runtime.
            throw new KDBizException(String.format("BalanceUtil:[%s] args:[%s]", e.getMessage(), str));
        }
    }

    /**
     * Always throws. allAsync picks which list page the message names. For bill entity types the
     * message also lists the bill numbers of the context's bill ids.
     */
    static void throwUpdatingMsg(UpdateCtx ctx, boolean allAsync) {
        MainEntityType billType = ctx.getBillType();
        String listPage = allAsync
                ? ResManager.loadKDString("待更新单据", "BalEngineUtil_3", "bos-biz-balance")
                : ResManager.loadKDString("更新中单据", "BalEngineUtil_4", "bos-biz-balance");
        String msg;
        if (billType instanceof IBillEntityType) {
            String nos = StringUtils.join(getBillNos(billType, ctx.getBillIds()), ",");
            msg = ResManager.loadKDString("余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看{0}列表，单据：{1}。",
                    "BalEngineUtil_5", "bos-biz-balance", listPage, nos);
        } else {
            msg = ResManager.loadKDString("操作数据中还有余额更新业务暂未异步处理完毕，请几分钟后再重试，详情可查看{0}列表。",
                    "BalEngineUtil_6", "bos-biz-balance", listPage);
        }
        throw new KDBizException(msg);
    }

    /**
     * The lookup runs with TX.notSupported, so it does not join the caller's transaction. When the
     * entity has no bill number field, the raw ids are returned as the "numbers".
     */
    private static Collection<Object> getBillNos(MainEntityType billType, Set<Object> billIds) {
        String billNo = ((IBillEntityType) billType).getBillNo();
        if (StringUtils.isNotBlank(billNo)) {
            List<Object> nos = new ArrayList<>(billIds.size());
            try (TXHandle tx = TX.notSupported("BalUtil.getBillNos")) {
                DynamicObjectCollection datas = QueryServiceHelper.query(billType.getName(), billNo, new QFilter("id", "in", billIds).toArray());
                for (DynamicObject data : datas) {
                    nos.add(data.getString(billNo));
                }
            }
            return nos;
        } else {
            return billIds;
        }
    }

    /**
     * Wraps the single id in a TreeSet. The only difference from syncRollbackBal is the false flag
     * passed to SpDataHandle4Sync.
     */
    static void syncUpdateBal(BalanceTB bal, long txId) {
        TreeSet<Long> txs = new TreeSet<>();
        txs.add(txId);
        new SpDataHandle4Sync(bal, txs, false).moveAndUpdate();
    }

    static void syncRollbackBal(BalanceTB bal, TreeSet<Long> txIds) {
        new SpDataHandle4Sync(bal, txIds, true).moveAndUpdate();
    }

    /**
     * Ids found in the occurrence or balance transaction tables go to validTx and all others to
     * invalidTx. allTxs is a copy, so removeAll does not change txMsg.txs.
     */
    private static void groupTxs(TxMsg txMsg, TreeSet<Long> validTx, TreeSet<Long> invalidTx) {
        Set<Long> allTxs = new HashSet<>(txMsg.txs);
        String txFs = QFUtil.getIdsFilter(allTxs);
        TreeSet<Long> txs = queryTxs4Check(txMsg.bal, txMsg.billDB, txFs);
        validTx.addAll(txs);
        allTxs.removeAll(txs);
        invalidTx.addAll(allTxs);
    }

    /**
     * Valid transactions run with the flag true. If the first run reports hasError, they are run
     * once more with a fresh handle, and the second result is not checked again. Invalid ones run
     * with the flag false unless the message asks to skip them.
     */
    static void handleTxMsg(TxMsg txMsg) {
        BalLogUtil.info("BalEngineUtil.handleTxMsg start");
        if (txMsg.txs.isEmpty()) {
            return;
        }
        TreeSet<Long> validTx = new TreeSet<>();
        TreeSet<Long> invalidTx = new TreeSet<>();
        groupTxs(txMsg, validTx, invalidTx);
        // 合法的事务
        if (!validTx.isEmpty()) {
            SpDataHandle4Async handle = new SpDataHandle4Async(txMsg.billDB, txMsg.bal, validTx, true);
            handle.moveAndUpdate();
            if (handle.hasError) {
                BalLogUtil.info("SpDataHandle4Async result: hasError = true");
                // 处理出错时重试一次
                handle = new SpDataHandle4Async(txMsg.billDB, txMsg.bal, validTx, true);
                handle.moveAndUpdate();
            }
        }
        // 非法事务-业务回滚的情况
        if (!txMsg.isSkipInvalidTxs() && !invalidTx.isEmpty()) {
            new SpDataHandle4Async(txMsg.billDB, txMsg.bal, invalidTx, false).moveAndUpdate();
        }
    }

    // 清除校验中事务
    static void clearUpdating(String txFs) {
        // txFs is appended directly after FTXID, so it must be a complete condition such as the
        // text from QFUtil.getIdsFilter. The delete runs in its own new transaction. On failure it
        // is rolled back and the error is rethrown, leaving the caller's transaction untouched.
        try (TXHandle tx = TX.requiresNew("BalUtil.clearUpdating")) {
            try {
                DB.execute(IBalance.BAL_DB, "DELETE FROM T_BAL_UPDATING WHERE FTXID " + txFs);
            } catch (Throwable t) {
                tx.markRollback();
                BalLogUtil.error("BalUtil.clearUpdating", txFs, null, t);
                throw t;
            }
        }
    }


    /**
     * Same pattern as clearUpdating, applied to the balance's transaction table in occDb, which is
     * created first if absent.
     */
    static void clearBizTxs(BalanceTB bal, DBRoute occDb, String txFs) {
        try (TXHandle tx = TX.requiresNew("BalUtil.clearBizTxs")) {
            try {
                String sql = "DELETE FROM " + bal.getOrCreateTxTb(occDb) + " WHERE FTXID " + txFs;
                DB.execute(occDb, sql);
            } catch (Throwable t) {
                tx.markRollback();
                BalLogUtil.error("BalUtil.clearBizTxs", occDb.getRouteKey() + "," + txFs, null, t);
                throw t;
            }
        }
    }

    // 清除校验中事务
    static void clearUpdating(Collection<Long> txIds) {
        String idsFilter = QFUtil.getIdsFilter(txIds);
        clearUpdating(idsFilter);
    }

    /**
     * A row that fails to resolve is logged and skipped, so one bad configuration row does not
     * stop the others from being polled.
     */
    private static void addPollingTxParam(List<PollingTxParam> params, Row row) {
        try {
            PollingTxParam param = new PollingTxParam();
            param.db = DBRoute.of(row.getString("db"));
            param.app = row.getString("app");
            param.bal = BalanceTB.getBalanceTB(row.getString("bal"));
            params.add(param);
        } catch (Exception e) {
            BalLogUtil.saveError("BalEngineUtil", String.valueOf(row), "addPollingTxParam", e);
        }
    }

    private static List<PollingTxParam> buildPollingTxParams() {
        List<PollingTxParam> params = new ArrayList<>(16);
        QFilter fs = new QFilter("type", "=", "2");
        // Reads db/app/bal triples with type 2. distinct removes duplicate triples, so each
        // combination is polled once per run.
        DataSet data = QueryServiceHelper.queryDataSet("buildPollingTxParams", "bal_occurred_dbs"
                , "db,app,bal", fs.toArray(), null).distinct();
        try (data) {
            for (Row row : data) {
                addPollingTxParam(params, row);
            }
        }
        return params;
    }

    // 对比 T_BAL_UPDATING 与业务库事务表的差异，清理 T_BAL_UPDATING 中的无效事务
    static void pollingAllTxs() {
        List<PollingTxParam> params = buildPollingTxParams();
        for (PollingTxParam param : params) {
            try {
                pollingAllTxs(param);
            } catch (Throwable e) {
                BalLogUtil.saveError("BalEngineUtil", param.toString(), "pollingAllTxs", e);
            }
        }
    }

    // 轮询参数：数据库、应用名、余额表及清理配置
    private static class PollingTxParam {
        /**
         * limitTxId is the paging cursor: null fetches the first page, and later pages start above
         * it. aliveCache, expireTime and limitTime are reset for every combination in
         * pollingAllTxs.
         */
        BalanceTB bal;
        DBRoute db;
        String app;
        Long limitTxId;
        long expireTime;
        Date limitTime;
        Map<String, Boolean> aliveCache;
        int clearCheckTxBatch;
        int clearPubTxBatch;
    }

    /**
     * Config minutes are turned into milliseconds. Only rows created before limitTime are read,
     * and expireTime decides which of those count as expired. With 20 pages of up to 50,000 rows,
     * one run reads at most 1,000,000 rows per combination.
     */
    private static void pollingAllTxs(PollingTxParam param) {
        // 当前bal的参数
        BalConfig cfg = BalConfig.loadBalConfig(param.bal.getName());
        // 记录每个实例是否存活
        param.aliveCache = new HashMap<>(8);
        // 时间点
        Date now = new Date();
        // 过期时间，早于此时间创建的事务视为超时
        param.expireTime = now.getTime() - (cfg.getClearInvalidMin() * 60000L);
        // 安全时间，数据必须超过此时间才能被删除
        param.limitTime = new Date(now.getTime() - (cfg.getClearSafeMin() * 60000L));
        param.clearCheckTxBatch = cfg.getClearCheckTxBatch();
        param.clearPubTxBatch = cfg.getClearPubTxBatch();
        // 最多执行20次
        int i = 20;
        while (i-- > 0) {
            // 最大查询5万条，数据较多时分次发送数据
            Long limitTxId = doPollingAllTxs(param);
            if (limitTxId == null) {
                break;
            }
            param.limitTxId = limitTxId;
        }
    }

    /**
     * A blank instance id counts as dead. Results are cached per instance, so each dead instance
     * costs at most one 30-second wait per polling pass. An interrupt during the sleep surfaces as
     * a RuntimeException.
     */
    private static boolean isInstanceAlive(Map<String, Boolean> cache, String instanceId) {
        if (StringUtils.isBlank(instanceId)) {
            return false;
        }
        Boolean alive = cache.get(instanceId);
        if (alive == null) {
            boolean isAlive = LivingServiceUtils.isInstanceAlive(instanceId);
            if (!isAlive) {
                try {
                    // 过30秒后重试一次
                    Thread.sleep(30000L);
                    isAlive = LivingServiceUtils.isInstanceAlive(instanceId);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
            alive = isAlive;
            cache.put(instanceId, alive);
        }
        return alive;
    }

    /**
     * A row with no create time, or one created before the limit, is always expired. A newer row
     * is expired only when its instance is no longer alive. Example: with a 30-minute setting, a
     * row created 10 minutes ago expires only if its instance is down.
     */
    private static boolean isExpire(long limit, Map<String, Boolean> cache, Row data) {
        Date createTime = data.getDate("FCREATETIME");
        if (createTime != null && createTime.getTime() >= limit) {
            // 未超时的事务，仅在所属实例已不存活时视为过期
            return !isInstanceAlive(cache, data.getString("FINSTANCEID"));
        }
        return true;
    }

    /**
     * Keyset paging on FTXID in ascending order, with the last id read becoming the next cursor.
     * Expired ids are checked against the transaction tables in batches of clearCheckTxBatch. Ids
     * absent from both tables are published in batches of clearPubTxBatch, and remainders are
     * flushed after the loop.
     */
    private static Long doPollingAllTxs(PollingTxParam param) {
        BalLogUtil.info("BalEngineUtil.doPollingAllTxs start: " + param);
        String sql = param.limitTxId == null ?
                "SELECT DISTINCT TOP 50000" +
                        " FTXID,FBILLENTITY,FINSTANCEID,FCREATETIME FROM T_BAL_UPDATING WHERE FBAL = ? " +
                        " AND FDB = ? AND FAPP = ? AND FCREATETIME < ?  ORDER BY FTXID ASC " :
                "SELECT DISTINCT TOP 50000" +
                        " FTXID,FBILLENTITY,FINSTANCEID,FCREATETIME FROM T_BAL_UPDATING WHERE FBAL = ? " +
                        " AND FDB = ? AND FAPP = ? AND FCREATETIME < ? AND FTXID > ? ORDER BY FTXID ASC ";
        Object[] args = param.limitTxId == null ?
                new Object[]{param.bal.getName(), param.db.getRouteKey(), param.app, param.limitTime} :
                new Object[]{param.bal.getName(), param.db.getRouteKey(), param.app, param.limitTime, param.limitTxId};
        DataSet datas = DB.queryDataSet("POLLING_ALL_TXS", IBalance.BAL_DB, sql, args);
        try (datas) {
            Set<Long> allTxs = new HashSet<>(param.clearCheckTxBatch);
            List<Long> invalidTxs = new ArrayList<>(param.clearCheckTxBatch);
            int count = 0;
            MessagePublisher pub = null;
            Long lastTxId = null;
            try {
                // Without MQ, pub stays null and publishInvalidTx falls back to the remote balance
                // service.
                if (BalConfig.isServiceByMQ()) {
                    pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_update", PartitionStrategy.APP_ID);
                }
                for (Row data : datas) {
                    lastTxId = data.getLong("FTXID");
                    count++;
                    // 疑似超时，则处理
                    if (isExpire(param.expireTime, param.aliveCache, data)) {
                        allTxs.add(lastTxId);
                        if (allTxs.size() >= param.clearCheckTxBatch) {
                            collectInvalidTxs(invalidTxs, allTxs, param, pub);
                            allTxs.clear();
                        }
                    }
                }
                if (!allTxs.isEmpty()) {
                    collectInvalidTxs(invalidTxs, allTxs, param, pub);
                    allTxs.clear();
                }
                if (!invalidTxs.isEmpty()) {
                    publishInvalidTx(invalidTxs, param, pub);
                    invalidTxs.clear();
                }
            } finally {
                if (pub != null) {
                    pub.close();
                }
            }
            // 如果结果没有查询到5万，说明数据查询完毕
            return count < 50000 ? null : lastTxId;
        }
    }

    /**
     * Ids are joined with commas, e.g. [7, 9] becomes "7,9". The same JSON goes either to the MQ
     * publisher, with the app id passed as the second argument, or to the mockTxMsg service of
     * that app.
     */
    private static void publishInvalidTx(List<Long> txs, PollingTxParam param, MessagePublisher pub) {
        JSONObject msg = new JSONObject();
        msg.put("db", param.db.getRouteKey());
        msg.put("bal", param.bal.getName());
        msg.put("appid", param.app);
        msg.put("txs", StringUtils.join(txs, ','));
        if (pub != null) {
            // 使用 mq 发送非法消息
            pub.publish(msg.toJSONString(), param.app);
        } else {
            // 使用远程服务清理脏数据
            BalServiceHelper.invokeBalService(param.app, "mockTxMsg", param.bal.getName(), msg.toJSONString());
        }
    }

    // 查询校验表中未处理的数据
    private static TreeSet<Long> queryTxs4Check(BalanceTB bal, DBRoute occDb, String txFs) {
        // txFs is appended directly after FTXID. Ids found in the occurrence database and, when it
        // is a different route, in the balance database are merged into one set.
        String sql = "SELECT FTXID FROM " + bal.getOrCreateTxTb(occDb) + " WHERE FTXID" + txFs;
        TreeSet<Long> validTx = new TreeSet<>();
        collectExistTxs(validTx, occDb, sql); // 查询事务表
        // 查询下 bal数据库
        DBRoute balDb = bal.getDbRoute();
        if (!balDb.getRouteKey().equals(occDb.getRouteKey())) {
            bal.getOrCreateTxTb(balDb); // 确保存在
            collectExistTxs(validTx, balDb, sql);
        }
        return validTx;
    }

    /**
     * The read runs under TX.notSupported, so it stays outside any transaction the caller holds.
     * The column index is resolved once, before the loop.
     */
    private static void collectExistTxs(Set<Long> txs, DBRoute db, String sql) {
        try (TXHandle tx = TX.notSupported("collectExistTxs");
             DataSet data = DB.queryDataSet("queryTxs4Check", db, sql)) {
            final int idx = data.getRowMeta().getFieldIndex("FTXID");
            for (Row row : data) {
                txs.add(row.getLong(idx));
            }
        }
    }

    // 源数据库没有数据，判断该事务是否无效
    private static void collectInvalidTxs(List<Long> invalidTxs, Set<Long> txs, PollingTxParam param, MessagePublisher pub) {
        String txIdFs = QFUtil.getIdsFilter(txs);
        TreeSet<Long> existTxs = queryTxs4Check(param.bal, param.db, txIdFs);
        txs.removeAll(existTxs); // 已经处理
        for (Long tx : txs) {
            // 无效
            invalidTxs.add(tx);
            if (invalidTxs.size() >= param.clearPubTxBatch) {
                publishInvalidTx(invalidTxs, param, pub);
                invalidTxs.clear();
            }
        }
    }

    /**
     * 获取余额表所有的监听插件类列表
     */
    static List<IBalanceUpdatePlugin> getTbPlugin(BalanceTB bal) {
        return getTbPlugin(bal.getPlugins());
    }

    /**
     * Each call loads every class by name and creates a new instance with the no-argument
     * constructor, so plugins are never shared between calls. pluginName holds the class being
     * loaded, so the error names the one that failed.
     */
    static List<IBalanceUpdatePlugin> getTbPlugin(List<String> pluginNames) {
        List<IBalanceUpdatePlugin> plugins = new ArrayList<>(pluginNames.size());
        String pluginName = null;
        try {
            for (String plugin : pluginNames) {
                pluginName = plugin;
                Class<?> pluginClass = Class.forName(plugin);
                plugins.add((IBalanceUpdatePlugin) pluginClass.newInstance());
            }
            return plugins;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new KDBizException(ResManager.loadKDString("插件{0}不存在或者该插件没有实现接口{1}。",
                    "BalEngineUtil_7", "bos-biz-balance", pluginName, IBalanceUpdatePlugin.class.getName()));
        }
    }

    /**
     * Rows are grouped by the snapshot-side entry id. The reducer receives the field indexes of
     * both entry-id columns, looked up once from the joined row meta.
     */
    static DataSet distinctEntryId(DataSet data, String entryCol, String oldEntryCol) {
        RowMeta meta = data.getRowMeta();
        final int entryIdIdx = meta.getFieldIndex(entryCol);
        final int oldEntryIdIdx = meta.getFieldIndex(oldEntryCol);
        return data.groupBy(new String[]{oldEntryCol}).reduceGroup(new DistinctEntryIdReduceGroup(meta, entryIdIdx, oldEntryIdIdx));
    }

    /**
     * Transactions are kept per thread and per name for the current request; the platform releases
     * the map when the request ends.
     */
    private static ThreadLocal<Map<String, List<Long>>> localTxs = ThreadLocals.create(new HashMap<>());

    /**
     * Ids are kept per name for the current thread. Each list holds at most 1,000 ids; from the
     * 1,001st on, ids are dropped without notice.
     */
    static void addTx2ThreadLocal(String name, long txId) {
        Map<String, List<Long>> txMap = localTxs.get();
        List<Long> txs = txMap.get(name);
        if (txs == null) {
            txs = new ArrayList<>(4);
            txMap.put(name, txs);
        }
        if (txs.size() < 1_000) {
            txs.add(txId);
        }
    }

    /**
     * A null target set is ignored. Otherwise the thread's ids for that name are added to the
     * caller's set, and the thread-local list itself is left as it is.
     */
    static void collectTxFromThreadLocal(String name, Set<Long> txSet) {
        if (txSet == null) {
            return;
        }
        Map<String, List<Long>> txMap = localTxs.get();
        List<Long> txs = txMap.get(name);
        if (txs != null && txs.size() > 0) {
            txSet.addAll(txs);
        }
    }

    /**
     * Clears at most 100 leftover lock rows per call, reading their keys first and then deleting
     * them by key in one batch. It runs in its own new transaction. When the table is empty it
     * returns before any delete.
     */
    static void forceUnLockUpdate(BalanceTB bal) {
        // 清除更新锁表中残留的记录
        try (TXHandle tx = TX.requiresNew("clearTLRecord")) {
            String tb = bal.getUpdateLockTb();
            String selectSql = "SELECT TOP 100 FKEYCOL FROM " + tb;
            List<Object[]> keycols = new ArrayList<>(8);
            try (DataSet datas = DB.queryDataSet("clearTLRecord", bal.getDbRoute(), selectSql)) {
                int i = datas.getRowMeta().getFieldIndex("FKEYCOL");
                for (Row row : datas) {
                    keycols.add(new Object[]{row.getString(i)});
                }
            }
            if (keycols.isEmpty()) {
                return;
            }
            BalLogUtil.warn("clearTLRecord has data keycol size = " + keycols.size());
            String deleteSql = "DELETE FROM " + tb + " WHERE FKEYCOL = ? ";
            DB.executeBatch(bal.getDbRoute(), deleteSql, keycols);
        }
    }

    /**
     * Each params element must hold exactly one FKEYCOL value, matching the single placeholder.
     * This is the same one-element shape that forceUnLockUpdate builds for its delete.
     */
    static void lockUpdate(BalanceTB bal, List<Object[]> params) {
        String sql = "INSERT INTO " + bal.getUpdateLockTb() + " (FKEYCOL) VALUES (?) ";
        DB.executeBatch(bal.getDbRoute(), sql, params);
    }

}
