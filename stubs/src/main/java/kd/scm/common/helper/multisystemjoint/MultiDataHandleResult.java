// Stand-in for the maker's shared library: the result of a multi-system joint scene.
package kd.scm.common.helper.multisystemjoint;

public class MultiDataHandleResult {
    private boolean success;
    private String message;
    private String exceptionMessage;

    public MultiDataHandleResult() {
    }

    public MultiDataHandleResult(boolean success, String message, String exceptionMessage) {
        this.success = success;
        this.message = message;
        this.exceptionMessage = exceptionMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
