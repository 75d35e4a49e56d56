/*
 * Identifies a grouping key by its string form and carries the column values behind it, plus
 * optional temporary values for a mapping step. Equality and hashing use only keyStr. Two keys
 * with the same string but different column maps are therefore equal and collapse in hash maps and
 * sets.
 */
package kd.bos.bal.business.core;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

class Key implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private String keyStr;

    private Map<String, Object> colValues;
    // for RDD MappingFunction, temp data, normal is null. Map<string, Obj>, string-fieldName, Obj-field value
    private Map<String, Object> rddColValues;
    
    Key(String keyStr, Map<String, Object> colValues) {
        this.keyStr = keyStr;
        // Stores a read-only view, so the map cannot be changed through this object, though later
        // changes to the passed map still show through.
        this.colValues = Collections.unmodifiableMap(colValues);
    }
    
    /**
     * Leaves every field null. Keys built this way are all equal to each other and share one hash.
     */
    Key() {
        
    }

    String getKeyStr() {
        return keyStr;
    }

    Map<String, Object> getRddColValues() {
        return rddColValues;
    }

    void setRddColValues(Map<String, Object> rddColValues) {
        this.rddColValues = rddColValues;
    }

    Map<String, Object> getColValues() {
        return colValues;
    }

    void setColValues(Map<String, Object> colValues) {
        // Unlike the constructor, this stores the map as given, without the read-only wrapper.
        this.colValues = colValues;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash matches equals by using keyStr alone. A null keyStr hashes to 31 * 1 + 0 = 31.
        result = prime * result + ((keyStr == null) ? 0 : keyStr.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Key other = (Key)obj;
        if (keyStr == null) {
            if (other.keyStr != null) {
                return false;
            }
        } else if (!keyStr.equals(other.keyStr)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Key [keyStr=" + keyStr + ", colValues=" + colValues + "]";
    }

}
