/*
 * Marks a public model field for the DAO's reflection mapping. It gives the column name, a type
 * keyword that picks the conversion, and whether insert skips the field.
 */
package app.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * 数据库字段名
     */
    String columnName();

    /**
     * 字段类型
     */
    String type() default "TEXT";

    /**
     * 是否不保存
     */
    boolean ignored() default false;
}
