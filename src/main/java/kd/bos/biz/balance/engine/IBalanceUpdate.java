/*
 * Contract for bill-driven updates in which every default does nothing and getRule returns null,
 * so implementers override only what they need.
 */
package kd.bos.biz.balance.engine;

import kd.bos.biz.balance.model.UpdateRule;

/**
 * 用于基于单据的更新
 */
public interface IBalanceUpdate {


    /**
     * 执行更新逻辑
     */
    default void doUpdate(){

    }

    /**
     * 执行重算逻辑
     */
    default void doReCal(){

    }


    default UpdateRule getRule(){
        return null;
    }
}
