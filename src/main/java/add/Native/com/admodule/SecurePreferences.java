package add.Native.com.admodule;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void savePreferences(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getStringPreference(Context context, String key) {
        return preferences(context).getString(key, "");
    }
}
