// Stand-in for the maker's shared library: the request of the platforms' check-order API.
package kd.scm.common.ecapi.entity;

public class CheckOrderGroupParam {
    private final String platform;
    private final String startDate;
    private final String endDate;
    private final String pageNo;
    private final String pageSize;
    private String orderItemStatus;

    public CheckOrderGroupParam(String platform, String startDate, String endDate, String pageNo, String pageSize,
            String orderType, String orderItemStatus, String payStatus, String orderId) {
        this.platform = platform;
        this.startDate = startDate;
        this.endDate = endDate;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.orderItemStatus = orderItemStatus;
    }

    public String getPlatform() {
        return platform;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getPageNo() {
        return pageNo;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setOrderItemStatus(String orderItemStatus) {
        this.orderItemStatus = orderItemStatus;
    }
}
