/*
 * Turns a list of ApplicationTimerModel sessions into RecyclerView rows. onCreateViewHolder
 * inflates a row layout and keeps its three text views in a ViewHolder, and onBindViewHolder fills
 * those views from the model at that position.
 */
package com.pelbera.easytec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbera.easytec.Model.ApplicationTimerModel;
import com.pelbera.easytec.R;

import java.util.ArrayList;

/**
 * One row a session: app name, package, then date, start and end time and usage time.
 */
public class ApplicationTimerAdapter extends RecyclerView.Adapter<ApplicationTimerAdapter.ViewHolder> {
    private final Context context;
    /**
     * This is the caller's list itself, not a copy, so each bind shows its current contents; the
     * caller must notify the adapter after changing the list.
     */
    private final ArrayList<ApplicationTimerModel> models;

    public ApplicationTimerAdapter(Context context, ArrayList<ApplicationTimerModel> models) {
        this.context = context;
        this.models = models;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so that the layout's size parameters apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_application_timer, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ApplicationTimerModel model = models.get(position);
        holder.appName.setText(model.getAppName());
        holder.packageName.setText(model.getAppPackageName());
        // For example, 05-March-2024, 08:00:00 AM, 08:30:00 AM and time T give "05-March-2024
        // 08:00:00 AM - 08:30:00 AM  T"; string concatenation shows a null field as the text null.
        holder.session.setText(model.getDate() + "  " + model.getStartTime() + " - " + model.getEndTime() + "  " + model.getTime());
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView appName, packageName, session;

        ViewHolder(View itemView) {
            super(itemView);
            appName = itemView.findViewById(R.id.tx_app_name);
            packageName = itemView.findViewById(R.id.tx_package);
            session = itemView.findViewById(R.id.tx_session);
        }
    }
}
