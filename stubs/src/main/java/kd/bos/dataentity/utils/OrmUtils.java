// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Entity types of plain Java classes: a class marked with {@link Table} is stored in that table,
 * each field in column "F" + NAME; field "id" is the primary key FID.
 */
public final class OrmUtils {

    /** The table of a class stored by the ORM. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Table {
        String value();
    }

    private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return TYPES.computeIfAbsent(type, BeanEntityType::new);
    }
}
