/*
 * Runs the SDK end to end under Robolectric against a local server created with the same key the
 * SDK logs in with. Each test logs a device in, drives a pay path and waits, through await, for
 * the listener calls and screen changes that server replies cause on the main looper. The listener
 * records every call as text in heard, so tests assert on strings such as "3:gem-1". The store
 * clients are steered through static fields such as paidNext, owned and storeError.
 */
package com.dropbox.mfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.dropbox.mfsdk.base.MFContext;
import com.dropbox.mfsdk.entry.MFConfig;
import com.dropbox.mfsdk.entry.OrderCache;
import com.dropbox.mfsdk.myinterface.IMFListener;
import com.dropbox.mfsdk.onestore.OneStoreBillingManager;
import com.dropbox.mfsdk.onestore.OneStorePay;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.ECache;
import com.dropbox.mfsdk.utils.OrderCacheManager;
import com.dropbox.mfsdk.view.PayCenterActivity;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mfserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MFSdkTest {
    /**
     * The app key the server checks signatures against; login passes it to initAndLogin unless a
     * test wants a wrong key.
     */
    private static final String KEY = "key-1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test instance, started in startServer and stopped in release.
     */
    private final StandInServer server = new StandInServer(KEY);
    private final MFSdk sdk = MFSdk.getInstance();
    private Activity game;
    /** What the listener heard: "type:sku-or-message" on success, "type:code" on failure. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Failures are stored by code only, so assertions match numbers such as "3:3003" and never
     * message text.
     */
    private final IMFListener listener = new IMFListener() {
        @Override
        public void onSuccess(int type, String msg) {
            heard.add(type + ":" + msg);
        }

        @Override
        public void onFailed(int type, int code, String msg) {
            heard.add(type + ":" + code);
        }
    };

    @Before
    public void startServer() throws IOException {
        server.start();
        // A started activity that serves as the game screen the pay calls launch from.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void release() {
        // Runs after each test, even a failed one, before the server stops.
        sdk.onDestroy(app);
        server.stop();
    }

    /**
     * Polls at most 500 times. Each pass runs queued main-looper tasks, checks the condition and
     * sleeps 10 ms if it is still false, which is about 5 seconds of sleeping before assertTrue
     * fails the test.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        boolean finished = false;
        for (int i = 0; i < 500 && !finished; i++) {
            // ApiService posts server replies to the main looper, and under Robolectric they run
            // only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            finished = done.getAsBoolean();
            // The sleep gives the worker thread time to finish its HTTP round trip between polls.
            Thread.sleep(finished ? 0 : 10);
        }
        assertTrue(finished);
    }

    private String last() {
        // Throws if nothing has been heard; callers use it only after awaiting a new entry.
        return heard.get(heard.size() - 1);
    }

    /** AppInit and initAndLogin as a game on this device runs them; returns what the listener heard. */
    private String login(String device, String appkey) throws InterruptedException {
        // Setting ANDROID_ID picks the device that AppInit reads and login sends.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // Removing the cached config first makes the await below wait for this AppInit's reply
        // rather than an earlier one.
        ECache.get(app).remove("mf_config");
        sdk.AppInit(app, "app-1");
        await(() -> ECache.get(app).getAsObject("mf_config") != null);
        // Counting first lets the await see a new listener call even when its text repeats an
        // earlier one.
        int before = heard.size();
        sdk.initAndLogin(app, "app-1", appkey, listener);
        await(() -> heard.size() > before);
        return last();
    }

    private Intent started(Activity from) throws InterruptedException {
        Intent[] intent = new Intent[1];
        // Waits until the screen has started another activity; each call takes the next pending
        // intent, so two calls see two intents.
        await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return intent[0];
    }

    private OneStorePay oneStoreScreen(String sku) throws InterruptedException {
        sdk.OpenPayCenterToOneStore(game, sku, "1.99", "ext");
        // Builds the OneStore screen from the intent the SDK started, as the system would.
        return Robolectric.buildActivity(OneStorePay.class, started(game)).setup().get();
    }

    private static int status(String url) throws IOException {
        // A bare GET that checks how the server answers a page URL.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void initAndLoginGivesEachDeviceItsUserAndRefusesAWrongKey() throws Exception {
        // Device a gets user u1; its token and the cached config are checked next.
        assertEquals("1:u1", login("device-a", KEY));
        String token = ECache.get(app).getAsString("token");
        assertEquals("on", ((MFConfig) ECache.get(app).getAsObject("mf_config")).getVerify_mode());
        // A second device gets a different user and token, and UID follows the latest login.
        assertEquals("1:u2", login("device-b", KEY));
        assertEquals("u2", MFContext.UID);
        assertFalse(token.equals(ECache.get(app).getAsString("token")));
        // Logging device a in again returns the same user, u1.
        assertEquals("1:u1", login("device-a", KEY));
        // Signing with a different app key makes login fail with code 10401.
        assertEquals("1:10401", login("device-a", "wrong-key"));
    }

    @Test
    public void oneStorePurchaseIsVerifiedConsumedAndReleased() throws Exception {
        login("device-a", KEY);
        for (String sku : new String[]{"gem-1", "gem-2"}) {
            PurchaseClient.paidNext = true;
            OneStorePay screen = oneStoreScreen(sku);
            // Waits both for the game's success with the sku and for the screen to close.
            await(() -> heard.contains("3:" + sku) && screen.isFinishing());
            // After success the order kept under "OneStore" plus the sku is gone, and the store
            // holds no owned purchase.
            assertNull(OrderCacheManager.readOrderInfo(app, "OneStore" + sku));
            assertTrue(PurchaseClient.owned.isEmpty());
            PurchaseClient client = OneStoreBillingManager.getManager().getClient();
            // The test expects onDestroy to leave the OneStore client not ready, and the second
            // round shows that a purchase works again afterwards.
            sdk.onDestroy(app);
            assertFalse(client.isReady());
        }
    }

    @Test
    public void oneStoreRefusalsReachTheGameOrStopTheTap() throws Exception {
        // Checks both guard toasts before any login: first with no listener, then with no user id.
        MFSdk.imfListener = null;
        sdk.OpenPayCenterToOneStore(game, "gem-1", "1.99", "ext");
        assertEquals("Please init first!", ShadowToast.getTextOfLatestToast());
        MFSdk.imfListener = listener;
        MFContext.UID = null;
        sdk.OpenPayCenterToOneStore(game, "gem-1", "1.99", "ext");
        assertEquals("Please login first!", ShadowToast.getTextOfLatestToast());

        login("device-a", KEY);
        OneStorePay screen = oneStoreScreen("gem-1");
        // Without paidNext the purchase is expected to end as a user cancel, reported with the
        // store's cancel code.
        await(() -> heard.contains("3:" + IapResult.RESULT_USER_CANCELED) && screen.isFinishing());
        // The cancelled order stays cached. Opening the same sku again must reuse it, so its
        // creation time does not change.
        long ordered = OrderCacheManager.readOrderInfo(app, "OneStoregem-1").getCreateTime();
        sdk.OpenPayCenterToOneStore(game, "gem-1", "1.99", "ext");
        assertEquals(ordered, OrderCacheManager.readOrderInfo(app, "OneStoregem-1").getCreateTime());
        // An empty extInfo is expected to be refused at once with code 3003.
        sdk.OpenPayCenterToOneStore(game, "gem-2", "1.99", "");
        assertEquals("3:3003", last());
        // An order created 11000 ms, that is 11 seconds, ago that already holds a purchase token
        // is expected to be refused with code 3006.
        OrderCache paying = new OrderCache.Builder().setCreateTime(System.currentTimeMillis() - 11000).build();
        paying.setToken("purchase-token");
        OrderCacheManager.writeOrderInfo(app, "OneStoregem-3", paying);
        sdk.OpenPayCenterToOneStore(game, "gem-3", "1.99", "ext");
        assertEquals("3:3006", last());

        PurchaseClient.paidNext = true;
        // Starts the OneStore screen directly with an order id the server does not know. The paid
        // purchase is expected to fail the server check with 21002 and still leave owned empty.
        Robolectric.buildActivity(OneStorePay.class, new Intent().putExtra("sku", "gem-4").putExtra("extraData", "o-unknown")).setup();
        await(() -> heard.contains("3:21002") && PurchaseClient.owned.isEmpty());
    }

    @Test
    public void pendingPurchaseIsNotifiedThroughStoreLoginAndUpdate() throws Exception {
        login("device-a", KEY);
        PurchaseClient.paidNext = true;
        sdk.OpenPayCenterToOneStore(game, "gem-1", "1.99", "ext");
        Intent intent = started(game);
        // Stopping the server before the screen starts lets the store purchase succeed but makes
        // the notify call fail with -1, so one owned purchase is left.
        server.stop();
        OneStorePay screen = Robolectric.buildActivity(OneStorePay.class, intent).setup().get();
        await(screen::isFinishing);
        assertEquals("3:-1", last());
        assertEquals(1, PurchaseClient.owned.size());
        server.start();

        // A storeError of 10 is expected to bring up an alert; pressing its positive button is
        // expected to reset storeError to 0.
        PurchaseClient.storeError = 10;
        sdk.loopRequestOneStorePurchases();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PurchaseClient.storeError);

        // With storeError 11 the pending purchase is expected to be found, notified and consumed,
        // so the game finally hears gem-1.
        PurchaseClient.storeError = 11;
        sdk.loopRequestOneStorePurchases();
        await(() -> heard.contains("3:gem-1") && PurchaseClient.owned.isEmpty());
    }

    @Test
    public void webPayCenterShowsTheSignedPageAndRunsItsBridge() throws Exception {
        // The server's config is changed before login, so AppInit caches these values before
        // OpenPayCenter runs.
        server.verifyMode = "off";
        server.verifyVersion = "0.0.1";
        login("device-a", KEY);
        sdk.OpenPayCenter(game, "gem-1", "1.99", "ext");
        Intent intent = started(game);
        List<PayCenterActivity> screens = new ArrayList<>();
        List<WebView> pages = new ArrayList<>();
        // Five screens from the same intent let each bridge call run on a page of its own, since
        // most of the calls close their screen.
        for (int i = 0; i < 5; i++) {
            screens.add(Robolectric.buildActivity(PayCenterActivity.class, intent).setup().get());
            pages.add(page(screens.get(i)));
        }
        String url = shadowOf(pages.get(0)).getLastLoadedUrl();
        assertTrue(url.startsWith(RemoteRequestUrl.PayCenter() + "?"));
        // The loaded URL is signed: the server accepts it unchanged with 200 and answers 403 once
        // product_id is altered.
        assertEquals(200, status(url));
        assertEquals(403, status(url.replace("product_id=gem-1", "product_id=gem-2")));
        assertTrue(pages.get(0).getSettings().getJavaScriptEnabled());

        // onCallOneStore is expected to open the OneStore screen with the given order id and to
        // store that id in the cached order.
        bridge(pages.get(0), "onCallOneStore", "o1");
        assertEquals("o1", started(screens.get(0)).getStringExtra("extraData"));
        assertTrue(OrderCacheManager.readOrderInfo(app, "OneStoregem-1").toString().contains("orderId=o1"));
        // onClose and onPayError are expected to report type 3 as "success" and as code 356.
        bridge(pages.get(1), "onClose", "");
        assertEquals("3:success", last());
        bridge(pages.get(2), "onPayError", "");
        assertEquals("3:356", last());
        // With paidNext set, onCallGooglePay is expected to run the Google Play flow through to
        // the sku.
        BillingClient.paidNext = true;
        bridge(pages.get(3), "onCallGooglePay", "");
        await(() -> heard.contains("3:gem-1"));
        // The layout's back button, found by resource name, closes the last screen, and then every
        // screen is expected to be finishing.
        screens.get(4).findViewById(screens.get(4).getResources().getIdentifier("back", "id", app.getPackageName())).performClick();
        for (PayCenterActivity screen : screens) {
            assertTrue(screen.isFinishing());
        }

        // A proxy builds a WebResourceRequest whose methods all return the weixin URI, without
        // needing a concrete request class.
        WebResourceRequest weixin = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("weixin://wap/pay?id=1"));
        // The page client is expected to take over the weixin scheme and hand it to another
        // activity.
        assertTrue(shadowOf(pages.get(4)).getWebViewClient().shouldOverrideUrlLoading(pages.get(4), weixin));
        assertEquals("weixin", started(screens.get(4)).getData().getScheme());
        View decor = screens.get(4).getWindow().getDecorView();
        // Reporting visible bars is expected to make the screen hide the navigation bar again.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    /** The page the pay-center screen shows: the first child of its mf_view_web layout. */
    private static WebView page(PayCenterActivity screen) {
        // The content view's first child is the inflated layout, and that layout's first child is
        // the WebView.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    private static void bridge(WebView page, String name, String argument) throws Exception {
        // Reads the object the page registered under "Morefun" and calls its method by reflection,
        // as page JavaScript would; setAccessible allows a class that is not public.
        Object morefun = shadowOf(page).getJavascriptInterface("Morefun");
        Method method = morefun.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        method.invoke(morefun, argument);
    }

    @Test
    public void molPayOpensTheSignedMolPage() throws Exception {
        login("device-a", KEY);
        // MOLPay is expected to start the pay screen with an empty P extra, and the screen to load
        // a signed Mol page that the server accepts.
        sdk.MOLPay(game, "ext");
        Intent intent = started(game);
        assertEquals("", intent.getStringExtra("P"));
        PayCenterActivity screen = Robolectric.buildActivity(PayCenterActivity.class, intent).setup().get();
        String url = shadowOf(page(screen)).getLastLoadedUrl();
        assertTrue(url.startsWith(RemoteRequestUrl.Mol() + "?"));
        assertEquals(200, status(url));
    }

    @Test
    public void googlePlayPurchaseIsVerifiedAndConsumed() throws Exception {
        login("device-a", KEY);
        // With paidNext the first OpenPayCenter goes through Play billing, verification and
        // consumption, leaving owned empty; the second call is expected to end as a user cancel.
        BillingClient.paidNext = true;
        sdk.OpenPayCenter(game, "gem-1", "1.99", "ext");
        await(() -> heard.contains("3:gem-1"));
        assertTrue(BillingClient.owned.isEmpty());
        sdk.OpenPayCenter(game, "gem-1", "1.99", "ext");
        await(() -> heard.contains("3:" + BillingClient.BillingResponseCode.USER_CANCELED));
    }
}
