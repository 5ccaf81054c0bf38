package com.bribevia.starfmlanka;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the items of a playlist. TODO(issue 3): playback through MediaPlayer.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static final String ACTION_START = "com.example.starfmlanka.audio.action.START";
    public static final String ACTION_PLAY = "com.example.starfmlanka.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.example.starfmlanka.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.example.starfmlanka.audio.action.STOP";
    public static final String ACTION_NEXT = "com.example.starfmlanka.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.example.starfmlanka.audio.action.PREVIOUS";

    int playerType;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    String getPlayAction() { return ACTION_PLAY; }
    String getPauseAction() { return ACTION_PAUSE; }
    String getStopAction() { return ACTION_STOP; }
    String getNextAction() { return ACTION_NEXT; }
    String getPreviousAction() { return ACTION_PREVIOUS; }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    PlaybackState getState() { return state; }
    boolean isPlaying() { return state == PlaybackState.Playing; }
    boolean isPaused() { return state == PlaybackState.Paused; }
    boolean isStopped() { return state == PlaybackState.Stopped; }
    boolean isStreaming() { return false; }
    boolean hasActiveTrack() { return false; }
    String getNowPlayingText() { return ""; }
    AudioItem getCurrentItem() { return null; }
    int getPosition() { return -1; }
    Playlist.PlaybackOrder getPlaybackOrder() { return Playlist.PlaybackOrder.SEQUENTIAL; }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    void stopPlayback() { }
    void setRemotePlayback(boolean remote) { }
}
