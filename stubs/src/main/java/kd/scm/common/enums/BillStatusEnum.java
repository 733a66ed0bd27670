// Stand-in for the maker's shared library: bill status values.
package kd.scm.common.enums;

public enum BillStatusEnum {
    CLOSED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
