package kd.bos.biz.balance.model;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 账务更新插件
 */
@SdkPublic
public interface IBalanceUpdatePlugin {
	
	/**
	 * 添加转换处理器
	 * @param transformCollector
	 * @param rule
	 */
	default void addTransform(List<IDataTransform> transformCollector , UpdateRule rule){
	}
	
	/**
	 * 更新前事件
	 * @param args
	 */
	default void beforeUpdate(BalanceUpdateArgs args){
	}
	
	/**
	 * 更新后事件
	 * @param args
	 */
	default void afterUpdate(BalanceUpdateArgs args){
	}
	
	/**
	 * 回滚前事件
	 * @param args
	 */
	default void beforeRollback(BalanceUpdateArgs args){
	}
	
	/**
	 * 回滚后事件
	 * @param args
	 */
	default void afterRollback(BalanceUpdateArgs args){
	}

	/**
	 * 更新前事件 - 合并提交前
	 * @param args
	 */
	default void beforeJoinUpdate(BalanceUpdateArgs args){

	}
}
