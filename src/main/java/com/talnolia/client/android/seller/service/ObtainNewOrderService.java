/*
 * Keeps a foreground service polling the server for new orders of three types: commodity, rooms
 * and xiyi. A timer posts to pollHandler, which sends one count request per type, each carrying
 * that type's max order id. When a type's totalCount is above zero, the service broadcasts
 * ACTION_NEWORDER_RECEIVE with that type. Bound clients use MyBinder to update the max ids and to
 * set the stop flag that onDestroy reads. One receiver refreshes a single type on request and
 * another slows polling to five minutes. A not-logged-in reply leads to a login retry with stored
 * credentials, or to an ACTION_UNLOGIN broadcast.
 */
package com.talnolia.client.android.seller.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.domain.BindPushInfo;
import com.talnolia.client.android.seller.domain.User;
import com.talnolia.client.android.seller.utils.StringUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ObtainNewOrderService extends Service {
    private Notification mForegroundNotification;

    private NotificationManager mForegroundNotificationManager;

    /**
     * Used both for notify and startForeground, so the foreground service takes over the
     * notification already posted in initForegroundNotice.
     */
    private int NOTIFY_ID_FRONT = 1;

    /**
     * Read only in onDestroy: false makes the service request its own restart, true lets it stop
     * for good.
     */
    public boolean needStop = false;

    private MyBinder mBinder;

    public class MyBinder extends Binder {

        /**
         * Any orderType other than ROOMS_ORDER or XIYI_ORDER, including an unknown one, updates
         * the commodity id. A null orderType makes the String switch throw NullPointerException.
         */
        public void changeMaxOrderId(String maxOrderId, String orderType) {
            switch (orderType) {
                case Constant.ROOMS_ORDER:
                    mMaxROrderId = maxOrderId;
                    break;
                case Constant.XIYI_ORDER:
                    mMaxXOrderId = maxOrderId;
                    break;
                default:
                    mMaxCOrderId = maxOrderId;
                    break;
            }
        }

        public void resetStopServiceFlag() {
            needStop = false;
        }

        public void setStopServiceFlag() {
            needStop = true;
        }

        public boolean getStopServiceFlag() {
            return needStop;
        }

        /**
         * Only the poll-time receiver is released here; the order-count receiver is released in
         * onDestroy.
         */
        public void unregisterBroadcast() {
            // Android throws IllegalArgumentException when a receiver that is not registered is
            // unregistered, so this must run at most once per service instance.
            if (changePollTimeReceiver != null) {
                unregisterReceiver(changePollTimeReceiver);
            }
        }
    }

    @Override
    public void onCreate() {
        // The notification is built before any start command so that onStartCommand can pass it to
        // startForeground.
        initForegroundNotice();
        mBinder = new MyBinder();
        findOrderCountReceiver = new FindOrderCountReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.ACTION_NEED_FIND_NEWORDER_RECEIVE);
        // Both receivers stay registered from here until onDestroy or unregisterBroadcast, so
        // broadcasts are handled even while no client is bound.
        registerReceiver(findOrderCountReceiver, intentFilter);

        changePollTimeReceiver = new ChangePollTimeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.ACTION_CHANGE_POLL_TIME_RECEIVE);
        registerReceiver(changePollTimeReceiver, filter);
    }

    private Timer timer;

    private TimerTask task;

    /**
     * The max ids start empty and are sent as order_id exactly as stored, so polls send an empty
     * id until a client calls changeMaxOrderId.
     */
    private String mMaxCOrderId = "";

    private String mMaxROrderId = "";

    private String mMaxXOrderId = "";

    /**
     * Milliseconds; 60 000 means one poll a minute. ChangePollTimeReceiver raises it to 300 000,
     * and later start commands reuse the raised value.
     */
    private long pollInterval = 60 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The timer is reused across repeated start commands; a later start cancels the earlier
        // task before scheduling its own, so only one polling task runs.
        if (timer == null)
            timer = new Timer();
        if (task != null)
            task.cancel();
        task = new TimerTask() {
            public void run() {
                Message message = new Message();
                // -200 is the only code pollHandler acts on; the timer and the poll-time receiver
                // both send it.
                message.what = -200;
                pollHandler.sendMessage(message);
            }
        };
        // The zero delay makes the first poll run at once; polls then follow at 0, 60 s, 120 s and
        // so on at the default interval.
        timer.scheduleAtFixedRate(task, 0, pollInterval);
        startForeground(NOTIFY_ID_FRONT, mForegroundNotification);
        // The result comes from the base Service implementation; the flags argument passed here
        // does not come from the caller.
        return super.onStartCommand(intent, 1, startId);
    }

    @SuppressLint("HandlerLeak")
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An exception thrown while starting a poll is dropped, so the timer keeps running and
            // the next tick tries again.
            try {
                switch (msg.what) {
                    case -200:
                        findNewOrderCount();
                        break;
                }
            } catch (Exception e) {

            }
        }
    };

    private FindOrderCountReceiver findOrderCountReceiver;

    private ChangePollTimeReceiver changePollTimeReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.i("TAG", "Services onDestory");
        // Unless a client set the stop flag through MyBinder, the service asks to be started again
        // by action; the new instance polls with its own timer and receivers, so this one releases
        // the poll-time receiver here (on logout MyBinder has already released it).
        if (!needStop) {
            // The restart is addressed by action only, so it depends on the manifest mapping
            // ACTION_NEWORDER_SERVICE to this service.
            Intent intent = new Intent(Constant.ACTION_NEWORDER_SERVICE);
            startService(intent);
            mBinder.unregisterBroadcast();
        }
        // The timer is cancelled whatever the flag says, so the restarted instance never runs
        // beside this one's task.
        task.cancel();
        timer.cancel();
        if (findOrderCountReceiver != null)
            unregisterReceiver(findOrderCountReceiver);
        super.onDestroy();

    }

    /**
     * optString returns "" for a missing key, and Integer.valueOf("") throws, which lands in the
     * catch with no broadcast. For {"totalCount":"3"} the value 3 is above 0, so a commodity
     * broadcast is sent; "0" sends nothing.
     */
    private Handler findCommOrderCountHandler = new BaseHandler(this) {
        @Override
        public void processSuccessData(Message message) {
            String responseData = message.obj.toString();
            try {
                JSONObject resultObj = new JSONObject(responseData);

                String totalCount = resultObj.optString("totalCount");
                if (Integer.valueOf(totalCount) > 0) {
                    Intent newOrderIntent = new Intent();
                    newOrderIntent.putExtra("orderType", Constant.COMMODITY_ORDER);
                    newOrderIntent.setAction(Constant.ACTION_NEWORDER_RECEIVE);
                    sendBroadcast(newOrderIntent);
                }

            } catch (Exception e) {

            }
        }

        @Override
        public void processUnLogin() {
            // A not-logged-in reply triggers a login retry; on success loginHandler polls all
            // three types again.
            autoLogin();
        }
    };

    /**
     * Same parsing and login retry as the commodity handler, but the broadcast carries
     * ROOMS_ORDER.
     */
    private Handler findRoomsOrderCountHandler = new BaseHandler(this) {
        @Override
        public void processSuccessData(Message message) {
            String responseData = message.obj.toString();
            try {
                JSONObject resultObj = new JSONObject(responseData);

                String totalCount = resultObj.optString("totalCount");
                if (Integer.valueOf(totalCount) > 0) {
                    Intent newOrderIntent = new Intent();
                    newOrderIntent.putExtra("orderType", Constant.ROOMS_ORDER);
                    newOrderIntent.setAction(Constant.ACTION_NEWORDER_RECEIVE);
                    sendBroadcast(newOrderIntent);
                }

            } catch (Exception e) {

            }
        }

        @Override
        public void processUnLogin() {
            autoLogin();
        }
    };

    /**
     * Same as the rooms handler, except the broadcast carries XIYI_ORDER.
     */
    private Handler findXiyiOrderCountHandler = new BaseHandler(this) {
        @Override
        public void processSuccessData(Message message) {
            String responseData = message.obj.toString();
            try {
                JSONObject resultObj = new JSONObject(responseData);

                String totalCount = resultObj.optString("totalCount");
                if (Integer.valueOf(totalCount) > 0) {
                    Intent newOrderIntent = new Intent();
                    newOrderIntent.putExtra("orderType", Constant.XIYI_ORDER);
                    newOrderIntent.setAction(Constant.ACTION_NEWORDER_RECEIVE);
                    sendBroadcast(newOrderIntent);
                }

            } catch (Exception e) {

            }
        }

        @Override
        public void processUnLogin() {
            autoLogin();
        }
    };

    /**
     * Sends three requests to the same URL that differ only in order_type and max id. Each request
     * has its own handler, so each result is broadcast with its own type.
     */
    private void findNewOrderCount() {
        HashMap<String, String> paramsComm = new HashMap<String, String>();
        paramsComm.put("commodityOrder.order_id", mMaxCOrderId);
        paramsComm.put("commodityOrder.order_status", "BOOK");
        paramsComm.put("commodityOrder.order_type", Constant.COMMODITY_ORDER);
        AccessNetworkAsync commAsyn = new AccessNetworkAsync(this, paramsComm, Constant.URL_FIND_GOODS_ORDER_COUNT,
                false);
        commAsyn.execute(findCommOrderCountHandler);

        HashMap<String, String> paramsRoom = new HashMap<String, String>();
        paramsRoom.put("commodityOrder.order_id", mMaxROrderId);
        paramsRoom.put("commodityOrder.order_status", "BOOK");
        paramsRoom.put("commodityOrder.order_type", Constant.ROOMS_ORDER);
        AccessNetworkAsync roomsAsyn = new AccessNetworkAsync(this, paramsRoom, Constant.URL_FIND_GOODS_ORDER_COUNT,
                false);
        roomsAsyn.execute(findRoomsOrderCountHandler);

        HashMap<String, String> paramsXiyi = new HashMap<String, String>();
        paramsXiyi.put("commodityOrder.order_id", mMaxXOrderId);
        paramsXiyi.put("commodityOrder.order_status", "BOOK");
        paramsXiyi.put("commodityOrder.order_type", Constant.XIYI_ORDER);
        AccessNetworkAsync xiyiAsyn = new AccessNetworkAsync(this, paramsXiyi, Constant.URL_FIND_GOODS_ORDER_COUNT,
                false);
        xiyiAsyn.execute(findXiyiOrderCountHandler);
    }

    /**
     * Refreshes a single type. The receiver passes optString's result, so a missing order_type
     * arrives as "" and falls to the default, querying commodity orders.
     */
    private void findOrderCountByType(String orderType) {
        HashMap<String, String> params = new HashMap<String, String>();
        Handler handler;
        params.put("commodityOrder.order_status", "BOOK");
        switch (orderType) {
            case Constant.ROOMS_ORDER:
                params.put("commodityOrder.order_id", mMaxROrderId);
                params.put("commodityOrder.order_type", Constant.ROOMS_ORDER);
                handler = findRoomsOrderCountHandler;
                break;
            case Constant.XIYI_ORDER:
                params.put("commodityOrder.order_id", mMaxXOrderId);
                params.put("commodityOrder.order_type", Constant.XIYI_ORDER);
                handler = findXiyiOrderCountHandler;
                break;
            default:
                params.put("commodityOrder.order_id", mMaxCOrderId);
                params.put("commodityOrder.order_type", Constant.COMMODITY_ORDER);
                handler = findCommOrderCountHandler;
                break;
        }
        AccessNetworkAsync asyn = new AccessNetworkAsync(this, params, Constant.URL_FIND_GOODS_ORDER_COUNT, false);
        asyn.execute(handler);
    }

    /**
     * Expects a "message" extra holding JSON such as {"flag":"refresh","order_type":...}. Any
     * other flag is ignored, and text that is not JSON is dropped in the catch.
     */
    public class FindOrderCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            try {
                JSONObject jsonObj = new JSONObject(message);
                String flag = jsonObj.optString("flag");
                String orderType = jsonObj.optString("order_type");
                if ("refresh".equals(flag)) {
                    findOrderCountByType(orderType);
                }
            } catch (JSONException e) {
            }
        }

    }

    /**
     * Whatever the intent holds, the interval becomes five minutes and polling restarts with an
     * immediate poll. A cancelled java.util.Timer cannot schedule again, so a new Timer is built.
     * This handler uses the task and timer made in onStartCommand, so it expects a start command
     * to have come first.
     */
    public class ChangePollTimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            pollInterval = 5 * 60 * 1000;
            task.cancel();
            timer.cancel();
            task = null;
            timer = null;
            timer = new Timer();
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = -200;
                    pollHandler.sendMessage(message);
                }
            };
            timer.scheduleAtFixedRate(task, 0, pollInterval);

        }

    }

    /**
     * Push-channel parameters are added only when bind info exists. With no stored user, or with
     * an empty login name or password, no request is sent and only the ACTION_UNLOGIN broadcast
     * goes out.
     */
    private void autoLogin() {
        BindPushInfo bindPushInfo = ApplicationContext.mApplicationContext.getBindPushInfo();

        HashMap<String, String> params = new HashMap<String, String>();

        if (null != bindPushInfo) {
            String channelId = bindPushInfo.getChannelId();
            params.put("baiduPush.channel_id", channelId);
            params.put("baiduPush.baidu_app", Constant.BAIDU_APP);
        }
        User user = ApplicationContext.mApplicationContext.getUserInfo();

        if (user == null) {
            reLogin();
        } else {
            String login_name = user.getLoginName();
            String password = user.getPassword();
            if (StringUtils.isEmpty(login_name) || StringUtils.isEmpty(password)) {
                reLogin();
            } else {
                params.put("login_name", login_name);
                params.put("password", password);

                AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(this, params, Constant.URL_LOGIN, false);
                accessNetworkAsyn.execute(loginHandler);
            }
        }
    }

    /**
     * On success the navigation broadcast goes first, then all three types are polled again, not
     * just the one whose request hit the login check.
     */
    private Handler loginHandler = new BaseHandler(this) {

        @Override
        public void processSuccessData(Message message) {
            Intent intent = new Intent();
            intent.setAction(Constant.ACTION_TO_NAV);
            sendBroadcast(intent);
            findNewOrderCount();
        }

        @Override
        public void processError() {
            reLogin();
        }

    };

    private void initForegroundNotice() {
        // The notification is built with the app's icon and no text; it exists so startForeground
        // has something to show.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);
        notifyBuilder.setSmallIcon(R.drawable.icon_logo);
        mForegroundNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mForegroundNotification = notifyBuilder.build();
        // The id matches NOTIFY_ID_FRONT, which startForeground uses later, so one notification
        // entry is shared.
        mForegroundNotificationManager.notify(NOTIFY_ID_FRONT, mForegroundNotification);
    }

    /**
     * Only broadcasts ACTION_UNLOGIN; the service keeps polling, and the receivers of that action
     * decide what happens next.
     */
    private void reLogin() {
        Intent intent = new Intent();
        intent.setAction(Constant.ACTION_UNLOGIN);
        sendBroadcast(intent);
    }
}
