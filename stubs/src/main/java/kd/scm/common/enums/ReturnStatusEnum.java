// Stand-in for the maker's shared library: return request status values.
package kd.scm.common.enums;

public enum ReturnStatusEnum {
    CONFIRMED("B"), FINISH("C");

    private final String val;

    ReturnStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
