/*
 * Scans for sofas over BLE through the shared mSofaBleManager, lets the user choose which ones to
 * connect, and moves on to LayoutActivity once they are connected and have answered a coordinate
 * query. If a scan ends with one to five results while the list is hidden, it connects to all of
 * them at once. Otherwise the list is shown, and taps toggle entries in needConnectSofas until the
 * connect button is pressed. connectSofa starts the connections, then a check 10 s later compares
 * needConnectSofas, the manager's connected list and needQuerySofa. The connect and operate
 * callbacks registered in onResume keep needQuerySofa current.
 */
package com.solvimex.seating.smartcomfort.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Manager.SofaBleConst;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.R;
import com.solvimex.seating.smartcomfort.Views.SofaListView;
import com.solvimex.seating.smartcomfort.Views.WaveView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

    private boolean isConnectCompleted = false;
    private int needQueryCount = 0;
    /**
     * Sofas that have connected but have not yet answered the coordinate query.
     * Entries are added on connect and removed on that answer, on a failed connect or on a
     * disconnect. An empty list after connecting means every connected sofa answered.
     */
    private List<SofaGroupModel> needQuerySofa = new ArrayList<>();
    /**
     * Bound to the main looper, so connectRunnable runs on the UI thread, where it can show
     * dialogs and start activities.
     */
    private Handler connectHandler = new Handler(Looper.getMainLooper());
    /**
     * Decides the outcome of a connect round with three checks in order. Example: 3 chosen, 3
     * connected and none pending goes to LayoutActivity. 3 chosen with 2 connected shows the
     * warning dialog. 0 connected shows the failure toast.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {

            kProgressHUD.dismiss();
            // Full success needs every chosen sofa connected and none still waiting on its
            // coordinate answer.
            if (needQuerySofa.size() == 0 && mSofaBleManager.getConnectedSofaLists().size() > 0 && mSofaBleManager.getConnectedSofaLists().size() == needConnectSofas.size()) {
                kProgressHUD.dismiss();
                needConnectSofas.clear();
                sofaList.setVisibility(View.INVISIBLE);
                Intent i = new Intent(context, LayoutActivity.class);
                startActivity(i);
                finish();
            } else if ((mSofaBleManager.getConnectedSofaLists().size() > 0 && mSofaBleManager.getConnectedSofaLists().size() < needConnectSofas.size())
                    || ((needQuerySofa.size() > 0 && needQuerySofa.size() != mSofaBleManager.getConnectedSofaLists().size()))) {

                // Reached when only some chosen sofas connected, or when some but not all
                // connected sofas are still pending. Example: 3 connected and 1 pending gives 1 !=
                // 3, so the dialog appears. OK continues with whatever is connected. Cancel only
                // closes the dialog and leaves the user on this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Warning");
                Spanned spanned = Html.fromHtml(getString(R.string.search_tip));
                builder.setMessage(spanned);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        sofaList.setVisibility(View.INVISIBLE);
                        Intent i = new Intent(context, LayoutActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
                builder.show();

            } else if (mSofaBleManager.getConnectedSofaLists().size() == 0 || (needQuerySofa.size() > 0 && needQuerySofa.size() == mSofaBleManager.getConnectedSofaLists().size())) {
                // Reached when nothing connected, or when every connected sofa is still pending.
                // Example: 2 connected and 2 pending. If none of the three branches match, nothing
                // is shown.
                Toast.makeText(context, "Connect Failed,Please try again", Toast.LENGTH_SHORT).show();
            }


        }
    };
    /**
     * Sofas the next connectSofa call will connect. List taps toggle entries in and out, and an
     * auto-connect fills it with the whole discovery list. It is cleared on every scan finish and
     * on a full success.
     */
    private List<SofaGroupModel> needConnectSofas = new ArrayList<>();


    private ImageButton mSearchBtn;
    private ImageView mLogo;
    private WaveView mWaveView;
    private Animation mSearchBtnAnimation;
    private Animation mLogoAnimation;
    private SofaAdapter adapter;
    private TextView helpTv;


    private SofaListView sofaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSearchBtn = findViewById(R.id.searchbtn);
        mLogo = findViewById(R.id.logoimageview);
        mWaveView = findViewById(R.id.searchwave);
        helpTv = findViewById(R.id.search_help);


        helpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SearchActivity.this, HelpActivity.class);
                startActivity(i);
            }
        });

        mWaveView.setColor(Color.WHITE);
        sofaList = findViewById(R.id.sofaList);
        // The adapter is given the list returned by getDiscoverySofaLists and is refreshed from it
        // on each discovery callback.
        adapter = new SofaAdapter(context, mSofaBleManager.getDiscoverySofaLists(), new SofaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // A tap stops scanning and toggles the model at that position. The adapter toggles
                // its own selectedIndex in the same click, so the check marks follow
                // needConnectSofas as long as both start empty.
                mSofaBleManager.stopSearch();
                SofaGroupModel model = mSofaBleManager.getDiscoverySofaLists().get(position);
                if (!needConnectSofas.contains(model)) {
                    needConnectSofas.add(model);
                } else {
                    needConnectSofas.remove(model);
                }

            }
        });
        sofaList.setAdapter(adapter);
        sofaList.setListListener(new SofaListView.OnSofaListListener() {
            @Override
            public void onButtonClick(int flag) {

                // Flag 0 rescans, and any other flag connects the current selection.
                if (flag == 0) {
                    mSofaBleManager.searchSofa(8);
                    // The list shows the discovery list, which a new scan starts from empty.
                    adapter.setData(mSofaBleManager.getDiscoverySofaLists());
                    adapter.notifyDataSetChanged();
                } else {
                    connectSofa();
                }

            }
        });


        // Both animations keep their end state, so the button and logo stay as they finished until
        // toInitState clears them.
        mLogoAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha);
        mLogoAnimation.setFillAfter(true);
        mSearchBtnAnimation = AnimationUtils.loadAnimation(context, R.anim.search_btn_anim);
        mSearchBtnAnimation.setFillAfter(true);
        // When the button animation ends, the logo fades in and the wave starts; toInitState
        // undoes both.
        mSearchBtnAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLogo.setVisibility(View.VISIBLE);
                mLogo.startAnimation(mLogoAnimation);
                mWaveView.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Bluetooth is checked before anything is animated, so with Bluetooth off the
                // button stays enabled and the screen stays idle.
                if (!mSofaBleManager.isBleEnable()) {
                    Toast.makeText(context, "Bluetooth poweroff", Toast.LENGTH_SHORT).show();
                    return;
                }


                mSearchBtn.startAnimation(mSearchBtnAnimation);
                // Stays disabled until onScanFinished calls toInitState.
                mSearchBtn.setEnabled(false);

                mSofaBleManager.searchSofa(8);
                helpTv.setVisibility(View.INVISIBLE);

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume, so the callbacks are set again each time this screen comes back
        // to the front, for example after HelpActivity.
        mSofaBleManager.setSofaScancallback(new SofaBleManager.SofaScanCallback() {
            @Override
            public void onDiscoverySofa(SofaGroupModel sofaGroupModel) {
                Log.e("233", "搜索到沙发");

                adapter.setData(mSofaBleManager.getDiscoverySofaLists());
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onScanFinished() {
                Log.e("233", "搜索完成");

                toInitState();

                // Example: 4 sofas found with the list hidden connects all 4 at once. 7 found, or
                // any number while the list is already visible, shows the list and waits for a
                // selection.
                List<SofaGroupModel> list = mSofaBleManager.getDiscoverySofaLists();
                if (list.size() == 0) {
                    Toast.makeText(context, "Did not found Devices", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Cleared on each scan finish so that picks from an earlier list do not carry
                // over.
                needConnectSofas.clear();
                if (list.size() < 6 && sofaList.getVisibility() == View.INVISIBLE) {

                    needConnectSofas.addAll(list);
                    connectSofa();
                } else {
                    // When the list is already visible, onDiscoverySofa has kept the adapter
                    // current, so only the help text is hidden.
                    if (sofaList.getVisibility() == View.INVISIBLE) {

                        sofaList.setVisibility(View.VISIBLE);
                        adapter.setData(list);
                        adapter.notifyDataSetChanged();
                    }
                    helpTv.setVisibility(View.INVISIBLE);
                }
            }
        });

        mSofaBleManager.setSofaConnectCallback(new SofaBleManager.SofaConnectCallback() {
            @Override
            public void onConnectSuccessed(SofaGroupModel sofaGroupModel) {
                Log.e("111", "沙发连接成功" + sofaGroupModel.toString());

                // The contains check keeps a sofa from being added twice if success is reported
                // more than once. The coordinate query is issued right after this sofa becomes the
                // selected group.
                if (!needQuerySofa.contains(sofaGroupModel)) {
                    needQuerySofa.add(sofaGroupModel);
                }
                mSofaBleManager.setSelectSofaGroup(sofaGroupModel);
                mSofaBleManager.queryCoordinate();
            }

            @Override
            public void onConnectFailed(SofaGroupModel sofaGroupModel) {
                // A failed sofa no longer counts as pending. It is also absent from the connected
                // list, so connectRunnable sees a shortfall against needConnectSofas.
                if (needQuerySofa.contains(sofaGroupModel)) {
                    needQuerySofa.remove(sofaGroupModel);
                }
            }

            @Override
            public void onDisconnect(SofaGroupModel sofaGroupModel) {
                if (needQuerySofa.contains(sofaGroupModel)) {
                    needQuerySofa.remove(sofaGroupModel);
                }
            }
        });

        mSofaBleManager.setSofaOperateCallback(new SofaBleManager.SofaOperateCallback() {
            @Override
            public void onOperateSuccess(SofaGroupModel sofaGroupModel, int position, int operate) {
                Log.e("666", "自检成功");
                // Only the coordinate query counts as answered. Other operations leave the sofa
                // pending, and the connect check treats it as unfinished.
                if (operate == SofaBleConst.OPERATE_CODE_QUEREYCOORDINATE && needQuerySofa.contains(sofaGroupModel)) {
                    needQuerySofa.remove(sofaGroupModel);
                }
            }

            @Override
            public void onOperateFailed(SofaGroupModel sofaGroupModel, int position, int operate) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Destroys the BLE manager when this screen is left with back; the pending connect check
        // is dropped with it.
        connectHandler.removeCallbacks(connectRunnable);
        mSofaBleManager.destroy();
    }


    /**
     * Returns the screen to its idle look and re-enables the search button. It runs when each scan
     * finishes.
     */
    public void toInitState() {

        mWaveView.stop();
        mLogo.setVisibility(View.INVISIBLE);
        mLogo.clearAnimation();
        helpTv.setVisibility(View.VISIBLE);

        mSearchBtn.clearAnimation();
        mSearchBtn.setEnabled(true);

    }


    /**
     * With an empty selection this only shows a toast, and no check is scheduled.
     */
    public void connectSofa() {
        if (needConnectSofas.size() == 0) {
            Toast.makeText(context, "Please choose sofa to connect", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared first so that only answers from this round count as pending.
        needQuerySofa.clear();
        for (SofaGroupModel sofa : needConnectSofas) {
            mSofaBleManager.connectSofa(sofa);
            try {
                // Pauses 100 ms on the calling thread between connect requests. Five sofas
                // therefore block for about 0.5 s.
                Thread.sleep(100);
            } catch (Exception e) {

            }
        }
        // The progress HUD stays up until connectRunnable dismisses it.
        kProgressHUD.show();
        // connectRunnable judges the result after 10 s, whatever the callbacks report in the
        // meantime. A second connect replaces the check of the first.
        connectHandler.removeCallbacks(connectRunnable);
        connectHandler.postDelayed(connectRunnable, 10000);
    }


    /**
     * Shows discovered sofas with a check mark per selected row. Each row's itemView carries its
     * last bound position as a tag, which the click handler reads.
     */
    private static class SofaAdapter extends RecyclerView.Adapter<SofaAdapter.SofaViewHolder> {
        private Context context;
        private List<SofaGroupModel> sofaList = new ArrayList<>();
        /**
         * Holds row positions rather than models, so setData resets it whenever the list is
         * replaced.
         */
        private List<Integer> selectedIndex = new ArrayList<>();

        private OnItemClickListener listener;

        public SofaAdapter(Context context, List<SofaGroupModel> sofaList, OnItemClickListener listener) {

            this.context = context;
            this.sofaList = sofaList;
            this.listener = listener;
        }

        @Override
        public SofaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SofaViewHolder holder = new SofaViewHolder(LayoutInflater.from(context).inflate(R.layout.sofalist_item, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The tag is the Integer set in onBindViewHolder. remove receives it as an
                    // Object, so it removes that value and not the element at that index.
                    if (selectedIndex.contains(v.getTag())) { //已经包含了 //说明要取消选中
                        selectedIndex.remove(v.getTag());
                        Log.e("SofaViewHolder", "取消选中");
                    } else {//不包含 说明是新选中
                        Log.e("SofaViewHolder", "选中");
                        selectedIndex.add((Integer) v.getTag());
                    }
                    // Rebinds the row to flip its check mark, then reports the same position to
                    // the activity.
                    notifyItemChanged((Integer) v.getTag());

                    if (listener != null)
                        listener.onItemClick((Integer) v.getTag());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(SofaViewHolder holder, int position) {

            SofaGroupModel sofa = sofaList.get(position);
            Log.e("SofaViewHolder", "刷新数据" + sofaList);

            // Types not matched here set no image in this switch.
            switch (sofa.getSofaType()) {
                case SofaGroupModel.SOFA_TYPE_SINGLE: //单排
                    holder.sofaImage.setImageResource(R.drawable.singleseat);
                    holder.sofaType.setText("Single");

                    break;
                case SofaGroupModel.SOFA_TYPE_LOVESEAT: //对排


                    holder.sofaImage.setImageResource(R.drawable.loveseat);
                    holder.sofaType.setText("LoveSeat");
                    break;
                case SofaGroupModel.SOFA_TYPE_THREESEAT_NOMID: //三排

                    holder.sofaImage.setImageResource(R.drawable.threeseat);
                    holder.sofaType.setText("ThreeSeat");
                    break;
            }
            //显示名字

            holder.sofaType.setText(sofa.getBleDevice().getName());
            //信号强度：>-50——显示5柱；>-60——显示4柱；>-70——显示3柱；>-80——显示2柱；>-90——显示1柱；>-100——显示0柱，也就是空信号。

            if (sofa.getRssi() > -50) {

                // Example: an RSSI of -65 fails > -60 but passes > -70, so it gets single3. At
                // -100 or below no branch matches and the background is left unchanged.
                holder.rssi.setBackgroundResource(R.drawable.single5);

            } else if (sofa.getRssi() > -60) {
                holder.rssi.setBackgroundResource(R.drawable.single4);

            } else if (sofa.getRssi() > -70) {
                holder.rssi.setBackgroundResource(R.drawable.single3);

            } else if (sofa.getRssi() > -80) {
                holder.rssi.setBackgroundResource(R.drawable.single2);

            } else if (sofa.getRssi() > -90) {
                holder.rssi.setBackgroundResource(R.drawable.single1);

            } else if (sofa.getRssi() > -100) {
                holder.rssi.setBackgroundResource(R.drawable.single0);

            }


            // The tag is set after the check mark, so a later click reports the position shown
            // here.
            if (selectedIndex.contains(position)) { //当前item在选中的列表中
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setTag(position); //记录下position

        }

        @Override
        public int getItemCount() {
            Log.e("SofaViewHolder", "获取数量" + sofaList);

            return sofaList.size();
        }


        /**
         * Replaces the shown list and drops all selections. The caller must call
         * notifyDataSetChanged.
         */
        public void setData(List<SofaGroupModel> sofas) {
            this.sofaList = sofas;
            selectedIndex.clear();

            Log.e("SofaViewHolder", "设置数据" + sofaList);

        }


        public interface OnItemClickListener {
            void onItemClick(int position);
        }

        static class SofaViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            ImageView sofaImage, checkImage, rssi;
            TextView sofaType;
            boolean isSelected = false;

            public SofaViewHolder(final View itemView) {
                super(itemView);
                this.itemView = itemView;
                sofaImage = itemView.findViewById(R.id.sofaImage);
                checkImage = itemView.findViewById(R.id.checkimage);
                sofaType = itemView.findViewById(R.id.sofaType);
                rssi = itemView.findViewById(R.id.rssi);

            }


        }
    }


}
