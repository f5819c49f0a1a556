/*
 * Counts the cells written and cleared by a multidimensional save. Each addSaved or addCleared
 * call raises one counter by one. mergeVerifyResult adds another result's counts into this one, so
 * results from several areas can be totalled.
 */
package kd.fi.bcm.business.olap.verify;

/**
 * 多维保存结果：写入的单元格数与清除的单元格数，各区域的结果可合并
 */
public class VerifyResult {

    private int savedCount;

    private int clearedCount;

    public void addSaved() {
        savedCount++;
    }

    public void addCleared() {
        clearedCount++;
    }

    public int getSavedCount() {
        return savedCount;
    }

    public int getClearedCount() {
        return clearedCount;
    }

    /**
     * 合并另一区域的结果；null不计
     */
    public void mergeVerifyResult(VerifyResult other) {
        if (other != null) {
            // For example, saved 3 merged with saved 2 gives saved 5.
            savedCount += other.savedCount;
            clearedCount += other.clearedCount;
        }
    }

    @Override
    public String toString() {
        return "VerifyResult(saved=" + savedCount + ", cleared=" + clearedCount + ")";
    }
}
