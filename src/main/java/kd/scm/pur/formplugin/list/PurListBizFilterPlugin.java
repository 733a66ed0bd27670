/*
 * Narrows the list by business type according to the menuType custom parameter of the opening
 * form. VMI and REVMI match a fixed type id, while PMOM and CPOM match a number prefix. Any other
 * or absent menuType adds no condition.
 */
package kd.scm.pur.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 根据菜单类型过滤数据
 */
public class PurListBizFilterPlugin extends AbstractListPlugin {

    private static final long VMITYPEID = 688852433954466816L;
    /**
     * REVMI 菜单对应的业务类型ID
     */
    public static final long REVMITYPEID = 691915699186345984L;

    @Override
    public void setFilter(SetFilterEvent e) {
        // Base filters are applied first; the business-type condition is appended to the same
        // filter list.
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        String menuType = (String) this.getView().getFormShowParameter().getCustomParam("menuType");
        if ("VMI".equals(menuType)) {
            qFilterList.add(new QFilter("businesstype.id", "=", VMITYPEID));
        } else if ("REVMI".equals(menuType)) {
            qFilterList.add(new QFilter("businesstype.id", "=", REVMITYPEID));
        } else if ("PMOM".equals(menuType)) {
            // Matches business types whose number starts with "604".
            qFilterList.add(new QFilter("businesstype.number", "like", "604%"));
        } else if ("CPOM".equals(menuType)) {
            qFilterList.add(new QFilter("businesstype.number", "like", "WX110%"));
        }
    }
}
