package com.bribevia.starfmlanka;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the tweets one row each: the author's name, "@" and screen name, and the text. A long
 * press offers Share and Follow as context-menu items whose group id is the row's position.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.ViewHolder> {
    private final Context context;
    public final List<Tweet> tweets;

    public TweetAdapter(Context context, List<Tweet> tweets) {
        this.context = context;
        this.tweets = tweets;
    }

    public Tweet getTweet(int position) {
        return tweets.get(position);
    }

    /**
     * Opens the follow page of the tweet's author in the browser. n is an opaque option of the
     * caller's and is not read.
     */
    public void followUser(Context context, int position, int n) {
        if (position < 0 || position >= tweets.size()) return;
        IntentUtils.openInBrowser(context, "https://twitter.com/intent/follow?screen_name=" + getTweet(position).getScreenName());
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.tweet_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Tweet tweet = tweets.get(position);
        holder.userName.setText(tweet.getUserName());
        holder.screenName.setText("@" + tweet.getScreenName());
        holder.text.setText(tweet.getText());
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView userName;
        final TextView screenName;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            screenName = (TextView) itemView.findViewById(R.id.screen_name);
            text = (TextView) itemView.findViewById(R.id.tweet_text);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menu.add(position, R.id.share, 0, R.string.share);
            menu.add(position, R.id.follow_user, 1, R.string.follow_user);
        }
    }
}
