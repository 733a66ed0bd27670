// Stand-in for the maker's shared library: exception texts.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringJoiner joiner = new StringJoiner("; ");
        for (IOperateInfo info : infos) {
            joiner.add(info.getMessage());
        }
        return joiner.toString();
    }
}
