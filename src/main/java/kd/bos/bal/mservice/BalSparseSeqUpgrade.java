/*
 * Upgrade step that rewrites mixed-case FSPARSECOL values in T_BAL_SPARSE_SEQ to lower case, e.g.
 * "FQty" becomes "fqty", using one batch update on the meta route.
 */
package kd.bos.bal.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class BalSparseSeqUpgrade implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		doUpdate();
		return new UpgradeResult();
	}

	public void doUpdate() {
		try (DataSet datas = DB.queryDataSet("BalUpdateSparseSeq", DBRoute.meta, "SELECT FID,FSPARSECOL FROM T_BAL_SPARSE_SEQ")) {
			List<Object[]> params = new ArrayList<>(32);
			for (Row data : datas) {
				String col = data.getString("FSPARSECOL");
				// Null values and values already in lower case are skipped, so only changed rows
				// enter the batch, and an empty batch returns before any transaction opens.
				if (col == null)
					continue;
				String lowerCaseCol = col.toLowerCase(Locale.ENGLISH);
				if (col.equals(lowerCaseCol))
					continue;
				params.add(new Object[] { lowerCaseCol, data.getLong("FID") });
			}
			if (params.isEmpty())
				return;
			// The batch update runs in its own new transaction.
			try (TXHandle tx = TX.requiresNew("BalUpdateSparseSeq")) {
				DB.executeBatch(DBRoute.meta, "UPDATE T_BAL_SPARSE_SEQ SET FSPARSECOL = ? WHERE FID = ? ", params);
			}
		}
	}

}
