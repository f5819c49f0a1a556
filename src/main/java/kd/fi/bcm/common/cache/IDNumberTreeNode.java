/*
 * Immutable, serializable node of a dimension member tree, holding id, number, name, long number,
 * dimension number, a leaf flag and a link to its parent. Nodes point only upward, so ancestry is
 * found by following getParent until it returns null.
 */
package kd.fi.bcm.common.cache;

import java.io.Serializable;

/**
 * 维度成员树节点
 */
public class IDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String number;

    private final String name;

    private final String longNumber;

    private final String dimNumber;

    private final boolean leaf;

    /**
     * The parent is not transient, so serializing a node also serializes its whole chain of
     * ancestors.
     */
    private final IDNumberTreeNode parent;

    public IDNumberTreeNode(long id, String number, String name, String longNumber, String dimNumber, boolean leaf,
            IDNumberTreeNode parent) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.dimNumber = dimNumber;
        this.leaf = leaf;
        this.parent = parent;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * The leaf flag is stored as given, not derived from the tree.
     */
    public boolean isLeaf() {
        return leaf;
    }

    /**
     * 根成员没有上级，返回null
     */
    public IDNumberTreeNode getParent() {
        return parent;
    }
}
