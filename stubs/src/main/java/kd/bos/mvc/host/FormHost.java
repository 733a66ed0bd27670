// Stand-in for the host platform's form runtime: opens forms and lists from their metadata and runs the plug-in lifecycle.
package kd.bos.mvc.host;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillModel;

public class FormHost {
    public static HostView open(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        return open(param);
    }

    public static HostView openList(String entityKey) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entityKey);
        return open(param);
    }

    public static HostView openList(ListShowParameter param) {
        return open(param);
    }

    public static HostView open(FormShowParameter param) {
        boolean list = param instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        FormMetadata metadata = FormMetadata.load(formId);
        if (metadata == null) {
            throw new IllegalArgumentException("No metadata for form " + formId);
        }
        HostView view = new HostView(metadata, param, list);
        for (String className : list ? metadata.getListPlugins() : metadata.getPlugins()) {
            try {
                view.plugins.add((AbstractFormPlugin) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        EventObject event = new EventObject(view);
        for (AbstractFormPlugin p : view.plugins) {
            p.setView(view);
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.registerListener(event);
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        Object fresh = view.getModel().getDataEntity();
        if (pk != null) {
            ((BillModel) view.getModel()).load(pk);
        }
        if (view.getModel().getDataEntity() != fresh) {
            LoadDataEventArgs load = new LoadDataEventArgs(view, view.getModel().getDataEntity());
            for (AbstractFormPlugin p : view.plugins) {
                p.loadData(load);
            }
            for (AbstractFormPlugin p : view.plugins) {
                p.afterLoadData(event);
            }
            bind(view, false);
        } else {
            bind(view, true);
        }
        return view;
    }

    static void bind(HostView view, boolean createNew) {
        EventObject event = new EventObject(view);
        if (createNew) {
            BizDataEventArgs create = new BizDataEventArgs(view);
            for (AbstractFormPlugin p : view.plugins) {
                p.createNewData(create);
            }
            for (AbstractFormPlugin p : view.plugins) {
                p.afterCreateNewData(event);
            }
        }
        if (view.getTreeModel() != null && !view.isClosed()) {
            view.loadListRows();
        }
        if (!view.isClosed()) {
            for (AbstractFormPlugin p : view.plugins) {
                p.afterBindData(event);
            }
        }
    }
}
