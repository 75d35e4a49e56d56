// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

public class SqlParameter {

    final String name;
    final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.value = value;
    }
}
