/*
 * Drives the cup-holder controls of the currently selected seat, and every read and command goes
 * through the SofaBleManager singleton. On resume it sets the widgets from the selected seat's
 * cached model (switch, lock, off-delay and brightness) and then asks the device for fresh cup
 * state; the host activity can trigger the same two steps through FunctionCallback. Taps on the
 * switch and the four delay buttons act on ACTION_UP in myTouch, and the brightness bar sends its
 * value when a drag stops. Both paths check the connection first; if the sofa is disconnected,
 * they start a connect and show a toast instead of sending.
 */
package com.solvimex.seating.smartcomfort.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Activity.FunctionActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.Model.SofaModel;
import com.solvimex.seating.smartcomfort.R;

public class CupFragment extends Fragment implements FunctionActivity.FunctionCallback {

    private SeekBar cupBrightnessBar;//杯座亮度调节
    private ImageButton cupswitchBtn;
    private ImageButton cup60minBtn;
    private ImageButton cup45minBtn;
    private ImageButton cup30minBtn;
    private ImageButton cup15minBtn;
    /**
     * Set when the bar starts tracking and cleared on the next ACTION_UP, which decides whether
     * that up event reaches the bar.
     */
    private boolean isDrag = false;
    /**
     * Stays false until onCreateView has run, so needRefreshState does nothing before the widgets
     * exist.
     */
    private boolean isInit = false;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public CupFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CupFragment.
     */
    public static CupFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments bundle and are read back in onCreate.
        CupFragment fragment = new CupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cup, container, false);
        isInit = true;
        // Each control gets a string tag that myTouch compares to tell which button was touched.
        cup15minBtn = view.findViewById(R.id.cup15minbtn);
        cup15minBtn.setTag("15min");
        cup15minBtn.setOnTouchListener(new myTouch());

        cup30minBtn = view.findViewById(R.id.cup30minbtn);
        cup30minBtn.setTag("30min");
        cup30minBtn.setOnTouchListener(new myTouch());

        cup45minBtn = view.findViewById(R.id.cup45minbtn);
        cup45minBtn.setTag("45min");
        cup45minBtn.setOnTouchListener(new myTouch());

        cup60minBtn = view.findViewById(R.id.cup60mintbn);
        cup60minBtn.setTag("60min");
        cup60minBtn.setOnTouchListener(new myTouch());

        cupswitchBtn = view.findViewById(R.id.cupswitchbtn);
        cupswitchBtn.setTag("switch");
        cupswitchBtn.setOnTouchListener(new myTouch());

        cupBrightnessBar = view.findViewById(R.id.cupbrightnessbar);
        // If an ACTION_UP arrives while isDrag is false, returning true keeps that up event from
        // the bar. After a drag it returns false and clears the flag, so the bar can finish
        // tracking and call onStopTrackingTouch.
        cupBrightnessBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isDrag) {
                        isDrag = false;
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });
        cupBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDrag = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("222","当前的亮度" + seekBar.getProgress());
                // A disconnected sofa gets a connect request and a toast, and the brightness is
                // not sent.
                if (!SofaBleManager.getInstance().getSelectSofa().isConnected()){
                    SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());

                    Toast.makeText(getContext(),"Device not connect",Toast.LENGTH_SHORT).show();
                }else {
                    // brightness is sent with a minimum of 4
                    int value;
                    // For example, progress 2 is sent as 4, while progress 10 is sent as 10.
                    if (seekBar.getProgress() >= 4){
                        value = seekBar.getProgress();
                    }else {
                        value = 4;
                    }
                    SofaBleManager.getInstance().setCupBrightness((byte) value);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The widgets are first filled from the cached model, and then a new state query goes out
        // to the device.
        needRefreshState();
        needQueryState();
        Log.e("6666", "CuponResume");
    }

    /**
     * Greys out and disables the delay buttons and brightness bar; the on/off switch is not
     * changed here.
     */
    private void disEnable() {
        cup15minBtn.setEnabled(false);
        cup30minBtn.setEnabled(false);
        cup45minBtn.setEnabled(false);
        cup60minBtn.setEnabled(false);
        cupBrightnessBar.setEnabled(false);

        cup15minBtn.setAlpha(0.5f);
        cup30minBtn.setAlpha(0.5f);
        cup45minBtn.setAlpha(0.5f);
        cup60minBtn.setAlpha(0.5f);
        cupBrightnessBar.setAlpha(0.5f);
    }

    private void enable() {
        cup15minBtn.setEnabled(true);
        cup30minBtn.setEnabled(true);
        cup45minBtn.setEnabled(true);
        cup60minBtn.setEnabled(true);
        cupBrightnessBar.setEnabled(true);

        cup15minBtn.setAlpha(1.0f);
        cup30minBtn.setAlpha(1.0f);
        cup45minBtn.setAlpha(1.0f);
        cup60minBtn.setAlpha(1.0f);
        cupBrightnessBar.setAlpha(1.0f);
    }

    /**
     * Also disables the switch, so nothing on this screen can be used while the seat is locked.
     */
    public void lock() {
        disEnable();
        cupswitchBtn.setAlpha(0.5f);
        cupswitchBtn.setEnabled(false);
    }

    /**
     * The delay buttons and bar are usable only when the switch is selected (cup on); the switch
     * itself is always re-enabled.
     */
    public void unLock() {
        if (cupswitchBtn.isSelected()) {
            enable();
        } else {
            disEnable();
        }
        cupswitchBtn.setAlpha(1.0f);
        cupswitchBtn.setEnabled(true);
    }

    /**
     * Runs after lock/unLock in needRefreshState and sets the enabled state of the non-switch
     * controls again from the model: they are enabled only when the cup is on and the seat is not
     * locked.
     */
    public void refreshState() {
        SofaBleManager manager = SofaBleManager.getInstance();
        SofaModel model = manager.getSelectSofa().getSofa(manager.getSelectPosition());
        if (model.isCupOn()) {
            Log.e("888", "杯座打开");
            cupswitchBtn.setSelected(true);
            if (model.isLocked()) {
                disEnable();
            } else {
                enable();
            }
        } else {
            Log.e("888", "杯座关闭");
            cupswitchBtn.setSelected(false);
            disEnable();
        }
        // The delay is put into 15-minute buckets; for example, 20 selects the 30-minute button. A
        // delay of 0 or above 60 leaves the button selection unchanged.
        if (model.getCupDelayTime() > 0 && model.getCupDelayTime() <= 15) {
            cup15minBtn.setSelected(true);
            cup30minBtn.setSelected(false);
            cup45minBtn.setSelected(false);
            cup60minBtn.setSelected(false);
        } else if (model.getCupDelayTime() > 15 && model.getCupDelayTime() <= 30) {
            cup15minBtn.setSelected(false);
            cup30minBtn.setSelected(true);
            cup45minBtn.setSelected(false);
            cup60minBtn.setSelected(false);
        } else if (model.getCupDelayTime() > 30 && model.getCupDelayTime() <= 45) {
            cup15minBtn.setSelected(false);
            cup30minBtn.setSelected(false);
            cup45minBtn.setSelected(true);
            cup60minBtn.setSelected(false);
        } else if (model.getCupDelayTime() > 45 && model.getCupDelayTime() <= 60) {
            cup15minBtn.setSelected(false);
            cup30minBtn.setSelected(false);
            cup45minBtn.setSelected(false);
            cup60minBtn.setSelected(true);
        }
        cupBrightnessBar.setProgress(model.getCupBrightness());
    }

    @Override
    public void needRefreshState() {
        if (!isInit) return;
        // The selected group and the seat position within it together identify the seat whose lock
        // state is checked.
        byte cur = SofaBleManager.getInstance().getSelectPosition();
        SofaGroupModel selectSofa = SofaBleManager.getInstance().getSelectSofa();
        if (selectSofa.getSofa(cur).isLocked()) {
            lock();
        } else {
            unLock();
        }
        refreshState();
    }

    @Override
    public void needQueryState() {
        SofaBleManager.getInstance().queryCupState();
    }

    /**
     * Shared handler for the switch and the delay buttons, which tells them apart by their tags.
     */
    private class myTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Log.e("233", view.toString());
            // Consuming ACTION_DOWN is what lets this listener receive the rest of the gesture;
            // only the switch is dimmed as press feedback.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.getTag().toString().equals("switch")) {
                    view.setAlpha(0.5f);
                }
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture is no tap: the switch's dimming is undone and nothing is sent.
                view.setAlpha(1.0f);
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // A tap while disconnected restores the alpha, starts a connect and shows a toast;
                // no command is sent.
                if (!SofaBleManager.getInstance().getSelectSofa().isConnected()){
                    view.setAlpha(1.0f);
                    SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());

                    Toast.makeText(getContext(),"Device not connect",Toast.LENGTH_SHORT).show();
                }else {

                    // A delay is sent only when the tapped button is not already selected, and the
                    // other three buttons are cleared. The tapped button's own selected state is
                    // not set here but comes from refreshState.
                    if (view.getTag().toString().equals("15min")) {
                        if (!view.isSelected()) {
                            SofaBleManager.getInstance().setCupTurnoffLater((byte) 15);
                            cup30minBtn.setSelected(false);
                            cup45minBtn.setSelected(false);
                            cup60minBtn.setSelected(false);
                        }
                    } else if (view.getTag().toString().equals("30min")) {
                        if (!view.isSelected()) {
                            SofaBleManager.getInstance().setCupTurnoffLater((byte) 30);
                            cup15minBtn.setSelected(false);
                            cup45minBtn.setSelected(false);
                            cup60minBtn.setSelected(false);
                        }
                    } else if (view.getTag().toString().equals("45min")) {
                        if (!view.isSelected()) {
                            SofaBleManager.getInstance().setCupTurnoffLater((byte) 45);
                            cup30minBtn.setSelected(false);
                            cup15minBtn.setSelected(false);
                            cup60minBtn.setSelected(false);
                        }
                    } else if (view.getTag().toString().equals("60min")) {
                        if (!view.isSelected()) {
                            SofaBleManager.getInstance().setCupTurnoffLater((byte) 60);
                            cup30minBtn.setSelected(false);
                            cup45minBtn.setSelected(false);
                            cup15minBtn.setSelected(false);
                        }
                    } else if (view.getTag().toString().equals("switch")){
                        view.setAlpha(1.0f);
                        // A selected switch means the cup is on, so the tap sends turn-off;
                        // otherwise it sends turn-on. The switch's selected state is not flipped
                        // here.
                        if (view.isSelected()){
                            SofaBleManager.getInstance().currentTurnoffCup();
                        }else {
                            SofaBleManager.getInstance().currentTurnonCup();
                        }
                    }
                }
                return true;
            }
            // Other actions, such as ACTION_MOVE, are not consumed.
            return false;
        }
    }
}
