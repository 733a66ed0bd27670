// Stand-in for the host platform's data entity type interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
