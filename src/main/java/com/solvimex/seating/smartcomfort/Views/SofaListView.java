/*
 * A titled panel wrapping a vertical RecyclerView with a refresh button and a bottom button. Both
 * buttons report to one OnSofaListListener by index, 0 for refresh and 1 for the bottom button.
 * The list contents come from whatever adapter the caller passes to setAdapter.
 */
package com.solvimex.seating.smartcomfort.Views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvimex.seating.smartcomfort.R;

public class SofaListView extends RelativeLayout {

    private TextView titleView;

    private RecyclerView listView;
    private ImageButton refreshBtn;
    private Button bottomBtn;

    private OnSofaListListener listListener;

    public SofaListView(Context context) {
        this(context, null);
    }

    public SofaListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.sofalist_view, this, true);

        listView = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        refreshBtn = findViewById(R.id.refreshButton);
        refreshBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before a listener is set are ignored.
                if (listListener != null) {
                    listListener.onButtonClick(0);
                }
            }
        });

        bottomBtn = findViewById(R.id.bottomButton);
        bottomBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listListener != null) {
                    listListener.onButtonClick(1);
                }
            }
        });

        titleView = findViewById(R.id.titleTextView);

    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The adapter goes straight to the RecyclerView, which already has its vertical layout
        // manager from the constructor.
        listView.setAdapter(adapter);
    }

    public void setListListener(OnSofaListListener listener) {
        // listener must not be null, since equals is called on it; an equal listener leaves the
        // current one in place.
        if (!listener.equals(listListener)) {
            listListener = listener;
        }
    }

    public interface OnSofaListListener {
        //0 refresh 1 bottom
        void onButtonClick(int index);
    }
}
