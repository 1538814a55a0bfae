/*
 * Holds the seller client's shared constants: Handler message codes sent by the async network
 * tasks, relative server endpoint paths, absolute and page URLs, broadcast action names, and
 * request and result codes for activity calls. Every member is a static final literal.
 */
package com.talnolia.client.android.seller.config;

public class Constant {
	
	/**
	 * Includes the leading dot, so it can be appended directly to a base file name.
	 */
	public static final String IMGTYPE_JPG = ".jpg";

	public static final int PAGESIZE = 10;// 分页大小

	/**
	 * Codes the async tasks send as the message type: 1 is success, 0 means the server asked for
	 * login, -1 is a server-side failure carrying a msg, -2 a timeout, -3 an unexpected exception,
	 * -4 another network error, and -5 a reply that AccessNetworkAsync could not parse as JSON.
	 */
	public static final int MSG_ERROR = -1;
	public static final int MSG_SUCCESS = 1;
	public static final int MSG_UNLOGIN = 0;
	public static final int MSG_TIMEOUT = -2;
	public static final int MSG_UNKNOWNERR = -3;
	public static final int MSG_HTTP_UNKNOWN = -4;
	public static final int MSG_GETDATA_ERROR = -5;
	public static final int MSG_NONET = -6;

	public static final String DB_NAME = "sellerClientDb"; // 数据库名
	
	public static final String LOGIN_INFO = "LoginInfo";
	
	public static final String USER_ROLE_INFO = "UserRoleInfo";
	
	public static final String SERVER_INFO = "ServerInfo";
	
	public static final String BIND_PUSH_INFO = "BindPushInfo";
	
	public static final String TIP_INFO = "always_tip";
	
	/**
	 * Endpoint paths have no leading slash because the network tasks append them to the server URL
	 * plus "/". A query string, as in URL_SELLER_TYPE, travels with the path, while the parameters
	 * go in the POST body.
	 */
	public static final String URL_LOGIN = "android/seller/login.action";
	
	public static final String URL_LOGOUT = "android/seller/logout.action";
	public static final String URL_CHECK_LOGIN = "android/seller/checkLogin.action";
	
	public static final String URL_CHECKVERSION = "android/seller/versionUpdate.action";
	

	public static final String URL_GOODS_INSERT = "android/seller/insertTuangouSimple.action";
	public static final String URL_SELLER_INSERT = "android/seller/insertSellerSimple.action";
	public static final String URL_SELLER_TYPE = "common/findNodes.action?business_type=SELLER";
	
	public static final String URL_FINDUSER_BYID = "android/seller/findUserById.action";
	public static final String URL_FINDREGIONLIST = "common/region!findByParentCode.action";
	public static final String URL_UPLOAD_IMG = "common/attachment!insertImage.action";
	public static final String URL_REPORT_WIFI = "wifi/wifi!Insert.action";
	
	public static final String URL_ACCEPT_ORDER = "weixin/acceptOrderHeader.action"; //接受订单
	public static final String URL_ABOLISH_ORDER = "weixin/abolishOrder.action";	//拒绝订单
	public static final String URL_CONFIRM_ORDER = "weixin/confirmOrder.action";	//确认下单
	public static final String URL_FIND_NEWORDERLIST = "android/seller/newOrderList.action";//获取新消息列表
	
	public static final String URL_FIND_GOODS_ORDER_LIST = "android/seller/commodityOrderList.action";//获取商品订单列表
	public static final String URL_FIND_GOODS_ORDER_COUNT = "android/seller/commodityOrderCount.action";//商品订单条数
	public static final String URL_FIND_GOODS_ORDER_DETAIL = "weixin/listBody.action";//获取商品订单明细列表
	
	public static final String URL_ADD_GOODS_TYPE = "android/seller/insertCommodityType.action";//新增商品分类
	public static final String URL_CHANGE_GOODS_TYPE_ORDER = "android/seller/updateCommodityType.action";//排序商品分类
	public static final String URL_DEL_GOODS_TYPE = "android/seller/deleteCommodityType.action";//删除商品分类
	public static final String URL_FIND_GOODS_TYPE = "android/seller/listCommodityType.action";//获取商品分类列表
	
	public static final String URL_FIND_GOODS_BY_TYPE = "android/seller/listCommodity.action";//列出某一商品分类下的商品
	public static final String URL_CHANGE_GOODS_PRICE = "android/seller/updatePrice.action";//修改商品价格
	
	public static final String URL_FIND_QUICKMSG_SELLER = "android/seller/findQuickMsg.action";//获取卖家快捷回复
	
	public static final String URL_GET_RONG_ROKEN = "android/seller/obtainRongCloudToken.action";//获取融云的Token
	
	public static final String URL_BIND_PUSH = "android/seller/bindPush.action";//绑定个推id
	
	public static final String URL_LIST_PROMOTION = "android/seller/listPromotion.action";//获取商家设置的折扣价
	
	/**
	 * Unlike the endpoint paths above, these page paths begin with a slash, so joining one to a
	 * base that already ends in a slash would double it.
	 */
	public static final String NAV_URL_INIT = "/2.0/zlydSeller/login.jsp";//登陆初始化页面
	public static final String NAV_URL_NAVIGATION = "/2.0/zlydSeller/navigation.jsp";//导航
	public static final String NAV_URL_ROOMSORDERLIST = "/2.0/zlydSeller/roomsOrderList.jsp";//标间订单列表
	public static final String NAV_URL_XIYIORDERLIST = "/2.0/zlydSeller/xiyiOrderList.jsp";//洗衣订单列表
	public static final String NAV_URL_COMMORDERLIST = "/2.0/zlydSeller/commodityOrderList.jsp";//商品订单列表
	
	
	/**
	 * Absolute URLs, used as they are rather than joined to the server URL.
	 */
	public static final String DETECT_URL = "http://ip.3322.org";
	public static final String AUTHENTICATE_URL = "http://www.baidu.com";// 探测网络是否真正可用的URL
	
	/**
	 * Intent action strings: a sender and its receiver must use the identical value, so changing
	 * one breaks every pairing that relies on it.
	 */
	public static final String ACTION_NEWORDER_SERVICE = "amode.intent.action.newOrder.service";// 接收新订单消息的service
	public static final String ACTION_NEWORDER_RECEIVE = "amode.intent.action.newOrder.receive"; // 接收新订单消息的广播
	
	public static final String ACTION_UNLOGIN = "amode.intent.action.unlogin.receive"; // 登陆失败，需要重新登陆的广播
	public static final String ACTION_TO_NAV = "amode.intent.action.tonav.receive"; //登陆超时后自动登陆，跳转到导航界面广播
	public static final String ACTION_BIND_FINISH_RECEIVE = "amode.intent.action.finishbind.receive";//移动推送绑定Id跳转到导航界面
	public static final String ACTION_QUICKMESSAGE_RECEIVE = "amode.intent.action.quickmessage.receive";//接收到新的卖家快捷回复后的广播
	public static final String ACTION_CHANGE_COOKIE = "amode.intent.action.changecookie.receive";//刷新cookie，在接收融云推送后根据标识决定
	public static final String ACTION_NEED_FIND_NEWORDER_RECEIVE = "amode.intent.action.needfindneworder.receive";//当新订单服务没有启动时，接收到服务器消息，通知客户端查新订单
	public static final String ACTION_CHANGE_POLL_TIME_RECEIVE = "amode.intent.action.changePollTime.receive";//接收到改变轮询时间的广播
	
	/**
	 * Request codes here run from 21 to 27 and the result codes below from 31 to 36, so the two
	 * groups share no value.
	 */
	public static final int SELECET_A_PICTURE_AFTER_KIKAT = 24;//4.4之后的选取图片
	public static final int FROMPHOTO = 21;			//从相册选择
	public static final int FROMCAMERA = 22;		// 从相机选择
	public static final int CROP = 23;				// 剪切
	
	public static final int REQU_ADD_GOODS_CATEGORY = 26;//请求新增一项商品分类
	public static final int REQU_GOODS_ORDER_DETAIL = 27;//请求商品订单详情
	public static final int REQU_SHOW_GOODS_CATEGORYLIST = 25;//请求获取商品分类列表
	
	public static final int RESU_ADD_GOODS_TYPE_SUCC = 31;//回调成功新增商品分类
	public static final int RESU_NEED_REFRESH = 32;//需要刷新
	public static final int RESU_NEED_REFRESH_BOOK = 33;//需要刷新预定订单
	public static final int RESU_NEED_REFRESH_ACCEPT = 34;//需要刷新可接订单
	public static final int RESU_NEED_REFRESH_GOODS_LIST = 35;//需要刷新商品列表
	public static final int RESU_NEED_REFRESH_GOODS_LIST_ALL = 36;
	
	public static final String TOKEN_SUCCESS_CODE = "200";//融云连接返回值
	
	public static final String TUANGOU_INDEX_URL = "http://m.tuangou.example";//易团购URL
	
	public static final String BAIDU_APP = "AmodeSellerClient";
	
	public static final String RONG_APP_NAME = "AmodeUserClient";
	
	public static final String RONGCLOUD_USER = "RongCloudUser";
	
	public static final String COMMODITY_ORDER = "COMMODITY";
	
	public static final String XIYI_ORDER = "XIYI";
	
	public static final String ROOMS_ORDER = "ROOMS";
	
}
