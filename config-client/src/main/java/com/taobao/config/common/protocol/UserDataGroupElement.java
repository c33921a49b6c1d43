/*
 * Carries one dataId's data split by IP group, where each group key maps to a list of
 * Swizzle-wrapped data, a gzip flag and a parallel list of base-data maps. The base-data maps hold
 * indexes into that group's string pool. The maps are handed in whole through the setters, and
 * setDataMap also fixes the count reported by size. getIpGroupBaseData turns a group's index maps
 * back into string maps through strBufferPoolMap. getActualData unwraps every group's data and
 * drops each failed entry's base data at the same position, so the data and base-data lists must
 * line up index for index.
 */
package com.taobao.config.common.protocol;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.config.common.Revision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 按照ip分组
 */
public class UserDataGroupElement implements ProtocolElement {
    private static final long  serialVersionUID = 1L;
    public String              dataId;
    public Revision            revision;
    public String[]            clientIds;

    private Map<String, List<Swizzle>> ipGroupDataMap  = new HashMap<String, List<Swizzle>>();
    private Map<String, Boolean> ipGroupisGzipMap  = new HashMap<String, Boolean>();
    private Map<String, List<Map<String, Integer>>> ipGroupBaseDataMap = new HashMap<String, List<Map<String, Integer>>>();
    private Map<String, List<String>> strBufferPoolMap = new HashMap<String, List<String>>();

    public boolean             needAck          = true;

    private int initSize = 0;
    
    public Map<String, Integer> ipGroupDataSize = new HashMap<String, Integer>();
    public UserDataGroupElement(String dataId, Revision revision) {
        super();
        if (dataId == null)
            throw new IllegalArgumentException("dataId can't be null");
        this.dataId = dataId;
        this.revision = (revision == null) ? Revision.UNINITIALIZED_REVISION : revision;
    }

    public Revision getRevision() {
        return revision;
    }

    /**
     * Adds to the list passed in, not to any stored group, wrapping non-Swizzle values the same
     * way UserDataElement.addDatum does.
     */
    public boolean addDatum(List<Swizzle> data, Object datum) {
        if (datum instanceof Swizzle) {
            return data.add((Swizzle) datum);
        } else {
            return data.add(new Swizzle(datum));
        }
    }

    /**
     * Sums the sizes of the given lists into initSize, logging and skipping null lists, then keeps
     * the map itself. initSize is only ever added to, so each call raises size by the new map's
     * total, and later addDatum calls leave it unchanged.
     */
    public void setDataMap(Map<String, List<Swizzle>> ipGroupDataMap) {
        for (Map.Entry<String, List<Swizzle>> data : ipGroupDataMap.entrySet()) {
            String key = data.getKey();
            List<Swizzle> value = data.getValue();
            if (value != null) {
                this.initSize += value.size();
            } else {
                log.info("[data] ipGroup[" + key + "] is null in ipGroupDataMap");
            }
        }
        this.ipGroupDataMap = ipGroupDataMap;
    }
    
    public void setBaseDataMap( Map<String, List<Map<String, Integer>>> baseDataMap){
    	this.ipGroupBaseDataMap = baseDataMap;
    }
    
    public void setisGzipMap(Map<String, Boolean> isGzipMap) {
    	this.ipGroupisGzipMap = isGzipMap;
    }
    
    public Map<String, List<Swizzle>> getIpGroupDataMap(){
    	return this.ipGroupDataMap;
    }
    
    public Map<String, Boolean> getIpGroupisGzipMap() {
    	return this.ipGroupisGzipMap;
    }
    
    public Map<String, List<Map<String, Integer>>> getIpGroupBaseDataMap(){
    	return this.ipGroupBaseDataMap;
    }

    public boolean addDatum(String ipGroup, Object datum) {
        // The group's list is looked up, never created, so the group must already be in the map
        // given to setDataMap.
        List<Swizzle> data = this.ipGroupDataMap.get(ipGroup);

        if (datum instanceof Swizzle) {
	        return data.add((Swizzle) datum);
	    } else {
	        return data.add(new Swizzle(datum));
	    }
    }

    public void addData(String ipGroup, List<?> data) {
        for (Object datum : data) {
    	    addDatum(ipGroup, datum);
    	}
    }
    
    /**
     * Rebuilds each base-data map by swapping every index for the string at that position in the
     * group's pool. For a pool ["x", "y"], {k=1} becomes {k=y}; an index past the end, such as 5,
     * logs an error and maps k to null; a null index leaves k out. If the group has no pool or no
     * base data, the result is an empty list.
     */
    public List<Map<String, String>> getIpGroupBaseData(String ipGroup) {

        List<Map<String, Integer>> baseDatas = this.ipGroupBaseDataMap
                .get(ipGroup);
        List<String> strBufferPool = this.strBufferPoolMap.get(ipGroup);
        List<Map<String, String>> resultBaseDatas = new ArrayList<Map<String, String>>();
        if (strBufferPool == null) {
            log.error("%s", "metaData Restore algorithm strBufferPool==null, dataid="
                            + this.dataId + ", ipGroup=" + ipGroup);

        } else if (baseDatas == null) {
            log.error("%s", "metaData Restore algorithm baseDatas==null, dataid=" + this.dataId
                            + ", ipGroup=" + ipGroup);

        } else {

            for (Map<String, Integer> baseData : baseDatas) {
                Map<String, String> data = new HashMap<String, String>();
                for (Map.Entry<String, Integer> entry : baseData.entrySet()) {

                    Integer index = entry.getValue();
                    if (index != null) {
                        if (index < strBufferPool.size()) {
                            String trueValue = strBufferPool.get(index);
                            data.put(entry.getKey(), trueValue);

                        } else {
                            log.error("%s",
                                            "metaData Restore algorithm, metaData key="
                                                            + entry.getKey() + " index(" + index
                                                            + ") > strBufferPool.size("
                                                            + strBufferPool.size()
                                                            + ") set null return data, dataid="
                                                            + this.dataId + ", ipGroup="
                                                            + ipGroup);
                            data.put(entry.getKey(), null);
                        }

                    }

                }
                resultBaseDatas.add(data);

            }
        }

        return resultBaseDatas;
    }


    public String getDataId() {
        return dataId;
    }

    /**
     * Reports the count summed in setDataMap, not the current number of stored data.
     */
    public int size() {
    	return this.initSize;
    }
    
    public Map<String, List<String>> getStrBufferPoolMap() {
		return strBufferPoolMap;
	}

	public void setStrBufferPoolMap(Map<String, List<String>> strBufferPoolMap) {
		this.strBufferPoolMap = strBufferPoolMap;
	}

    /**
     * Copies the given list so extraction can edit the copy without touching the stored list; a
     * null list gives an empty one.
     */
    public List<Object> getShelteredData(List<Swizzle> data) {
        if (data != null) 
            return new ArrayList<Object>(data);
        else 
            return new ArrayList<Object>();
        
    }

	/**
	 * Builds a new map from each group to its extracted values. The data list passed to
	 * extractShelteredData is a copy, but the base-data list is the stored one, so removals there
	 * change this element.
	 */
	public Map<String, List<Object>> getActualData() {
		Map<String, List<Object>> map = new HashMap<String, List<Object>>();
		for (Map.Entry<String, List<Swizzle>> entry : this.ipGroupDataMap
				.entrySet()) {
			List<Object> data = getShelteredData(entry.getValue());
			List<Map<String, Integer>> baseDataMap = this.ipGroupBaseDataMap
					.get(entry.getKey());
			extractShelteredData(data, baseDataMap);
			// The dropped data leave the stored list as their base data did, so the two stay
			// paired when this is called again.
			if (entry.getValue() != null) {
				for (Iterator<Swizzle> it = entry.getValue().iterator(); it.hasNext();) {
					if (it.next().getObject() == null) {
						it.remove();
					}
				}
			}
			map.put(entry.getKey(), data);
		}
		return map;
	}

	/**
	 * Same in-place walk as UserDataElement.extractShelteredData, but each removal at i also
	 * removes index i from baseDataMap. This keeps the base data aligned with the surviving data,
	 * so baseDataMap must have an entry for every slot of data.
	 */
	public static void extractShelteredData(List<Object> data,
			List<Map<String, Integer>> baseDataMap) {
		for (int i = 0; i < data.size(); i++) {
			Object datum = data.get(i);
			if (datum instanceof Swizzle) {
				try {
					datum = ((Swizzle) datum).extract();
					if (datum == null) {
						log.info("[Data] Null datum is removed.");
					}
				} catch (Exception e) {
					log.warn("[Data] Failed to deserialize the datum due to "
							+ e);
					datum = null;
				}
				if (datum != null) {
					data.set(i, datum);
				} else {
					data.remove(i);
					baseDataMap.remove(i);
					i--; // remove a datum, and i should remain where it is
				}
			}
		}
	}

    public boolean needAck() {
        return needAck;
    }

    public void setNeedAck(boolean needAck) {
        this.needAck = needAck;
    }

    @Override
    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_USER_GROUP_DATA;
    }

    static final Logger        log = LoggerFactory.getLogger(UserDataGroupElement.class);
}
