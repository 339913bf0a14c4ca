/*
 * Shows one indicator image per entry of a list of flags. A true entry gets the selected-dot layer
 * drawable, with its dotItem layer filled with the colour string HomeActivity.tabColors holds for
 * HomeActivity.currentPage. A false entry gets the default dot. Each bind also attaches a click
 * listener that hands the row's root view to the listener.
 */
package com.obmetra.news.tech.elements;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;

import java.util.List;

/**
 * Adapter showing page indicator dots; a selected dot is tinted with the current tab colour
 * and clicks are passed to the {@link DotsFragment.OnDotsInteractionListener}.
 */
public class DotsAdapter extends RecyclerView.Adapter<DotsAdapter.DotViewHolder> {

    /**
     * The caller's list is kept by reference, so the caller's changes appear once the adapter is
     * notified; true marks the selected dot.
     */
    private final List<Boolean> dots;
    private final DotsFragment.OnDotsInteractionListener listener;

    public DotsAdapter(List<Boolean> items, DotsFragment.OnDotsInteractionListener listener) {
        dots = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder( final DotViewHolder holder, int position) {
        // Unboxing a null entry would throw here, so every entry must be true or false.
        Boolean dot = dots.get(position);
        if (dot) {
            // Any failure in this block is swallowed and the image is left unchanged, such as a
            // layer that is not a GradientDrawable or a colour string that Color.parseColor
            // rejects.
            try {
                //Get default drawable
                LayerDrawable drawable =(LayerDrawable) holder.rootView.getResources().getDrawable(R.drawable.selected_dot);
                //Get shape type item
                GradientDrawable shape =  (GradientDrawable)drawable.findDrawableByLayerId(R.id.dotItem);
                //Set your filling color here
                shape.setColor(Color.parseColor(HomeActivity.tabColors.get(HomeActivity.currentPage)));
                holder.dotImage.setImageDrawable(drawable);
            } catch (Exception ignore){
            }
        } else {
            // A recycled holder may still show the selected dot.
            holder.dotImage.setImageResource(R.drawable.default_dot);
        }


        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener gets the row's root view, not an adapter position, so any
                    // position it needs has to come from the view.
                    listener.onDotSelected(holder.rootView);
                }
            }
        });
    }

    @Override
    public DotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_dot_item, parent, false);
        return new DotViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return dots.size();
    }

    public class DotViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public ImageView dotImage;

        public DotViewHolder(View view) {
            super(view);
            rootView = view;
            dotImage = (ImageView) view.findViewById(R.id.tabDot);
        }
    }
}
