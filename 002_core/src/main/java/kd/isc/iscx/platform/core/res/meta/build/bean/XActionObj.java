/*
 * Holds a user operation: an action, its parameter and a data name. All three are set once in the
 * constructor and only read afterwards.
 */
package kd.isc.iscx.platform.core.res.meta.build.bean;

/**
 * 用户操作对象
 */
public class XActionObj {
    /** 操作对象 */
    private String action;
    /** 参数 */
    private String param;
    /** 数据名字 */
    private String name;

    public XActionObj(String action, String param, String name) {
        this.action = action;
        this.param = param;
        this.name = name;
    }

    public String getAction() {
        return this.action;
    }

    public String getParam() {
        return this.param;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        // Concatenates the three values with no separator between them, and a null value appears
        // as "null".
        return this.action + this.param + this.name;
    }
}
