/*
 * Supplies the sofa grid view with one cell per sofa group in a chosen layout, using groups read
 * from the BLE manager once in the constructor. For each index it builds the view that matches the
 * group's type and marks each seat as locked, connected or disconnected. It also unpacks the
 * group's coordinate byte for that layout into x (bits 0–2), y (bits 3–5) and orientation (bits
 * 6–7). Selection queries go to the manager only when the adapter was built with selection
 * enabled; otherwise they return -1.
 */
package com.solvimex.seating.smartcomfort.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.Views.LoveSeatView;
import com.solvimex.seating.smartcomfort.Views.SingleSofaView;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridAdapter;
import com.solvimex.seating.smartcomfort.Views.SofaView;
import com.solvimex.seating.smartcomfort.Views.ThresofaNoMidView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 我的沙发Adapter
 */

public class MySofaGridAdapter extends SofaLayoutGridAdapter {
    /**
     * Both referents are read with get() and used directly in every method that needs them, so the
     * manager and context must stay alive for as long as the grid queries this adapter.
     */
    private final WeakReference<SofaBleManager> blemanager;
    private final WeakReference<Context> mContext;
    /**
     * One index chooses both which group list is fetched and which of each group's per-layout
     * coordinates is decoded.
     */
    private int layoutIndex;
    /**
     * This list is fetched once in the constructor; the count, view and coordinate methods all
     * index into it.
     */
    private List<SofaGroupModel> sofaGroupList;
    /**
     * When false, getSelectPosition and getSelectSofa report -1 and the manager's selection is not
     * returned.
     */
    private boolean mNeedSelect = false;

    public MySofaGridAdapter(@NonNull SofaBleManager manager, Context context, int layoutIndex, boolean mNeedSelect) {
        super();
        this.blemanager = new WeakReference<>(manager);
        this.mContext = new WeakReference<>(context);
        this.layoutIndex = layoutIndex;
        // Must come after blemanager is assigned, since it reads the manager through that weak
        // reference.
        sofaGroupList = blemanager.get().getSofaCoordinateGroup(this.layoutIndex);
        this.mNeedSelect = mNeedSelect;
    }


    @Override
    public int getSofaCount() {
        return sofaGroupList.size();
    }

    @Override
    public SofaView getSofa(int i) {
        SofaGroupModel sofaIns = sofaGroupList.get(i);
        SofaView sofaView;

        // The group type decides both the view class and which seat slots get a state.
        switch (sofaIns.getSofaType()) {
            case SofaGroupModel.SOFA_TYPE_SINGLE:
                sofaView = new SingleSofaView(mContext.get());
                sofaView.setSofaState(0, sofaIns.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                // This runs after the lock state is set, so a disconnected device always shows
                // as disconnected, even when locked.
                if (!sofaIns.isConnected()) {
                    Log.d("dsadasd","设备未连接");
                    sofaView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                }
                break;
            case SofaGroupModel.SOFA_TYPE_LOVESEAT:
                sofaView = new LoveSeatView(mContext.get());
                // A loveseat has two seats, and slots 0 and 1 each get their own lock state.
                sofaView.setSofaState(0, sofaIns.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                sofaView.setSofaState(1, sofaIns.getSofa(1).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                if (!sofaIns.isConnected()) {
                    Log.d("dsadasd","设备未连接");
                    sofaView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                    sofaView.setSofaState(1, SofaView.SOFA_STATE_DISCONNECTED);
                }
                break;
            case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID:
                sofaView = new ThresofaNoMidView(mContext.get());
                // Only seats 0 and 2 get a state, so slot 1 of this view keeps whatever default
                // the view sets.
                sofaView.setSofaState(0, sofaIns.getSofa(0).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                sofaView.setSofaState(2, sofaIns.getSofa(2).isLocked() ? SofaView.SOFA_STATE_LOCKED : SofaView.SOFA_STATE_CONNECTED);
                if (!sofaIns.isConnected()) {
                    Log.d("dsadasd","设备未连接");
                    sofaView.setSofaState(0, SofaView.SOFA_STATE_DISCONNECTED);
                    sofaView.setSofaState(2, SofaView.SOFA_STATE_DISCONNECTED);
                }
                break;
            default:
                // Unknown types fall back to a single-seat view with no seat state applied.
                sofaView = new SingleSofaView(mContext.get());
        }
        return sofaView;
    }

    @Override
    public int getSofaYAsix(int i) {
        int coordinate = sofaGroupList.get(i).getCoordinate(layoutIndex);
        // Coordinate 0x5A (0101 1010) masks to 0x18, which shifts right by 3 to give y = 3.
        return (coordinate & 0x38) >> 3;
    }

    @Override
    public int getOrientation(int i) {
        int coordinate = sofaGroupList.get(i).getCoordinate(layoutIndex);
        // For 0x5A, the top two bits 01 give orientation 1.
        return (coordinate & 0xC0) >> 6;
    }

    @Override
    public int getSofaXAsix(int i) {
        int coordinate = sofaGroupList.get(i).getCoordinate(layoutIndex);
        // For 0x5A, the low three bits 010 give x = 2.
        return coordinate & 0x07;

    }

    @Override
    public int getSelectPosition() {
        if (mNeedSelect) {
            return blemanager.get().getSelectPosition();
        } else {
            return -1;
        }

    }

    @Override
    public int getSelectSofa() {
        // The log line queries the manager even when selection is disabled.
        Log.d("23232","选中的沙发" + blemanager.get().getSelectSofaIndexInCoordinateGroup(layoutIndex));
        if (mNeedSelect) {
            return blemanager.get().getSelectSofaIndexInCoordinateGroup(layoutIndex);
        } else {
            return -1;
        }
    }


}
