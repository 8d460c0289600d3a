package eu.wellatia.sidip.model.tools;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

public final class Drawables {

    private Drawables() {
    }

    /**
     * Decodes a Base64 encoded image, as the server sends it, into a drawable.
     */
    public static Drawable decodeBase64(Resources resources, String image) {
        // Bad Base64 throws IllegalArgumentException; bytes that are no image give a null bitmap.
        byte[] bytes = Base64.decode(image, Base64.DEFAULT);
        return new BitmapDrawable(resources, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
