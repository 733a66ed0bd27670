// Stand-in for the host platform's client view proxy (records the control calls sent to the client).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> invokedMethods = new ArrayList<>();

    public void invokeControlMethod(String controlKey, String methodName, Object... args) {
        invokedMethods.add(new Object[]{controlKey, methodName, args});
    }

    public List<Object[]> getInvokedMethods() {
        return invokedMethods;
    }
}
