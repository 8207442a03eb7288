/*
 * Defines the fixed catalog kinds and the hierarchy between them: Industry over System over
 * Module, Scene over Solution, and Common standing alone. Each constant supplies the kind its
 * parent must have, its localized label, and whether it may hold child catalogs.
 * CatalogUtil.checkParent reads parentType to validate a catalog's parent.
 */
package kd.isc.iscx.platform.core.res;

import kd.bos.dataentity.resource.ResManager;

public enum CatalogType {

    /**
     * Root of the connector branch: it has no parent and is the required parent of System
     * catalogs.
     */
    Industry {

        @Override
        public CatalogType parentType() {
            return null;
        }

        @Override
        public String label() {
            return ResManager.loadKDString("连接器", "CatalogType_0", "isc-iscx-platform-core");
        }

        @Override
        public boolean isLeaf() {
            return false;
        }
    },

    System {

        @Override
        public CatalogType parentType() {
            return Industry;
        }

        @Override
        public String label() {
            return ResManager.loadKDString("系统", "CatalogType_1", "isc-iscx-platform-core");
        }

        @Override
        public boolean isLeaf() {
            return false;
        }
    },

    /**
     * Module ends the Industry branch, so a Module catalog's parent must be a System catalog.
     */
    Module {

        @Override
        public CatalogType parentType() {
            return System;
        }

        @Override
        public String label() {
            return ResManager.loadKDString("模块", "CatalogType_2", "isc-iscx-platform-core");
        }

        @Override
        public boolean isLeaf() {
            return true;
        }
    },

    /**
     * Scene is the second root and the required parent of Solution catalogs.
     */
    Scene {
        @Override
        public CatalogType parentType() {
            return null;
        }

        @Override
        public String label() {
            return ResManager.loadKDString("数据流方案", "CatalogType_3", "isc-iscx-platform-core");
        }

        @Override
        public boolean isLeaf() {
            return false;
        }
    },

    Solution {
        @Override
        public CatalogType parentType() {
            return Scene;
        }

        @Override
        public String label() {
            return ResManager.loadKDString("解决方案", "CatalogType_4", "isc-iscx-platform-core");
        }

        @Override
        public boolean isLeaf() {
            return true;
        }
    },

    /**
     * Common is both a root and a leaf, so it takes no parent and holds no children.
     */
    Common {
        @Override
        public CatalogType parentType() {
            return null;
        }

        @Override
        public String label() {
            return ResManager.loadKDString("公共资源", "CatalogType_5", "isc-iscx-platform-core");
        }

        @Override
        public boolean isLeaf() {
            return true;
        }
    };

    /**
     * @return 上级目录类别
     */
    public abstract CatalogType parentType();

    /**
     * @return 类别名称
     */
    public abstract String label();

    /**
     * @return 是否叶子目录
     */
    public abstract boolean isLeaf();

    /**
     * Compares against the exact constant name and is case-sensitive, so "common" or null gives
     * false. The three names checked are the constants whose parentType returns null.
     */
    public static boolean isRoot(String type) {
        return Common.name().equals(type) || Industry.name().equals(type) || Scene.name().equals(type);
    }
}
