// Stand-in for the maker's shared library: one page of the platforms' check-order API.
package kd.scm.common.ecapi.entity;

import java.util.ArrayList;
import java.util.List;

public class CheckOrderGroupResult {
    private List<CheckOrder> orders = new ArrayList<>();
    private String totalPage = "0";

    public CheckOrderGroupResult() {
    }

    public CheckOrderGroupResult(List<CheckOrder> orders, String totalPage) {
        this.orders = orders;
        this.totalPage = totalPage;
    }

    public List<CheckOrder> getOrders() {
        return orders;
    }

    public String getTotalPage() {
        return totalPage;
    }
}
