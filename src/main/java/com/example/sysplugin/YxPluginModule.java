/*
 * Gives uni-app JavaScript access to device functions of YxDeviceManager and to a GPIO control
 * file. The YxDeviceManager methods first require the instance context to be an Activity. They
 * then fetch the manager into the field yx; the getters return "无权限" otherwise, and setNavBarNew
 * and rebootNow silently do nothing. setLed and setDoor write a command string to /proc/oem_gpio
 * and only log I/O errors.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.os.yx.YxDeviceManager;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class YxPluginModule extends UniModule {



	@UniJSMethod(uiThread = false)
	public int  add(int a,int b) {
		return a+b;
	}
	@UniJSMethod(uiThread = true)
	public void startActivity(){
		String isOpen="关";
		Log.d("m5612",isOpen);
		// "关" is not "开", so setDoor writes "io50".
		setDoor(isOpen);
	}



	/**
	 * Overwritten by each method that fetches the manager, so it only holds the most recent
	 * instance. No method reads it before assigning it.
	 */
	private YxDeviceManager yx;

	@UniJSMethod(uiThread = false)
    public String getAndroidModle() {
        if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
            yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
            return yx.getAndroidModle();
        }
        return "无权限";
    }


	@UniJSMethod(uiThread = false)
	public String getSerialno() {
		if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			return yx.getSerialno();
		}
		return "无权限";
	}


	@UniJSMethod(uiThread = true)
	public void setNavBarNew(boolean flag){
		if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			 yx.setNavBarNew(flag);
		}
	}

	@UniJSMethod(uiThread = false)
	public String getIpAddress() {
		if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			return yx.getIpAddress();
		}
		return "无权限";
	}
	@UniJSMethod(uiThread = true)
	public void rebootNow(){
		if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			yx.rebootNow();
		}
	}




	@UniJSMethod(uiThread = true)
	public void setLed(String ledName){
		// The name string is written exactly as given. The file is opened per call and closed by
		// try-with-resources even when the write fails.
		try (FileOutputStream fops = new FileOutputStream("/proc/oem_gpio")) {
			fops.write(ledName.getBytes());
			fops.flush();
		}catch (FileNotFoundException ex1) {
			Log.d("m5612","found error");
		}catch (IOException io){
			Log.d("m5612","I0 error");
		}

	}

	@UniJSMethod(uiThread = true)
	public void  setDoor(String isOpen){

		String param="";
		// Only the exact string "开" selects "io51". Every other value, null included, selects
		// "io50" because the literal's equals handles null.
		if("开".equals(isOpen)){
			param="io51";
		}else{
			param="io50";
		}

		try (FileOutputStream fops = new FileOutputStream("/proc/oem_gpio")) {
			fops.write(param.getBytes());
			fops.flush();
		}catch (FileNotFoundException ex1) {
			Log.d("m5612","found error");
		}catch (IOException io){
			Log.d("m5612","I0 error");
		}
	}

}
