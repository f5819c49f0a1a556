package kd.fi.bcm.business.olap;

import java.io.Serializable;

/**
 * 关联成员提供者：由一个成员得到其关联成员，并提供当前的场景、年、期间
 */
public interface IRelaMembSupplier<K, V> extends Serializable {

    /**
     * Returns the related member for key. The meaning of the key is up to each implementation.
     */
    V access(K key);

    String getModelNumber();

    String getCurrentScenario();

    String getCurrentYear();

    String getCurrentPeriod();
}
