/*
 * Holds a balance name and an optimistic-lock database name in final fields. Two instances are
 * equal when both strings are equal, so the class can serve as a key in hash-based sets and maps.
 */
package kd.bos.bal.common;

import java.util.Objects;

/**
 * 乐观锁数据体
 * 
 * 
 */
public class OccDBInfo {
	public final String balName;
	public final String occDb;

	OccDBInfo(String balName, String occDb) {
		this.balName = balName;
		this.occDb = occDb;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		OccDBInfo occDBInfo = (OccDBInfo) o;
		return Objects.equals(balName, occDBInfo.balName) && Objects.equals(occDb, occDBInfo.occDb);
	}

	@Override
	public int hashCode() {
		return Objects.hash(balName, occDb);
	}
}
