package eu.wellatia.sidip.context.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.StringRes;

import eu.wellatia.sidip.context.annotations.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Base class used to declare statements to be executed as SQL statement.
 * */
public abstract class Statement {
    /**
     * Tag for debug and error output. Use the class name as tag.
     * */
    private static final String TAG = "Statement";

    /**
     * Context object holding in order to create actions over database, get text resource and use other system services resources.
     * */
    private Context context;

    /**
     * Declare statement SQL query.
     * */
    protected String query;

    /**
     * {@code true} if statement execute was succeeded, {@code false} otherwise.
     * */
    private boolean success;

    /**
     * Constructor create statement and pass context object for internal use.
     * @param context Context object used to create statement object.
     * @param query Query string given to declare statement to be execute.
     * */
    protected Statement(Context context, String query) {
        this.context = context;
        this.query = query;
    }

    /**
     * Constructor create statement and pass context object for internal use.
     * @param context Context object used to create statement and get text message of query from resources.
     * @param id Statement ID to specify query string object from resources to execute on database.
     * */
    protected Statement(Context context, @StringRes int id) {
        // The resource string is read once here; later edits go through replace on the stored
        // copy.
        this(context, context.getString(id));
    }

    /**
     * Gets context object stored in this statement to perform database related operations.
     * */
    protected Context getContext() {
        return context;
    }

    /**
     * Gets query string to be execute as SQL statement.
     * @return Return query string stored in this statement object.
     * */
    public final String getQuery() {
        return query;
    }

    /**
     * Check if statement execute was completed successfully.
     * @return {@code true} if statement execute was succeeded, {@code false} otherwise.
     * */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Setup success status to the statement, to inform users if statement was complete successfully or not.
     * @param success {@code true} if statement execute was succeeded, {@code false} otherwise.
     * */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Compile statement basing on parameters of object passed.
     * @param object Object where column fields and methods used as statement parameters are declared.
     * @return Return this object.
     * */
    protected Statement compile(Object object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (!field.isAnnotationPresent(Column.class)) {
                continue;
            }
            try {
                Column column = field.getAnnotation(Column.class);
                // Field placeholders are the column value or the field name, prefixed with a
                // colon and matched up to a word boundary, e.g. field "id" matches ":id" but not
                // the start of ":idx".
                String key = String.format(":%s\\b", TextUtils.isEmpty(column.value()) ? field.getName() : column.value());
                field.setAccessible(true);
                replace(key, field.get(object));
            }
            catch (Throwable exception) {
                // A failing column is logged and skipped, leaving its placeholder in the query.
                Log.e(TAG, exception.getMessage(), exception);
            }
        }
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Column.class)) {
                continue;
            }
            try {
                Column column = method.getAnnotation(Column.class);
                // Methods are keyed like fields, falling back to the method name.
                String key = String.format(":%s\\b", TextUtils.isEmpty(column.value()) ? method.getName() : column.value());
                method.setAccessible(true);
                replace(key, method.invoke(object));
            }
            catch (Throwable exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        }
        return this;
    }

    /**
     * Replaces all occurrences of given key with value passed when declaring statement query to be execute. Values are converted to SQL strings, numerical values and logic values.
     * @param key Key string to search using with regex.
     * @param value Value of any type to be replaced.
     * */
    protected void replace(String key, Object value) {
        if (value == null) {
            // Null values become the SQL literal NULL without quotes.
            query = query.replaceAll(key, "NULL");
        }
        else if (value instanceof String) {
            // Quotes are doubled to keep the literal intact; the replacement is taken literally.
            query = query.replaceAll(key, Matcher.quoteReplacement(
                    String.format("'%s'", value.toString().replace("'", "''"))));
        }
        else if (value instanceof Boolean) {
            // Booleans are written as 1 or 0.
            query = query.replaceAll(key, String.format("%d", (Boolean) value ? 1 : 0));
        }
        else if (value instanceof Number) {
            if (value instanceof Float) {
                // English locale keeps a dot as decimal separator; "%f" keeps six decimals, so
                // 1.5f becomes 1.500000.
                query = query.replaceAll(key, String.format(Locale.ENGLISH, "%f", ((Number) value).floatValue()));
            }
            else if (value instanceof Double) {
                query = query.replaceAll(key, String.format(Locale.ENGLISH, "%f", ((Number) value).doubleValue()));
            }
            else if (value instanceof Long) {
                query = query.replaceAll(key, String.valueOf(((Number) value).longValue()));
            }
            else {
                // Other Number types are cut to int, so a BigDecimal 2.7 becomes 2 and large
                // values may overflow.
                query = query.replaceAll(key, String.valueOf(((Number) value).intValue()));
            }
        }
    }
}
