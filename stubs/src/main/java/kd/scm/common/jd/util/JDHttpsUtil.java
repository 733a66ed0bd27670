// Stand-in for the JD invoice API: answers a submit from its form body, the JD pmm_ecadmit tokens and the stored pbd_jdorder orders.
package kd.scm.common.jd.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.PlatformEnums;
import kd.scm.common.enums.PurEcInvoiceEnum;

public class JDHttpsUtil {
    public static String httpsJDPost(String url, String formUrlEncodedBody) {
        Map<String, String> body = new HashMap<>();
        for (String pair : formUrlEncodedBody.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                body.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        QFilter tokenFilter = new QFilter("accesstoken", "=", body.get("token"))
                .and(new QFilter("platform", "=", PlatformEnums.JD.getValue()));
        DynamicObject order = QueryServiceHelper.queryOne("pbd_jdorder", "number,taxamount,invoicestate",
                new QFilter[] {new QFilter("number", "=", body.get("supplierOrder"))});
        if (!url.endsWith("/api/invoice/submit")) {
            return answer(false, "0010", "Unknown API " + url);
        } else if (body.get("token") == null || !QueryServiceHelper.exists("pmm_ecadmit", new QFilter[] {tokenFilter})) {
            return answer(false, "1003", "The token is not valid.");
        } else if (order == null) {
            return answer(false, "3001", "Order " + body.get("supplierOrder") + " does not exist.");
        } else if (PurEcInvoiceEnum.HANDLING.getVal().equals(order.getString("invoicestate"))) {
            return answer(true, "2007", "An invoice was already applied for this order.");
        }
        int compare = new BigDecimal(body.get("invoicePrice")).compareTo(order.getBigDecimal("taxamount"));
        if (compare > 0) {
            return answer(true, "5002", "The invoice amount is over the order amount.");
        } else if (compare < 0) {
            return answer(true, "3302", "The invoice amount is under the order amount.");
        }
        return answer(true, "0001", "The invoice application was accepted.");
    }

    private static String answer(boolean success, String resultCode, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("resultCode", resultCode);
        result.put("resultMessage", message);
        return JSON.toJSONString(result);
    }
}
