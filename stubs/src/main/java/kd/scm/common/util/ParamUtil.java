// Stand-in for the maker's shared library: application parameters (records of scm_param).
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {
    public static Object getParam(String paramFormId, String key) {
        Map<String, String> values = query(paramFormId, key, new QFilter("org", "=", 0L));
        return values.get("0");
    }

    public static Map<String, String> getParam(String paramFormId, String key, Set<String> orgIds) {
        return query(paramFormId, key, new QFilter("org", "in", orgIds));
    }

    private static Map<String, String> query(String paramFormId, String key, QFilter orgFilter) {
        QFilter filter = new QFilter("formid", "=", paramFormId).and(new QFilter("paramkey", "=", key)).and(orgFilter);
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("scm_param", "org,paramvalue", new QFilter[] {filter})) {
            values.put(String.valueOf(row.getLong("org")), row.getString("paramvalue"));
        }
        return values;
    }
}
