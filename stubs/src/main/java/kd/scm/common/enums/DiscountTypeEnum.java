// Stand-in for the maker's shared library: discount type values.
package kd.scm.common.enums;

public enum DiscountTypeEnum {
    UNITDIS("B");

    private final String val;

    DiscountTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
