/*
 * Scheduled job that calls BalManager.pollingAllTxs to clear data that closed transactions may
 * have left behind. A failure is first saved to the error log and then rethrown as a KDException,
 * so the run is marked failed.
 */
package kd.bos.bal.task;

import java.util.Map;

import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 事务关闭时,清理可能残留的数据
 *
 */
public class BalClearInvalidSpData extends AbstractTask{

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		try {
			BalManager.pollingAllTxs();
		}catch(Throwable t){
			BalLogUtil.saveError("BalClearInvalidSpData", null, "execute", t);
			throw new KDException(new ErrorCode("BalClearInvalidSpData.execute","pollingAllTxs error"),null,t);
		}
	}

}
