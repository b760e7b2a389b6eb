/*
 * Loads the page named by the "UrlLink" intent extra into a WebView and injects JavaScript that
 * adds download buttons to it. The buttons call back into this activity through the "mJava"
 * bridge. On Facebook pages the script reads each inline video's stored JSON and DASH manifest and
 * calls getData with one URL per quality; getData then offers to watch the video or open a screen
 * listing every quality. On Instagram pages the buttons call InGetData, which saves photos at once
 * and sends mp4 links through a file-name prompt to downloadIvideo. Downloads the WebView starts
 * itself go through getVideoFileName to FVD. The "rate" and "count" preferences track opens, and
 * the back key uses them to decide whether to show a rating dialog.
 */
package com.drasavik.facebookvideodownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.request.DownloadRequest;
import com.facebook.ads.InterstitialAd;
import com.drasavik.facebookvideodownloader.Ads.AdManager;

import java.io.File;

public class DownloadView extends AppCompatActivity {
    /**
     * The one WebView of the screen, used by the client callbacks, the refresh listener, the back
     * key and the lifecycle overrides.
     */
    private WebView mWebview;
    /**
     * The start URL from the intent. Every page event tests it for "instagram" to choose which
     * script to inject, so that choice stays fixed for the activity's life even after the user
     * navigates elsewhere.
     */
    private String link;
    /**
     * Progress indicator, made visible in onPageStarted and hidden again in onPageFinished.
     */
    private ProgressBar viewLoad;
    /**
     * Holds the same object as this, for use inside anonymous listeners where this would mean the
     * listener.
     */
    private Context downloadViewContext;

    /**
     * Set once in onCreate from Utils.isNetworkAvailable: 1 when a network is available, 0 when
     * not.
     */
    private int isInternetConnected = 1;

    /**
     * Starts the full-screen ad load in onCreate and hands the ad back on each back press through
     * getFullAd.
     */
    private AdManager adManager;
    /**
     * Refreshed from adManager on every back press before it is tested for null.
     */
    private InterstitialAd bInterstitialAd;
    /**
     * Pull-to-refresh container. Its spinner is turned off in onPageFinished, so a reload that
     * never finishes keeps it spinning.
     */
    private SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Used by both file-name dialogs to hide the keyboard before a download starts.
     */
    private InputMethodManager immg;

    /**
     * Reassigned to the new dialog's views each time getData opens a dialog.
     */
    private Button OtherBtn, watchBtn;
    /**
     * The "rate" preferences file. Its boolean key "rate" becomes true once the user taps rate-now
     * or never in RateDialog.
     */
    private SharedPreferences Rspf;
    private SharedPreferences.Editor Rspfe;
    /**
     * The "count" preferences file. Its int key "count" counts how many times this activity was
     * created while "rate" was still false.
     */
    private SharedPreferences Ushf;
    private SharedPreferences.Editor Ushfe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: link is read before the client is set because every callback tests
        // it, and loadUrl comes only after the client, bridge and download listener are in place,
        // so the first page's events are handled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_view);

        downloadViewContext = this;
        adManager = new AdManager();
        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);

        link = getIntent().getStringExtra("UrlLink");

        viewLoad = findViewById(R.id.loadView);

        // Starts loading the interstitial; onBackPressed later asks adManager for it.
        adManager.FullAdLoadShow(this);

        mWebview = findViewById(R.id.webView);

        // From Lollipop on, WebView refuses third-party cookies by default, so they are enabled
        // here for the embedded pages.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mWebview,true);
        }

        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setSupportZoom(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        // The bridge name "mJava" must match what both injected scripts call. The bridge is added
        // before any page loads so that the first page can already reach it.
        mWebview.addJavascriptInterface(this, "mJava");
        // JavaScript must be on both for the pages and for the loadUrl("javascript:...")
        // injections below to run.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebview.setWebViewClient(new WebViewClient() {

            // Clears the loading state, then injects the site script. This also runs after every
            // pull-to-refresh reload.
            public void onPageFinished(WebView view, String url) {
                viewLoad.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
                mySwipeRefreshLayout.setRefreshing(false);

                // The handler is created on the main thread, where WebViewClient callbacks run, so
                // the delayed runnable below also runs on the main thread, as loadUrl requires.
                Handler handler=new Handler();

                // Tests the start URL, not the url argument, so a Facebook start URL keeps using
                // the Facebook script even on later pages.
                if(link.contains("instagram")) {
                    // createDownloadBtn makes a 30px absolutely placed div with class ig-button.
                    // Its click handler walks up from the clicked node with getButton until it
                    // reaches an ig-button element. It passes that element's video-src, or else
                    // its picture-src, to mJava.InGetData, and stops propagation so the page
                    // underneath does not also get the click.
                    final String InJS = "javascript:(function(){console.log(\"houcine\");\n" +
                            "    function createDownloadBtn(){\n" +
                            "    var btn = document.createElement(\"div\");\n" +
                            "    btn.classList.add(\"ig-button\");\n" +
                            "    btn.style.height = \"30px\";\n" +
                            "    btn.style.width = \"30px\";\n" +
                            "    btn.style.color = \"#fff\";\n" +
                            "    btn.style.lineHeight = \"30px\";\n" +
                            "    btn.style.textAlign = \"center\";\n" +
                            "    btn.style.fontWeight = \"bold\";\n" +
                            "    btn.style.position = \"absolute\";\n" +
                            "    btn.style.padding = \"0 5px\";\n" +
                            "    btn.style.top = \"5px\";\n" +
                            "    btn.style.right = \"5px\";\n" +
                            "    btn.style.borderRadius = \"17px\";\n" +
                            "    btn.style.zIndex = \"10\";\n" +
                            "    btn.style.boxShadow = \"1px 1px 4px rgba(0,0,0,0.7)\";\n" +
                            "    btn.addEventListener(\"click\",function (event){\n" +
                            "      let target = getButton(event.target);\n" +
                            "      console.log(target);\n" +
                            "      if(target.nodeName.toLowerCase() == 'svg'){\n" +
                            "        target = target.parentNode;\n" +
                            "      }\n" +
                            "      mJava.InGetData(target.getAttribute(\"video-src\") || target.getAttribute(\"picture-src\"));\n" +
                            "      event.stopPropagation();\n" +
                            "    });\n" +
                            "    btn.appendChild(getDownloadIcon());\n" +
                            "    return btn;\n" +
                            "    };\n" +
                            "function appendDownloadBtn(){\n" +
                            "    var videos = document.querySelectorAll('video[type*=\"video/mp4\"],source[type*=\"video/mp4\"]');\n" +
                            "    videos.forEach(function(v,i)  {\n" +
                            "      var videoIsScanned = videos[i].getAttribute(\"video-scanned\");\n" +
                            "      if(!videoIsScanned){\n" +
                            "        videos[i].setAttribute(\"video-scanned\",\"true\");\n" +
                            "        var src = videos[i].getAttribute(\"src\");\n" +
                            "        var btn = createDownloadBtn();\n" +
                            "        btn.style.zIndex = \"11\";\n" +
                            "        btn.setAttribute(\"video-src\",src);\n" +
                            "        if(videos[i].nodeName.toLowerCase() == 'source'){\n" +
                            "          videos[i].parentNode.parentNode.parentNode.appendChild(btn);\n" +
                            "        }else {\n" +
                            "          videos[i].parentNode.parentNode.appendChild(btn);\n" +
                            "        }\n" +
                            "      }\n" +
                            "    });\n" +
                            "var pictures = document.querySelectorAll('img[src*=\"instagram\"]');\n" +
                            "    pictures.forEach(function(v,i)  {\n" +
                            "      var pictureIsScanned = pictures[i].getAttribute(\"picture-scanned\");\n" +
                            "      pictureIsScannedIsPorfile = pictures[i].clientHeight < 100;\n" +
                            "      if(!pictureIsScanned && !pictureIsScannedIsPorfile){\n" +
                            "        pictures[i].setAttribute(\"picture-scanned\",\"true\");\n" +
                            "        var src = pictures[i].getAttribute(\"src\");\n" +
                            "        var btn = createDownloadBtn();\n" +
                            "        btn.setAttribute(\"picture-src\",src);\n" +
                            "        pictures[i].parentNode.parentNode.appendChild(btn);\n" +
                            "      }\n" +
                            "    });\n" +
                            "  };\n" +
                            "function getDownloadIcon(){\n" +
                            "    var svg = '<svg data-name=\"Camada 1\" id=\"Camada_1\" viewBox=\"0 0 512 512\" style=\"margin: -5px -10px\" height=\"40px\" width=\"40px\" " +
                            "xmlns=\"http://www.w3.org/2000/svg\" " +
                            "xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
                            "<defs>" +
                            "<style>" +
                            ".cls-1{" +
                            "fill:#FB0203;" +
                            "}" +
                            ".cls-2{" +
                            "clip-path:url(#clip-path);" +
                            "}" +
                            ".cls-3{" +
                            "fill:#FB0203;" +
                            "}" +
                            ".cls-4{" +
                            "fill:#fff;" +
                            "}" +
                            ".cls-5{" +
                            "fill:#ccc;" +
                            "}" +
                            "</style>" +
                            "<clipPath id=\"clip-path\">" +
                            "<circle class=\"cls-1\" cx=\"256\" cy=\"256\" data-name=\"&lt;Elipse&gt;\" id=\"_Elipse_\" r=\"189\"/>" +
                            "</clipPath>" +
                            "</defs>" +
                            "<title/>" +
                            "<circle class=\"cls-1\" cx=\"256\" cy=\"256\" data-name=\"&lt;Elipse&gt;\" id=\"_Elipse_2\" r=\"189\"/>" +
                            "<g class=\"cls-2\">" +
                            "<polyline class=\"cls-3\" points=\"270.06 151.06 466.68 347.69 280.1 475.61 166.83 362.34 283.84 343.7 248.45 308.31\"/>" +
                            "</g><rect class=\"cls-4\" height=\"188\" rx=\"17.49\" ry=\"17.49\" transform=\"translate(606.27 94.27) rotate(90)\" width=\"34.99\" x=\"238.51\" y=\"256.27\"/>" +
                            "<path class=\"cls-4\" d=\"M305.9,264.37l-42.56,44.18a10.65,10.65,0,0,1-14.68,0L206.1,264.37c-5-5.16-.58-12.83,7.34-12.83h25.07V161.72a17.49,17.49,0,1,1,35,0v89.82h25.07C306.48,251.54,310.86,259.21,305.9,264.37Z\"/>" +
                            "<path class=\"cls-5\" d=\"M298.56,251.54H273.49V161.72A17.48,17.48,0,0,0,256,144.23V311.49a10.19,10.19,0,0,0,7.34-2.93l42.56-44.18C310.86,259.21,306.48,251.54,298.56,251.54Z\"/>" +
                            "<path class=\"cls-5\" d=\"M179.49,367.77h153A17.49,17.49,0,0,0,350,350.27H162A17.49,17.49,0,0,0,179.49,367.77Z\"/>" +
                            "</svg>';\n" +
                            "    var span = document.createElement(\"span\");\n" +
                            "    span.style.cssFloat = \"left\";\n" +
                            "    span.innerHTML = svg;\n" +
                            "    return span;\n" +
                            "  };\n" +
                            "  appendDownloadBtn();\n" +
                            "  setInterval(function(){\n" +
                            "  appendDownloadBtn();\n" +
                            "},500);\n" +
                            "function getButton(target){\n" +
                            "  if(!target.classList.contains(\"ig-button\")){\n" +
                            "    return getButton(target.parentNode);\n" +
                            "  }\n" +
                            "  return target;\n" +
                            "}})()";

                    // The injected appendDownloadBtn marks each mp4 video or source element with
                    // video-scanned so it gets exactly one button. A source element climbs three
                    // parents instead of two, since it sits one level deeper inside its video.
                    // Images whose src contains "instagram" get picture buttons, except those
                    // under 100px high, which are skipped. The scan runs once and then every 500
                    // ms, so content that appears later also gets buttons.
                    mWebview.loadUrl(InJS);

                }else {

                    // Runs the Facebook script 500 ms after the page finishes, on the main thread.
                    // Each processed div loses its data-sigil, so later runs from onLoadResource
                    // only touch new inline videos.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // For each div whose data-sigil contains "inlineVideo", the script
                            // parses data-store JSON; src becomes the watch URL. If dashManifest
                            // exists, the text up to its first '>' is dropped and the rest is
                            // parsed as XML. Each video Representation fills the slot its
                            // FBQualityLabel names, and an audio one fills the audio slot;
                            // unmatched slots stay ''. The script then adds a Download button and
                            // makes it and the div call getData in this order: watch, audio, 720,
                            // 640, 540, 480, 360, 270, 240, 144, 1080. For example, a 720p plus
                            // 360p manifest gives (src, a, u720, '', '', '', u360, '', '', '',
                            // '').
                            mWebview.loadUrl("javascript:(function prepareVideo() { " +
                                    "var el = document.querySelectorAll('div[data-sigil]');" +
                                    "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;" +
                                    "if(sigil.indexOf('inlineVideo') > -1){" +
                                    "delete el[i].dataset.sigil;" +
                                    "console.log(i);" +
                                    "var jsonData = JSON.parse(el[i].dataset.store);" +
                                    "console.log(jsonData['dashManifest']);" +
                                    "var watchurl=jsonData['src'];" +
                                    "var audiourl='',sd640purl='',sd540purl='',sd480purl='',sd360purl='',sd270purl='',sd240purl='',sd144purl='',hd720purl='',Uhdurl='';" +
                                    "var dashManifest=jsonData['dashManifest'];" +
                                    "if (dashManifest!=null){var t=dashManifest.indexOf('>');" +
                                    "var text=dashManifest.substring(t+1);" +
                                    "var parser = new DOMParser();" +
                                    "var xmlDoc = parser.parseFromString(text,'text/xml');" +
                                    "var representations=xmlDoc.getElementsByTagName('Representation');" +
                                    "if(representations.length>0){" +
                                    "for(var j=0;j<representations.length;j++){" +
                                    "var representation=representations[j];" +
                                    "var type=representation.getAttribute('mimeType');" +
                                    "if(type.includes('video')){" +
                                    "var qualityLabel =representation.getAttribute('FBQualityLabel');" +
                                    "if(qualityLabel.includes('640p')){sd640purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('540p')){sd540purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('480p')){sd480purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('360p')){sd360purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('270p')){sd270purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('240p')){sd240purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('144p')){sd144purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('720p')){hd720purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('1080p')){Uhdurl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}}else if(type.includes('audio')){" +
                                    "audiourl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;}}}}" +
                                    "var pDiv = el[i].parentElement; " +
                                    "var element = document.createElement('button');" +
                                    "element.appendChild(document.createTextNode('Download'));" +
                                    "element.style.fontSize = '25px';" +
                                    "element.style.background = '#1AE615';" +
                                    "pDiv.appendChild(element);" +
                                    "console.log(element);" +
                                    "element.setAttribute('onClick', 'mJava.getData(\"'+watchurl+'\",\"'+audiourl+'\",\"'+hd720purl+'\",\"'+sd640purl+'\",\"'+sd540purl+'\",\"'+sd480purl+'\",\"'+sd360purl+'\",\"'+sd270purl+'\",\"'+sd240purl+'\",\"'+sd144purl+'\",\"'+Uhdurl+'\");');" +
                                    "el[i].setAttribute('onClick', 'mJava.getData(\"'+watchurl+'\",\"'+audiourl+'\",\"'+hd720purl+'\",\"'+sd640purl+'\",\"'+sd540purl+'\",\"'+sd480purl+'\",\"'+sd360purl+'\",\"'+sd270purl+'\",\"'+sd240purl+'\",\"'+sd144purl+'\",\"'+Uhdurl+'\");');" +
                                    "}}" +
                                    "})()");

                            mWebview.loadUrl( "javascript:( window.onload=prepareVideo();)()");
                        }
                    }, 500);
                }
            }

            // Fires for every resource the page requests, so the same site script is injected many
            // times while a page loads. The video-scanned and picture-scanned marks, and the
            // removed data-sigil, keep elements that were already handled from getting a second
            // button.
            public void onLoadResource(WebView view, String url) {

                // Created on the main thread, like the handler in onPageFinished, so the posted
                // runnable runs where loadUrl is allowed.
                Handler handler=new Handler();

                // Same site choice as in onPageFinished, based on the start URL rather than on the
                // loaded resource.
                if(link.contains("instagram")) {
                    // This script text matches the one in onPageFinished; keep the two identical
                    // when changing either, since both call the same bridge method with the same
                    // attributes.
                    final String InJS = "javascript:(function(){console.log(\"houcine\");\n" +
                            "    function createDownloadBtn(){\n" +
                            "    var btn = document.createElement(\"div\");\n" +
                            "    btn.classList.add(\"ig-button\");\n" +
                            "    btn.style.height = \"30px\";\n" +
                            "    btn.style.width = \"30px\";\n" +
                            "    btn.style.color = \"#fff\";\n" +
                            "    btn.style.lineHeight = \"30px\";\n" +
                            "    btn.style.textAlign = \"center\";\n" +
                            "    btn.style.fontWeight = \"bold\";\n" +
                            "    btn.style.position = \"absolute\";\n" +
                            "    btn.style.padding = \"0 5px\";\n" +
                            "    btn.style.top = \"5px\";\n" +
                            "    btn.style.right = \"5px\";\n" +
                            "    btn.style.borderRadius = \"17px\";\n" +
                            "    btn.style.zIndex = \"10\";\n" +
                            "    btn.style.boxShadow = \"1px 1px 4px rgba(0,0,0,0.7)\";\n" +
                            "    btn.addEventListener(\"click\",function (event){\n" +
                            "      let target = getButton(event.target);\n" +
                            "      console.log(target);\n" +
                            "      if(target.nodeName.toLowerCase() == 'svg'){\n" +
                            "        target = target.parentNode;\n" +
                            "      }\n" +
                            "      mJava.InGetData(target.getAttribute(\"video-src\") || target.getAttribute(\"picture-src\"));\n" +
                            "      event.stopPropagation();\n" +
                            "    });\n" +
                            "    btn.appendChild(getDownloadIcon());\n" +
                            "    return btn;\n" +
                            "    };\n" +
                            "function appendDownloadBtn(){\n" +
                            "    var videos = document.querySelectorAll('video[type*=\"video/mp4\"],source[type*=\"video/mp4\"]');\n" +
                            "    videos.forEach(function(v,i)  {\n" +
                            "      var videoIsScanned = videos[i].getAttribute(\"video-scanned\");\n" +
                            "      if(!videoIsScanned){\n" +
                            "        videos[i].setAttribute(\"video-scanned\",\"true\");\n" +
                            "        var src = videos[i].getAttribute(\"src\");\n" +
                            "        var btn = createDownloadBtn();\n" +
                            "        btn.style.zIndex = \"11\";\n" +
                            "        btn.setAttribute(\"video-src\",src);\n" +
                            "        if(videos[i].nodeName.toLowerCase() == 'source'){\n" +
                            "          videos[i].parentNode.parentNode.parentNode.appendChild(btn);\n" +
                            "        }else {\n" +
                            "          videos[i].parentNode.parentNode.appendChild(btn);\n" +
                            "        }\n" +
                            "      }\n" +
                            "    });\n" +
                            "var pictures = document.querySelectorAll('img[src*=\"instagram\"]');\n" +
                            "    pictures.forEach(function(v,i)  {\n" +
                            "      var pictureIsScanned = pictures[i].getAttribute(\"picture-scanned\");\n" +
                            "      pictureIsScannedIsPorfile = pictures[i].clientHeight < 100;\n" +
                            "      if(!pictureIsScanned && !pictureIsScannedIsPorfile){\n" +
                            "        pictures[i].setAttribute(\"picture-scanned\",\"true\");\n" +
                            "        var src = pictures[i].getAttribute(\"src\");\n" +
                            "        var btn = createDownloadBtn();\n" +
                            "        btn.setAttribute(\"picture-src\",src);\n" +
                            "        pictures[i].parentNode.parentNode.appendChild(btn);\n" +
                            "      }\n" +
                            "    });\n" +
                            "  };\n" +
                            "function getDownloadIcon(){\n" +
                            "    var svg = '<svg data-name=\"Camada 1\" id=\"Camada_1\" viewBox=\"0 0 512 512\" style=\"margin: -5px -10px\" height=\"40px\" width=\"40px\" " +
                            "xmlns=\"http://www.w3.org/2000/svg\" " +
                            "xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
                            "<defs>" +
                            "<style>" +
                            ".cls-1{" +
                            "fill:#FB0203;" +
                            "}" +
                            ".cls-2{" +
                            "clip-path:url(#clip-path);" +
                            "}" +
                            ".cls-3{" +
                            "fill:#FB0203;" +
                            "}" +
                            ".cls-4{" +
                            "fill:#fff;" +
                            "}" +
                            ".cls-5{" +
                            "fill:#ccc;" +
                            "}" +
                            "</style>" +
                            "<clipPath id=\"clip-path\">" +
                            "<circle class=\"cls-1\" cx=\"256\" cy=\"256\" data-name=\"&lt;Elipse&gt;\" id=\"_Elipse_\" r=\"189\"/>" +
                            "</clipPath>" +
                            "</defs>" +
                            "<title/>" +
                            "<circle class=\"cls-1\" cx=\"256\" cy=\"256\" data-name=\"&lt;Elipse&gt;\" id=\"_Elipse_2\" r=\"189\"/>" +
                            "<g class=\"cls-2\">" +
                            "<polyline class=\"cls-3\" points=\"270.06 151.06 466.68 347.69 280.1 475.61 166.83 362.34 283.84 343.7 248.45 308.31\"/>" +
                            "</g><rect class=\"cls-4\" height=\"188\" rx=\"17.49\" ry=\"17.49\" transform=\"translate(606.27 94.27) rotate(90)\" width=\"34.99\" x=\"238.51\" y=\"256.27\"/>" +
                            "<path class=\"cls-4\" d=\"M305.9,264.37l-42.56,44.18a10.65,10.65,0,0,1-14.68,0L206.1,264.37c-5-5.16-.58-12.83,7.34-12.83h25.07V161.72a17.49,17.49,0,1,1,35,0v89.82h25.07C306.48,251.54,310.86,259.21,305.9,264.37Z\"/>" +
                            "<path class=\"cls-5\" d=\"M298.56,251.54H273.49V161.72A17.48,17.48,0,0,0,256,144.23V311.49a10.19,10.19,0,0,0,7.34-2.93l42.56-44.18C310.86,259.21,306.48,251.54,298.56,251.54Z\"/>" +
                            "<path class=\"cls-5\" d=\"M179.49,367.77h153A17.49,17.49,0,0,0,350,350.27H162A17.49,17.49,0,0,0,179.49,367.77Z\"/>" +
                            "</svg>';\n" +
                            "    var span = document.createElement(\"span\");\n" +
                            "    span.style.cssFloat = \"left\";\n" +
                            "    span.innerHTML = svg;\n" +
                            "    return span;\n" +
                            "  };\n" +
                            "  appendDownloadBtn();\n" +
                            "  setInterval(function(){\n" +
                            "  appendDownloadBtn();\n" +
                            "},500);\n" +
                            "function getButton(target){\n" +
                            "  if(!target.classList.contains(\"ig-button\")){\n" +
                            "    return getButton(target.parentNode);\n" +
                            "  }\n" +
                            "  return target;\n" +
                            "}})()";

                    // view is the same WebView as mWebview, because this client is only set on it.
                    view.loadUrl(InJS);

                }else {

                    // Each loaded resource schedules another run 500 ms later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Same Facebook script as in onPageFinished. Its eleven-argument call
                            // must keep the parameter order of getData.
                            view.loadUrl("javascript:(function prepareVideo() { " +
                                    "var el = document.querySelectorAll('div[data-sigil]');" +
                                    "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;" +
                                    "if(sigil.indexOf('inlineVideo') > -1){" +
                                    "delete el[i].dataset.sigil;" +
                                    "console.log(i);" +
                                    "var jsonData = JSON.parse(el[i].dataset.store);" +
                                    "console.log(jsonData['dashManifest']);" +
                                    "var watchurl=jsonData['src'];" +
                                    "var audiourl='',sd640purl='',sd540purl='',sd480purl='',sd360purl='',sd270purl='',sd240purl='',sd144purl='',hd720purl='',Uhdurl='';" +
                                    "var dashManifest=jsonData['dashManifest'];" +
                                    "if (dashManifest!=null){var t=dashManifest.indexOf('>');" +
                                    "var text=dashManifest.substring(t+1);" +
                                    "var parser = new DOMParser();" +
                                    "var xmlDoc = parser.parseFromString(text,'text/xml');" +
                                    "var representations=xmlDoc.getElementsByTagName('Representation');" +
                                    "if(representations.length>0){" +
                                    "for(var j=0;j<representations.length;j++){" +
                                    "var representation=representations[j];" +
                                    "var type=representation.getAttribute('mimeType');" +
                                    "if(type.includes('video')){" +
                                    "var qualityLabel =representation.getAttribute('FBQualityLabel');" +
                                    "if(qualityLabel.includes('640p')){sd640purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('540p')){sd540purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('480p')){sd480purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('360p')){sd360purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('270p')){sd270purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('240p')){sd240purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('144p')){sd144purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('720p')){hd720purl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}else if(qualityLabel.includes('1080p')){Uhdurl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;" +
                                    "}}else if(type.includes('audio')){" +
                                    "audiourl=representation.getElementsByTagName('BaseURL')[0].childNodes[0].nodeValue;}}}}" +
                                    "var pDiv = el[i].parentElement; " +
                                    "var element = document.createElement('button');" +
                                    "element.appendChild(document.createTextNode('Download'));" +
                                    "element.style.fontSize = '25px';" +
                                    "element.style.background = '#1AE615';" +
                                    "pDiv.appendChild(element);" +
                                    "console.log(element);" +
                                    "element.setAttribute('onClick', 'mJava.getData(\"'+watchurl+'\",\"'+audiourl+'\",\"'+hd720purl+'\",\"'+sd640purl+'\",\"'+sd540purl+'\",\"'+sd480purl+'\",\"'+sd360purl+'\",\"'+sd270purl+'\",\"'+sd240purl+'\",\"'+sd144purl+'\",\"'+Uhdurl+'\");');" +
                                    "el[i].setAttribute('onClick', 'mJava.getData(\"'+watchurl+'\",\"'+audiourl+'\",\"'+hd720purl+'\",\"'+sd640purl+'\",\"'+sd540purl+'\",\"'+sd480purl+'\",\"'+sd360purl+'\",\"'+sd270purl+'\",\"'+sd240purl+'\",\"'+sd144purl+'\",\"'+Uhdurl+'\");');" +
                                    "}}" +
                                    "})()");

                            view.loadUrl( "javascript:( window.onload=prepareVideo();)()");
                        }
                    }, 500);
                }
            }

            // Shows the loader for each new page; onPageFinished hides it.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                viewLoad.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // Only Facebook and Instagram pages stay in this view, where their script reaches the
            // mJava bridge; a link to any other site opens outside the app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Uri.getHost returns null for URLs without a host, and those fall through to the
                // external-open path. The regex must match the whole host: "m.facebook.com" and
                // "instagram.com" pass, while "facebook.com.example.org" and "notfacebook.com" do
                // not, because any subdomain prefix has to end in a dot right before the listed
                // domain.
                String host = Uri.parse(url).getHost();
                if (host != null && host.matches("(.+\\.)?(facebook\\.com|fb\\.com|fb\\.watch|instagram\\.com)")) {
                    // Returning false lets this WebView load the URL itself.
                    return false;
                }
                try {
                    // Any other host is handed to another app. If none can open it, the error is
                    // only logged, and the true below still stops this WebView from loading it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Called when the WebView reaches a response it would download instead of display.
        mWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Parses the URL and turns it back into a string, which is then used as the
                // download link.
                String url1 = Uri.parse(url).toString();

                // Default name for the prompt: the prefix plus the current millisecond count, so a
                // clock of 123 gives FastVideo_SD123, and FVD later adds ".mp4".
                String fVideoName = "FastVideo_SD" + System.currentTimeMillis();

                getVideoFileName(url1, fVideoName);
            }
        });

        // Loaded only after the client, bridge and download listener are all set.
        mWebview.loadUrl(link);

        //check if we have internet

        if(Utils.isNetworkAvailable(DownloadView.this)){
            // The check runs after loadUrl has already started the page. A missing network only
            // adds the toast; the page load is not stopped.
            isInternetConnected = 1;
        }
        else {
            isInternetConnected = 0;
            //Show a toast if we don't have internet
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_LONG).show();
        }

        //code for SwipeRefreshLayout

        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloading triggers onPageStarted and onPageFinished again, and the
                        // latter clears the refresh spinner and injects the script again.
                        mWebview.reload();
                    }
                }
        );
        //get input Manager
        immg = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


        // Both files are opened in MODE_PRIVATE, and their editors are kept in fields for
        // RateDialog's writes.
        Rspf = downloadViewContext.getSharedPreferences("rate",MODE_PRIVATE);
        Rspfe = Rspf.edit();

        Ushf = downloadViewContext.getSharedPreferences("count",MODE_PRIVATE);
        Ushfe = Ushf.edit();

        // The counter only grows while the user has not rated or declined. Starting from the
        // default 0, the first open stores 1 and the second stores 2, which is the threshold
        // onBackPressed checks.
        if(!Rspf.getBoolean("rate",false)){
            int i = Ushf.getInt("count", 0);

            Ushfe.putInt("count", i + 1);
            // apply writes asynchronously, which is enough here because the value is only read
            // later, on a back press.
            Ushfe.apply();
        }
    }

    /**
     * Called only by the injected Facebook script, with arguments in the order watch, audio, 720,
     * 640, 540, 480, 360, 270, 240, 144, 1080. Missing qualities arrive as empty strings. Inside
     * this method, link means the parameter, not the field.
     */
    @JavascriptInterface
    public void getData(String link,String audio,String hd720,String sd640,String sd540,String sd480,String sd360,String sd270,String sd240,String sd144,String hd1080) {
        // The page's script calls this on the WebView's bridge thread; the dialog and toasts are
        // made on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty watch URL, or one containing "live-dash", gets the toast instead of the
                // dialog.
                if(!link.isEmpty() && !link.contains("live-dash")) {

                    // A new dialog is built for every call, and its buttons replace the ones held
                    // in the fields.
                    Dialog Ddialog = new Dialog(DownloadView.this);
                    Ddialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Ddialog.setContentView(R.layout.download_dialog);

                    watchBtn = Ddialog.findViewById(R.id.watch);
                    watchBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Plays the watch URL directly; it is passed under the extra key
                            // "videofilename".
                            Intent i = new Intent(DownloadView.this, VideoPlayer.class);
                            i.putExtra("videofilename", link);
                            startActivity(i);

                            Ddialog.dismiss();
                        }
                    });

                    OtherBtn = Ddialog.findViewById(R.id.moreQ);
                    OtherBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Passes all eleven URLs, each under its own key: strW watch, strA
                            // audio, and str14 through str108 for 144p up to 1080p. Empty strings
                            // mark qualities the manifest did not have.
                            Intent i = new Intent(DownloadView.this, MoreDownloadActivity.class);
                            i.putExtra("strW", link);
                            i.putExtra("strA", audio);
                            i.putExtra("str14", sd144);
                            i.putExtra("str24", sd240);
                            i.putExtra("str27", sd270);
                            i.putExtra("str36", sd360);
                            i.putExtra("str48", sd480);
                            i.putExtra("str54", sd540);
                            i.putExtra("str64", sd640);
                            i.putExtra("str72", hd720);
                            i.putExtra("str108", hd1080);
                            startActivity(i);

                            Ddialog.dismiss();
                        }
                    });

                    Ddialog.show();
                } else {
                    Toast.makeText(DownloadView.this, "Sorry. Live video can not download!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Called only by the injected Instagram button, with the button's video-src or picture-src
     * value.
     */
    @JavascriptInterface
    public void InGetData(String link) {
        // The page's script calls this on the WebView's bridge thread; the dialog, toasts and
        // downloads start on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Without write permission, this tap only asks for it, and only on Marshmallow or
                // later. The method then returns, so the user must tap the button again after
                // granting.
                if (ActivityCompat.checkSelfPermission(DownloadView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(DownloadView.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                    return;
                } else {
                    // Create the Instagram Photos Saving dir
                    File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FastVideo Instagram Photos");
                    if (!myDir.exists())
                        myDir.mkdirs();

                    String extension = MimeTypeMap.getFileExtensionFromUrl(link);

                    // Only links whose extension contains "mp4" go through the name prompt.
                    // Everything else is saved at once as a photo.
                    if (extension.contains("mp4")) {
                        String ifileName = "FastVideo_Insta" + System.currentTimeMillis();
                        getIVideoFileName(link, ifileName);
                    } else {
                        // The photo file name is the millisecond count plus the extension, so 123
                        // and "jpg" give "123.jpg".
                        final long iid = System.currentTimeMillis();

                        final DownloadRequest request = PRDownloader.download(link, Environment.getExternalStorageDirectory().getAbsolutePath() + "/FastVideo Instagram Photos", iid + "." + extension)
                                .build();

                        // Every request built in this class sets both of these values to "no".
                        request.setMerg("no");
                        request.setMergUrl("no");

                        // Unlike the video downloads, a photo gets no notification and no
                        // Utils.ChangedDownload calls; on success it is only added to the gallery.
                        request.start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // The file path is rebuilt from the request's folder and file
                                // name, so it matches where PRDownloader wrote the file.
                                String filepath = request.getDirPath() + "/" + request.getFileName();
                                File file = new File(filepath);

                                Utils.addPhotoToGallery(file, request.getFileName(), downloadViewContext);
                            }

                            @Override
                            public void onError(Error error) {
                                Toast.makeText(DownloadView.this, "Error", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The toast appears as soon as the request starts, before any result, and
                        // an error later shows a second toast.
                        Toast.makeText(DownloadView.this, "Saving Photo...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    //Video Downloader Method
    private void FVD(String downloadUrL, String FVDfileName){
        // Create the Downloaded Videos dir
        final File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FB Downloaded Videos");
        // FVD is reached only from the getVideoFileName prompt, which has already checked for
        // write permission.
        if (!myDir.exists())
            myDir.mkdirs();

        // The typed name always gets ".mp4" added, so "clip" becomes clip.mp4, "clip.mp4" becomes
        // clip.mp4.mp4, and an empty name gives ".mp4".
        final DownloadRequest down = PRDownloader.download(downloadUrL, Environment.getExternalStorageDirectory().getAbsolutePath() + "/FB Downloaded Videos", FVDfileName + ".mp4")
                .build();

        down.setMerg("no");
        down.setMergUrl("no");

        // Every state change (cancel, start or resume, pause, finish, error) calls
        // Utils.ChangedDownload. The setters return the request, so the listeners are attached
        // before start runs.
        down.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                Utils.ChangedDownload();
            }
        }).setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                Utils.ChangedDownload();
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                Utils.ChangedDownload();
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {

                // On success it shows the finish notice, then adds the file to the gallery, then
                // reports the change, all using the request's own folder and file name.
                Utils.ShowFinish(downloadViewContext, down.getFileName());

                String filepath = down.getDirPath() + "/" + down.getFileName();

                File file = new File(filepath);

                Utils.addVideoToGallery(file, down.getFileName(), downloadViewContext);

                Utils.ChangedDownload();
            }

            @Override
            public void onError(Error error) {
                Utils.ChangedDownload();
            }
        });

        // The notification is created with the request object right after start has been called on
        // it.
        Utils.CreateNotification(down, DownloadView.this);

        Toast.makeText(this, "Starting SD Download...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Follows the same steps as FVD, but saves to the "FastVideo Instagram Videos" folder. It is
     * reached only from the getIVideoFileName prompt, after the permission check there.
     */
    private void downloadIvideo(String downloadUrL, String FVfileName){
        // Create the Downloaded Videos dir
        final File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FastVideo Instagram Videos");
        if (!myDir.exists())
            myDir.mkdirs();

        // The ".mp4" suffix is added to whatever the user typed, exactly as in FVD.
        final DownloadRequest task = PRDownloader.download(downloadUrL, Environment.getExternalStorageDirectory().getAbsolutePath() + "/FastVideo Instagram Videos", FVfileName + ".mp4")
                .build();

        task.setMerg("no");
        task.setMergUrl("no");

        // Reports every state change to Utils.ChangedDownload, just like the Facebook video path.
        task.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                Utils.ChangedDownload();
            }
        }).setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                Utils.ChangedDownload();
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                Utils.ChangedDownload();
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Completion steps are the same as in FVD: finish notice, gallery insert, then
                // change report.
                Utils.ShowFinish(downloadViewContext, task.getFileName());

                String filepath = task.getDirPath() + "/" + task.getFileName();

                File file = new File(filepath);

                Utils.addVideoToGallery(file, task.getFileName(),downloadViewContext);

                Utils.ChangedDownload();
            }

            @Override
            public void onError(Error error) {
                Utils.ChangedDownload();
            }
        });

        // Creates the notification for this request right after it starts.
        Utils.CreateNotification(task, DownloadView.this);

        Toast.makeText(this, "Starting insta Download...", Toast.LENGTH_SHORT).show();
    }


    //inflate our view menu to the view activity

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the view_menu items, including the entry handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.view_menu, menu);

        // Returning true makes the menu show.
        return true;
    }

    //when user select option
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        //get the id of the menu option selected
        int itemId = menuItem.getItemId();

        //if the in Progress option was selected
        if (itemId == R.id.inVPro) {

            // Opens InQueue; this activity stays underneath it.
            Intent progress = new Intent(this, InQueue.class);
            startActivity(progress);

            return true;
        } else {
            // Any other item gets the framework's default handling.
            return super.onOptionsItemSelected(menuItem);
        }
    }

    //Ask for a file name before downloading the video
    private void getVideoFileName(final String Vlink,String FVDVideo) {
        // Without write permission, the download from the WebView's listener is dropped after the
        // request. The user has to start it again once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return;
        } else {
            // The field starts filled with the default name, and whatever it holds when Download
            // is tapped is passed to FVD unchanged.
            final EditText input1 = new EditText(this);
            input1.setText(FVDVideo);
            new AlertDialog.Builder(this)
                    .setTitle("Enter File Name")
                    .setView(input1)
                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The keyboard is hidden using the field's window token before the
                            // dialog closes.
                            immg.hideSoftInputFromWindow(input1.getWindowToken(), 0);
                            String fileName1 = input1.getText().toString();
                            FVD(Vlink,fileName1);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * The Instagram counterpart of getVideoFileName. It has the same permission rule and prompt,
     * but its Download button calls downloadIvideo with the typed name.
     */
    private void getIVideoFileName(final String Vlink,String FVideo) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return;
        } else {
            final EditText input2 = new EditText(this);
            input2.setText(FVideo);
            new AlertDialog.Builder(this)
                    .setTitle("Enter File Name")
                    .setView(input2)
                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Hides the keyboard before the download starts and the dialog closes.
                            immg.hideSoftInputFromWindow(input2.getWindowToken(), 0);
                            String fileName2 = input2.getText().toString();
                            downloadIvideo(Vlink,fileName2);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView together with the activity, and onResume resumes it, so the two calls
        // stay paired.
        mWebview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebview.onResume();
    }

    @Override
    public void onBackPressed(){
        // The ad is fetched again on every press, so an ad that becomes ready later is picked up.
        bInterstitialAd = adManager.getFullAd();
        // The order of checks matters: page history comes first, then the ad, then the rating
        // dialog, and only after that does the activity close. As long as getFullAd returns an ad,
        // a back press at the first page shows the ad instead of leaving.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        }else if(bInterstitialAd != null) {
            bInterstitialAd.show();
        }else if(!Rspf.getBoolean("rate",false) && Ushf.getInt("count",0) >= 2){
            RateDialog();
        }else {
            super.onBackPressed();
        }
    }

    private void RateDialog() {
        Dialog Rdialog = new Dialog(this);
        Rdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Rdialog.setContentView(R.layout.rate_us_dialog);
        // The dialog cannot be dismissed with back or an outside tap, so one of its three buttons
        // must be chosen.
        Rdialog.setCancelable(false);

        Button rateBtn = Rdialog.findViewById(R.id.ratenow);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String appPackageName = downloadViewContext.getPackageName();
                try {
                    // Tries the store's web page first and falls back to the market: scheme if no
                    // app handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }

                // commit writes synchronously, so later back presses already see "rate" as true
                // and skip the dialog.
                Rspfe.putBoolean("rate",true);
                Rspfe.commit();
                Rdialog.dismiss();

            }
        });

        Button rateLater = Rdialog.findViewById(R.id.rateLater);
        rateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Later" leaves both preferences unchanged and closes the activity, so the dialog
                // comes back on a later visit.
                Rdialog.dismiss();
                finish();
            }
        });

        Button rateNever = Rdialog.findViewById(R.id.rateNever);
        rateNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "Never" stores the same flag as rating, which stops both the open counting in
                // onCreate and this dialog. The activity stays open until the next back press.
                Rspfe.putBoolean("rate",true);
                Rspfe.commit();

                Rdialog.dismiss();
            }
        });

        Rdialog.show();
    }
}
