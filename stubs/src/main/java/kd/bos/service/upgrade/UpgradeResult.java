// Stand-in of the platform: only what the balance module calls.
package kd.bos.service.upgrade;

/**
 * The outcome of an upgrade step; a new result is a success until told otherwise.
 */
public class UpgradeResult {
    private boolean success = true;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
