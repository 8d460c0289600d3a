/*
 * Turns query rows into objects of type T by reflection. Database.select places the cursor on the
 * first row and calls read, which builds one instance per row and fills each field annotated with
 * Column from the column of the same name or the annotation's value. The value is read with the
 * cursor getter that matches the field type, and a row that fails to map is left out.
 */
package eu.wellatia.sidip.context.tools;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import eu.wellatia.sidip.context.annotations.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SelectStatement<T> extends Statement {

    private static final String TAG = UpdateStatement.class.getSimpleName();

    /**
     * Filled by read and never cleared, so reading twice with the same statement appends the
     * second rows after the first.
     */
    private final List<T> objects;

    private Class<T> type;

    public SelectStatement(Context context, int query, Class<T> type) {

        super(context, query);
        this.objects = new ArrayList<>();
        this.type = type;
    }

    public SelectStatement(Context context, String query, Class<T> type) {

        super(context, query);
        this.objects = new ArrayList<>();
        this.type = type;
    }

    public List<T> getObjects() {

        return objects;
    }

    public T getObject() {

        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * Picks the getter from the field type: String, Boolean (an int greater than 0, so 2 gives
     * true and 0 false), Float, Double, Long, and every other type as an int; an SQL NULL gives
     * null.
     */
    private Object read(Cursor c, String columnName, Class<?> type) {

        final int column = c.getColumnIndex(columnName);
        if (type.equals(String.class)) {

            return !c.isNull(column) ? c.getString(column) : null;
        } else if (type.equals(Boolean.class)) {

            return !c.isNull(column) ? c.getInt(column) > 0 : null;
        } else if (type.equals(Float.class)) {

            return !c.isNull(column) ? c.getFloat(column) : null;
        } else if (type.equals(Double.class)) {

            return !c.isNull(column) ? c.getDouble(column) : null;
        } else if (type.equals(Long.class)) {

            return !c.isNull(column) ? c.getLong(column) : null;
        } else {

            return !c.isNull(column) ? c.getInt(column) : null;
        }
    }

    public T decompile(Cursor c) {

        try {

            // Needs a no-argument constructor that newInstance can call; any failure while
            // building or filling the object returns null, which read skips.
            final T object = type.newInstance();
            for (Field field : type.getDeclaredFields()) {

                if (field.isAnnotationPresent(Column.class)) {

                    final Column column = field.getAnnotation(Column.class);
                    // An empty annotation value falls back to the field name as the column name.
                    final String columnName = TextUtils.isEmpty(column.value()) ? field.getName() : column.value();
                    field.setAccessible(true);
                    field.set(object, read(c, columnName, field.getType()));
                }
            }

            return object;
        } catch (Throwable thr) {

            return null;
        }
    }

    /**
     * Starts at the cursor's current row, so the caller must position it first; each row is tried
     * once and the cursor advances whether or not it mapped.
     */
    public void read(Cursor c) {

        while (!c.isAfterLast()) {

            T object = decompile(c);
            if (object != null) {

                this.objects.add(object);
            }

            c.moveToNext();
        }
    }
}
