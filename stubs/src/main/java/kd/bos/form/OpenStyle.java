// Stand-in of the platform: only what the balance module calls.
package kd.bos.form;

/**
 * Where and how a form opens.
 */
public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
