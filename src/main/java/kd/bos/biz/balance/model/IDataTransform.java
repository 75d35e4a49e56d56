/*
 * Hook that rewrites a DataSet; by default it returns the input unchanged.
 */
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据转换
 */
@SdkPublic
public interface IDataTransform {
	
	
	/**
	 * 转换数据
	 * @param srcData
	 * @return
	 */
	default DataSet doTransform(DataSet srcData){
		return srcData;
	}
}
