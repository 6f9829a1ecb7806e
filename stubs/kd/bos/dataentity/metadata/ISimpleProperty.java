// Stand-in for the Kingdee Cosmic platform: marks a property that holds a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
