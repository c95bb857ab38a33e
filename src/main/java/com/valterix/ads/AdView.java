/*
 * Shows a rotating banner ad by stacking several ad-network views as children of a ViewAnimator
 * and switching the displayed child to a view that has reported a loaded ad. Each network view is
 * created lazily on the UI thread and asked for an ad. Its listener adds or removes that view from
 * readyToShow and adReceivedQueue under the SYNCH lock, then calls mediate, which picks the next
 * ready view, rotates the set and calls setDisplayedChild. Switches are spaced by refreshSeconds:
 * MyLocalThread sleeps until the interval has passed and then mediates again. When no network has
 * an ad, a WebView loads an HTML ad whose page is read back through a JavaScript bridge and
 * checked before it counts as ready. The host must forward onPause and onResume so requests halt,
 * keywords are saved and WebView timers pause and resume.
 */
package com.valterix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.amobee.onlineHapi.AmobeeAdView;
import com.amobee.onlineHapi.OnlineHAPI;
import com.valterix.android.blackjack.server.AsyncHttpRequest;
import com.valterix.android.blackjack.server.ServerCallback;
import com.valterix.trace.ExceptionHandler;
import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.millennialmedia.android.MMAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;

public class AdView extends ViewAnimator {
	private static final String TAG = "ValterixAdView";
	private static final boolean DEBUG = false;
	/**
	 * restoreState reads saved keywords only when the stored checksum is at least this value, so
	 * raising it makes older saved preferences be ignored.
	 */
	private static final int CHECKSUM = 1;
	
	/**
	 * Set by the static probe below; when true the constructor skips every network SDK and uses
	 * only the WebView.
	 */
	private static boolean beforeCupcake = false;
	/**
	 * Device id from TelephonyManager, or an empty string when that is null; appended as the uid
	 * query parameter of the generic ad URL.
	 */
	final private String HID;
	/**
	 * Lock shared by the listener callbacks, the JavaScript bridge, the WebViewClient and
	 * mediate_, guarding readyToShow, adReceivedQueue and the mediation timestamps.
	 */
	private final Object SYNCH = new Object();
	
	private Activity ctx;
	private MobclixAdView mobclixAdView;
	private com.google.ads.AdView adMobAdView;
	private MMAdView millenialAdView;
	private AmobeeAdView amobeeAdView;
	private WebView webView;
	
	/**
	 * Set when the open-allocation callback cancels the Mobclix ad to try another network;
	 * restartMobclixIfNeededAfterOpenAllocation then requests a Mobclix ad again and clears it.
	 */
	private boolean cancelledMobclixForOpenAllocation = false;
	
	/**
	 * Network the open allocation handed off to; each failure handler compares it with the
	 * constants below to decide whether Mobclix should resume.
	 */
	private int currentOpenAllocationNetwork = -1;
	private int openAllocationNone = -1;
	private int openAllocationAdMob = 1;
	private int openAllocationMillennial = 2;
	private int openAllocationGeneric = 3;
	
	/**
	 * Next free child index; each view is added at viewIndex++, so its stored index matches its
	 * child position for setDisplayedChild.
	 */
	private int viewIndex = 0;
	private int mobclixIndex;
	private int adMobIndex;
	private int amobeeIndex;
	private int millennialIndex;
	private int internalIndex;
	/**
	 * Child index currently displayed, -1 until the first switch; failure handlers compare it with
	 * their view's index to decide whether the shown view must be replaced.
	 */
	private int nowShowing = -1;
	/**
	 * Views holding a loaded ad, in insertion order; mediate_ shows from the head and rotates.
	 * Because it is a set, a repeated success callback leaves one entry at its first position.
	 */
	private LinkedHashSet<View> readyToShow = new LinkedHashSet<View>();
	/**
	 * Views whose received ad has not been displayed yet; the request methods skip a new request
	 * while their view is in here, and mediate_ removes a view once it shows it.
	 */
	private LinkedHashSet<View> adReceivedQueue = new LinkedHashSet<View>();
	
	private Thread thread;
	private AdViewListener listener;
	
	private boolean isSimonsBuild = false;
	private boolean showingAmobeeAds;
	private String keywords;
	/**
	 * Size in DIPs, kept at most 320 by 50 by setAvailableSize; getAdWidth and getAdHeight convert
	 * to pixels.
	 */
	private int width = 320;
	private int height = 50;
	private RefreshRunnable refresher;
	private boolean paused = false;
	private HashSet<String> kwrds = null;
	private String rememberedHTML = null;
	private boolean pausedAdMobOnly = false;
	/**
	 * Uptime in ms of the last switch; 0 means nothing was shown yet, which lets mediate_ switch
	 * at once.
	 */
	private long lastTimeAdShown = 0;
	private long lastTimeAdMobShown = 0;
	private long lastTimeMillennialShown = 0;
	private long lastTimeMobclixShown = 0;
	private long lastTimeGenericShown = 0;
	/**
	 * Raised by every unpaused mediate_ but lowered only when a switch is attempted, so deferred
	 * calls leave it positive; a positive count with views still ready schedules another timed
	 * round.
	 */
	private int mediateRequestCount = 0;
	/**
	 * Set by notifyListenerOfFailure and cleared on success; it lets mediate_ skip the refresh
	 * wait and makes RefreshRunnable call showAds again.
	 */
	private boolean isAdFetchFailed = false;
	private boolean isAmobeeOnly;
	private boolean isExpandDirectionTop;
	private String pubId;
	private String millennialId;
	private int refreshSeconds;
	/**
	 * Cached across instances, -1 until getDensity fills it; getAdWidth and getAdHeight read it
	 * directly, so getDensity must run first, as the constructor does.
	 */
	private static float density = -1f;
	/**
	 * Set when the generic load is skipped for lack of window focus; onWindowFocusChanged retries
	 * once focus returns.
	 */
	private boolean showAdsDeferred;

	static {
		// If the method is missing, getMethod throws, the catch sets beforeCupcake and only the
		// generic WebView path is used.
		try {
			View.class.getMethod("getWindowVisibleDisplayFrame", new Class[] { Rect.class});
			beforeCupcake = false;
		} catch (Throwable e) {
			beforeCupcake = true;
		}
	}
	
	public static boolean isBeforeCupcake() {
		return beforeCupcake;
	}
	
	public void setAdViewListener(AdViewListener listerner) {
		this.listener = listerner;
	}
	
	public AdView(Context context) {
		this(context, null);
	}
	
	/**
	 * The context must be an Activity because of the cast. restoreState and getDensity run before
	 * attributes are read, and getAdInfo starts after isSimonsBuild is known so the request
	 * carries the right distro flag; refreshSeconds defaults to 90.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId();
		HID = tmDevice == null ? "" : tmDevice;

		ctx = (Activity)context;
		restoreState();
		getDensity();
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.adRelatedAttributes);
		isAmobeeOnly = ta.getBoolean(R.styleable.adRelatedAttributes_amobee_amobeeOnly, false);
		refreshSeconds = ta.getInt(R.styleable.adRelatedAttributes_autoRefreshSeconds, 90);
		isSimonsBuild = ta.getBoolean(R.styleable.adRelatedAttributes_google_isSimonsBuild, false);
		
		getAdInfo();
		if (!beforeCupcake) {
			if (isAmobeeOnly) {
				int id = ta.getInt(R.styleable.adRelatedAttributes_amobee_amobeeId, 0);
				doAmobeeAdView(context, id);
				showingAmobeeAds = true;
				height = 50;
			} else {
				
				pubId = ta.getString(R.styleable.adRelatedAttributes_google_publisherId);
				millennialId = ta.getString(R.styleable.adRelatedAttributes_millenial_appId);
				isExpandDirectionTop = ta.getBoolean(R.styleable.adRelatedAttributes_google_isExpandDirectionTop, true);
				// XML keywords are used only when none, or the literal "false", were restored from
				// preferences.
				if (keywords == null || keywords.equals("false")) {
					keywords = ta.getString(R.styleable.adRelatedAttributes_google_keywords);
				}
				restartAds();
			}
		} else {
			webView = new WebView(context, attrs);
			doGenericAdView();
		}
		// The internal flag stops the Amobee-only path from fetching a second ad right after
		// setup; on the network path it calls restartAds once more.
		showAds(true);
	}

	/**
	 * While paused, the request methods, mediate_ and loadAdIntoGenericAdView do nothing until
	 * restartAds or showAds clears the flag.
	 */
	private void pauseAds() {
		paused = true;
		if (mobclixAdView != null) mobclixAdView.cancelAd();
		if (millenialAdView != null) millenialAdView.halt();
	}

	/**
	 * Millennial is requested only when VersionSpecificFunctionFacade does not report 2.3; the
	 * final mediate shows any view already ready.
	 */
	private void restartAds() {
		paused = false;
		
		doMobclixAdView();
		doAdMobAdView();
		if (!VersionSpecificFunctionFacade.isGINGERBREAD_AKA_2_3()) doMillennialAdView();
		mediate(false);
	}
	
	public boolean isSimonsBuild() {
		return isSimonsBuild;
	}
	
	/**
	 * Computed once per process: the window manager is tried first and a failure is reported, but
	 * the value finally kept is the density from the resources' display metrics.
	 */
	private float getDensity() {
		if (density < 0) {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				density = metrics.density;
			} catch (Throwable t) {
				density = getContext().getResources().getDisplayMetrics().density;
				ExceptionHandler.submitInternalErrorReport(t);
			}
			density = getContext().getResources().getDisplayMetrics().density;
		}

		return density;
	}
	
	private void doAdMobAdView() {
		// Skips the request when AdMob is paused for a narrow layout, when all ads are paused,
		// when AdMob is on screen and another view is ready to replace it, or when its last ad has
		// not been shown yet. Example: nowShowing == adMobIndex with readyToShow holding AdMob and
		// Mobclix (size 2) sends no request.
		if (!pausedAdMobOnly && !paused && (nowShowing != adMobIndex || readyToShow.size() <= 1) && !adReceivedQueue.contains(adMobAdView)) {
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					if (adMobAdView == null) {
						adMobAdView = new com.google.ads.AdView(ctx, AdSize.BANNER, pubId);
						adMobAdView.setAdListener(new MyAdmovAdViewListener());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						adMobIndex = viewIndex++;
						addView(adMobAdView, adMobIndex, params);
					}
					// The keyword set is split from the comma-separated keywords string once and
					// reused for every later AdMob request.
					if (kwrds == null) {
						kwrds = new HashSet<String>();
						kwrds.addAll(Arrays.asList(keywords.split(",")));
					}
					AdRequest r = new AdRequest();
					r.setKeywords(kwrds);
					adMobAdView.loadAd(r);
				}
			});
		}
	}
	
	private void doMillennialAdView() {
		if (!paused && (nowShowing != millennialIndex || readyToShow.size() <= 1) && !adReceivedQueue.contains(millenialAdView)) {
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					if (millenialAdView == null) {
						Hashtable<String, String> map = new Hashtable<String, String>();
						map.put("keywords", keywords);
						// Created once, with the keywords passed in a Hashtable; the placement
						// name depends on isExpandDirectionTop.
						millenialAdView = new MMAdView(
								ctx, 
								millennialId,
								isExpandDirectionTop ? "MMBannerAdBottom" : "MMBannerAdTop",
								-1,
								map);
						millenialAdView.setId(1897808289);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						millennialIndex = viewIndex++;
						addView(millenialAdView, millennialIndex, params);
						millenialAdView.setListener(new MyMillennialAdViewListener());
					}
					millenialAdView.callForAd();
				}
			});
		}
		
	}

	/**
	 * Unlike the other request methods there is no readyToShow check, and the Mobclix refresh time
	 * is set in ms from refreshSeconds, for example 90 s gives 90000.
	 */
	private void doMobclixAdView() {
		if (!paused) {
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					if (mobclixAdView == null) {
						mobclixAdView = new MobclixMMABannerXLAdView (ctx);
						mobclixAdView.setRichMediaRequiresUserInteraction(true);
						mobclixAdView.addMobclixAdViewListener(new MyMobclixAdViewListener());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						mobclixIndex = viewIndex++;
						addView(mobclixAdView, mobclixIndex, params);
					}
					
					mobclixAdView.getAd();
					mobclixAdView.setRefreshTime(refreshSeconds * 1000);
				}
			});
		}
	}
	
	/**
	 * Only the constructor calls this; each call adds the view at a new index, sized in pixels
	 * from getAdWidth and getAdHeight.
	 */
	private void doAmobeeAdView(Context context, int id) {
		if (amobeeAdView == null) {
			OnlineHAPI onlineHAPI = OnlineHAPI.getInstance((Activity)context);
			amobeeAdView =  onlineHAPI.getAdView(Integer.toString(id), 2, "MMA_Hbanner_6_1");
			amobeeAdView.setBackgroundColor(Color.TRANSPARENT);
			amobeeAdView.setFocusable(false);
			amobeeAdView.setRefreshInterval(refreshSeconds);
		}
		amobeeAdView.setLocation(0, 0, getAdWidth(), getAdHeight());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getAdWidth(), getAdHeight());
		amobeeIndex = viewIndex++;
		addView(amobeeAdView, amobeeIndex, params);
	}
	
	private void doGenericAdView() {
		// Initial scale is a percentage, so density 1.5 gives 150 and the page fills the banner in
		// physical pixels.
		int scale = (int)(100 * getDensity());
		webView.setInitialScale(scale);
		webView.clearCache(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebChromeClient(null);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVisibility(View.VISIBLE);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		class MyJavaScriptInterface {
			@JavascriptInterface
			public void showHTML(String html) {
				synchronized (SYNCH) {
					// Pages under 128 characters or containing an error-page marker count as a
					// failed load.
					if (html == null || html.length() < 128 || html.contains("page not available") || html.contains("android-weberror.png")) {
						// If an earlier good page is remembered and this is not an error page,
						// that page is reloaded with loadData; its onPageFinished passes it
						// through showHTML again, where it is accepted.
						if (rememberedHTML != null && !html.contains("page not available") && !html.contains("android-weberror.png")) {
							final String encodedHtml = rememberedHTML;
							ctx.runOnUiThread(new Runnable() {
								public void run() {
									webView.loadData(encodedHtml, "text/html", "utf-8");
								}
							});
						} else {
							// Otherwise the generic view leaves the rotation, the listener hears
							// of failure if nothing else is ready, and a shown generic ad is
							// replaced.
							readyToShow.remove(webView);
							adReceivedQueue.remove(webView);
							if (readyToShow.isEmpty()) notifyListenerOfFailure();
							if (nowShowing == internalIndex) {
								mediate(true);
							} else {
								if (currentOpenAllocationNetwork == openAllocationGeneric) restartMobclixIfNeededAfterOpenAllocation();
							}
						}
					} else {
						// Kept so a later short or empty load can restore the last good ad.
						rememberedHTML = html;
						readyToShow.add(webView);
						adReceivedQueue.add(webView);
						if (nowShowing != internalIndex) mediate(false);
					}
				}
			}
		}
		
		webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTML_OUT");
		webView.setWebViewClient(new WebViewClient() {
			// Runs for every load, including a remembered page reloaded with loadData, so each
			// page reaches showHTML.
			public void onPageFinished(WebView view, String url){
				synchronized (SYNCH) {
					// Hand the loaded page back to showHTML() so it can be checked before it is shown
					webView.loadUrl("javascript:window.HTML_OUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}
			}
			
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        synchronized (SYNCH) {
					readyToShow.remove(webView);
					adReceivedQueue.remove(webView);
					if (readyToShow.isEmpty()) notifyListenerOfFailure();
					if (nowShowing == internalIndex) {
						mediate(true);
					} else {
						if (currentOpenAllocationNetwork == openAllocationGeneric) restartMobclixIfNeededAfterOpenAllocation();
					}
				}
		    }
			
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            intent.addCategory(Intent.CATEGORY_BROWSABLE);
	            getContext().startActivity(intent);
	            return true;
		    }
		});

		// The auto-refresh runnable exists only once the generic view has been built;
		// scheduleAutoRefresh posts it.
		refresher = new RefreshRunnable();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		internalIndex = viewIndex++;
		addView(webView, internalIndex, params);
	}

	/**
	 * Available ad size in DIPs.
	 * Note: should be as big as possible but not bigger than AdView max size.
	 * 
	 * @return true if the size changed
	 */
	public boolean setAvailableSize(int w, int h) {
		final int oldWidht = width;
		final int oldHeigh = height;
		// Example: setAvailableSize(480, 75) stores 320 by 50; calling it again with the same
		// values returns false because nothing changed.
		if (w > 320) width = 320; else width = w;
		if (h > 50) height = 50; else height = h;
		
		boolean changed = oldWidht != width || oldHeigh != height;
		if (changed)  {
			resize(getAdWidth(), getAdHeight());
		}
		return changed;
	}

	public int getAdWidth() {
		// Example: width 320 at density 1.5 gives 480 px.
		return (int)(width * density);
	}
	
	public int getAdHeight() {
		return (int)(height * density);
	}

	/**
	 * Gives this view and every child the same pixel size; each child already has layout params
	 * from addView.
	 */
	private void resize(int width, int height) {
		View child = null;
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = width;
			layoutParams.height = height;
			setLayoutParams(layoutParams);
		}
		final int N = getChildCount();
		for (int i = 0; i < N; i++) {
			child = getChildAt(i);
			layoutParams = child.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = height;
			child.setLayoutParams(layoutParams);
		}
		requestLayout();
	}

	public void showAds() {
		showAds(false);
	}

	/**
	 * isInternal is true from the constructor and onResume. On the Amobee-only path only an
	 * external call fetches and shows a new Amobee ad; any exception falls back to the generic
	 * view.
	 */
	private void showAds(boolean isInternal) {
		resize(getAdWidth(), getAdHeight());	
		if (!beforeCupcake) {
			removeCallbacks(refresher);
			try {
				if (isAmobeeOnly) {
					paused = false;
					if (!isInternal) {
						showingAmobeeAds = false;
						amobeeAdView.setRefreshInterval(refreshSeconds);
						amobeeAdView.getNewAd();
						setDisplayedChild(amobeeIndex);
						showingAmobeeAds = true;
						height = 50;
					}
				} else {
					restartAds();
				}
			} catch (Exception e) {
				height = 50;
				ExceptionHandler.submitInternalErrorReport(e);
				final boolean willTryGeneric = fallbackToGeneric();
				if (!willTryGeneric) notifyListenerOfFailure();
			}
		} else {
			paused = false;
			final boolean willTryGeneric = fallbackToGeneric();
			if (!willTryGeneric) notifyListenerOfFailure();
		}
	}

	/**
	 * Returns false only when VersionSpecificFunctionFacade reports 2.3, so callers notify failure
	 * only then; while paused it returns true without loading. Otherwise the WebView is built on
	 * first use and a load is started on the UI thread.
	 */
	private boolean fallbackToGeneric() {
		final boolean willTryGeneric;
		if (VersionSpecificFunctionFacade.isGINGERBREAD_AKA_2_3()) {
			willTryGeneric = false;
		} else {
			if (paused) {
				willTryGeneric = true;
			} else {
				willTryGeneric = true;
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						if (webView == null) {
							webView = new WebView(getContext());
							doGenericAdView();
						}
						loadAdIntoGenericAdView();
					}
				});
			}
		}
		return willTryGeneric;
	}

	private void loadAdIntoGenericAdView() {
		// Same guard as the network request methods. Without window focus the load is deferred to
		// onWindowFocusChanged; otherwise the URL is loaded and auto-refresh is scheduled.
		if (!paused && (nowShowing != internalIndex || readyToShow.size() <= 1) && !adReceivedQueue.contains(webView)) {
			showAdsDeferred = !hasWindowFocus();
			if (!showAdsDeferred) {
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						boolean includeHid = true;
						StringBuilder sb = new StringBuilder("https://www.adserver.example/community/admin/ads/mobile/android_sudoku.jsp");
						if (includeHid) {
							sb.append("?uid=").append(HID);
						}
						webView.loadUrl(sb.toString());
					}
				});
				scheduleAutoRefresh();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (showAdsDeferred && hasWindowFocus) {
			loadAdIntoGenericAdView();
		}
	}
	
	/**
	 * Removing first keeps at most one refresh pending; nothing is posted while Amobee ads show,
	 * when refreshSeconds is 0, or without window focus. Example: 90 s posts after 90000 ms.
	 */
	private void scheduleAutoRefresh() {
		removeCallbacks(refresher);
		if (!showingAmobeeAds && refreshSeconds > 0 && hasWindowFocus()) {
			postDelayed(refresher, refreshSeconds * 1000);
		}
	}
	
	/**
	 * Stops Amobee refresh, halts network requests, saves keywords, then pauses timers of every
	 * WebView among the descendants.
	 */
	public void onPause() {
		if (isAmobeeOnly && amobeeAdView != null) amobeeAdView.setRefreshInterval(0);
		pauseAds();
		saveState();
		pauseWebView(this);
	}

	public void onResume() {
		resumeWebView(this);
		showAds(true);
	}

	public void onDestroy() {	
	}
	
	/**
	 * Recurses into child groups so WebViews nested inside ad views are reached;
	 * WebView.pauseTimers acts on all WebViews in the process.
	 */
	private void pauseWebView(ViewGroup v) {
		for (int i=0; i<v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof WebView) ((WebView)child).pauseTimers();
			else if (child instanceof ViewGroup) pauseWebView((ViewGroup)child);
		}
	}
	
	private void resumeWebView(ViewGroup v) {
		for (int i=0; i<v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof WebView) ((WebView)child).resumeTimers();
			else if (child instanceof ViewGroup) resumeWebView((ViewGroup)child);
		}
	}

	/**
	 * The request runs synchronously on this background thread. The reply is split on whitespace,
	 * and when the first token is "true" and there are at least five tokens, the fifth becomes
	 * keywords; for "true a b c k1,k2" keywords becomes "k1,k2".
	 */
	private final void getAdInfo() {
		new Thread() {
			public void run() {
				ServerCallback sc = new ServerCallback();
				StringBuilder urlS = new StringBuilder("http://www.adserver.example/community/admin/ads/mobile/ad_info.jsp?app=sudoku&os=android&distro=");
				urlS.append(isSimonsBuild() ? "s" : "g");
				new AsyncHttpRequest(urlS.toString(), null, null, false, null, sc).run();
				String[] values = sc.getRawResult().split("\\s+");
				final int len = values.length;
				if (len > 0 && values[0].equals("true") && len > 4) {
					keywords = values[4];
				}
			}
		}.start();
	}
	
	private void saveState() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("checksum", CHECKSUM);
		editor.putString("adsKeywords", keywords);
	    editor.commit();
	}
	
	private void restoreState() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		int cs = settings.getInt("checksum", -1);
		// A missing checksum reads as -1, so first runs keep the current keywords.
		if (cs >= CHECKSUM) keywords = settings.getString("adsKeywords", keywords);
	}
	
	/**
	 * Cancels and interrupts any waiting thread so only one timed mediation is pending; daemon so
	 * it never keeps the process alive.
	 */
	private void runMediateThread(long now) {
		if (thread != null) {
			((MyLocalThread)thread).cancel = true;
			thread.interrupt();
		}
		thread = new MyLocalThread(now);
		thread.setDaemon(true);
		thread.start();
	}

	
	private boolean isAdMobSubviewGone() {
		// The AdMob banner counts as not fitting below 314 DIPs wide or 50 high; for example width
		// 300 hides it.
		return width < 314 || height < 50;
	}
	
    /**
     * Pauses AdMob and runs its failure handler with null arguments so the AdMob view leaves the
     * rotation and is replaced if shown.
     */
    protected void goingToLandscape () {
       if (!pausedAdMobOnly && isAdMobSubviewGone()) {
			pausedAdMobOnly = true;
			(new MyAdmovAdViewListener()).onFailedToReceiveAd(null, null);
		}
	}

    /**
     * If the size still hides AdMob it is paused; once it fits again the pause is lifted and a new
     * AdMob ad requested.
     */
    protected void goingToPortrait () {
		boolean bb = isAdMobSubviewGone();
		if (bb && !pausedAdMobOnly) {
			goingToLandscape();
		} else if (!bb && pausedAdMobOnly) {
			pausedAdMobOnly = false;
			doAdMobAdView();
		}	
	}

    /**
     * Posts to the UI thread because setDisplayedChild must run there; callers often hold SYNCH,
     * which mediate_ takes again when it runs.
     */
    private void mediate(final boolean becauseOfFailureOfCurrentlyShownAdView) {
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				mediate_(becauseOfFailureOfCurrentlyShownAdView);
			}
		});
    }
    
	private void mediate_(boolean becauseOfFailureOfCurrentlyShownAdView) {
		final long now;
		synchronized (SYNCH) {
			if (!paused) {
				mediateRequestCount++;
				now = SystemClock.uptimeMillis();
				// Switches at once after a failure, when the shown view failed, when nothing was
				// shown yet, or once the interval passed; otherwise a timer thread waits. Example:
				// 90 s, last shown at 10000, now 50000: 50000 < 100000, so it waits.
				if (isAdFetchFailed || becauseOfFailureOfCurrentlyShownAdView || lastTimeAdShown == 0 || now >= lastTimeAdShown + refreshSeconds * 1000) {
					if (readyToShow.isEmpty()) {
						// With nothing ready, the generic view is tried, the listener hears of
						// failure if that is impossible, and a cancelled Mobclix resumes.
						final boolean willTryGeneric = fallbackToGeneric();
						if (!willTryGeneric) notifyListenerOfFailure();
						restartMobclixIfNeededAfterOpenAllocation();
					} else {
						View toShow = readyToShow.iterator().next();
						// With several ready, the head moves to the tail and the new head is
						// shown, so ready views take turns: A,B,C becomes B,C,A and B is shown.
						if (readyToShow.size() > 1) {
							readyToShow.remove(toShow);
							readyToShow.add(toShow);
							toShow = readyToShow.iterator().next();
							// When a network view wins, the generic view leaves the rotation and
							// its pending auto-refresh is removed.
							if (toShow != webView && readyToShow.contains(webView)) {
								readyToShow.remove(webView);
								adReceivedQueue.remove(webView);
								removeCallbacks(refresher);
							}
						}
			
						int indexToShow;
						if (toShow == mobclixAdView) {
							indexToShow = mobclixIndex;
							lastTimeMobclixShown = now;
						} else if (toShow == adMobAdView) {
							indexToShow = adMobIndex;
							lastTimeAdMobShown = now;
						} else if (toShow == millenialAdView) {
							indexToShow = millennialIndex;
							lastTimeMillennialShown = now;
						} else {
							indexToShow = internalIndex;
							lastTimeGenericShown = now;
						}
						nowShowing = indexToShow;
						
						setDisplayedChild(indexToShow);
						// Taking the shown view out of adReceivedQueue lets its request method ask
						// for a fresh ad.
						adReceivedQueue.remove(toShow);
						lastTimeAdShown = now;
						restartMobclixIfNeededAfterOpenAllocation();
						notifyListenerOfSuccess();
					}
					mediateRequestCount--;
					// Pending deferred requests with ready views trigger another timed round from
					// the current time.
					if (mediateRequestCount > 0 && !readyToShow.isEmpty()) runMediateThread(SystemClock.uptimeMillis());
				} else {
					runMediateThread(now);
				}
			}
		}
	}
	
	private void notifyListenerOfFailure() {
		isAdFetchFailed = true;
		if (listener != null) listener.onAdFetchFailure();
		
	}
	
	private void notifyListenerOfSuccess() {
		isAdFetchFailed = false;
		if (listener != null) listener.onFinishFetchAd();
	}
	
	private void restartMobclixIfNeededAfterOpenAllocation() {
		if (cancelledMobclixForOpenAllocation) {
			doMobclixAdView();
			cancelledMobclixForOpenAllocation = false;
			currentOpenAllocationNetwork = openAllocationNone;
		}
	}

	/**
	 * onFailedToReceiveAd is also called directly by goingToLandscape with null arguments, which
	 * are not read.
	 */
	public class MyAdmovAdViewListener implements AdListener {
		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode arg1) {
			synchronized (SYNCH) {
				readyToShow.remove(adMobAdView);
				adReceivedQueue.remove(adMobAdView);
				if (readyToShow.isEmpty()) {
					final boolean willTryGeneric = fallbackToGeneric();
					if (!willTryGeneric) notifyListenerOfFailure();
				}
				// A shown AdMob ad is replaced; otherwise, if the open allocation had handed off
				// to AdMob, Mobclix resumes.
				if (nowShowing == adMobIndex) {
					mediate(true);
				} else {
					if (currentOpenAllocationNetwork == openAllocationAdMob) restartMobclixIfNeededAfterOpenAllocation();
				}
			}
		}
		@Override
		public void onDismissScreen(Ad arg0) {}
		@Override
		public void onLeaveApplication(Ad arg0) {}
		@Override
		public void onPresentScreen(Ad arg0) {}
		@Override
		public void onReceiveAd(Ad ad) {
			synchronized (SYNCH) {
				// Ads received while AdMob is paused for a narrow layout are ignored.
				if (!pausedAdMobOnly) {
					readyToShow.add(adMobAdView);
					adReceivedQueue.add(adMobAdView);
					if (nowShowing != adMobIndex) mediate(false);
				}
			}
		}
	}
	
	/**
	 * Waits until lastTimeAdShown plus the interval, checking again after each sleep because
	 * lastTimeAdShown can move meanwhile; interrupts only end a sleep early, and the cancel flag
	 * stops the mediation. Example: shown at 10000, started at 40000, 90 s sleeps 60000 ms.
	 */
	class MyLocalThread extends Thread { 
		public boolean cancel = false;
		public long now;
		
		public MyLocalThread(long now) {
			this.now = now;
		}
		public void run() {
			long nowLocal = now;
			while(!cancel && lastTimeAdShown != 0 && nowLocal < lastTimeAdShown + refreshSeconds * 1000) {
				try {
					sleep(refreshSeconds * 1000 + lastTimeAdShown - nowLocal);
				} catch (InterruptedException e) {}
				nowLocal = SystemClock.uptimeMillis();
			}
			if (!cancel) {
				mediate(false);
			}
		}
	}

	public class MyMillennialAdViewListener implements MMAdView.MMAdListener {
	    public void MMAdClickedToNewBrowser( MMAdView adView) {
	    }
	    public void MMAdClickedToOverlay( MMAdView adView) {
	    }
	    /**
	     * Same failure handling as the AdMob listener, with Mobclix resuming if the open
	     * allocation had handed off to Millennial.
	     */
	    public void MMAdFailed( MMAdView adView) {
	    	synchronized (SYNCH) {
				readyToShow.remove(millenialAdView);
				adReceivedQueue.remove(millenialAdView);
				if (readyToShow.isEmpty()) {
					final boolean willTryGeneric = fallbackToGeneric();
					if (!willTryGeneric) notifyListenerOfFailure();
				}
				if (nowShowing == millennialIndex) {
					mediate(true);
				} else {
					if (currentOpenAllocationNetwork == openAllocationMillennial) restartMobclixIfNeededAfterOpenAllocation();
				}
	    	}
	    }
	    public void MMAdOverlayLaunched( MMAdView adView) {
	    }
	    public void MMAdRequestIsCaching( MMAdView adView) {
	    }
	    public void MMAdReturned( MMAdView adView) {
	    	synchronized (SYNCH) {
				readyToShow.add(millenialAdView);
				adReceivedQueue.add(millenialAdView);
				if (nowShowing != millennialIndex) mediate(false);
	    	}
	    }
	}
	
	public class MyMobclixAdViewListener implements MobclixAdViewListener {
        /**
         * Picks a network by adType: AdMob when it is not paused and the first constant matches or
         * on 2.3; Millennial when the second constant matches or AdMob is paused, except on 2.3;
         * otherwise the generic view except on 2.3. On 2.3 with AdMob paused nothing is chosen and
         * false is returned.
         */
        public boolean onOpenAllocationLoad(MobclixAdView adView, int adType) {
                boolean moAllowed = false;
                if (!pausedAdMobOnly && (adType == -750  || VersionSpecificFunctionFacade.isGINGERBREAD_AKA_2_3())) {
                    currentOpenAllocationNetwork = openAllocationAdMob;
                    moAllowed = true;
                    doAdMobAdView();
                } else
                if ((adType == -111111 || pausedAdMobOnly) && !VersionSpecificFunctionFacade.isGINGERBREAD_AKA_2_3()) {
                    currentOpenAllocationNetwork = openAllocationMillennial;
                    moAllowed = true;
                    doMillennialAdView();
                } else
                if (!VersionSpecificFunctionFacade.isGINGERBREAD_AKA_2_3()) {
                    currentOpenAllocationNetwork = openAllocationGeneric;
                    moAllowed = true;
                    fallbackToGeneric();
                }
                // A chosen network cancels the pending Mobclix ad and marks it for restart after
                // that network shows or fails.
                if (moAllowed && mobclixAdView != null) {
                        cancelledMobclixForOpenAllocation = true;
                        mobclixAdView.cancelAd();
                }
                return moAllowed;
        }

        public void onAdClick(MobclixAdView adView) {
        }
        public void onSuccessfulLoad(MobclixAdView adView) {
                synchronized (SYNCH) {
					readyToShow.add(mobclixAdView);
					adReceivedQueue.add(mobclixAdView);
					if (nowShowing != mobclixIndex) mediate(false);
               }
        }
        /**
         * Unlike the other failure handlers, no open-allocation restart happens here.
         */
        public void onFailedLoad(MobclixAdView adView, int errorCode) {
            synchronized (SYNCH) {
                readyToShow.remove(mobclixAdView);
                adReceivedQueue.remove(mobclixAdView);
                if (readyToShow.isEmpty()) {
                	final boolean willTryGeneric = fallbackToGeneric();
        	        if (!willTryGeneric) notifyListenerOfFailure();
                }        	
				if (nowShowing == mobclixIndex) mediate(true);
	        }
        }
        @Override
        public String query() {
                return null;
        }
        @Override
        public void onCustomAdTouchThrough(MobclixAdView arg0, String arg1) {
        }
        @Override
        public String keywords() {
                // Supplies the current keywords string, which getAdInfo may replace after startup.
                return keywords;
        }
	}
	
	private class RefreshRunnable implements Runnable {
		/**
		 * Reposts itself each interval while unpaused and focused, calling showAds only when the
		 * last fetch failed; losing focus or pausing stops the chain until scheduleAutoRefresh
		 * posts it again.
		 */
		public void run() {
			if (!paused && hasWindowFocus()) {
				if (isAdFetchFailed) showAds(false);
				if (!showingAmobeeAds && refreshSeconds > 0) {
					postDelayed(this, refreshSeconds * 1000);
				}
			}
		}
	}
}
