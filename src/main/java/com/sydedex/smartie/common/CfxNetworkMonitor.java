package com.sydedex.smartie.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity broadcasts and forwards the changed network's type and state to a single
 * listener. The constructor's context is not kept.
 */
public class CfxNetworkMonitor extends BroadcastReceiver{

	/**********************************************************************************
	* 기능 : 네트웍 변경 콜백 함수
	* Input :
	* 	1. type - 0 : 3G
	* 	2. status - NetworkInfo.State
	**********************************************************************************/
    //3G,Wi-FI 상태 변경 리스너
	public interface OnChangeNetworkStatusListener{
		public void OnChanged(int type,NetworkInfo.State status);
	}
	
	private OnChangeNetworkStatusListener m_OnChangeNetworkStatusListener = null;

	public CfxNetworkMonitor(Context aContext){
	}
	
	/**********************************************************************************
	* 기능 : 네트웍 변경 콜백 리스너 등록
	* Input :
	*	1. OnChangeNetworkStatusListener 함수
	**********************************************************************************/
	public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener aOnChangeNetworkStatusListener){
		m_OnChangeNetworkStatusListener = aOnChangeNetworkStatusListener;
	}
	
	/**********************************************************************************
	* 기능 : 네트웍 변경 콜백
	* Input :
	* 	1. context
	*	2. Intent intent
	**********************************************************************************/
    @Override
    public void onReceive(Context context, Intent intent) { // Network상태 변화 발생 시 네트워크 상태 정보얻음 
        // Broadcasts that arrive before a listener is set are dropped.
        if(m_OnChangeNetworkStatusListener!=null){
        	// Expects the intent to carry EXTRA_NETWORK_INFO, because getType() is called on it
        	// directly.
        	NetworkInfo NetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);        
        	m_OnChangeNetworkStatusListener.OnChanged(NetInfo.getType(), NetInfo.getState());
        }
    }    
}
