/*
 * Turns presses on a seat-control screen into motor, memory, home and lock commands sent through
 * the SofaBleManager singleton. onCreateView tags each button with a string and attaches a
 * separate myOnTouch listener to each one. That listener sends a command on press and a stop,
 * recall or lock command on release. needRefreshState, run from onResume and from the hosting
 * activity through FunctionCallback, reads the selected seat's lock flag and calls lock() or
 * unLock(). Those methods dim and disable every control except the lock button, whose selected
 * flag then decides which lock command the next release sends.
 */
package com.solvimex.seating.smartcomfort.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvimex.seating.smartcomfort.Activity.FunctionActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.R;

/**
 * Views are only usable after onCreateView; the init flag guards callbacks that may arrive
 * earlier.
 */
public class MotorFragment extends Fragment implements FunctionActivity.FunctionCallback{


    /**
     * Each adjustable part has an area layout whose background shows the current movement, plus an
     * up and a down button; the area is dimmed together with its buttons when the seat is locked.
     */
    private LinearLayout mHeadArea;
    private Button mHeadUpBtn;
    private Button mHeadDownBtn;
    private LinearLayout mRecliningArea;
    private Button mRecliningUpBtn;
    private Button mRecliningDownBtn;
    private LinearLayout mLumbarArea;
    private Button mLumbarUpBtn;
    private Button mLumbarDownBtn;
    private ImageButton mMemory1Btn;
    private ImageButton mMemory2Btn;
    private ImageButton mHomeBtn;
    private ImageButton mLockBtn;

    /**
     * Set in onCreateView and never cleared; needRefreshState returns early until it is set,
     * because lock() and unLock() would otherwise dereference view fields that are still null.
     */
    private boolean init = false;

    /**
     * Created with the no-argument constructor, so its delayed posts run on the looper of the
     * thread that constructed the fragment. The memory runnables are posted to it on press and
     * removed from it on release.
     */
    private Handler longPressHandler = new Handler();

    /**
     * Runs only if memory button 1 stays pressed for the full 2000 ms delay; a release or cancel
     * before then removes it from longPressHandler, so a short tap never saves.
     */
    private Runnable saveMemoryARunnable = new Runnable()
    {
        @Override
        public void run()
        {
            //通知后台保存A位置
            SofaBleManager.getInstance().currentSofaSaveMemoryAPosition();
        }
    };

    /**
     * Same as saveMemoryARunnable but for memory button 2 and the B position.
     */
    private Runnable saveMemoryBRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            //通知后台保存B位置
            SofaBleManager.getInstance().currentSofaSaveMemoryBPosition();
        }
    };


    /**
     * Keys under which newInstance stores its two strings in the argument Bundle; onCreate reads
     * them back with the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Fragments are re-created by the framework through this constructor, so state must come from
     * the arguments Bundle rather than constructor parameters.
     */
    public MotorFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MotorFragment.
     */
    public static MotorFragment newInstance(String param1, String param2) {
        // Arguments are attached with setArguments before the fragment is added, so they survive
        // re-creation and are available in onCreate.
        MotorFragment fragment = new MotorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("motor","onCreate");
        // getArguments() is null when the fragment was built with the plain constructor instead of
        // newInstance; the params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("motor","onCreateView");
        // Marked before the views are looked up, but needRefreshState cannot run until this method
        // returns, because it only runs on the main thread from onResume or the activity.
        init = true;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_motor, container, false);

        //头部调节按钮绑定触摸事件
        mHeadArea = view.findViewById(R.id.headArea);

        // The tag string is the only thing myOnTouch uses to tell buttons apart, so each tag here
        // must match a branch there exactly. Each button gets its own listener instance, but the
        // instances share no state.
        mHeadUpBtn = view.findViewById(R.id.headupbtn);
        mHeadUpBtn.setTag("headup");
        mHeadUpBtn.setOnTouchListener(new myOnTouch());

        mHeadDownBtn = view.findViewById(R.id.headdownbtn);
        mHeadDownBtn.setTag("headdown");
        mHeadDownBtn.setOnTouchListener(new myOnTouch());

        //中间后背按钮绑定触摸事件
        mRecliningArea = view.findViewById(R.id.recliningArea);

        mRecliningUpBtn = view.findViewById(R.id.recliningupbtn);
        mRecliningUpBtn.setTag("recliningup");
        mRecliningUpBtn.setOnTouchListener(new myOnTouch());

        mRecliningDownBtn = view.findViewById(R.id.recliningdownbtn);
        mRecliningDownBtn.setTag("recliningdown");
        mRecliningDownBtn.setOnTouchListener(new myOnTouch());

        //腰部调节按钮绑定触摸事件
        mLumbarArea = view.findViewById(R.id.lumbarArea);

        mLumbarUpBtn = view.findViewById(R.id.lumbarupbtn);
        mLumbarUpBtn.setTag("lumbarup");
        mLumbarUpBtn.setOnTouchListener(new myOnTouch());

        mLumbarDownBtn = view.findViewById(R.id.lumbardownbtn);
        mLumbarDownBtn.setTag("lumbardown");
        mLumbarDownBtn.setOnTouchListener(new myOnTouch());

        //记忆按钮绑定触摸事件
        mMemory1Btn = view.findViewById(R.id.memory1btn);
        // Memory buttons are ImageButtons and swap their own background on press and release
        // instead of changing an area layout.
        mMemory1Btn.setTag("memory1");
        mMemory1Btn.setOnTouchListener(new myOnTouch());

        mMemory2Btn = view.findViewById(R.id.memory2btn);
        mMemory2Btn.setTag("memory2");
        mMemory2Btn.setOnTouchListener(new myOnTouch());

        //主页按钮绑定触摸事件
        mHomeBtn = view.findViewById(R.id.homebtn);
        mHomeBtn.setTag("home");
        mHomeBtn.setOnTouchListener(new myOnTouch());

        //锁按钮绑定触摸事件
        mLockBtn = view.findViewById(R.id.lockbtn);
        mLockBtn.setTag("lock");
        mLockBtn.setOnTouchListener(new myOnTouch());
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.e("motor","onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the lock appearance each time the fragment becomes visible, because the lock
        // state may have changed while it was hidden.
        needRefreshState();

        Log.e("6666","MotoronResume");
    }
    /**
     * Dims all areas and buttons to half opacity and disables every control except the lock
     * button. A disabled view does not pass touches to its OnTouchListener, so no motor, memory or
     * home command can be sent while locked.
     */
    public void lock()
    {
        //头部调节按钮
        mHeadArea.setAlpha(0.5f);

        mHeadUpBtn.setAlpha(0.5f);
        mHeadUpBtn.setEnabled(false);

        mHeadDownBtn.setAlpha(0.5f);
        mHeadDownBtn.setEnabled(false);

        //中间后背按钮
        mRecliningArea.setAlpha(0.5f);

        mRecliningUpBtn.setAlpha(0.5f);
        mRecliningUpBtn.setEnabled(false);

        mRecliningDownBtn.setAlpha(0.5f);
        mRecliningDownBtn.setEnabled(false);

        //腰部调节按钮
        mLumbarArea.setAlpha(0.5f);

        mLumbarUpBtn.setAlpha(0.5f);
        mLumbarUpBtn.setEnabled(false);

        mLumbarDownBtn.setAlpha(0.5f);
        mLumbarDownBtn.setEnabled(false);

        //记忆按钮
        mMemory1Btn.setAlpha(0.5f);
        mMemory1Btn.setEnabled(false);

        mMemory2Btn.setAlpha(0.5f);
        mMemory2Btn.setEnabled(false);

        //主页按钮
        mHomeBtn.setAlpha(0.5f);
        mHomeBtn.setEnabled(false);

        //锁按钮
        mLockBtn.setSelected(true);
        // Selected marks the locked state: myOnTouch reads isSelected() on release to send unlock
        // rather than lock, and this image shows the unlock action in its idle look.
        mLockBtn.setBackgroundResource(R.drawable.unlockbtnoff);

    }
    /**
     * Reverses lock(): full opacity, all controls re-enabled and the lock button unselected, so
     * its next release sends a lock command.
     */
    public void unLock()
    {
        //头部调节按钮
        mHeadArea.setAlpha(1f);

        mHeadUpBtn.setAlpha(1f);
        mHeadUpBtn.setEnabled(true);


        mHeadDownBtn.setAlpha(1f);
        mHeadDownBtn.setEnabled(true);

        //中间后背按钮
        mRecliningArea.setAlpha(1f);

        mRecliningUpBtn.setAlpha(1f);
        mRecliningUpBtn.setEnabled(true);


        mRecliningDownBtn.setAlpha(1f);
        mRecliningDownBtn.setEnabled(true);


        //腰部调节按钮
        mLumbarArea.setAlpha(1f);

        mLumbarUpBtn.setAlpha(1f);
        mLumbarUpBtn.setEnabled(true);

        mLumbarDownBtn.setAlpha(1f);
        mLumbarDownBtn.setEnabled(true);

        //记忆按钮
        mMemory1Btn.setAlpha(1f);
        mMemory1Btn.setEnabled(true);

        mMemory2Btn.setAlpha(1f);
        mMemory2Btn.setEnabled(true);

        //主页按钮
        mHomeBtn.setAlpha(1f);
        mHomeBtn.setEnabled(true);

        //锁按钮
        mLockBtn.setSelected(false);
        // Idle lock image; pressing it switches to the pressed lock image and releasing returns
        // here.
        mLockBtn.setBackgroundResource(R.drawable.lockbtnoff);

    }
    /**
     * Handles every button in the fragment by comparing the view's tag string. ACTION_DOWN starts
     * an action, ACTION_UP or ACTION_CANCEL ends it, and ACTION_MOVE is consumed without doing
     * anything. Returning true on ACTION_DOWN is needed for the framework to deliver the later UP
     * or CANCEL of the same gesture to this listener.
     */
    private class myOnTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            //点击
            if(event.getAction() == MotionEvent.ACTION_DOWN){

                // A disconnected seat gets a reconnect attempt and a toast on any press, and no
                // command is sent. The gesture is still consumed, so its release branch runs
                // later; for motor and home buttons that release sends stopMotor without checking
                // the connection.
                if(!SofaBleManager.getInstance().getSelectSofa().isConnected())//断开连接
                {
                    SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());
                    Toast.makeText(getContext(), "Device not connect", Toast.LENGTH_SHORT).show();
                    return true;
                }
                //执行功能
                if (v.getTag().toString().equals("headup")) {
                    // Each direction shows its own area image while held. For example, headup
                    // shows headstate02 until release puts back headstate00.
                    mHeadArea.setBackgroundResource(R.drawable.headstate02);
                    SofaBleManager.getInstance().currentSofaHeadUp();
                } else if(v.getTag().toString().equals("headdown")){
                    mHeadArea.setBackgroundResource(R.drawable.headstate01); //change to down state
                    SofaBleManager.getInstance().currentSofaHeadDown();
                }else if(v.getTag().toString().equals("recliningup")){
                    mRecliningArea.setBackgroundResource(R.drawable.recliningstate02); //change to up state
                    SofaBleManager.getInstance().currentSofaRecliningUp();
                }else if(v.getTag().toString().equals("recliningdown")){
                    mRecliningArea.setBackgroundResource(R.drawable.recliningstate01); //change to down state
                    SofaBleManager.getInstance().currentSofaRecliningDown();
                }else if(v.getTag().toString().equals("lumbarup")){
                    mLumbarArea.setBackgroundResource(R.drawable.lumbarstate01); //change to up state
                    SofaBleManager.getInstance().currentSofaLumbarUp();
                }
                else if(v.getTag().toString().equals("lumbardown")){
                    mLumbarArea.setBackgroundResource(R.drawable.lumbarstate02); //change to down state
                    SofaBleManager.getInstance().currentSofaLumbarDown();
                }
                else if(v.getTag().toString().equals("memory1")){

                    // holding for 2 seconds saves the current position
                    longPressHandler.postDelayed(saveMemoryARunnable, 2000);
                    // The pressed image is shown right away. The choice between save and recall is
                    // made by timing: save fires after 2000 ms if still held, and recall is sent
                    // on release.
                    mMemory1Btn.setBackgroundResource(R.drawable.memory1btn_on);

                    // Sent on every memory press before anything is known about how long the
                    // button will be held.
                    SofaBleManager.getInstance().willCallMemory();

                }else if(v.getTag().toString().equals("memory2")){

                    // holding for 2 seconds saves the current position
                    longPressHandler.postDelayed(saveMemoryBRunnable, 2000);
                    mMemory2Btn.setBackgroundResource(R.drawable.memory2btn_on);

                    SofaBleManager.getInstance().willCallMemory();
                }else if(v.getTag().toString().equals("home")){


                    mHomeBtn.setBackgroundResource(R.drawable.homebtn_on);
                    //执行功能
                    SofaBleManager.getInstance().currentSofaCallHomePosition();

                }else if(v.getTag().toString().equals("lock")){

                    // Only the pressed image changes here; the lock or unlock command is sent on
                    // release, based on the selected flag that lock() and unLock() set.
                    if(mLockBtn.isSelected())
                    {
                        mLockBtn.setBackgroundResource(R.drawable.unlockbtnon);
                    }
                    else
                    {
                        mLockBtn.setBackgroundResource(R.drawable.lockbtn);
                    }

                }
                // Consumes the ACTION_DOWN even for tags with no branch, so every tagged button
                // also receives its release events.
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL  || event.getAction() == MotionEvent.ACTION_UP){

                // CANCEL is handled like UP so the motor also stops when the gesture is taken away
                // from the button, not just when the finger lifts. A cancelled memory or lock
                // press only puts its image back and sends nothing.
                if (v.getTag().toString().equals("headup")) {
                    // Both directions of one part return to the same neutral image and send the
                    // same stopMotor command, so the release does not depend on which way the
                    // motor was moving.
                    mHeadArea.setBackgroundResource(R.drawable.headstate00);
                    SofaBleManager.getInstance().stopMotor();
                }else if(v.getTag().toString().equals("headdown")){
                    mHeadArea.setBackgroundResource(R.drawable.headstate00);
                    SofaBleManager.getInstance().stopMotor();
                }else if(v.getTag().toString().equals("recliningup")){
                    mRecliningArea.setBackgroundResource(R.drawable.recliningstate00);
                    SofaBleManager.getInstance().stopMotor();
                }else if(v.getTag().toString().equals("recliningdown")){
                    mRecliningArea.setBackgroundResource(R.drawable.recliningstate00);
                    SofaBleManager.getInstance().stopMotor();
                }else if(v.getTag().toString().equals("lumbarup")){
                    mLumbarArea.setBackgroundResource(R.drawable.lumbarstate00);
                    SofaBleManager.getInstance().stopMotor();
                }
                else if(v.getTag().toString().equals("lumbardown")){
                    mLumbarArea.setBackgroundResource(R.drawable.lumbarstate00);
                    SofaBleManager.getInstance().stopMotor();
                }
                else if(v.getTag().toString().equals("memory1")){
                    // Removing the runnable here cancels a pending save when the press lasted
                    // under 2000 ms; if the save has already run, this call does nothing.
                    longPressHandler.removeCallbacks(saveMemoryARunnable);
                    mMemory1Btn.setBackgroundResource(R.drawable.memory1btn_off);
                    // A cancelled gesture is not treated as a tap, so no recall is sent; only the
                    // image and pending save are reset.
                    if(event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                    // Connection is checked again at release, since the link may have dropped
                    // while the button was held.
                    if(!SofaBleManager.getInstance().getSelectSofa().isConnected())
                    {
                        SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());
                        Toast.makeText(getContext(), "Device not connect", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Recall of position A is sent only for a real ACTION_UP with the seat
                    // connected.
                    SofaBleManager.getInstance().currentSofaCallMemoryAPosition();

                }else if(v.getTag().toString().equals("memory2")){
                    longPressHandler.removeCallbacks(saveMemoryBRunnable);
                    mMemory2Btn.setBackgroundResource(R.drawable.memory2btn_off);
                    if(event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                    if(!SofaBleManager.getInstance().getSelectSofa().isConnected())
                    {
                        SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());
                        Toast.makeText(getContext(), "Device not connect", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    SofaBleManager.getInstance().currentSofaCallMemoryBPosition();
                }else if(v.getTag().toString().equals("home")){
                    mHomeBtn.setBackgroundResource(R.drawable.homebtn_off);
                    SofaBleManager.getInstance().stopMotor();
                }else if(v.getTag().toString().equals("lock")){

                    // isSelected() true means the seat was last shown as locked, so this release
                    // asks to unlock; otherwise it asks to lock. The selected flag itself is
                    // changed only by lock() and unLock() during needRefreshState, not by this
                    // handler.
                    if(mLockBtn.isSelected())
                    {
                        mLockBtn.setBackgroundResource(R.drawable.unlockbtnoff);
                        // As with the memory buttons, a cancelled press restores the image and
                        // sends nothing.
                        if(event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                        //执行功能
                        if(!SofaBleManager.getInstance().getSelectSofa().isConnected())
                        {
                            SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());
                            Toast.makeText(getContext(), "Device not connect", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // The same fixed code string is passed to both unLockCurrentSofa and
                        // lockCurrentSofa.
                        SofaBleManager.getInstance().unLockCurrentSofa("222222");
                    }
                    else
                    {
                        mLockBtn.setBackgroundResource(R.drawable.lockbtnoff);
                        if(event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                        //执行功能
                        if(!SofaBleManager.getInstance().getSelectSofa().isConnected())
                        {
                            SofaBleManager.getInstance().connectSofa(SofaBleManager.getInstance().getSelectSofa());
                            Toast.makeText(getContext(), "Device not connect", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        SofaBleManager.getInstance().lockCurrentSofa("222222");
                    }
                }

                // All release events are consumed whether or not a tag matched.
                return true;
            }else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Moves are consumed so that sliding off the button does not trigger other
                // handling; the action ends only on UP or CANCEL.
                return true;
            }
            // Any other action, such as a second pointer going down, is not handled and is left to
            // the default handling.
            return false;
        }

    }

    @Override
    public void needRefreshState()
    {
        // Part of FunctionActivity.FunctionCallback, so it can be called before onCreateView has
        // run; the init flag turns those calls into no-ops.
        if(!init) return;
        // Lock state is read per seat position: getSelectSofa() gives the device,
        // getSofa(selectPosition) gives the seat chosen through the manager, and that seat's
        // isLocked() picks lock() or unLock().
        byte selectPosition = SofaBleManager.getInstance().getSelectPosition();
        if(SofaBleManager.getInstance().getSelectSofa().getSofa(selectPosition).isLocked())
        {
            lock();
        }
        else
        {
            unLock();
        }
    }

    @Override
    public void needQueryState()
    {
        // Callback for when the activity wants fresh state; the only query sent from this fragment
        // is queryLightState, and its result is not handled here.
        SofaBleManager.getInstance().queryLightState();
    }

}
