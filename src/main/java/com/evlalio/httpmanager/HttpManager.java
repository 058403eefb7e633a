/*
 * Builds and sends the app's server requests. Each public method fills a map with request fields
 * and forms the address from Global.url, a module segment, an optional sub-path, an action name
 * from HttpConstants and ".do". It hands the address, with a matching tag, to the HttpUtils
 * created in BaseManager. Form requests go through postHttpRequest, which passes every value
 * through Utils.encode and appends four common fields. GetDredgeCity and the two upload methods
 * call HttpUtils directly and skip that step. The isPD flag is handed unchanged to
 * sendPostHttpRequest.
 */
package com.evlalio.httpmanager;

import static com.evlalio.httpmanager.HttpConstants.*;

import android.content.Context;

import com.evlalio.global.Global;
import com.evlalio.global.Size;
import com.evlalio.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络请求数据操作业务处理管理
 * 
 */
public class HttpManager extends BaseManager {

	/**
	 * These three fields give the first path segment after Global.url. QueryByKeyword and
	 * CheckVersion hard-code the same text instead, so renaming a field here does not reach them.
	 */
	private String communal = "communal";// 公共
	private String owner = "owner";// 车主
	private String ent = "ent";// 商家
	private String TAG = HttpManager.class.getSimpleName();
	public HttpManager(Context context) {
		super(context);
	}

	/**
	 * 上传询价单图片
	 * @param ownerId
	 * @param entSerId
	 * @param carId
	 * @param mileage
	 * @param inquriyContent
	 * @param files
	 */
	public void uploadInquiryImage(String ownerId, String entSerId,
								   String carId, String mileage, String inquriyContent, List<File> files) {
		// Fields go into the map as plain strings, without Utils.encode and without the common
		// fields postHttpRequest adds. The resulting address is Global.url followed by
		// owner/inquiry/AddInquiry.do.
		String url = Global.url;
		Map<String, String> map = new HashMap<String, String>();
		map.put("ownerId", ownerId);
		map.put("entSerId", entSerId);
		map.put("carId", carId);
		map.put("mileage", mileage);
		map.put("inquriyContent", inquriyContent);
		url += owner + "/inquiry/" + AddInquiry + ".do";
		httpUtils.upLoadImage(url, map, files, ADDINQUIRY);
	}
	
	/**
	 *	修改车主头像
	 * @param ownerId
	 * @param file
	 */
	public void ModifyOwnerPortrait(String ownerId, File file) {
		String url = Global.url;
		Map<String, String> map = new HashMap<String, String>();
		map.put("ownerId", ownerId);
		url += owner + "/" + ModifyOwnerPortrait + ".do";
		// Single-file variant: passes the string "portrait" alongside the one file, instead of a
		// file list.
		httpUtils.upLoadImage(url, map, "portrait",file, MODIFYOWNERPORTRAIT);
	}
	
	/**
	 * Turns the map into name-value pairs and then appends the common fields. For dataMap {entId:
	 * "7"}, the list becomes entId, then systemType "2", appType "1", appVer "1.1" and systemVer
	 * "1.0", each passed through Utils.encode. Caller fields follow HashMap iteration order, which
	 * is unspecified, but the common fields always come last.
	 */
	public void postHttpRequest(String url,Map<String, Object> dataMap,int tag,boolean isPD) {
		List<NameValuePair> para = new ArrayList<NameValuePair>();
		for(String key:dataMap.keySet()){
			// A null value is encoded as an empty string rather than dropped. Non-string values,
			// such as the Integer screen sizes, go through toString. dataMap itself must be
			// non-null, or keySet throws.
			para.add(new BasicNameValuePair(key,Utils.encode(dataMap.get(key)==null?"":dataMap.get(key).toString())));
		}
		
		//公共加密参数
		String systemType="2";
		String appType="1";
		// A caller key with one of these names would not be replaced. The list would then hold two
		// pairs with the same name.
		para.add(new BasicNameValuePair("systemType",Utils.encode(systemType)));
		para.add(new BasicNameValuePair("appType",Utils.encode(appType)));
		para.add(new BasicNameValuePair("appVer",Utils.encode(Global.appVer)));
		para.add(new BasicNameValuePair("systemVer",Utils.encode(Global.systemVer)));
	
		httpUtils.sendPostHttpRequest(para, url, tag,isPD);
	}

	
	
	
	/** 
	 * 查询开通的城市
	 */
	public void GetDredgeCity(boolean isPD) {
		String url = Global.url;
		url += communal + "/" + GetDredgeCity + ".do";
		// Passes null instead of a parameter list, so this request carries neither caller fields
		// nor the common fields.
		httpUtils.sendPostHttpRequest(null, url, GETDREDGECITY,isPD);
	}

/*******************************公共模块操作******************************************/
	/**
	 *	上传设备信息
	 * @param deviceNo
	 * @param channelNo
	 * @param uuid
	 * @param longitude
	 * @param latitude
	 */
    public void UploadDeviceInfo(String deviceNo, String channelNo, String uuid, String longitude, String latitude) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("deviceNo", deviceNo);
		dataMap.put("channelNo", channelNo);
		dataMap.put("uuid", uuid);
		// Screen height is sent under the key lengthVal. Both sizes start at 0 in Size and go out
		// as "0" until they are set.
		dataMap.put("lengthVal", Size.heightVal);
		dataMap.put("widthVal", Size.widthVal);
		dataMap.put("longitude", longitude);
		dataMap.put("latitude", latitude);
		String url = Global.url;
		url += communal + "/" + UploadDeviceInfo + ".do";
		// isPD is fixed to false here; the caller has no way to choose it.
		postHttpRequest(url, dataMap, UPLOADDEVICEINFO, false);
	}
    /**
     * 注册设备
     * @param deviceNo
     * @param channelNo
     * @param uuid
     * @param longitude
     * @param latitude
     * @param userId
     */
	public void RegisterDevice(String deviceNo, String channelNo, String uuid, String longitude, String latitude, String userId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("deviceNo", deviceNo);
		dataMap.put("channelNo", channelNo);
		dataMap.put("uuid", uuid);
		dataMap.put("lengthVal", Size.heightVal);
		dataMap.put("widthVal", Size.widthVal);
		dataMap.put("longitude", longitude);
		dataMap.put("latitude", latitude);
		dataMap.put("userId", userId);
		String url = Global.url;
		url += communal + "/" + RegisterDevice + ".do";
		postHttpRequest(url, dataMap, REGISTERDEVICE, false);
	}
	/**
	 * 注銷设备
	 * @param deviceNo
	 * @param channelNo
	 * @param uuid
	 * @param entId
	 */
	public void UnregisterDevice(String deviceNo, String channelNo, String uuid, String entId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("deviceNo", deviceNo);
		dataMap.put("channelNo", channelNo);
		dataMap.put("uuid", uuid);
		// Unlike RegisterDevice, this sends no screen sizes or location, and it takes entId where
		// registration takes userId.
		dataMap.put("entId", entId);
		String url = Global.url;
		url += communal + "/" + UnregisterDevice + ".do";
		postHttpRequest(url, dataMap, UNREGISTERDEVICE, false);
	}	
	/**
	 * 车主反馈意见
	 * @param deviceNo
	 * @param channelNo
	 * @param uuid
	 * @param userId
	 * @param adviceContent
	 */
	public void AdviceCollect(String deviceNo, String channelNo, String uuid, String userId, String adviceContent) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("deviceNo", deviceNo);
		dataMap.put("channelNo", channelNo);
		dataMap.put("uuid", uuid);
		dataMap.put("lengthVal", Size.heightVal);
		dataMap.put("widthVal", Size.widthVal);
		dataMap.put("userId", userId);
		dataMap.put("adviceContent", adviceContent);
		String url = Global.url;
		url += communal + "/" + AdviceCollect + ".do";
		postHttpRequest(url, dataMap, ADVICECOLLECT, false);
	}

	
	public void login(String userName,String password,boolean isPd) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("userName", userName);
		dataMap.put("password", password);
		String url = Global.url;
		// For example, the address becomes Global.url followed by ent/login/login.do.
		url += ent + "/login/" + login + ".do";
		postHttpRequest(url, dataMap, LOGIN, isPd);
	}
	public void QueryTodayFinishOrder(String entId,String pageNum,String pageSize,boolean isPd) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("pageNum", pageNum);
		dataMap.put("pageSize", pageSize);
		String url = Global.url;
		// Shares the ent/login/ sub-path with login, not the ent/order/ path used by the other
		// order actions.
		url += ent + "/login/" + QueryTodayFinishOrder + ".do";
		postHttpRequest(url, dataMap, QUERYTODAYFINISHORDER, isPd);
	}
	public void FinishOrder(String entId,String serCode) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("serCode", serCode);
		String url = Global.url;
		url += ent + "/order/" + FinishOrder + ".do";
		// isPD is hard-coded to true for this and the other single-item actions, so callers cannot
		// change it per call.
		postHttpRequest(url, dataMap, FINISHORDER, true);
	}
	public void DeleteInquiry(String entId,String serInquiryId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("serInquiryId", serInquiryId);
		String url = Global.url;
		url += ent + "/inquiry/" + DeleteInquiry + ".do";
		postHttpRequest(url, dataMap, DELETEINQUIRY, true);
	}
	public void ToPriceInquiry(String entId,String serInquiryId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("serInquiryId", serInquiryId);
		String url = Global.url;
		url += ent + "/inquiry/" + ToPriceInquiry + ".do";
		postHttpRequest(url, dataMap, TOPRICEINQUIRY, true);
	}
	public void ConfirmAppoint(String entId,String serOrderId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("serOrderId", serOrderId);
		String url = Global.url;
		url += ent + "/order/" + ConfirmAppoint + ".do";
		postHttpRequest(url, dataMap, CONFIRMAPPOINT, true);
	}
	public void ChangeAppointTime(String entId,String serOrderId,String bookDate) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("serOrderId", serOrderId);
		dataMap.put("bookDate", bookDate);
		String url = Global.url;
		url += ent + "/order/" + ChangeAppointTime + ".do";
		postHttpRequest(url, dataMap, CHANGEAPPOINTTIME, true);
	}	
	public void CountNotice(String entId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		String url = Global.url;
		url += ent + "/notice/" + CountNotice + ".do";
		postHttpRequest(url, dataMap, COUNTNOTICE, false);
	}
	public void DeletEntNotice(String entId,String entNoticeId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("entNoticeId", entNoticeId);
		String url = Global.url;
		// No sub-folder here: the path is ent/DeletEntNotice.do, not under ent/notice/ like
		// CountNotice and DeleteNoticeByTypeOrId.
		url += ent + "/" + DeletEntNotice + ".do";
		postHttpRequest(url, dataMap, DELETENTNOTICE, true);
	}

	public void DeleteNoticeByTypeOrId(String entId,String destId, String noticeType) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("destId", destId);
		dataMap.put("noticeType", noticeType);
		String url = Global.url;
		url += ent + "/notice/" + DeleteNoticeByTypeOrId + ".do";
		postHttpRequest(url, dataMap, DELETENOTICEBYTYPEORID, false);
	}

	
	public void QueryAllInquiry(String entId,String isReply,String keyword,String pageNum,String pageSize,boolean isPd) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("isReply", isReply);
		dataMap.put("pageNum", pageNum);
		dataMap.put("pageSize", pageSize);
		
		// keyword must not be null, or equals throws. An empty keyword leaves the key out of the
		// request, while isReply is always sent even when empty.
		if (!keyword.equals("")) {
			dataMap.put("keyword", keyword);
		}
		String url = Global.url;
		url += ent + "/inquiry/" + QueryAllInquiry + ".do";
		postHttpRequest(url, dataMap, QUERYALLINQUIRY, isPd);
	}
	
	
	public void QueryOrder(String entId,String isAppoint,String keyword,String payType,String pageNum,String pageSize,boolean isPd) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		// isAppoint, keyword and payType are each left out when empty and throw on null. entId,
		// pageNum and pageSize are always sent.
		if (!isAppoint.equals("")) {
			dataMap.put("isAppoint", isAppoint);
		}
		dataMap.put("pageNum", pageNum);
		dataMap.put("pageSize", pageSize);
		if (!keyword.equals("")) {
			dataMap.put("keyword", keyword);
		}
		if (!payType.equals("")) {
			dataMap.put("payType", payType);
		}
		String url = Global.url;
		url += ent + "/order/" + QueryOrder + ".do";
		postHttpRequest(url, dataMap, QUERYORDER, isPd);
	}
	public void CountToEntTimes(String entId,String ownerId) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("ownerId", ownerId);
		String url = Global.url;
		url += ent + "/order/" + CountToEntTimes + ".do";
		postHttpRequest(url, dataMap, COUNTTOENTTIMES, true);
	}
	public void ScanSerCode(String entId,String serCode) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("serCode", serCode);
		String url = Global.url;
		url += ent + "/order/" + ScanSerCode + ".do";
		postHttpRequest(url, dataMap, SCANSERCODE, true);
	}
	public void PriceInquiry(String entId,String serInquiryId,String manHour,String manHourPrice,String manHourDiscount,String partsList){
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("entId", entId);
		dataMap.put("serInquiryId", serInquiryId);
		dataMap.put("manHour", manHour);
		dataMap.put("manHourPrice", manHourPrice);
		dataMap.put("manHourDiscount", manHourDiscount);
		// partsList travels as one string field, encoded as a whole like any other value.
		dataMap.put("partsList", partsList);
		String url = Global.url;
		url += ent + "/inquiry/" + PriceInquiry + ".do";
		postHttpRequest(url, dataMap, PRICEINQUIRY, true);
	};
	public void QueryByKeyword(String keyword,String pageNum,String pageSize){
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("keyword",keyword);
		dataMap.put("pageNum", pageNum);
		dataMap.put("pageSize", pageSize);
		String url = Global.url;
		// The path is written out as owner/parts/ rather than built from the owner field.
		url += "owner/parts/" + QueryByKeyword + ".do";
		postHttpRequest(url, dataMap, QUERYBYKEYWORD,true);

	};
	public void CheckVersion(){
		// With an empty map, the request body holds only the four common fields appended by
		// postHttpRequest.
		Map<String, Object> dataMap = new HashMap<String, Object>();
		String url = Global.url;
		url += "communal/" + CheckVersion + ".do";
		postHttpRequest(url, dataMap, CHECKVERSION,true);
	}
}
