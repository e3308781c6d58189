/*
 * Static facade for the game SDK: it stores the game and attribution ids given to init, runs
 * login, purchase and credit flows through WebViewActivity pages, and routes rewarded transactions
 * through a Google Mobile Ads rewarded video. A successful login starts two self-rescheduling
 * loops on one Handler. checkATRunnable keeps the access token alive, and configRunnable fetches
 * the config that drives the float ball's items, red dots and link targets. Pending flows keep
 * their listeners and Context in static fields, which each completion handler clears before
 * calling its listener. makePurchase and makeCredit share one click timer and the pending rewarded
 * transaction id as a throttle.
 */
package com.bravivio.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.Gson;
import com.bravivio.androidsdk.callbacks.ResultListener;
import com.bravivio.androidsdk.dataclasses.CreateTransactionResult;
import com.bravivio.androidsdk.dataclasses.GetSdkConfigsResult;
import com.bravivio.androidsdk.dataclasses.KeepOnlineStatusResult;
import com.bravivio.androidsdk.dataclasses.PaymentItem;
import com.bravivio.androidsdk.dataclasses.PurchaseRequest;
import com.bravivio.androidsdk.dataclasses.PurchaseResult;
import com.bravivio.androidsdk.dataclasses.Session;
import com.bravivio.androidsdk.dataclasses.TransactionStatus;
import com.bravivio.androidsdk.dataclasses.VersionCheckResult;
import com.bravivio.androidsdk.floatballwidget.FloatBallManager;
import com.bravivio.androidsdk.floatballwidget.floatball.FloatBallCfg;
import com.bravivio.androidsdk.floatballwidget.menu.FloatMenu;
import com.bravivio.androidsdk.floatballwidget.utils.DensityUtil;
import com.bravivio.androidsdk.floatballwidget.utils.SPUtils;
import com.bravivio.androidsdk.networking.JGGPath;
import com.bravivio.androidsdk.networking.results.JGGError;
import com.bravivio.androidsdk.networking.tasks.ConfirmRewardTransactionTask;
import com.bravivio.androidsdk.networking.tasks.CreateTransactionTask;
import com.bravivio.androidsdk.networking.tasks.CreateTransactionTaskZ;
import com.bravivio.androidsdk.networking.tasks.GetSdkConfigsTask;
import com.bravivio.androidsdk.networking.tasks.KeepOnlineStatusTask;
import com.bravivio.androidsdk.networking.tasks.VerifyPurchaseTask;
import com.bravivio.androidsdk.networking.tasks.VersionCheckTask;
import com.bravivio.androidsdk.storage.SessionStorage;

/**
 * The critical portion of the SDK
 *
 * This is the class the developers will use as the interface to handle login, purchases, payments and other.
 */

public class JGGSDK {
    private static final String VERSION = "1.1.3";

	/**
	 * Token from the latest login callback, read by both loops; it stays null until a login
	 * completes.
	 */
	private static String _accessToken;
	/**
	 * Added as a query parameter to the login, purchase, credit and support page URLs.
	 */
	public static String gameId;
	private static ResultListener<Session> sessionResultListener;
	/**
	 * The lowercase pair serves makePurchase and the rewarded-ad close handler. The credit
	 * pair below serves makeCredit's pages; a rewarded credit hands its listeners to the lowercase pair.
	 */
	static ResultListener<PurchaseResult> purchaseResultListener;
	static ResultListener<JGGError> purchaseResultListenerOnError;
	static ResultListener<PurchaseResult> creditResultListener;
	static ResultListener<JGGError> creditResultListenerOnError;
	/**
	 * Set from the login Context; the login callback saves the session with it.
	 */
	public static Context mApplicationContext;
	/**
	 * Login's Context, needed by the version-check and WebView callbacks; it is cleared once the
	 * session is delivered.
	 */
	private static Context cachedContext;
	/**
	 * Starts the purchase confirm page; cleared when a purchase result or a rewarded failure is
	 * delivered.
	 */
	private static Context purchaseContext;
	private static Context creditContext;
	public static String attributionId;
	private static boolean initialized;
	private static String chatUrl;
	private static String noticeUrl;
	private static String downloadUrl;
	/**
	 * Delay before the next config fetch; it starts at 30 s and is replaced by chatSleep seconds
	 * from each successful config.
	 */
	private static long configDelayMillis = 30000;
	/**
	 * A value of 1 makes the support item open showCustomerSupport; any other value opens
	 * showCustomerSupport2.
	 */
	private static int customerType = 1;
	/**
	 * Cached from config flags 3 and 5; the red-dot rules use them to decide whether the other
	 * item still needs the float ball's red point.
	 */
	private static boolean isChatItemShow;
	private static boolean isNoticeItemShow;
	/**
	 * Each inApp flag picks WebViewActivity over an external ACTION_VIEW intent for its link.
	 */
	private static boolean chatOpenInApp;
	private static boolean noticeInApp;
	private static boolean downloadOpenInApp;
	private static boolean customerServiceInApp;
	/**
	 * Activity given to init; float ball menu actions and in-app links start activities from it.
	 */
	private static Activity mActivity;
	/**
	 * Keep-alive interval: 280000 ms is 280 seconds between token checks.
	 */
	private static long delayMillis = 280000L;
	private static final String TAG = "JGGSDK";
	/**
	 * The no-argument Handler binds to the Looper of the thread that loads this class, so both
	 * loops and their reschedules run there.
	 */
	private static Handler timePostHandler = new Handler();

	/**
	 * Keep-alive loop: each run asks the server about the current token and schedules the next run
	 * from its callback rather than at a fixed rate.
	 */
	private static Runnable checkATRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "提交服务器，查询accesstoken = " + _accessToken + "是否存在，存在，保持登录状态，不保存，直接退出");

			ResultListener<KeepOnlineStatusResult> onSuccess = new ResultListener<KeepOnlineStatusResult>() {
				@Override
				public void callback(KeepOnlineStatusResult result) {
					Log.d(TAG, result.debugString());
					timePostHandler.postDelayed(checkATRunnable, delayMillis);
				}
			};

			ResultListener<JGGError> onError = new ResultListener<JGGError>() {
				@Override
				public void callback(JGGError data) {
					// A 401 means the server no longer accepts the token, so polling stops and the
					// process exits; any other error keeps polling.
					if (data.statusCode == 401) {
						Log.d(TAG, data.debugString());
						timePostHandler.removeCallbacks(checkATRunnable);
						System.exit(0);
					} else {
						timePostHandler.postDelayed(checkATRunnable, delayMillis);
					}
				}
			};

			// The token is read at run time, so a newer login's token is used on the next run.
			keepOnlineStatus(_accessToken, onSuccess, onError);
		}
	};

	private static Runnable configRunnable = new Runnable() {
		@Override
		public void run() {
			getConfig();
		}
	};

	/**
	 * Fetches the SDK config once and schedules the next fetch from both callbacks; login calls it
	 * directly to start the loop.
	 */
	private static void getConfig() {
		final ResultListener<GetSdkConfigsResult> onSuccess = new ResultListener<GetSdkConfigsResult>() {
			@Override
			public void callback(GetSdkConfigsResult result) {
				// A null result returns before rescheduling, so config polling stops until the next
				// login calls getConfig again.
				if (result == null) {
					return;
				}
				// showSdkBtn.android alone decides whether the float ball is shown.
				if (result.showSdkBtn.android) {
					FloatBallManager.getInstance().show();
				} else {
					FloatBallManager.getInstance().hide();
				}
				/*
				  isShow indices of the float ball items:
				  0. Support
                  1. Account
                  2. Credit
                  3. Chat Link
                  4. APK download link
                  5. Notice
                 */
				int[] isShow = result.isShow;
				// The chat item starts visible when chatMessage is zero or more; flag 3 below
				// replaces this when six flags arrive.
				FloatBallManager.getInstance().setChatItemVisibility(result.chatMessage >= 0);
				isChatItemShow = isShow[3] == 1;
				// A red dot is set and persisted as isShowChatRed only when there are chat
				// messages and the chat item is shown; a zero count leaves an earlier dot as it
				// was.
				if (result.chatMessage > 0 && isChatItemShow) {
					FloatBallManager.getInstance().setChatItemRedDot(true);
					SPUtils.put(mActivity.getApplicationContext(), "isShowChatRed", true);
				}

				isNoticeItemShow = isShow[5] == 1;
				if (result.noticeMessage > 0 && isNoticeItemShow) {
					FloatBallManager.getInstance().setNoticeItemRedDot(true);
					SPUtils.put(mActivity.getApplicationContext(), "isShowNoticeRed", true);
				}



				// Applies the six visibility flags; for example {1,1,0,1,0,1} hides the credit and
				// APK items and shows the rest.
				if (isShow.length >= 6) {
					FloatBallManager.getInstance().setSupportItemVisibility(isShow[0] == 1);
					FloatBallManager.getInstance().setAccountItemVisibility(isShow[1] == 1);
					FloatBallManager.getInstance().setCreditItemVisibility(isShow[2] == 1);
					FloatBallManager.getInstance().setChatItemVisibility(isShow[3] == 1);
					FloatBallManager.getInstance().setAPKItemVisibility(isShow[4] == 1);
					FloatBallManager.getInstance().setNoticeItemVisibility(isShow[5] == 1);
				}
				// chatSleep is in seconds: a value of 30 gives a 30000 ms wait before the next
				// fetch.
				configDelayMillis = result.chatSleep * 1000;
				customerType = result.customerService.customerType;
				// The ball's red point shows if either item has messages and is visible;
				// chatMessage 2 with chat hidden and noticeMessage 0 leaves it off.
				FloatBallManager.getInstance().showRedPoint((result.chatMessage > 0 && isChatItemShow) || (result.noticeMessage > 0 && isNoticeItemShow));
				chatUrl = result.chatLinks.url;
				chatOpenInApp = result.chatLinks.inApp;
				downloadUrl = result.apkDownload.url;
				downloadOpenInApp = result.apkDownload.inApp;
				customerServiceInApp = result.customerService.inApp;
				noticeUrl = result.noticeLinks.url;
				noticeInApp = result.noticeLinks.inApp;
				// The click handler reads the static URLs and flags at click time, so it sees the
				// values stored above.
				setFloatBallItemClick();
				timePostHandler.postDelayed(configRunnable, configDelayMillis);
			}
		};

		final ResultListener<JGGError> onError = new ResultListener<JGGError>() {
			@Override
			public void callback(JGGError data) {
				// Errors retry after the current configDelayMillis, which is the last chatSleep,
				// or 30 s before any success.
				timePostHandler.postDelayed(configRunnable, configDelayMillis);
			}
		};
		getSdkConfigs(_accessToken, onSuccess, onError);
	}

	/**
	 * Maps float ball menu ids to actions. Credit and account both start makeCredit with a
	 * one-product request and differ only in the issdk flag; notice, chat and APK open their
	 * configured links; support opens one of two support pages.
	 */
	private static void setFloatBallItemClick() {
		FloatBallManager.getInstance().setOnFloatBallClickListener(new FloatBallManager.OnFloatBallItemClickListener() {
			@Override
			public void onClick(View v, int id) {
				switch (id) {
					case FloatMenu.MENU_CREDIT:
						//JGGCredit
						PurchaseRequest dummyRequest = new PurchaseRequest();
						dummyRequest.callbackUrl = "https://payments.example/dev/dummyPurchaseCallback";
						PaymentItem dummyItem = new PaymentItem(
								"CHEAP_STONE",
								"50 JGG Item",
								0,
								1,
								"https://via.placeholder.com/420x320/ff7f7f/333333?text=Cheap Stone",
								"Very cheap piece of stone"
						);
						dummyRequest.products.add(dummyItem);
						// false keeps the purchase confirm page; the account item passes true to
						// get the SDK callback page with a return button.
						makeCredit(dummyRequest, new ResultListener<PurchaseResult>() {
							@Override
							public void callback(PurchaseResult data) {
							}
						}, new ResultListener<JGGError>() {
							@Override
							public void callback(JGGError data) {
							}
						}, mActivity, false);
						break;
					case FloatMenu.MENU_NOTICE:
						//JGGnotice
						if (noticeInApp) {
							openLinkInApp(noticeUrl);
						} else {
							openLinkOutApp(noticeUrl);
						}
						// Clearing the notice dot turns off the ball's red point unless the chat
						// item is shown and its persisted red flag is still set.
						FloatBallManager.getInstance().setNoticeItemRedDot(false);
						if (!(isChatItemShow && (boolean) SPUtils.get(mActivity.getApplicationContext(), "isShowChatRed", false))) {
							FloatBallManager.getInstance().showRedPoint(false);
						}
						break;
					case FloatMenu.MENU_CHAT:
						//JGGChat
						if (chatOpenInApp) {
							openLinkInApp(chatUrl);
						} else {
							openLinkOutApp(chatUrl);
						}
						// Mirror of the notice rule: the red point stays if the notice item is
						// shown and its persisted red flag is set.
						FloatBallManager.getInstance().setChatItemRedDot(false);
						if (!(isNoticeItemShow && (boolean) SPUtils.get(mActivity.getApplicationContext(), "isShowNoticeRed", false))) {
							FloatBallManager.getInstance().showRedPoint(false);
						}
						break;
					case FloatMenu.MENU_SUPPORT:
						//JGGcustomersupport
						if (customerType == 1) {
							showCustomerSupport(mActivity);
						} else {
							showCustomerSupport2(mActivity);
						}
						break;
					case FloatMenu.MENU_APK:
						//JGGdownload
						if (downloadOpenInApp) {
							openLinkInApp(downloadUrl);
						} else {
							openLinkOutApp(downloadUrl);
						}
						break;

					case FloatMenu.MENU_ACCOUNT:
						//JGGCredit
						PurchaseRequest dummyRequest1 = new PurchaseRequest();
						dummyRequest1.callbackUrl = "https://payments.example/dev/dummyPurchaseCallback";
						PaymentItem dummyItem1 = new PaymentItem(
								"CHEAP_STONE",
								"50 JGG Item",
								0,
								1,
								"https://via.placeholder.com/420x320/ff7f7f/333333?text=Cheap Stone",
								"Very cheap piece of stone"
						);
						dummyRequest1.products.add(dummyItem1);
						makeCredit(dummyRequest1, new ResultListener<PurchaseResult>() {
							@Override
							public void callback(PurchaseResult data) {
							}
						}, new ResultListener<JGGError>() {
							@Override
							public void callback(JGGError data) {
							}
						}, mActivity, true);
						break;
				}
			}
		});
	}

	/**
	 * Starts one rewarded-ad load unless a load is in flight or an ad is already loaded; the load
	 * callback shows the ad at once when a rewarded transaction is waiting.
	 */
	private static void loadRewardedAd() {

		// Resets the earned flag; showRewardedVideo calls this before showing, so each showing
		// starts as not earned.
		rewardCompleted = false;

		if (!rewardLoading && (rewardedAd == null || !rewardedAd.isLoaded())) {
			rewardLoading = true;
			rewardedAd = new RewardedAd(adContext, AD_UNIT_ID);
			rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
				@Override
				public void onRewardedAdLoaded() {
					// When a transaction waits, showRewardedVideo runs while rewardLoading is
					// still true, so its own loadRewardedAd call starts no second load.
					if (showRewardVideo) {
						showRewardedVideo();
					}
					rewardLoading = false;
				}

				@Override
				public void onRewardedAdFailedToLoad(int i) {
					// The flag is cleared first so a later call can retry the load.
					rewardLoading = false;
					// A rewarded transaction waiting for this ad gets the failure.
					if (showRewardVideo) {
						showRewardVideo = false;
						rewardFailed("rewarded ad failed to load (" + i + ")");
					}
				}
			});
		}
	}

	private static Boolean rewardCompleted = false;
	private static Boolean showRewardVideo = false;
	/**
	 * Shows the loaded ad with a callback that settles the pending rewarded transaction. If no ad
	 * is loaded yet it does nothing, and the load callback calls it again because showRewardVideo
	 * is still set.
	 */
	private static void showRewardedVideo() {
		loadRewardedAd();

		if (rewardedAd.isLoaded()) {

			rewardLoading = false;
			// Clearing the flag stops the next preload from showing an ad on its own.
			showRewardVideo = false;

			RewardedAdCallback adCallback = new RewardedAdCallback() {

				@Override
				public void onRewardedAdOpened() {
				}

				@Override
				public void onRewardedAdClosed() {
					// Only an earned reward confirms the transaction with the server, which then
					// answers the purchase listeners; closing early reports a cancelled result
					// instead.
					if (rewardCompleted) {
						new ConfirmRewardTransactionTask(rewardAccessToken, rewardTransactionId, purchaseResultListener, purchaseResultListenerOnError).execute();
					}
					else
					{
						Gson gson = new Gson();
						// Gson's String parsing is lenient, so this single-quoted text with =
						// separators becomes a result with success false and message user
						// cancelled.
						PurchaseResult _result = gson.fromJson("{ success = false , transactionId = 'null' , status = 'null' , message = 'user cancelled'}", PurchaseResult.class);
						// The listener is copied and the field cleared, so the slot is already
						// empty when the game's code runs.
						ResultListener<PurchaseResult> callback = purchaseResultListener;
						purchaseResultListener = null;
						purchaseContext = null;
						callback.callback(_result);
					}
					// An empty id reopens the purchase throttle, and the next ad is preloaded for
					// later transactions.
					rewardTransactionId = "";
					rewardLoading = false;
					loadRewardedAd();
				}

				@Override
				public void onUserEarnedReward(RewardItem rewardItem) {
					rewardCompleted = true;
				}

				@Override
				public void onRewardedAdFailedToShow(int i) {
					// A show failure ends the pending transaction through the error listener.
					rewardFailed("rewarded ad failed to show (" + i + ")");
				}
			};

			// adContext must be an Activity here; makePurchase and makeCredit set it from their
			// Context argument.
			rewardedAd.show((Activity)adContext, adCallback);
		}
	}


	/** Ends the pending rewarded transaction with an error, which lets the throttle accept calls again. */
	private static void rewardFailed(String message) {
		ResultListener<JGGError> callback = purchaseResultListenerOnError;
		purchaseResultListener = null;
		purchaseContext = null;
		rewardTransactionId = "";
		// 500 is the status given to every rewarded-ad failure in this class.
		callback.callback(new JGGError(500, message));
	}

	/**
	 * Context for building and showing rewarded ads; init sets it to the application context, and
	 * each purchase or credit call replaces it with its own Context.
	 */
	private static Context adContext;
	private static RewardedAd rewardedAd;
	private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
	/**
	 * Initializes the SDK with the gameId and attributionId identifiers
	 *
	 * @param gameId The unique game identifier required for all the calls within the SDK
	 * @param attributionId The developer identifiers to the user accounts in the developer's system, returned on login
	 * @param environment The environment in which the developer app connects to
	 */
	public static void init(
			String gameId, String attributionId, Environment environment, Activity activity, Context applicationContext
	) {
		// Only the first init takes effect; a second call logs and changes nothing.
		if (!initialized) {
			JGGSDK.attributionId = attributionId;
			JGGSDK.gameId = gameId;
			JGGPath.setEnvironment(environment);
			adContext = applicationContext;
			mActivity = activity;
			// Preloads an ad so a rewarded transaction can show one without waiting.
			loadRewardedAd();
			initialized = true;
			initFloatBall(mActivity, false, false);
		} else {
			Log.e(TAG, "The SDK should not be initialized twice!");
		}
	}

	/**
	 * Same as the five-argument init, except that it sets no ad context and preloads no ad, so a
	 * rewarded transaction loads its ad on demand with the purchase Context.
	 */
	public static void init(String gameId, String attributionId, Environment environment, Activity activity) {
		if (!initialized) {
			JGGSDK.attributionId = attributionId;
			JGGSDK.gameId = gameId;
			JGGPath.setEnvironment(environment);
			initialized = true;
			mActivity = activity;
			initFloatBall(mActivity, false, false);
		} else {
			Log.e(TAG, "The SDK should not be initialized twice!");
		}
	}



	/**
	 * Logins the user and provides the session information on success, error otherwise
	 *
	 * @param onSuccess  The event handler of the login result, triggered when the user successfully logins, the user session is returned
	 * @param onError    The event handler triggered when the call fails, providing the error in the parameters
	 * @param activity     The activity context
	 */
	public static void login(
			ResultListener<Session> onSuccess,
			ResultListener<JGGError> onError,
			Context activity
	) {

		// Login state lives in static fields, so a second login before the first finishes replaces
		// the first's listener and Context.
		sessionResultListener = onSuccess;
		cachedContext = activity;
		mApplicationContext = activity.getApplicationContext();
		// Both loops are cancelled so that a previous session's loops do not keep running beside
		// the ones the new login starts.
		timePostHandler.removeCallbacks(checkATRunnable);
		timePostHandler.removeCallbacks(configRunnable);
		ResultListener<VersionCheckResult> versionCheckResultResultListener = new ResultListener<VersionCheckResult>() {
			@Override
			public void callback(VersionCheckResult versionCheckResult) {
				Log.d(TAG, versionCheckResult.debugString());
				// An update sends the user to updateUrl and finishes the login Context, which must
				// then be an Activity; no session callback follows.
				if (versionCheckResult.requireUpdate) {
					Uri uri = Uri.parse(versionCheckResult.updateUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					cachedContext.startActivity(intent);
					((Activity) cachedContext).finish();
				} else {
					Intent intent = new Intent(cachedContext, WebViewActivity.class);
					Session session = SessionStorage.getSession(cachedContext);
					// Example: gameId 7 and attributionId abc give
					// loginPage()/?gameId=7&attributionId=abc, plus &accessToken= when a stored
					// session exists.
					String uri = JGGPath.loginPage() + String.format("/?%s=%s&%s=%s", "gameId", gameId, "attributionId", attributionId);
					if (session != null) {
						uri += "&accessToken=" + session.accessToken;
					}
					intent.putExtra("uri", uri);
					Log.d(TAG, uri);
					intent.putExtra("callback", new ResultListener<String>() {
						@Override
						public void callback(String sessionJson) {
							Log.d(TAG, sessionJson);
							Gson gson = new Gson();
							Session session = gson.fromJson(sessionJson, Session.class);
							// The token must be stored before getConfig, because getConfig and the
							// keep-alive loop read _accessToken.
							_accessToken = session.accessToken;
							getConfig();
							// getConfig schedules the next config poll itself.
							timePostHandler.postDelayed(checkATRunnable, delayMillis);
							SessionStorage.putSession(session, mApplicationContext);
							if (sessionResultListener != null) {
								sessionResultListener.callback(session);
							}
							// Clearing the listener makes it fire once per login.
							sessionResultListener = null;
							cachedContext = null;
						}
					});
					cachedContext.startActivity(intent);
				}
			}
		};

		// Login always starts with a version check, and onError receives that check's failure.
		checkVersion(cachedContext, versionCheckResultResultListener, onError);
	}

	/**
	 * Makes a purchase with the products in the parameters, returns the purchase result on success, error otherwise
	 *
	 * @param purchaseRequest  The products to purchase with data required as callback Uri for purchase result callback from SDK server (product model required).
	 * @param onSuccess        The event handler of the purchase result, triggered when the user purchases the stated products, the transaction ID is returned
	 * @param onError          The event handler triggered when the call fails, providing the error in the parameters
	 * @param activity           The activity Context
	 */
	private static long clickTimer = System.currentTimeMillis()-10000;
	public static void makePurchase(
			final PurchaseRequest purchaseRequest,
			final ResultListener<PurchaseResult> onSuccess,
			final ResultListener<JGGError> onError,
			final Context activity
	) {
		// Throttle shared with makeCredit. A call passes if 1 s has passed since the last accepted
		// call and no rewarded transaction is pending, or if 20 s have passed regardless;
		// clickTimer starts 10 s in the past, so the first call passes. A call 500 ms after the
		// last one is dropped, while one 25 s later passes even during a reward. Dropped calls
		// reach neither listener.
		if ((System.currentTimeMillis() - clickTimer >= 1000 && rewardTransactionId == "") || System.currentTimeMillis() - clickTimer >= 20000) {
            clickTimer = System.currentTimeMillis();
            purchaseResultListener = onSuccess;
            purchaseResultListenerOnError = onError;
            purchaseContext = activity;
            adContext = activity;
            // Without a stored session, the transaction is created with an empty token and the
            // page URL leaves out accessToken.
            final Session session = SessionStorage.getSession(activity);
            String accessToken = "";
            if (session != null) accessToken = session.accessToken;
            final String accessToken1 = accessToken;
            CreateTransactionTask createTransactionTask = new CreateTransactionTask(
                    accessToken1, purchaseRequest,
                    new ResultListener<CreateTransactionResult>() {
                        @Override
                        public void callback(CreateTransactionResult result) {

							// Kept for ConfirmRewardTransactionTask when the ad closes with the
							// reward earned.
							rewardAccessToken = accessToken1;
                            Log.d(TAG, result.debugString());

							// Rewarded status skips the confirm page: the transaction id is held
							// and a video is shown, and the ad's close or failure answers the
							// listeners.
							if ((result.status != null && result.status.equals("Rewarded"))) {
								showRewardVideo = true;
								rewardTransactionId = result.transactionId;
								showRewardedVideo();
							}
							else
							{
								Intent intent = new Intent(purchaseContext, WebViewActivity.class);
								String uri = JGGPath.purchaseConfirmPage() + String.format("/?%s=%s&%s=%s", "gameId", gameId, "attributionId", attributionId);
								if (accessToken1 != null && !accessToken1.isEmpty()) {
									uri += "&accessToken=" + accessToken1;
								}
								// The URL ends with the transaction id, e.g.
								// purchaseConfirmPage()/?gameId=7&attributionId=abc&accessToken=T&transactionId=X1.
								uri += "&transactionId=" + result.transactionId;
								intent.putExtra("uri", uri);
								Log.d(TAG, uri);
								intent.putExtra("callback", new ResultListener<String>() {
									@Override
									public void callback(String purchaseResultJson) {
										Gson gson = new Gson();
										PurchaseResult purchaseResult = gson.fromJson(purchaseResultJson, PurchaseResult.class);
										// The listener is copied and cleared before the call, so
										// the purchase slot is free when the game's code runs.
										ResultListener<PurchaseResult> callback = purchaseResultListener;
										purchaseResultListener = null;
										purchaseContext = null;
										callback.callback(purchaseResult);
									}
								});
								purchaseContext.startActivity(intent);
							}
                        }
                    },
                    onError
            );

            createTransactionTask.execute();
        }
	}

    /**
     * Holds makeCredit's issdk flag for the page-building callback; another credit call before the
     * reply arrives replaces it.
     */
    private static Boolean issdkcallback = false;
    /**
     * Credit flow used by the float ball menu: the same transaction and page steps as
     * makePurchase, but through CreateTransactionTaskZ and the credit listener pair.
     */
    private static void makeCredit(
            final PurchaseRequest purchaseRequest,
            final ResultListener<PurchaseResult> onSuccess,
            final ResultListener<JGGError> onError,
            final Context activity, Boolean issdk
    ) {
    	if ((System.currentTimeMillis() - clickTimer >= 1000 && rewardTransactionId == "") || System.currentTimeMillis() - clickTimer >= 20000) {
            clickTimer = System.currentTimeMillis();
            creditResultListener = onSuccess;
            creditResultListenerOnError = onError;
            creditContext = activity;
            issdkcallback = issdk;
            adContext = activity;
            final Session session = SessionStorage.getSession(activity);
            String accessToken = "";
            if (session != null) accessToken = session.accessToken;
            final String accessToken1 = accessToken;
            CreateTransactionTaskZ createTransactionTask = new CreateTransactionTaskZ(
                    accessToken1, purchaseRequest,
                    new ResultListener<CreateTransactionResult>() {
                        @Override
                        public void callback(CreateTransactionResult result) {

							rewardAccessToken = accessToken1;
                            Log.d(TAG, result.debugString());

							if ((result.status != null && result.status.equals("Rewarded"))) {
								// The ad close handler answers only the purchase pair, so a
								// rewarded credit moves its listeners there.
								purchaseResultListener = onSuccess;
								purchaseResultListenerOnError = onError;
								showRewardVideo = true;
								rewardTransactionId = result.transactionId;
								showRewardedVideo();
							}
							else
							{
								Intent intent = new Intent(creditContext, WebViewActivity.class);
								// With issdk true, the SDK callback page is used instead and
								// showReturnBtn=1 is added after the transactionId.
								String uri = JGGPath.purchaseConfirmPage();
								if(issdkcallback){
									uri = JGGPath.sdkcallbackPage();
								}
								uri += String.format("/?%s=%s&%s=%s", "gameId", gameId, "attributionId", attributionId);
								if (accessToken1 != null && !accessToken1.isEmpty()) {
									uri += "&accessToken=" + accessToken1;
								}
								uri += "&transactionId=" + result.transactionId;
								if (issdkcallback) {
									uri = uri + "&showReturnBtn=1";
								}
								intent.putExtra("uri", uri);
								Log.d(TAG, uri);
								intent.putExtra("callback", new ResultListener<String>() {
									@Override
									public void callback(String purchaseResultJson) {
										Gson gson = new Gson();
										PurchaseResult purchaseResult = gson.fromJson(purchaseResultJson, PurchaseResult.class);
										ResultListener<PurchaseResult> callback = creditResultListener;
										creditResultListener = null;
										creditContext = null;
										callback.callback(purchaseResult);
									}
								});
								creditContext.startActivity(intent);
							}
                        }
                    },
                    onError
            );

            createTransactionTask.execute();
        }
	}


	/**
	 * Makes a purchase verification before the user's in-game inventory is updated. Returns the purchase status, error otherwise
	 *
	 * @param transactionId			The transaction id returned from onPurchase, to be verified with.
	 * @param onSuccess             The event handler triggered on success of the call, returning the transaction info
	 * @param onError               The event handler triggered when the call fails, providing the error in the parameters
	 */
	public static void verifyPurchase(
			String transactionId,
			final ResultListener<TransactionStatus> onSuccess,
			final ResultListener<JGGError> onError
	) {
		// Only the transaction id is sent; no access token is passed.
		new VerifyPurchaseTask(transactionId, onSuccess, onError).execute();
	}


	/**
	 * Logouts the user and removes the user session from the application
	 * @param context The application context
	 */
	public static void logout(Context context) {
		// Stopping both loops first means no further keep-alive or config request runs after
		// logout.
		timePostHandler.removeCallbacks(checkATRunnable);
		timePostHandler.removeCallbacks(configRunnable);
		SessionStorage.deleteSession(context);
		// Clearing SPUtils also drops the persisted red-dot flags.
		SPUtils.clear(context);
	}

	/**
	 * Checks the version of the SDK to ensure if an update is required, provides the the info of the latest version of the SDK on success, error otherwise
	 * @param context           The application context
	 * @param onSuccess         The event handler triggered on success of the call, returning the version information in the parameters
	 * @param onError           The event handler triggered when the call fails, providing the error in the parameters
	 */
	public static void checkVersion(
			Context context,
			ResultListener<VersionCheckResult> onSuccess,
			ResultListener<JGGError> onError
	) {
		new VersionCheckTask(context, onSuccess, onError).execute();
	}


	/**
	 * keep user onlineStatus , user exist ? return exist : return error
	 * @param accessToken  JGG access-token previously provided to the user on login
	 * @param onSuccess    The event handler triggered on success of the call, returning the online status in the parameters
	 * @param onError      The event handler triggered when the call fails, providing the error in the parameters
	 */
	public static void keepOnlineStatus(
			String accessToken,
			ResultListener<KeepOnlineStatusResult> onSuccess,
			ResultListener<JGGError> onError
	) {
		new KeepOnlineStatusTask(accessToken, onSuccess, onError).execute();
	}

	public static void getSdkConfigs(
			String accessToken,
			ResultListener<GetSdkConfigsResult> onSuccess,
			ResultListener<JGGError> onError
	) {
		new GetSdkConfigsTask(accessToken, onSuccess, onError).execute();
	}

	/**
	 * Opens the first support page with gameId and, if stored, the access token. Config's
	 * customerService.inApp chooses WebViewActivity or an external intent; before any config
	 * arrives the flag is false, so the external intent is used.
	 */
	public static void showCustomerSupport(Context context) {
		String uri = JGGPath.customerSupportPage();
		Session session = SessionStorage.getSession(context);
		uri += String.format("/?%s=%s", "gameId", gameId);
		if (session != null) {
			uri += "&accessToken=" + session.accessToken;
		}
		Intent intent = null;
		if (customerServiceInApp) {
			intent = new Intent(mActivity, WebViewActivity.class);
			intent.putExtra("uri", uri);
		}else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		context.startActivity(intent);
	}

	/**
	 * Same as showCustomerSupport but with customerSupportPage2; the menu picks it when
	 * customerType is not 1.
	 */
	public static void showCustomerSupport2(Context context) {
		String uri = JGGPath.customerSupportPage2();
		Session session = SessionStorage.getSession(context);
		uri += String.format("/?%s=%s", "gameId", gameId);
		if (session != null) {
			uri += "&accessToken=" + session.accessToken;
		}
		Intent intent = null;
		if (customerServiceInApp) {
			intent = new Intent(mActivity, WebViewActivity.class);
			intent.putExtra("uri", uri);
		}else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		context.startActivity(intent);
	}

	/**
	 * Clears SPUtils so that red-dot flags from an earlier run do not carry over, then places a 50
	 * dp ball at the left center.
	 */
	public static void initFloatBall(Activity activity, boolean canDrag, boolean canDelete) {
		SPUtils.clear(activity);
		// dip2px converts 50 dp to pixels for this display.
		int ballSize = DensityUtil.dip2px(activity, 50);
		FloatBallCfg ballCfg = new FloatBallCfg(
				ballSize,
				canDrag,
				canDelete,
				FloatBallCfg.Gravity.LEFT_CENTER
		);
		FloatBallManager.getInstance().init(activity, ballCfg);
	}

	/**
	 * Does nothing when no Activity is set or the URL is null or empty, as before the first config
	 * reply.
	 */
	private static void openLinkInApp(String uri) {
		if (mActivity != null && !TextUtils.isEmpty(uri)) {
			Intent intent = new Intent(mActivity, WebViewActivity.class);
			intent.putExtra("uri", uri);
			Log.d(TAG, uri);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Same guard as openLinkInApp, but hands the URL to whichever app handles ACTION_VIEW.
	 */
	private static void openLinkOutApp(String uri) {
		if (mActivity != null && !TextUtils.isEmpty(uri)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			mActivity.startActivity(intent);
		}
	}

	/**
	 * These public wrappers pass straight to the FloatBallManager singleton; a later config reply
	 * can override the visibility they set.
	 */
	public static boolean isShowFloatBall() {
		return FloatBallManager.getInstance().isShow();
	}

	public static void showFloatBall() {
		FloatBallManager.getInstance().show();
	}

	public static void showFloatBallFromAttach() {
		FloatBallManager.getInstance().showFromAttach();
	}

	public static void hideFloatBall() {
		FloatBallManager.getInstance().hide();
	}

	public static void hideFloatBallFromAttach() {
		FloatBallManager.getInstance().hideFromAttach(true);
	}

	public static void showRedPointFloatBall(boolean visibility) {
		FloatBallManager.getInstance().showRedPoint(visibility);
	}

	public static void setChatItemVisibility(boolean visibility) {
		FloatBallManager.getInstance().setChatItemVisibility(visibility);
	}

	private static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	public static String getVersionCode(){
		return VERSION;
	}

	/**
	 * True while a rewarded ad load is in flight; it stops loadRewardedAd from starting a second
	 * one.
	 */
	private static Boolean rewardLoading = false;
	/**
	 * Id of the pending rewarded transaction; the empty string means none is pending, which the
	 * makePurchase and makeCredit throttle checks.
	 */
	private static String rewardTransactionId = "";
	/**
	 * Token used when a rewarded transaction is confirmed.
	 */
	private static String rewardAccessToken = "";
}
