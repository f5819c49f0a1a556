/*
 * Getter-only dimension contract; Dimension returns its own live member list from getMembers.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.List;

/**
 * 维度：编码、名称、成员树实体（uqCode）及选中的成员
 */
public interface IDimension extends Serializable {

    String getNumber();

    String getName();

    String getUqCode();

    List<IDimMember> getMembers();
}
