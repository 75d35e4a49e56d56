// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.entity.operation;

/**
 * The parameter string of a custom operation.
 */
public class CustOperationParameter {
    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
