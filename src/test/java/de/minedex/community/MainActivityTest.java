package de.minedex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://www.community.example/";
    static final String MESSAGES = "https://www.community.example/messages.html";

    static LinearLayout root(MainActivity a) {
        return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The visible page: the last WebView in the content frame. */
    static WebView page(MainActivity a) {
        FrameLayout content = (FrameLayout) root(a).getChildAt(2);
        for (int i = content.getChildCount() - 1; i >= 0; i--)
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        return null;
    }

    static View find(MainActivity a, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root(a).findViewsWithText(found, text, flags);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    static View button(MainActivity a, String description) {
        return find(a, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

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
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    static Intent started(MainActivity a) { return shadowOf(a).getNextStartedActivity(); }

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

        shadowOf(page(a)).pushEntryToHistory(HOME + "forum.php");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(HOME + "forum.php", page(Robolectric.buildActivity(MainActivity.class, launch).setup(saved).get()).getUrl());

        Intent messages = new Intent(launch).putExtra("vd_route", "messages");
        assertEquals(MESSAGES, page(Robolectric.buildActivity(MainActivity.class, messages).setup().get()).getUrl());
    }

    @Test public void siteLinksStayOtherLinksOpenElsewhereUnknownSchemesAreRefused() {
        MainActivity a = launch();
        WebView root = page(a);
        WebViewClient client = shadowOf(root).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(root, request(HOME + "forum.php", true)));
        assertFalse(client.shouldOverrideUrlLoading(root, request("about:blank", true)));
        assertNull(started(a));

        assertTrue(client.shouldOverrideUrlLoading(root, request("https://example.org/", true)));
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());

        WebView child = popup(a);
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request("tel:+494451123", true)));
        assertEquals("tel:+494451123", started(a).getDataString());
        assertSame(root, page(a));

        assertTrue(client.shouldOverrideUrlLoading(root, request("intent://scan#Intent;end", true)));
        assertNull(started(a));
        assertEquals("Dieser Link kann in der App nicht geöffnet werden.", ShadowToast.getTextOfLatestToast());
    }
}
