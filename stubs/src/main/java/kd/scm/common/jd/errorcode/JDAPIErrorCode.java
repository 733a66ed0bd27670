// Stand-in for the maker's shared library: error codes of the JD API calls.
package kd.scm.common.jd.errorcode;

import kd.bos.exception.ErrorCode;

public class JDAPIErrorCode {
    public static final ErrorCode GET_JDTOKEN_FAILED = new ErrorCode("GET_JDTOKEN_FAILED", "Getting the JD access token failed.");
    public static final ErrorCode SYS_ERROR = new ErrorCode("SYS_ERROR", "System error: {0}");
}
