// Stand-in for the maker's shared library: which supply chains are connected (enabled scm_apiconfig records).
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiConfigUtil {
    public static boolean hasCQScmConfig() {
        return hasConfig("CQ");
    }

    public static boolean hasEASScmConfig() {
        return hasConfig("EAS");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XK");
    }

    private static boolean hasConfig(String system) {
        QFilter filter = new QFilter("number", "=", system).and(new QFilter("enable", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("scm_apiconfig", new QFilter[] {filter});
    }
}
