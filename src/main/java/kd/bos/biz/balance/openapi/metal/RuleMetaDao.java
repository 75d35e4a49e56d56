/*
 * Builds the deploy files of a balance update rule from its design metadata and the rows of its
 * locale table. getUpdateRuleDeployFile reads the rule design and packs it into a DeployMetadata
 * as the main file. It then calls getLocale and packs each locale row into its own file, named
 * with that row's locale id. getLocale builds a select statement from the entity type's table
 * alias and property aliases, and maps each result row back into an instance of that type.
 */
package kd.bos.biz.balance.openapi.metal;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMetaL;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;

class RuleMetaDao {
    
    /**
     * 获取更新规则元数据的多语言部署文件列表
     * 
     * @param id
     *            规则id
     */
    public static List<DeployFile> getUpdateRuleDeployFile(String id) {

        // 部署文件列表
        List<DeployFile> files = new ArrayList<>(10);
        // 获取更新规则元数据
        DesignBalanceRuleMeta designMeta = (DesignBalanceRuleMeta) BusinessDataReader.read(id,
                OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class), false);

        DeployMetadata deploy = new DeployMetadata();
        deploy.getDesignMetas().add(designMeta);
        // id作为文件名，可能重复
        String fileName = id;
        deploy.setId(id);
        // The main file is named id.bur, e.g. R1.bur; each locale file adds its locale id, giving
        // R1.en_US.burx, which BalMetaLFilePlugin tells apart by the number of dots.
        files.add(deploy.toDeployFile(fileName + ".bur"));

        // 获取最新多语言数据
        List<Object> designFormMetaLs = getLocale(OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class), id);
        for (Object fm : designFormMetaLs) {
            DesignMetaL fmL = (DesignMetaL) fm;
            // A fresh DeployMetadata per row, so each locale file holds only that one locale
            // record and not the main design.
            deploy = new DeployMetadata();
            deploy.setId(id);
            deploy.getDesignMetas().add(fmL);
            files.add(deploy.toDeployFile(fileName + "." + fmL.getLocaleId() + ".burx"));
        }
        return files;
    }

    private static List<Object> getLocale(IDataEntityType designerMetaType, String id) {
        String tableName = designerMetaType.getAlias();
        List<String> fieldNames = new ArrayList<>(10);
        for (ISimpleProperty property : designerMetaType.getProperties().getSimpleProperties(true)) {
            String fieldName = property.getAlias();
            // Properties with a blank alias have no column and are left out of the select list.
            if (!StringUtils.isNotBlank(fieldName)) {
                continue;
            }
            fieldNames.add(fieldName);
        }
        String sql = String.format("select %s from %s where FId=? ", StringUtils.join(fieldNames.toArray(), ","),
                tableName);
        // The rule id is bound as a VARCHAR parameter for the FId condition.
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FId", Types.VARCHAR, id)};
        ResultSetHandler<List<Object>> action = new ResultSetHandler<List<Object>>() {
            @Override
            public List<Object> handle(ResultSet rs) throws Exception {
                List<Object> objs = new ArrayList<>(10);
                while (rs.next()) {
                    Object obj = designerMetaType.createInstance();
                    // Values are matched to columns by property alias; when no rows match, the
                    // list comes back empty and only the main file is produced.
                    for (ISimpleProperty property : designerMetaType.getProperties().getSimpleProperties(true)) {
                        //为了设置 LocaleString 类型字段。
                        if (property.getPropertyType() == String.class) {
                            property.setValue(obj, rs.getString(property.getAlias()));
                        } else {
                            property.setValue(obj, rs.getObject(property.getAlias()));
                        }
                    }
                    objs.add(obj);
                }
                return objs;
            }
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }
}
