/*
 * Data transform that replaces id values in a DataSet with the master ids of their entities. Each
 * data column is paired with a type column that names the entity, and only values whose type is in
 * supportTypes are rewritten. doTransform keeps the pairs present in the input, then a
 * reduce-group function buffers rows, collects ids per type and resolves them through a cache
 * keyed by account and entity that falls back to a database query. Finally it emits the rewritten
 * rows. The cache is static, so it is shared across transforms and threads.
 */
package kd.bos.bal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class MasterIdTrans implements IDataTransform {

    /**
     * typeCols[i] is the column holding the entity name for the id stored in cols[i]; the
     * constructor requires both arrays to be non-empty and of equal length.
     */
    private final String[] typeCols;
    private final String[] cols;
    private final Set<String> supportTypes;

    public MasterIdTrans(String[] typeCols, String[] cols, Set<String> supportTypes) {
        if(typeCols == null || typeCols.length == 0){
            throw new IllegalArgumentException("MasterIdTrans constructor args: typeCols cannot be empty.");
        }
        if(cols == null || cols.length == 0){
            throw new IllegalArgumentException("MasterIdTrans constructor args: cols cannot be empty.");
        }
        if(supportTypes == null || supportTypes.isEmpty()){
            throw new IllegalArgumentException("MasterIdTrans constructor args: supportTypes cannot be empty.");
        }
        if(typeCols.length != cols.length) {
            throw new IllegalArgumentException("MasterIdTrans constructor args: typeCols and cols mismatch.");
        }
        this.typeCols = typeCols;
        this.cols = cols;
        this.supportTypes = supportTypes;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        int len = cols.length;
        // pairs of (data column index, type column index)
        List<Integer> existColIdx = new ArrayList<>(len*2);
        // A pair is kept only when both of its columns exist in the input meta; missing pairs are
        // skipped without notice.
        for(int i=0; i<len; i++){
            int colIdx = rowMeta.getFieldIndex(cols[i], false);
            int typeColIdx = rowMeta.getFieldIndex(typeCols[i], false);
            if(colIdx >= 0 && typeColIdx >= 0){
                existColIdx.add(colIdx);
                existColIdx.add(typeColIdx);
            }
        }

        // When no pair is present, the input DataSet is returned as is and no lookup happens.
        if(existColIdx.isEmpty()){
            BalLogUtil.info("MasterIdTrans.doTransform existColIdx is empty");
            return srcData;
        }

        // The function reports the input row meta as its result meta, so the output keeps the same
        // columns and only the id values change.
        return srcData.reduceGroup(new MidReduceGroupFunc(rowMeta, existColIdx, this.supportTypes));
    }

    private static  class MidReduceGroupFunc extends ReduceGroupFunctionWithCollector {

        RowMeta rowMeta;
        int[] dataTypeIdxs;
        int[] dataIdxs;
        Set<String> types;

        /**
         * Splits the flat pair list: for example [3,1,5,2] gives dataIdxs [3,5] and dataTypeIdxs
         * [1,2].
         */
        MidReduceGroupFunc(RowMeta rowMeta, List<Integer> existColIdx, Set<String> supportTypes){
            this.rowMeta = rowMeta;
            this.types = supportTypes;
            int len = existColIdx.size() / 2;
            dataTypeIdxs = new int[len];
            dataIdxs = new int[len];

            for(int i=0; i<len; i++){
                int idx = 2*i;
                dataIdxs[i] = existColIdx.get(idx);
                dataTypeIdxs[i] = existColIdx.get(idx+1);
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public void reduce(Iterator<Row> iterator, Collector collector) {
            List<Object[]> datas = new ArrayList<>(256);
            Map<String, Set<Long>> idMap = new HashMap<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                collectIds(idMap, row);

                datas.add(RowUtil.toArray(row));
                if(datas.size() > QUERY_BATCH){
                    batchPutMasterId(idMap,datas);
                    outData(collector, datas);
                    datas.clear();
                }
            }
            if(datas.size() > 0){
                batchPutMasterId(idMap,datas);
                outData(collector, datas);
                datas.clear();
            }
        }

        /**
         * Records each id under its type value, but only for supported types; the type value is
         * later used as the entity name to query.
         */
        private void collectIds(Map<String, Set<Long>> idMap, Row row){
            int len = dataTypeIdxs.length;
            for(int i=0; i<len;i++){
                String type = row.getString(dataTypeIdxs[i]);
                if(types.contains(type)){
                    idMap.computeIfAbsent(type,k -> new HashSet<>()).add(row.getLong(dataIdxs[i]));
                }
            }
        }

        private void outData(Collector collector, List<Object[]> datas){
            for(Object[] data: datas) {
                collector.collect(data);
            }
        }

        /**
         * Rewrites ids in place inside the buffered arrays. An id without a row in its entity gets
         * no map entry, so the lookup yields null and the column becomes null. The type's inner
         * map always exists, because collectIds saw the same rows.
         */
        private void batchPutMasterId(Map<String, Set<Long>> idCache, List<Object[]> datas){
            Map<String, Map<Long,Long>> cacheIds = getMasterIdFromCache(idCache);
            for(Object[] data: datas){
                int len = dataTypeIdxs.length;
                for(int i=0; i<len;i++){
                    String type = (String)data[dataTypeIdxs[i]];
                    if(types.contains(type)){
                        Long id = (Long)data[dataIdxs[i]];
                        id = cacheIds.get(type).get(id);
                        data[dataIdxs[i]] = id;
                    }
                }
            }
        }

        /**
         * Makes one cache lookup per entity type in the collected map.
         */
        private Map<String, Map<Long, Long>> getMasterIdFromCache(Map<String, Set<Long>> idCache) {
            Map<String, Map<Long, Long>> result = new HashMap<>(8);
            for(Map.Entry<String, Set<Long>> entry :idCache.entrySet()){
                String entityName = entry.getKey();
                result.put(entityName, MidCache.create(entityName).getIdMasterIds(entry.getValue()));
            }
            return result;
        }

        /**
         * Row count that triggers a flush, bounding both the buffer and the size of each IN query.
         */
        final static int QUERY_BATCH = 1000;
    }

    /**
     * Insertion-ordered map from id to master id. Once more than 10,000 entries are stored,
     * removeEldestEntry drops the oldest inserted entry on each put. Reads take the read lock and
     * writes take the write lock.
     */
    static class MidCache extends LinkedHashMap<Long,Long> {
        private final static Map<String, MidCache> LOCAL_CACHE = new ConcurrentHashMap<>();
        private final static int MAX_ID_LEN = 1_0000;
        private final String entityName;

        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private final Lock readLock = lock.readLock();
        private final Lock writeLock = lock.writeLock();

        static MidCache create(String entityName){
            // The key joins the account id, "_" and the entity name, so accounts never share
            // entries; computeIfAbsent creates at most one cache per key.
            String cacheKey = RequestContext.getOrCreate().getAccountId()+"_"+entityName;
            return LOCAL_CACHE.computeIfAbsent(cacheKey, k -> new MidCache(entityName));
        }

        private MidCache(String entityName){
            this.entityName = entityName;
        }

        /**
         * Cache hits come first; misses go to the database in one IN query and are stored and
         * merged. Ids with no database row stay missing from the result.
         */
        Map<Long, Long> getIdMasterIds(Set<Long> ids){
            Map<Long, Long> result = loadFromCache(ids);
            List<Long> notExistId = new ArrayList<>();
            for(Long id : ids){
                if(!result.containsKey(id)){
                    notExistId.add(id);
                }
            }
            if(!notExistId.isEmpty()) {
                Map<Long, Long> resultFromDB = loadFromDB(notExistId);
                putCache(resultFromDB);
                result.putAll(resultFromDB);
            }

            return result;
        }

        private Map<Long, Long> loadFromDB(List<Long> notExistId){
            Map<Long,Long> result = new HashMap<>();
            try(DataSet data = QueryServiceHelper.queryDataSet("loadFromDB", entityName,
                    "id,masterid", new QFilter("id","in",notExistId).toArray(), null)){
                RowMeta rowMeta = data.getRowMeta();
                int idxId = rowMeta.getFieldIndex("id");
                int idxMid = rowMeta.getFieldIndex("masterid");
                for(Row row : data){
                    result.put(row.getLong(idxId), row.getLong(idxMid));
                }
            }
            return result;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
            return size() > MAX_ID_LEN;
        }

        /**
         * get on an insertion-ordered LinkedHashMap does not reorder entries, so readers holding
         * the shared read lock at the same time do not change the map.
         */
        Map<Long, Long> loadFromCache(Collection<Long> ids) {
            Map<Long, Long> result = new HashMap<>();
            readLock.lock();
            try {
                for(Long id : ids) {
                    Long val = get(id);
                    if (val != null) {
                        result.put(id, val);
                    }
                }
            }finally{
                readLock.unlock();
            }
            return result;
        }

        void putCache(Map<Long, Long>  idMasterIds) {
            writeLock.lock();
            try {
                putAll(idMasterIds);
            }finally{
                writeLock.unlock();
            }
        }

        @Override
        public void clear(){
            writeLock.lock();
            try{
                super.clear();
            }finally{
                writeLock.unlock();
            }
        }

        /**
         * Equality and hash code use only entityName and ignore the stored entries.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MidCache that = (MidCache) o;
            return entityName.equals(that.entityName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(entityName);
        }
    }
}
