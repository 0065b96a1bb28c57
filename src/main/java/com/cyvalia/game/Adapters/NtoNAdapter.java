/*
 * Shows number and amount pairs, each with a delete icon. A tap on the icon removes that entry
 * from the list, updates the rows, and saves the whole remaining list as JSON under "ntonitems"
 * through MainActivity.putShared.
 */
package com.cyvalia.game.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.cyvalia.game.Activities.MainActivity;
import com.cyvalia.game.Models.NtoNModel;
import com.cyvalia.game.R;

import java.util.List;

public class NtoNAdapter extends RecyclerView.Adapter<NtoNAdapter.MyViewHolder> {

    Context context;
    Gson gson = new Gson();

    /**
     * This is the caller's list, not a copy, so removals here change it for the caller too.
     */
    List<NtoNModel> items;

    public NtoNAdapter(List<NtoNModel> items, Context context) {
        this.items = items;
        this.context = context;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.nton_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.cnt1.setText(items.get(position).getNumber());
        holder.cnt2.setText(items.get(position).getAmount());

        holder.l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The removal uses the row's position at tap time, so a second quick tap on a row
                // already removed (NO_POSITION) is ignored and later rows need not be rebound first.
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) return;
                items.remove(current);

                notifyItemRemoved(current);
                // Rebinds the rows from the removed spot onward so they show their new positions.
                notifyItemRangeChanged(current, items.size());

                // The stored JSON is rewritten after every removal so it matches the rows shown;
                // an empty list is saved as [].
                MainActivity.putShared("ntonitems", gson.toJson(items));

            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each position is its own view type, so a holder is reused only for the position it was made
     * for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView cnt1, cnt2;
        ImageView l3;

        public MyViewHolder(View itemView) {
            super(itemView);

            cnt1 = itemView.findViewById(R.id.cnt1);
            cnt2 = itemView.findViewById(R.id.cnt2);

            l3 = itemView.findViewById(R.id.l3);


        }
    }
}
