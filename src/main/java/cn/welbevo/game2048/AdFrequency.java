/*
 * Decides whether ads may show: never for pro users or when the clock reads earlier than the last
 * showing; interstitials also need five minutes and fewer than eight today, app-open ads an hour.
 */
package cn.welbevo.game2048;

final class AdFrequency {
    static boolean interstitial(boolean opportunity, boolean pro, long now, long last, int count) {
        return opportunity && !pro && now >= last && now - last >= 300000 && count < 8;
    }

    static boolean open(boolean pro, long now, long last) {
        return !pro && now >= last && now - last >= 3600000;
    }
}
