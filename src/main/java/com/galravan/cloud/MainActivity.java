/*
 * Bridges a UI method channel to the VPN service. The channel handler stores the config from a
 * start call, asks the system for VPN consent, and starts the service through onActivityResult
 * once consent is granted. Stop, status and tunnelStatus calls each go to the service as an intent
 * action or are answered from fields. Replies to tunnelStatus are queued in tunnels until a
 * broadcast arrives. The two broadcast receivers are registered in onResume and unregistered in
 * onPause, so they listen only while the activity is resumed.
 */
package com.galravan.cloud;

import app.vpn.NotificationSupport;
import app.vpn.PendingCallback;
import app.vpn.VpnStateReceiver;

import channel.CallbackInvoker;

import ui.BaseActivity;
import ui.ConnectionHolder;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends BaseActivity {
    public static final int UNSET = 0;
    /**
     * Channel name passed to CallbackInvoker in configureEngine.
     */
    public final String vpnComponent;
    /**
     * Handed unchanged to the UI's status call; it starts as disconnected.
     */
    public String status;
    /**
     * Single worker thread, shut down in onDestroy.
     */
    public final ExecutorService executor;
    public final VpnStateReceiver stateReceiver;
    public String config;
    /**
     * Callbacks of tunnelStatus calls that have not been answered yet. Access is guarded by
     * synchronizing on the list itself, so any other code that touches it must lock the same
     * object.
     */
    public final ArrayList<PendingCallback> tunnels;
    public final Handler mainHandler;
    /**
     * Same JSON text as Constellation.EmptyTunnelStatus: a status with an empty tunnels array.
     */
    public final String emptyTunnelStatus;
    /**
     * Registered for VPN_TUNNEL_STATUS broadcasts in onResume.
     */
    public final VpnStateReceiver tunnelStatusReceiver;

    public MainActivity() {
        this.vpnComponent = "com.galravan.cloud/vpn";
        this.status = "disconnected";
        this.executor = Executors.newSingleThreadExecutor();
        // Registered for VPN_STATUS broadcasts in onResume.
        this.stateReceiver = new VpnStateReceiver(this, 0);
        this.tunnels = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.emptyTunnelStatus = "{\"tunnels\":[]}";
        this.tunnelStatusReceiver = new VpnStateReceiver(this, 1);
    }

    /**
     * Registers the handler of the UI's calls on channel vpnComponent.
     */
    @Override
    public final void configureEngine(ConnectionHolder engine) {
        // Dispatches on the method name. Names not listed in the switch are ignored, and their
        // result is never delivered.
        new CallbackInvoker(engine.state.request.bridge, this.vpnComponent, 20).setMethodCallHandler((method, arguments, result) -> {
            switch (method) {
                case "start":
                    // Any argument that is not a String throws ClassCastException here. The config
                    // is kept in a field because startVpnService may run later, after the consent
                    // activity returns.
                    this.config = (String) arguments;
                    // A null consent intent means the user already allowed this app's VPN.
                    Intent consent = VpnService.prepare(this);
                    if (consent != null) {
                        startActivityForResult(consent, 1001);
                    } else {
                        // Calling onActivityResult directly sends an already granted consent down
                        // the same path as a fresh one: request 1001 with RESULT_OK leads to
                        // startVpnService.
                        onActivityResult(1001, RESULT_OK, null);
                    }
                    return;
                case "stop":
                    startService(new Intent(this, NebulaVPNService.class).setAction("stop"));
                    return;
                case "status":
                    result.deliver(this.status);
                    return;
                case "tunnelStatus":
                    // Answered by tunnelStatusReceiver when the service broadcasts the status.
                    synchronized (this.tunnels) {
                        this.tunnels.add(new PendingCallback(result));
                    }
                    // The reply comes only after the service handles this action and broadcasts.
                    // Several calls made before then each queue their own callback.
                    startService(new Intent(this, NebulaVPNService.class).setAction("tunnelStatus"));
            }
        });
    }

    /**
     * Runs once VPN consent is granted, from onActivityResult. The config is whatever the last
     * start call stored, or null if none did.
     */
    public final void startVpnService() {
        System.out.println("activity.startVPNService");
        Intent intent = new Intent(this, NebulaVPNService.class);
        intent.setAction("start");
        intent.putExtra("config", this.config);
        startService(intent);
        System.out.println("Nebula Service Started");

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Request code 1002 must stay
        // distinct from 1001, which onActivityResult uses for VPN consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            System.out.println("activity.maybeRequestNotificationPermission: requesting POST_NOTIFICATIONS");
            requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 1002);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("activity.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN consent request is handled here; any other request code just reaches super.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                startVpnService();
            } else {
                Toast.makeText(this, "VPN permission denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // After shutdown, any further submit to the executor throws RejectedExecutionException.
        this.executor.shutdown();
    }

    @Override
    public final void onPause() {
        super.onPause();
        System.out.println("activity.onPause");
        // These calls pair with the registrations in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(this.stateReceiver);
        unregisterReceiver(this.tunnelStatusReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();
        System.out.println("activity.onResume");
        Intent intent = new Intent(this, NebulaVPNService.class);
        intent.setAction("status");
        // startService only queues the status action. The service receives it on the main thread
        // after this method returns, and by then both receivers below are registered.
        startService(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationSupport.registerReceiverCompat(this, this.stateReceiver, new IntentFilter("com.galravan.cloud.VPN_STATUS"));
            NotificationSupport.registerReceiverCompat(this, this.tunnelStatusReceiver, new IntentFilter("com.galravan.cloud.VPN_TUNNEL_STATUS"));
            // The early return keeps the plain registerReceiver calls below from registering each
            // receiver a second time.
            return;
        }
        registerReceiver(this.stateReceiver, new IntentFilter("com.galravan.cloud.VPN_STATUS"));
        registerReceiver(this.tunnelStatusReceiver, new IntentFilter("com.galravan.cloud.VPN_TUNNEL_STATUS"));
    }
}
