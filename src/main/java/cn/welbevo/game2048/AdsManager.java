/*
 * Runs consent, SDK start-up, preloading and showing of app-open, interstitial and rewarded ads
 * for the main activity. start() gets consent, then initializeIfAllowed() starts the SDK once and
 * hands off to load(), which keeps one interstitial and one rewarded ad cached and may show one
 * app-open ad. reward() and transition() use up the cached ads and call load() again to refill
 * them. Every path is gated by allowed(), and a generation counter makes load callbacks from
 * before a privacy change discard their ads. Frequency limits are kept across launches in the
 * "ad_frequency" preferences.
 */
package cn.welbevo.game2048;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

final class AdsManager {
    final MainActivity activity;
    final ConsentInformation consent;
    final SharedPreferences frequency;

    /**
     * Cached ad waiting for transition(); cleared when it is taken for showing or when privacy
     * options open.
     */
    InterstitialAd interstitial;
    RewardedAd rewarded;
    /**
     * True while the privacy options form is open; allowed() is false for that whole time.
     */
    boolean changing;
    boolean initialized;
    /**
     * Only while true can an app-open ad load and show; it ends after one is shown, on
     * closeColdWindow(), or when privacy options open.
     */
    boolean coldWindow = true;
    /**
     * The loading flags keep load() from starting a second request for a format that already has
     * one in flight.
     */
    boolean loadingOpen;
    boolean loadingInterstitial;
    boolean loadingReward;
    /**
     * Bumped by privacyOptions(); each load() captures it, so an ad returned after a privacy
     * change is dropped.
     */
    int generation;

    AdsManager(MainActivity activity) {
        this.activity = activity;
        consent = UserMessagingPlatform.getConsentInformation(activity);
        // Stores open.last, interstitial.last, interstitial.day and interstitial.count.
        frequency = activity.getSharedPreferences("ad_frequency", Context.MODE_PRIVATE);
    }

    /**
     * Success and failure both refresh the page and try to initialize, so a failed consent update
     * still leaves the decision to canRequestAds().
     */
    void start() {
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().build();
        consent.requestConsentInfoUpdate(
                activity,
                parameters,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        error -> {
                            activity.refreshCurrentPage();
                            initializeIfAllowed();
                        }
                ),
                error -> {
                    activity.refreshCurrentPage();
                    initializeIfAllowed();
                });
    }

    boolean privacyRequired() {
        return consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * A second call while the form is open does nothing; otherwise cached ads are dropped and the
     * generation is bumped before the form shows, so no ad loaded under the old choice can be
     * shown.
     */
    void privacyOptions() {
        if (changing) {
            return;
        }
        coldWindow = false;
        changing = true;
        generation++;
        interstitial = null;
        rewarded = null;
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
            // Cleared before initializeIfAllowed() so that allowed() can pass again.
            changing = false;
            activity.refreshCurrentPage();
            if (error != null) {
                Toast.makeText(
                        activity,
                        activity.tr("Privacy options are unavailable. Please try again."),
                        Toast.LENGTH_LONG).show();
            }
            initializeIfAllowed();
        });
    }

    /**
     * Also false while billing is null or not ready, so no ads load until billing reports a
     * non-pro user.
     */
    boolean allowed() {
        return !changing
                && consent.canRequestAds()
                && activity.billing != null
                && activity.billing.ready
                && !activity.billing.pro;
    }

    void initializeIfAllowed() {
        if (!allowed()) {
            return;
        }
        if (initialized) {
            load();
            return;
        }
        // Set before the async start-up finishes, so later calls skip MobileAds.initialize and go
        // straight to load().
        initialized = true;
        // The start-up callback is moved to the UI thread because load() reads and writes
        // unsynchronized fields.
        MobileAds.initialize(activity, initializationStatus -> activity.runOnUiThread(this::load));
    }

    void load() {
        if (!allowed() || !initialized) {
            return;
        }
        // Captured so the callbacks below can tell whether a privacy change happened while the
        // request was in flight.
        int requestGeneration = generation;
        if (coldWindow && !loadingOpen) {
            long now = System.currentTimeMillis();
            if (AdFrequency.open(activity.billing.pro, now, frequency.getLong("open.last", 0))) {
                loadingOpen = true;
                AppOpenAd.load(
                        activity,
                        BuildConfig.AD_OPEN,
                        new AdRequest.Builder().build(),
                        new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                loadingOpen = false;
                            }

                            @Override
                            public void onAdLoaded(AppOpenAd ad) {
                                loadingOpen = false;
                                // The ad is dropped if the cold window closed while it loaded,
                                // consent changed, or ads are no longer allowed.
                                if (!coldWindow
                                        || requestGeneration != generation
                                        || !allowed()) {
                                    return;
                                }
                                // Closed before showing, so at most one app-open ad appears per
                                // cold window.
                                coldWindow = false;
                                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdImpression() {
                                        // Time is recorded on impression, not on load, so an ad
                                        // that never shows does not start the one-hour wait.
                                        frequency.edit()
                                                .putLong("open.last", System.currentTimeMillis())
                                                .apply();
                                    }
                                });
                                ad.show(activity);
                            }
                        });
            }
        }
        if (interstitial == null && !loadingInterstitial) {
            loadingInterstitial = true;
            InterstitialAd.load(
                    activity,
                    BuildConfig.AD_INTERSTITIAL,
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            loadingInterstitial = false;
                            // A privacy change during this request made that change's own load()
                            // skip this format, since the flag was still set, so the request is
                            // restarted here; plain failures wait for the next load() call.
                            if (requestGeneration != generation) {
                                load();
                            }
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            loadingInterstitial = false;
                            // Ads refused here are not cached; a request only restarts when the
                            // generation changed.
                            if (requestGeneration != generation || !allowed()) {
                                if (requestGeneration != generation) {
                                    load();
                                }
                                return;
                            }
                            interstitial = ad;
                        }
                    });
        }
        if (rewarded == null && !loadingReward) {
            loadingReward = true;
            RewardedAd.load(
                    activity,
                    BuildConfig.AD_REWARDED,
                    new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            loadingReward = false;
                            if (requestGeneration != generation) {
                                load();
                            }
                        }

                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            loadingReward = false;
                            if (requestGeneration != generation || !allowed()) {
                                if (requestGeneration != generation) {
                                    load();
                                }
                                return;
                            }
                            rewarded = ad;
                        }
                    });
        }
    }

    void closeColdWindow() {
        coldWindow = false;
    }

    /**
     * A reward needs a cached ad, fewer than 2 rewards in this game, a mode with duration 0, and a
     * playing or pending game; otherwise the user is told and loading is retried.
     */
    void reward() {
        GameState.Game game = activity.state.game();
        if (!allowed()
                || rewarded == null
                || game.rewards >= 2
                || GameState.DURATIONS[game.mode] != 0
                || !(game.status.equals("playing") || game.status.equals("pending"))) {
            activity.message("Ads", "Ad unavailable. Please try again later.");
            load();
            return;
        }
        // The game id and a fresh reward id are taken now, so the grant goes to the game that was
        // current when the ad started.
        String gameId = game.id;
        String rewardId = UUID.randomUUID().toString();
        RewardedAd ad = rewarded;
        // Cleared before showing so the same ad is never shown twice.
        rewarded = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                load();
                activity.refreshCurrentPage();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                load();
                activity.message("Ads", "Ad unavailable. Please try again later.");
            }
        });
        ad.show(activity, item -> {
            // The grant is skipped if the activity is gone or grantReward refuses it; only an
            // accepted grant is saved and redrawn.
            if (activity.isFinishing()
                    || activity.isDestroyed()
                    || !activity.state.grantReward(gameId, rewardId)) {
                return;
            }
            activity.save();
            activity.refreshCurrentPage();
        });
    }

    // The action runs once the interstitial is dismissed or fails to show,
    // or right away when no interstitial is shown.
    void transition(Runnable action) {
        // The opportunity is used up and saved before any check, so it allows at most one
        // interstitial even when none is shown.
        boolean opportunity = activity.state.interstitialOpportunity;
        activity.state.interstitialOpportunity = false;
        activity.save();
        long now = System.currentTimeMillis();
        long interstitialLast = frequency.getLong("interstitial.last", 0);
        // Day key in the device time zone; when the stored day differs, the daily count starts
        // again at 0.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(now));
        int daily = today.equals(frequency.getString("interstitial.day", ""))
                ? frequency.getInt("interstitial.count", 0)
                : 0;
        // Any refusal runs the action at once; for example, an impression 240000 ms ago fails the
        // 300000 ms gap, so no ad is shown.
        if (!allowed()
                || interstitial == null
                || !AdFrequency.interstitial(
                        opportunity,
                        activity.billing.pro,
                        now,
                        interstitialLast,
                        daily)) {
            action.run();
            load();
            return;
        }
        // Taken out of the cache so a second transition cannot reuse it.
        InterstitialAd ad = interstitial;
        interstitial = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            // Guards against running the action twice if both the dismiss and the fail-to-show
            // callbacks arrive.
            boolean finished;

            void finish() {
                if (finished) {
                    return;
                }
                finished = true;
                action.run();
                load();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                finish();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                finish();
            }

            @Override
            public void onAdImpression() {
                long timestamp = System.currentTimeMillis();
                // The day is computed again at impression time, since midnight may pass between
                // transition() and the impression; the count becomes 1 on a new day, otherwise it
                // goes up by one.
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(timestamp));
                int count = day.equals(frequency.getString("interstitial.day", ""))
                        ? frequency.getInt("interstitial.count", 0)
                        : 0;
                frequency.edit()
                        .putString("interstitial.day", day)
                        .putInt("interstitial.count", count + 1)
                        .putLong("interstitial.last", timestamp)
                        .apply();
            }
        });
        ad.show(activity);
    }
}
