// Stand-in for the maker's shared library: e-commerce date helpers.
package kd.scm.common.ecapi.util;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;

public class EcDateUtil {
    public static String getFormatCurrentTime() {
        return DateUtil.date2str(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss");
    }
}
