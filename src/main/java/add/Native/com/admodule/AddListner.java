package add.Native.com.admodule;

public class AddListner {
    // the server's base URL, set by the app before its first call, e.g. "http://127.0.0.1:8080/"
    public static String baseUrl = "";
    public String decrypted;

    public AddListner(String packageName, int codeId) {
        this.decrypted = baseUrl + codeId;
    }
}
