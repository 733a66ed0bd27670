// Stand-in for the maker's shared library: creates the model-based row price calculator.
package kd.scm.common.util.calmodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CalModelFactory {
    public ICalModel createCal() {
        return (model, entryKey, propName, suffix, rowIndex) -> {
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            if (rowIndex < 0 || rowIndex >= rows.size()) {
                return;
            }
            new PriceCalculator(name -> model.getValue(name + suffix, rowIndex),
                    (name, value) -> model.setValue(name + suffix, value, rowIndex))
                            .calculate(rows.getDynamicObjectType(), propName.substring(0, propName.length() - suffix.length()));
        };
    }
}
