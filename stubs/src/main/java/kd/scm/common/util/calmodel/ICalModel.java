// Stand-in for the maker's shared library: row price calculator working through the data model.
package kd.scm.common.util.calmodel;

import kd.bos.entity.datamodel.IDataModel;

public interface ICalModel {
    void proChanged(IDataModel model, String entryKey, String propName, String suffix, int rowIndex);
}
