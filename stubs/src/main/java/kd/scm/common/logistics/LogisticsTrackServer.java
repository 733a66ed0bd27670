// Stand-in for the logistics tracking service: answers the logistics_track records stored for a waybill.
package kd.scm.common.logistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogisticsTrackServer {
    public static List<Map<String, Object>> query(String com, String num) {
        List<Map<String, Object>> records = new ArrayList<>();
        if (num == null || num.isEmpty()) {
            return records;
        }
        QFilter filter = new QFilter("num", "=", num);
        if (com != null) {
            filter.and(new QFilter("com", "=", com));
        }
        for (DynamicObject row : QueryServiceHelper.query("logistics_track", "time,context", new QFilter[] {filter},
                "time desc")) {
            Map<String, Object> record = new HashMap<>();
            record.put("time", row.getDate("time"));
            record.put("context", row.getString("context"));
            records.add(record);
        }
        return records;
    }
}
