package kd.bos.biz.balance.model;

import kd.sdk.annotation.SdkPublic;

/**
 *	规则过滤器
 */
@SdkPublic
public interface IRuleFilter {
	
	/**
	 * 过滤规则
	 * @param rule
	 * @return true - 保留或生效
	 */
	default boolean filter(UpdateRule rule){
		// By default a rule is kept only when it is enabled.
		return rule.isEnable();
	}

}
