/*
 * Serves as a test launcher for calls between the fixed users A, B, C and D. Each of six buttons
 * builds an Intent with hard-coded extras: two start One2OneActivity, with A calling B or B
 * waiting for A, and four start GroupCallActivity for room 6666, with A joining and B, C or D
 * taking an incoming call. onCreate sets the layout, looks up the buttons, attaches their
 * listeners and registers a LocalReceiver for eight socket actions, which onDestroy unregisters.
 * The receiver's handler only logs each action, and the presenter is created by the Mosby base
 * class.
 */
package com.velvetra.demo.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.velvetra.demo.LocalReceiver;
import com.velvetra.demo.R;
import com.velvetra.demo.groupcall.GroupCallActivity;
import com.velvetra.demo.one2one.One2OneActivity;

public class MainActivity extends MvpActivity<MainView, MainPresenter> implements MainView {

    private static final String TAG = MainActivity.class.getName();

    private Button btCall;
    private Button btIncomingCall;
    private Button btGroupCall;
    private Button btGroupCallB;
    private Button btGroupCallC;
    private Button btGroupCallD;
    /**
     * One shared array sent by all four group-call buttons; it lists every participant, including
     * the initiator A.
     */
    private String[] invitedPerson = new String[]{"A", "B", "C", "D"};
    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilter;
    private LocalReceiver localReceiver;

    @Override
    @NonNull
    public MainPresenter createPresenter() {
        // The presenter receives the Application rather than this activity as its context.
        return new MainPresenter(getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        // findView must run before setListener, because setListener calls setOnClickListener on
        // the button fields that findView fills; with the order swapped they are still null and
        // the calls fail.
        findView();
        setListener();
        //本地广播设置
        setLocalReceiver();
    }

    /**
     * Relies on setLocalReceiver having run in onCreate, since localBroadcastManager and
     * localReceiver are assigned only there; the unregister matches the registerReceiver call made
     * at the end of setLocalReceiver.
     */
    @Override
    protected void onDestroy() {
        //移除本地广播接收器
        localBroadcastManager.unregisterReceiver(localReceiver);
        super.onDestroy();
    }

    protected void findView() {
        btCall = findViewById(R.id.btCall);
        btIncomingCall = findViewById(R.id.btIncomingCall);
        btGroupCall = findViewById(R.id.bt_group_call);
        btGroupCallB = findViewById(R.id.bt_group_call_b);
        btGroupCallC = findViewById(R.id.bt_group_call_c);
        btGroupCallD = findViewById(R.id.bt_group_call_d);
    }

    protected void setListener() {
        btCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btCallClick();
            }
        });
        btIncomingCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btIncomingCallClick();
            }
        });
        // The four group buttons send the same invited list and room id "6666" and differ only in
        // operation and mId: A uses GROUP_CALL_JOIN_IN, while B, C and D use GROUP_CALL_INCOMING.
        btGroupCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发起方A
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_JOIN_IN);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "A");
                startActivity(intent);
            }
        });

        btGroupCallB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //被呼叫方B
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_INCOMING);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "B");
                startActivity(intent);
            }
        });

        btGroupCallC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //被呼叫方C
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_INCOMING);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "C");
                startActivity(intent);
            }
        });

        btGroupCallD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //被呼叫方D
                Intent intent = new Intent(MainActivity.this, GroupCallActivity.class);
                intent.putExtra("invitedPerson", invitedPerson);
                intent.putExtra("operation", GroupCallActivity.GROUP_CALL_INCOMING);
                intent.putExtra("roomId", "6666");
                intent.putExtra("mId", "D");
                startActivity(intent);
            }
        });
    }

    protected void setLocalReceiver() {
        //本地广播设置
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //设置本地广播过滤器
        intentFilter = new IntentFilter();
        // These action strings must match the case labels in the handler below exactly: an action
        // added only here reaches the handler but falls through the switch unhandled, and one
        // added only to the switch is never delivered.
        intentFilter.addAction("com.velvetra.demo.SOCKET_CONNECTED");
        intentFilter.addAction("com.velvetra.demo.SOCKET_CLOSED");
        intentFilter.addAction("com.velvetra.demo.SOCKET_ERROR");
        intentFilter.addAction("com.velvetra.demo.SOCKET_RESPONSE_SUCCESS");
        intentFilter.addAction("com.velvetra.demo.SOCKET_RESPONSE_WAITING");
        intentFilter.addAction("com.velvetra.demo.SOCKET_CANCEL_CALL");
        intentFilter.addAction("com.velvetra.demo.SOCKET_START_COMMUNICATION");
        intentFilter.addAction("com.velvetra.demo.SOCKET_STOP_CALL");

        //设置本地广播接受事件处理方法
        localReceiver = new LocalReceiver(new LocalReceiver.ResultHandler() {
            @Override
            public void handle(Intent intent) {
                String action = intent.getAction();
                // Switching on a null String throws NullPointerException, so an Intent without an
                // action is dropped here first.
                if (action == null) {
                    return;
                }
                // Every case only writes a log line at error level; no case changes activity state
                // or the UI.
                switch (action) {
                    //socket连接成功
                    case "com.velvetra.demo.SOCKET_CONNECTED":
                        Log.e("-------", "socket连接成功");
                        break;
                    //socket连接关闭
                    case "com.velvetra.demo.SOCKET_CLOSED":
                        Log.e("-------", "socket连接关闭");
                        break;
                    //socket连接异常
                    case "com.velvetra.demo.SOCKET_ERROR":
                        Log.e("-------", "socket连接异常");
                        break;
                    //呼叫方开始通话
                    case "com.velvetra.demo.SOCKET_RESPONSE_SUCCESS":
                        Log.e("-------", "呼叫方开始通话");
                        break;
                    //呼叫信息已发送至信令服务器
                    case "com.velvetra.demo.SOCKET_RESPONSE_WAITING":
                        Log.e("-------", "呼叫信息已发送至信令服务器");
                        break;
                    //呼叫方取消拨打
                    case "com.velvetra.demo.SOCKET_CANCEL_CALL":
                        Log.e("-------", "呼叫方取消拨打");
                        break;
                    //被呼叫方开始通话
                    case "com.velvetra.demo.SOCKET_START_COMMUNICATION":
                        Log.e("-------", "被呼叫方开始通话");
                        break;
                    //主动挂断
                    case "com.velvetra.demo.SOCKET_STOP_CALL":
                        Log.e("-------", "主动挂断");
                        break;
                }
            }
        });
        //注册：注册本地广播监听器
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    protected void btCallClick() {
        //发起方A，呼叫B
        Intent intent = new Intent(this, One2OneActivity.class);
        // userCode is the local user and PEER the other side; btIncomingCallClick swaps them (B
        // and A), so the two buttons, run on two devices, form one matching pair.
        intent.putExtra("userCode", "A");
        intent.putExtra("PEER", "B");
        // OPERATION 0 marks the caller here, while btIncomingCallClick sends 1 for the side that
        // waits to be called.
        intent.putExtra("OPERATION", 0);
        startActivity(intent);
    }

    protected void btIncomingCallClick() {
        //被呼叫方B，等待A的呼叫
        Intent intent = new Intent(this, One2OneActivity.class);
        intent.putExtra("userCode", "B");
        intent.putExtra("PEER", "A");
        intent.putExtra("OPERATION", 1);
        startActivity(intent);
    }
}
