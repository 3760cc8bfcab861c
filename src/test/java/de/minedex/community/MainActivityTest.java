package de.minedex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
