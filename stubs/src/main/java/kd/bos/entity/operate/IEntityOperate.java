// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.operate;

/**
 * An operation run on the data of a form or list.
 */
public interface IEntityOperate {

    /**
     * Whether the view skips its refresh after the operation.
     */
    void setCancelRefresh(boolean cancelRefresh);
}
