// Stand-in for the maker's shared library: e-commerce invoice state values.
package kd.scm.common.enums;

public enum PurEcInvoiceEnum {
    HANDLING("1"), INVOICEFAILED("2");

    private final String val;

    PurEcInvoiceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
