// Stand-in for the maker's shared library: ORM shortcuts over field filter maps.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {
    public static DynamicObjectCollection queryDynamicObjectCollection(String entityKey, String selectFields,
            Map<String, Map<String, Object>> filters) {
        List<QFilter> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> field : filters.entrySet()) {
            for (Map.Entry<String, Object> op : field.getValue().entrySet()) {
                list.add(new QFilter(field.getKey(), op.getKey(), op.getValue()));
            }
        }
        return QueryServiceHelper.query(entityKey, selectFields, list.toArray(new QFilter[0]));
    }

    public static DynamicObject queryOneByPro(String entityKey, String selectFields, Map<String, Object> props) {
        List<QFilter> list = new ArrayList<>();
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            list.add(new QFilter(prop.getKey(), "=", prop.getValue()));
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityKey, selectFields, list.toArray(new QFilter[0]));
        return objs.length == 0 ? null : objs[0];
    }
}
