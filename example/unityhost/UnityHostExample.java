/*
 * Runs a game host's bridge calls under Robolectric against a local SdkServer and prints each
 * callback's text and each page that opens. The server's base URL goes into the JGGPath system
 * property before the host activity is built, so that init and every request after it resolve to
 * the local server. Each bridge call goes through call(), which idles the main looper, opens any
 * page the SDK starts via openPage, and returns once the callback has fired. After login,
 * purchases, verification, support and logout, the run goes on to bootstrap's patch path, using a
 * zip built by makePatch.
 */
package unityhost;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravivio.androidsdk.JGGSDK;
import com.bravivio.androidsdk.WebViewActivity;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.storage.SessionStorage;
import com.velvalix.androidhotupdate.bootstrap;
import com.velvalix.androidjggbridge.IJGGBridgeCallback;
import com.velvalix.androidjggbridge.JGGBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.SdkServer;

/**
 * The start: what the Unity host and the game's scripts do, run under Robolectric against the
 * server stand-in (README: how to run it). It prints each callback's JSON and each page that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Created first because its base URL is what the next line installs; the finally block
        // stops it even when a step throws.
        SdkServer server = new SdkServer("1.0.0");
        // JGGPath reads this property on every baseUrl() call, so it must be set before setup()
        // runs init; otherwise requests use the production base URL.
        System.setProperty(JGGPath.BASE_URL_PROPERTY, server.baseUrl());
        try {
            // setup() drives the activity through onCreate, so setActivity and init have already
            // run when this returns.
            Activity host = Robolectric.buildActivity(UnityHostActivity.class).setup().get();

            print("login", call(cb -> JGGBridge.login(cb), host));
            // await treats null as "not yet", so a false result is mapped to null and polling
            // continues; this prints true or fails with "timed out" after about a thousand passes.
            print("float ball shown", String.valueOf(await(() -> JGGSDK.isShowFloatBall() ? true : null)));

            String purchase = call(cb -> JGGBridge.makePurchase("GEM_100", "100 gems", 99,
                    "A bag of gems", "https://cdn.ggame-sdk.example/gem.png", "https://game.example/paid", cb), host);
            print("purchase", purchase);
            // The tests show that a second purchase within one second of the last one is dropped,
            // so the run waits just over a second before the next purchase.
            Thread.sleep(1100);
            // A price of 0 takes the rewarded-ad path, which in the tests ends with a Rewarded
            // status instead of opening the confirm page.
            print("rewarded purchase", call(cb -> JGGBridge.makePurchase("AD_GIFT", "Gift for an ad", 0,
                    "Watch an ad", "https://cdn.ggame-sdk.example/gift.png", "https://game.example/paid", cb), host));

            // Pulls the ID out of the callback text: "onSuccess {...\"transactionId\":\"T1\",...}"
            // becomes "T1". Text without such a field comes back unchanged.
            String transactionId = purchase.replaceAll(".*\"transactionId\":\"([^\"]*)\".*", "$1");
            print("verify " + transactionId, call(cb -> JGGBridge.verifyPurchase(transactionId, cb), host));
            print("verify unknown", call(cb -> JGGBridge.verifyPurchase("NO_SUCH_ID", cb), host));

            // showCustomerSupport does not take a callback, so the page it starts is collected by
            // hand. openPage prints either the in-app URL or the browser intent's data.
            JGGBridge.showCustomerSupport();
            openPage(host);

            JGGBridge.logout();
            // String.valueOf prints "null" when logout has removed the stored session.
            print("session after logout", String.valueOf(SessionStorage.getSession(host)));

            // makePatch reads from target/native relative to the working directory, so those
            // libraries must already exist there when this part runs.
            File libFolder = Files.createTempDirectory("unityhost").toFile();
            print("supported ABI", bootstrap.getSupportedAbi());
            bootstrap.initialize(libFolder.getPath(), "1.0.0", false);
            File patch = makePatch(new File(libFolder, "patch.zip"));
            print("patch unzipped", String.valueOf(bootstrap.unzipLibs(patch.getPath(), "1.0.1")));
            // initialize runs a second time with the same arguments after unzipLibs; the property
            // printed next is read only after this second call.
            bootstrap.initialize(libFolder.getPath(), "1.0.0", false);
            print("hot update native init", System.getProperty("hotupdate.init"));
        } finally {
            server.stop();
        }
    }

    /** Calls the bridge and waits for its callback, completing each page that it opens. */
    public static String call(Consumer<IJGGBridgeCallback> bridgeCall, Activity host) throws IOException {
        // The callback may fire on another thread while the loop below keeps reading, so the
        // result sits in an AtomicReference.
        AtomicReference<String> result = new AtomicReference<>();
        bridgeCall.accept(new IJGGBridgeCallback() {
            @Override
            public void onSuccess(String json) {
                // The prefix lets the run and the tests compare one string that covers both
                // outcomes, e.g. "onFailure {\"statusCode\":500,...}".
                result.set("onSuccess " + json);
            }

            @Override
            public void onFailure(String error) {
                result.set("onFailure " + error);
            }
        });
        // At most 1000 passes with a 10 ms sleep each, so roughly ten seconds plus looper work. If
        // no callback arrives, this returns null.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(getMainLooper()).idle();
            // peek leaves the intent in place; openPage then takes it with getNextStartedActivity,
            // so each started page is handled exactly once.
            if (shadowOf(host).peekNextStartedActivity() != null) {
                openPage(host);
            }
            // The sleep gives background request threads real time to progress between looper
            // passes.
            sleep();
        }
        return result.get();
    }

    /**
     * Takes the page that the host started. A WebViewActivity page is fetched from the stand-in,
     * and where it redirects is handed to its WebViewClient, as a WebView would.
     */
    public static WebView openPage(Activity host) throws IOException {
        // Fails with "timed out" if nothing was started within about ten seconds.
        Intent intent = await(() -> shadowOf(host).getNextStartedActivity());
        // Intents without a component, such as a browser ACTION_VIEW, and intents for any activity
        // other than WebViewActivity are only printed, and null is returned.
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
            print("opened outside the app", intent.getDataString());
            return null;
        }
        // Building the page from the same intent makes its WebView load the URL the SDK put in the
        // extras.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Expects the WebView to be the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        print("page opened", url);
        // Only pages on the local server are fetched; SdkServer.follow gives the redirect target
        // or null, and null leaves the page as it is.
        String target = url.startsWith(System.getProperty(JGGPath.BASE_URL_PROPERTY)) ? SdkServer.follow(url) : null;
        if (target != null) {
            // Passing the target to the page's own WebViewClient is how the page's result reaches
            // the SDK, as it would when a real WebView navigated there.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, target);
        }
        return webView;
    }

    /** Runs the main looper until the value is there (ten seconds at most). */
    public static <T> T await(Supplier<T> value) {
        // Same budget as call(): a thousand passes of idle plus 10 ms. Suppliers must return null,
        // not false, while they are not ready.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            sleep();
        }
        throw new AssertionError("timed out");
    }

    /** A patch zip of the engine's stand-in libraries, as a download would bring it. */
    public static File makePatch(File zip) throws IOException {
        // Closing the stream writes the zip's central directory; without it the file would not
        // read back as a zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries sit at the zip's root under their bare file names.
            for (String lib : new String[]{"libunity.so", "libil2cpp.so"}) {
                out.putNextEntry(new ZipEntry(lib));
                out.write(Files.readAllBytes(Paths.get("target/native", lib)));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Wrapped because the callers' loops cannot throw the checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static void print(String what, String value) {
        // The common prefix keeps the run's lines apart from the SDK's own output.
        System.out.println("[example] " + what + ": " + value);
    }
}
