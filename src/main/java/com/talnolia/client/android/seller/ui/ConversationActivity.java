/*
 * Shows a private chat screen for the target whose id and title arrive as query parameters on the
 * launching intent's data URI, with an overlay of the seller's quick messages. onCreate sets the
 * title and either fetches the target user from the server (saved locally by findUserHandler) or
 * renames the local record. It then registers ShowQuickMsgReceiver and starts loading quick
 * messages into quickMsgList. That list is shared by quickMsgHandler (which appends),
 * QuickMsgAdapter (which displays), the item click handler and the receiver. A picked message
 * opens an editor, and sending goes through RongIM; onDestroy unregisters the receiver.
 */
package com.talnolia.client.android.seller.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.databse.UserInfoDao;
import com.talnolia.client.android.seller.domain.RongLocalUser;
import com.talnolia.client.android.seller.domain.User;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;
import com.talnolia.client.android.seller.utils.StringUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationActivity extends FragmentActivity {
    
    private TextView tv_title_chat;
    private ShowQuickMsgReceiver showQuickMsgReceiver;
    /**
     * Shared by reference with QuickMsgAdapter, so items appended by quickMsgHandler show up after
     * notifyDataSetChanged; it stays empty until the server reply arrives.
     */
    private List<Map<String,String>> quickMsgList = new ArrayList<Map<String,String>>();
    private ImageButton backBtn;
    private ImageView closeXImage;
    private LinearLayout msgEditLay;
    private EditText msgEditText;
    private Button sendEditMsg;
    private Button closeEdit;
    /**
     * Overlay holding the quick message list: the receiver shows it, and closeXImage or a
     * successful send hides it.
     */
    private RelativeLayout maskLay;
    private ListView quickMsgListView;
    private QuickMsgAdapter quickMsgAdapter;
    /**
     * Shown and hidden together with msgEditLay whenever the editor opens or closes.
     */
    private LinearLayout bottomMaskLay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation);
        
        tv_title_chat = (TextView) findViewById(R.id.tv_title_chat);
        backBtn = (ImageButton)findViewById(R.id.commonBackBtn);
        backBtn.setVisibility(View.VISIBLE);
        closeXImage = (ImageView)findViewById(R.id.closeXImage);
        
        msgEditLay = (LinearLayout)findViewById(R.id.msgEditLay);
        msgEditText = (EditText)findViewById(R.id.msgEditText);
        maskLay = (RelativeLayout)findViewById(R.id.maskLay);
        
        bottomMaskLay = (LinearLayout)findViewById(R.id.bottomMaskLay);
        sendEditMsg = (Button)findViewById(R.id.sendEditMsg);
        closeEdit = (Button)findViewById(R.id.closeEdit);
        
        backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ConversationActivity.this.finish();
            }
        });
        closeXImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                maskLay.setVisibility(View.GONE);
            }
        });
        /**
         * 这里需要动态设置标题
         */
        Uri uri = getIntent().getData();
        // With an empty targetId nothing below runs: the title keeps its layout default, no
        // receiver is registered and no quick messages load.
        final String targetId = uri.getQueryParameter("targetId");
        if (!StringUtils.isEmpty(targetId)) {
            String title = uri.getQueryParameter("title");
            if (!StringUtils.isEmpty(title)) {
                tv_title_chat.setText(title);
            }
            try {
                RongLocalUser rm = UserInfoDao.getInstance(this).findUserById(targetId);
                // The server is asked when there is no local record, or when the title equals the
                // id (e.g. targetId "1001" with title "1001"), so a real name can replace it.
                if (rm == null || targetId.equals(title)) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("user.staff_id", targetId);
                    AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
                            ConversationActivity.this, params,
                            Constant.URL_FINDUSER_BYID, false);
                    // The reply is handled later by findUserHandler, which stores the user; this
                    // method does not wait for it.
                    accessNetworkAsyn.execute(findUserHandler);
                } else {
                    // A local record whose name differs from a passed title is overwritten with
                    // the title, so the last title used wins.
                    if (!StringUtils.isEmpty(title) && !rm.getUserName().equals(title)) {
                        UserInfoDao.getInstance(this).updateUser(
                                targetId, title, "", "NORMAL");
                    }
                }
            } catch (Exception e) {
            }
            // Registered only when targetId is present, which is why onDestroy checks for null
            // before unregistering.
            showQuickMsgReceiver = new ShowQuickMsgReceiver();
            IntentFilter showQuickFilter = new IntentFilter();
            showQuickFilter.addAction(Constant.ACTION_QUICKMESSAGE_RECEIVE);
            registerReceiver(showQuickMsgReceiver, showQuickFilter);
            
            quickMsgListView = (ListView)findViewById(R.id.quickMsgListView);
            quickMsgAdapter = new QuickMsgAdapter(quickMsgList);
            quickMsgListView.setAdapter(quickMsgAdapter);
            quickMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // A click does not send the text. It copies the message into the editor so the
                    // seller can change it first.
                    final String msg = quickMsgList.get(position).get("msg_text");
                    bottomMaskLay.setVisibility(View.VISIBLE);
                    msgEditLay.setVisibility(View.VISIBLE);
                    msgEditText.setText(msg);
                }
            });
            sendEditMsg.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    String msg = msgEditText.getText().toString();
                    // Empty text only shows a toast, and the editor and overlays stay open.
                    if (StringUtils.isEmpty(msg)) {
                        Toast.makeText(ConversationActivity.this, "发送的消息不能为空!", Toast.LENGTH_SHORT).show();
                    } else {
                        sendInstantMessage(targetId, msg);
                        // All three layers close as soon as the message is handed to RongIM,
                        // whatever the outcome; a failure is reported later by the send callback's
                        // toast.
                        msgEditLay.setVisibility(View.GONE);
                        bottomMaskLay.setVisibility(View.GONE);
                        maskLay.setVisibility(View.GONE);
                    }
                }
            });
            closeEdit.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Only the editor closes, and maskLay stays visible so another quick message
                    // can be picked.
                    msgEditLay.setVisibility(View.GONE);
                    bottomMaskLay.setVisibility(View.GONE);
                }
            });
            // Runs once per activity creation; each reply appends to quickMsgList and does not
            // replace it.
            findSellerQuickMsg();
        }
    }
    /**
     * 发送消息
     */
    private void sendInstantMessage(String targetId,final String msg) {
        if (StringUtils.isEmpty(msg)) {
            Toast.makeText(this, "发送的消息内容不能为空!", Toast.LENGTH_LONG).show();
        } else {
            // Sends the text as a PRIVATE conversation message to targetId. On success the
            // callback does nothing; on error it shows a toast on this activity.
            RongIM
                .getInstance()
                        .getRongIMClient()
                        .sendMessage(
                                Conversation.ConversationType.PRIVATE,
                                targetId,
                                TextMessage.obtain(msg), "您有新的消息",
                                "您有新的消息",
                                new RongIMClient.SendMessageCallback() {

                                    @Override
                                    public void onError(Integer messageId,
                                            RongIMClient.ErrorCode e) {
                                        Toast.makeText(ConversationActivity.this,
                                                "发送消息失败,请稍后再试",
                                                Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onSuccess(Integer messageId) {
                                    }
                                });
        }
    }
    /**
     * 获取用户信息
    */
    private Handler findUserHandler = new BaseHandler(this) {
        @Override
        public void processSuccessData(android.os.Message msg) {
            try {
                String json = msg.obj.toString();
                JSONObject object = new JSONObject(json);
                JSONObject list = object.getJSONObject("list");
                String userId = list.getString("staff_id");
                String userName = list.getString("login_name");
                String status = list.getString("user_status");
                UserInfoDao.getInstance(ConversationActivity.this).saveUser(userId, userName, "",
                        status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * 加载卖家快捷消息
     */
    private void findSellerQuickMsg() {
        // The quick messages belong to the logged-in seller, identified by that user's staff id,
        // and the query is limited to the SELLER flag.
        User user = ApplicationContext.mApplicationContext.getUserInfo();
        String sellerId = user.getStaffId();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("quickMsg.seller_id", sellerId);
        params.put("quickMsg.msg_flag", "SELLER");
        AccessNetworkAsync accessNetworkAsyn = new AccessNetworkAsync(
                ConversationActivity.this, params,
                Constant.URL_FIND_QUICKMSG_SELLER, true);
        accessNetworkAsyn.execute(quickMsgHandler);
    }
    
    /**
     * Turns each element of the reply's "list" array into a map with msg_id and msg_text, appends
     * it to quickMsgList, then tells the adapter to redraw. Parse errors are swallowed silently.
     */
    private Handler quickMsgHandler = new BaseHandler(this) {
        @Override
        public void processSuccessData(android.os.Message msg) {
            try {
                String json = msg.obj.toString();
                JSONObject object = new JSONObject(json);
                // An element missing either key throws, which skips notifyDataSetChanged for the
                // elements already appended in this pass.
                JSONArray list = object.getJSONArray("list");
                for (int i=0; i<list.length(); i++) {
                    JSONObject aObj = list.getJSONObject(i);
                    Map<String,String> mapContent = new HashMap<String,String>();
                    mapContent.put("msg_id", aObj.getString("msg_id"));
                    mapContent.put("msg_text", aObj.getString("msg_text"));
                    quickMsgList.add(mapContent);
                }
                quickMsgAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Renders each quick message as a row showing only its msg_text.
     */
    protected class QuickMsgAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String,String>> dataList;
        public QuickMsgAdapter(List<Map<String,String>> objects) {
            mInflater = LayoutInflater.from(ConversationActivity.this);
            // The list is kept by reference, not copied, so changes made through quickMsgList are
            // what getCount and getView see.
            dataList = objects;
        }
        @Override
        public int getCount() {
            return dataList.size();
        }
        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is returned; the click handler also indexes
            // quickMsgList by position.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder mh;
            // A recycled row already carries its MyHolder in the tag, so findViewById runs only
            // once for each inflated row.
            if (convertView == null) {
                mh = new MyHolder();
                convertView = mInflater.inflate(R.layout.item_quickmsg, null);
                // The row was inflated with no parent, which drops its root layout params, so
                // full-width and wrap-content params are set here.
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 
                        AbsListView.LayoutParams.WRAP_CONTENT));
                mh.msgTxt = (TextView) convertView.findViewById(R.id.msgTxt);
                convertView.setTag(mh);
            } else {
                mh = (MyHolder) convertView.getTag();
            }
            mh.msgTxt.setText(dataList.get(position).get("msg_text"));
            return convertView;
        }
        private class MyHolder {
            public TextView msgTxt;
        }
    }
    /**
     * 接收广播,显示快捷消息
     */
    
    public class ShowQuickMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Also fires before the quick message request has returned, so an early broadcast gets
            // this toast even if messages exist on the server.
            if (quickMsgList.size() <= 0) {
                Toast.makeText(ConversationActivity.this, "您暂时没有可用的快捷消息!", Toast.LENGTH_LONG).show();
                return;
            }
            maskLay.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onDestroy() {
        // Null when targetId was empty, because registration was then skipped.
        if (showQuickMsgReceiver != null) {
            unregisterReceiver(showQuickMsgReceiver);
        }
        super.onDestroy();
    }
}
