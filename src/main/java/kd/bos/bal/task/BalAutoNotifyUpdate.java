/*
 * Periodic job that reads every cached row of bal_occurred_dbs (fields db, app, bal and type),
 * builds notify messages from them and hands those to the balance MQ consumer, then logs how many
 * messages were built. When the cache read returns null, nothing is built or sent.
 */
package kd.bos.bal.task;

import java.util.Collection;
import java.util.Map;

import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class BalAutoNotifyUpdate extends AbstractTask {
	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		BalLogUtil.info("BalAutoNotifyUpdate start");
		Map<Object, DynamicObject> datas;
		datas = BusinessDataReader.loadFromCache("bal_occurred_dbs", "db,app,bal,type", null);
		if(datas != null){
			Collection<NotifyMsg> msgs = NotifyMsg.buildNotifyMsg(datas.values().toArray(new DynamicObject[0]));
			BalManager.notifyMQConsumer(msgs);
			BalLogUtil.info("BalAutoNotifyUpdate end: NotifyMsg size = " + msgs.size());
		}
	}

}
