// Stand-in for the host platform's client view proxy service interface.
package kd.bos.form;

public interface IClientViewProxy {
}
