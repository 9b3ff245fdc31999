/*
 * Shows the user's balance and a paged list of consume records fetched with the "getConsumeList"
 * action, five records per page. Pull-down refresh resets currentPage to 1 and footer loading
 * increments it. Both then call getData, whose callback replaces allDatas for page 1 or appends to
 * it otherwise. The adapter holds that same list. The balance text is written in initView and
 * again in onResume from User.money. The two buttons lead to top-up, withdrawal or bank-details
 * screens.
 */
package com.belvitec.teachinginhome.ui.me;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.ui.pullview.LoadMoreListView;
import cn.melsavel.ui.pullview.OnFooterLoadListener;
import cn.melsavel.ui.pullview.OnHeaderRefreshListener;
import cn.melsavel.ui.pullview.PullToRefreshLayout;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.ui.me.adapter.WalletAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	@description:我的钱包
 */
public class MeWalletAct extends BaseBackActivity implements View.OnClickListener,OnHeaderRefreshListener,OnFooterLoadListener{
	
	private LoadMoreListView lm_list;
	private WalletAdapter adapter;
	PullToRefreshLayout ptv_layout;
	/**
	 * Row list shared with WalletAdapter; it is cleared and appended in place, never replaced, so
	 * the adapter keeps showing this same list.
	 */
	private List<Map<String, String>> allDatas = new ArrayList<Map<String, String>>();
	/**
	 * Page sent to the server: it starts at 1, onRefresh resets it, onLoadMore raises it, and a
	 * failed later page rolls it back.
	 */
	int currentPage = 1;
	/**
	 * Fields copied from each JSON record into a row map for the adapter.
	 */
	ArrayList<String> keys = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_wallet);
		setTitle("我的钱包");
		initView();
	}
	
	@Override
	public void initView() {
		super.initView();
		((TextView) findView(R.id.tv_me_wallet_money)).setText(Html
				.fromHtml("余额：<font color=\"#50d1bd\">"
						+ Float.valueOf(User.money) + "</font>元"));
		findView(R.id.btn_me_wallet_withdrawal).setOnClickListener(this);
		findView(R.id.btn_me_wallet_top_up).setOnClickListener(this);
		lm_list = (LoadMoreListView) findViewById(R.id.lm_list);
		lm_list.setFooterBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout = (PullToRefreshLayout) findViewById(R.id.ptv_layout);
		ptv_layout.setHeaderBackgroundColor(getResources().getColor(R.color.white));
		ptv_layout.setOnRefreshListener(this);
		lm_list.setOnLoadListener(this);
		keys.add("c_money");
		keys.add("c_type");
		keys.add("c_time");
		getData();
		
	}
	private void getData() {
		Map mPar = signParam("getConsumeList");
		mPar.put("uid", User.id);
		mPar.put("page", currentPage);
		// Count fixes the page size at five records per request.
		mPar.put("count",5);
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid", User.id);
		
		sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
			
			@Override
			public void obj(JSONObject jObj) {
				if(!isStauts(jObj)){
					try {
						if(jObj.getInt("status") == 1){
							JSONArray jData = jObj.getJSONArray("data");
							if(jData.length() > 0){
								ArrayList<Map<String, String>> data = paseJson2List(keys, jData);
								// Page 1 replaces the existing rows so a refresh does not
								// duplicate them, and later pages append.
								if(currentPage == 1){
									allDatas.clear();
								}
								allDatas.addAll(data);
								// The adapter is created on the first non-empty page; after that
								// the shared list is only re-notified.
								if(adapter == null){
									adapter = new WalletAdapter(MeWalletAct.this, allDatas, R.layout.item_wallet_listview);
									lm_list.setAdapter(adapter);
								}else{
									adapter.notifyDataSetChanged();
									lm_list.finishLoading();
								}
							}else{
								// An empty page ends paging: on page 1 the stale rows are removed,
								// and on any page setHasMoreData(false) stops footer loads until
								// onRefresh turns them back on.
								if(currentPage == 1){
									allDatas.clear();
									if(adapter != null){
										adapter.notifyDataSetChanged();
									}
								}
								lm_list.setHasMoreData(false);
							}
						}else if(currentPage > 1){
							currentPage--;
							lm_list.finishLoading();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs for every response, even when isStauts is true or parsing throws, so the
				// header refresh is always finished.
				ptv_layout.finishRefresh(4);
			}
		});
		
	}

	

	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_me_wallet_top_up) {
			openActivity(PupTopupAct.class);
		} else if (v.getId() == R.id.btn_me_wallet_withdrawal) {
			// Withdrawal needs a bank name; without one the bank screen opens and this screen
			// closes.
			if(User.bankName==null||User.bankName.length()==0){
				openActivity(BankAct.class);
				finish();
			}else{
				openActivity(PupWithdrawalAct.class);	
			}
		}
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		if(lm_list != null){
			// Re-enables load-more, which an empty page may have switched off.
			lm_list.setHasMoreData(true);
		}
		getData();
	}

	@Override
	public void onLoadMore() {
		currentPage+=1;
		getData();	
	}
	@Override
	public void onResume() {
		super.onResume();
		((TextView) findView(R.id.tv_me_wallet_money)).setText(Html
				.fromHtml("余额：<font color=\"#50d1bd\">"
						+ User.money + "</font>元"));
	}
}
