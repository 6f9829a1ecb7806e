// Stand-in for the Kingdee Cosmic platform: the kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
