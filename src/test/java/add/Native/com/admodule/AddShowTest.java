package add.Native.com.admodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.function.Consumer;

import stubs.AddServer;

@RunWith(RobolectricTestRunner.class)
public class AddShowTest {
    private final AddShow addShow = new AddShow();
    private Context context;
    private AddServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        server = new AddServer(0);
        AddListner.baseUrl = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // runs one call and idles the main looper until the listener answers: the body, or "failed: " and the message
    private String answer(Consumer<ErrorListner> call) throws Exception {
        String[] answer = new String[1];
        call.accept(new ErrorListner() {
            public void onLoaded(String body) {
                answer[0] = body;
            }

            public void onFailed(String message) {
                answer[0] = "failed: " + message;
            }
        });
        for (int i = 0; i < 3000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    private JSONObject call(Consumer<ErrorListner> call) throws Exception {
        return new JSONObject(answer(call));
    }

    private String status(Consumer<ErrorListner> call) throws Exception {
        return call(call).getString("status");
    }

    private void signUp(String email) throws Exception {
        assertEquals("1", status(l -> addShow.s1298(context, l, email, "Ann", "pw", "555", "push", false)));
    }

    @Test
    public void deviceInfoDecryptsToTheDeviceFieldsAndTheNonceIsTheirMd5() throws Exception {
        ShadowBuild.setModel("Xperia \u00e9");
        String info = new String(new MCrypt().decrypt(addShow.getDeviceInfoOrNonce(context, false)));
        assertTrue(info, info.startsWith("device_type=android||device_name="));
        assertTrue(info, info.endsWith("||udid=a1b2c3d4"));
        StringBuilder fields = new StringBuilder("android");
        String[] parts = info.split("\\|\\|");
        for (int i = 1; i < parts.length; i++) {
            fields.append(parts[i].substring(parts[i].indexOf('=') + 1));
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(fields.toString().getBytes());
        assertEquals(MCrypt.bytesToHex(md5), addShow.getDeviceInfoOrNonce(context, true));
    }

    @Test
    public void signUpAndSignInKeepTheTokenThatLaterCallsSend() throws Exception {
        JSONObject up = call(l -> addShow.s1298(context, l, "ann@example.com", "Ann", "pw", "555", "push", true));
        assertEquals("1", up.getString("status"));
        assertEquals(up.getString("access_token"), SecurePreferences.getStringPreference(context, "crypto"));
        JSONObject in = call(l -> addShow.s1398(context, l, "ann@example.com", "", "pw", "", "push", false));
        assertEquals(in.getString("access_token"), SecurePreferences.getStringPreference(context, "crypto"));
        JSONObject user = call(l -> addShow.getUserDetail(context, l, false));
        assertEquals("Ann", user.getString("name"));
        assertEquals("555", user.getString("phone_number"));
        assertEquals(0, user.getInt("coins"));
    }

    @Test
    public void refusedSignUpAndSignInToastTheirMsgAndStillReachOnLoaded() throws Exception {
        JSONObject up = call(l -> addShow.s1298(context, l, "bob@example.com", "", "pw", "555", "push", false));
        assertEquals("0", up.getString("status"));
        assertEquals(up.getString("msg"), ShadowToast.getTextOfLatestToast());
        assertEquals("", SecurePreferences.getStringPreference(context, "crypto"));
        signUp("bob@example.com");
        String token = SecurePreferences.getStringPreference(context, "crypto");
        JSONObject in = call(l -> addShow.s1398(context, l, "bob@example.com", "", "wrong", "", "push", false));
        assertEquals("0", in.getString("status"));
        assertEquals(in.getString("msg"), ShadowToast.getTextOfLatestToast());
        assertEquals(token, SecurePreferences.getStringPreference(context, "crypto"));
    }

    @Test
    public void coinsComeFromEarningAndOneCheckInADayAndShowNewestFirst() throws Exception {
        signUp("cat@example.com");
        assertEquals("1", status(l -> addShow.add1498tp(context, l, "video", "25", false)));
        assertEquals("1", status(l -> addShow.dailyCheckIn(context, l, false)));
        assertEquals("0", status(l -> addShow.dailyCheckIn(context, l, false)));
        assertEquals(35, call(l -> addShow.getTotalCoins(context, l, false)).getInt("coins"));
        JSONArray history = call(l -> addShow.getCoinHistory(context, l, "1", false)).getJSONArray("data");
        assertEquals(2, history.length());
        assertEquals("daily_check_in", history.getJSONObject(0).getString("type"));
        assertEquals("video", history.getJSONObject(1).getString("type"));
    }

    @Test
    public void joiningTheOpenContestOnceShowsInItsDetailAndHistory() throws Exception {
        signUp("dan@example.com");
        JSONObject contest = call(l -> addShow.getContestDetail(context, l, false));
        assertFalse(contest.getBoolean("joined"));
        String id = contest.getString("contest_id");
        assertEquals("1", status(l -> addShow.participating(context, l, id, false)));
        assertEquals("0", status(l -> addShow.participating(context, l, id, false)));
        assertTrue(call(l -> addShow.getContestDetail(context, l, false)).getBoolean("joined"));
        JSONArray joined = call(l -> addShow.getContestHistory(context, l, "1", false)).getJSONArray("data");
        assertEquals(id, joined.getJSONObject(0).getString("contest_id"));
    }

    @Test
    public void paymentRequestsTakeCoinsUpToTheBalance() throws Exception {
        signUp("eve@example.com");
        assertEquals("1", status(l -> addShow.add1498tp(context, l, "video", "50", false)));
        assertEquals("0", status(l -> addShow.addPaymentRequest(context, l, "60", "eve@example.com", "paypal", false)));
        assertEquals("1", status(l -> addShow.addPaymentRequest(context, l, "40", "eve@example.com", "paypal", false)));
        JSONArray requests = call(l -> addShow.getPaymentRequest(context, l, false)).getJSONArray("data");
        assertEquals(1, requests.length());
        assertEquals("pending", requests.getJSONObject(0).getString("status"));
        assertEquals(10, call(l -> addShow.getTotalCoins(context, l, false)).getInt("coins"));
    }

    @Test
    public void accountChangesTakeEffectAndSignOutEndsTheToken() throws Exception {
        signUp("fay@example.com");
        signUp("gus@example.com");
        assertEquals("1", status(l -> addShow.addRefferal(context, l, "fay@example.com", false)));
        assertEquals("1", status(l -> addShow.editProfile(context, l, "Gus", "gus2@example.com", "777", false)));
        assertEquals("1", status(l -> addShow.changePassword(context, l, "pw", "new", false)));
        assertEquals("1", status(l -> addShow.forgotPassword(context, l, "gus2@example.com", false)));
        JSONObject user = call(l -> addShow.getUserDetail(context, l, false));
        assertEquals("fay@example.com", user.getString("refer_by"));
        assertEquals("Gus", user.getString("name"));
        assertEquals("0", status(l -> addShow.s1398(context, l, "gus2@example.com", "", "pw", "", "push", false)));
        assertEquals("1", status(l -> addShow.s1398(context, l, "gus2@example.com", "", "new", "", "push", false)));
        assertEquals("1", status(l -> addShow.signOut(context, l, false)));
        assertEquals("0", status(l -> addShow.getUserDetail(context, l, false)));
    }

    @Test
    public void withNoServerListeningTheListenerGetsOnFailed() throws Exception {
        server.stop();
        assertTrue(answer(l -> addShow.getTotalCoins(context, l, false)).startsWith("failed: "));
    }
}
