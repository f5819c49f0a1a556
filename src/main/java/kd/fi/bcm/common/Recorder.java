/*
 * Mutable holder for one value, so code inside a lambda can replace a value that is also visible
 * outside it.
 */
package kd.fi.bcm.common;

/**
 * 可在lambda中修改的记录值
 */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
