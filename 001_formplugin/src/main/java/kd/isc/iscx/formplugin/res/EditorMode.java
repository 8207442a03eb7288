package kd.isc.iscx.formplugin.res;

/**
 * How bindResourceDetails should present details; EXTENDS means the resource can only be extended.
 */
public enum EditorMode {
    VIEW,  // 浏览模式
    NEW, // 创建模式
    UPDATE, // 更新模式
    EXTENDS // 扩展模式
}
