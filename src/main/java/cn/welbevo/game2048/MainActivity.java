/*
 * Runs a complete 2048 sliding-tile game inside one activity and builds every screen in code. Each
 * page (game, modes, settings, themes, pro, stats) is rebuilt from scratch by a show method that
 * calls setContentView. The `page` string records which page is up, so back handling, the clock
 * loop and the billing callback know what to redraw. All game data lives in one serializable
 * GameState, which is written to private preferences as Base64 after almost every change and
 * restored in onCreate. A 250 ms handler loop feeds elapsed real time to timed modes. BoardView
 * turns swipes and accessibility actions into moves and animates each one.
 */
package cn.welbevo.game2048;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * The one store of game data, read fresh through this field by nearly every method; load and
     * the reset action replace the whole object.
     */
    GameState state;
    BillingManager billing;
    AdsManager ads;
    /**
     * The BoardView made by the latest showGame; the clock reads its animator so it does not
     * rebuild the page in the middle of a slide.
     */
    BoardView currentBoard;
    /**
     * The result dialog on screen, if any; open and showGame dismiss it first, so a rebuilt page
     * never keeps an old dialog on top.
     */
    Dialog resultDialog;
    /**
     * page is one of "game", "modes", "settings", "themes", "pro" or "stats"; celebratedGameId
     * holds the id of the last won game that got confetti, so showing its dialog again does not
     * replay the effect.
     */
    String page = "game", celebratedGameId;
    /**
     * Holds one object per language code, each mapping source text to translated text; it is empty
     * when the asset could not be read.
     */
    JSONObject translations;
    LinearLayout content, root;
    /**
     * True between onResume and onPause; gates clock ticking and whether a finished animation may
     * rebuild the page.
     */
    boolean foreground;
    /**
     * Real-time mark up to which play time has already been charged to the game; reset whenever
     * time should not count, such as on resume or on entering the game page.
     */
    long lastTick;

    /**
     * Achievement indices waiting to be shown; the head is the notice currently on screen.
     */
    final ArrayDeque<Integer> achievementNotices = new ArrayDeque<>();
    /**
     * Bumped each time a notice starts, so a delayed callback from an earlier notice sees a
     * mismatch and does nothing.
     */
    int achievementNoticeGeneration;
    /**
     * elapsedRealtime at which the current notice expires; zero or a past value means no notice is
     * showing.
     */
    long achievementNoticeUntil;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On the game page the callback disables itself for one dispatch so the default back
        // action runs, then re-enables itself for later presses. Themes and pro step back to
        // settings, and every other page returns to the game.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (page.equals("game")) { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); }
                else if (page.equals("themes") || page.equals("pro")) open("settings"); else showGame();
            }
        });
        try (InputStream input = getAssets().open("translations.json")) {
            // available() is taken as the full asset length for a single read; any read or JSON
            // error leaves an empty object, so tr returns every key unchanged.
            byte[] bytes = new byte[input.available()]; input.read(bytes); translations = new JSONObject(new String(bytes, "UTF-8"));
        } catch (Exception error) { translations = new JSONObject(); }
        // Must come before anything else that reads state, including the loop below and the
        // billing callback.
        load();
        // Timed games (duration above zero) left running are restored as paused, so their clock
        // waits for the player; untimed games keep their status.
        for (GameState.Game item : state.games)
            if (item != null && GameState.DURATIONS[item.mode] > 0 && item.status.equals("playing")) item.status = "paused";
        // billingChanged rebuilds views, so the callback is forwarded to the UI thread.
        billing = new BillingManager(this, () -> runOnUiThread(this::billingChanged));
        ads = new AdsManager(this);
        showGame();
        View decor = getWindow().getDecorView();
        // One-shot listener: it removes itself and tells the ads manager to close its cold window
        // just before the first frame is drawn.
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() { decor.getViewTreeObserver().removeOnPreDrawListener(this);
                ads.closeColdWindow();
                return true; }
        });
        billing.connect();
        ads.start();
        // Starts the clock loop, which reposts itself every 250 ms until onDestroy removes it.
        handler.postDelayed(clock, 250);
    }

    void billingChanged() {
        if (billing == null) return;
        // Themes 3 and above are premium. Only once billing reports ready without pro does a saved
        // premium theme fall back to theme 0.
        if (!billing.pro && billing.ready && state.theme >= 3) { state.theme = 0; save(); }
        if (ads != null) ads.initializeIfAllowed();
        refreshCurrentPage();
    }

    /**
     * Redraws only the pages whose content depends on billing; the modes, themes and stats pages
     * are left as they are.
     */
    void refreshCurrentPage() {
        if (page.equals("settings")) showSettings();
        else if (page.equals("pro")) showPro();
        else if (page.equals("game")) showGame();
    }

    void message(String title, String text) {
        new AlertDialog.Builder(this).setTitle(tr(title)).setMessage(tr(text)).setPositiveButton("OK", null).show();
    }

    void load() {
        try {
            // Reads the serialized GameState that save wrote. Any decode or class error is
            // swallowed, so a corrupt save quietly starts a fresh game.
            String value = getPreferences(MODE_PRIVATE).getString("state", null);
            if (value != null)
                state = (GameState) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT))).readObject();
        } catch (Exception ignored) {}
        if (state == null) state = new GameState();
    }

    /**
     * Serializes the whole state each time; apply queues the write without blocking, and only an
     * IOException during serialization shows a toast.
     */
    void save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(buffer);
            output.writeObject(state); output.close();
            getPreferences(MODE_PRIVATE).edit().putString("state", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) { Toast.makeText(this, "Could not save game", Toast.LENGTH_LONG).show(); }
    }

    /**
     * With "system", zh_TW, zh_HK or a Hant script resolve to "zh-Hant" and other Chinese locales
     * to "zh-Hans"; Portuguese becomes "pt-BR" and others use the bare code, such as "fr". A
     * missing language or key returns the key itself, so the source strings serve as the fallback
     * text.
     */
    String tr(String key) {
        String language = state.language;
        if (language.equals("system")) {
            Locale locale = Locale.getDefault();
            language = locale.getLanguage();
            if (language.equals("zh")) language = locale.getCountry().equals("TW") || locale.getCountry().equals("HK") || locale.getScript().equals("Hant") ? "zh-Hant" : "zh-Hans";
            if (language.equals("pt")) language = "pt-BR";
        }
        JSONObject value = translations.optJSONObject(language);
        return value == null ? key : value.optString(key, key);
    }

    /**
     * Rounds to the nearest pixel; 7 dp at density 1.5 gives 10.5 + 0.5, truncated to 11.
     */
    int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Width is capped at 460 dp less 40 dp of padding, and height leaves 430 dp for the rest of
     * the page, with a 160 dp floor. On a 360×640 dp screen: byWidth = 320, byHeight = max(200,
     * 210) = 210, result 210.
     */
    int boardSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int byWidth = Math.min(metrics.widthPixels, dp(460)) - dp(40);
        int byHeight = Math.max(dp(200), metrics.heightPixels - dp(430));
        return Math.max(dp(160), Math.min(byWidth, byHeight));
    }

    /**
     * Parallel arrays indexed by state.theme and matching the themes names below; indices 3 and up
     * are treated as premium elsewhere.
     */
    final int[] backgrounds = {0xFFFAF7F1,0xFFF4FAF7,0xFFF8F6FC,0xFF202B3A,0xFFFFF7F5,0xFF191A1E}, boards = {0xFFE8DED1,0xFFDCEAE3,0xFFE9E1F2,0xFF344256,0xFFF4E1DC,0xFF2D2A29}, accents={0xFFBD8057,0xFF377E6C,0xFF735C99,0xFF80AFC2,0xFFAD5C5C,0xFFCFAB75};
    final String[] themes = {"Cream apricot","Fresh mint","Morning lavender","Midnight blue","Soft coral","Black gold"};
    int selectedTheme;
    /**
     * Parallel to languageNames; the stored language code is looked up here to find the label
     * shown in settings.
     */
    final String[] languages={"system","zh-Hans","zh-Hant","en","ja","ko","fr","de","es","pt-BR","it"};
    final String[] languageNames={"System default","\u7b80\u4f53\u4e2d\u6587","\u7e41\u9ad4\u4e2d\u6587","English","\u65e5\u672c\u8a9e","\ud55c\uad6d\uc5b4","Fran\u00e7ais","Deutsch","Espa\u00f1ol","Portugu\u00eas (Brasil)","Italiano"};
    /**
     * Built with the thread's looper while the activity field is initialised, so clock and notice
     * callbacks run on the UI thread.
     */
    final Handler handler=new Handler();
    int statsTab;
    /**
     * Dark themes 3 and 5 get white text; all others get the same brown.
     */
    int ink() { return state.theme==3||state.theme==5?Color.WHITE:0xFF664738; }
    GradientDrawable shape(int color,int radius){GradientDrawable value=new GradientDrawable();value.setColor(color);value.setCornerRadius(dp(radius));return value;}
    TextView text(String value,int size,boolean bold){TextView view=new TextView(this);view.setText(tr(value));view.setTextSize(size);view.setTextColor(ink());if(bold)view.setTypeface(null,Typeface.BOLD);return view;}
    LinearLayout column(){LinearLayout value=new LinearLayout(this);value.setOrientation(LinearLayout.VERTICAL);return value;}
    LinearLayout row(){LinearLayout value=new LinearLayout(this);value.setGravity(Gravity.CENTER_VERTICAL);return value;}
    /**
     * Negative sizes pass through unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2);
     * non-negative sizes are treated as dp.
     */
    void add(LinearLayout parent,View view,int width,int height){parent.addView(view,new LinearLayout.LayoutParams(width<0?width:dp(width),height<0?height:dp(height)));}
    void space(LinearLayout parent,int height){add(parent,new View(this),1,height);}
    /**
     * Reports the Button class to accessibility services, so TextViews used as buttons are
     * announced as buttons.
     */
    void announceAsButton(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }
    /**
     * The label goes through text(), and so through tr; callers may pass a key or text they have
     * already built, and unknown text is shown unchanged.
     */
    TextView button(String value,Runnable action,boolean primary){TextView button=text(value,14,true);button.setGravity(Gravity.CENTER);button.setPadding(dp(14),dp(10),dp(14),dp(10));button.setMinHeight(dp(48));button.setBackground(shape(primary?0xFF73452B:0xFFEEE7DD,12));button.setTextColor(primary?Color.WHITE:0xFF664738);button.setOnClickListener(v->action.run());announceAsButton(button);return button;}
    /**
     * Uses light status and navigation bar icons except on dark themes, then pads root by the
     * system window insets. It is rerun on every page because each page makes a new root.
     */
    void applyInsets(){getWindow().getDecorView().setSystemUiVisibility(state.theme==3||state.theme==5?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);root.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets;});root.requestApplyInsets();}
    /**
     * Callers must set page first, because the header label (Cancel on themes, otherwise Done) and
     * its target both read it. A zero-height, weight-1 ScrollView fills the space under the
     * header, and content becomes the column the page appends to.
     */
    void startPage(String title){root=column();root.setBackgroundColor(backgrounds[state.theme]);setContentView(root);applyInsets();LinearLayout head=row();head.setPadding(dp(20),dp(12),dp(20),dp(12));head.addView(text(title,23,true),new LinearLayout.LayoutParams(0,-2,1));add(head,button(page.equals("themes")?"Cancel":"Done",()->{ if(page.equals("themes")||page.equals("pro")) open("settings"); else showGame(); },false),-2,-2);add(root,head,-1,-2);ScrollView scroll=new ScrollView(this);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));content=column();content.setPadding(dp(20),dp(12),dp(20),dp(30));scroll.addView(content);}
    void section(String value){space(content,16);add(content,text(value,17,true),-1,-2);space(content,8);}
    /**
     * A null value omits the detail text. Rows without an action stay unfocusable and unclickable,
     * as on the statistics page.
     */
    void item(String title,String value,Runnable action){LinearLayout row=row();row.setPadding(dp(14),dp(9),dp(14),dp(9));row.setBackground(shape(0xFFEEE7DD,10));TextView label=text(title,16,false);label.setTextColor(0xFF664738);row.addView(label,new LinearLayout.LayoutParams(0,-2,1));if(value!=null){TextView detail=text(value,14,false);detail.setTextColor(0xFF664738);add(row,detail,-2,-2);}if(action!=null){row.setMinimumHeight(dp(48));row.setFocusable(true);row.setOnClickListener(v->action.run());}add(content,row,-1,-2);space(content,5);}

    /**
     * Order matters: the dialog goes first, elapsed time is charged by updateClock while page is
     * still "game", and only then is the game paused and saved. page is set before building so
     * startPage sees the new name.
     */
    void open(String next){if(resultDialog!=null){resultDialog.dismiss();resultDialog=null;}updateClock();state.pause();save();page=next;switch(next){case "modes":showModes();break;case "settings":showSettings();break;case "themes":showThemes();break;case "pro":showPro();break;case "stats":showStats();break;}}
    /**
     * Time is charged only when already on the game page; arriving from another page resets
     * lastTick instead, so time spent elsewhere never counts. The content column is capped at 460
     * dp wide.
     */
    void showGame(){if(resultDialog!=null){resultDialog.dismiss();resultDialog=null;}if(page.equals("game"))updateClock();page="game";lastTick=SystemClock.elapsedRealtime();root=column();root.setGravity(Gravity.CENTER_HORIZONTAL);root.setBackgroundColor(backgrounds[state.theme]);setContentView(root);applyInsets();ScrollView scroll=new ScrollView(this);root.addView(scroll);LinearLayout wrap=column();wrap.setGravity(Gravity.CENTER_HORIZONTAL);scroll.addView(wrap);content=column();content.setPadding(dp(20),dp(24),dp(20),dp(20));wrap.addView(content,new FrameLayout.LayoutParams(Math.min(getResources().getDisplayMetrics().widthPixels,dp(460)),-2));
        LinearLayout top=row();LinearLayout brand=column();add(brand,text("2048",36,true),-2,-2);TextView tagline=text("SLIDE \u00b7 MERGE \u00b7 PLAY",11,true);add(brand,tagline,-2,-2);top.addView(brand,new LinearLayout.LayoutParams(0,-2,1));TextView stats=button("",()->open("stats"),false);stats.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);Drawable statsIcon=getDrawable(R.drawable.ic_statistics);statsIcon.setBounds(0,0,dp(24),dp(24));stats.setCompoundDrawables(statsIcon,null,null,null);stats.setContentDescription(tr("Statistics"));add(top,stats,-2,-2);add(top,new View(this),8,1);TextView settings=button("\u2699",()->open("settings"),false);settings.setContentDescription(tr("Settings"));add(top,settings,-2,-2);add(content,top,-1,-2);
        space(content,20);LinearLayout scores=row();score(scores,"SCORE",state.game().score);add(scores,new View(this),12,1);score(scores,"BEST",state.best());add(content,scores,-1,-2);
        // Timed modes show m:ss with remaining time rounded up, so 65.2 s reads "1:06"; untimed
        // modes show the target. Tapping the mode name opens the modes page, going through the ads
        // transition when the game is won or lost.
        space(content,20);LinearLayout target=row();TextView mode=text(GameState.MODE_NAMES[state.mode],14,true);mode.setOnClickListener(v->{if(gameFinished())ads.transition(()->open("modes"));else open("modes");});mode.setMinHeight(dp(44));mode.setGravity(Gravity.CENTER_VERTICAL);target.addView(mode,new LinearLayout.LayoutParams(0,-2,1));GameState.Game g=state.game();add(target,text(GameState.DURATIONS[state.mode]>0?String.format(Locale.ROOT,"%d:%02d",(int)Math.ceil(g.remaining)/60,(int)Math.ceil(g.remaining)%60):tr("Target")+" "+g.target,14,true),-2,-2);add(content,target,-1,-2);
        // The paused overlay sits in the same frame above the board; Resume sets the status to
        // playing directly and rebuilds. The notice is re-added here so it survives the rebuild.
        space(content,12);FrameLayout boardFrame=new FrameLayout(this);currentBoard=new BoardView(this);boardFrame.addView(currentBoard);addAchievementNotice(boardFrame);if(g.status.equals("paused")){LinearLayout paused=column();paused.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);paused.setBackground(shape(0xF5FAF5EB,16));TextView pauseTitle=text("Paused",25,true);pauseTitle.setTextColor(0xFF664738);add(paused,pauseTitle,-2,-2);space(paused,14);TextView pauseBody=text("Your game is waiting.",15,false);pauseBody.setTextColor(0xFF664738);add(paused,pauseBody,-2,-2);space(paused,14);add(paused,button("Resume",()->{g.status="playing";save();showGame();},true),-2,-2);boardFrame.addView(paused,new FrameLayout.LayoutParams(-1,-1));}LinearLayout.LayoutParams boardParams=new LinearLayout.LayoutParams(boardSize(),boardSize());boardParams.gravity=Gravity.CENTER_HORIZONTAL;content.addView(boardFrame,boardParams);
        // Untimed modes get Undo, enabled only with history, with pro or undos left, and while
        // playing or pending. Timed modes get Pause/Resume. Restart charges time and pauses before
        // showing its confirmation, so the clock does not run while it is open.
        space(content,20);LinearLayout actions=row();if(GameState.DURATIONS[state.mode]==0){TextView undo=button(tr("Undo")+(billing.pro?" \u221e":" ("+g.undos+")"),()->{g.undo(billing.pro);save();showGame();},true);undo.setEnabled(!g.history.isEmpty()&&(billing.pro||g.undos>0)&&(g.status.equals("playing")||g.status.equals("pending")));actions.addView(undo);}else add(actions,button(g.status.equals("paused")?"Resume":"Pause",()->{updateClock();if(g.status.equals("paused"))g.status="playing";else state.pause();save();showGame();},true),-2,-2);actions.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));add(actions,button("Restart",()->{updateClock();state.pause();new AlertDialog.Builder(this).setTitle(tr("Restart this game?")).setMessage(tr("Current progress will be abandoned.")).setNegativeButton(tr("Cancel"),(d,w)->showGame()).setOnCancelListener(d->showGame()).setPositiveButton(tr("Restart"),(d,w)->{state.restart();save();showGame();}).show();},true),-2,-2);add(content,actions,-1,-2);
        // The rewarded-ad offer appears only in untimed modes, for non-pro users, while fewer than
        // two rewards have been used in this game and the game is still active.
        if(GameState.DURATIONS[state.mode]==0&&!billing.pro&&g.rewards<2&&(g.status.equals("playing")||g.status.equals("pending"))){space(content,8);TextView reward=text("Watch an ad for 3 undo moves",13,false);reward.setGravity(Gravity.CENTER);reward.setMinHeight(dp(44));reward.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(tr("Watch a video for 3 extra undo moves?")).setNegativeButton(tr("Cancel"),null).setPositiveButton(tr("Watch video"),(d,w)->ads.reward()).show());add(content,reward,-1,-2);}
        // Any rebuild of the game page with an end status reopens the result dialog; the dismissal
        // at the top of this method keeps dialogs from stacking.
        space(content,20);TextView hint=text(g.assisted?"Assisted game":"Swipe to move tiles. Equal numbers merge.",13,false);hint.setGravity(Gravity.CENTER);add(content,hint,-1,-2);if(g.status.equals("pending")||g.status.equals("won")||g.status.equals("lost"))showResultDialog(g);}

    /**
     * Compares against a snapshot of achievements taken before the action and queues only newly
     * unlocked indices, in index order. It starts the sequence only when no notice is showing;
     * otherwise the running chain reaches the new entries.
     */
    void showAchievementNotice(Set<Integer> previous){
        for(int i=0;i<GameState.ACHIEVEMENT_TITLES.length;i++)
            if(state.achievements.contains(i)&&!previous.contains(i))
                achievementNotices.add(i);
        if(achievementNoticeUntil<=SystemClock.elapsedRealtime())advanceAchievementNotice();
    }

    /**
     * Each notice lasts 2500 ms; the delayed callback drops the head and moves on until the queue
     * is empty. The generation check means that if this method restarts early, the older callback
     * cannot pop an entry a second time.
     */
    void advanceAchievementNotice(){
        if(achievementNotices.isEmpty()){achievementNoticeUntil=0;return;}
        achievementNoticeUntil=SystemClock.elapsedRealtime()+2500;
        int generation=++achievementNoticeGeneration;
        // Shows the notice at once on the current board; later page rebuilds call
        // addAchievementNotice themselves.
        if(currentBoard!=null&&currentBoard.getParent() instanceof FrameLayout)
            addAchievementNotice((FrameLayout)currentBoard.getParent());
        handler.postDelayed(()->{
            if(generation!=achievementNoticeGeneration)return;
            achievementNotices.poll();
            advanceAchievementNotice();
        },2500);
    }

    /**
     * Removes any tagged notice first so a rebuild never shows two. The removal delay is the
     * remaining lifetime, so a notice redrawn 1 s in stays for 1.5 s more.
     */
    void addAchievementNotice(FrameLayout parent){
        View previous=parent.findViewWithTag("achievementNotice");
        if(previous!=null)parent.removeView(previous);
        if(achievementNotices.isEmpty()||achievementNoticeUntil<=SystemClock.elapsedRealtime())return;
        TextView notice=text("Achievement unlocked!",12,true);
        notice.setText(tr("Achievement unlocked!")+" \u00b7 "+tr(GameState.ACHIEVEMENT_TITLES[achievementNotices.peek()]));
        notice.setTag("achievementNotice");
        notice.setTextColor(accents[state.theme]);
        notice.setPadding(dp(12),dp(6),dp(12),dp(6));
        notice.setGravity(Gravity.CENTER);
        notice.setBackground(shape(backgrounds[state.theme],50));
        notice.setElevation(dp(4));
        notice.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        params.topMargin=dp(8);
        parent.addView(notice,params);
        // Removes the notice only if it is still in this frame, because a rebuild may already have
        // discarded the frame.
        notice.postDelayed(()->{if(notice.getParent()==parent)parent.removeView(notice);},achievementNoticeUntil-SystemClock.elapsedRealtime());
    }

    /**
     * "pending" means no moves are left but the game is not over. It offers Undo, the rewarded ad
     * and Finish, which marks the game lost, finalizes stats and queues achievement notices. Won
     * or lost games offer Play again through the ads transition, or the modes page. The card is
     * min(340 dp, screen width − 48 dp) wide. Confetti plays once per game id and only when motion
     * is allowed. Pieces fly outward, fall quadratically and fade over the last 0.8 s of 3.2 s; at
     * 2.8 s alpha is 255 × 0.5 ≈ 127. After 3.2 s onDraw returns early and stops invalidating.
     */
    void showResultDialog(GameState.Game finished){boolean pending=finished.status.equals("pending"),won=finished.status.equals("won");Dialog dialog=new Dialog(this);resultDialog=dialog;dialog.setCancelable(false);FrameLayout root=new FrameLayout(this);ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);FrameLayout viewport=new FrameLayout(this);LinearLayout card=column();card.setGravity(Gravity.CENTER_HORIZONTAL);card.setPadding(dp(24),dp(24),dp(24),dp(24));card.setBackground(shape(0xFFFAF5EB,24));card.setElevation(dp(12));ImageView icon=new ImageView(this);icon.setImageResource(won?R.drawable.ic_result_trophy:R.drawable.ic_result_grid);icon.setColorFilter(accents[state.theme]);icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);add(card,icon,42,42);space(card,16);TextView title=text(won?"You did it!":pending?"No moves left":"Game over",22,true);card.setAccessibilityPaneTitle(title.getText());title.setTextColor(0xFF664738);title.setGravity(Gravity.CENTER);add(card,title,-1,-2);space(card,16);TextView body=text(pending?"Undo or finish this game.":tr("Score")+": "+finished.score,16,false);body.setTextColor(0xFF664738);body.setGravity(Gravity.CENTER);add(card,body,-1,-2);space(card,16);if(pending){if(!finished.history.isEmpty()&&(billing.pro||finished.undos>0)){add(card,button("Undo",()->{finished.undo(billing.pro);save();showGame();},true),-2,-2);space(card,16);}if(!billing.pro&&finished.rewards<2){add(card,resultLink("Watch an ad for 3 undo moves",()->new AlertDialog.Builder(this).setTitle(tr("Watch a video for 3 extra undo moves?")).setNegativeButton(tr("Cancel"),null).setPositiveButton(tr("Watch video"),(d,w)->ads.reward()).show()),-1,-2);space(card,16);}add(card,button("Finish",()->{HashSet<Integer> previous=new HashSet<Integer>(state.achievements);finished.status="lost";state.finalizeGame();showAchievementNotice(previous);save();showGame();},true),-2,-2);}else{add(card,button("Play again",()->{dialog.dismiss();resultDialog=null;ads.transition(()->{state.restart();save();showGame();});},true),-2,-2);space(card,16);add(card,resultLink("Game modes",()->open("modes")),-1,-2);}int cardWidth=Math.min(dp(340),getResources().getDisplayMetrics().widthPixels-dp(48));viewport.addView(card,new FrameLayout.LayoutParams(cardWidth,-2,Gravity.CENTER));viewport.setPadding(0,dp(24),0,dp(24));scroll.addView(viewport,new FrameLayout.LayoutParams(-1,-1));root.addView(scroll,new FrameLayout.LayoutParams(-1,-1));dialog.setContentView(root);dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams params=dialog.getWindow().getAttributes();params.dimAmount=0.42f;dialog.getWindow().setAttributes(params);dialog.show();dialog.getWindow().setLayout(-1,-1);if(won&&!state.reducedMotion&&ValueAnimator.areAnimatorsEnabled()&&!finished.id.equals(celebratedGameId)){celebratedGameId=finished.id;View celebration=new View(this){final long start=SystemClock.elapsedRealtime();final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final int[] colors={0xFFFFC928,0xFFF06292,0xFF4DD0E1,0xFF80CBC4,0xFFFF9848,0xFFAB83D1};protected void onDraw(Canvas canvas){float elapsed=(SystemClock.elapsedRealtime()-start)/1000f;if(elapsed>=3.2f)return;for(int i=0;i<64;i++){double angle=i*2.39996;float distance=dp(85+i*37%180)*elapsed;paint.setColor(colors[i%colors.length]);paint.setAlpha((int)(255*Math.max(0,Math.min(1,(3.2f-elapsed)/0.8f))));canvas.save();canvas.translate(getWidth()/2f+(float)Math.cos(angle)*distance,getHeight()*0.42f+(float)Math.sin(angle)*distance+dp(100)*elapsed*elapsed);canvas.rotate((float)Math.toDegrees(angle+(i%7+2)*elapsed));canvas.drawRoundRect(-dp(3),-dp(5),dp(3),dp(5),dp(1),dp(1),paint);canvas.restore();}postInvalidateOnAnimation();}};celebration.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);root.addView(celebration,new FrameLayout.LayoutParams(-1,-1));}}

    /**
     * gameFinished is true only for won or lost; a pending game does not count as finished.
     */
    TextView resultLink(String value,Runnable action){TextView link=text(value,16,false);link.setTextColor(0xFF664738);link.setGravity(Gravity.CENTER);link.setMinHeight(dp(44));link.setOnClickListener(v->action.run());announceAsButton(link);return link;}boolean gameFinished(){return state.game().status.equals("won")||state.game().status.equals("lost");}
    /**
     * Formats with grouping for the default locale, so 12345 reads "12,345" in English.
     */
    void score(LinearLayout parent,String name,long value){LinearLayout score=column();score.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);score.setPadding(dp(12),dp(12),dp(12),dp(12));score.setBackground(shape(boards[state.theme],16));add(score,text(name,12,true),-2,-2);add(score,text(String.format(Locale.getDefault(),"%,d",value),24,true),-2,-2);parent.addView(score,new LinearLayout.LayoutParams(0,-2,1));}


    /**
     * Lists six modes, with headers before indices 0, 1 and 4. "Saved game" shows when games[i]
     * exists. Tapping a row switches to that mode, saves and returns to the game.
     */
    void showModes(){startPage("Game modes");for(int i=0;i<GameState.MODE_NAMES.length;i++){if(i==0)section("Classic");if(i==1)section("Extended");if(i==4)section("Timed");LinearLayout row=row();row.setPadding(dp(14),dp(9),dp(14),dp(9));row.setBackground(shape(0xFFEEE7DD,10));LinearLayout text=column();TextView name=text(GameState.MODE_NAMES[i],16,true);name.setTextColor(0xFF664738);add(text,name,-1,-2);TextView status=text(state.games[i]==null?"New game":"Saved game",12,false);status.setTextColor(0xFF806D61);add(text,status,-1,-2);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));if(i==state.mode){TextView check=text("\u2713",16,true);check.setTextColor(0xFF664738);add(row,check,-2,-2);}row.setMinimumHeight(dp(54));row.setFocusable(true);int index=i;row.setOnClickListener(v->{state.switchMode(index);save();showGame();});add(content,row,-1,-2);space(content,5);}}

    /**
     * The option index w picks GameState.TARGETS[w], so the option strings must stay in the same
     * order as that array. The Themes item copies the current theme into selectedTheme before
     * opening, so the picker starts on it.
     */
    void showSettings(){startPage("Settings");section("Game");item("Target for new games",Integer.toString(state.target),()->{String[] options={"1024","2048","4096","8192"};new AlertDialog.Builder(this).setTitle(tr("Target for new games")).setItems(options,(d,w)->{state.target=GameState.TARGETS[w];save();showSettings();}).show();});toggle("Sound",state.sound,()->state.sound=!state.sound);toggle("Haptics",state.haptics,()->state.haptics=!state.haptics);toggle("Reduce motion",state.reducedMotion,()->state.reducedMotion=!state.reducedMotion);section("Language");int languageIndex=Arrays.asList(languages).indexOf(state.language);item("Language",languageNames[languageIndex],()->new AlertDialog.Builder(this).setTitle(tr("Language")).setItems(languageNames,(d,w)->{state.language=languages[w];save();showSettings();}).show());section("Appearance");item("Themes",null,()->{selectedTheme=state.theme;open("themes");});item("2048 Pro",billing.pro?"Unlocked":"Locked",()->open("pro"));
    // The ad privacy entry is shown only when the ads manager reports it is required.
    section("Privacy");item("Privacy policy",null,()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://apps.example/products/game2048/privacy/"))));if(ads.privacyRequired())item("Ad privacy options",null,()->ads.privacyOptions());
    // Reset replaces the whole state with a new GameState but carries over adCompleted and
    // interstitialOpportunity.
    section("Data");add(content,text("Game data is stored on this device and may be lost when the app is deleted.",13,false),-1,-2);item("Reset local data",null,()->new AlertDialog.Builder(this).setTitle(tr("Delete all local games, scores, achievements and settings?")).setNegativeButton(tr("Cancel"),null).setPositiveButton(tr("Reset data"),(d,w)->{int adCompleted=state.adCompleted;boolean interstitialOpportunity=state.interstitialOpportunity;state=new GameState();state.adCompleted=adCompleted;state.interstitialOpportunity=interstitialOpportunity;save();showGame();}).show());}
    /**
     * Shows a check or a dash, runs the flip, saves and redraws settings so the mark updates.
     */
    void toggle(String name,boolean value,Runnable action){item(name,value?"\u2713":"\u2014",()->{action.run();save();showSettings();});}

    /**
     * The preview draws tiles 2, 4, 8 and 16 (2<<i) in the selected colours. Locked themes can be
     * selected and previewed, but Apply returns without change for them unless pro; Cancel drops
     * the selection, because only Apply writes state.theme.
     */
    void showThemes(){startPage("Themes");section("Preview");LinearLayout preview=row();preview.setPadding(dp(10),dp(10),dp(10),dp(10));preview.setBackground(shape(boards[selectedTheme],12));for(int i=0;i<4;i++){TextView tile=text(""+(2<<i),20,true);tile.setTextColor(backgrounds[selectedTheme]);tile.setGravity(Gravity.CENTER);tile.setBackground(shape(accents[selectedTheme],8));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(48),1);params.setMargins(dp(3),0,dp(3),0);preview.addView(tile,params);}add(content,preview,-1,-2);for(int i=0;i<themes.length;i++){int theme=i;item(themes[i],(i>=3&&!billing.pro?"\ud83d\udd12 ":"")+(i==selectedTheme?"\u2713":""),()->{selectedTheme=theme;showThemes();});}add(content,button("Apply",()->{if(selectedTheme>=3&&!billing.pro)return;state.theme=selectedTheme;save();open("settings");},true),-1,-2);}

    /**
     * Shows one of three states: pro already unlocked, a Buy button when a price is known, or
     * "Product unavailable" with Retry.
     */
    void showPro(){startPage("Pro");section("2048 Pro");add(content,text("Remove ads, unlock premium themes and enjoy unlimited undo in classic and extended games.",16,false),-1,-2);space(content,20);if(billing.pro)add(content,text("Pro unlocked",16,true),-1,-2);else if(billing.price!=null)add(content,button(tr("Buy")+" \u00b7 "+billing.price,()->billing.queryProduct(true),true),-1,-2);else{add(content,text("Product unavailable",16,true),-1,-2);add(content,button("Retry",()->billing.queryProduct(false),false),-1,-2);}space(content,12);add(content,button("Restore purchases",()->billing.refresh(true),false),-1,-2);space(content,12);add(content,button("Review access",this::showReviewAccess,false),-1,-2);}
    /**
     * Passes the typed code to billing and reports whether it was accepted; a masked single-line
     * field is used.
     */
    void showReviewAccess(){EditText input=new EditText(this);input.setSingleLine(true);input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);new AlertDialog.Builder(this).setTitle(tr("Review access")).setMessage(tr("For app reviewers. Access lasts until the app is closed.")).setView(input).setNegativeButton(tr("Cancel"),null).setPositiveButton(tr("Continue"),(d,w)->{if(billing.enableReviewAccess(input.getText().toString()))message("Review access","Pro review access enabled for this session.");else message("Review access","Invalid review access code.");}).show();}


    /**
     * The tab lives in statsTab for the life of the activity and is not saved. Record keys have
     * the form "mode:target:assisted", such as "0:2048:false". Timed modes use target 0 and a
     * single "Best" row, and missing keys show 0.
     */
    void showStats() {
        startPage("Statistics & achievements");
        LinearLayout tabs = row();
        tabs.addView(button("Statistics", () -> { statsTab = 0; showStats(); }, true), new LinearLayout.LayoutParams(0, -2, 1));
        tabs.addView(button("Achievements", () -> { statsTab = 1; showStats(); }, true), new LinearLayout.LayoutParams(0, -2, 1));
        add(content, tabs, -1, -2);
        if (statsTab == 1) {
            for (int i = 0; i < GameState.ACHIEVEMENT_TITLES.length; i++) {
                if (i == 0) section("Tiles"); if (i == 6) section("Score"); if (i == 10) section("Journey"); if (i == 14) section("Modes");
                final int achievement = i;
                item(GameState.ACHIEVEMENT_TITLES[i], state.achievements.contains(i) ? "\u2605" : "\ud83d\udd12", () -> new AlertDialog.Builder(this)
                        .setTitle(tr(GameState.ACHIEVEMENT_TITLES[achievement]))
                        .setMessage(tr(GameState.ACHIEVEMENT_DESCRIPTIONS[achievement]) + "\n\n" + tr(state.achievements.contains(achievement) ? "Unlocked" : "Locked"))
                        .setPositiveButton("OK", null).show());
            }
            return;
        }
        section("Overview");
        item("Completed games", "" + state.completed, null);
        item("Total score", "" + state.totalScore, null);
        item("Moves", "" + state.totalMoves, null);
        item("Merges", "" + state.totalMerges, null);
        item("Largest tile", "" + state.historicalMax, null);
        item("Achievements", state.achievements.size() + "/" + GameState.ACHIEVEMENT_TITLES.length, null);
        for (int mode = 0; mode < GameState.MODE_NAMES.length; mode++) {
            section(GameState.MODE_NAMES[mode]);
            item("Completed games", "" + state.modeCompleted[mode], null);
            item("Largest tile", "" + state.modeMax[mode], null);
            for (int target : GameState.DURATIONS[mode] == 0 ? GameState.TARGETS : new int[]{0}) {
                for (int assisted = 0; assisted < (target == 0 ? 1 : 2); assisted++) {
                    String key = mode + ":" + target + ":" + (assisted == 1);
                    item(target == 0 ? "Best" : target + " \u00b7 " + tr(assisted == 1 ? "Assisted" : "Standard"),
                            "" + state.records.getOrDefault(key, 0L), null);
                }
            }
        }
    }
    /**
     * A new MediaPlayer is made for each merge and released when playback completes; a missing or
     * unreadable asset is ignored silently.
     */
    void playMerge(){if(state.sound)try{AssetFileDescriptor file=getAssets().openFd("merge.wav");MediaPlayer player=new MediaPlayer();player.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());file.close();player.setOnCompletionListener(MediaPlayer::release);player.prepare();player.start();}catch(IOException ignored){}}

    /**
     * The loop saves and rebuilds only when the shown whole second changes or the game stops
     * playing. From 10.3 s to 10.05 s both round up to 11, so nothing happens; at 9.8 s it
     * redraws. A running animation skips the rebuild. Outside timed play lastTick just advances,
     * so idle time is never charged later.
     */
    Runnable clock=new Runnable(){public void run(){if(foreground&&page.equals("game")&&GameState.DURATIONS[state.mode]>0&&state.game().status.equals("playing")){int before=(int)Math.ceil(state.game().remaining);updateClock();if(before!=(int)Math.ceil(state.game().remaining)||!state.game().status.equals("playing")){save();if(currentBoard==null||currentBoard.animator==null)showGame();}}else lastTick=SystemClock.elapsedRealtime();handler.postDelayed(this,250);}};

    /**
     * Charges real time since lastTick in seconds (250 ms gives 0.25) only while in the foreground
     * on the game page. Any achievement the tick unlocks is queued as a notice.
     */
    void updateClock(){long now=SystemClock.elapsedRealtime();if(foreground&&page.equals("game")&&lastTick!=0){HashSet<Integer> previous=new HashSet<Integer>(state.achievements);state.tick((now-lastTick)/1000.0);showAchievementNotice(previous);}lastTick=now;}
    /**
     * The first touch of any gesture anywhere in the activity also closes the ads cold window.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){if(event.getAction()==MotionEvent.ACTION_DOWN&&ads!=null)ads.closeColdWindow();return super.dispatchTouchEvent(event);}

    class BoardView extends View{
        /**
         * motion is non-null only during the slide. queued holds at most one pending command, and
         * a later swipe overwrites it. highlighted and highlightScale drive the merge pulse.
         */
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);ValueAnimator animator;BoardMotion motion;float progress,downX,downY,highlightScale=1;Integer queued;Set<Integer> highlighted=Collections.emptySet();
        /**
         * Forces a square view by using the width for the height as well.
         */
        BoardView(Context c){super(c);setContentDescription(tr("Board")+": "+Arrays.toString(state.game().board));setFocusable(true);}protected void onMeasure(int widthSpec,int heightSpec){int size=MeasureSpec.getSize(widthSpec);setMeasuredDimension(size,size);}
        void rect(Canvas canvas,int color,float x,float y,float w,float h,float r){paint.setColor(color);canvas.drawRoundRect(x,y,x+w,y+h,r,r,paint);}
        /**
         * Tile colours by level: 2 uses level 0, 4 level 1, and so on; 32 and above share the last
         * entry.
         */
        int[] palette={0xFFF2EBE0,0xFFF0D9BA,0xFFEBB887,0xFFE39663,0xFFD47452};
        /**
         * level = 30 − leading zeros, so 2 → 0, 16 → 3 and 2048 → 10, capped at 4 for colour;
         * level 3 and up draw white text. Font size is 42% of the side for up to two digits, then
         * 36%, 30% and 26%, shrunk further if the label exceeds the padded width. Text is centred
         * vertically using ascent and descent.
         */
        void drawTile(Canvas canvas,int value,float x,float y,float s){int level=value==0?0:Math.max(0,30-Integer.numberOfLeadingZeros(value));rect(canvas,value==0?0x57FFFFFF:palette[Math.min(level,4)],x,y,s,s,Math.max(dp(5),s*.10f));if(value>0){String label=""+value;paint.setTypeface(Typeface.create("sans-serif-rounded",Typeface.BOLD));float widthLimit=Math.max(1,s-Math.max(dp(8),s*.16f));float font=label.length()<=2?.42f:label.length()==3?.36f:label.length()==4?.30f:.26f;paint.setTextSize(s*font);float width=paint.measureText(label);if(width>widthLimit)paint.setTextSize(paint.getTextSize()*widthLimit/width);paint.setColor(level>=3?Color.WHITE:0xFF664738);canvas.drawText(label,x+(s-paint.measureText(label))/2,y+s/2-(paint.ascent()+paint.descent())/2,paint);}}
        /**
         * cell = (width − 2·pad − gap·(size−1)) / size; at density 1 a 300 px board of size 4
         * gives (300 − 16 − 18) / 4 = 66.5. During a slide only the moving tiles from the pre-move
         * board are drawn, at interpolated positions; otherwise the current board is drawn with
         * merged cells scaled.
         */
        protected void onDraw(Canvas canvas){super.onDraw(canvas);int width=getWidth();float pad=dp(8),gap=dp(GameState.SIZES[state.mode]>=5?4:6);int size=GameState.SIZES[state.mode];float cell=(width-pad*2-gap*(size-1))/size;rect(canvas,boards[state.theme],0,0,width,width,dp(16));GameState.Game current=state.game();for(int i=0;i<current.board.length;i++){float x=pad+(i%size)*(cell+gap),y=pad+(i/size)*(cell+gap);drawTile(canvas,0,x,y,cell);if(motion==null&&current.board[i]!=0){canvas.save();if(highlighted.contains(i))canvas.scale(highlightScale,highlightScale,x+cell/2,y+cell/2);drawTile(canvas,current.board[i],x,y,cell);canvas.restore();}}if(motion!=null)for(BoardMotion.Tile tile:motion.tiles){float fromX=tile.source%size,fromY=tile.source/size,toX=tile.destination%size,toY=tile.destination/size;drawTile(canvas,tile.value,pad+(fromX+(toX-fromX)*progress)*(cell+gap),pad+(fromY+(toY-fromY)*progress)*(cell+gap),cell);}}
        /**
         * Listeners are removed before cancel, because cancel fires onAnimationEnd, which would
         * otherwise run finishMotion on a page that is going away.
         */
        void cancelMotion(){if(animator!=null){ValueAnimator current=animator;animator=null;current.removeAllListeners();current.cancel();}motion=null;highlighted=Collections.emptySet();highlightScale=1;queued=null;}
        /**
         * The state is updated at once and the animation only replays from the earlier board.
         * Commands are 0 left, 1 right, 2 up, 3 down. A move that leaves the board unchanged is
         * dropped without saving. After the 110 ms slide, merged cells pulse from 1.10 to 1 over
         * 140 ms. The game id check stops a switched game from being redrawn.
         */
        void play(int command){if(animator!=null){queued=command;return;}updateClock();GameState.Game current=state.game();if(!current.status.equals("playing"))return;int[] before=current.board.clone();int merges=current.merges;HashSet<Integer> previous=new HashSet<Integer>(state.achievements);state.move(command);if(Arrays.equals(before,current.board))return;if(current.merges>merges){if(state.haptics)performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);playMerge();}save();showAchievementNotice(previous);if(state.reducedMotion||!ValueAnimator.areAnimatorsEnabled()){showGame();return;}motion=new BoardMotion(before,GameState.SIZES[current.mode],command);progress=0;String id=current.id;animator=ValueAnimator.ofFloat(0,1);animator.setDuration(110);animator.setInterpolator(new DecelerateInterpolator());animator.addUpdateListener(value->{progress=(Float)value.getAnimatedValue();invalidate();});animator.addListener(new AnimatorListenerAdapter(){public void onAnimationEnd(Animator ended){animator=null;Set<Integer> merged=motion.merged;motion=null;if(!isAttachedToWindow()||!foreground||!page.equals("game")||!state.game().id.equals(id))return;if(merged.isEmpty())finishMotion(id);else{highlighted=merged;highlightScale=1.10f;invalidate();animator=ValueAnimator.ofFloat(1.10f,1f);animator.setDuration(140);animator.setInterpolator(new DecelerateInterpolator());animator.addUpdateListener(value->{highlightScale=(Float)value.getAnimatedValue();invalidate();});animator.addListener(new AnimatorListenerAdapter(){public void onAnimationEnd(Animator finished){animator=null;highlighted=Collections.emptySet();finishMotion(id);}});animator.start();}}});animator.start();}
        /**
         * The queued command is taken before the checks, so it is dropped if the page has gone. It
         * is replayed on the new currentBoard made by showGame, not on this now-detached view.
         */
        void finishMotion(String id){Integer next=queued;queued=null;if(!isAttachedToWindow()||!foreground||!page.equals("game")||!state.game().id.equals(id))return;showGame();if(next!=null&&state.game().status.equals("playing"))currentBoard.play(next);}
        // Custom accessibility action ids, one per move direction
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);String[] labels={"Move left","Move right","Move up","Move down"};for(int i=0;i<4;i++)info.addAction(new AccessibilityNodeInfo.AccessibilityAction(2131689472+i,tr(labels[i])));}
        /**
         * Ids from the base up to base + 3 map to play commands in the same order as the labels.
         */
        public boolean performAccessibilityAction(int action,Bundle args){if(action>=2131689472&&action<2131689476){play(action-2131689472);return true;}return super.performAccessibilityAction(action,args);}
        /**
         * Called at the end of each gesture so accessibility services see a click; always reports
         * it handled.
         */
        public boolean performClick(){super.performClick();return true;}
        /**
         * A swipe needs more than 20 dp of travel from down to up, and the dominant axis picks the
         * direction; dx = −50, dy = 10 gives left (0). The parent is told not to intercept during
         * the gesture, so the ScrollView does not take vertical swipes.
         */
        public boolean onTouchEvent(MotionEvent event){if(event.getAction()==MotionEvent.ACTION_DOWN){downX=event.getX();downY=event.getY();getParent().requestDisallowInterceptTouchEvent(true);return true;}if(event.getAction()==MotionEvent.ACTION_UP){float dx=event.getX()-downX,dy=event.getY()-downY;if(Math.max(Math.abs(dx),Math.abs(dy))>dp(20))play(Math.abs(dx)>Math.abs(dy)?(dx>0?1:0):(dy>0?3:2));getParent().requestDisallowInterceptTouchEvent(false);performClick();return true;}if(event.getAction()==MotionEvent.ACTION_CANCEL)getParent().requestDisallowInterceptTouchEvent(false);return true;}
    }

    /**
     * Resets lastTick so time spent away is not charged, reconnects billing and redraws the game
     * page. The null check covers a call before onCreate has built billing.
     */
    protected void onResume(){super.onResume();foreground=true;lastTick=SystemClock.elapsedRealtime();if(billing!=null){billing.connect();if(page.equals("game"))showGame();}}
    /**
     * updateClock must run before foreground is cleared, because it only charges time while in the
     * foreground. Any animation is cancelled so its end handler cannot rebuild the page, then the
     * game is paused and saved.
     */
    protected void onPause(){updateClock();foreground=false;if(currentBoard!=null)currentBoard.cancelMotion();state.pause();save();super.onPause();}
    /**
     * Stops the clock loop, which would otherwise keep reposting itself, and closes billing.
     */
    protected void onDestroy(){handler.removeCallbacks(clock);if(billing!=null)billing.close();super.onDestroy();}
}
