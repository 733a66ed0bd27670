// Stand-in for the maker's shared library: one check order of an e-commerce platform.
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

public class CheckOrder {
    private final String orderId;
    private final String time;
    private final BigDecimal orderPrice;

    public CheckOrder(String orderId, String time, BigDecimal orderPrice) {
        this.orderId = orderId;
        this.time = time;
        this.orderPrice = orderPrice;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTime() {
        return time;
    }

    public BigDecimal getOrderPrice() {
        return orderPrice;
    }

    @Override
    public String toString() {
        return orderId + "@" + time;
    }
}
