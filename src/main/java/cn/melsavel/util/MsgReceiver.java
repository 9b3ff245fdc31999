package cn.melsavel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.melsavel.App;

/**
 * <p>Description: 发送消息通知与接收，请<strong>重写 
 * {@link #onReceiveMsg(Context, Intent)} </strong>方法的使用前的准备工作
 * <ol type="1">
 * <li>{@link #addAction(String)}或{@link #addAction(String, boolean)}</li>
 * <li>{@link #regist()}
 * </ol></p>
 * <p>销毁时调用{@link #destroy()}</p>
 */
public abstract class MsgReceiver {
	private IntentFilter intentFilter = new IntentFilter();
	private BroadcastReceiver msgReceiver = new Receiver();
	
	{
		// Runs at construction, before any action has been added, so the filter registered here is
		// still empty.
		App.getMsgManager()
		.registerReceiver(msgReceiver, intentFilter);
	}
	
	/**
	 * 添加过滤器action
	 * @param action
	 */
	public void addAction(String action){
		addAction(action, false);
	}
	/**
	 * 添加过滤器action
	 * @param action
	 * @param isFinish 是否立即注册
	 */
	public void addAction(String action, boolean isFinish){
		intentFilter.addAction(action);
		// Passing true registers immediately; use it on the last action so the complete filter is
		// registered.
		if (isFinish) regist();
	}
	
	/**
	 * 向消息管理器中注册过滤器filter
	 */
	public void regist(){
		App.getMsgManager()
		.registerReceiver(msgReceiver, intentFilter);
	}
	
	
	/**
	 * Unregisters the receiver; call this when the owner is destroyed.
	 */
	public void destroy(){
		App.getMsgManager()
			.unregisterReceiver(msgReceiver);
	}
	
	/**
	 * 接收消息
	 * @param context ctx
	 * @param intent  intent.putExtra()
	 */
	public abstract void onReceiveMsg(Context context, Intent intent);
	
	/**
	 * Non-static so that it can call the enclosing onReceiveMsg.
	 */
	public class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveMsg(context, intent);
		}
	}
}
