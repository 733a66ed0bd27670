// Stand-in for the JD invoice API: answers a submit from its form body, the JD pmm_ecadmit tokens and the stored pbd_jdorder orders.
package kd.scm.common.jd.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
                body.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        QFilter tokenFilter = new QFilter("accesstoken", "=", body.get("token"))
                .and(new QFilter("platform", "=", PlatformEnums.JD.getValue()));
        List<String> numbers = Arrays.asList(String.valueOf(body.get("supplierOrder")).split(","));
        DynamicObjectCollection orders = QueryServiceHelper.query("pbd_jdorder", "number,taxamount,invoicestate",
                new QFilter[] {new QFilter("number", "in", numbers)});
        if (body.get("token") == null || !QueryServiceHelper.exists("pmm_ecadmit", new QFilter[] {tokenFilter})) {
            return answer(false, "1003", "The token is not valid.");
        } else if (orders.size() < new HashSet<>(numbers).size()) {
            return answer(false, "3001", "Order " + body.get("supplierOrder") + " does not exist.");
        }
        BigDecimal orderAmount = BigDecimal.ZERO;
        for (DynamicObject order : orders) {
            if (PurEcInvoiceEnum.HANDLING.getVal().equals(order.getString("invoicestate"))) {
                return answer(true, "2007", "An invoice was already applied for order " + order.getString("number") + ".");
            }
            orderAmount = orderAmount.add(order.getBigDecimal("taxamount"));
        }
        int compare = new BigDecimal(body.get("invoicePrice")).compareTo(orderAmount);
        if (compare > 0) {
            return answer(true, "5002", "The invoice amount is over the order amount.");
        } else if (compare < 0) {
            return answer(true, "3302", "The invoice amount is under the order amount.");
        }
        return answer(true, "0001", "The invoice application was accepted.");
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String answer(boolean success, String resultCode, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("resultCode", resultCode);
        result.put("resultMessage", message);
        return JSON.toJSONString(result);
    }
}
