// Stand-in for the maker's shared library: creates the data-entity row price calculator.
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.calmodel.PriceCalculator;

public class CalDynamicFactory {
    public ICalDynamic createCal() {
        return (bill, entryKey, propName, rowIndex) -> {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            if (rowIndex < 0 || rowIndex >= rows.size() || rows.getDynamicObjectType().getProperty("price") == null) {
                return;
            }
            DynamicObject row = rows.get(rowIndex);
            new PriceCalculator(row::get, row::set).calculate(rows.getDynamicObjectType(), propName);
        };
    }
}
