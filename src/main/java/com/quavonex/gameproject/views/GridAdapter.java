/*
 * Shows a list of DataBean items as text cells in a RecyclerView, with each cell's text from
 * getSubject and its selected state from isSelectState. Taps on a cell go to one shared click
 * listener, with the item's position stored as the view's tag so the listener can tell which item
 * was hit.
 */
package com.quavonex.gameproject.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.gameproject.R;
import com.quavonex.gameproject.bean.DataBean;

import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.MyViewHolder> {

    /**
     * Kept as given, not copied; a null list shows no items.
     */
    private List<DataBean> items;

    private Context context;
    private LayoutInflater inflater;

    private View.OnClickListener itemClickListener;

    public GridAdapter (List<DataBean> listDatas, Context context) {
        items = listDatas;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        DataBean bean = items.get(position);
        holder.textView.setText(bean.getSubject());
        holder.textView.setSelected(bean.isSelectState());
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives
                // taps; with none set, taps do nothing.
                if (itemClickListener == null) return;
                // The tag is the position captured at bind time, which the listener reads back
                // from v.
                v.setTag(position);
                itemClickListener.onClick(v);
            }
        });
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself; parent is
        // still passed so the layout's params apply.
        View itemView = inflater.inflate(R.layout.grid_item_view, parent, false);
        return new MyViewHolder(itemView);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvItem);
        }
    }

    public void setItemClickListener (View.OnClickListener listener ) {
        itemClickListener = listener;
    }


}
