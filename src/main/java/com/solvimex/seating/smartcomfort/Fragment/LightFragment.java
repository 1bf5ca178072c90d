/*
 * Drives a seat light panel with an on/off switch, four auto-off timer buttons and a brightness
 * bar. Each control sends its command through the SofaBleManager singleton when the touch is
 * released. The widgets are redrawn from the selected seat's SofaModel. onResume first applies
 * lock state and model values through needRefreshState, then asks the device for the light state
 * through needQueryState; FunctionActivity can call both through FunctionCallback. The init flag
 * keeps refreshes away from views that have not been inflated yet.
 */
package com.solvimex.seating.smartcomfort.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Activity.FunctionActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaModel;
import com.solvimex.seating.smartcomfort.R;

public class LightFragment extends Fragment implements FunctionActivity.FunctionCallback{

    /**
     * The four timer buttons and the switch share one myTouch listener, which tells them apart by
     * the tag string set in onCreateView.
     */
    private ImageButton light15minBtn, light30minBtn, light45minBtn, light60minBtn, lightswitchBtn;
    private FrameLayout frameLayout;
    private SeekBar lightBrightnessBar;
    /**
     * Set when the brightness bar starts tracking and cleared on the following release, so the
     * bar's touch listener can tell a drag from a plain tap.
     */
    private boolean isDrag = false;
    /**
     * Set once onCreateView runs and never cleared here; needRefreshState does nothing while it is
     * false.
     */
    private boolean init = false;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    /**
     * Puts both strings into the arguments bundle, which onCreate reads back; the framework keeps
     * arguments when the fragment is recreated.
     */
    public static LightFragment newInstance(String param1, String param2) {
        LightFragment fragment = new LightFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        init = true;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_light, container, false);

        // Each tag must match one of the strings compared in myTouch, or a release on that button
        // sends no command.
        light15minBtn = view.findViewById(R.id.light15minbtn);
        light15minBtn.setTag("15min");
        light15minBtn.setOnTouchListener(new myTouch());

        light30minBtn = view.findViewById(R.id.light30minbtn);
        light30minBtn.setTag("30min");
        light30minBtn.setOnTouchListener(new myTouch());

        light45minBtn = view.findViewById(R.id.light45minbtn);
        light45minBtn.setTag("45min");
        light45minBtn.setOnTouchListener(new myTouch());

        light60minBtn = view.findViewById(R.id.light60minbtn);
        light60minBtn.setTag("60min");
        light60minBtn.setOnTouchListener(new myTouch());

        lightswitchBtn = view.findViewById(R.id.lightswitchbtn);
        lightswitchBtn.setTag("switch");
        lightswitchBtn.setOnTouchListener(new myTouch());

        frameLayout = view.findViewById(R.id.lightframe);

        lightBrightnessBar = view.findViewById(R.id.lightbrightnessbar);
        // Swallow a release that did not follow a drag, so a plain tap does not move the bar
        lightBrightnessBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    if(isDrag) {
                        isDrag = false;
                        // Returning false passes the release to the SeekBar so onStopTrackingTouch
                        // fires; returning true below keeps the release from the bar entirely.
                        return false;
                    }else
                        return true;
                }
                return false;
            }
        });

        lightBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Lets the next release through the bar's touch listener, which is what makes
                // onStopTrackingTouch reachable.
                isDrag = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("222", "当前的亮度" + seekBar.getProgress());
                // With no connection the brightness is not sent; a reconnect is started instead,
                // and the bar keeps the dragged position until the next refresh.
                if(!SofaBleManager.getInstance().getSelectSofa().isConnected()){
                    SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());
                    Toast.makeText(getContext(), "Device not connect", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Values below 4 are raised to 4 before sending, e.g. progress 2 sends 4 and
                // progress 10 sends 10.
                SofaBleManager.getInstance().setLightBrightness((byte)(seekBar.getProgress() >= 4 ? seekBar.getProgress() : 4));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are first filled from the cached model, then a fresh state is requested from the
        // device.
        needRefreshState();
        needQueryState();
        Log.e("6666", "LightonResume");
    }

    /**
     * Dims and disables the timers and the bar but leaves the switch usable, so the light can
     * still be turned on.
     */
    private void disEnable(){
        light15minBtn.setEnabled(false);
        light30minBtn.setEnabled(false);
        light45minBtn.setEnabled(false);
        light60minBtn.setEnabled(false);
        lightBrightnessBar.setEnabled(false);

        light15minBtn.setAlpha(0.5f);
        light30minBtn.setAlpha(0.5f);
        light45minBtn.setAlpha(0.5f);
        light60minBtn.setAlpha(0.5f);
        lightBrightnessBar.setAlpha(0.5f);
    }

    private void enable(){
        light15minBtn.setEnabled(true);
        light30minBtn.setEnabled(true);
        light45minBtn.setEnabled(true);
        light60minBtn.setEnabled(true);
        lightBrightnessBar.setEnabled(true);

        light15minBtn.setAlpha(1.00f);
        light30minBtn.setAlpha(1.00f);
        light45minBtn.setAlpha(1.00f);
        light60minBtn.setAlpha(1.00f);
        lightBrightnessBar.setAlpha(1.00f);
    }

    /**
     * Unlike disEnable, also disables the switch, leaving no control on the panel usable.
     */
    public void lock(){
        disEnable();
        lightswitchBtn.setAlpha(0.5f);
        lightswitchBtn.setEnabled(false);
    }

    /**
     * Timers and bar become usable only while the switch is selected, meaning the light is shown
     * as on.
     */
    public void unLock(){
        if(lightswitchBtn.isSelected())
            enable();
        else disEnable();
        lightswitchBtn.setAlpha(1f);
        lightswitchBtn.setEnabled(true);
    }

    public void refreshState(){
        // Requires a selected sofa; needRefreshState checks for null before calling this.
        SofaModel currentSofa = SofaBleManager.getInstance().getSelectSofa().getSofa(SofaBleManager.getInstance().getSelectPosition());
        // The light on and the seat unlocked enables the controls; the light off disables them
        // whatever the lock says.
        if(currentSofa.isLightOn()){
            Log.e("888", "杯座打开");
            lightswitchBtn.setSelected(true);
            if(currentSofa.isLocked())
                disEnable();
            else enable();
        }
        else{
            Log.e("888", "杯座关闭");
            lightswitchBtn.setSelected(false);
            disEnable();
        }
        // The delay picks a 15-minute bucket, e.g. 20 selects the 30 min button; 0, negatives or
        // more than 60 leave the previous selection as it was.
        if(currentSofa.getLightDelayTime() > 0 && currentSofa.getLightDelayTime() <= 15){
            light15minBtn.setSelected(true);
            light30minBtn.setSelected(false);
            light45minBtn.setSelected(false);
            light60minBtn.setSelected(false);
        }
        else if(currentSofa.getLightDelayTime() > 15 && currentSofa.getLightDelayTime() <= 30){
            light15minBtn.setSelected(false);
            light30minBtn.setSelected(true);
            light45minBtn.setSelected(false);
            light60minBtn.setSelected(false);
        }
        else if(currentSofa.getLightDelayTime() > 30 && currentSofa.getLightDelayTime() <= 45){
            light15minBtn.setSelected(false);
            light30minBtn.setSelected(false);
            light45minBtn.setSelected(true);
            light60minBtn.setSelected(false);
        }
        else if(currentSofa.getLightDelayTime() > 45 && currentSofa.getLightDelayTime() <= 60){
            light15minBtn.setSelected(false);
            light30minBtn.setSelected(false);
            light45minBtn.setSelected(false);
            light60minBtn.setSelected(true);
        }
        // Brightness is shown as stored, with no lower limit of 4 applied here.
        lightBrightnessBar.setProgress(currentSofa.getLightBrightness());
    }

    @Override
    public void needRefreshState() {
        // Returns before onCreateView has set the views, so none of them are touched while null.
        if(!init) return;
        byte position = SofaBleManager.getInstance().getSelectPosition();
        // With no selected sofa this falls to unLock, which decides using the switch's current
        // selected state.
        if(SofaBleManager.getInstance().getSelectSofa() != null && SofaBleManager.getInstance().getSelectSofa().getSofa(position).isLocked())
            lock();
        else unLock();
        // This runs after lock/unLock, so its enable state, based on light and lock, is the one
        // that stays. With no seat selected there is no state to show.
        if(SofaBleManager.getInstance().getSelectSofa() != null)
            refreshState();
    }

    @Override
    public void needQueryState() {
        // Has no init guard, so the query is sent whether or not the views exist.
        SofaBleManager.getInstance().queryLightState();
    }

    /**
     * One listener class for all five buttons; the view's tag chooses the action on release.
     */
    private class myTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.e("233", v.toString());
            // On press only the switch is dimmed and the touch taken; timer buttons return false
            // so their own handling takes the press.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                if(v.getTag().toString().equals("switch")){
                    v.setAlpha(0.5f);
                    return true;
                }
                else return false;
            }
            // A cancelled gesture only restores the switch's dimmed alpha; no command is sent.
            if(event.getAction() == MotionEvent.ACTION_CANCEL){
                v.setAlpha(1f);
                return true;
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                // Without a connection the switch alpha is restored, a reconnect starts, and no
                // light command is sent.
                if(!SofaBleManager.getInstance().getSelectSofa().isConnected()){
                    v.setAlpha(1f);
                    SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());
                    Toast.makeText(getContext(), "Device not connect", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // A timer is sent only when its button is not already selected; the other three
                // are cleared here, but this button's own selection is left for refreshState to
                // set from the model.
                if(v.getTag().toString().equals("15min")){
                    if(!v.isSelected()){
                        SofaBleManager.getInstance().setLightTurnoffLater((byte)15);
                        light30minBtn.setSelected(false);
                        light45minBtn.setSelected(false);
                        light60minBtn.setSelected(false);
                    }
                }
                else if(v.getTag().toString().equals("30min")){
                    if(!v.isSelected()){
                        SofaBleManager.getInstance().setLightTurnoffLater((byte)30);
                        light15minBtn.setSelected(false);
                        light45minBtn.setSelected(false);
                        light60minBtn.setSelected(false);
                    }

                }
                else if(v.getTag().toString().equals("45min")){
                    if(!v.isSelected()){
                        SofaBleManager.getInstance().setLightTurnoffLater((byte)45);
                        light30minBtn.setSelected(false);
                        light15minBtn.setSelected(false);
                        light60minBtn.setSelected(false);
                    }

                }
                else if(v.getTag().toString().equals("60min")){
                    if(!v.isSelected()){
                        SofaBleManager.getInstance().setLightTurnoffLater((byte)60);
                        light30minBtn.setSelected(false);
                        light45minBtn.setSelected(false);
                        light15minBtn.setSelected(false);
                    }
                }
                else if(v.getTag().toString().equals("switch")){
                    // The command is chosen from the switch's current selection: selected sends
                    // turn off, unselected sends turn on; the selection itself changes only on a
                    // later refresh.
                    v.setAlpha(1f);
                    if(v.isSelected())
                        SofaBleManager.getInstance().currentTurnoffLight();
                    else SofaBleManager.getInstance().currentTurnonLight();
                }
                return true;
            }
            // Moves and other actions are not taken, so they reach the view's default handling.
            return false;
        }
    }
}
