/*
 * Routes requests from the Unity side to a pluggable SDK adapter, running them on the main looper
 * of currentActivity. init must run after currentActivity is set, because the constructor builds
 * two Handlers on that looper. It then creates the adapter from its class and also uses it as the
 * pay adapter when it implements SDKPayInterface. Numeric codes go through m_Handler to adapter
 * calls, and pay messages go through m_PayHandler. invoke finds a method by name on the adapter,
 * then on this manager, then on the activity. Role and server data set by setExtendData is kept in
 * public static fields.
 */
package com.alterio.common.inface;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.config.AppConfig;
import com.alterio.common.dialog.LoginDialog;
import com.alterio.util.CommonUtils;
import com.alterio.util.DDLLog;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class SDKManager {
	
	public static int pid;
	public static long accountID;
	
	private static SDKManager sdkManager;
	/**
	 * Only setHasPayFace changes this, and only to false; while it is true, message code 2 does
	 * nothing here.
	 */
	private static boolean hasPayFace = true;//false代表无充值界面
	
	private SDKInterface sdk;
	/**
	 * The same object as sdk when the adapter implements SDKPayInterface, otherwise null, in which
	 * case pay messages are only logged.
	 */
	private SDKPayInterface payInterface;

	private Handler m_Handler = null;
	private Handler m_PayHandler = null;
	
	
	public static Activity currentActivity;
	public static boolean isUI_World = false;
	
    /**
     * Precondition: currentActivity is non-null, or building the handlers throws.
     */
    private SDKManager()
    {
    	m_Handler = new Handler(currentActivity.getMainLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                int code = msg.what;
                
                Log.d("Unity", "====code:"+code);
                
                // Covers an adapter that failed to instantiate: every message is then dropped.
                if (sdk == null) {
					return;
				}
                switch (code) {
				case 1:{
					// 登录
					String tmsg = AppConfig.getInstance().getPropertie("tmsg");
					// A non-empty tmsg config value is shown in a dialog first, and login only
					// starts once the dialog is dismissed (see showTipDialog).
					if (tmsg!=null && !("").equals(tmsg)) {
						showTipDialog(tmsg);
					}else {
						sdk.login();
						isUI_World = true;
					}
					break;}
				case 2:
					// 支付
					Activity m_Context = UnityPlayer.currentActivity;
					if (!hasPayFace) {
						sdk.pay(0, m_Context);//如果无充值界面，就直接调用SDKDto的pay方法
					}
					break;
				case 4:
					sdk.logout();
					break;
				case 6:
					sdk.changeAccount();
					break;
				case 201:
					sdk.facebookShare(msg.getData());
					break;
				case 202:
					sdk.eventTrack(msg.getData());
					break;
				case 203:
					sdk.facebookInviter(msg.getData());
					break;
				case 204:
					logWriteFile(msg.getData());
					break;
				// Codes 3, 5, 7 and any other code without a case end up in the adapter's
				// expandMessage.
				default:
					sdk.expandMessage(msg);
					break;
				}
            }
        };
        
        m_PayHandler = new Handler(currentActivity.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                int code = msg.what;
                Log.d("Unity", "===m_PayHandler===code:"+code);
                if (payInterface==null) {
                	Log.d("Unity", "===m_PayHandler==payInterface==null");
				}else {
					switch (code) {
					case SDKPayInterface.GETORDERID:
						payInterface.getOrderID(msg);
						break;
					default:
						payInterface.expandMessage(msg);
						break;
					}
				}
            }
        };
    }
    
    /**
     * Handles code 204: the bundle carries CONTENT and TAG. Any exception is printed and
     * swallowed.
     */
    public void logWriteFile(Bundle bundle){
		try {
			String content = bundle.getString("CONTENT");
			String TAG = bundle.getString("TAG");
			DDLLog.V(UnityPlayer.currentActivity, content, TAG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * A null class returns early and leaves any earlier manager in place. hasPayFace is read
     * before the handlers exist, and sdk is assigned only after the constructor has built them.
     */
    public static void init(Class<? extends SDKInterface> sdkClass){
    	if(sdkClass == null)
    		return;
    	
    	setHasPayFace(sdkClass);
    	
    	sdkManager = new SDKManager();
    	sdkManager.sdk = getSDKInstance(sdkClass);
        if(sdkManager.sdk instanceof SDKPayInterface)
        	sdkManager.payInterface = (SDKPayInterface)sdkManager.sdk;
        if(sdkManager.sdk != null)
        	sdkManager.sdk.init();
    }
    
    /**
     * The dialog's dismiss callback does the same as the direct login path: sdk.login() then
     * isUI_World = true.
     */
    private void showTipDialog(String msg){
    	Activity m_Context = UnityPlayer.currentActivity;
    	LoginDialog dialog = new LoginDialog(m_Context);
    	dialog.showDialog();
    	dialog.setText(msg);
    	dialog.setDialogDismissLinstener(new LoginDialog.DialogDismissLinstener() {
			@Override
			public void dialogDismissLinstener() {
				sdk.login();
				isUI_World = true;
			}});
    }
    
    /**
     * Needs an accessible no-argument constructor. Otherwise the error is printed and null is
     * returned, so init skips sdk.init and the handlers drop messages.
     */
    private static SDKInterface getSDKInstance(Class<? extends SDKInterface> sdkClass){
    	SDKInterface sdk = null;
    	try {
			sdk = sdkClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    	return sdk;
    }
    
    // 给java层的类用的SDKInterface方法
    public static SDKInterface getSDKInterface() {
		return (sdkManager == null) ? null : sdkManager.sdk;
	}
    

	//判断sdk中的SDKDto是否有支付界面
    public static void setHasPayFace(Class<? extends SDKInterface> clazz){
    	// getMethod returns the public pay(int, Context) as resolved on the concrete class, so the
    	// annotation has to sit on the adapter's own pay method.
    	try {
    		Method method = clazz.getMethod("pay", int.class,Context.class);
    		HasNoPayFaceUI haspay = method.getAnnotation(HasNoPayFaceUI.class);
        	if (haspay!=null) {
        		hasPayFace = false;
        	}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * These senders assume init has run; before that sdkManager is null and they throw
     * NullPointerException.
     */
    public static void sendMessage(int code) {
		sdkManager.m_Handler.sendEmptyMessage(code);
	}
    
    public static void sendMessage(Message message) {
    	sdkManager.m_Handler.sendMessage(message);
	}
    
    public static void sendPayMessage(Message message) {
    	sdkManager.m_PayHandler.sendMessage(message);
	}
    
    

	@CalledByU3D
    void SendUnityMessage(String nWhat){
        int what = Integer.parseInt( nWhat);
        SendUnityMessage(what);
    }
    public static void SendUnityMessage(int nWhat){
        if(sdkManager.m_Handler!=null) {
            sdkManager.m_Handler.sendEmptyMessage(nWhat);
        }
    }
    
    /**
     * args[0] must be the method name as a String; the remaining args are passed through as
     * parameters. The lookup runs later on the main thread, so the caller gets no result or
     * failure back. For example invoke("setExtendData", json) builds params = [json] and tries the
     * adapter, then SDKManager, then the activity.
     */
    @CalledByU3D
    public static void invoke(final Object... args){
    	if(sdkManager == null){
    		Log.e("Unity", "! -->>SDKManager invoke error! sdkManager is null");
    	}else if(sdkManager.sdk == null){
    		Log.e("Unity", "! -->>SDKManager invoke error! sdk is null");
    	}else if(args == null || args.length == 0){
    		Log.e("Unity", "! -->>SDKManager invoke error! args is null");
    	}else{
        	final String methodName = (String) args[0];
        	if(CommonUtils.isEmpty(methodName)){
            	Log.e("Unity", "! -->>SDKManager invoke error! methodName is null");
        	}else{
                sdkManager.m_Handler.post(new Runnable() {
					
					@Override
					public void run() {
			        	// Stays null when only a name is given, which means a no-argument call.
			        	Object[] params = null;
			        	int paramSize = args.length - 1;
			        	if(paramSize > 0){
				        	params = new Object[paramSize];
				        	for(int i = 0; i < paramSize; i++){
				        		params[i] = args[i + 1];
				        	}
			        	}
			        	
			        	// 调用sdk
			        	Class<? extends SDKInterface> clazz = sdkManager.sdk.getClass();
			        	// Each stage runs only if the previous one found no method that could be
			        	// called.
			        	if(!sdkManager.invoke(clazz, methodName, params)){
			        		if(!sdkManager.invoke(SDKManager.class, methodName, params)){
			        			if(!sdkManager.invoke(currentActivity.getClass(), methodName, params)){
			        				Log.w("Unity", "! -->>SDKManager invoke error! method \"" + methodName + "\" not found");
			        			}
			        		}
			        	}
					}
				});
        	}
    	}
    }

    /**
     * Activity classes use getMethods, which lists public methods including inherited ones. Other
     * classes use getDeclaredMethods, which lists only that class's own methods, so adapter
     * methods inherited from a superclass are not found.
     */
    private boolean invoke(Class<?> clazz, String methodName, Object[] params){
    	boolean result = false;
        Method[] methods;
        if(Activity.class.isAssignableFrom(clazz)){
            methods = clazz.getMethods();
        }else{
            methods = clazz.getDeclaredMethods();
        }
        for (Method method : methods) {
        	// Matching is by name and argument count. If invoking one throws, the next method with
        	// the same name is tried.
        	if(method.getName().equals(methodName)){
        		Class<?>[] parameTypes = method.getParameterTypes();
        		// A missing annotation only logs a warning; the method is still called.
        		if(method.getAnnotation(CalledByU3D.class) == null){
                  	Log.w("Unity", "! -->>SDKManager invoke warning! method not add @"+CalledByU3D.class.getSimpleName()+" annotation");
        		}
        		try {
        			Object target;
        			// The target follows the class being searched, so methods found on the adapter
        			// class run on sdkManager.sdk.
        			if(clazz == SDKManager.class){
        				target = sdkManager;
        			}else if(Activity.class.isAssignableFrom(clazz)){
        				target = currentActivity;
        			}else{
        				target = sdkManager.sdk;
        			}
        			// With no params the method is called without arguments. If it needs arguments
        			// the call throws, the exception is caught, and the next method of that name
        			// is tried.
        			if(params == null || parameTypes == null){
        				method.invoke(target);
        			}else if(parameTypes.length == params.length){
        				method.invoke(target, params);        				
        			}else{
        				// A method with a different parameter count is skipped without being
        				// called.
        				continue;
        			}
                	Log.i("Unity", "-->>SDKManager invoke: "+methodName+" ok");
                	result = true;
        			break;
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
        return result;
    }

	@CalledByU3D
	public void setUserInfo(String tempInfo){
	}
	
	/**
	 * Every key is required: a missing one throws JSONException, which is caught and ends the
	 * update, so fields assigned before it keep their new values. For example roleId "r1" and
	 * zoneId "12" give puid = roleid = "r1" and serverid = 12.
	 */
	@CalledByU3D
	public void setExtendData(String tempInfo){
		try {
			JSONObject jsonObject = new JSONObject(tempInfo);
			puid = jsonObject.getString("roleId");
			String mServerId = jsonObject.getString("zoneId");
			// An empty zoneId gives serverid 0, and a non-numeric one throws and is caught as
			// above.
			if (mServerId != null && mServerId.length() > 0) {
				serverid = Integer.valueOf(jsonObject.getString("zoneId")) ;
			}else {
				serverid = 0;
			}
			servername = jsonObject.getString("zoneName");
			roleid = jsonObject.getString("roleId");
			roleName = jsonObject.getString("roleName");
			rolelevel = jsonObject.getString("roleLevel");
			money = jsonObject.getString("balance");
			group = jsonObject.getString("partyName");
			vipLevel = jsonObject.getString("vip");
			// Saves the current static accountID under key "account", then notifies the adapter
			// that the game has been entered if it supports it.
			SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences("accountid", Context.MODE_PRIVATE);
			preferences.edit().putLong("account", accountID).commit();
			if (sdk instanceof SDKEnterGameInterface) {
				((SDKEnterGameInterface) sdk).enterGame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@CalledByU3D
	public void GetFeedBackInfo(){
	}
	
	@CalledByU3D
    public static boolean hasThirdExit(){
		boolean result = false;
		if(sdkManager.sdk instanceof SDKThirdExit){
			SDKThirdExit thirdLogout = (SDKThirdExit)sdkManager.sdk;
			result = thirdLogout.hasThirdExit();
			sdkManager.m_Handler.sendEmptyMessage(4);
		}
		return result;
	}
	
	@CalledByU3D
	public void createRoleSuccess(String roleInfo){
		if(sdk instanceof SDKRoleInterface){
			((SDKRoleInterface)sdk).createRoleSuccess(roleInfo);
		}
	}
	
    @CalledByU3D
	public void upgradeRoleLevel(String levelStr) {
		if(sdk instanceof SDKRoleInterface){
			// The string is parsed only for role-capable adapters; a non-numeric value throws to
			// invoke, which tries the next candidate.
			int level = Integer.parseInt(levelStr);
			((SDKRoleInterface)sdk).upgradeRoleSuccess(level);
		}
	}
	private void feedbackSendMessageToUnity(){
	}
	
	@CalledByU3D
	public void clipboardText(final String text){
		Log.e("Unity", "clipboardText1:"+text);
		if (!TextUtils.isEmpty(text)) {
			// Clipboard access is posted to the main thread; null or empty text is ignored.
			m_Handler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.e("Unity", "clipboardText2:"+text);
					ClipboardManager clip = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					
					clip.getText();
					Log.e("Unity", "clipboardText3:"+text);
					clip.setText(text);
					Log.e("Unity", "clipboardText4:"+text);
				}
			});
		}
	}
	
	@CalledByU3D
	public String getNetworkType(){
		return CommonUtils.getNetworkType(UnityPlayer.currentActivity);
	}
	@CalledByU3D
	public String getCurrentAvailableMemorySize(){
		return AutoUpdate.getCurrentAvailableMemorySize()+"";
	}
	
	@CalledByU3D
	public String getMD5(String content){
		return CommonUtils.md5(content);
	}
	
	/**
	 * Written by setExtendData and read as shared statics by other code.
	 */
	public static String money;
	public static String roleName;
	public static int serverid;
	public static String servername;
	
	public static String rolelevel,vipLevel;
	public static String paymentString;
	
	
	
	public static String username;
	public static String puid;
	
	public static String group;
	public static String roleid;

	/**
	 * Joins the two parts with a comma before sending, so ("onLogin", "ok") arrives at
	 * PT_ThirdNoticer.OnGetMessageSuc as "onLogin,ok".
	 */
	public static void sendUnityMessage(String callbackName,
			String messageContent) {
		String messageStr = callbackName + "," + messageContent;
		UnityPlayer.UnitySendMessage(
				"PT_ThirdNoticer", "OnGetMessageSuc", messageStr);
	}
	
}
