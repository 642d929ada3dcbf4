/*
 * Wraps the HTTP endpoints of a device's firmware and download service as static helpers. Each
 * method builds a URL or a form-style text body and hands it to an asynchronous loopj client, so
 * results arrive later through the caller's response handler rather than as return values. Most
 * calls go through postData and getData on a shared 30-second client. A second shared 7-second
 * client serves download, bridging, product-info, date-time and card requests. setCardwork builds
 * its own 60-second client on each call. The clients are created once in the static initializer
 * and shared by every caller.
 */
package com.velrelin.yuwei.http;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.log.MyLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class HttpConnection {
	private final static String TAG = HttpConnection.class.getSimpleName();
	/**wifi连接下，超时应该不会太长*/
	private static AsyncHttpClient defaultAsyncHttpClient = null;
	/**超时较短的客户端，用于下载、产品信息、卡状态等请求*/
	private static AsyncHttpClient otherAsyncHttpClient = null;
	static {
		// Timeouts are in milliseconds, so 30 * 1000 gives 30 seconds. This client backs postData
		// and getData, which most helpers route through.
		defaultAsyncHttpClient = new AsyncHttpClient();
		defaultAsyncHttpClient.setTimeout(30 * 1000);
		// At 7 * 1000 = 7 seconds, a request made with this client fails well before one made with
		// the default client would.
		otherAsyncHttpClient = new AsyncHttpClient();
		otherAsyncHttpClient.setTimeout(7 * 1000);
	}
	/**
	 * Renders the full stack trace, including causes, as printed by printStackTrace into a
	 * StringWriter. A null throwable yields null rather than an empty string.
	 */
	protected static String throwableToString(Throwable t) {
		String throwable;
		if (t == null) {
			throwable = null;
		} else {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			t.printStackTrace(printWriter);
			throwable = writer.toString();
		}
		return throwable;
	};

	/**
	 * Form-encodes as UTF-8, so a space becomes "+" and "/" becomes "%2F". A null value passes
	 * through as null instead of throwing.
	 */
	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	
	/**
	 * 停止下载
	 * @param context
	 * @param fileName
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void stopDownload(Context context, String fileName, AsyncHttpResponseHandler responseHandler) throws Exception {
		postDownloadOperation(context, fileName, 1, responseHandler);
	}
	
	/**
	 * 删除下载
	 * @param context
	 * @param fileName
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void deleteDownload(Context context, String fileName, AsyncHttpResponseHandler responseHandler) throws Exception {
		postDownloadOperation(context, fileName, 2, responseHandler);
	}
	
	/**
	 * 恢复下载
	 * @param context
	 * @param fileName
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void startDownload(Context context, String fileName, AsyncHttpResponseHandler responseHandler) throws Exception {
		postDownloadOperation(context, fileName, 3, responseHandler);
	}
	
	/**
	 * Shared by stop (1), delete (2) and resume (3), so request carries only those codes from this
	 * class. For example, deleteDownload with "a.mp4" posts "fileName=a.mp4&request=2". fileName
	 * is inserted as given, and the post goes through the 30-second default client.
	 */
	public static void postDownloadOperation(Context context, String fileName, int request, AsyncHttpResponseHandler responseHandler) throws Exception {
		StringEntity stringEntity = new StringEntity("fileName=" + fileName + "&request=" + request, "UTF-8");
		postData(context, GlobalConsts.Download.OPERATION_DOWNLOAD_URL, stringEntity, "text/html", responseHandler);
	}
	
	/**
	 * 下载文件
	 * @param context
	 * @param source
	 * @param target
	 * @param responseHandler
	 * @throws Exception 
	 */
	public static void postDownload(Context context, String source, String target, AsyncHttpResponseHandler responseHandler) throws Exception {
		// Calls the short-timeout client directly instead of postData. source and target are
		// placed into the body as given.
		StringEntity stringEntity = new StringEntity("fileUrl=" + source + "&fileName=" + target, "UTF-8");
		otherAsyncHttpClient.post(context, GlobalConsts.Download.ADD_DOWNLOAD_URL, stringEntity, "text/html", responseHandler);
	}
	
	/**
	 * 获取下载列表
	 * @param context
	 * @param responseHandler
	 */
	public static void getDownloadList(Context context, AsyncHttpResponseHandler responseHandler) throws Exception{
		// Plain GET with no parameters, using the 7-second client.
		otherAsyncHttpClient.get(context, GlobalConsts.Download.LIST_DOWNLOAD_URL,  responseHandler);
	}
	
	/**
	 * true calls turnOnNas and false calls turnOffNas. Both post the same body to different URLs.
	 */
	public static void operationNAS(Context context, boolean status, AsyncHttpResponseHandler responseHandler) throws Exception {
		if (status) {
			turnOnNas(context, responseHandler);
		} else {
			turnOffNas(context, responseHandler);
		}
	}
	
	private static void turnOnNas(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		// The body carries no data of its own. The endpoint URL alone selects the action, but a
		// non-empty form body is still sent.
		StringEntity stringEntity = new StringEntity("1=1");
		postData(context, GlobalConsts.Firmware.TURN_ON_NAS, stringEntity, "text/html", responseHandler);
	}
	
	private static void turnOffNas(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		StringEntity stringEntity = new StringEntity("1=1");
		postData(context, GlobalConsts.Firmware.TURN_OFF_NAS, stringEntity, "text/html", responseHandler);
	}
	
	public static void getNasStatus(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_NAS_STATUS, responseHandler);
	}
	
	public static void getEth1Status(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_ETH_STATUS, responseHandler);
	}
	
	public static void turnOffPower(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
	    StringEntity stringEntity = new StringEntity("1=1");
		// This postData overload supplies "text/html" as the content type, so the request matches
		// the explicit overloads used elsewhere.
		postData(context, GlobalConsts.Firmware.TURN_OFF_POWER, stringEntity, responseHandler);
	}
	
	/**
	 * 获取无线桥接设置信息
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getWDS(Context context, AsyncHttpResponseHandler responseHandler) throws Exception{
		// Uses the 7-second client, unlike exitWDS and setWDS, which go through the 30-second
		// default.
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_WDS, responseHandler);
	}
	
	/**
	 * 退出无线桥接
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void exitWDS(Context context, AsyncHttpResponseHandler responseHandler) throws Exception{
		StringEntity stringEntity = new StringEntity("1=1");
		postData(context, GlobalConsts.Firmware.EXIT_WDS, stringEntity, responseHandler);
	}
	
	/**
	 * 无线桥接wifi
	 * @param context
	 * @param params
	 * @param responseHandler
	 * @throws UnsupportedEncodingException
	 */
	public static void setWDS(Context context, HashMap<String, String> params, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException{
		// Joins the entries as key=value pairs, adding "&" only between them. HashMap iteration
		// order is unspecified, so {a=1, b=2} may post as "a=1&b=2" or "b=2&a=1". Keys and values
		// are not encoded, and a null map throws NullPointerException.
		StringBuffer sb = new StringBuffer();
		for(Map.Entry<String, String> entry : params.entrySet()){
			if(sb.length() > 0)
				sb.append("&");
			sb.append(entry.getKey() + "=" +  entry.getValue());
		}
		// Logs the body appended to the URL as if it were a query string, although the data is
		// actually sent in the POST body.
		MyLog.d("BridgingWifiActivity", "SET_WDS = " + GlobalConsts.Firmware.SET_WDS + "?" + sb.toString());
		StringEntity stringEntity = new StringEntity(sb.toString(), "UTF-8");
		postData(context, GlobalConsts.Firmware.SET_WDS, stringEntity, responseHandler);
	}
	
	/**
	 * 获取Ap服务器扫描到的AP列表
	 * @param context
	 * @param responseHandler
	 */
	public static void getApList(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_AP_LIST_URL, responseHandler);
    }
	/**
	 * 获取挂载情况
	 * @param context
	 * @param responseHandler
	 */
	public static void getMountStatus(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_MOUTS_URL, responseHandler);
    }
	
	/**
	 * 获取设备产品信息
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getProductInfo(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		// Goes straight to the 7-second client, not through getData.
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_PRODUCT_INFO_URL, responseHandler);
	}
	/**
	 * 获取设备mac地址
	 * @param context
	 * @param responseHandler
	 */
	public static void getDeviceWifiMacAddress(Context context, AsyncHttpResponseHandler responseHandler) throws Exception{
			getData(context, GlobalConsts.Firmware.GET_DEVICE_MAC_URL, responseHandler);
	}
	/**
	 * 固件升级
	 * @param context
	 * @param responseHandler
	 */
	public static void upFirmware(Context context, AsyncHttpResponseHandler responseHandler) throws Exception{
			getData(context, GlobalConsts.Firmware.UP_FIRM_WARE_URL, responseHandler);
	}

	/**
	 * 获取wifi密码
	 * @throws UnsupportedEncodingException 
	 */
	public static void getWifiKey(Context context, String userkey,  AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException{
		// The UTF-8 charset here is the source of the declared UnsupportedEncodingException.
		StringEntity stringEntity = new StringEntity("userkey=" + userkey, "UTF-8");
		postData(context, GlobalConsts.Firmware.GET_WIFIKEY_URL, stringEntity, responseHandler);
	}
	/**
	 * 设置Wifi日期和时间
	 * @param context
	 * @param dateTime
	 * @param responseHandler
	 * @throws UnsupportedEncodingException
	 */
	public static void setWifiDateTime(Context context, String dateTime, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException{
		// Without a charset argument, the entity uses the library's default encoding. The post
		// goes to the 7-second client with "text/html".
		StringEntity stringEntity = new StringEntity("dateTime=" + dateTime);
		MyLog.d("MyMainActivity", "setWifiDateTime dateTime=" + dateTime);
		otherAsyncHttpClient.post(context, GlobalConsts.Firmware.SET_DATE_TIME, stringEntity, "text/html", responseHandler);
	}
	/**
	 * 设置wifikey
	 * 
	 * @param context
	 * @param userkey
	 * @param secmode
	 * @param wifikey
	 * @param responseHandler
	 * @throws UnsupportedEncodingException
	 */
	public static void setWifiKey(Context context, String secmode, String userkey, String wifikey,  AsyncHttpResponseHandler responseHandler ) throws UnsupportedEncodingException{
		// The argument order is secmode, userkey, wifikey, while the body order is userKey,
		// secMode, wifiKey. Swapping arguments at a call site would still compile, because all
		// three are Strings.
		StringEntity stringEntity = new StringEntity("userKey=" + userkey + "&secMode=" + secmode + "&wifiKey=" + wifikey, "UTF-8");
		postData(context, GlobalConsts.Firmware.SET_WIFIKEY_URL, stringEntity,  responseHandler);
	}

	/**
	 * 设置Wifi SSID和wifi Key
	 */
	public static void setSsidAndWifiKey(Context context, String ssid, String userKey, String wifikey, String secmode,  AsyncHttpResponseHandler responseHandler)throws UnsupportedEncodingException{
		// Here the arguments run ssid, userKey, wifikey, secmode, and the body puts secMode first
		// and ssid last.
		StringEntity stringEntity = new StringEntity("secMode=" + secmode + "&userKey=" + userKey + "&wifiKey=" + wifikey+ "&ssid=" + ssid, "UTF-8");
		postData(context, GlobalConsts.Firmware.SET_WIFIKEY_SSID_URL, stringEntity, responseHandler);
	}

	/**
	 * 获取电池电量
	 */
	public static void getBatt(Context context,  AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_BATT_URL, responseHandler);
	}
	/**
	 * 获取nand flash 的适用务
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getFlashSize(Context context,  AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_FLASH_SIZE_URL, responseHandler);
	}
	/**
	 * 获取sd卡的使用务容量
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getStorageSize(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_STORAGE_INFO_URL, responseHandler);
	}
	/**
	 * 获取文件列表 
	 * @param context
	 * @param responseHandler
	 */
	public static void filelistUpdate(Context context, String filePath, AsyncHttpResponseHandler responseHandler) throws Exception {
		// Delegates with isrec fixed at 0.
		filelistUpdate(context, filePath, 0, responseHandler);
	}
	public static void filelistUpdate(Context context, String filePath, int isrec, AsyncHttpResponseHandler responseHandler) throws Exception {
		// The path is percent-encoded as UTF-8, with spaces as %20 and slashes kept. A null path is
		// skipped here and concatenates as the text "null", so the query reads filepath=null.
		if(!TextUtils.isEmpty(filePath)){
			// Example: "/My Docs/a+b" encodes to "%2FMy+Docs%2Fa%2Bb", becomes
			// "%2FMy%20Docs%2Fa%2Bb", and ends as "/My%20Docs/a%2Bb". A literal "+" was already
			// turned into %2B, so the first replace only touches spaces. An empty path stays
			// empty, which gives "filepath=".
			filePath = encode(filePath).replace("+", "%20").replace("%2F", "/");
		}
		MyLog.d(TAG, "filelistUpdate = " + GlobalConsts.Firmware.FILELIST_UPDATE + "?filepath=" + filePath + "&isrec=" + isrec);
		// The query is built by hand rather than with RequestParams, so the path keeps the
		// encoding produced above without any further change.
		getData(context, GlobalConsts.Firmware.FILELIST_UPDATE + "?filepath=" + filePath + "&isrec=" + isrec, responseHandler);
	}
	
	/**
	 * 设置软件工作模式
	 * @param context
	 * @param status
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void setCardwork(Context context, int status, AsyncHttpResponseHandler responseHandler) throws Exception {
		// "mode=" plus the int, for example "mode=2", with no charset argument.
		StringEntity stringEntity = new StringEntity("mode=" + status );
		// A new client is created on every call with a 60-second timeout, so this request does not
		// share the settings of the two static clients.
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setTimeout(60 *1000);
		asyncHttpClient.post(context, GlobalConsts.Firmware.SET_CARDWORK_URL, stringEntity, "text/html", responseHandler);
	}
	
	/**
	 * 充电电流
	 * @param context
	 * @param chargvar
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void setChargCurrent(Context context, int chargvar, AsyncHttpResponseHandler responseHandler) throws Exception {
		// Sends the int as decimal text, for example "chargvar=500", through the 30-second client.
		StringEntity stringEntity = new StringEntity("chargvar=" + chargvar);
		postData(context, GlobalConsts.Firmware.SET_CHARG_CURRENT, stringEntity, responseHandler);
	}
	

	/**
	 * 获取自动关机时间
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getAutoPowerOffTime(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_AUTO_POWER_OFF_TIME, responseHandler);
	}
	
	/**
	 * 重新定义自动关机时间设置
	 * @param context 
	 * @param time 单位s
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void setAutoPowerOffTime(Context context, int time, AsyncHttpResponseHandler responseHandler) throws Exception {
		// For example, time 600 posts "AutoPowerOffTime=600". The key is capitalised, unlike the
		// other request fields.
		StringEntity stringEntity = new StringEntity("AutoPowerOffTime=" + time);
		postData(context, GlobalConsts.Firmware.SET_AUTO_POWER_OFF_TIME, stringEntity, responseHandler);
	}
	
	/**
	 * 获取当前充电电流数值
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getChargCurrent(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		getData(context, GlobalConsts.Firmware.GET_CHARG_CURRENT, responseHandler);
	}
	
	/** 
	 * 获取mac地址信息
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getMac(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
			MyLog.d(TAG, "getMac = " + GlobalConsts.Firmware.GET_MAC_URL);
			getData(context, GlobalConsts.Firmware.GET_MAC_URL, responseHandler);
	}
	
	/**
	 * 获取Header是否插上
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getCardStatus(Context context, AsyncHttpResponseHandler responseHandler)throws Exception{
		// Uses the 7-second client directly, as getCardWorkMode does below.
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_CARD_URL,  responseHandler);
	}
	
	/**
	 * 获取在什么模式下被选中
	 * @param context
	 * @param responseHandler
	 * @throws Exception
	 */
	public static void getCardWorkMode(Context context, AsyncHttpResponseHandler responseHandler) throws Exception {
		otherAsyncHttpClient.get(context, GlobalConsts.Firmware.GET_CARDWORK_MODE_URL,  responseHandler);
	}

	public static void getSsid(Context context, AsyncHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
		getData(context, GlobalConsts.Firmware.GET_SSID_URL, responseHandler);
	}
	
	public static void setSsid(Context context, String ssid,  AsyncHttpResponseHandler responseHandler) throws Exception {
		// The SSID is placed in the body without encoding, but the entity's bytes are UTF-8.
		StringEntity stringEntity = new StringEntity("ssid=" + ssid, "UTF-8");
		postData(context, GlobalConsts.Firmware.SET_SSID_URL, stringEntity, responseHandler);
	}
	
	
	
	/**
	 * Fills in "text/html" as the content type and delegates to the overload below.
	 */
	public static void postData(Context context, String url,HttpEntity entity,  ResponseHandlerInterface responseHandler){
		postData(context, url, entity, "text/html", responseHandler);
	}
	/**
	 * Every postData request runs on the shared 30-second client. The context lets requests be
	 * grouped with it in the library, and the handler receives the outcome asynchronously.
	 */
	public static void postData(Context context, String url,HttpEntity entity,  String contentType, ResponseHandlerInterface responseHandler){
		defaultAsyncHttpClient.post(context, url, entity, contentType, responseHandler);
	}
	
	/**
	 * Sends a parameterless GET on the 30-second client. Callers that need a query, such as
	 * filelistUpdate, build it into the URL beforehand.
	 */
	public static void getData(Context context, String url,  ResponseHandlerInterface responseHandler){
		defaultAsyncHttpClient.get(context, url, responseHandler);
	}
	
	/**
	 * Lets the library append params to the URL as a query string, still using the 30-second
	 * client.
	 */
	public static void getData(Context context, String url, RequestParams params,  ResponseHandlerInterface responseHandler){
		defaultAsyncHttpClient.get(context, url, params, responseHandler);
	}
}
