package add.Native.com.admodule;

public class Ids {
    // the device's ANDROID_ID, filled by AddShow on its first call
    public static String androidId = "";
}
