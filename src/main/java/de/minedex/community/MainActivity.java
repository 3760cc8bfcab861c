/*
 * Hosts a website in a stack of WebViews under a hand-built toolbar and progress bar, and connects
 * the page to Android features. Each popup the page opens with a user gesture becomes a new
 * WebView pushed onto pages; the last entry is the visible one, and back, home and close unwind
 * the stack. Link loads, downloads, file choosers, location and camera or microphone requests are
 * first checked with UrlPolicy.trusted. Pending web callbacks wait in fields until a dialog, an
 * activity result or a permission result completes and clears them. Push state is synced through
 * NativePush on resume, on trusted page loads, on a 30 second poll and on a console signal from
 * injected script, which also routes speech to TextToSpeech.
 */
package de.minedex.community;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {
  private static final String HOME = "https://www.community.example/";
  /**
   * Request codes shared by startActivityForResult and requestPermissions, dispatched in
   * onActivityResult and onRequestPermissionsResult; camera capture and the file picker both use
   * FILE, so one result path answers the file chooser.
   */
  private static final int FILE = 101, GEO = 102, MEDIA = 103, CAMERA = 104, PUSH = 105;
  private LinearLayout root, toolbar;
  private ProgressBar progress;
  private FrameLayout content;
  /**
   * Pending file chooser callback with its parameters; an older callback is answered with null
   * before a new one replaces it, and every completion path clears both fields.
   */
  private ValueCallback<Uri[]> fileCallback;
  private WebChromeClient.FileChooserParams chooser;
  /**
   * Output URI of a pending camera capture; when non-null, a FILE result returns this URI instead
   * of parsing the result intent.
   */
  private Uri photo;
  /**
   * Pending location prompt and its origin, kept as a pair; a newer prompt denies the older one
   * first.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;
  /**
   * Pending camera or microphone request; at most one is held, and a newer request denies the
   * older one.
   */
  private PermissionRequest mediaRequest;
  private TextToSpeech speech;
  private final Handler pushHandler = new Handler(Looper.getMainLooper());
  // Polls push state every 30 seconds while the activity is in the foreground.
  private final Runnable pushTick = new Runnable() { @Override public void run() { if (foreground) { NativePush.sync(MainActivity.this, false); pushHandler.postDelayed(this, 30000); } } };
  /**
   * Stack of open pages: index 0 is the root view, which close() never removes, and the last
   * element is the visible one returned by current().
   */
  private final ArrayList<WebView> pages = new ArrayList<>();
  private View video;
  private WebChromeClient.CustomViewCallback videoCallback;
  /**
   * speechReady turns true only after TextToSpeech initialises with German available; foreground
   * follows onResume and onPause and gates both polling and speech.
   */
  private boolean speechReady = false, foreground = true;

  private boolean trusted(String u) { return UrlPolicy.trusted(u); }
  /**
   * Returns null only when pages is empty, which happens after onDestroy clears it.
   */
  private WebView current() { return pages.isEmpty() ? null : pages.get(pages.size()-1); }
  /**
   * Converts dp to pixels with rounding; for example, 48 at density 2.625 gives 126.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(244,239,230));
    toolbar = new LinearLayout(this); toolbar.setGravity(Gravity.CENTER_VERTICAL); toolbar.setPadding(dp(6),0,dp(6),0);
    // The toolbar spans the width at a fixed 48 dp height.
    root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    // Buttons are appended in call order, so the title, with weight 1 filling the spare width,
    // sits between back and home.
    button("‹", "Zurück", this::back);
    TextView title = new TextView(this); title.setText("Stadtnetz"); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD); title.setTextColor(Color.rgb(15,76,129));
    toolbar.addView(title, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
    button("⌂", "Startseite", this::home);
    button("↻", "Neu laden", () -> { WebView w=current(); if(w!=null)w.reload(); });
    button("⋮", "Menü", this::menu);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
    // Height 0 with weight 1 lets the content frame take whatever height the toolbar and progress
    // bar leave.
    content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    setContentView(root);
    // From API 30 the window draws edge to edge and root is padded by the system bar, keyboard and
    // cutout insets so the toolbar and inputs stay visible; older versions use fitsSystemWindows
    // together with ADJUST_RESIZE.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((v, i) -> {
        Insets in = i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime()|WindowInsets.Type.displayCutout());
        v.setPadding(in.left, in.top, in.right, in.bottom);
        return i;
      });
    } else root.setFitsSystemWindows(true);
    CookieManager.getInstance().setAcceptCookie(true);
    WebView first = makeWebView(); pages.add(first); content.addView(first, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    // restoreState returns null when nothing could be restored, which leads to a fresh load; a
    // vd_route extra of "messages" selects the messages page, any other value or none selects
    // HOME.
    if (saved == null || first.restoreState(saved) == null)
      first.loadUrl("messages".equals(getIntent().getStringExtra("vd_route")) ? "https://www.community.example/messages.html" : HOME);
    NativePush.channels(this);
    // The init callback runs later; until it succeeds with German data present, console speak
    // commands are ignored.
    speech = new TextToSpeech(this, status -> { if (status == TextToSpeech.SUCCESS && speech != null) { int r = speech.setLanguage(Locale.GERMAN); speechReady = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED; }});
    // From API 33 the back gesture comes through this dispatcher; older versions reach back()
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
  }
  /**
   * Adds a 46 dp square text button to the toolbar; d becomes the content description read by
   * accessibility services.
   */
  private void button(String s, String d, Runnable r) {
    Button b = new Button(this); b.setText(s); b.setTextSize(23); b.setContentDescription(d); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(0,0,0,0); b.setBackgroundColor(Color.TRANSPARENT); b.setTextColor(Color.rgb(15,76,129));
    toolbar.addView(b,new LinearLayout.LayoutParams(dp(46),dp(46))); b.setOnClickListener(v->r.run());
  }

  /**
   * Used for the root view and every popup, so all pages share these settings and clients.
   * Multiple windows enable onCreateWindow, while window.open without a gesture is not opened
   * automatically; file access is off and mixed content is never loaded.
   */
  @SuppressLint("SetJavaScriptEnabled") private WebView makeWebView() {
    WebView web = new WebView(this); WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true); s.setGeolocationEnabled(true);
    s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setAllowFileAccess(false); s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(true);
    s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
    // The user agent suffix marks requests as coming from the app; third-party cookies are refused
    // per view.
    s.setUserAgentString(s.getUserAgentString()+" StadtnetzAndroid/1.1.0"); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
    web.setBackgroundColor(Color.WHITE);
    web.setWebViewClient(new WebViewClient() {
      // Only main-frame loads pass through navigate, so subframes load normally; returning true
      // cancels the load in this view.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) { return req.isForMainFrame() && navigate(view, req.getUrl().toString()); }
      @Deprecated @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return navigate(view, url); }
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) { if(view==current()){progress.setVisibility(View.VISIBLE);progress.setProgress(0);} }
      // Flushing cookies after each load writes the session to storage; on trusted pages the
      // bridge script is injected and a non-forced push sync runs.
      @Override public void onPageFinished(WebView view, String url) { CookieManager.getInstance().flush(); if(view==current())progress.setVisibility(View.GONE); if(trusted(url)){installSpeechFallback(view); NativePush.sync(MainActivity.this,false);} }
      // The error dialog appears only for a main-frame failure in the visible view, so failing
      // subresources or hidden pages never prompt.
      @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) { if(req.isForMainFrame() && view==current()) loadError(view); }
      // Only 5xx main-frame responses trigger the toast; 4xx pages are shown as served.
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) { if(req.isForMainFrame() && res.getStatusCode()>=500 && view==current()) Toast.makeText(MainActivity.this,"Der Server ist momentan nicht erreichbar. Bitte erneut laden.",Toast.LENGTH_LONG).show(); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int p){ if(view==current())progress.setProgress(p); }
      // Windows not opened by a user gesture are refused with false. Otherwise the current view is
      // hidden and the child is pushed before the transport receives it, so it is already current
      // when its first load callbacks arrive; sendToTarget starts the load in it.
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) { if(!user)return false; WebView child=makeWebView(); if(current()!=null)current().setVisibility(View.GONE); pages.add(child); content.addView(child,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); ((WebView.WebViewTransport)msg.obj).setWebView(child); msg.sendToTarget(); return true; }
      @Override public void onCloseWindow(WebView window) { close(window); }
      // Returning false on an untrusted page leaves the chooser unhandled; returning true commits
      // to answering cb later. A capture-enabled input goes straight to the camera, otherwise the
      // dialog offers files (item 0) or a photo (item 1), and cancelling answers null.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) { if(!trusted(view.getUrl()))return false; if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=cb; chooser=p;
        if(p.isCaptureEnabled()) camera(); else new AlertDialog.Builder(MainActivity.this).setTitle("Bild oder Datei auswählen").setItems(new String[]{"Aus Dateien / Galerie wählen","Foto aufnehmen"},(d,w)->{if(w==1)camera();else pickFiles();}).setOnCancelListener(d->cancelFile()).show(); return true; }
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        // Untrusted origins are denied without a prompt. Runtime permission is requested only when
        // neither fine nor coarse location is held, and the GEO result then calls finishGeo;
        // retain is always false, so the page is asked again next time.
        if(!trusted(origin)){cb.invoke(origin,false,false);return;} if(geoCallback!=null)geoCallback.invoke(geoOrigin,false,false); geoOrigin=origin; geoCallback=cb;
        new AlertDialog.Builder(MainActivity.this).setTitle("Standort für Stadtnetz").setMessage("Darf die Webseite deinen aktuellen Standort verwenden, zum Beispiel für das Navi?")
         .setPositiveButton("Zulassen",(d,w)->{if(!has(Manifest.permission.ACCESS_FINE_LOCATION)&&!has(Manifest.permission.ACCESS_COARSE_LOCATION))requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},GEO);else finishGeo(true);})
         .setNegativeButton("Nicht jetzt",(d,w)->finishGeo(false)).setOnCancelListener(d->finishGeo(false)).show();
      }
      // Untrusted origins are denied at once; a trusted request replaces any pending one, which is
      // denied first.
      @Override public void onPermissionRequest(PermissionRequest req) { if(!trusted(req.getOrigin().toString())){req.deny();return;} if(mediaRequest!=null)mediaRequest.deny(); mediaRequest=req;
        new AlertDialog.Builder(MainActivity.this).setTitle("Kamera / Mikrofon").setMessage("Stadtnetz möchte Kamera oder Mikrofon verwenden. Zulassen?")
         .setPositiveButton("Zulassen",(d,w)->grantMedia()).setNegativeButton("Ablehnen",(d,w)->{if(mediaRequest!=null)mediaRequest.deny();mediaRequest=null;}).setOnCancelListener(d->{if(mediaRequest!=null)mediaRequest.deny();mediaRequest=null;}).show();
      }
      // Clears the field only if it still holds this request, so a newer pending request is kept.
      @Override public void onPermissionRequestCanceled(PermissionRequest req) { if(mediaRequest==req)mediaRequest=null; }
      // Console messages from trusted pages carry push-sync and speech commands from the injected script.
      @Override public boolean onConsoleMessage(ConsoleMessage m) { String x=m.message(); if("VD_PUSH_SYNC_V1".equals(x)&&trusted(web.getUrl()))new Handler(Looper.getMainLooper()).postDelayed(()->NativePush.sync(MainActivity.this,true),800); if(!trusted(web.getUrl()))return false; if(m.sourceId()!=null&&!m.sourceId().isEmpty()&&!trusted(m.sourceId()))return false; if(!foreground||!speechReady)return false;
        // The prefix is 19 characters long, so substring(19) leaves the URI-encoded text; after
        // decoding, at most 1500 characters are spoken, and QUEUE_FLUSH drops anything still
        // queued. Speak commands count only from a trusted page and console source while in the
        // foreground with speech ready, whereas the push signal is handled before those checks.
        if(x.startsWith("VD_NATIVE_SPEAK_V1:")){String t=Uri.decode(x.substring(19)); if(t.length()<=1500)speech.speak(t,TextToSpeech.QUEUE_FLUSH,null,"web-speech");}
        else if("VD_NATIVE_MAIL_CANCEL_V1".equals(x))speech.stop(); return false; }
      // Only one fullscreen view is shown; a second one is dismissed at once through its callback.
      // The toolbar is hidden while the view fills the content frame.
      @Override public void onShowCustomView(View view, CustomViewCallback cb){ if(video!=null){cb.onCustomViewHidden();return;} video=view; videoCallback=cb; content.addView(video,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); toolbar.setVisibility(View.GONE); }
      @Override public void onHideCustomView(){ hideVideo(); }
    });
    web.setDownloadListener((url,ua,cd,mime,length)->download(url,ua,cd,mime));
    return web;
  }
  /**
   * Trusted URLs and about:blank return false and load in the view. Web, tel, mailto and geo links
   * open in another app, and when the visible view is a popup it is closed so no empty window
   * stays; for example, a tel link in a popup opens the dialer and removes the popup. Every other
   * scheme is blocked with a toast, and true cancels the load in both cases.
   */
  private boolean navigate(WebView view, String url) { if(trusted(url)) return false; if("about:blank".equals(url)) return false; Uri u=Uri.parse(url); String s=u.getScheme();
    if("https".equals(s)||"http".equals(s)||"tel".equals(s)||"mailto".equals(s)||"geo".equals(s)){try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){toast("Kein passendes Programm gefunden.");} if(pages.size()>1&&view==current()) close(view); return true;}
    toast("Dieser Link kann in der App nicht geöffnet werden."); return true; }
  private void pickFiles(){ try{ photo=null; Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); String[] raw=chooser!=null?chooser.getAcceptTypes():null; ArrayList<String> types=new ArrayList<>(); if(raw!=null)for(String x:raw)if(x!=null&&x.contains("/")&&!x.contains(","))types.add(x); i.setType(types.size()==1?types.get(0):"*/*"); if(types.size()>1)i.putExtra(Intent.EXTRA_MIME_TYPES,types.toArray(new String[0])); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,chooser!=null&&chooser.getMode()==WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
   // If the picker cannot be launched, the pending callback is answered with null so the page is
   // not left waiting.
   startActivityForResult(Intent.createChooser(i,"Dateien auswählen"),FILE); }catch(Exception e){ toast("Dateiauswahl konnte nicht geöffnet werden."); cancelFile(); } }
  /**
   * Without camera permission it requests it under CAMERA and returns; the result handler then
   * calls camera again or falls back to the file picker. Otherwise an empty temp file in the cache
   * dir names the output URI, which the capture app gets read and write access to through the
   * flags and ClipData; any failure falls back to the file picker.
   */
  private void camera(){ if(!has(Manifest.permission.CAMERA)){requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA);return;} try{ File image=File.createTempFile("upload_",".jpg",getCacheDir()); photo=Uri.parse("content://de.minedex.community.camera/"+image.getName()); Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); i.putExtra(MediaStore.EXTRA_OUTPUT,photo); i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION); i.setClipData(ClipData.newRawUri("Foto",photo)); startActivityForResult(i,FILE);}catch(Exception e){toast("Kamera nicht verfügbar. Bitte eine Datei auswählen.");pickFiles();} }
  /**
   * Does nothing but clear state when no callback is pending, so it can be called from any exit
   * path.
   */
  private void cancelFile() { if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=null; photo=null; chooser=null; }
  /**
   * For a FILE result with a pending callback: RESULT_OK returns the photo URI if one was set,
   * otherwise the parsed picker result; any other result code returns null. State is cleared in
   * every case.
   */
  @Override protected void onActivityResult(int r, int c, Intent d) { super.onActivityResult(r,c,d); if(r==FILE&&fileCallback!=null){Uri[] out=null; if(c==RESULT_OK)out=photo!=null?new Uri[]{photo}:WebChromeClient.FileChooserParams.parseResult(c,d);fileCallback.onReceiveValue(out);fileCallback=null;photo=null;chooser=null;} }
  private boolean has(String p){return checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED;}
  /**
   * Does nothing when no prompt is pending; retain is false, so the decision is not remembered.
   */
  private void finishGeo(boolean ok){ if(geoCallback!=null)geoCallback.invoke(geoOrigin,ok,false); geoCallback=null; geoOrigin=null; }
  /**
   * Collects only the Android permissions still missing for requested video or audio capture; for
   * example, video and audio with camera already granted asks only for RECORD_AUDIO, and the MEDIA
   * result then calls finishMedia. Other resource types never trigger a request.
   */
  private void grantMedia(){ if(mediaRequest==null)return; ArrayList<String> ask=new ArrayList<>(); for(String r:mediaRequest.getResources()){ if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)&&!has(Manifest.permission.CAMERA))ask.add(Manifest.permission.CAMERA); if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)&&!has(Manifest.permission.RECORD_AUDIO))ask.add(Manifest.permission.RECORD_AUDIO);} if(!ask.isEmpty())requestPermissions(ask.toArray(new String[0]),MEDIA); else finishMedia(); }
  /**
   * Grants exactly the requested video and audio resources whose permissions are now held; if the
   * microphone was refused, only video is granted, and if nothing qualifies the request is denied.
   */
  private void finishMedia(){ if(mediaRequest==null)return; ArrayList<String> ok=new ArrayList<>(); for(String r:mediaRequest.getResources()){ if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)&&has(Manifest.permission.CAMERA))ok.add(r); if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)&&has(Manifest.permission.RECORD_AUDIO))ok.add(r);} if(ok.isEmpty())mediaRequest.deny();else mediaRequest.grant(ok.toArray(new String[0])); mediaRequest=null; }
  /**
   * GEO succeeds with either location permission. PUSH counts as allowed below API 33, which has
   * no notification permission. CAMERA retries the capture or falls back to the file picker.
   */
  @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r); if(c==GEO)finishGeo(has(Manifest.permission.ACCESS_COARSE_LOCATION)||has(Manifest.permission.ACCESS_FINE_LOCATION)); if(c==MEDIA)finishMedia(); if(c==PUSH){boolean allowed=Build.VERSION.SDK_INT<33||has(Manifest.permission.POST_NOTIFICATIONS);NativePush.setEnabled(this,allowed);toast(allowed?"Push ist eingeschaltet. Konto wird verbunden.":"Android-Benachrichtigungen wurden nicht erlaubt.");} if(c==CAMERA){ if(has(Manifest.permission.CAMERA))camera(); else pickFiles(); } }
  /**
   * Untrusted download URLs are treated as links through navigate. The page's cookies and user
   * agent are copied into the request so the server sees the same session, with an empty header
   * when no cookie exists; the name is guessed from URL, content disposition and MIME type and
   * saved to public Downloads.
   */
  private void download(String url,String ua,String cd,String mime){ if(!trusted(url)){navigate(current(),url);return;} try{ DownloadManager.Request req=new DownloadManager.Request(Uri.parse(url)); req.addRequestHeader("Cookie",CookieManager.getInstance().getCookie(url)==null?"":CookieManager.getInstance().getCookie(url)); req.addRequestHeader("User-Agent",ua); String name=URLUtil.guessFileName(url,cd,mime); req.setTitle(name); req.setMimeType(mime); req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,name); ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(req); toast("Download gestartet."); }catch(Exception e){toast("Download nicht möglich. Über das Menü im Browser öffnen.");} }
  // Hooks fetch to signal push sync and provides a speechSynthesis shim that forwards text via console messages.
  private void installSpeechFallback(WebView v){ v.evaluateJavascript("(function(){if(!window.__vdPushFetch&&window.fetch){window.__vdPushFetch=true;var original=window.fetch;window.fetch=function(){return original.apply(this,arguments).then(function(r){if(r.url&&r.url.indexOf('/api/users.php')!==-1)console.info('VD_PUSH_SYNC_V1');return r;});};}if(window.speechSynthesis&&window.SpeechSynthesisUtterance)return;window.SpeechSynthesisUtterance=function(t){this.text=t;};window.speechSynthesis={speaking:false,pending:false,speak:function(u){if(typeof u.text==='string'&&u.text.length<=1500)console.info('VD_NATIVE_SPEAK_V1:'+encodeURIComponent(u.text));if(u.onend)setTimeout(u.onend,100);},cancel:function(){console.info('VD_NATIVE_MAIL_CANCEL_V1');},getVoices:function(){return [];}};})();",null); }
  /**
   * No dialog is shown while the activity is finishing; retry reloads the view that failed, not
   * whichever view is on top.
   */
  private void loadError(WebView v){ if(isFinishing())return; new AlertDialog.Builder(this).setTitle("Verbindung unterbrochen").setMessage("Stadtnetz konnte nicht geladen werden. Bitte Internetverbindung prüfen.").setPositiveButton("Erneut versuchen",(d,w)->v.reload()).setNegativeButton("Startseite",(d,w)->home()).show(); }
  /**
   * Items are matched by index 0 to 3; the URL opened or shared is the visible page's only when
   * trusted, otherwise HOME.
   */
  private void menu(){ new AlertDialog.Builder(this).setTitle("Stadtnetz").setItems(new String[]{"Im Browser öffnen","Link teilen","Über diese App","Push-Mitteilungen"},(d,w)->{ WebView v=current(); String url=v==null?HOME:current().getUrl(); if(url==null||!trusted(url))url=HOME;
   Intent i=null; if(w==0)i=new Intent(Intent.ACTION_VIEW,Uri.parse(url)); else if(w==1){i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,url);i=Intent.createChooser(i,"Stadtnetz teilen");}
   else if(w==3){pushSettings();return;}
   else {new AlertDialog.Builder(this).setTitle("Stadtnetz · 1.1.0").setMessage("Deine Community für Varel und Dangast.\n\nDiese App lädt die aktuelle Homepage. Eine Internetverbindung ist erforderlich. Standort, Kamera und Mikrofon werden nur nach Freigabe verwendet. Hintergrund-Push für private Nachrichten kann im App-Menü eingeschaltet werden. Dafür muss der Homepage-Server eingerichtet sein.").setPositiveButton("Schließen",null).show();return;}
   startActivity(i);}).show(); }
  /**
   * The positive button toggles push; enabling on API 33 or later without notification permission
   * requests it, and the PUSH result enables or disables push. The neutral button forces a sync.
   */
  private void pushSettings(){ new AlertDialog.Builder(this).setTitle("Push-Mitteilungen").setMessage((NativePush.enabled(this)?"Eingeschaltet":"Ausgeschaltet")+"\n\n"+NativePush.state(this)+"\n\nNeue private Nachrichten auch bei geschlossener App. Nachrichtentexte werden nicht auf den Sperrbildschirm übertragen.").setPositiveButton(NativePush.enabled(this)?"Ausschalten":"Einschalten",(d,w)->{ if(NativePush.enabled(this)){NativePush.setEnabled(this,false);toast("Push ausgeschaltet.");} else if(Build.VERSION.SDK_INT<33||has(Manifest.permission.POST_NOTIFICATIONS)){NativePush.setEnabled(this,true);toast("Push eingeschaltet. Bitte in der App anmelden.");} else requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},PUSH);}).setNeutralButton("Verbindung erneuern",(d,w)->{NativePush.sync(this,true);toast("Push-Verbindung wird geprüft.");}).setNegativeButton("Schließen",null).show(); }
  /**
   * setIntent makes getIntent return this intent later; the messages route loads in the visible
   * view without closing popups.
   */
  @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); if("messages".equals(intent.getStringExtra("vd_route")) && current()!=null) current().loadUrl("https://www.community.example/messages.html"); }
  private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
  /**
   * home closes popups from the top down, then loads HOME in the root view. close ignores the root
   * (index 0) and views not in the stack (index -1), removes and destroys the view, then shows the
   * new top.
   */
  private void home(){while(pages.size()>1)close(current()); if(current()!=null)current().loadUrl(HOME);} private void close(WebView v){ if(pages.indexOf(v)<=0)return; pages.remove(v); content.removeView(v); v.destroy(); if(current()!=null)current().setVisibility(View.VISIBLE); }
  /**
   * The WebView is told the fullscreen view is gone only after it has been removed and the toolbar
   * restored.
   */
  private void hideVideo(){ if(video!=null){content.removeView(video);video=null;toolbar.setVisibility(View.VISIBLE);if(videoCallback!=null)videoCallback.onCustomViewHidden();videoCallback=null;} }
  /**
   * Back steps in order: leave fullscreen, go back in the visible view's history, close a popup,
   * and finally ask before finishing.
   */
  private void back(){ if(video!=null){hideVideo();return;} WebView v=current(); if(v!=null&&v.canGoBack()){v.goBack();return;} if(pages.size()>1){close(v);return;} new AlertDialog.Builder(this).setMessage("Stadtnetz schließen?").setPositiveButton("Schließen",(d,w)->finish()).setNegativeButton("Bleiben",null).show(); }
  /**
   * Only the visible view's history is saved into the bundle.
   */
  @Override public void onBackPressed(){ back(); } @Override protected void onSaveInstanceState(Bundle b){ if(current()!=null)current().saveState(b); super.onSaveInstanceState(b); }
  /**
   * removeCallbacks before postDelayed keeps repeated resumes from starting parallel polling
   * loops; onPause stops polling and speech, flushes cookies and pauses every view.
   */
  @Override protected void onResume(){super.onResume();foreground=true;NativePush.foreground=true;NativePush.sync(this,false);pushHandler.removeCallbacks(pushTick);pushHandler.postDelayed(pushTick,30000);for(WebView v:pages)v.onResume();} @Override protected void onPause(){foreground=false;NativePush.foreground=false;pushHandler.removeCallbacks(pushTick);if(speech!=null)speech.stop();CookieManager.getInstance().flush();for(WebView v:pages)v.onPause();super.onPause();}
  /**
   * Pending file, location and media requests are answered negatively before the views are
   * destroyed; clearing pages makes current() return null afterwards.
   */
  @Override protected void onDestroy(){ cancelFile(); finishGeo(false); if(mediaRequest!=null)mediaRequest.deny(); if(speech!=null){speech.stop();speech.shutdown();} for(WebView v:pages){v.stopLoading();v.destroy();} pages.clear(); super.onDestroy(); }
}
