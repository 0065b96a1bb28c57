/*
 * Lists games with their latest results and a button that is enabled only while the game's play
 * window is open. Game state is computed from the device clock against each game's start and end
 * times: 0 open, 1 upcoming, 2 timed out. Except on the last day of the month, the constructor
 * sorts the games by this state; on that day every row is shown timed out and keeps the given
 * order. Pressing PLAY NOW stores the game in shared storage and opens PlayChoice.
 */
package com.cyvalia.game.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.cyvalia.game.Activities.MainActivity;
import com.cyvalia.game.Activities.PlayChoice;
import com.cyvalia.game.Models.GameResultsModel;
import com.cyvalia.game.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GameResultsAdapter extends RecyclerView.Adapter<GameResultsAdapter.MyViewHolder> {
    List<GameResultsModel> games;
    Context context;
    Gson gson = new Gson();
    /**
     * The bar colour is made once per game name and reused on every rebind, so a row's colour
     * stays steady; games with the same name share a colour.
     */
    private final Map<String, String> gameColors = new HashMap<>();

    public GameResultsAdapter(List<GameResultsModel> games, Context context) {
        // The list is copied, so the sort below reorders only this adapter's list and not the
        // caller's.
        this.games = new ArrayList<>(games);
        this.context = context;

        if (!isLastDayOfMonth())
            sortGames();
    }

    /**
     * Open games come first, then upcoming, then timed out. List.sort is stable, so games in the
     * same state keep their input order. The order is fixed here while each bind recomputes the
     * button, so the two can drift apart as the clock moves.
     */
    private void sortGames() {

        games.sort((game1, game2) -> {

            int state1 = getGameState(game1);
            int state2 = getGameState(game2);

            return Integer.compare(state1, state2);
        });
    }

    /**
     * Turns "HH:MM" into an HHMM integer ("09:30" gives 930) and compares it with the current time
     * in the same form. Any parse or null failure gives 1, so a game with bad times sorts as
     * upcoming.
     */
    private int getGameState(GameResultsModel game) {

        try {

            int dbstarttime;
            int dbendtime;
            int curtime;

            String start = game.getPlayStartTime().trim();
            String end = game.getPlayEndTime().trim();

            dbstarttime = Integer.parseInt(start.substring(0,2) + start.substring(3,5));
            dbendtime = Integer.parseInt(end.substring(0,2) + end.substring(3,5));

            String current = new SimpleDateFormat("HHmm", Locale.getDefault())
                    .format(new Date());

            curtime = Integer.parseInt(current);

            // cross midnight logic
            if (dbstarttime > dbendtime) {

                // For a window crossing midnight, such as 2200 to 0200, 2300 and 0100 are open
                // while 1500 is upcoming.
                if (curtime >= dbstarttime || curtime < dbendtime)
                    return 0; // open
                else if (curtime < dbstarttime)
                    return 1; // upcoming
                else
                    return 2; // timeout

            } else {

                // For a same-day window of 0900 to 1700, 0800 is upcoming, 1200 is open, and 1700
                // or later is timed out; the end minute itself counts as closed.
                if (curtime < dbstarttime)
                    return 1;
                else if (curtime < dbendtime)
                    return 0;
                else
                    return 2;
            }

        } catch (Exception e) {
            return 1;
        }
    }

    private boolean isGameOpen(GameResultsModel game) {
        return getGameState(game) == 0;
    }

    /**
     * Uses the device's default calendar and time zone.
     */
    private boolean isLastDayOfMonth() {

        Calendar calendar = Calendar.getInstance();

        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        return today == lastDay;
    }

    /**
     * The colour joins "#", MainActivity.generateRandom(2), MainActivity.twoDigits of the position
     * and another generateRandom(2), and is retried while it equals #000000. The position matters
     * only the first time a name is seen.
     */
    private String getGameColor(GameResultsModel game, int position) {

        String gameName = game.getGamename();

        if (!gameColors.containsKey(gameName)) {

            String hash;

            do{
                hash = "#" + MainActivity.generateRandom(2) + MainActivity.twoDigits(position + "") + MainActivity.generateRandom(2);
            } while (hash.equalsIgnoreCase("#000000"));

            gameColors.put(gameName, hash);
        }

        return gameColors.get(gameName);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gameresults, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        GameResultsModel game = games.get(position);

        holder.name.setText(game.getGamename());
        holder.time.setText(game.getTime());
        holder.result1.setText(game.getResult2());
        holder.result2.setText(game.getResult());

        // Every row returns a distinct view type (its position), so holders are not shared between
        // rows; a row rebound once its game opens clears the timed-out tint.
        if (!isGameOpen(game) || isLastDayOfMonth()) {
            // Upcoming games and all games on the month's last day get the same disabled red TIME
            // OUT button as timed-out ones.
            holder.playnow.setText("TIME OUT");
            holder.playnow.setEnabled(false);
            holder.playnow.setTextColor(Color.WHITE);
            holder.playnow.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
        } else {
            holder.playnow.setText("PLAY NOW");
            holder.playnow.setEnabled(true);
            // A null tint lets the layout's own background show again.
            holder.playnow.setBackgroundTintList(null);
        }

        holder.playnow.setOnClickListener(v -> {

            // The chosen game reaches PlayChoice through shared storage. The cast below needs
            // context to be a MainActivity.
            MainActivity.putShared("gameid", game.getGameid());
            MainActivity.putShared("gamename", game.getGamename());
            MainActivity.putShared("PlayStartTime", game.getPlayStartTime());
            MainActivity.putShared("PlayEndTime", game.getPlayEndTime());

            MainActivity p = (MainActivity) context;
            p.startActivityFade(PlayChoice.class);
        });

        // Open rows get green bars; every other row gets the game's cached colour.
        String color = isGameOpen(game) && !isLastDayOfMonth() ? "#00C853" : getGameColor(game, position);

        holder.itemView.findViewById(R.id.bar1)
                .setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));

        holder.itemView.findViewById(R.id.bar2)
                .setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView name, result1, result2, time, playnow;

        public MyViewHolder(View itemView) {

            super(itemView);

            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            result1 = itemView.findViewById(R.id.result1);
            result2 = itemView.findViewById(R.id.result2);
            playnow = itemView.findViewById(R.id.playnow);
        }
    }
}
