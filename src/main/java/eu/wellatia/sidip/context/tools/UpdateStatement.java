package eu.wellatia.sidip.context.tools;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * Class used to declare statements to be executed as SQL {@code UPDATE} statement.
 * */
public class UpdateStatement extends Statement {

    /**
     * The statement text comes either from a string resource or is passed in directly.
     */
    private static final String TAG = "UpdateStatement";

    /**
     * Constructor create statement and pass context object for internal use.
     * @param context Context object used to create statement object.
     * @param id Statement ID to specify query string object from resources to execute on database.
     */
    public UpdateStatement(Context context, @StringRes int id) {
        super(context, id);
    }

    /**
     * Constructor create statement and pass context object for internal use.
     * @param context Context object used to create statement object.
     * @param query Query string given to declare statement to be execute.
     * */
    public UpdateStatement(Context context, String query) {
        super(context, query);
    }

    @Override
    public UpdateStatement compile(Object object) {
        // Narrows the return type so chained calls keep the UpdateStatement type.
        super.compile(object);
        return this;
    }
}
