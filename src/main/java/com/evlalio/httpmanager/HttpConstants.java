/*
 * Defines two kinds of int values. Status codes (0, 1, 4, -1, -99, -888) report how a request
 * ended. Request tags (101–219) each pair with an action-name string. HttpManager puts the string
 * as the last path segment before ".do" in the request address. It passes the tag to HttpUtils
 * along with that request. The status codes all lie outside the tag range, so no value can be read
 * as both.
 */
package com.evlalio.httpmanager;

/**
 * 
 * 网络返回消息标签常量
 * 
 */
public class HttpConstants {

	/** 请求返回数据成功 */
	public static final int HTTP_SUCCESS = 0x00;

	/** 请求返回数据失败 */
	public static final int FAILD = 0x01;

	/** 请求加载数据失败：网络无法访问 */
	public static final int FAILD_NETWORK_NOT_EXISTS = -0x01;
	/** 请求加载数据失败：连接服务端失败 */
	public static final int FAILD_CONNECTION_SERVER_FAILD = 0x04;

	/**
	 * Like FAILD_NETWORK_NOT_EXISTS and FAILD_SESSION_TIMEOUT, this code is negative.
	 * FAILD_CONNECTION_SERVER_FAILD, by contrast, is positive 4, so the sign alone does not
	 * separate connection failures from other failures.
	 */
	public final static int FAILD_CONNECTION_ERROR = -99;// 连接错误

	public final static int FAILD_SESSION_TIMEOUT = -888;// 登陆超时

	
	/** 上传图片、视频文件 */
	public static final String AddInquiry = "AddInquiry";
	/**
	 * Each request tag must stay unique among the tags. Two equal tags would leave anything keyed
	 * by the tag unable to tell the two requests apart.
	 */
	public static final int ADDINQUIRY = 149;
	/** 修改车主头像 */
	public static final String ModifyOwnerPortrait = "ModifyOwnerPortrait";
	public static final int MODIFYOWNERPORTRAIT = 154;
	/** 查询开通的城市 */
	public static final String GetDredgeCity = "GetDredgeCity";
	public static final int GETDREDGECITY = 101;
	/**上传设备信息*/
	public static final int UPLOADDEVICEINFO=102;
	public static final String UploadDeviceInfo = "UploadDeviceInfo";
	/**注册设备*/
	public static final int REGISTERDEVICE=103;
	public static final String RegisterDevice = "RegisterDevice";
	/**注销设备*/
	public static final int UNREGISTERDEVICE=104;
	public static final String UnregisterDevice = "UnregisterDevice";
	/**车主反馈意见*/
	public static final int ADVICECOLLECT=105;
	public static final String AdviceCollect = "AdviceCollect";
	/**登录*/
	public static final int LOGIN=201;
	/**
	 * Lowercase, unlike the other action names. The value is inserted verbatim into the login
	 * address, so changing its case changes the path requested.
	 */
	public static final String login = "login";
	/**查询今日完工工单*/
	public static final int QUERYTODAYFINISHORDER=202;
	public static final String QueryTodayFinishOrder = "QueryTodayFinishOrder";
	/**结单*/
	public static final int FINISHORDER=203;
	public static final String FinishOrder = "FinishOrder";
	/**删除询价单*/
	public static final int DELETEINQUIRY=204;
	public static final String DeleteInquiry = "DeleteInquiry";
	/**询价转已报价*/
	public static final int TOPRICEINQUIRY=205;
	public static final String ToPriceInquiry = "ToPriceInquiry";
	/**确认预约*/
	public static final int CONFIRMAPPOINT=206;
	public static final String ConfirmAppoint = "ConfirmAppoint";
	/**修改预约时间*/
	public static final int CHANGEAPPOINTTIME=207;
	public static final String ChangeAppointTime = "ChangeAppointTime";
	/**查看是否有通知信息	*/
	public static final int COUNTNOTICE=208;
	public static final String CountNotice = "CountNotice";
	/**删除通知信息*/
	public static final int DELETENTNOTICE=210;
	/**
	 * The spelling here is the literal path segment HttpManager requests, so correcting it would
	 * change the address sent.
	 */
	public static final String DeletEntNotice = "DeletEntNotice";
	/**查询所有询价单*/
	public static final int QUERYALLINQUIRY=211;
	public static final String QueryAllInquiry = "QueryAllInquiry";
	/**查看工单*/
	public static final int QUERYORDER=212;
	public static final String QueryOrder = "QueryOrder";
	/**查询车主去店次数*/
	public static final int COUNTTOENTTIMES=214;
	public static final String CountToEntTimes = "CountToEntTimes";
	/**工单二维码扫码*/
	public static final int SCANSERCODE=215;
	public static final String ScanSerCode = "ScanSerCode";

	/**技师报价提交(自动转人工)*/
	public static final int PRICEINQUIRY=216;
	public static final String PriceInquiry = "PriceInquiry";

	/**根据关键字模糊查项目和部件名称*/
	public static final int QUERYBYKEYWORD=217;
	public static final String QueryByKeyword = "QueryByKeyword";

	/**版本自动更新 */
	public static final int CHECKVERSION=218;
	public static final String CheckVersion = "CheckVersion";
	
    /**删除通知栏记录*/
	public static final int DELETENOTICEBYTYPEORID=219;
	public static final String DeleteNoticeByTypeOrId = "DeleteNoticeByTypeOrId";


}
