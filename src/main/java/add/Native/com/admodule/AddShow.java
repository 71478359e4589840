/*
 * Builds and sends form-encoded POST requests for account, coin, contest and payment actions, and
 * hands each raw response body to an ErrorListner. Each public action sets a numeric code, gets
 * its URL from AddListner's decrypted field, fills RequestParams and passes them to callFinal, or
 * to postRegistration for the two sign-up/sign-in codes. Every request carries a "nonce" header
 * and an encrypted "device_info" param, both built by getDeviceInfoOrNonce. postRegistration
 * stores the returned access_token under "crypto", and callFinal sends that stored value as the
 * "token" header. So a registration call has to succeed before the other calls carry a token.
 */
package add.Native.com.admodule;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AddShow {
    /**
     * Starts empty and keeps its last value when the telephony lookup throws, so a failed lookup
     * reuses whatever an earlier call stored.
     */
    private String deviceId = "";
    /**
     * Replaced by a new dialog on every request, so the start and dismiss calls act on the dialog
     * of the most recent request.
     */
    private ProgressDialog progressDialog;

    public AddShow() {
    }

    /**
     * Hashes the string's default-charset bytes and returns lowercase hex, always 32 characters
     * when MD5 is available. Returns an empty string if the algorithm is missing.
     */
    private static String md5(String s) {
        String encoded = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h;
                // Masking with 255 turns a negative byte into 0..255, and the empty loop left-pads
                // to two digits. For example, byte 10 gives "a", which becomes "0a", and byte -1
                // gives "ff".
                for (h = Integer.toHexString(aMessageDigest & 255); h.length() < 2; h = "0" + h) {
                }
                hexString.append(h);
            }
            encoded = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return encoded;
    }

    /**
     * Unlike callFinal, this sends no "token" header, because it is the call that obtains the
     * token. Name and phone are sent only for code 1298.
     */
    private void postRegistration(final Context context, final ErrorListner listner, final int codeId, String email, String name, String password, String phone, String deviceToken, final boolean isProgress) {
        String userAgent = System.getProperty("http.agent");
        this.progressDialog = new ProgressDialog(context);
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("nonce", this.getDeviceInfoOrNonce(context, true));
        client.setTimeout(60000);
        // The request URL comes from AddListner's decrypted field, built from the package name and
        // the code.
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        params.put("device_token", deviceToken);
        if (codeId == 1298) {
            params.put("name", name);
            params.put("phone_number", phone);
        }
        params.put("device_info", this.getDeviceInfoOrNonce(context, false));
        client.setUserAgent(userAgent);

        // The handler callbacks run after this method returns. isProgress, codeId, context and the
        // listener are captured as finals for them.
        client.post(finalUrl, params, new AsyncHttpResponseHandler() {
            // Reports only the throwable's message. The status code and body are ignored, and the
            // dialog is dismissed after the listener runs.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listner.onFailed(error.getMessage());
                AddShow.this.dissmissDialog();
            }

            // The dialog was created unshown above, so it appears only when the caller asked for
            // progress.
            public void onStart() {
                if (isProgress) {
                    AddShow.this.startDialog();
                }

            }

            // The dialog is dismissed before parsing, so it closes even when the JSON handling
            // throws.
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AddShow.this.dissmissDialog();
                if (codeId == 1298) {
                    try {
                        JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
                        // On status "1" the access_token is saved under "crypto" for callFinal's
                        // "token" header. Any other status shows the server's "msg" as a long
                        // toast. In both cases the listener then gets the full body.
                        if (json.getString("status").equals("1")) {
                            SecurePreferences.savePreferences(context, "crypto", json.getString("access_token"));

                        } else {
                            Toast.makeText(context, json.getString("msg"), Toast.LENGTH_LONG).show();
                        }
                        listner.onLoaded(new String(responseBody, "UTF-8"));
                    } catch (Exception ex) {
                        // Covers a malformed body, or missing "status", "access_token" or "msg"
                        // keys. The listener then gets onFailed instead of onLoaded.
                        listner.onFailed(ex.getMessage());
                    }
                } else if (codeId == 1398) {
                    try {
                        JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
                        if (json.getString("status").equals("1")) {
                            SecurePreferences.savePreferences(context, "crypto", json.getString("access_token"));
                        } else {
                            Toast.makeText(context, json.getString("msg"), Toast.LENGTH_LONG).show();
                        }
                        listner.onLoaded(new String(responseBody, "UTF-8"));
                    } catch (Exception ex) {
                        listner.onFailed(ex.getMessage());
                    }
                }

            }
        });
    }

    /**
     * Shared path for the paged history calls. It sends only "page" plus the device_info that
     * callFinal adds.
     */
    private void postPage(final Context context, final ErrorListner addAction, int codeId, String page, final boolean isProgress) {
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("page", page);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    /**
     * Shared path for calls that need no fields of their own. The empty params still get
     * device_info in callFinal.
     */
    private void postAction(final Context context, final ErrorListner addAction, int codeId, final boolean isProgress) {
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        this.callFinal(context, addAction, finalUrl, new RequestParams(), isProgress);
    }

    public void add1498tp(final Context context, final ErrorListner addAction, String type, String amount, final boolean isProgress) {
        int codeId = 1498;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("amount", amount);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    public void addPaymentRequest(final Context context, final ErrorListner addAction, String amount, String email, String method, final boolean isProgress) {
        int codeId = 2398;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("amount", amount);
        params.put("email", email);
        params.put("method", method);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    public void addRefferal(final Context context, final ErrorListner addAction, String referBy, final boolean isProgress) {
        int codeId = 2798;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("refer_by", referBy);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    /**
     * Common sender for all calls except registration. It adds device_info to the caller's params
     * object, so a RequestParams passed in is changed by this call.
     */
    public void callFinal(Context context, final ErrorListner addAction, String finalUrl, RequestParams params, final boolean isProgress) {
        String userAgent = System.getProperty("http.agent");
        this.progressDialog = new ProgressDialog(context);
        params.put("device_info", this.getDeviceInfoOrNonce(context, false));
        AsyncHttpClient client = new AsyncHttpClient();
        // Sends whatever registration last saved under "crypto". Before a successful registration,
        // this is whatever SecurePreferences returns for a missing key.
        client.addHeader("token", SecurePreferences.getStringPreference(context, "crypto"));
        client.setTimeout(60000);
        client.setUserAgent(userAgent);
        client.addHeader("nonce", this.getDeviceInfoOrNonce(context, true));
        client.post(finalUrl, params, new AsyncHttpResponseHandler() {
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                addAction.onFailed(error.getMessage());
                AddShow.this.dissmissDialog();
            }

            public void onStart() {
                if (isProgress) {
                    AddShow.this.startDialog();
                }

            }

            // Any 2xx response is passed through raw. Unlike registration, no status field is
            // checked here, so the listener must interpret the body.
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AddShow.this.dissmissDialog();

                try {
                    // Decodes the body as UTF-8. Converting the bytes is the only step inside the
                    // try.
                    addAction.onLoaded(new String(responseBody, "UTF-8"));
                } catch (Exception ex) {
                    addAction.onFailed(ex.getMessage());
                }

            }
        });
    }

    public void changePassword(Context context, ErrorListner addAction, String oldPassword, String newPassword, boolean isProgress) {
        int codeId = 2498;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    public void dailyCheckIn(Context context, ErrorListner addAction, boolean isProgress) {
        int codeId = 1598;
        this.postAction(context, addAction, codeId, isProgress);
    }

    /**
     * Safe to call repeatedly. It is a no-op once the field is null, and it always clears the
     * field so a later start does nothing until a new request creates a dialog.
     */
    public void dissmissDialog() {
        try {
            if (this.progressDialog != null) {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }

                this.progressDialog = null;
            }
        } catch (Exception ex) {
            // A failing dismiss still drops the reference, so no later call retries it.
            this.progressDialog = null;
        }

    }

    public void editProfile(Context context, ErrorListner addAction, String name, String email, String phoneNumber, boolean isProgress) {
        int codeId = 2898;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("email", email);
        params.put("phone_number", phoneNumber);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    public void forgotPassword(Context context, ErrorListner addAction, String email, boolean isProgress) {
        int codeId = 2598;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("email", email);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    public void getCoinHistory(Context context, ErrorListner addAction, String page, boolean isProgress) {
        int codeId = 1698;
        this.postPage(context, addAction, codeId, page, isProgress);
    }

    public void getContestDetail(Context context, ErrorListner addAction, boolean isProgress) {
        int codeId = 1898;
        this.postAction(context, addAction, codeId, isProgress);
    }

    public void getContestHistory(Context context, ErrorListner addAction, String page, boolean isProgress) {
        int codeId = 2298;
        this.postPage(context, addAction, codeId, page, isProgress);
    }

    // isNonce true: MD5 nonce of the device data; false: encrypted hex device info string
    public String getDeviceInfoOrNonce(Context context, boolean isNonce) {
        // The Android ID is read once and cached in the static Ids.androidId. Later calls, in any
        // instance, reuse it while it is non-empty.
        if(Ids.androidId.equals("")){
            Ids.androidId=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); // set Unique ID
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String serial = Build.SERIAL;

        try {
            // Any exception here leaves deviceId unchanged. A null return from getDeviceId becomes
            // the text "null" when concatenated below.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            this.deviceId = telephonyManager.getDeviceId();
        } catch (Exception ex) {
            ex.getMessage();
        }

        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            // Used only when the package lookup throws, so the version string is never null from
            // this branch.
            version = "2.4.4";
        }

        // Empty or null device fields are replaced by "unknown", so the nonce and info string
        // always have a value in each slot.
        if (manufacturer == null || manufacturer.equals("")) {
            manufacturer = "unknown";
        }

        if (model == null || model.equals("")) {
            model = "unknown";
        }

        if (version == null || version.equals("")) {
            version = "unknown";
        }

        if (serial == null || serial.equals("")) {
            serial = "unknown";
        }

        String finalString;
        // Both branches use the same device values, so the nonce header and device_info param stay
        // consistent for one request.
        if (isNonce) {
            finalString = "android" + manufacturer + model + this.deviceId + serial + version + Ids.androidId;

            try {
                // Gives a 32-character hex digest of the concatenated fields. Any device value
                // change alters the nonce.
                finalString = md5(finalString);
            } catch (Exception ex) {
                finalString = "";
                ex.printStackTrace();
            }
        } else {
            // Fields are joined as key=value pairs separated by "||". The imei slot holds deviceId
            // and the udid slot holds the cached Android ID.
            finalString = "device_type=android||device_name=" + manufacturer + "||device_model=" + model + "||imei=" + this.deviceId + "||serial_number=" + serial + "||app_version=" + version + "||udid=" + Ids.androidId;
            MCrypt mcrypt = new MCrypt();
            String encrypted = "";

            try {
                // MCrypt pads to a multiple of 16 bytes before encrypting. For example, a 100-byte
                // string is padded to 112 bytes, giving 224 hex characters.
                encrypted = MCrypt.bytesToHex(mcrypt.encrypt(finalString));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If encryption threw, the param is sent as an empty string rather than failing the
            // request.
            finalString = encrypted;
        }

        return finalString;
    }

    public void getPaymentRequest(Context context, ErrorListner addAction, boolean isProgress) {
        int codeId = 2098;
        this.postAction(context, addAction, codeId, isProgress);
    }

    public void getTotalCoins(Context context, ErrorListner addAction, boolean isProgress) {
        int codeId = 1798;
        this.postAction(context, addAction, codeId, isProgress);
    }

    public void getUserDetail(Context context, ErrorListner addAction, boolean isProgress) {
        int codeId = 1998;
        this.postAction(context, addAction, codeId, isProgress);
    }

    public void participating(Context context, ErrorListner addAction, String contestId, boolean isProgress) {
        int codeId = 2198;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        RequestParams params = new RequestParams();
        params.put("contest_id", contestId);
        this.callFinal(context, addAction, finalUrl, params, isProgress);
    }

    /**
     * Registration flow with code 1298, which also sends name and phone. A successful reply stores
     * the token.
     */
    public void s1298(Context context, ErrorListner addAction, String email, String name, String password, String phone, String deviceToken, boolean isProgress) {
        int codeId = 1298;
        this.postRegistration(context, addAction, codeId, email, name, password, phone, deviceToken, isProgress);
    }

    /**
     * Same as s1298 but with code 1398. Name and phone are accepted but not sent, since
     * postRegistration adds them only for 1298.
     */
    public void s1398(Context context, ErrorListner addAction, String email, String name, String password, String phone, String deviceToken, boolean isProgress) {
        int codeId = 1398;
        this.postRegistration(context, addAction, codeId, email, name, password, phone, deviceToken, isProgress);
    }

    /**
     * Uses callFinal directly with empty params, the same as postAction would with code 2698.
     */
    public void signOut(Context context, ErrorListner addAction, boolean isProgress) {
        int codeId = 2698;
        AddListner addListner = new AddListner(context.getPackageName(), codeId);
        String finalUrl = addListner.decrypted;
        this.callFinal(context, addAction, finalUrl, new RequestParams(), isProgress);
    }

    public void startDialog() {
        try {
            if (this.progressDialog != null) {
                // Does nothing when dismiss has already cleared the field, and any show failure is
                // swallowed.
                this.progressDialog.setMessage("Please Wait");
                this.progressDialog.show();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }
}
