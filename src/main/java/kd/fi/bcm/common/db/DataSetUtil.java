/*
 * Keeps DataSets in a static concurrent map under random UUID keys. Callers read a DataSet back
 * page by page and remove it with close.
 */
package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;

/**
 * 服务端DataSet缓存，供分页读取；已关闭或不存在的缓存读出空DataSet
 */
public final class DataSetUtil {

    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>(16);

    private DataSetUtil() {
    }

    public static String cacheDataSet(DataSet ds) {
        String cacheId = UUID.randomUUID().toString();
        CACHE.put(cacheId, ds);
        return cacheId;
    }

    /**
     * 跳过startIndex行，最多读取pageSize行
     */
    public static DataSet getData(String cacheId, int startIndex, int pageSize) {
        DataSet ds = CACHE.get(cacheId);
        if (ds == null) {
            return new DataSet(new String[0], new ArrayList<>(0));
        }
        // Clamps the start to the range 0 to size. With size 10 and start 12, from is 10 and the
        // page is empty.
        int from = Math.min(Math.max(startIndex, 0), ds.size());
        // Widened to long so from plus a large pageSize such as Integer.MAX_VALUE cannot overflow,
        // and a negative page size reads nothing.
        int to = (int) Math.min((long) from + Math.max(pageSize, 0), ds.size());
        return new DataSet(ds.getFields(), ds.getRows().subList(from, to));
    }

    public static DataSet getAllData(String cacheId) {
        // Integer.MAX_VALUE as the page size returns every row from the start.
        return getData(cacheId, 0, Integer.MAX_VALUE);
    }

    public static void close(String cacheId) {
        // ConcurrentHashMap rejects null keys, so a null id is skipped instead of throwing.
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }
}
