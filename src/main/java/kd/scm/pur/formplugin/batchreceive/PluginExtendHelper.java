package kd.scm.pur.formplugin.batchreceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the batch receive extension points. Each point is keyed by its interface's simple name and
 * holds its implementations in order, the default first; all of them work on one shared context.
 */
public class PluginExtendHelper {

    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>(8);

    static {
        register(IBatchReceiveGetSelector.class, new DefaultBatchReceiveGetSelector());
        register(IBatchReceiveGetFilter.class, new DefaultBatchReceiveGetFilter());
        register(IBatchReceiveGetData.class, new DefaultBatchReceiveGetData());
        register(IBatchReceiveGetEASTransferProperty.class, new DefaultBatchReceiveGetEASTransferProperty());
        register(IBatchReceiveGetXHTransferProperty.class, new DefaultBatchReceiveGetXHTransferProperty());
    }

    /**
     * Created once per form with the first context of the page; each run gets its own context
     * through {@link #invokeExtensions}.
     */
    public PluginExtendHelper(PurBatchReceiveContext context) {
    }

    private static void register(Class<?> extPoint, Object extension) {
        EXTENSIONS.computeIfAbsent(extPoint.getSimpleName(), key -> new ArrayList<>(2)).add(extension);
    }

    /**
     * Runs every implementation of the named extension point against the context; an unknown
     * name runs nothing.
     */
    public static void invokeExtensions(String extPointSimpleName, PurBatchReceiveContext context) {
        List<Object> extensions = EXTENSIONS.get(extPointSimpleName);
        if (extensions == null) {
            return;
        }
        for (Object extension : extensions) {
            if (extension instanceof IBatchReceiveGetSelector) {
                ((IBatchReceiveGetSelector) extension).getSelector(context);
            } else if (extension instanceof IBatchReceiveGetFilter) {
                ((IBatchReceiveGetFilter) extension).getFilter(context);
            } else if (extension instanceof IBatchReceiveGetData) {
                ((IBatchReceiveGetData) extension).getData(context);
            } else if (extension instanceof IBatchReceiveGetEASTransferProperty) {
                ((IBatchReceiveGetEASTransferProperty) extension).getTransferProperty(context);
            } else if (extension instanceof IBatchReceiveGetXHTransferProperty) {
                ((IBatchReceiveGetXHTransferProperty) extension).getTransferProperty(context);
            }
        }
    }
}
