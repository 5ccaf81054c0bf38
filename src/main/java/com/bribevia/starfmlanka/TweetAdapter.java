package com.bribevia.starfmlanka;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows the tweets. TODO(issue 8).
 */
public class TweetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<Tweet> tweets;

    public TweetAdapter(Context context, List<Tweet> tweets) {
        this.tweets = tweets;
    }

    public Tweet getTweet(int position) {
        return tweets.get(position);
    }

    public void followUser(Context context, int position, int n) {
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
