/*
 * Holds the login and card state shared by one process, together with device, SIM and cell details
 * and the server addresses used for requests. init fills the fields from manifest meta-data,
 * values saved through Utils and the telephony service. Setters that call Utils.save persist their
 * value under a fixed key, which init reads back on the next start; the other setters keep the
 * value in memory only. setContext must be called before any persisting setter, because those
 * setters save through the context field and init does not assign that field. The activate and
 * card-manager getters return the alternate set of addresses while isUsingWhite is true.
 */
package com.dallario.wifi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

/**
 * <p>类名：StateCache</p>
 * <p>功能：中间状态设置类</p>
 * <p>描述：管理同一进程下，不同操作的状态传递以及关键信息管理</p>
 */
public class StateCache implements IConstants {
	
	/**
	 * Filled in init from the manifest meta-data keys COM_KEY and APP_KEY; the setter keeps it in
	 * memory only.
	 */
	private String companyCode; //公司代码
	
	private String applicationCode; //应用代码

	/**
	 * clientSecret and appId are never persisted, so they are lost when the process ends.
	 */
	private String clientSecret;
	
	private String appId;
	
	private String termCode; //终端代码

	/**
	 * Persisted by its setter; init reloads it, with the other card fields below, only when a
	 * stored expire time is present.
	 */
	private String cardCode; // 临时卡号（一次性临时卡）

	private String accountCardCode; //登录帐号
	
	private String accountCardPasswd; //登录密码

	/**
	 * Stays at BUSINESS_TYPE_FREE after init, because init never reads this field back from
	 * storage.
	 */
	private int openCardType = BUSINESS_TYPE_FREE;

	private String openCardMemberId;
	
	private String cardOrderId;
	
	private String wkProcessId;

	/**
	 * A non-empty stored value is the condition under which init restores the card code, account,
	 * password, card type, valid time and tunnel data.
	 */
	private long expireTime;//有效期

	/**
	 * getSmsValidationCode returns this only within 60000 ms of the last setSmsValidationCode
	 * call.
	 */
	private String smsValidationCode;//手机验证的结果
	private long smsValidationCodeTime;//手机验证码更新的时间
	/**
	 * Persisted as the text "true" or "false"; init treats any other stored value, including null,
	 * as false.
	 */
	private boolean isSmsValidated;//已经通过短信验证的标志
	
	private String imei;

	private String imsi;
	
	private String wifiIPAddress;
	
	private String macAddress;

	private String userAgent;

	/**
	 * Split from the SIM operator string in init: the first three characters go to mcc and the
	 * rest to mnc.
	 */
	private String mcc;
	private String mnc;

	/**
	 * Stay 0 unless the SIM is ready and the network type matches one of the GSM or CDMA groups
	 * checked in init.
	 */
	private int lac;
	private int cid;
	
	//用户手机号码
	private String phoneNumber;

	/**
	 * Timestamps for the login steps, kept in memory only and set by the caller.
	 */
	private long connectStartTime; //登录中间流程控制状态使用
	private long loginPortalStartTime;
	/**
	 * Login step value; setState logs every change and reset sets it back to 0.
	 */
	private int state;
	
	/**
	 * Null until the matching setter is called, so a caller that unboxes the getter result before
	 * then gets a NullPointerException.
	 */
	private Boolean wifiInitial;
	private Boolean gprsInitial;
	
	/**
	 * The result, its time and the success count are updated together by
	 * setLatestChinaNetWifiResult.
	 */
	private ScanResult latestChinaNetWifiResult;
	private long latestChinaNetWifiResultTime;
	private int latestChinaNetWifiScanSuccessCount;
	
	private double latitude;
	private double longitude;
	
	//卡类型
	private int cardType;
	private String accountValidTime;
	private int accountTime;
	private String tunnelData;
	
	//log记录
	private ILogger logger;
	

	//上次拉取广告页的时间
	private long lastFetchingAdTime;

	/**
	 * Defaults for the server addresses; init replaces each one with its stored value when that
	 * value is non-empty, and each setter persists only a changed value.
	 */
	private String pingNetUrl = "203.0.113.3";//real url is ip
	private String pingWhiteUrl = "203.0.113.2";
	private String activateUrl = "203.0.113.1:10003";//real url is ip
	private String activateUrlWhite = "203.0.113.2:8880";
	private String cardManagerUrl = "203.0.113.1:10003";//real url is ip
	private String cardManagerUrlWhite = "203.0.113.2:8880";
	private String heartBeatUrl = "203.0.113.1:10005";
	private String adManagerUrl = "203.0.113.1:10008";
	private String accessNetUrl = "http://www.baidu.com";//外网url网址，可以是域名
	// 定义接口心跳查询中的F变量，保存到本地，用于读取。
	private int heartbeatF = 20;
	
	// 是否使用白名单服务器地址
		private boolean isUsingWhite = false;

	/**
	 * Kept only in memory, like isUsingWhite.
	 */
	private boolean whiteServerTempError; //白名单服务器请求失败，下次开卡改用移动数据
	/**
	 * Kept in memory only; set and read by callers of this class.
	 */
	private long checkWhiteNameStartTime;
	private String bLocator; //商户ID

	/**
	 * Assigned only by setContext and used by the persisting setters and getMacAddress.
	 */
	private Context context;

	/**
	 * Drops the text when no logger has been set through setLogger.
	 */
	private void log(String text){
		if(logger!=null){
			logger.log(text);
		}
	}
	
	/**
	 * Must come before any persisting setter, which passes this context to Utils.save.
	 */
	void setContext(Context context){
		this.context = context;
	}

	/**
	 * Reads manifest meta-data, stored values and telephony details into the fields, using the
	 * given context without storing it. Any exception, such as a missing meta-data key or a
	 * non-numeric stored number, is logged and ends init at that point, so later fields keep their
	 * defaults.
	 */
	void init(Context context){
		try {
			// GET_META_DATA is needed so that appInfo.metaData is filled rather than null.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);  
			Bundle bundle = appInfo.metaData;
			if (bundle != null) {
				companyCode = bundle.get("COM_KEY").toString();
				applicationCode = bundle.get("APP_KEY").toString();
			}
			
			// Each stored address replaces its default only when it is non-null and non-empty, so
			// an empty saved string keeps the built-in value.
			String storedUrl = Utils.get(context, "com.dallario.wifi.activate_server");
			if(storedUrl!=null && storedUrl.length()>0){
				activateUrl = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.activate_server_white");
			if(storedUrl!=null && storedUrl.length()>0){
				activateUrlWhite = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.card_manager_server");
			if(storedUrl!=null && storedUrl.length()>0){
				cardManagerUrl = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.card_manager_server_white");
			if(storedUrl!=null && storedUrl.length()>0){
				cardManagerUrlWhite = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.heartbeat_server");
			if(storedUrl!=null && storedUrl.length()>0){
				heartBeatUrl = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.ad_server");
			if(storedUrl!=null && storedUrl.length()>0){
				adManagerUrl = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.ping_server");
			if(storedUrl!=null && storedUrl.length()>0){
				pingNetUrl = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.ping_white_name_server");
			if(storedUrl!=null && storedUrl.length()>0){
				pingWhiteUrl = storedUrl;
			}
			storedUrl = Utils.get(context, "com.dallario.wifi.redirect_name_server");
			if(storedUrl!=null && storedUrl.length()>0){
				accessNetUrl = storedUrl;
			}

			// Read without a check, so these fields are whatever Utils.get returns for a missing
			// key.
			termCode = Utils.get(context, "com.dallario.wifi.terminal_code");

			phoneNumber = Utils.get(context, "com.dallario.wifi.phone_number");
			// The constant comes first, so a missing flag gives false instead of throwing.
			isSmsValidated = "true".equalsIgnoreCase(Utils.get(context, "com.dallario.wifi.sms_validation_flag"));
			openCardMemberId = Utils.get(context, "com.dallario.wifi.open_card_memberId");
			// A stored value overrides the default of 20; text that is not a number throws and
			// ends init here.
			String storedHeartbeatF = Utils.get(context, "com.dallario.wifi.heart_beatF");
			if(storedHeartbeatF!=null && storedHeartbeatF.length()>0){
				heartbeatF = Integer.valueOf(storedHeartbeatF);
			}
			String storedExpireTime = Utils.get(context, "com.dallario.wifi.account_card_expire_time");
			if(storedExpireTime!=null && storedExpireTime.length()>0){
				expireTime = Long.valueOf(storedExpireTime);
				cardCode = Utils.get(context, "com.dallario.wifi.card_code");
				accountCardCode = Utils.get(context, "com.dallario.wifi.account_card_code");
				accountCardPasswd = Utils.get(context, "com.dallario.wifi.account_card_pwd");
				// Parsed without a null check, so a stored expire time saved without a card type
				// throws here and skips tunnelData and all the telephony reads below.
				cardType = Integer
						.valueOf(Utils.get(context, "com.dallario.wifi.account_card_type"));
				accountValidTime = Utils.get(context,
						"com.dallario.wifi.account_card_accountValidTime");
			
				tunnelData = Utils.get(context, "com.dallario.wifi.open_card_tunnelData");
			}
			
			
			// Device and subscriber ids are read on every init and never persisted.
			TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tMgr.getDeviceId();
			imsi = tMgr.getSubscriberId();
			
			userAgent = HandsetUtil.getUserAgent(context);
			
			//获取mcc mnc lac cid
			if(tMgr.getSimState()==TelephonyManager.SIM_STATE_READY){
				// For an operator string of "12345", mcc becomes "123" and mnc becomes "45"; a
				// string shorter than three characters sets both to "".
				String op = tMgr.getSimOperator();  
				if(op!=null && op.length()>=3){  
					mcc = op.substring(0,3);  
					mnc = op.substring(3,op.length());  
				} else {
					mcc = "";
					mnc = "";
				}
				
				// Only the listed network types set cid and lac; any other type leaves them at 0.
				int networkType = tMgr.getNetworkType();

				if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
						|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
						|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
					GsmCellLocation gsmCellLocation = (GsmCellLocation) tMgr
							.getCellLocation();
					// getCellLocation can return null, in which case cid and lac keep their
					// previous values.
					if (null != gsmCellLocation) {
						// 中国移动和中国联通获取LAC、CID的方式
						cid = gsmCellLocation.getCid();
						lac = gsmCellLocation.getLac();
					}

				} else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
					// 中国电信获取LAC、CID的方式
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tMgr
							.getCellLocation();
					if (null != cdmaCellLocation) {
						// For the CDMA types, the base station id is stored as cid and the network
						// id as lac.
						cid = cdmaCellLocation.getBaseStationId();
						lac = cdmaCellLocation.getNetworkId();
					}
				}

			}
		} catch (Exception e){
			// Exceptions are only logged, so callers cannot tell whether init finished.
			Log.w("DKF", e);
		}
	}
	
	public ScanResult getLatestChinaNetWifiResult() {
		return latestChinaNetWifiResult;
	}
	
	/**
	 * Stores the result, stamps the time, and updates a run counter. A level of -70 adds 1 to the
	 * count, while -85, any lower level or a null result sets it back to 0.
	 */
	public void setLatestChinaNetWifiResult(ScanResult latestChinaNetWifiResult) {
		this.latestChinaNetWifiResult = latestChinaNetWifiResult;
		this.latestChinaNetWifiResultTime = System.currentTimeMillis();
		// 信号强度高于 -85 时累计成功次数，否则清零
		if(latestChinaNetWifiResult != null && latestChinaNetWifiResult.level > -85){
			latestChinaNetWifiScanSuccessCount++;
		} else {
			this.setLatestChinaNetWifiScanSuccessCount(0);
		}
	}
	
	public long getLatestChinaNetWifiResultTime() {
		return latestChinaNetWifiResultTime;
	}
	
	public String getCompanyCode() {
		return companyCode;
	}
	
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	
	public String getApplicationCode() {
		return applicationCode;
	}
	
	public void setApplicationCode(String applicationCode) {
		this.applicationCode = applicationCode;
	}

	public String getClientSecret() {
		return clientSecret;
	}
	
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
	public String getTermCode() {
		return termCode;
	}
	
	public void setTermCode(String termCode) {
		this.termCode = termCode;
		// Persisted so that init restores the terminal code on the next start.
		Utils.save(context, "com.dallario.wifi.terminal_code", termCode);
	}
	
	public String getCardCode() {
		return cardCode;
	}
	
	public void setCardCode(String cardCode){
		this.cardCode = cardCode;
		Utils.save(context, "com.dallario.wifi.card_code", cardCode);
	}

	public String getAccountCardCode() {
		return accountCardCode;
	}
	
	public void setAccountCardCode(String accountCardCode){
		this.accountCardCode = accountCardCode;
		Utils.save(context, "com.dallario.wifi.account_card_code", this.accountCardCode);
	}
	
	public String getAccountCardPasswd() {
		return accountCardPasswd;
	}
	
	public void setAccountCardPasswd(String accountCardPasswd){
		this.accountCardPasswd = accountCardPasswd;
		Utils.save(context, "com.dallario.wifi.account_card_pwd", this.accountCardPasswd);
	}

	public int getOpenCardType() {
		return openCardType;
	}

	public void setOpenCardType(int openCardType) {
		this.openCardType = openCardType;
		Utils.save(context, "com.dallario.wifi.account_card_type", String.valueOf(openCardType));
	}

	public String getOpenCardMemberId() {
		return openCardMemberId;
	}

	public void setOpenCardMemberId(String openCardMemberId) {
		this.openCardMemberId = openCardMemberId;
		Utils.save(context, "com.dallario.wifi.open_card_memberId", this.openCardMemberId);
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
		Utils.save(context, "com.dallario.wifi.account_card_expire_time", String.valueOf(expireTime));
	}

	public String getImei() {
		return imei;
	}

	public String getImsi() {
		return imsi;
	}

	/**
	 * Looked up lazily from WifiManager on the first call that has a context, then cached; it
	 * stays null and is retried on later calls while no connection info is available.
	 */
	public String getMacAddress() {
		if(macAddress==null && context!=null){
			WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mgr==null?null:mgr.getConnectionInfo();
			if(info!=null){
				macAddress = info.getMacAddress();
			}
		}
		return macAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getMcc() {
		return mcc;
	}

	public String getMnc() {
		return mnc;
	}
	
	public int getLac() {
		return lac;
	}

	public int getCid() {
		return cid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		Utils.save(context, "com.dallario.wifi.phone_number", phoneNumber);
	}

	/**
	 * <p>方法名：getState</p>
	 * <p>功能：获得登录时的中间状态</p>
	 *
	 * @return 返回中间状态的值
	 */
	public int getState() {
		return state;
	}

	/**
	 * <p>方法名：setState</p>
	 * <p>功能：设置登录时的中间状态</p>
	 */
	public void setState(int state) {
		this.state = state;
		// Each change is written to the logger, if one is set, which gives a trace of the login
		// steps.
		log("setState "+state);
	}

	public long getConnectStartTime() {
		return connectStartTime;
	}

	public void setConnectStartTime(long connectStartTime) {
		this.connectStartTime = connectStartTime;
	}
	
	public long getLoginPortalStartTime() {
		return loginPortalStartTime;
	}

	public void setLoginPortalStartTime(long loginPortalStartTime) {
		this.loginPortalStartTime = loginPortalStartTime;
	}
	
	public int getLatestChinaNetWifiScanSuccessCount() {
		return latestChinaNetWifiScanSuccessCount;
	}
	
	public void setLatestChinaNetWifiScanSuccessCount(
			int latestChinaNetWifiScanSuccessCount) {
		this.latestChinaNetWifiScanSuccessCount = latestChinaNetWifiScanSuccessCount;
	}

	/**
	 * Clears only the login state; the timestamps, card fields and addresses are kept.
	 */
	void reset(){
		this.state = 0;
	}
	
	public Boolean isWifiInitial() {
		return wifiInitial;
	}

	public void setWifiInitial(boolean wifiInitial) {
		this.wifiInitial = wifiInitial;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	public long getLastFetchingAdTime() {
		return lastFetchingAdTime;
	}

	public void setLastFetchingAdTime(long lastFetchingAdTime) {
		this.lastFetchingAdTime = lastFetchingAdTime;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
		Utils.save(context, "com.dallario.wifi.account_card_type", String.valueOf(cardType));
	}

	public String getAccountValidTime() {
		return accountValidTime;
	}

	public void setAccountValidTime(String accountValidTime) {
		this.accountValidTime = accountValidTime;
		Utils.save(context, "com.dallario.wifi.account_card_accountValidTime", accountValidTime);
	}

	public int getAccountTime() {
		return accountTime;
	}

	public void setAccountTime(int accountTime) {
		this.accountTime = accountTime;
	}

	public Boolean getGprsInitial() {
		return gprsInitial;
	}

	public void setGprsInitial(Boolean gprsInitial) {
		this.gprsInitial = gprsInitial;
	}

	public String getWifiIPAddress() {
		return wifiIPAddress;
	}

	public void setWifiIPAddress(String wifiIPAddress) {
		this.wifiIPAddress = wifiIPAddress;
	}

	public String getTunnelData() {
		return tunnelData;
	}

	public void setTunnelData(String tunnelData) {
		this.tunnelData = tunnelData;
		Utils.save(context, "com.dallario.wifi.open_card_tunnelData", this.tunnelData);
	}
	
	public String getWkProcessId() {
		return wkProcessId;
	}

	public void setWkProcessId(String wkProcessId) {
		this.wkProcessId = wkProcessId;
	}

	public String getCardOrderId() {
		return cardOrderId;
	}

	public void setCardOrderId(String cardOrderId) {
		this.cardOrderId = cardOrderId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Returns the code only within 60000 ms of the last set. A code set at 0 s is returned at 59 s
	 * and is null at 61 s. Before any set, the stored time is 0, so the getter returns null.
	 */
	public String getSmsValidationCode() {
		long now = System.currentTimeMillis();
		if(now - smsValidationCodeTime > 60000) return null;
		return smsValidationCode;
	}

	public void setSmsValidationCode(String smsValidationCode) {
		this.smsValidationCode = smsValidationCode;
		smsValidationCodeTime = System.currentTimeMillis();
	}

	public boolean isSmsValidated() {
		return isSmsValidated;
	}

	public void setSmsValidated(boolean isSmsValidated) {
		this.isSmsValidated = isSmsValidated;
		Utils.save(context, "com.dallario.wifi.sms_validation_flag", String.valueOf(isSmsValidated));
	}

	public int getHeartbeatF() {
		return heartbeatF;
	}

	public void setHeartbeatF(int heartbeatF) {
		this.heartbeatF = heartbeatF;
		Utils.save(context, "com.dallario.wifi.heart_beatF", String.valueOf(heartbeatF));
	}

	/**
	 * Picks the alternate address while isUsingWhite is true; the heartbeat, ad, ping and access
	 * getters have no such switch.
	 */
	public String getActivateUrl() {
		if(isUsingWhite)
			return activateUrlWhite;
		return activateUrl;
	}

	public void setActivateUrl(String activateUrl) {
		// An unchanged value returns early and skips the storage write; a null argument goes on to
		// be stored.
		if(this.activateUrl.equals(activateUrl)) return;
		this.activateUrl = activateUrl;
		Utils.save(context, "com.dallario.wifi.activate_server", activateUrl);
	}

	public String getCardManagerUrl() {
		if(isUsingWhite)
			return cardManagerUrlWhite;
		return cardManagerUrl;
	}

	public void setCardManagerUrl(String cardManagerUrl) {
		if(this.cardManagerUrl.equals(cardManagerUrl)) return;
		this.cardManagerUrl = cardManagerUrl;
		Utils.save(context, "com.dallario.wifi.card_manager_server", cardManagerUrl);
	}

	public String getHeartBeatUrl() {
		return heartBeatUrl;
	}

	public void setHeartBeatUrl(String heartBeatUrl) {
		if(this.heartBeatUrl.equals(heartBeatUrl)) return;
		this.heartBeatUrl = heartBeatUrl;
		Utils.save(context, "com.dallario.wifi.heartbeat_server", heartBeatUrl);
	}

	public String getAdManagerUrl() {
		return adManagerUrl;
	}

	public void setAdManagerUrl(String adManagerUrl) {
		if(this.adManagerUrl.equals(adManagerUrl)) return;
		this.adManagerUrl = adManagerUrl;
		Utils.save(context, "com.dallario.wifi.ad_server", adManagerUrl);
	}

	public String getPingNetUrl() {
		return pingNetUrl;
	}

	public void setPingNetUrl(String pingNetUrl) {
		if(this.pingNetUrl.equals(pingNetUrl)) return;
		this.pingNetUrl = pingNetUrl;
		Utils.save(context, "com.dallario.wifi.ping_server", pingNetUrl);
	}

	public String getPingWhiteUrl() {
		return pingWhiteUrl;
	}

	public void setPingWhiteUrl(String pingWhiteUrl) {
		if(this.pingWhiteUrl.equals(pingWhiteUrl)) return;
		this.pingWhiteUrl = pingWhiteUrl;
		Utils.save(context, "com.dallario.wifi.ping_white_name_server", pingWhiteUrl);
	}

	public String getAccessNetUrl() {
		return accessNetUrl;
	}

	public void setAccessNetUrl(String accessNetUrl) {
		if(this.accessNetUrl.equals(accessNetUrl)) return;
		this.accessNetUrl = accessNetUrl;
		Utils.save(context, "com.dallario.wifi.redirect_name_server", accessNetUrl);
	}

	public void setActivateUrlWhite(String activateUrlWhite) {
		if(this.activateUrlWhite.equals(activateUrlWhite)) return;
		this.activateUrlWhite = activateUrlWhite;
		Utils.save(context, "com.dallario.wifi.activate_server_white", activateUrlWhite);
	}

	public void setCardManagerUrlWhite(String cardManagerUrlWhite) {
		if(this.cardManagerUrlWhite.equals(cardManagerUrlWhite)) return;
		this.cardManagerUrlWhite = cardManagerUrlWhite;
		Utils.save(context, "com.dallario.wifi.card_manager_server_white", cardManagerUrlWhite);
	}

	public boolean isUsingWhite() {
		return isUsingWhite;
	}

	/**
	 * Kept in memory only, so the default set of addresses is used again after the process
	 * restarts.
	 */
	public void setUsingWhite(boolean isUsingWhite) {
		this.isUsingWhite = isUsingWhite;
	}

	public boolean isWhiteServerTempError() {
		return whiteServerTempError;
	}

	/**
	 * Kept in memory only, like isUsingWhite; nothing in this class reads it apart from its
	 * getter.
	 */
	public void setWhiteServerTempError(boolean whiteServerTempError) {
		this.whiteServerTempError = whiteServerTempError;
	}

	public long getCheckWhiteNameStartTime() {
		return checkWhiteNameStartTime;
	}

	public void setCheckWhiteNameStartTime(long checkWhiteNameStartTime) {
		this.checkWhiteNameStartTime = checkWhiteNameStartTime;
	}

	public String getbLocator() {
		return bLocator;
	}

	public void setbLocator(String bLocator) {
		this.bLocator = bLocator;
	}
}
