/*
 * Keeps a bounded set of ids, each with a time, in a map ordered by time so the oldest can be
 * evicted, and serializes it to a string and back. addId replaces an entry with the same id value
 * and, when the cache is full, first drops the oldest entry. saveIds writes entries as id|time
 * joined by @ in ascending time, and loadIds clears the cache and feeds each parsed entry through
 * addId, so the size limit still applies.
 */
package com.ss.union.gamecommon.util;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IdCache {
	
	public static final int TYPE_PUSH = 0;
	public static final int TYPE_NOTIFY = 1;
	
	private static final String TAG = "IdCache";
	
	private final int mMaxCount;
	
	/**
	 * Keys are ordered by time, but entries with equal id values compare as 0, so lookup and
	 * removal by an Id with the same id value find the stored entry whatever its time.
	 */
	private final TreeMap<Id,Id> mIds = new  TreeMap<Id,Id>(new Comparator<Id>(){

		@Override
		public int compare(Id lhs, Id rhs) {
			if(lhs == null) {
				return 1;
			}
			if(rhs == null ) {
				return -1;
			}
			if(lhs.equals(rhs)) {
				return 0;
			}
			if(lhs.time > rhs.time) {
				return 1;
			}
			return -1;
		}});

	public IdCache(int id_cache_size) {
		super();
		this.mMaxCount = id_cache_size;
	}
	
	public synchronized boolean isIdExist(Id id) {
		boolean exist = false;
		if(id == null) {
			return exist;
		}
		// containsValue uses Id.equals, so matching is by id value only and scans every entry.
		exist = mIds.containsValue(id);
		if(Logger.debug()) {
			Logger.d(TAG, "isidExist : " + exist);
		}
		return exist;
	}
	
	public synchronized Id getId(Id id) {
		if(id == null) {
			return null;
		}
		Id result = null;
		try {
			for (Id value : mIds.values()) {
				if (value.equals(id)) {
					result = value;
				}
			}
			if(Logger.debug() && result != null) {
				Logger.d(TAG, "getId : " + result.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public synchronized void addId(Id id) {
		if(id == null) {
			return;
		}
		try {
			if(Logger.debug()) {
				Logger.d(TAG, "addId : " + id.toString());
			}
			if(Logger.debug()) {
				Logger.d(TAG, "before removeIds");
				saveIds();
			}
			// Example with a limit of 2 holding 5|10 and 7|20: adding 9|30 evicts 5|10, the
			// smallest time. Re-adding 7|40 evicts nothing and replaces 7|20, leaving 9|30 then
			// 7|40.
			if(mIds.size() >= mMaxCount && !isIdExist(id)) {
				if(Logger.debug()) {
					Logger.d(TAG, "removeId : " + mIds.get(mIds.firstKey()).toString());
				}
				mIds.remove(mIds.firstKey());
			}
			if(isIdExist(id)) {
				if(Logger.debug()) {
					Logger.d(TAG, "removeId : " + getId(id).toString());
				}
				mIds.remove(getId(id));
			}
			mIds.put(id, id);
			if(Logger.debug()) {
				Logger.d(TAG, "after removeIds");
				saveIds();
			}
			if(Logger.debug()) {
				Logger.d(TAG, "Ids size : " + mIds.size());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized String saveIds() {
		String result = "";
		try {
			StringBuilder stringBuilder = new StringBuilder();
			Set<Map.Entry<Id,Id>> entrySet = mIds.entrySet();
			int i=0;
			for (Map.Entry<Id,Id> entry : entrySet)  {
				Id value = entry.getValue();
				if(value == null) {
					continue;
				}
				if( i != entrySet.size() -1) {
					stringBuilder.append(value.toString()).append("@");
				} else {
					stringBuilder.append(value.toString());
				}
				i++;
			}
			result = stringBuilder.toString();
			if(Logger.debug()) {
				Logger.d(TAG, "saveIds : " + result);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public synchronized void loadIds(String idStr) {
		if(StringUtils.isEmpty(idStr)) {
			return;
		}
		if(Logger.debug()) {
			Logger.d(TAG, "loadIds : " + idStr);
		}
		try {
			mIds.clear();
			String[] arrStr = idStr.split("@");
			if(arrStr != null) {
				for(String str : arrStr) {
					Id id = new Id();
					// A non-numeric part makes Long.valueOf throw, and the catch below ends the
					// load at that entry, keeping those already added.
					id.parseString(str);
					addId(id);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public class Id {
		public Long id;
		public long time;
		
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof Id) || o == null) {
				return super.equals(o);
			}
			return id.equals(((Id)o).id);
		}
		
		@Override
		public int hashCode() {
			return id.hashCode();
		}
		
		@Override
		public String toString() {
			return new StringBuilder().append(id).append("|").append(time).toString();
		}
		
		public void parseString(String str) {
			if(str == null){
				return;
			}
			String[] arrStr = str.split("\\|");
			if(arrStr != null && arrStr.length == 2) {
				id = Long.valueOf(arrStr[0]);
				time = Long.valueOf(arrStr[1]);
			}
		}
	}
	
}
