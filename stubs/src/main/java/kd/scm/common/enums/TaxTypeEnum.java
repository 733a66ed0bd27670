// Stand-in for the maker's shared library: tax type values.
package kd.scm.common.enums;

public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX("1"), TAXSINPRICE_INTAX("2");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
