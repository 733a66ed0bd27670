// Stand-in for the maker's shared library: row price calculator working on the bill data entity.
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICalDynamic {
    void proChanged(DynamicObject billDataEntity, String entryKey, String propName, int rowIndex);
}
