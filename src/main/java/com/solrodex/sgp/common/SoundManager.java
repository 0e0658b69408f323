/*
 * Plays BGM and sound effects with MediaPlayer, keeping one list of entries per kind. A request
 * creates a SoundEntry, queues it and starts a per-entry worker thread that walks a small state
 * machine: wait for readiness and a start request, start playback, or fade out and stop. A stopped
 * entry releases its player and posts its type to a Handler, whose playNext prunes finished
 * entries and starts the next head. BGM plays one track at a time, a new track fading out the
 * current one; ad pauses release BGM players and resumeBgm recreates them.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * BGM/SEの再生を管理する
 */
public class SoundManager {

    private static final String TAG = SoundManager.class.getSimpleName();

    private final int maxPlayers = 4;

    // フェードアウト時のステップアップ値 : 数値が大きいと高速でフェードアウトする
    private final float fadeStep = 0.1f;

    // サウンド再生停止中／再生中のフラグ
    private boolean soundEnabled = false;

    // 親のアクティビティ
    private SgpBaseActivity activity = null;

    // サウンドエントリのリスト
    private List<SoundEntry> bgmList = null;
    /**
     * bgmList serves type 1 and seList type 2. These type numbers are also the Handler message
     * what values that select a list in playNext.
     */
    private List<SoundEntry> seList = null;

    // 当クラスへのメッセージを受信するためのハンドラ(サウンド再生の遅延実行用)
    private final Handler handler = new SoundHandler(this);

    /**
     * Static nested Handler built with the no-argument constructor, so its messages run on the
     * looper of the thread that constructs the SoundManager.
     */
    private static class SoundHandler extends Handler {

        SoundManager soundManager = null;

        public SoundHandler(SoundManager soundManager) {
            this.soundManager = soundManager;
        }

        public void handleMessage(Message msg) {
            this.soundManager.playNext(msg.what);
        }
    }

    /**
     * state and pendingStart are volatile because the worker thread polls them while callers on
     * other threads change them. state starts at -1 and stays there until the prepared callback
     * moves it to 0.
     */
    public class SoundEntry {

        int type =  0;    // 種類:BGM/SE(music/se)

        // 再生に使うリソース名
        String resourceName = null;

        // MediaPlayer本体
        MediaPlayer player = null;

        // 現在の音量 (1.0f 〜 0.0f)
        float volume = 1f;

        // サウンドエントリの状態 (0:準備完了, 1:再生準備中(0に巻き戻し→再生), 2:再生中, 3:フェードアウト中, 9:再生終了)
        volatile int state = -1;

        // 再生開始スケジューリング
        volatile boolean pendingStart = false;

        // 再生実行中
        private boolean playing = false;

        // ループ再生指定フラグ
        boolean looping = false;

        // 一時停止時の停止位置
        int pausePosition = 0;

        // 一時停止指定フラグ
        boolean paused = false;

        /**
         * コンストラクタ
         */
        public SoundEntry(int type, String resourceName, boolean looping) {
            this.type = type;
            this.resourceName = resourceName;
            this.looping = looping;
            // The player is created here at once, so a null player right after construction tells
            // playSound the resource was missing or could not be loaded.
            this.prepare();
        }

        /**
         * 再生終了通知
         */
        private void notifyFinished() {
            // Releasing sets state to 9 before the message is sent, so playNext will prune this
            // entry.
            releasePlayer(this);
            // type には再生対象のリスト情報を渡す(MSG_ID = 1:bgm, 2:se)
            handler.sendEmptyMessage(type);
        }

        /**
         * 再生開始リクエスト
         */
        public void requestStart() {
            // Ignored once playback has begun (state 1 or higher), so a repeated request cannot
            // restart a playing entry.
            if (this.state <= 0)
                this.pendingStart = true;
        }

        /**
         * フェードアウト開始
         */
        public void fadeOut() {
            this.state = 3;
            // If a worker thread is already running, it picks up state 3 on its next pass;
            // otherwise a new one is started to run the fade.
            this.startPlaybackThread();
        }

        /**
         * 再生停止(フェード処理無)
         */
        public void stop() {
            this.state = 9;
            this.startPlaybackThread();
        }

        /**
         * 準備
         */
        public void prepare() {

            // Resolves the name as a raw resource; an unknown name gives 0 and leaves player null.
            SgpResource res = new SgpResource(activity);
            int resourceId = res.getResourceId(resourceName, "raw");

            if (resourceId > 0) {

                this.player = MediaPlayer.create(activity, resourceId);
                if (this.player == null) {
                    String logstr = String.format("MyPlayer is null / resourceId : %d", resourceId);
                    Logger.logErrorWithStack(TAG, logstr);
                } else {

                    this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    this.player.setLooping(this.looping);

                    this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(android.media.MediaPlayer mp) {
                            // ロード完了の場合のみ、準備完了状態に遷移
                            if (state <= 0) {
                                // Only an entry still at -1 or 0 becomes ready, so a late callback
                                // cannot pull a fading or playing entry back to 0.
                                volume = 0f;
                                state = 0;
                            }
                        }
                    });
                }
            }
        }

        public void start() {
            this.startPlaybackThread();
        }

        public void startPlaybackThread() {

            // The playing flag limits each entry to one worker thread at a time; it is reset when
            // that thread's loop ends.
            if (this.playing)
                return;
            this.playing = true;

            new Thread() {

                private boolean done = false;

                @Override
                public void run() {

                    // Polls state without sleeping except while fading. The loop ends only after
                    // starting playback (state 1) or finishing the stop (state 9).
                    while (!done) {

                        switch (state) {

                            case 0:         // MediaPlayer 準備中

                                if (pendingStart) {
                                    pendingStart = false;
                                    state = 1;  // 再生準備中に遷移
                                }
                                break;

                            case 1:        // 再生開始

                                state = 2;
                                volume = 1.0f;
                                try {
                                    player.setVolume(volume, volume);
                                    player.seekTo(0);
                                    player.start();
                                } catch (Exception e) {
                                    // The player was released (an ad pause) before it started:
                                    // resumeBgm starts it again.
                                    paused = true;
                                }
                                // The thread exits once playback begins; a later fadeOut or stop
                                // starts a new one.
                                done = true;    // subThread終了
                                break;

                            case 3:    // PlayerのVolumeを少しずつ下げる

                                // Example: from 1.0 the volume drops by 0.1 every 4 ms, so a fade
                                // takes about ten steps, roughly 40 ms, before reaching state 9.
                                volume -= fadeStep;
                                if (volume > 0.0f) {
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch (NullPointerException npe) {
                                        // A player that has already been released and set to null
                                        // ends the fade at once by jumping to the stop state.
                                        state = 9;
                                    } catch (Exception e) {
                                    }
                                    try {
                                        Thread.sleep(4);   // 数msec待機
                                    } catch (InterruptedException ie) {
                                        // ignore
                                    }
                                } else {
                                    volume = 0.0f;
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch (Exception e) {
                                    }
                                    state = 9;  // 停止状態へ
                                }
                                break;

                            case 9:        // MediaPlayer 停止処理
                                // Releases the player and posts the entry's type so playNext can
                                // start the next queued sound.
                                notifyFinished();
                                done = true;
                                break;

                            default:
                                // do nothing
                        }
                    }
                    playing = false;
                }
            }.start();
        }
    }

    /**
     * コンストラクタ
     */
    public SoundManager(SgpBaseActivity activity) {

        this.activity = activity;

        this.soundEnabled = loadSoundSetting(activity);

        // サウンドエントリを保持するリスト
        this.bgmList = new ArrayList<>();       // BGM用
        this.seList = new ArrayList<>();        // SE用
    }

    private synchronized void playNext(int listType) {

        List<SoundEntry> list = null;
        switch (listType) {

            case 1:
                list = this.bgmList;
                break;

            case 2:
                list = this.seList;
                break;
        }

        if (list != null) {

            int count = list.size();

            // インデックスの後方から終了確認
            for (int i = count - 1; i >= 0; i--) {

                // Iterating backwards keeps indices valid while removing every entry in state 9.
                // For example, with states [9, 0], index 1 is kept, index 0 is removed, and the
                // former second entry becomes the head.
                if (list.get(i).state == 9)
                    list.remove(i);
            }

            if (list.size() > 0) {
                // SE heads are requested unconditionally. A BGM head starts only while the
                // activity is in the foreground; otherwise it is marked paused for resumeBgm to
                // pick up.
                if (listType == 2) {
                    list.get(0).requestStart();
                } else {

                    if (this.activity.mApplication.isActivityForeground())
                        list.get(0).requestStart();
                    else
                        list.get(0).paused = true;
                }
            }
        }
    }

    private void pauseBgm() {
        releasePlayers(this.bgmList);
    }

    private void releasePlayers(List<SoundEntry> list) {
        if (list != null) {

            // 先頭要素を一時停止に変更
            if (list.size() > 0) {

                // Only the head can be playing. Its position is recorded and it is flagged paused,
                // and so is a head that has not started yet (state below 2), so resumePaused knows
                // to restart it.
                if (list.get(0).player != null) {
                    try {
                        if (list.get(0).player.isPlaying()) {
                            list.get(0).player.stop();
                            list.get(0).pausePosition = list.get(0).player.getCurrentPosition();
                            list.get(0).paused = true;
                        } else if (list.get(0).state < 2) {
                            // Not started yet: resumeBgm starts it once the pause ends.
                            list.get(0).paused = true;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "pauseSound Exception");
                    }
                }
            }

            // プレイヤーの破棄
            for (SoundEntry entry : list) {
                // Every entry loses its player, including queued ones; resumePaused recreates them
                // all with prepare().
                if (entry.player != null){
                    entry.player.reset();
                    entry.player.release();
                    entry.player = null;
                }
            }
        }
    }

    /**
     * サウンド再生要求
     */
    private void playSound(int type, String resourceName, boolean looping) {

        // Requests are dropped outright while sound is disabled; nothing is queued for later.
        if (!this.soundEnabled)
            return;

        // エントリのリストを選択
        List<SoundEntry> list = null;
        String typeString = null;
        switch (type) {
            case 1:
                list = this.bgmList;
                typeString = "BGM";

                // 同じ曲が再生中ならスルー
                for (SoundEntry entry : list){
                    // Any entry with the same name, whether playing, queued or still fading out,
                    // causes the request to be ignored.
                    if ( entry.resourceName.compareTo(resourceName) == 0 ){
                        Logger.debug(TAG,"再生中のBGMのリクエストが来た場合は無視する");
                        return;
                    }
                }

                // 最新のBGMで上書き
                if (list.size() > 0) {
                    // Only the head is faded. The new entry is appended behind it and waits until
                    // the fade finishes and playNext promotes it.
                    list.get(0).fadeOut();      // 一曲挿し替え式
                }
                break;

            case 2:
                list = this.seList;
                typeString = "SE";
                break;

            default:
                // no action
        }

        // サウンドエントリを生成
        SoundEntry entry = new SoundEntry(type, resourceName, looping);

        // Player が生成出来ないリソースつきリクエスト
        if (entry.player == null) {
            // An entry without a player is logged and never added, so it takes no list slot.
            String message = String.format("サウンドリソース %s が見つかりません。(%s)", resourceName, typeString);
            Logger.error(TAG, message);
            return;
        }

        // 再生実行
        switch (type) {

            case 1:
                // A BGM starts immediately only when nothing else is queued; otherwise playNext
                // requests it after the entries ahead of it finish.
                if (list.size() == 0) {
                    entry.requestStart();    // すぐに始動
                }
                break;

            case 2:
                entry.requestStart();    // 同時再生
                break;

            default:
                // no action
        }

        // エントリをリストに追加
        if (list != null)
            list.add(entry);

        // gainやfadeOutのスレッド始動
        if (type == 2) {
            // The worker thread starts even before the prepared callback, since it polls until
            // state 0. A BGM added while in the background gets no thread and is left paused for
            // resumeBgm.
            entry.start();
        } else {

            if (this.activity.mApplication.isActivityForeground())
                entry.start();
            else
                entry.paused = true;
        }
    }

    /**
     * Only BGM (type 1) can be resumed; type 2 leaves list null and does nothing.
     */
    private void resumePaused(int type) {

        // サウンド再生停止中の場合
        if (!this.soundEnabled)
            return;

        List<SoundEntry> list = null;

        switch (type) {

            case 1:
                list = this.bgmList;
                break;

            // 一時停止対策のSEは無いので割愛
            case 2:
            default:
                // do nothing
        }

        // Players are recreated for every entry because releasePlayers discarded them; prepare
        // resolves the resource again.
        if (list != null && list.size() > 0) {

            // mPlayer生成
            for (SoundEntry entry : list)
                entry.prepare();

            if (list.get(0).paused && (list.get(0).state == 0 || list.get(0).state == 1 || list.get(0).state == 2) ) {

                list.get(0).paused = false;

                // A head that was already playing (state 2) resumes from the stored position. One
                // that never started gets a start request and a worker thread instead.
                if (list.get(0).state == 2) {
                    list.get(0).player.seekTo(list.get(0).pausePosition);   // 保持しておいたポーズ時のポジションにセット
                    list.get(0).player.start();
                } else {
                    list.get(0).pendingStart = true;
                    list.get(0).start();
                }
            }
        }
    }

    private void clearSounds(int type) {

        // エントリのリストを選択
        List<SoundEntry> list = null;
        switch (type) {

            case 1:
                list = this.bgmList;
                break;

            case 2:
                list = this.seList;
                break;
        }

        if (list != null) {

            int count = list.size();

            // The head fades out while the rest stop at once. The list is cleared right away, so
            // the finish messages that follow find none of these entries to prune or start.
            for (int i = 0; i < count; i++) {
                if (i == 0)
                    list.get(i).fadeOut();
                else
                    list.get(i).stop();
            }

            list.clear();
        }
    }

    /**
     * エントリの削除
     */
    private void releasePlayer(SoundEntry entry) {

        if (entry == null)
            return;

        entry.state = 9;    // 停止済み

        MediaPlayer player = entry.player;
        if (player != null){

            try {
                if (player.isPlaying())
                {
                    player.reset();
                }
            } catch (Exception e) {
            }

            player.setOnCompletionListener(null);
            player.setOnPreparedListener(null);

            try {
                player.reset();
            } catch (Exception e) {
            }

            player.release();
            entry.player = null;
        }
    }

    public void stopAll() {

        this.stopBgm();
        this.stopSe();
    }

    public boolean loadSoundSetting(Context context) {

        boolean soundEnable = false;

        try {
            String soundFlag = SgpUtility.loadData(context, ".sound_off", false);

            // Sound is on unless ".sound_off" holds data; a read error leaves sound off.
            if (TextUtils.isEmpty(soundFlag)) {
                soundEnable = true;
            }
            else {
                soundEnable = false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getSound Exception " + e.getMessage());
        }

        return soundEnable;
    }

    public void pauseBgmForAds() {
        this.pauseBgm();
    }

    /*
        外部から呼び出す用のメソッドは以下に纏めておく
     */

    /**
     * BGM再生スタート
     */
    public void playBgm(String resourceName, boolean looping) {

        this.playSound(1, resourceName, looping);

        // If an ad is showing, the newly queued BGM is paused at once: its player is released and
        // it is flagged for resumeBgm.
        if (activity.getIsAdsShow())
            pauseBgmForAds();
    }

    /**
     * SE再生スタート
     */
    public void playSe(String resourceName) {

        this.playSound(2, resourceName, false);
    }

    /**
     * BGM再生再開
     */
    public void resumeBgm() {

        if (activity.getNowPurchase())
            return;

        this.resumePaused(1);
    }

    /**
     * サウンド設定変更
     */
    public boolean setSoundEnabled(Context context, boolean soundEnabled, boolean saveSound) {
        // Disabling stops both lists immediately. Enabling replays nothing, since requests made
        // while sound was disabled were dropped.
        this.soundEnabled = soundEnabled;
        if (!this.soundEnabled) {
            this.stopSe();
            this.stopBgm();
        }

        if (saveSound) {
            try {
                // The setting is persisted as the presence of ".sound_off": deleting it turns
                // sound on at the next load, and writing "1" turns it off.
                if (soundEnabled) {
                    SgpUtility.deleteDataFile(context,".sound_off", false);
                } else {
                    SgpUtility.saveData(context, ".sound_off", false, "1");
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }

        return soundEnabled;
    }

    /**
     * BGM停止(フェードで…)
     */
    public void stopBgm() {
        this.clearSounds(1);
    }

    /**
     * SE停止(フェードで…)
     */
    public void stopSe() {
        this.clearSounds(2);
    }
}
