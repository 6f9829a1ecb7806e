// Stand-in for the Kingdee Cosmic platform: the group field of grouped base data.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
