/*
 * Drives MainActivity under Robolectric and checks what it does through the views and WebView
 * callbacks it installs. The static helpers find parts by their position in the layout. The root
 * LinearLayout holds the toolbar at child 0, a ProgressBar at child 1, and at child 2 a
 * FrameLayout of stacked WebViews, where the last WebView counts as the visible page. Each test
 * launches a fresh activity and calls the WebViewClient, WebChromeClient or DownloadListener
 * directly with hand-built arguments. Outcomes are read from shadows: started intents, the latest
 * dialog or toast, and permission requests. NativePushTest reuses launch, menu, press, page and
 * answerPermissions.
 */
package de.minedex.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page the activity loads on a plain launch. The tests also use it as the trusted origin, with
     * example.org addresses as the foreign counterpart.
     */
    static final String HOME = "https://www.community.example/";
    /**
     * Page expected when the launch intent carries vd_route=messages, whether it comes from the
     * launcher or from a notification tap.
     */
    static final String MESSAGES = "https://www.community.example/messages.html";

    /**
     * The activity's own top-level layout is the first child of the system content frame. Every
     * helper below indexes into its children by position, so reordering that layout breaks them
     * all.
     */
    static LinearLayout root(MainActivity a) {
        return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The visible page: the last WebView in the content frame. */
    static WebView page(MainActivity a) {
        // New windows are added after the main page, so scanning from the end finds the one in
        // front. Children that are not WebViews, such as a fullscreen video view, are skipped.
        FrameLayout content = (FrameLayout) root(a).getChildAt(2);
        for (int i = content.getChildCount() - 1; i >= 0; i--)
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        return null;
    }

    /**
     * Searches the whole layout and fails the test unless exactly one view matches. A missing or
     * duplicated label is therefore reported instead of silently taking the first match.
     */
    static View find(MainActivity a, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root(a).findViewsWithText(found, text, flags);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /**
     * Toolbar buttons carry no visible text and are matched by content description, for example
     * "Zurück" or "Menü".
     */
    static View button(MainActivity a, String description) {
        return find(a, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    /**
     * setup() runs create, start, resume and makes the activity visible. When it returns, the
     * views exist and the start page load has been issued.
     */
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Minimal request for calling WebViewClient hooks directly: a GET with a user gesture, no
     * redirect and no headers. mainFrame decides whether the activity sees a page navigation or a
     * subresource, and the error test depends on that.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Opens a window from the visible page with a user gesture, as a link with target=_blank does. */
    static WebView popup(MainActivity a) {
        WebView opener = page(a);
        // The transport must belong to the opener. The helper returns whatever WebView the
        // activity's onCreateWindow put into it, after asserting that the call returned true.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        // Arguments are isDialog=false and isUserGesture=true. A call without a gesture is
        // expected to be refused.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    /**
     * Pops the next intent the activity started, or null when none is pending. Tests use null to
     * prove that a link stayed inside the app.
     */
    static Intent started(MainActivity a) { return shadowOf(a).getNextStartedActivity(); }

    /** Opens the toolbar menu and picks one of its items. */
    static void menu(MainActivity a, int item) {
        // The menu is an item list in an AlertDialog. Item 0 opens the current page elsewhere, 1
        // shares it, 2 shows the about dialog and 3 opens the push dialog.
        button(a, "Menü").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling the main looper runs whatever the click posted to the main thread before the
        // caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the client installed on the visible page. When a popup is in front, that is the
     * popup's own client.
     */
    static WebChromeClient chrome(MainActivity a) { return shadowOf(page(a)).getWebChromeClient(); }

    /** Answers the permission request on top as the system does, granting the given permissions. */
    static void answerPermissions(MainActivity a, String... granted) {
        // Grants first, so checkSelfPermission reports them; any requested permission not listed
        // stays denied.
        shadowOf(a.getApplication()).grantPermissions(granted);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Builds the results from the real permission state and passes back the original request
        // code, as the system does after the user answers. For example, fine and coarse location
        // with only fine granted yields GRANTED then DENIED.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = a.checkSelfPermission(request.requestedPermissions[i]);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The host's part: Robolectric has no WebView provider to parse a picker result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Yields the result intent's single Uri, or null when the intent or its data is missing,
         * whatever the result code. A cancelled pick therefore reaches the page as null.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    /**
     * Because createIntent returns null, the pick intent the tests inspect must come from the
     * activity itself, built from the mode and accept types.
     */
    static WebChromeClient.FileChooserParams chooser(int mode, boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Records how the activity answered. grant stores the allowed resources and deny sets the
     * flag, so a test can tell a partial grant from a refusal.
     */
    static class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;
        MediaRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Also checks that the launcher intent resolves to MainActivity, that saved state reopens the
     * last page, and that the messages route is honoured.
     */
    @Test public void launchShowsToolbarAndLoadsHomeMessagesOrSavedPage() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = controller.get();
        for (String d : new String[]{"Zurück", "Startseite", "Neu laden", "Menü"}) assertTrue(d, button(a, d).isShown());
        assertTrue(find(a, "Stadtnetz", View.FIND_VIEWS_WITH_TEXT).isShown());
        assertTrue(root(a).getChildAt(1) instanceof ProgressBar);
        assertEquals(HOME, page(a).getUrl());

        // Pushing a history entry makes the forum page current, so the saved bundle has to carry
        // that page rather than the start page.
        shadowOf(page(a)).pushEntryToHistory(HOME + "forum.php");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A second activity set up from the saved bundle is expected to show the forum page
        // instead of loading home.
        assertEquals(HOME + "forum.php", page(Robolectric.buildActivity(MainActivity.class, launch).setup(saved).get()).getUrl());

        Intent messages = new Intent(launch).putExtra("vd_route", "messages");
        assertEquals(MESSAGES, page(Robolectric.buildActivity(MainActivity.class, messages).setup().get()).getUrl());
    }

    @Test public void siteLinksStayOtherLinksOpenElsewhereUnknownSchemesAreRefused() {
        MainActivity a = launch();
        WebView root = page(a);
        WebViewClient client = shadowOf(root).getWebViewClient();
        // Site pages and about:blank return false, so the WebView loads them itself and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(root, request(HOME + "forum.php", true)));
        assertFalse(client.shouldOverrideUrlLoading(root, request("about:blank", true)));
        assertNull(started(a));

        // A foreign https link is taken over (true) and handed to another app as ACTION_VIEW with
        // the same address.
        assertTrue(client.shouldOverrideUrlLoading(root, request("https://example.org/", true)));
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());

        // A popup's own client sends other schemes out too. Afterwards the popup is expected to be
        // gone, leaving the root page in front.
        WebView child = popup(a);
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request("tel:+494451123", true)));
        assertEquals("tel:+494451123", started(a).getDataString());
        assertSame(root, page(a));

        assertTrue(client.shouldOverrideUrlLoading(root, request("intent://scan#Intent;end", true)));
        assertNull(started(a));
        assertEquals("Dieser Link kann in der App nicht geöffnet werden.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void popupsBackHomeReloadAndClosedWindows() {
        MainActivity a = launch();
        WebView root = page(a);
        WebView child = popup(a);
        // The popup sits on top of the stack, and the root page is hidden rather than removed.
        assertSame(child, page(a));
        assertEquals(View.GONE, root.getVisibility());
        // A window request without a user gesture is refused and leaves the stack unchanged.
        assertFalse(chrome(a).onCreateWindow(child, false, false, Message.obtain()));
        assertSame(child, page(a));

        // Back walks the stack in order. It first closes the popup, then goes back in the root's
        // history, and with no history left it asks whether to close the app.
        button(a, "Zurück").performClick();
        assertSame(root, page(a));
        assertEquals(View.VISIBLE, root.getVisibility());
        shadowOf(root).setCanGoBack(true);
        button(a, "Zurück").performClick();
        assertEquals(1, shadowOf(root).getGoBackInvocations());
        shadowOf(root).setCanGoBack(false);
        button(a, "Zurück").performClick();
        assertEquals("Stadtnetz schließen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Two nested popups followed by closing the top one leave the root and one popup in the
        // frame.
        popup(a);
        child = popup(a);
        chrome(a).onCloseWindow(child);
        assertEquals(2, ((FrameLayout) root(a).getChildAt(2)).getChildCount());
        root.loadUrl(HOME + "forum.php");
        // Home removes every remaining popup and loads the start page in the root WebView.
        button(a, "Startseite").performClick();
        assertSame(root, page(a));
        assertEquals(1, ((FrameLayout) root(a).getChildAt(2)).getChildCount());
        assertEquals(HOME, root.getUrl());
        button(a, "Neu laden").performClick();
        assertEquals(1, shadowOf(root).getReloadInvocations());

        // Confirming the close dialog finishes the activity.
        button(a, "Zurück").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test public void menuOpensSharesAndTellsAboutTheTrustedPageOrHome() {
        MainActivity a = launch();
        page(a).loadUrl(HOME + "forum.php");
        menu(a, 0);
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HOME + "forum.php", view.getDataString());
        menu(a, 1);
        // Sharing goes through a chooser, so the ACTION_SEND intent is found in the chooser's
        // EXTRA_INTENT.
        Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(HOME + "forum.php", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(a, 2);
        assertEquals("Stadtnetz · 1.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // On a foreign page, "open elsewhere" falls back to the start page rather than the foreign
        // address.
        page(a).loadUrl("https://example.org/");
        menu(a, 0);
        assertEquals(HOME, started(a).getDataString());
    }

    /**
     * The shadow supplies parseResult, so a picker result can be turned into Uris.
     */
    @Test @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserPassesTypesAndModeAndHandsThePickOrNull() {
        MainActivity a = launch();
        List<Uri[]> answers = new ArrayList<>();
        // The chooser first offers a choice dialog: item 0 leads to a content pick and item 1 to
        // the camera.
        assertTrue(chrome(a).onShowFileChooser(page(a), answers::add,
                chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*", "application/pdf")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The pick is wrapped in a chooser started for a result. Several accept types go into
        // EXTRA_MIME_TYPES, and multiple mode sets EXTRA_ALLOW_MULTIPLE.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome(a).onShowFileChooser(page(a), answers::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false, "application/pdf"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // With a single accept type, that type becomes the intent's own type and multiple
        // selection is off.
        assertEquals("application/pdf", pick.getType());
        assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A cancelled pick still answers the callback, with null, so every call to
        // onShowFileChooser is answered once.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        page(a).loadUrl("https://example.org/");
        // On a foreign page the chooser is refused and the callback is not kept.
        assertFalse(chrome(a).onShowFileChooser(page(a), answers::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false)));
    }

    @Test public void photoAsksForCameraAndIsServedByCameraProvider() throws Exception {
        MainActivity a = launch();
        List<Uri[]> answers = new ArrayList<>();
        chrome(a).onShowFileChooser(page(a), answers::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, false, "image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Choosing the camera first requests CAMERA. The capture intent is only started after the
        // permission answer arrives.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answerPermissions(a, Manifest.permission.CAMERA);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output Uri belongs to the app's camera provider and names a file
        // upload_<digits>.jpg.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("de.minedex.community.camera", photo.getAuthority());
        String name = photo.getLastPathSegment();
        assertTrue(name, name.matches("upload_[0-9]+\\.jpg"));

        ContentResolver resolver = a.getContentResolver();
        // Bytes written through the provider land in the cache directory under the same name:
        // three bytes here.
        try (OutputStream out = resolver.openOutputStream(photo)) { out.write(new byte[]{1, 2, 3}); }
        assertEquals(3, new File(a.getCacheDir(), name).length());
        assertEquals("image/jpeg", resolver.getType(photo));
        // The provider's query reports the display name and size that an upload form needs.
        try (Cursor c = resolver.query(photo, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(photo)) { assertEquals(3, in.readAllBytes().length); }
        // The capture result carries no data. The page still receives the photo Uri, because the
        // camera wrote to EXTRA_OUTPUT.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // A path containing .. must not reach outside the cache directory: the query yields null
        // and opening throws FileNotFoundException.
        Uri escape = photo.buildUpon().path(null).appendPath("../shared_prefs/" + name).build();
        assertNull(resolver.query(escape, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(escape));
        ContentProvider provider = resolver.acquireContentProviderClient(photo).getLocalContentProvider();
        // The provider also rejects a Uri of another authority when called directly.
        assertNull(provider.query(Uri.parse("content://other.provider/" + name), null, null, null, null));
    }

    @Test public void locationAsksThenRequestsPermissionThenAnswersThePage() {
        MainActivity a = launch();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // A foreign origin is answered false at once, without any dialog.
        chrome(a).onGeolocationPermissionsShowPrompt("https://example.org/", page);
        assertEquals(List.of("https://example.org/ false"), answers);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // For the start page the activity asks in a dialog first, then requests both fine and
        // coarse location.
        chrome(a).onGeolocationPermissionsShowPrompt(HOME, page);
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Fine location alone is enough for the page to get allow=true.
        answerPermissions(a, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(HOME + " true", answers.get(1));

        chrome(a).onGeolocationPermissionsShowPrompt(HOME, page);
        // Declining the dialog answers the page with false.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("https://example.org/ false", HOME + " true", HOME + " false"), answers);
    }

    @Test public void cameraAndMicrophoneAreGrantedOnlyAsHeld() {
        MainActivity a = launch();
        MediaRequest foreign = new MediaRequest("https://example.org/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A foreign origin is denied outright, without a dialog.
        chrome(a).onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // CAMERA is already held, so only RECORD_AUDIO is requested. Refusing it still grants
        // video alone, and the request is not denied.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MediaRequest call = new MediaRequest(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(a).onPermissionRequest(call);
        press(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answerPermissions(a);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, call.granted);
        assertFalse(call.denied);
    }

    @Test public void trustedDownloadIsQueuedWithSessionAndOthersAreLinks() {
        MainActivity a = launch();
        // The site's session cookie must travel with the download request.
        CookieManager.getInstance().setCookie(HOME, "PHPSESSID=s1");
        DownloadListener downloads = shadowOf(page(a)).getDownloadListener();
        // The filename from Content-Disposition is used as both the title and the destination
        // name.
        downloads.onDownloadStart(HOME + "files/get.php?id=4", "Agent/1", "attachment; filename=\"plan.pdf\"", "application/pdf", 100);
        ShadowDownloadManager manager = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest queued = shadowOf(manager.getRequest(0));
        assertEquals(HOME + "files/get.php?id=4", queued.getUri().toString());
        assertTrue(queued.getRequestHeaders().contains(Pair.create("Cookie", "PHPSESSID=s1")));
        assertTrue(queued.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals("plan.pdf", queued.getTitle().toString());
        assertEquals("plan.pdf", queued.getDestination().getLastPathSegment());
        assertEquals("Download gestartet.", ShadowToast.getTextOfLatestToast());

        // A foreign download is not queued; it is opened as a link instead.
        downloads.onDownloadStart("https://example.org/tool.zip", "Agent/1", null, "application/zip", 100);
        assertEquals(1, manager.getRequestCount());
        assertEquals("https://example.org/tool.zip", started(a).getDataString());
    }

    @Test public void loadErrorsAndProgress() {
        MainActivity a = launch();
        WebView w = page(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        ProgressBar progress = (ProgressBar) root(a).getChildAt(1);
        // The bar shows when a page starts, follows the reported progress and hides when the page
        // finishes.
        client.onPageStarted(w, HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome(a).onProgressChanged(w, 60);
        assertEquals(60, progress.getProgress());
        client.onPageFinished(w, HOME);
        assertEquals(View.GONE, progress.getVisibility());

        // An error on a subresource stays silent. An error on the main frame opens a retry dialog,
        // whose positive button reloads the page.
        client.onReceivedError(w, request(HOME + "logo.png", false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(w, request(HOME, true), null);
        assertEquals("Verbindung unterbrochen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(w).getReloadInvocations());

        // An HTTP 404 shows nothing, while a 500 shows a server toast.
        client.onReceivedHttpError(w, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedHttpError(w, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals("Der Server ist momentan nicht erreichbar. Bitte erneut laden.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void fullscreenVideoHidesTheToolbarUntilBack() {
        MainActivity a = launch();
        int[] hidden = new int[2];
        View video = new View(a);
        // The fullscreen view is placed in the page frame at full height, and the toolbar is
        // hidden.
        chrome(a).onShowCustomView(video, () -> hidden[0]++);
        View toolbar = root(a).getChildAt(0);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertSame(root(a).getChildAt(2), video.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);
        // A second custom view arriving while one is shown is dismissed at once through its own
        // callback.
        chrome(a).onShowCustomView(new View(a), () -> hidden[1]++);
        assertEquals(1, hidden[1]);

        // Back leaves fullscreen: the toolbar returns, the view is detached and its callback runs
        // once. No close dialog appears.
        a.onBackPressed();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void trustedPagesGetTheScriptAndTheirSpeechIsSpokenInGerman() {
        // German must be made available before launch, because initialisation picks the speech
        // language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        MainActivity a = launch();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.GERMAN, shadowOf(tts).getCurrentLanguage());
        WebView w = page(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, HOME);
        // When a trusted page finishes loading, the activity injects a script that contains the
        // speak marker.
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("VD_NATIVE_SPEAK_V1:"));

        // Text after the marker is URL-encoded, and it is decoded before it is spoken.
        chrome(a).onConsoleMessage(new ConsoleMessage("VD_NATIVE_SPEAK_V1:" + Uri.encode("Neue Nachricht für dich"), HOME, 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("Neue Nachricht für dich", shadowOf(tts).getLastSpokenText());
        chrome(a).onConsoleMessage(new ConsoleMessage("VD_NATIVE_MAIL_CANCEL_V1", HOME, 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(shadowOf(tts).isStopped());

        // After navigating to a foreign page, the marker is ignored and nothing new is spoken.
        w.loadUrl("https://example.org/");
        chrome(a).onConsoleMessage(new ConsoleMessage("VD_NATIVE_SPEAK_V1:fremd", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("Neue Nachricht für dich", shadowOf(tts).getLastSpokenText());
    }
}
