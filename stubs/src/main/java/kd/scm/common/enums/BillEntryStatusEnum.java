// Stand-in for the maker's shared library: bill entry status values.
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
    CLOSED("B");

    private final String val;

    BillEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
