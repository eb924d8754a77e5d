/*
 * Plugin methods take a JSON array of title, URL or image path, and content, put them in a
 * parameter map, and open the one-click share UI for WeChat friends or WeChat Moments. showShare
 * sends a title, text, link and a fixed network image; showShareT sends only a title and a local
 * image path. Each share initializes the SDK and builds a new OnekeyShare.
 */
package com.ai.wosale.func;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.litesuits.android.log.Log;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class WXActivity extends Plugin {

	public WXActivity(IWadeMobile wademobile) {
		super(wademobile);
	}

	public void shareWXFriends(JSONArray param) throws Exception {
		// Elements are cast to String, so a non-string entry such as a number throws
		// ClassCastException.
		String title = (String) param.get(0);
		String sendurl = (String) param.get(1);
		String content = (String) param.get(2);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("title", title);
		paramMap.put("sendurl", sendurl);
		paramMap.put("content", content);
		Log.i("WXActivity", "分享好友入参：" + paramMap.toString());
		showShare(Wechat.NAME, paramMap, 2);
	}
	
	/** 发送图片至微信好友 */
	public void shareWXFriendsT(JSONArray param) throws Exception {
		String title = (String) param.get(0);
		String sendurl = (String) param.get(1);
		String content = (String) param.get(2);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("title", title);
		// Here the second element is a local image path, stored under the key "image" that
		// showShareT reads.
		paramMap.put("image", sendurl);
		showShareT(Wechat.NAME, paramMap, 2);
	}

	public void shareWXCircle(JSONArray param) throws Exception {
		String title = (String) param.get(0);
		String sendurl = (String) param.get(1);
		String content = (String) param.get(2);
		// This logs the raw array, whereas shareWXFriends logs the built map.
		Log.i("WXActivity", "分享朋友圈入参：" + param.toString());
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("title", title);
		paramMap.put("sendurl", sendurl);
		paramMap.put("content", content);
		showShare(WechatMoments.NAME, paramMap, 1);
	}

	
	private void showShare(String platform, Map<String,String> paramMap, int shareType) {  
		 ShareSDK.initSDK(context); 
	     OnekeyShare oks = new OnekeyShare();
	     oks.disableSSOWhenAuthorize();
	     // setPlatform fixes the target the caller passed, Wechat.NAME or WechatMoments.NAME.
	     oks.setPlatform(platform);
	   // 分享标题
		oks.setTitle(paramMap.get("title"));   
	   // 分享文本
		oks.setText(paramMap.get("content"));
		 // 网络图片的url
		oks.setImageUrl("http://image.tianjimedia.com/uploadImages/2015/320/43/9807C43H6A2E_1.png");
		
	   // 分享链接
	   oks.setUrl(paramMap.get("sendurl"));
	   // 启动分享GUI
	   oks.show(context);
	 }

	
	
	private void showShareT(String platform, Map<String,String> paramMap, int shareType) {  
		 ShareSDK.initSDK(context); 
	     OnekeyShare oks = new OnekeyShare();
	     oks.disableSSOWhenAuthorize();
	     oks.setPlatform(platform);
	   // 分享标题
		oks.setTitle(paramMap.get("title"));   
	   // 本地图片路径
		oks.setImagePath(paramMap.get("image"));
	   // 启动分享GUI
	   oks.show(context);
	 }
	 
}
