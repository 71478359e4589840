package add.Native.com.admodule;

// Handed in by the app: AddShow answers every call through it.
public interface ErrorListner {
    void onLoaded(String body);

    void onFailed(String message);
}
