// Stand-in for the maker's shared library: the price calculation of one entry row, shared by both calculators.
package kd.scm.common.util.calmodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class PriceCalculator {
    private static final List<String> PLAIN = Arrays.asList("qty", "price", "taxprice", "amount", "taxamount", "taxrate");
    private static final List<String> CHECK = Arrays.asList("qty", "actcheckprice", "actchecktaxprice",
        "actcheckamount", "actchecktaxamount", "taxrate");
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final Function<String, Object> getter;
    private final BiConsumer<String, Object> setter;

    public PriceCalculator(Function<String, Object> getter, BiConsumer<String, Object> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public void calculate(DynamicObjectType rowType, String propName) {
        List<String> names = rowType.getProperty("actcheckprice") != null ? CHECK : PLAIN;
        int changed = names.indexOf(propName);
        if (changed < 0) {
            return;
        }
        BigDecimal qty = get(names.get(0));
        BigDecimal price = get(names.get(1));
        BigDecimal taxPrice = get(names.get(2));
        BigDecimal amount = get(names.get(3));
        BigDecimal taxAmount = get(names.get(4));
        BigDecimal rate = BigDecimal.ONE.add(get("taxrate").divide(HUNDRED, 10, RoundingMode.HALF_UP));
        boolean hasQty = qty.signum() != 0;
        switch (changed) {
            case 3:
                taxAmount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                price = hasQty ? amount.divide(qty, 6, RoundingMode.HALF_UP) : price;
                taxPrice = hasQty ? taxAmount.divide(qty, 6, RoundingMode.HALF_UP) : taxPrice;
                break;
            case 4:
                amount = taxAmount.divide(rate, 2, RoundingMode.HALF_UP);
                price = hasQty ? amount.divide(qty, 6, RoundingMode.HALF_UP) : price;
                taxPrice = hasQty ? taxAmount.divide(qty, 6, RoundingMode.HALF_UP) : taxPrice;
                break;
            default:
                if (changed == 2) {
                    price = taxPrice.divide(rate, 6, RoundingMode.HALF_UP);
                } else {
                    taxPrice = price.multiply(rate).setScale(6, RoundingMode.HALF_UP);
                }
                amount = qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
                taxAmount = qty.multiply(taxPrice).setScale(2, RoundingMode.HALF_UP);
                break;
        }
        setter.accept(names.get(1), price);
        setter.accept(names.get(2), taxPrice);
        setter.accept(names.get(3), amount);
        setter.accept(names.get(4), taxAmount);
    }

    private BigDecimal get(String name) {
        Object value = getter.apply(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
